package app.core;

import java.io.File;

/**
 * A file the engine can judge.
 */
public abstract class ScanTarget {
    public static enum TargetType {
        APK,
        EICAR,
        ONLINE_PRECOGNIZED
    }

    public final File file;
    private String hash;

    public ScanTarget(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * @return Hex SHA-1 of the file, computed once; null when it cannot be read.
     */
    public synchronized String getHash() {
        if (hash == null) {
            hash = Hashes.sha1Hex(file);
        }
        return hash;
    }

    public boolean hasHash(String sha1) {
        return sha1 != null && sha1.equalsIgnoreCase(getHash());
    }

    public abstract TargetType getType();
}
