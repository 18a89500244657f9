package com.telteno.ms.ccr;

import android.text.TextUtils;
import android.util.Log;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.CcrClient;

/**
 * CCR is on when the settings hold the CCR address, the client uuid and the client password.
 */
public class CcrManager {
    private static final String TAG = "CcrManager";

    public final boolean isEnabled;
    private final String url;
    private final String clientUuid;
    private final String clientPassword;

    public CcrManager() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        url = settings.getString(ApplicationSettings.Key.CCR_URL);
        clientUuid = settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);
        clientPassword = settings.getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD);
        isEnabled = !TextUtils.isEmpty(url) && !TextUtils.isEmpty(clientUuid) && !TextUtils.isEmpty(clientPassword);
    }

    /**
     * Signs in with the client uuid and password of the settings (blocking).
     *
     * @return the CCR auth token, null when the sign-in was refused or failed
     */
    public String getCcrToken() {
        CcrClient client = new CcrClient(MobileSecurityApplication.getContext(), url, clientUuid, clientPassword, null,
                new CcrClient.ErrorListener() {
                    @Override
                    public void onError() {
                        Log.w(TAG, "CCR sign-in failed");
                    }
                });
        return client.getAuthToken();
    }
}
