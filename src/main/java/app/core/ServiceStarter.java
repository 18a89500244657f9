package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    /**
     * Starts the service the intent names. It is a plain start: the service goes to the
     * foreground only while it scans.
     */
    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * The colour state list of a plain colour resource: one colour for every state.
     */
    public static ColorStateList loadFallback(Context context, int resId) {
        return ColorStateList.valueOf(context.getResources().getColor(resId));
    }
}
