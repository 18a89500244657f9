package app.core;

/**
 * Schedules the update (licence server) check once a day.
 */
public final class DefaultUpdateScheduler extends UpdateScheduler {

    private static final long INTERVAL_MILLIS = 24L * 60L * 60L * 1000L;

    @Override
    protected long getIntervalMillis() {
        return INTERVAL_MILLIS;
    }
}
