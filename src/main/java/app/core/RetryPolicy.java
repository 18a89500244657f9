package app.core;

/**
 * A task's retry budget for failed lookups, shared by all its targets.
 */
public final class RetryPolicy {
    public int retries = 2;
    public long delayMillis = 1000;
    /** Percent of the current wait that has passed. */
    public volatile int progress;
    private volatile boolean cancelled;

    public void onProgress(int percent) {
        progress = percent;
    }

    /**
     * Waits delayMillis, using one retry.
     * @return True to retry; false when no retry is left or the wait was cancelled.
     */
    public boolean waitForRetry() {
        if (cancelled || retries <= 0) {
            return false;
        }
        retries--;
        long start = System.currentTimeMillis();
        onProgress(0);
        for (long waited = 0; waited < delayMillis && !cancelled; waited = System.currentTimeMillis() - start) {
            try {
                Thread.sleep(Math.min(100, delayMillis - waited));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            onProgress((int) Math.min(100, (System.currentTimeMillis() - start) * 100 / delayMillis));
        }
        return !cancelled;
    }

    /** Ends a wait in progress and refuses later retries. */
    public void cancel() {
        cancelled = true;
    }
}
