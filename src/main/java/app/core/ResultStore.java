/*
 * Caches lookup results in an SQLite table keyed by key, through one helper per application. add
 * writes or replaces a row, get reads one back, and clear deletes rows whose expiry time has
 * passed. Every data method synchronizes on the shared instance.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Reputation cache in SQLite, one row per key.
 */
public final class ResultStore extends SQLiteOpenHelper {
    private static final String TABLE = "reputation";
    private static ResultStore shared;

    private final Context context;

    private ResultStore(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which discards all cached rows.
        super(context, "reputation.db", null, 1);
        this.context = context;
    }

    /** One store per application, shared by its callers. */
    public static synchronized ResultStore open(Context context) {
        // Holding the application context keeps the store from retaining a short-lived activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the shared store; otherwise every caller gets
        // the same instance.
        if (shared == null || shared.context != app) {
            shared = new ResultStore(app);
        }
        return shared;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, which lets the replace in add act as an upsert.
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, expires INTEGER, score INTEGER, label TEXT, flag INTEGER, permissions TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are dropped and not migrated; the cache refills from later lookups.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Adds the entry, replacing one with the same key. */
    public synchronized void add(CacheEntry entry) {
        ContentValues values = new ContentValues();
        values.put("key", entry.key);
        values.put("expires", entry.expiresAt);
        values.put("score", entry.score);
        values.put("label", entry.label);
        values.put("flag", entry.flag);
        values.put("permissions", entry.permissions);
        // A row with the same key is deleted and the new one inserted in its place.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return The entry for key, or null. */
    public synchronized CacheEntry get(String key) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[] {"key", "expires", "score", "label", "flag", "permissions"},
                "key = ?", new String[] {key}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Indices follow the order of the projected columns above.
            return new CacheEntry(c.getString(0), c.getLong(1), c.getInt(2), c.getString(3), c.getInt(4), c.getString(5));
        }
    }

    /** Drops the entries that have expired. */
    public synchronized void clear() {
        // expires holds epoch milliseconds. A row whose time equals now is kept until the next
        // clear.
        getWritableDatabase().delete(TABLE, "expires < ?", new String[] {Long.toString(System.currentTimeMillis())});
    }
}
