/*
 * A scan target for a file already known by hash. It carries the hash plus trusted and local
 * flags, all fixed at construction.
 */
package app.core;

import java.io.File;

public final class OnlineFileTarget extends ScanTarget {
    final Boolean local;
    final String hash;
    final Boolean trusted;

    public OnlineFileTarget(File file, String hash, boolean isTrusted, boolean isLocal) {
        super(file);
        this.hash = hash;
        this.trusted = isTrusted;
        this.local = isLocal;
    }

    @Override
    public final TargetType getType() {
        return TargetType.ONLINE_PRECOGNIZED;
    }
}
