/*
 * Stores batches of events in one SQLite table inside a database file shared by all instances;
 * each row holds an encrypted JSON array of events and a count of them. Writers either add a new
 * row or decrypt the newest row, append to it and re-encrypt it in place. Readers decrypt the
 * oldest rows and flatten their events into one array, and deleteFirstRows removes rows in the
 * same oldest-first order. Every encryption and decryption goes through one cipher built at
 * construction, and crypto failures become null, -1 or an empty array instead of exceptions.
 */
package com.ixnoria.context.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SQL database interface to store events and encrypt/decrypt them. Each row
 * holds an encrypted JSON array of events and the number of events in it.
 */
final class EventDatabase extends SQLiteOpenHelper
{
	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	/**
	 * Log tag of this database.
	 */
	final static String logTag = EventDatabase.class.getSimpleName();

	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------
	private final Context context;
	/**
	 * Table used by every query here; different instances can keep separate tables in the same
	 * file.
	 */
	private final String tableName;
	/**
	 * Opened once in the constructor and used for all writes; reads go through
	 * getReadableDatabase() instead.
	 */
	private final SQLiteDatabase database;
	private final EventCipher cipher;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	public EventDatabase(final Context context, final String tableName)
	{
		// Every instance opens the same "Ixnoria.db" file at version 1. Raising the version makes
		// onUpgrade drop this instance's table, losing its stored events.
		super(context, "Ixnoria.db", null, 1);

		Preconditions.checkNotNull(context, "context");

		this.context = context;
		this.tableName = tableName;
		// Opening the database here runs onCreate, onUpgrade or onDowngrade when needed, before
		// createTable below.
		database = this.getWritableDatabase();
		cipher = EventCipher.create(this.context, false, false);
		Logger2.d(logTag, "[event,db] construct.");
		// The table is created here, not in onCreate, which does nothing. This also rebuilds the
		// table after onUpgrade has dropped it. IF NOT EXISTS makes it harmless when the table
		// already exists, and a failure is only logged.
		createTable(database);
	}

