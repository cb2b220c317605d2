/*
 * Keeps batches of raw location rows in one SQLite table, each database row holding an encrypted
 * JSON array of serialised rows plus their count. Writers either start a batch with insertRow or
 * grow the newest one with updateLastRow. Readers take the oldest batches with peek, which
 * decrypts and concatenates them and counts the raw rows it could not read, then remove them with
 * deleteRows. Given the same count and no insert in between, peek and deleteRows cover the same
 * batches. Every query goes through the single writable handle opened in the constructor, and
 * serialise, encrypt and decrypt failures are logged and returned as -1 or null instead of thrown.
 */
package com.ixnoria.context.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores raw data rows in the table "rawdata" of Ixnoria.db, beside EventDatabase's tables. Each
 * database row holds an encrypted JSON array of raw rows and their count.
 */
final class RawDataDatabase extends SQLiteOpenHelper {
    static final String TAG = RawDataDatabase.class.getSimpleName();
    private static final String TABLE = "rawdata";

    private final SQLiteDatabase database;
    private final EventCipher cipher;
    /**
     * Sum of row_count over the batches the latest peek could not decrypt or parse; peek sets it
     * back to 0 before reading, and reset clears it too.
     */
    private int jsonErrorCountOnLastPeek;

    RawDataDatabase(Context context) {
        // Same file and version as EventDatabase, which shares it.
        super(context, "Ixnoria.db", null, 1);
        // Opening the handle first lets SQLiteOpenHelper run onCreate or onUpgrade before the
        // table statement below.
        database = getWritableDatabase();
        cipher = EventCipher.create(context, false, false);
        // Created here rather than in onCreate because, when the shared file already exists,
        // onCreate does not run for this helper.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (_id INTEGER PRIMARY KEY, row_count INTEGER NOT NULL, data BLOB NOT NULL);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards every stored batch; the constructor's CREATE TABLE IF NOT EXISTS, which runs
        // after this, leaves an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /** Raw rows in the newest database row, 0 when there is none. */
    int getRowCountOfLastRow() {
        // Newest means the highest _id, so descending order with limit 1 returns just that row.
        Cursor cursor = database.query(TABLE, new String[] {"row_count"}, null, null, null, null, "_id DESC", "1");
        try {
            // An empty table gives a cursor with no first row, hence 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** @return the new row's id, or -1 on failure. */
    long insertRow(List<RawDataRow> rows) {
        JSONArray jArr = new JSONArray();
        // An empty list returns -1 before touching the table, so no batch with row_count 0 is
        // inserted; one row whose toJson fails aborts the whole insert.
        if (rows.isEmpty() || !add(jArr, rows)) {
            return -1;
        }
        ContentValues values = encrypted(jArr);
        // database.insert also returns -1 when SQLite rejects the row, so every failure shares
        // that value.
        return values == null ? -1 : database.insert(TABLE, null, values);
    }

    /** Appends to the newest database row; @return the rows updated, 0 or -1 on failure. */
    int updateLastRow(List<RawDataRow> rows) {
        Cursor cursor = database.query(TABLE, new String[] {"_id", "data"}, null, null, null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                // No batch to append to: 0 rows updated, kept apart from the -1 failures.
                return 0;
            }
            // The stored batch is decrypted, extended in memory and re-encrypted whole, so
            // row_count is recomputed from the combined array: a batch of 3 given 2 more is stored
            // with row_count 5. An unreadable batch or an unserialisable row leaves the stored row
            // untouched, and an empty list rewrites the same content and returns 1.
            JSONArray jArr = decrypt(cursor.getBlob(1));
            ContentValues values = jArr != null && add(jArr, rows) ? encrypted(jArr) : null;
            return values == null ? -1
                    : database.update(TABLE, values, "_id=?", new String[] {String.valueOf(cursor.getInt(0))});
        } finally {
            cursor.close();
        }
    }

    /** The raw rows of the oldest maxDbRows database rows, in order. */
    JSONArray peek(int maxDbRows) {
        JSONArray result = new JSONArray();
        jsonErrorCountOnLastPeek = 0;
        // Ascending _id with LIMIT maxDbRows picks the oldest batches, in insertion order.
        Cursor cursor = database.query(TABLE, new String[] {"row_count", "data"}, null, null, null, null, "_id ASC",
                String.valueOf(maxDbRows));
        try {
            while (cursor.moveToNext()) {
                JSONArray jArr = decrypt(cursor.getBlob(1));
                if (jArr == null) {
                    // Unreadable batches are counted by their stored row_count, so the figure is
                    // in raw rows: one bad batch holding 4 rows adds 4.
                    jsonErrorCountOnLastPeek += cursor.getInt(0);
                    continue;
                }
                for (int i = 0; i < jArr.length(); i++) {
                    // Flattens the batches into one array, keeping the order of rows within and
                    // across them.
                    result.put(jArr.opt(i));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Raw rows that could not be read back in the last peek. */
    int getJsonErrorCountOnLastPeek() {
        return jsonErrorCountOnLastPeek;
    }

    /** Deletes the oldest maxDbRows database rows; @return how many. */
    int deleteRows(int maxDbRows) {
        // The oldest-first limit sits in a subquery on _id, matching peek's order, since the
        // delete itself is given no ORDER BY or LIMIT.
        return database.delete(TABLE, "_id IN (SELECT _id FROM " + TABLE + " ORDER BY _id ASC LIMIT ?)",
                new String[] {String.valueOf(maxDbRows)});
    }

    int deleteAllRows() {
        // A where clause of "1" matches every row and still lets delete report how many were
        // removed.
        return database.delete(TABLE, "1", null);
    }

    /** Starts over after everything was deleted: no errors counted and the file's space given back. */
    void reset() {
        jsonErrorCountOnLastPeek = 0;
        try {
            // VACUUM rebuilds the whole shared file, not only this table; a failure is only
            // logged, so the error count is cleared either way.
            database.execSQL("VACUUM");
        } catch (SQLException e) {
            Logger2.w(TAG, "[rawdata,db] vacuum failed: " + e.getMessage());
        }
    }

    /**
     * Appends each row's JSON in list order; at the first JSONException it returns false with jArr
     * holding the rows added so far, and callers then drop that array.
     */
    private static boolean add(JSONArray jArr, List<RawDataRow> rows) {
        try {
            for (RawDataRow row : rows) {
                jArr.put(row.toJson());
            }
            return true;
        } catch (JSONException e) {
            Logger2.w(TAG, "[rawdata,db] row not serialisable: " + e.getMessage());
            return false;
        }
    }

    private ContentValues encrypted(JSONArray jArr) {
        try {
            ContentValues values = new ContentValues();
            // Taken from the array before encryption, so row_count always matches the stored
            // array.
            values.put("row_count", jArr.length());
            values.put("data", cipher.encrypt(jArr.toString()));
            return values;
        } catch (Exception e) {
            Logger2.w(TAG, "[rawdata,db] encryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A cipher failure and text that is not a JSON array both become null, which callers treat as
     * an unreadable batch.
     */
    private JSONArray decrypt(byte[] data) {
        try {
            return new JSONArray(cipher.decrypt(data));
        } catch (Exception e) {
            Logger2.w(TAG, "[rawdata,db] row unreadable: " + e.getMessage());
            return null;
        }
    }
}
