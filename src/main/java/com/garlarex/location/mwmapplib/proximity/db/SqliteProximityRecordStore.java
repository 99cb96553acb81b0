/*
 * Stores proximity records in the active user's SQLite database through ProximityAlertDbHelper,
 * with one row per record holding its task id and state. Construction needs a registered active
 * user. open() must be called before any query or write, because every method uses the database
 * field that open() sets. close() releases the helper. upsert tries an update and then an insert
 * inside a single transaction.
 */
package com.garlarex.location.mwmapplib.proximity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.model.ProximityRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SqliteProximityRecordStore implements ProximityRecordStore {

	private static final String TAG = "ProximityRecordImpl ";

	private ProximityAlertDbHelper helper;

	private SQLiteDatabase database;

	private String[] columns = { ProximityAlertDbHelper.COLUMN_TASK_ID,
			ProximityAlertDbHelper.COLUMN_STATE };

	/**
	 * Throws when there is no active user or the user is not registered. Otherwise the database is
	 * named after the active user.
	 */
	public SqliteProximityRecordStore(Context context) {
		if (AppPreferences.getInstance().hasActiveUser()
				&& AppPreferences.getInstance().isRegistered()) {

			helper = new ProximityAlertDbHelper(context, AppPreferences
					.getInstance().getActiveUser());
		} else {
			throw new RuntimeException("User environment not set correctly.");
		}
	}

	/**
	 * Reads columns by position, so the query must select taskId and then state, as in columns.
	 * Latitude and longitude are not stored and stay 0.
	 */
	private ProximityRecord cursorToRecord(Cursor cursor) {
		Logger.debug("{} cursorToTask", TAG);
		final ProximityRecord record = new ProximityRecord();
		record.setTaskId(cursor.getLong(0));
		record.setState(cursor.getString(1));
		return record;
	}

	private ContentValues toContentValues(ProximityRecord record) {
		final ContentValues values = new ContentValues();
		values.put(ProximityAlertDbHelper.COLUMN_TASK_ID, record.getTaskId());
		values.put(ProximityAlertDbHelper.COLUMN_STATE, record.getState());
		return values;
	}

	@Override
	public ProximityRecord findLatestByTaskId(long taskId) {
		ProximityRecord proximityRecord = null;
		Logger.debug("{} getLatestProximityAlert", TAG);
		final Cursor cursor = database.query(
				ProximityAlertDbHelper.TABLE_NAME, columns,
				ProximityAlertDbHelper.COLUMN_TASK_ID + "= ?",
				new String[] { String.valueOf(taskId) }, null, null, null);
		// On an empty result the cursor sits after the last row, so the loop never runs and null
		// is returned.
		cursor.moveToFirst();
		final List<ProximityRecord> tasks = new ArrayList<ProximityRecord>();
		try {
			while (!cursor.isAfterLast()) {
				proximityRecord = cursorToRecord(cursor);
				tasks.add(proximityRecord);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Each matching row overwrites proximityRecord, so the last row the cursor returns is the
		// result. The query gives no ORDER BY.
		return proximityRecord;
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	
	@Override
	public boolean insert(ProximityRecord proximityRecord) {
		Logger.debug("{} insert ProximityAlert Record", TAG);

		final ContentValues values = toContentValues(proximityRecord);
		final long rowsAffected = database.insert(
				ProximityAlertDbHelper.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so any other value counts
		// as success.
		return rowsAffected != -1;
	}

	public void close() {
		helper.close();
	}

	
	@Override
	public boolean upsert(ProximityRecord proximityRecord) {
		Logger.debug("{} insert or Update ProximityAlert Details", TAG);
		boolean response = false;
		try {
			database.beginTransaction();
			// If the update changed at least one row, no insert happens. Otherwise the record is
			// inserted. Both steps commit together only when neither throws.
			response = update(proximityRecord);
			if (!response) {
				response = insert(proximityRecord);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return response;
	}

	
	@Override
	public boolean update(ProximityRecord proximityRecord) {
		Logger.debug("{} updateProximityRecordDetails", TAG);
		final ContentValues values = toContentValues(proximityRecord);
		// Updates the rows of ProximityAlertRecord whose taskId matches the record.
		final long rowsAffected = database.update(
				ProximityAlertDbHelper.TABLE_NAME,
				values,
				ProximityAlertDbHelper.COLUMN_TASK_ID + "=?",
				new String[] { Long.toString(proximityRecord.getTaskId()) });
		// Every row with this taskId receives the new values. The result is true when at least one
		// row matched.
		return rowsAffected > 0L;
	}

}
