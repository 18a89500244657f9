/*
 * A placeholder task with zero progress and a scan status that starts as UNKNOWN; cancelling only
 * marks its state as cancelled.
 */
package app.core;

public final class IdleTask extends Task {
    public ScanStatusCode status = ScanStatusCode.UNKNOWN;

    public IdleTask(long id) {
        super(id);
        this.progress = 0;
    }

    @Override
    public final int getType() {
        return 443313;
    }

    @Override
    public final void cancel() {
        this.state = TaskState.CANCELLED;
    }
}
