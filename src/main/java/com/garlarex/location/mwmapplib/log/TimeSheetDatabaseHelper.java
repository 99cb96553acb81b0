/*
 * Creates and versions the SQLite file that holds one table of check-in/check-out times as two
 * INTEGER columns, with no key or constraint, so duplicate rows are allowed. The file name can
 * carry a user suffix so each user gets a separate database. On a version change the table is
 * dropped and rebuilt empty.
 */
package com.garlarex.location.mwmapplib.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.util.Logger;

public class TimeSheetDatabaseHelper extends SQLiteOpenHelper {

    // Table name
    public static final String TABLE_NAME = "TimeSheetTable";
    // Column names
    public static final String COLUMN_CHECK_IN = "checkintime";
    public static final String COLUMN_CHECK_OUT = "checkouttime";
    // Database information
    private static final String DATABASE_NAME = "mrm_database_timesheet";
    // database version
    private static final int DATABASE_VERSION = 1;
    // Database creation sql statement
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_CHECK_IN + " INTEGER,"
            + COLUMN_CHECK_OUT + " INTEGER "
            + "  );";

    /**
     * Uses the unsuffixed file name, unlike the per-user constructor that TimeSheetDaoImpl calls.
     */
    public TimeSheetDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * For a user name "u1" the file becomes mrm_database_timesheet_u1.
     */
    public TimeSheetDatabaseHelper(Context context, String userName) {
        super(context, DATABASE_NAME + "_" + userName, null, DATABASE_VERSION);
    }
    public TimeSheetDatabaseHelper(Context context, String userName, SQLiteDatabase.CursorFactory factory,
                             int version) {
        super(context, DATABASE_NAME + "_" + userName, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.info("Creating table: {} inserting in dataase: {} ", TABLE_NAME, DATABASE_NAME );
        database.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        Logger.verbose(" {} Upgrading database from version {} to {} , which will destroy all old data ",
                TimeSheetDatabaseHelper.class.getName(), String.valueOf(oldVersion), String.valueOf(newVersion));
        // Every stored row is lost on upgrade; onCreate then recreates the empty table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
