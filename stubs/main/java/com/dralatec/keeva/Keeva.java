/*
 * Stand-in for the maker's Keeva key-value library, which no registry serves. It keeps string
 * pairs, unencrypted, in a SQLite database named by the store name. A query is a key pattern in
 * which '*' matches any run of characters.
 */
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

public class Keeva {
    private final SQLiteDatabase db;

    public Keeva(Context context, String appSecret, String storeName) {
        db = context.openOrCreateDatabase(storeName, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS entries (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    public void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (KeevaConfig.logDebug) {
            Log.d("Keeva", "put " + key);
        }
    }

    public void removeForNonEncryptedKey(String key) {
        db.delete("entries", "key = ?", new String[] {key});
    }

    public int countForNonEncryptedQuery(String query) {
        return (int) DatabaseUtils.queryNumEntries(db, "entries", "key GLOB ?", new String[] {query});
    }

    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, -1);
    }

    /**
     * A negative limit returns every match.
     */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = db.rawQuery("SELECT key, value FROM entries WHERE key GLOB ? LIMIT ?",
                new String[] {query, String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
