/*
 * Builds a composite scan whose package and storage sub-tasks both run under the negated session
 * id, with a silent package pass, reporting type 8.
 */
package app.core;

import java.util.List;

public final class CombinedScanTask extends CompositeScanTask {
    public CombinedScanTask(long sessionId, boolean isManual, List<ScanEngine> engines) {
        super(sessionId, isManual, new InstalledPackageTask(-1 * sessionId, true), new StorageScan(-1 * sessionId, isManual, engines, (byte) 0), engines);
    }

    @Override
    public final int getType() {
        return 8;
    }
}
