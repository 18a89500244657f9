package core;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telteno.ms.settings.ApplicationSettings;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.HttpExchange;

/**
 * Requests the doorman tokens for a set of services (name to version), signed in with a client id
 * and secret, and hands each response body to the responseListeners on the main thread; null
 * when the request failed or was refused.
 */
public class TokenClient {
    private static final String TAG = "TokenClient";
    private static final int TIMEOUT_MS = 15000;

    /** The CCR token sent with every request; null while CCR is off. */
    public static String ccrToken;

    public final List<ResponseListener> responseListeners = new ArrayList<ResponseListener>();
    private final Handler handler;
    private final Map<String, Integer> services;
    private final String url;
    private final String userAgent;
    private final String authorization;

    public TokenClient(Context context, Map<String, Integer> services, String url, String userAgent, String clientId, String clientSecret) {
        this.handler = new Handler(context.getMainLooper());
        this.services = services;
        this.url = url;
        this.userAgent = userAgent;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts the request on a thread of its own. The DOORMAN_URL setting, when set, is the address
     * in place of the one given.
     */
    public void requestTokens() {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("services", services);
        request.put("ccr_token", ccrToken);
        final String body = new Gson().toJson(request);
        String setting = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.DOORMAN_URL);
        final String address = TextUtils.isEmpty(setting) ? url : setting;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", authorization);
                    HttpExchange exchange = new HttpExchange(new URL(address), TIMEOUT_MS, "application/json", headers, userAgent, false);
                    int result = exchange.execute(body, 1);
                    if (result == 0) {
                        response = exchange.response.toString();
                    } else {
                        Log.w(TAG, "token request failed: " + result);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "token request failed", e);
                }
                deliver(response);
            }
        }, TAG).start();
    }

    private void deliver(final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ResponseListener listener : responseListeners) {
                    listener.onResponse(response);
                }
            }
        });
    }
}
