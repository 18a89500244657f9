package app.core;

import java.io.File;

/**
 * Device safety: a device with an su binary (rooted) is not safe for features that must not be
 * switched off by the user they guard.
 */
public final class SafetyChecks {

    private static final SafetyChecks instance = new SafetyChecks();

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su", "/su/bin/su"
    };

    public static SafetyChecks getInstance() {
        return instance;
    }

    private SafetyChecks() {
    }

    public boolean isSafe() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }
}