	// ------------------------------------------------------------------------
	// SQLiteOpenHelper overrides
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		Logger2.d(logTag, String.format("[event,db] onCreate()."));
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Logger2.d(logTag,
				String.format("[event,db] onUpdate from %d to %d (all data destroyed).", oldVersion, newVersion));
		// Drops only this instance's table; other tables in the shared file stay. onCreate creates
		// nothing, so the table comes back through createTable in the constructor.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Logger2.d(logTag,
				String.format("[event,db] onDowngrade from %d to %d (all data destroyed).", oldVersion, newVersion));
		// SQLiteOpenHelper throws on a downgrade by default; sending it to onUpgrade drops the
		// table instead.
		onUpgrade(db, oldVersion, newVersion);
	}

	// ------------------------------------------------------------------------
	// Public interface
	// ------------------------------------------------------------------------

	/**
	 * Drops the table, closes the database and deletes the database file.
	 */
	public void delete()
	{
		Logger2.d(logTag, String.format("[event,db] delete database."));

		try
		{
			// A failed drop is only logged, so the database is still closed and the file still
			// removed.
			database.execSQL("DROP TABLE IF EXISTS " + tableName);
		}
		catch (final SQLException ex)
		{
			Logger2.d(logTag, "drop failed.");
		}
		// After this the instance's database is closed, so no other method of this instance can be
		// used.
		database.close();
		// Removes the whole file, including tables that belong to other instances with other table
		// names.
		if (context.deleteDatabase("Ixnoria.db"))
		{
			Logger2.d(logTag, "[event,db] delete database -> successful.");
		}
		else
		{
			Logger2.d(logTag, "[event,db] delete database -> failed.");
		}
	}

	/**
	 * Inserts the events into a new row.
	 *
	 * @return the new row ID, or -1 if nothing was inserted.
	 */
	public long insert(final List<Event> eventList)
	{
		Preconditions.checkNotNull(eventList, "eventList");

		// Stays -1 for an empty list or a failed encryption; database.insert itself also returns
		// -1 on error.
		long rowId = -1;
		if (eventList.isEmpty())
		{
			Logger2.d(logTag, "[event,db] WARNING, requested to insert 0 rows, abort.");
		}
		else
		{
			final int eventCount = eventList.size();
			// Throws if any event fails to convert: with 3 events and one failing, the array has 2
			// entries, not 3. A row's event_count therefore always matches its array here.
			final JSONArray jArray = toJsonArray(eventList);
			final byte[] encryptedData = encrypt(jArray.toString());
			if (encryptedData == null)
			{
				Logger2.w(logTag, "[event,db] WARNING, encrypting the row failed, abort.");
			}
			else
			{
				final ContentValues values = new ContentValues();
				values.put("event_count", eventCount);
				values.put("data", encryptedData);
				Logger2.d(logTag, String.format("[event,db] inserting %d rows.", eventList.size()));
				// _id is an INTEGER PRIMARY KEY, so SQLite assigns it, normally one more than the
				// current largest id. Ordering by _id therefore gives insertion order.
				rowId = database.insert(tableName, null, values);
			}
		}
		return rowId;
	}

	/**
	 * Converts the events in eventList to a JSON array and makes sure that the
	 * entries in eventList match the entries in the array.
	 */
	private JSONArray toJsonArray(final List<Event> eventList)
	{
		Preconditions.checkParameter(eventList, "eventList");

		final JSONArray jArr = buildJsonArray(eventList);
		// addEvents skips events whose toJson throws, so a shorter array means at least one event
		// was lost.
		if (jArr.length() != eventList.size())
		{
			throw new IllegalStateException("input eventList size and output jArr length must match.");
		}
		return jArr;
	}

	private static JSONArray buildJsonArray(final List<Event> eventList)
	{
		Preconditions.checkParameter(eventList, "eventList");

		final JSONArray jArr = new JSONArray();
		addEvents(jArr, eventList);
		return jArr;
	}

	private static JSONArray addEvents(final JSONArray jArr, final List<Event> eventList)
	{
		Preconditions.checkParameter(jArr, "jArr");
		Preconditions.checkParameter(eventList, "eventList");

		for (final Event event : eventList)
		{
			try
			{
				// On JSONException the event is left out and the loop goes on, so the array can be
				// shorter than the list.
				jArr.put(event.toJson());
			}
			catch (final JSONException ex)
			{
				Logger2.e(logTag, "[event,db] WARNING, error while parsing JSON item: " + event.toString());
			}
		}
		return jArr;
	}

	/**
	 * Appends the events in eventList to the events stored in the last row.
	 *
	 * @return the number of rows affected (updated); zero means no update; -1
	 *         means failure.
	 */
	public int appendToLastRow(final List<Event> eventList)
	{
		Preconditions.checkNotNull(eventList, "eventList");

		final Row row = getLastRow();
		// Row.EMPTY has null data; an empty array stands in so decryptToJsonArray returns an empty
		// result. Stored rows never have null data because the column is NOT NULL.
		final byte[] encryptedData = row.isEmpty() ? new byte[0] : row.encryptedData;
		// If the last row can't be decrypted or parsed, this is an empty array. The row is then
		// rewritten with only the new events. With no row, nothing is updated and 0 returned.
		final JSONArray jArray = decryptToJsonArray(encryptedData);
		Logger2.d(logTag, String.format(
				"[event,db] appendToLastRow(): #newEvents=%d, lastRow:(id=%d eventCount=%d actualCount=%d)",
				eventList.size(), row.id, row.eventCount, jArray.length()));
		// Unlike insert, failed events are skipped here without an exception, and updateRow stores
		// the real array length as the new count.
		addEvents(jArray, eventList);
		return updateRow(row.id, jArray);
	}

	private Row getLastRow()
	{
		final String table = this.tableName;
		final String[] columns =
		{ "_id", "event_count", "data" };
		final String selection = null;
		final String[] selectionArgs = null;
		final String groupBy = null;
		final String having = null;
		// Newest row first, with limit 1; the larger-count branch below only logs and reads the
		// first row.
		final String orderBy = "_id DESC";
		final String limit = "1";
		final Cursor cursor = this.getReadableDatabase().query(table, columns,
				selection, selectionArgs, groupBy, having, orderBy, limit);

		final Row row;
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.getCount() > 1)
			{
				Logger2.d(logTag,
						String.format("[event,db] getLastRow() WARNING, returned more than 1 row. #row=%d",
								cursor.getCount()));
			}
			cursor.moveToFirst();
			final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			final int eventCount = cursor.getInt(cursor.getColumnIndexOrThrow("event_count"));
			final byte[] encryptedData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
			row = new Row(id, eventCount, encryptedData);
			// The cursor is closed on both branches once its values are copied into the Row.
			cursor.close();
		}
		else
		{
			Logger2.d(logTag, "[event,db] getLastRow() WARNING, last row is empty.");
			if (cursor != null)
			{
				cursor.close();
			}
			row = Row.EMPTY;
		}
		return row;
	}

	/**
	 * Decrypts a row to return the JSONArray content. Note that the returned
	 * JSON array may be an empty array but not null.
	 */
	private JSONArray decryptToJsonArray(final byte[] encryptedData)
	{
		Preconditions.checkParameter(encryptedData, "encryptedData");

		final JSONArray jArr;
		// Three cases give an empty array: no data, failed decryption, and clear text that is not
		// a JSON array. Callers never get null.
		if (encryptedData.length == 0)
		{
			Logger2.w(logTag, "[event,db] WARNING, decrypting an empty, return empty.");
			jArr = new JSONArray();
		}
		else
		{

			final String clearText = decryptToString(encryptedData);
			if (clearText == null)
			{
				Logger2.w(logTag, "[event,db] WARNING, decryption failed, assuming empty.");
				jArr = new JSONArray();
			}
			else
			{
				JSONArray parsed;
				try
				{
					parsed = new JSONArray(clearText);
				}
				catch (final JSONException ex)
				{
					Logger2.w(logTag, "[event,db] WARNING, creating a JSON array failed, return empty.");
					parsed = new JSONArray();
				}
				jArr = parsed;
			}
		}
		return jArr;
	}

	/**
	 * Updates the contents of a row.
	 *
	 * @return the number of rows affected (updated); zero means no update; -1
	 *         means failure.
	 */
	private int updateRow(final int rowId, final JSONArray jArr)
	{
		Preconditions.checkParameter(jArr, "jArr");

		// Stays -1 only when encryption fails; otherwise it is the count from database.update, 0
		// when no row has this id.
		int updatedCount = -1;
		final byte[] encryptedData = encrypt(jArr.toString());
		if (encryptedData != null)
		{
			final String table = this.tableName;
			final ContentValues values = new ContentValues();
			// The count is taken from the array, not from the old column, so an updated row's
			// count matches its contents.
			values.put("event_count", jArr.length());
			values.put("data", encryptedData);
			final String whereClause = "_id=?";
			final String[] whereArgs =
			{ String.valueOf(rowId) };
			Logger2.d(logTag, String.format("[event,db] updateRow(): rowId=%d eventCount=%d", rowId, jArr.length()));
			updatedCount = database.update(table, values, whereClause, whereArgs);
		}
		return updatedCount;
	}

	public int getEventCountOfLastRow()
	{
		// Stays 0 when the table has no rows.
		int eventCount = 0;
		final String table = this.tableName;
		final String[] columns =
		{ "_id", "event_count" };
		final String selection = null;
		final String[] selectionArgs = null;
		final String groupBy = null;
		final String having = null;
		final String orderBy = "_id DESC";
		final String limit = "1";
		final Cursor cursor = this.getReadableDatabase().query(table, columns,
				selection, selectionArgs, groupBy, having, orderBy, limit);
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.getCount() > 1)
			{
				Logger2.d(logTag,
						"[event,db] getEventCountOfLastRow(): WARNING, returned more than 1 row. #row="
								+ cursor.getCount());
			}
			cursor.moveToFirst();
			// Reads the stored count without decrypting the data column.
			eventCount = cursor.getInt(cursor.getColumnIndexOrThrow("event_count"));
			cursor.close();
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return eventCount;
	}

	public JSONArray getFirstRowsJsonArray(final int limit)
	{
		Preconditions.checkNotNull(limit, "limit");

		final JSONArray jArr = new JSONArray();
		// limit counts rows, not events: with limit 2 and oldest rows of 3 and 5 events, 8 events
		// come back. Rows that cannot be decrypted add nothing. Nothing is deleted here.
		final List<Row> rows = getFirstRows(limit);
		for (final Row row : rows)
		{
			final JSONArray rowEvents = decryptToJsonArray(row.encryptedData);
			for (int i = 0; i < rowEvents.length(); ++i)
			{
				try
				{
					jArr.put(rowEvents.get(i));
				}
				catch (final JSONException ex)
				{
					Logger2.d(logTag, "[event,db] WARNING, getFirstRowsJsonArray(): json error, skip.");
				}
			}
		}
		return jArr;
	}

	private List<Row> getFirstRows(final int limit)
	{
		final String table = this.tableName;
		final String[] columns =
		{ "_id", "event_count", "data" };
		final String selection = null;
		final String[] selectionArgs = null;
		final String groupBy = null;
		final String having = null;
		// Oldest first, the same order and limit that deleteFirstRows uses, so both calls with one
		// limit cover the same rows if nothing is deleted in between.
		final String orderBy = "_id ASC";
		// SQLite returns no rows for LIMIT 0 and no limit at all for a negative value.
		final String limitText = String.valueOf(limit);
		final Cursor cursor = this.getReadableDatabase().query(table, columns,
				selection, selectionArgs, groupBy, having, orderBy, limitText);

		final List<Row> rows = new ArrayList<>();
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			do
			{
				final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				final int eventCount = cursor.getInt(cursor.getColumnIndexOrThrow("event_count"));
				final byte[] encryptedData = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
				final Row row = new Row(id, eventCount, encryptedData);
				rows.add(row);
			}
			while (cursor.moveToNext());
			cursor.close();
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return rows;
	}

	/**
	 * Deletes the first 'limit' rows. If limit is greater than the actual
	 * number of rows, all rows are deleted.
	 *
	 * @return the number of deleted rows.
	 */
	public int deleteFirstRows(final int limit)
	{
		final String table = this.tableName;
		// For ids 1 to 5 and limit 2, the subquery yields ids 1 and 2, and only those rows are
		// deleted.
		final String whereClause = String.format(Locale.US, "%s IN (SELECT + %s from %s ORDER BY %s ASC LIMIT %s)",
				"_id", "_id", table, "_id", String.valueOf(limit));
		final String[] whereArgs = null;
		return database.delete(table, whereClause, whereArgs);
	}

	public int deleteAll()
	{
		final String table = this.tableName;
		// The where clause "1" is true for every row, and SQLiteDatabase.delete then returns the
		// number of rows removed.
		return database.delete(table, "1", null);
	}

	/**
	 * Starts the table over after deleteAll(): gives the file's free space back. The table and the
	 * file stay.
	 */
	public void reset()
	{
		try
		{
			// VACUUM rebuilds the whole shared file, including other tables. SQLite refuses to run
			// it inside a transaction; any failure is only logged.
			database.execSQL("VACUUM");
		}
		catch (final SQLException ex)
		{
			Logger2.d(logTag, "[event,db] vacuum failed: " + ex.getMessage());
		}
	}

	// ---------------------------------------------------------------------------
	// private methods
	// ---------------------------------------------------------------------------

	private byte[] encrypt(final String clearText)
	{
		byte[] encryptedData;
		try
		{
			// Any exception from the cipher ends up as null, which insert and updateRow treat as a
			// failure.
			encryptedData = cipher.encrypt(clearText);
		}
		catch (final Exception ex)
		{
			Logger2.d(logTag, "[event,db] WARNING, encryption failed.");
			encryptedData = null;
		}
		return encryptedData;
	}

	private String decryptToString(final byte[] cipherBytes)
	{
		String clearText;
		try
		{
			// Any exception becomes null, and decryptToJsonArray turns that into an empty array.
			clearText = cipher.decrypt(cipherBytes);
		}
		catch (final Exception ex)
		{
			Logger2.d(logTag, "[event,db] WARNING, decryption failed.");
			clearText = null;
		}
		return clearText;
	}

	private void createTable(final SQLiteDatabase db)
	{
		// All three columns are required; _id as INTEGER PRIMARY KEY is SQLite's row id.
		final String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER NOT NULL, %s BLOB NOT NULL);",
				tableName, "_id", "event_count", "data");
		try
		{
			db.execSQL(sql);
		}
		catch (final SQLException ex)
		{
			final String message = "[event,db] creating table failed: " + ex.getMessage();
			Logger2.d(logTag, message);
			Logger2.e(logTag, message);
		}
	}

	// ---------------------------------------------------------------------------
	// private class
	// ---------------------------------------------------------------------------

	private static final class Row
	{
		/**
		 * Stored rows always have non-null data, so only this marker matches isEmpty().
		 */
		public static final Row EMPTY = new Row(0, 0, null);

		public final int id;
		public final int eventCount;
		public final byte[] encryptedData;

		public Row(final int id, final int eventCount, final byte[] encryptedData)
		{
			this.id = id;
			this.eventCount = eventCount;
			this.encryptedData = encryptedData;
		}

		public boolean isEmpty()
		{
			return id == 0 && eventCount == 0 && encryptedData == null;
		}
	}
}
