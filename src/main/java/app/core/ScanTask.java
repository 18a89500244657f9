package app.core;

import java.util.List;

/**
 * A task that hands out scan targets one by one: prepare first, then nextTarget until null.
 */
public abstract class ScanTask extends Task {
    public final String name;
    public final boolean manual;
    public final boolean silent;
    /** Engines passed on to ScanEngine.createTarget; may be null. */
    public final List<ScanEngine> engines;

    public ScanTask(long id, String name, boolean manual, boolean silent, List<ScanEngine> engines) {
        super(id);
        this.name = name;
        this.manual = manual;
        this.silent = silent;
        this.engines = engines;
    }

    /**
     * Finds what is to be scanned and sets the total.
     * @return False when nothing could be prepared.
     */
    public abstract boolean prepare();

    /**
     * @return The next target, or null when there are no more or the task is cancelled.
     */
    public abstract NextTarget nextTarget();

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
