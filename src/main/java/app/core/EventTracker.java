package app.core;

import android.util.Log;

/**
 * Records the app's usage events in the log.
 */
public final class EventTracker {

    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    private EventTracker() {
    }

    public void track(TrackingEvent event) {
        Log.i("EventTracker", event.toString());
    }
}
