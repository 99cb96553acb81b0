/*
 * Opens a SQLite database holding one table of event type, value and reported time rows. When a
 * user name is given, it is appended to the database file name, so each user gets a separate file.
 * The table is created on first open and is dropped and recreated on any version change, which
 * discards stored rows.
 */
package com.garlarex.location.mwmapplib.devicestatus.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.util.Logger;

public class DeviceStatusDbHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "DeviceStatusTable";
	public static final String EVENT_TYPE_COLUMN = "eventType";
	public static final String VALUE_COLUMN = "value";
	public static final String REPORTED_TIME_COLUMN = "reportedTime";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "mrm_database_deviceStatus";

	/**
	 * Event type is stored as text and reported time as an integer. The table declares no primary
	 * key, so uniqueness is left to whoever writes rows.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ EVENT_TYPE_COLUMN + " TEXT," + VALUE_COLUMN + " TEXT," + REPORTED_TIME_COLUMN + " INTEGER   );";

	
	public DeviceStatusDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DeviceStatusDbHelper(Context context, String username) {
		super(context, DATABASE_NAME + "_" + username, null, DATABASE_VERSION);
	}
	public DeviceStatusDbHelper(Context context, String username, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME + "_" + username, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.info("Creating table: {} inserting in dataase: {} ", TABLE_NAME, DATABASE_NAME);
		database.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.verbose(" {} Upgrading database from version {} to {} , " + "which will destroy all old data ", DeviceStatusDbHelper.class.getName(), String.valueOf(oldVersion),
				String.valueOf(newVersion));
		// The old table must be dropped before onCreate, because CREATE TABLE has no IF NOT EXISTS
		// and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);

	}
}
