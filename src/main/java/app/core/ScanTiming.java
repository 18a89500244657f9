/*
 * Running totals for one target's lookups: the constructor records the first lookup, and update
 * adds each later one.
 */
package app.core;

import java.util.List;

/**
 * Sums of the lookups made for one target.
 */
public final class ScanTiming {
    public static enum Status {
        SUCCESS,
        TIMEOUT,
        ERROR
    }

    /** Status of the latest lookup. */
    public Status status;
    public long elapsed;
    public long retries;
    public long bytes;

    public ScanTiming(Status status, long elapsed, long retries, long bytes) {
        this.status = status;
        this.elapsed = elapsed;
        this.retries = retries;
        this.bytes = bytes;
    }

    public void update(Status status, long elapsed, long retries, List<Long> bytes) {
        this.status = status;
        this.elapsed += elapsed;
        this.retries += retries;
        // Adds every entry of the list; an empty list adds nothing, and a null entry fails on
        // unboxing.
        for (Long b : bytes) {
            this.bytes += b;
        }
    }
}
