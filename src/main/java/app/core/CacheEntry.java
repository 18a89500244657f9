package app.core;

/**
 * A reputation answer kept in the ResultStore until expiresAt (ms since the epoch).
 */
public final class CacheEntry {
    public final String key;
    public final long expiresAt;
    public final int score;
    public final String label;
    public final int flag;
    public final String permissions;

    public CacheEntry(String key, long expiresAt, int score, String label, int flag, String permissions) {
        this.key = key;
        this.expiresAt = expiresAt;
        this.score = score;
        this.label = label;
        this.flag = flag;
        this.permissions = permissions;
    }
}
