/*
 * Opens a SQLite database with one table of a task id and a state text, and can name the database
 * per user with a suffix. Creating the database runs the table DDL. Any version change drops the
 * table and creates it again, so stored rows are lost on upgrade.
 */
package com.garlarex.location.mwmapplib.proximity.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.util.Logger;

public class ProximityAlertDbHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "ProximityAlertRecord";

	public static final String COLUMN_TASK_ID = "taskId";
	public static final String COLUMN_STATE = "state";

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "mrm_database_proximity_alert_record";

	/**
	 * There is no primary key or unique constraint, so several rows may share one taskId.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME + " (" + COLUMN_TASK_ID + " integer," + COLUMN_STATE
			+ " TEXT   );";

	public ProximityAlertDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * For user "u1" the database name becomes the base name plus "_u1", so each user gets a
	 * separate database file.
	 */
	public ProximityAlertDbHelper(Context context, String user) {
		super(context, DATABASE_NAME + "_" + user, null, DATABASE_VERSION);
	}

	/**
	 * The name, factory and version arguments are ignored, so this opens the same database as the
	 * one-argument constructor.
	 */
	public ProximityAlertDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.info("Inserting the data into {} ", DATABASE_NAME);
		database.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.verbose(
				" {} Upgrading database from version {} to {} , which will destroy all old data ",
				ProximityAlertDbHelper.class.getName(),
				String.valueOf(oldVersion), String.valueOf(newVersion));
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
