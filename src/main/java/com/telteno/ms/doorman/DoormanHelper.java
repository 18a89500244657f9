/*
 * Keeps one shared token client that requests service tokens and passes each parsed reply to the
 * registered listeners. The first getInstance call builds the helper: it wires its response
 * listener into the token client, subscribes to settings changes, and sends an initial token
 * request. When CcrManager reports CCR enabled, the CCR token is set before that request. Later
 * changes to the CCR client UUID or password set the CCR token again and request fresh tokens, so
 * listeners receive each new services reply.
 */
package com.telteno.ms.doorman;

import android.content.Context;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.PromotionInfo;
import core.ResponseListener;
import app.core.SettingsChangeListener;
import core.TokenClient;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DoormanHelper implements SettingsChangeListener {
    private final String TAG;
    private static DoormanHelper instance = null;
    public final TokenClient tokenClient;
    /**
     * The list is read each time a reply arrives, so a listener added later only sees the replies
     * that come after it.
     */
    public final List<DoormanHelperListener> listeners;
    private final ResponseListener responseListener;

    @Override
    public final void onSettingChanged(Object obj) {
        // Only the CCR client UUID and password keys lead to a new request; any other key is
        // ignored.
        ApplicationSettings.Key key = (ApplicationSettings.Key) obj;
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID ||
                key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD) {
            if (new CcrManager().isEnabled) {
                // Only when an SSO address is configured
                if (!"https://sso.portal.example/iframe/-sso/partner".isEmpty()) {
                    // The CCR token is a static field of TokenClient, so it is set before
                    // requestTokens and the new request can carry it.
                    TokenClient.ccrToken = new CcrManager().getCcrToken();
                    tokenClient.requestTokens();
                }
            }
        }
    }

    private DoormanHelper() {
        TAG = "DoormanHelper";
        responseListener = new ResponseListener() {
            @Override
            public final void onResponse(String response) {
                if (response != null) {
                    // Parse the response with snake_case field names
                    GsonBuilder builder = new GsonBuilder();
                    // With this policy a Java field such as serviceUrl is read from the
                    // service_url key, and fields already in snake_case map unchanged.
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    Gson gson = builder.create();
                    DoormanServicesJSON servicesJSON = gson.fromJson(new StringReader(response), DoormanServicesJSON.class);
                    // A null response is skipped, so listeners are only called with a parsed
                    // object.
                    for (DoormanHelperListener listener : listeners) {
                        listener.onServicesUpdated(servicesJSON);
                    }
                }
            }
        };
        if (!"https://sso.portal.example/iframe/-sso/partner".isEmpty()) {
            ApplicationSettings.getInstance().addListener(this);
        }
        Context context = MobileSecurityApplication.getContext();
        // The dis2 key is the same name that appears in the dis2 fields of DoormanServicesJSON.
        HashMap<String, Integer> services = new HashMap<>();
        services.put("dis2", 1);
        // The array must hold at least two entries, because the first two are passed as the client
        // credentials.
        String[] clientCredentials = context.getResources().getStringArray(R.array.doorman_svc_token_ids);
        tokenClient = new TokenClient(context, services, "https://api.service.example/doorman/v1/tokens", PromotionInfo.buildUserAgent(context, "DOORMAN/na"), clientCredentials[0], clientCredentials[1]);
        listeners = new ArrayList<>();
        // The listener is registered before any requestTokens call below, so the first reply
        // reaches onResponse.
        tokenClient.responseListeners.add(this.responseListener);
        if (new CcrManager().isEnabled) {
            if (!"https://sso.portal.example/iframe/-sso/partner".isEmpty()) {
                TokenClient.ccrToken = new CcrManager().getCcrToken();
                tokenClient.requestTokens();
            }
        } else {
            // Without CCR, tokens are requested once, with no CCR token set here.
            tokenClient.requestTokens();
        }
    }

    /**
     * The first call builds the helper, which also sends its first token request; later calls
     * return that same object.
     */
    public static DoormanHelper getInstance() {
        if (instance == null) {
            instance = new DoormanHelper();
        }
        return instance;
    }
}
