package app.core;

/**
 * What a client bound to SpApiService (with this interface's class name as the action) may ask.
 */
public interface SpApiInterface {
    /**
     * @return the last doorman token response for the started user; null before one arrives or
     * when the request was refused
     */
    String getTokens();
}
