package app.core;

/**
 * Details of one target's scan: verdict level, lookup timing, category and where the answer came
 * from.
 */
public final class ScanRecord {
    public static enum Category {
        MALWARE,
        PUA,
        CLEAN
    }

    public static enum Origin {
        CACHE_DETECTION,
        ORSP_DETECTION,
        CACHE_CLEAN,
        ORSP_CLEAN,
        CACHE_101,
        ORSP_101,
        CACHE_NODETECTION
    }

    public ScanEngine.Verdict.VerdictLevel level;
    /** Null until a lookup is timed. */
    public ScanTiming timing;
    public Category category;
    public Origin origin;
}
