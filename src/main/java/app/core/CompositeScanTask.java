/*
 * Runs an installed-package scan and a storage scan as one task. prepare sizes both sub-tasks and
 * sums their totals, nextTarget drains the package task before falling back to storage, and cancel
 * stops both. Sub-tasks get the negated session id, so session 7 gives them id -7.
 */
package app.core;

import java.util.List;

public class CompositeScanTask extends ScanTask {
    final InstalledPackageTask packageTask;
    private final StorageScan storageTask;

    public CompositeScanTask(long sessionId, boolean isManual, List<ScanEngine> engines) {
        this(sessionId, isManual, new InstalledPackageTask(-1 * sessionId, false), new StorageScan(-1 * sessionId, isManual, engines), engines);
    }

    protected CompositeScanTask(long sessionId, boolean isManual, InstalledPackageTask installedTask, StorageScan storageTask, List<ScanEngine> engines) {
        super(sessionId, null, isManual, false, engines);
        this.packageTask = installedTask;
        this.storageTask = storageTask;
    }

    public CompositeScanTask(long sessionId, boolean isManual, List<ScanEngine> engines, byte flag) {
        this(sessionId, isManual, new InstalledPackageTask(-1 * sessionId, true), new StorageScan(-1 * sessionId, isManual, null), engines, (byte) 0);
    }

    private CompositeScanTask(long sessionId, boolean isManual, InstalledPackageTask installedTask, StorageScan storageTask, List<ScanEngine> engines, byte flag) {
        super(sessionId, null, isManual, true, engines);
        this.packageTask = installedTask;
        this.storageTask = storageTask;
    }

    @Override
    public final boolean prepare() {
        // The && short-circuits: if the package task fails to prepare, the storage task is not
        // prepared, yet both totals are still summed.
        boolean prepared = this.packageTask.prepare() && this.storageTask.prepare();
        setTotal(this.packageTask.getTotal() + this.storageTask.getTotal());
        return prepared;
    }

    @Override
    public final NextTarget nextTarget() {
        // Null from the package task means it is exhausted or cancelled, so every app is handed
        // out before any storage target.
        NextTarget next = this.packageTask.nextTarget();
        if (next == null) {
            return this.storageTask.nextTarget();
        }
        return next;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public final void cancel() {
        this.packageTask.cancel();
        this.storageTask.cancel();
        this.state = TaskState.CANCELLED;
    }
}
