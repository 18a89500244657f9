package core;

/**
 * Receives the body of each doorman token response, or null when the request failed.
 */
public interface ResponseListener {
    void onResponse(String response);
}
