/*
 * Keeps the application password only as a hash. setPassword stores a lowercase hex SHA-256 string
 * under PASSWORD_HASH, and isPasswordSet treats any non-empty stored string as a set password.
 */
package com.telteno.ms.settings;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The application password, stored as its SHA-256 hash in the application settings.
 */
public final class FSMSPasswordUtility {

    private FSMSPasswordUtility() {
    }

    public static boolean isPasswordSet() {
        return !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PASSWORD_HASH));
    }

    /**
     * Stores the password's hash; an empty password removes it.
     */
    public static void setPassword(String password) {
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.PASSWORD_HASH,
                TextUtils.isEmpty(password) ? "" : hash(password));
    }

    private static String hash(String password) {
        try {
            // SHA-256 turns the UTF-8 bytes into a 32-byte digest, so the stored hash is 64 hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so byte 0x0a becomes "0a" and byte -1 becomes
                // "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
