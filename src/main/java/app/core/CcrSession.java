package app.core;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * One CCR session. On the first read it signs in with the client uuid and password, the device and
 * the session key to resume (when one is given), and keeps the auth token, session key and status
 * code of the answer. A refused or failed sign-in calls the error listener.
 */
final class CcrSession {
    /** Status code when the service was not reached. */
    static final int NETWORK_ERROR = -1;

    private final String url;
    private final String clientUuid;
    private final String clientPassword;
    private final DeviceInfo device;
    private final CcrTransport transport;
    private final CcrClient.ErrorListener errorListener;
    private final String userAgent;

    private boolean signedIn;
    private String authToken;
    private String sessionKey;
    private int statusCode;

    CcrSession(Context context, String url, String clientUuid, String clientPassword, DeviceInfo device,
               String sessionKey, CcrTransport transport, CcrClient.ErrorListener errorListener) {
        this.url = url;
        this.clientUuid = clientUuid;
        this.clientPassword = clientPassword;
        this.device = device;
        this.sessionKey = sessionKey;
        this.transport = transport;
        this.errorListener = errorListener;
        this.userAgent = PromotionInfo.buildUserAgent(context, "CCR/na");
    }

    String getAuthToken() {
        signIn();
        return authToken;
    }

    String getSessionKey() {
        signIn();
        return sessionKey;
    }

    int getStatusCode() {
        signIn();
        return statusCode;
    }

    private void signIn() {
        if (signedIn) {
            return;
        }
        signedIn = true;
        JsonObject request = new JsonObject();
        request.addProperty("client_uuid", clientUuid);
        request.addProperty("client_password", clientPassword);
        request.addProperty("session_key", sessionKey);
        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("manufacturer", device.manufacturer);
        deviceJson.addProperty("model", device.model);
        deviceJson.addProperty("os_version", device.osVersion);
        request.add("device", deviceJson);
        try {
            statusCode = transport.post(url, request.toString(), userAgent);
            if (statusCode == 200) {
                JsonObject answer = JsonParser.parseString(transport.response).getAsJsonObject();
                authToken = answer.get("auth_token").getAsString();
                sessionKey = answer.get("session_key").getAsString();
                return;
            }
        } catch (IOException e) {
            statusCode = NETWORK_ERROR;
        }
        errorListener.onError();
    }
}
