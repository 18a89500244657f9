package app.core;

import android.content.Context;
import android.util.Log;

/**
 * Writes the screens' analytics events to the log, named by the screen that sent them.
 */
public final class AnalyticsLogger {

    public static void log(Context context, String event) {
        Log.i("Analytics", context.getClass().getSimpleName() + ": " + event);
    }
}
