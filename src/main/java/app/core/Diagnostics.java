package app.core;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Diagnostics mode: on in a debuggable build. While on, log() writes a trace line naming its caller.
 */
public final class Diagnostics {

    private Diagnostics() {
    }

    public static boolean isDiagnosticsOn() {
        return (MobileSecurityApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log() {
        if (isDiagnosticsOn()) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d("Diagnostics", caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
        }
    }
}
