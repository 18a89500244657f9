package app.core;

import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

/**
 * Time as confirmed by the licence server, and a check for a device clock that was turned back.
 */
public final class ClockSync {

    private static final ClockSync instance = new ClockSync();

    // A clock that stands this far before the latest time seen counts as turned back
    private static final long TOLERANCE_MILLIS = 60L * 60L * 1000L;

    /**
     * Server time of the last licence server answer, -1000 while there was none. It is refreshed
     * by every answer, so between updates it lags the real time by at most the update interval.
     */
    public volatile long syncedTime = -1000L;

    public static ClockSync getInstance() {
        return instance;
    }

    private ClockSync() {
    }

    public void sync(long serverTime) {
        syncedTime = serverTime;
    }

    /**
     * @return whether the device clock stands more than an hour before the latest device time
     *         seen; otherwise the current device time is recorded as the latest seen
     */
    public static boolean isClockTampered(Context context) {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        long now = System.currentTimeMillis();
        long lastKnown = settings.getLong(ApplicationSettings.Key.LAST_KNOWN_TIME);
        if (now + TOLERANCE_MILLIS < lastKnown) {
            return true;
        }
        if (now > lastKnown) {
            settings.setLong(ApplicationSettings.Key.LAST_KNOWN_TIME, now);
        }
        return false;
    }
}
