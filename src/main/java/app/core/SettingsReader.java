package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ufo.SettingException;

import java.util.HashMap;
import java.util.Map;

/**
 * Scanner settings (ULSETT_ keys). A stored value wins over the default that ships in DEFAULTS;
 * flags are numbers, where any value but 0 counts as enabled.
 */
public final class SettingsReader {

    /** Base address of the reputation lookup server. */
    public static final String SERVER_KEY = "ULSETT_s1";

    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        DEFAULTS.put("ULSETT_a1", "1");   // scan added packages, react to screen and power events
        DEFAULTS.put("ULSETT_a2", "1");   // scan mounted media
        DEFAULTS.put("ULSETT_a3", "1");   // lookups may use mobile data
        DEFAULTS.put("ULSETT_a4", "0");   // ask the lookup server for its debug answers
        DEFAULTS.put("ULSETT_a11", "1");  // start the scanner at boot
        DEFAULTS.put("ULSETT_a14", "1");  // lookups may use metered networks
        DEFAULTS.put("ULSETT_z2", "1");   // use the reputation cache and local verdicts
        // intent URI opened from the scan notification: the main screen's virus page
        DEFAULTS.put("ULSETT_z16", "intent:#Intent;component=com.telteno.ms/.ui.MainActivity;B.intent_scanning_ongoing=true;end");
        DEFAULTS.put("ULSETT_z29", "0");  // 1: read gen_r instead of fso_r
        DEFAULTS.put("ULSETT_z33", "0");  // 1: no scan notifications
        DEFAULTS.put(SERVER_KEY, "https://lookup.service.example/ulsr");
    }

    private static SettingsReader instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SettingsReader(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ulsett", Context.MODE_PRIVATE);
    }

    /** Binds to the context's application; a new application gets a new reader. */
    public static synchronized SettingsReader getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new SettingsReader(app);
        return instance;
    }

    /** The reader for the scanner's context; before the scanner exists, the one bound last. */
    public static synchronized SettingsReader getInstance() {
        Context scanner = ScanCore.getContext();
        if (scanner != null) return getInstance(scanner);
        return instance != null ? instance : getInstance(MobileSecurityApplication.getContext());
    }

    public String getString(String key) throws SettingException {
        String value = prefs.getString(key, DEFAULTS.get(key));
        if (value == null) throw new SettingException(key);
        return value;
    }

    /** 0 for a missing or non-numeric setting. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (SettingException e) {
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isEnabled(String key) {
        return getLong(key) != 0;
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
