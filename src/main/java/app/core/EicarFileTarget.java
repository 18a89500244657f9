/*
 * Wraps a file as a scan target tagged with the EICAR target type.
 */
package app.core;

import java.io.File;

public final class EicarFileTarget extends ScanTarget {
    protected EicarFileTarget(File file) {
        super(file);
    }

    @Override
    public final TargetType getType() {
        return TargetType.EICAR;
    }
}
