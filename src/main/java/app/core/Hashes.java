/*
 * Computes SHA-1 digests of byte arrays and of file contents, and re-encodes Base64 digests,
 * always as lower-case hex. Both sha1Hex overloads get a fresh digest from sha1 and encode through
 * hex.
 */
package app.core;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lower-case hex.
 */
public final class Hashes {
    private Hashes() {
    }

    public static String sha1Hex(byte[] data) {
        MessageDigest md = sha1();
        md.update(data);
        return hex(md.digest());
    }

    /** @return Hex SHA-1 of the file's content, or null when it cannot be read. */
    public static String sha1Hex(File file) {
        // A fresh digest per call, so concurrent callers share no state.
        MessageDigest md = sha1();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // Reads until end of stream. Any read or open failure gives null rather than a partial
            // digest.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(md.digest());
    }

    /** @return The Base64 digest as hex, or null for null or malformed input. */
    public static String hexFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            // Decoded bytes of any length are hex-encoded; nothing checks for a SHA-1 length.
            return hex(Base64.decode(base64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MessageDigest sha1() {
        try {
            // SHA-1 is a required algorithm on every Java platform, so this failure is wrapped
            // unchecked.
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, e.g. byte 0xAF gives 'a' then 'f'; forDigit yields lower-case
            // letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
