package com.telteno.ms.tracking;

import android.util.Log;

import java.util.Arrays;

/**
 * Records usage events (an event number with its parameters) and screen views in the log.
 */
public final class TrackingHelper {
    private static final TrackingHelper instance = new TrackingHelper();

    public static TrackingHelper getInstance() {
        return instance;
    }

    private TrackingHelper() {
    }

    public void trackEvent(int event, String... params) {
        Log.i("TrackingHelper", "event " + event + " " + Arrays.toString(params));
    }

    public void trackScreen(String name) {
        Log.i("TrackingHelper", "screen " + name);
    }
}
