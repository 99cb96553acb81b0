/*
 * Defines the per-user SQLite schema for task comments. It has one table for comments already
 * known, one for offline comments that also carry a version and timestamp, and a view joining
 * both. SQLiteOpenHelper calls onCreate when the file is first opened and onUpgrade when
 * DATABASE_VERSION is raised; the latter drops everything and rebuilds it. The comment DAOs share
 * the table, view and column names defined here.
 */
package com.garlarex.location.mwmapplib.comments.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlarex.location.mwmapplib.task.db.TaskDbHelper;
import com.garlarex.location.mwmapplib.util.Logger;

public class TaskCommentsDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_TASKCOMMENTS = "taskcomments";
    public static final String TABLE_OFFLINE_TASKCOMMENTS = "offline_taskcomments";

    public static final String VIEW_TASKCOMMENTS = "taskcomments_view";

    public static final String COLUMN_TASKID = "taskid";
    public static final String COLUMN_COMMENTID = "commentid";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_FIRSTNAME = "firstname";
    public static final String COLUMN_LASTNAME = "lastname";
    public static final String COLUMN_COMMENTTIME = "commenttime";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_PHONENUMBER = "phonenumber";

    /**
     * Present only in the offline table; the view supplies 0 for both when rows come from the
     * other table.
     */
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing files, which erases stored
     * comments.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mrm_database_task_comments";

    /**
     * Declaring commentid an integer primary key makes it the rowid: duplicate ids are rejected,
     * and a row inserted without one gets an id assigned by SQLite.
     */
    private static final String CREATE_TABLE_TASKCOMMENTS = "CREATE TABLE " + TABLE_TASKCOMMENTS +
            " (" + COLUMN_COMMENTID + " integer primary key," +
            COLUMN_TASKID + " INTEGER ," +
            COLUMN_COMMENT + " TEXT ," +
            COLUMN_FIRSTNAME + " TEXT ," +
            COLUMN_LASTNAME + " TEXT ," +
            COLUMN_COMMENTTIME + " INTEGER ," +
            COLUMN_STATE + " TEXT ," +
            COLUMN_PHONENUMBER + " TEXT );";

    private static final String CREATE_TABLE_OFFLINE_TASKCOMMENTS = "CREATE TABLE " + TABLE_OFFLINE_TASKCOMMENTS +
            " (" + COLUMN_COMMENTID + " integer primary key," +
            COLUMN_TASKID + " INTEGER ," +
            COLUMN_VERSION + " INTEGER, " +
            COLUMN_TIMESTAMP + " INTEGER, " +
            COLUMN_COMMENT + " TEXT ," +
            COLUMN_FIRSTNAME + " TEXT ," +
            COLUMN_LASTNAME + " TEXT ," +
            COLUMN_COMMENTTIME + " INTEGER ," +
            COLUMN_STATE + " TEXT ," +
            COLUMN_PHONENUMBER + " TEXT );";

    /**
     * UNION ALL pairs columns by position, so both SELECT lists must stay in the same order. It
     * also keeps duplicates, so a comment id present in both tables appears twice.
     */
    private static final String CREATE_VIEW_TASKCOMMENTS =
            "CREATE VIEW " + VIEW_TASKCOMMENTS +
                    " AS SELECT " +
                    COLUMN_COMMENTID + ", " +
                    COLUMN_TASKID + ", " +
                    "0 AS " + COLUMN_VERSION + ", " +
                    "0 AS " + COLUMN_TIMESTAMP + ", " +
                    COLUMN_COMMENT + ", " +
                    COLUMN_FIRSTNAME + ", " +
                    COLUMN_LASTNAME + ", " +
                    COLUMN_COMMENTTIME + ", " +
                    COLUMN_STATE + ", " +
                    COLUMN_PHONENUMBER + " " +
                    "FROM " + TABLE_TASKCOMMENTS + " UNION ALL " +
                    " SELECT " +
                    COLUMN_COMMENTID + ", " +
                    COLUMN_TASKID + ", " +
                    COLUMN_VERSION + ", " +
                    COLUMN_TIMESTAMP + ", " +
                    COLUMN_COMMENT + ", " +
                    COLUMN_FIRSTNAME + ", " +
                    COLUMN_LASTNAME + ", " +
                    COLUMN_COMMENTTIME + ", " +
                    COLUMN_STATE + ", " +
                    COLUMN_PHONENUMBER + " " +
                    "FROM " + TABLE_OFFLINE_TASKCOMMENTS;

    /**
     * Opens the single user-independent file; the DAOs use the per-user constructor instead.
     */
    public TaskCommentsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public TaskCommentsDbHelper(Context context, String username) {
        super(context, DATABASE_NAME + "_" + username, null, DATABASE_VERSION);
    }

    /**
     * A version above the one stored in the file triggers onUpgrade on open.
     */
    public TaskCommentsDbHelper(Context context, String username, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME + "_" + username, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.info("Inserting the data into {} ", TABLE_TASKCOMMENTS, DATABASE_NAME);
        database.execSQL(CREATE_TABLE_TASKCOMMENTS);
        Logger.info("Inserting the data into {} ", TABLE_OFFLINE_TASKCOMMENTS, DATABASE_NAME);
        database.execSQL(CREATE_TABLE_OFFLINE_TASKCOMMENTS);
        Logger.info("Creating view {} into database {}", VIEW_TASKCOMMENTS, DATABASE_NAME);
        database.execSQL(CREATE_VIEW_TASKCOMMENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.verbose(" {} Upgrading database from version {} to {} , which will destroy all old data ", TaskDbHelper.class.getName(),
                String.valueOf(oldVersion), String.valueOf(newVersion));
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKCOMMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_TASKCOMMENTS);
        database.execSQL("DROP VIEW IF EXISTS " + VIEW_TASKCOMMENTS);
        // Dropping and recreating means an upgrade discards all comments in both tables.
        onCreate(database);
    }
}
