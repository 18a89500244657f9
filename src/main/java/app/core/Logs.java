/*
 * Writes scanner messages to the platform log at info level.
 */
package app.core;

import android.util.Log;

/**
 * Scanner log.
 */
public final class Logs {
    private Logs() {
    }

    public static void write(String tag, String message) {
        Log.i(tag, message);
    }
}
