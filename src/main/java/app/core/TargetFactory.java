package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Decides what kind of target a file is.
 */
public final class TargetFactory {
    /** The anti-virus test file; up to 128 bytes with trailing white space. */
    private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
            .getBytes(StandardCharsets.US_ASCII);

    private TargetFactory() {
    }

    public static boolean isEicar(File file) {
        long length = file.length();
        if (length < EICAR.length || length > 128) {
            return false;
        }
        byte[] data = new byte[(int) length];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; off += n) {
            }
            if (off != data.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (i < EICAR.length ? data[i] != EICAR[i] : !Character.isWhitespace(data[i])) {
                return false;
            }
        }
        return true;
    }

    /** A zip archive with an AndroidManifest.xml entry. */
    public static boolean isApk(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The hash cache is off for a file whose own hash the reputation cache does not hold: then
     * its signatures and file hashes are looked up too, not just its own hash.
     */
    public static boolean isHashCacheOff(File file) {
        String hash = Hashes.sha1Hex(file);
        if (hash == null) {
            return true;
        }
        ResultStore store = ResultStore.open(ScanCore.getContext());
        store.clear();
        return store.get(hash) == null;
    }

    /**
     * A target judged by its hash alone. It is trusted when an engine knows the hash and finds
     * it neither infected nor suspicious, and local when an engine knows the hash at all.
     */
    public static ScanTarget createOnlineTarget(File file, List<ScanEngine> engines) {
        String hash = Hashes.sha1Hex(file);
        boolean trusted = false;
        boolean local = false;
        for (ScanEngine engine : engines) {
            if (hash != null && hash.equalsIgnoreCase(engine.signature)) {
                local = true;
                trusted |= !engine.infected && !engine.suspicious;
            }
        }
        return new OnlineFileTarget(file, hash, trusted, local);
    }
}
