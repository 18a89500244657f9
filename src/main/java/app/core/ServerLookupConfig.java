/*
 * The token ties the methods together. getUrl fetches one the first time a server is set,
 * getHeaders attaches it afterwards, and reset makes the next getUrl fetch again. All three lock
 * the same object, so a getHeaders call made before any getUrl sends no Authorization header.
 */
package app.core;

import android.content.Context;

import com.telteno.ufo.SettingException;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The lookup server named by the setting SettingsReader.SERVER_KEY. Each service lives under
 * base/service; the client gets a token from base/token by posting its package name and sends
 * it as a bearer token until reset().
 */
public final class ServerLookupConfig extends LookupConfig {

    private final Context context;
    private String token;

    public ServerLookupConfig(Context context) {
        this.context = context;
    }

    /** "" when no server is set. */
    @Override
    public synchronized String getUrl(String service, String locale) throws UltralightAuthenticationException, UltralightAuthNetworkException {
        String base;
        try {
            base = SettingsReader.getInstance(context).getString(SettingsReader.SERVER_KEY);
        } catch (SettingException e) {
            // A setting with no stored value and no default counts as no server, just like an
            // empty one, so no token is requested.
            return "";
        }
        if (base.length() == 0) return "";
        // Authenticates only while no token is held. A failing authenticate throws and leaves the
        // token null, so the next call tries again.
        if (token == null) token = authenticate(base);
        return base + "/" + service;
    }

    private String authenticate(String base) throws UltralightAuthenticationException, UltralightAuthNetworkException {
        int code;
        HttpExchange exchange;
        try {
            exchange = new HttpExchange(new URL(base + "/token"), 10000, "text/plain; charset=utf-8", null,
                    AgentProvider.build(context), false);
            // Posts the package name as the request body. Only a returned code of 0 lets the
            // response through as a token.
            code = exchange.execute(context.getPackageName(), 0);
        } catch (IOException e) {
            throw new UltralightAuthNetworkException("Token request failed", e);
        }
        // Code 102 raises the authentication error; any other non-zero code is reported as a
        // network error.
        if (code == 102) throw new UltralightAuthenticationException("Token refused by " + base);
        if (code != 0) throw new UltralightAuthNetworkException("Token server not reached: " + base, null);
        // The trimmed response body is the token.
        return exchange.response.toString().trim();
    }

    @Override
    public Map<String, String> getParams(String service, String locale) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("l", locale);
        return params;
    }

    @Override
    public synchronized Map<String, String> getHeaders(String service, String locale) {
        Map<String, String> headers = new HashMap<String, String>();
        // Empty until a getUrl call has fetched a token.
        if (token != null) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    @Override
    public synchronized void reset() {
        // The next getUrl call requests a fresh token.
        token = null;
    }
}
