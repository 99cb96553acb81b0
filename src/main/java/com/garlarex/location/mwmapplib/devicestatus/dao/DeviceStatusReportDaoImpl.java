/*
 * Persists and reads device status records in a per-user database chosen at construction. Callers
 * construct it, call open to set the database field that every query and saveAll use, then call
 * close. Reads order rows by reported time, newest first, and turn cursor rows into records
 * through toRecords and toRecord. saveAll uses getLatest to choose between update and insert
 * inside one transaction.
 */
package com.garlarex.location.mwmapplib.devicestatus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusDataRecord;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatusReportDaoImpl implements DeviceStatusDao {

	private static final String TAG = "DeviceStatusReportDaoImpl ";

	private SQLiteDatabase database;

	private DeviceStatusDbHelper dbHelper;

	/**
	 * The projection order matters, because toRecord reads columns by index 0, 1 and 2 in exactly
	 * this order.
	 */
	private String[] columns = { DeviceStatusDbHelper.EVENT_TYPE_COLUMN, DeviceStatusDbHelper.VALUE_COLUMN, DeviceStatusDbHelper.REPORTED_TIME_COLUMN };

	/**
	 * Construction throws a RuntimeException unless AppPreferences has an active, registered user,
	 * so every instance has a user-specific database name.
	 */
	public DeviceStatusReportDaoImpl(Context context) {
		if(AppPreferences.getInstance().hasActiveUser() && AppPreferences.getInstance().isRegistered()){
			dbHelper = new DeviceStatusDbHelper(context, AppPreferences.getInstance().getActiveUser());
		}
		else{
			throw new RuntimeException("User environment not set correctly.");
		}
	}

	private ContentValues toContentValues(DeviceStatusDataRecord record) {
		ContentValues values = new ContentValues();

		values.put(DeviceStatusDbHelper.EVENT_TYPE_COLUMN, record.getType().name());
		values.put(DeviceStatusDbHelper.VALUE_COLUMN, record.getValue());
		values.put(DeviceStatusDbHelper.REPORTED_TIME_COLUMN, record.getTime());

		return values;
	}

	/**
	 * Expects the caller to have moved the cursor to the first row already. On an empty result,
	 * moveToFirst leaves the cursor after the last row, the loop never runs and an empty list is
	 * returned. The cursor is closed even if converting a row fails.
	 */
	private List<DeviceStatusDataRecord> toRecords(Cursor cursor) {
		List<DeviceStatusDataRecord> records = new ArrayList<DeviceStatusDataRecord>();
		try {
		while (!cursor.isAfterLast()) {
			records.add(toRecord(cursor));
			cursor.moveToNext();
		}
		
		} finally {
			if (cursor !=null) {
				cursor.close();
			}
		}
		return records;
	}

	private DeviceStatusDataRecord toRecord(Cursor cursor) {
		Logger.debug("{} Getting device status record from cursor.", TAG);
		DeviceStatusDataRecord record = new DeviceStatusDataRecord();
		record.setType(DeviceEventType.valueOf(cursor.getString(0)));
		record.setValue(cursor.getString(1));
		record.setTime(cursor.getLong(2));
		return record;
	}

	@Override
	public DeviceStatusDataRecord getLatest(DeviceEventType deviceStatusType) {
		Logger.debug("{} Getting latest DeviceStatusRecord",TAG);
		// Offset "0" and limit "1", with descending time order, yield at most the single newest
		// record; null is returned when none is stored.
		List<DeviceStatusDataRecord> records = getRange(deviceStatusType, "0", "1");
		if (records != null && records.size( ) > 0) {
			return records.get(0);
		}
		else {
			return null;
		}
	}

	@Override
	public List<DeviceStatusDataRecord> getSince(DeviceEventType deviceStatusType, long since) {
		// The time bound is inclusive: since 1000 returns rows with reported time 1000 or later,
		// newest first.
		String where = "("+DeviceStatusDbHelper.EVENT_TYPE_COLUMN+" = ? AND "+DeviceStatusDbHelper.REPORTED_TIME_COLUMN+" >= ?)";
		String[] args = { deviceStatusType.name(), Long.toString(since) };
		Cursor cursor = database.query(DeviceStatusDbHelper.TABLE_NAME, columns, where, args, null,
				null, DeviceStatusDbHelper.REPORTED_TIME_COLUMN + " DESC");
		cursor.moveToFirst();
		return toRecords(cursor);
	}

	@Override
	public List<DeviceStatusDataRecord> getRange(DeviceEventType deviceStatusType, String offset, String limit) {
		// Builds SQLite's "offset,limit" form. For example, offset "10" and limit "5" gives
		// "10,5", which skips the 10 newest rows and returns the next 5.
		String limitQuery = offset + "," + limit;
		Cursor cursor = database.query(DeviceStatusDbHelper.TABLE_NAME, columns, DeviceStatusDbHelper.EVENT_TYPE_COLUMN + "=?", new String[] { deviceStatusType.name() }, null,
				null, DeviceStatusDbHelper.REPORTED_TIME_COLUMN + " DESC", limitQuery);
		cursor.moveToFirst();
		return toRecords(cursor);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	@Override
	public boolean saveAll(List<DeviceStatusDataRecord> deviceStatuses, DeviceEventType deviceStatusType) {
		Logger.debug("{} inserting devicestatus history.", TAG);
		boolean isAllOk = true;
		try {
			database.beginTransaction();
			// Read once before the loop, so only the single newest stored record can be matched. A
			// batch record with the same type and time overwrites it, and every other record is
			// inserted.
			DeviceStatusDataRecord record = getLatest(deviceStatusType);
			for (DeviceStatusDataRecord deviceStatusDataRecord : deviceStatuses) {
				boolean hasRecordInserted = true;
				ContentValues values = toContentValues(deviceStatusDataRecord);
				// the latest stored record of this type is updated in place instead of duplicated
				if (record != null && record.getType() == deviceStatusDataRecord.getType() && record.getTime() == deviceStatusDataRecord.getTime()) {
					String where = DeviceStatusDbHelper.EVENT_TYPE_COLUMN + "=? AND " + DeviceStatusDbHelper.REPORTED_TIME_COLUMN + "=?";
					String[] args = { record.getType().name(), Long.toString(record.getTime()) };
					
					hasRecordInserted = (database.update(DeviceStatusDbHelper.TABLE_NAME, values, where, args) > 0);
				} else {
					hasRecordInserted = (database.insert(DeviceStatusDbHelper.TABLE_NAME, null, values) != -1);
				}
				// The first failed write stops the loop and leaves the transaction unmarked, so
				// endTransaction rolls back every row written in this call.
				if (!hasRecordInserted) {
					isAllOk = false;
					Logger.error("{} error inserting/updating device status record:{}.", TAG, deviceStatusDataRecord.toString());
					break;
				}
			}
			if (isAllOk) {
				try {
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.error("{} Error inserting device status list");
				}
			}
		} catch (Exception ex) {
			isAllOk = false;
			Logger.error("{} Error inserting device status list. Cause: {}", TAG, ex.getMessage());
		} finally {
			// Runs on every path: it commits if setTransactionSuccessful was reached, otherwise it
			// rolls back.
			database.endTransaction();
		}

		return isAllOk;
	}

	public void close() {
		dbHelper.close();
		
	}

}
