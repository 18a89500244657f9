package app.core;

import android.content.Context;

import java.util.Date;

/**
 * The device's current time, used when no time synced with the licence server is held.
 */
public final class TimeProvider {

    private static final TimeProvider instance = new TimeProvider();

    /**
     * @param context any context; the device clock is the same for all
     */
    public static TimeProvider getInstance(Context context) {
        return instance;
    }

    private TimeProvider() {
    }

    public Date now() {
        return new Date(System.currentTimeMillis());
    }
}
