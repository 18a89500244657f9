package com.telteno.ms.accessibility;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The app's accessibility service, which parental control needs to see the foreground app.
 */
public final class FsAccessibility {

    private static final FsAccessibility instance = new FsAccessibility();

    public static FsAccessibility getInstance() {
        return instance;
    }

    private FsAccessibility() {
    }

    /**
     * @return whether the user has switched on an accessibility service of this package
     */
    public static boolean isAccessibilityEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        for (String service : services.split(":")) {
            if (service.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }
        return false;
    }
}
