package app.core;

/**
 * An event reported to the EventTracker: its name and when it happened.
 */
public final class TrackingEvent {

    public final String name;
    public final long time;

    private TrackingEvent(String name) {
        this.name = name;
        this.time = System.currentTimeMillis();
    }

    public static TrackingEvent updateScheduled() {
        return new TrackingEvent("update_scheduled");
    }

    @Override
    public String toString() {
        return name + "@" + time;
    }
}
