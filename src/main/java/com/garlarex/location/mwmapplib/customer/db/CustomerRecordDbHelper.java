/*
 * Creates and upgrades the SQLite file behind customer records. The file holds a main table with
 * one row per task id and a side table with name/value custom fields per task id. A version change
 * drops both tables and recreates them, so every stored record is lost.
 */
package com.garlarex.location.mwmapplib.customer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.task.db.TaskDbHelper;
import com.garlarex.location.mwmapplib.util.Logger;

public class CustomerRecordDbHelper extends SQLiteOpenHelper {
    // Customer Record table

    public static final String TABLE_CUSTOMER_RECORD = "customerRecord";

    public static final String TABLE_CUSTOM_FIELDS = "customerRecord_custom_fields";

    public static final String COLUMN_TASK_ID = "taskId";

    public static final String COLUMN_STATE = "state";

    public static final String COLUMN_TASK_SUBJECT = "tasksubject";

    public static final String COLUMN_TASK_DESCRIPTION = "taskdescription";

    public static final String COLUMN_CREATION_TIME = "creationtime";

    public static final String COLUMN_MODIFIED_TIME = "modifiedtime";

    public static final String COLUMN_CUSTOMER_ID = "customerId";

    public static final String COLUMN_RESOURCE_MOBILE_NUMBER = "resourcemobilenumber";

    public static final String COLUMN_RESOURCE_FIRST_NAME = "resourcefirstname";

    public static final String COLUMN_RESOURCE_LAST_NAME = "resourcelastname";

    public static final String TASK_HISTORY_CUSTOM_FIELDS_MAP = "taskhistorycustomfieldsmap";

    public static final String COLUMN_FIELD_ID = "fieldid";

    public static final String COLUMN_FIELD_VALUE = "fieldvalue";

    /**
     * Raising this number makes onUpgrade run on existing files, which deletes all customer
     * records.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "mrm_database_customer_record";

    // Database creation sql statement customer record table
    private static final String CREATE_CUSTOMER_RECORD_TABLE = "CREATE TABLE " + TABLE_CUSTOMER_RECORD + " (" + COLUMN_TASK_ID
            + " integer primary key," + COLUMN_STATE + " TEXT ," + COLUMN_TASK_SUBJECT
            + " TEXT ," + COLUMN_TASK_DESCRIPTION + " TEXT ," +
            COLUMN_CUSTOMER_ID + " INTEGER ," + COLUMN_CREATION_TIME + " INTEGER ," +
            COLUMN_MODIFIED_TIME + " INTEGER ," + COLUMN_RESOURCE_MOBILE_NUMBER + " TEXT ," + COLUMN_RESOURCE_FIRST_NAME + " TEXT ," +
            COLUMN_RESOURCE_LAST_NAME + " TEXT " + ");";

    /**
     * Has no key or unique constraint; one row per task id and field id holds only because the DAO
     * tries an update before inserting.
     */
    private static final String CREATE_CUSTOM_FIELDS_TABLE = "CREATE TABLE " + TABLE_CUSTOM_FIELDS + " (" + COLUMN_TASK_ID
            + " integer , " + COLUMN_FIELD_ID + " TEXT,"
            + COLUMN_FIELD_VALUE + " TEXT " + ");";


    public CustomerRecordDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Appends an underscore and the given name to the base name, so "u1" gives
     * mrm_database_customer_record_u1, one file per name.
     */
    public CustomerRecordDbHelper(final Context context, final String databaseName) {
        super(context, DATABASE_NAME + "_" + databaseName, null, DATABASE_VERSION);
    }

    /**
     * Uses the same naming as above, but takes a caller-chosen cursor factory and version; a
     * version that differs from the file's decides whether onUpgrade runs.
     */
    public CustomerRecordDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                                  final int version) {
        super(context, DATABASE_NAME + "_" + name, factory, version);
    }

    /**
     * Runs once, when the file has no schema yet, and creates the main table before the side
     * table.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        Logger.info("Inserting the data into {} ", TABLE_CUSTOMER_RECORD, DATABASE_NAME);
        database.execSQL(CREATE_CUSTOMER_RECORD_TABLE);
        Logger.info("Creating  {} table into {} ", TABLE_CUSTOM_FIELDS, DATABASE_NAME);
        database.execSQL(CREATE_CUSTOM_FIELDS_TABLE);
    }

    /**
     * Discards both tables and their data, then rebuilds them through onCreate. IF EXISTS lets the
     * drops succeed even when a table is already gone.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Logger.verbose(" {} Upgrading database from version {} to {} , which will destroy all old data "
                , TaskDbHelper.class.getName(), String.valueOf(oldVersion), String.valueOf(newVersion));
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOMER_RECORD);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOM_FIELDS);
        onCreate(database);
    }
}
