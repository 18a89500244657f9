/*
 * The credentials and doorman address sit in public fields. Message 1 on the main-looper handler
 * builds a TokenClient from them and stores its response for getTokens.
 */
package app.core;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import core.ResponseListener;
import core.TokenClient;

/**
 * The binder SpApiService hands out. A start puts the user, password and doorman address in;
 * message 1 then requests the doorman tokens with them as credentials.
 */
public class SpApiManager extends Binder implements SpApiInterface {
    static final int MSG_REQUEST_TOKENS = 1;

    public String user;
    public String password;
    public String doormanUrl;
    public final Handler handler;

    private final Context context;
    /**
     * Volatile, so a getTokens call on another thread sees the latest response.
     */
    private volatile String tokens;

    public SpApiManager(Context context) {
        this.context = context;
        // Bound to the main looper, so requestTokens runs on the main thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REQUEST_TOKENS) {
                    requestTokens();
                }
            }
        };
    }

    private void requestTokens() {
        HashMap<String, Integer> services = new HashMap<String, Integer>();
        services.put("dis2", 1);
        // Reads user, password and doormanUrl when the message is handled, so they must be set
        // before message 1 is sent.
        TokenClient client = new TokenClient(context, services, doormanUrl, PromotionInfo.buildUserAgent(context, "SPAPI/na"), user, password);
        client.responseListeners.add(new ResponseListener() {
            @Override
            public void onResponse(String response) {
                // Each response replaces the previous one, and nothing clears it.
                tokens = response;
            }
        });
        client.requestTokens();
    }

    @Override
    public String getTokens() {
        return tokens;
    }
}
