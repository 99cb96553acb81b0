/*
 * Stores activity log entries in a per-user SQLite database opened through ActivityLogDbHelper.
 * openDatabase must be called before any read or write, because every query goes through the
 * database field it sets; close releases the database through the helper. Saving replaces all rows
 * of one task inside a single transaction, while reading returns a task's rows newest first, or
 * only their largest timestamp. Rows are mapped from ActivityLog objects by column name on write
 * and back by column position on read.
 */
package com.garlarex.location.mwmapplib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.comments.model.ActivityLog;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogDaoImpl implements ActivityLogDao {
    private static final String TAG = "ActivityLogDaoImpl ";
    private SQLiteDatabase database;
    private ActivityLogDbHelper dbHelper;
    /**
     * The order here fixes the cursor positions that cursorToComment reads, 0 for task id through
     * 8 for field id, so the two must change together.
     */
    private String[] columns = {ActivityLogDbHelper.COLUMN_TASK_ID, ActivityLogDbHelper.COLUMN_AUTHOR, ActivityLogDbHelper.COLUMN_ACTIVITY_TYPE,
            ActivityLogDbHelper.COLUMN_NEW_VALUE, ActivityLogDbHelper.COLUMN_OLD_VALUE, ActivityLogDbHelper.COLUMN_TIMESTAMP,
            ActivityLogDbHelper.COLUMN_FIELD_NAME,ActivityLogDbHelper.COLUMN_MOBILE_NUM,ActivityLogDbHelper.COLUMN_FIELD_ID};

    public ActivityLogDaoImpl(Context context) {

        // The database file is named after the active user, so without a registered active user
        // there is no file to open and construction fails.
        if (!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }
        this.dbHelper = new ActivityLogDbHelper(context, AppPreferences.getInstance().getActiveUser());
    }

    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    private ContentValues toContentValues(ActivityLog activityLog) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ActivityLogDbHelper.COLUMN_TASK_ID, activityLog.getTaskId());
        contentValues.put(ActivityLogDbHelper.COLUMN_AUTHOR, activityLog.getAuthor());
        contentValues.put(ActivityLogDbHelper.COLUMN_ACTIVITY_TYPE, activityLog.getActivityType());
        contentValues.put(ActivityLogDbHelper.COLUMN_NEW_VALUE, activityLog.getNewValue());
        contentValues.put(ActivityLogDbHelper.COLUMN_OLD_VALUE, activityLog.getOldValue());
        contentValues.put(ActivityLogDbHelper.COLUMN_TIMESTAMP, activityLog.getTimeStamp());
        contentValues.put(ActivityLogDbHelper.COLUMN_FIELD_NAME, activityLog.getFieldName());
        contentValues.put(ActivityLogDbHelper.COLUMN_MOBILE_NUM, activityLog.getMobileNum());
        contentValues.put(ActivityLogDbHelper.COLUMN_FIELD_ID, activityLog.getFieldId());
        return contentValues;
    }

    private ActivityLog cursorToComment(Cursor cursor) {
        Logger.debug("{} cursorToTaskComments", TAG);
        ActivityLog activityLog = new ActivityLog();
        activityLog.setTaskId(cursor.getLong(0));
        activityLog.setAuthor(cursor.getString(1));
        activityLog.setActivityType(cursor.getString(2));
        activityLog.setNewValue(cursor.getString(3));
        activityLog.setOldValue(cursor.getString(4));
        activityLog.setTimeStamp(cursor.getLong(5));
        activityLog.setFieldName(cursor.getString(6));
        activityLog.setMobileNum(cursor.getString(7));
        activityLog.setFieldId(cursor.getString(8));
        return activityLog;
    }

    private boolean insertComment(ActivityLog comment) {
        Logger.debug("{} insertTaskComments", TAG);
        ContentValues values = toContentValues(comment);
        // SQLite's insert returns -1 on failure and the new row id otherwise.
        long insertid = database.insert(ActivityLogDbHelper.TABLE_NAME, null, values);
        return (insertid != -1);
    }
    private boolean deleteComments(Long taskId) {
        Logger.debug("{} insertTaskComments", TAG);
        long deletecount = database.delete(ActivityLogDbHelper.TABLE_NAME, ActivityLogDbHelper.COLUMN_TASK_ID + "= ? ", new String[]{Long.toString(taskId)});
        return (deletecount != -1);
    }

    @Override
    public long getLatestCommentTime(long taskId) {
        Logger.debug("{} Getting getLatestCommentTime", TAG);
        long lastTime = 0;
        // An aggregate MAX without GROUP BY yields exactly one row even when the task has no
        // entries; lastTime stays 0 unless that row is read.
        Cursor cursor = database.query(ActivityLogDbHelper.TABLE_NAME, new String[]{"MAX(" + ActivityLogDbHelper.COLUMN_TIMESTAMP + ")"}, ActivityLogDbHelper.COLUMN_TASK_ID + "= ? ", new String[]{Long.toString(taskId)}, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                lastTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastTime;
    }

    @Override
    public boolean saveComments(List<ActivityLog> taskComments, String taskId) {
        Logger.debug("{} adding comments to database", TAG);
        boolean status = true;
        try {
            // The delete and all inserts share one transaction, so a failed save leaves the task's
            // previous rows in place.
            database.beginTransaction();
            // A non-numeric taskId throws here and is caught below, which returns false with
            // nothing changed. This parameter only selects the rows to delete; inserted rows keep
            // each entry's own task id.
            deleteComments(Long.parseLong(taskId));
            for (ActivityLog comment : taskComments) {
                // insertComment is evaluated before status, so every entry is still attempted
                // after a failure; with three entries where the second fails, status ends false
                // and the whole batch is rolled back.
                status = insertComment(comment) && status;
            }
            // Without this mark, endTransaction rolls everything back. An empty list still
            // commits, which leaves the task with no rows.
            if (status) {
                database.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = false;

        } finally {
            database.endTransaction();
        }
        return status;
    }

    @Override
    public List<ActivityLog> getComments(long taskId) {
        Logger.debug("{} get Comments", TAG);
        // Sorted by timestamp descending, so the newest entry comes first.
        Cursor cursor = database.query(ActivityLogDbHelper.TABLE_NAME, columns, ActivityLogDbHelper.COLUMN_TASK_ID + "= ? ", new String[]{Long.toString(taskId)}, null, null, ActivityLogDbHelper.COLUMN_TIMESTAMP + " DESC", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        List<ActivityLog> comments = new ArrayList<ActivityLog>();
        try {
            while (!cursor.isAfterLast()) {
                ActivityLog comment = cursorToComment(cursor);
                comments.add(comment);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return comments;
    }
}
