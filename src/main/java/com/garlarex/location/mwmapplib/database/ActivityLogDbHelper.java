/*
 * Defines the ActivityLog table schema and opens one SQLite database per name; its column
 * constants are shared with ActivityLogDaoImpl. Creating the database builds the table, and any
 * version change drops the table and builds it again, so stored rows do not survive an upgrade.
 */
package com.garlarex.location.mwmapplib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.log.TimeSheetDatabaseHelper;
import com.garlarex.location.mwmapplib.util.Logger;

public class ActivityLogDbHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "ActivityLog";
        public static final String COLUMN_TASK_ID = "taskid";
        public static final String COLUMN_ACTIVITY_TYPE = "activityType";
        public static final String COLUMN_AUTHOR = "author";
        public static final String COLUMN_NEW_VALUE = "newValue";
        public static final String COLUMN_OLD_VALUE = "oldValue";
        public static final String COLUMN_TIMESTAMP = "timeStamp";
        public static final String COLUMN_FIELD_NAME = "fieldName";
        public static final String COLUMN_MOBILE_NUM = "mobileNum";
        public static final String COLUMN_FIELD_ID= "fieldId";

    /**
     * Raising this number sends existing databases through onUpgrade, which discards every logged
     * row.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "mrm_database_activitylog";

    /**
     * Column order here differs from the DAO's read order, which does not matter because the DAO
     * names its columns in each query. There is no primary key, so identical rows can repeat.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_TASK_ID + " INTEGER," +
            COLUMN_ACTIVITY_TYPE + " TEXT," +
            COLUMN_AUTHOR + " TEXT," +
            COLUMN_NEW_VALUE + " TEXT," +
            COLUMN_OLD_VALUE + " TEXT," +
            COLUMN_FIELD_NAME + " TEXT," +
            COLUMN_TIMESTAMP + " TEXT ," +
            COLUMN_MOBILE_NUM + " TEXT ," +
            COLUMN_FIELD_ID + " TEXT  " + ")";

    public ActivityLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The name is appended after an underscore, so user abc gets mrm_database_activitylog_abc and
     * each user has a separate file.
     */
    public ActivityLogDbHelper(Context context, String name) {
        super(context, DATABASE_NAME + "_" + name, null, DATABASE_VERSION);
    }

    public ActivityLogDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME + "_" + name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("Creating table: {} inserting in dataase: {} ", TABLE_NAME, DATABASE_NAME);
        db.execSQL(CREATE_TABLE_SQL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
        Logger.verbose(" {} Upgrading database from version {} to {} , which will destroy all old data ", TimeSheetDatabaseHelper.class.getName(), String.valueOf(oldVersion), String.valueOf(newVersion));
        // The table is dropped rather than migrated, and onCreate then builds the empty current
        // schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
