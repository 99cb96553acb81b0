/*
 * Keeps comments in the offline table of the per-user comments database, giving each new comment a
 * per-task version one above the task's current highest. As in the other DAOs, open() must run
 * before any query and close() ends use of the handle. addComments wraps a batch in a transaction
 * that commits only if every insert succeeds. Reads return OfflineTaskComment objects marked not
 * synced and ordered by version, and removeComment deletes one row by its id.
 */
package com.garlarex.location.mwmapplib.comments.offline.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.comments.db.TaskCommentsDbHelper;
import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OfflineTaskCommentsDaoImpl implements OfflineTaskCommentsDao {

    private static final String TAG = "OfflineTaskCommentsDaoImpl ";

    private TaskCommentsDbHelper helper;
    private SQLiteDatabase database;

    /**
     * Cursor indexes in cursorToComment follow this order, with version and timestamp at 2 and 3.
     */
    private String[] projection = {
            TaskCommentsDbHelper.COLUMN_TASKID,
            TaskCommentsDbHelper.COLUMN_COMMENTID,
            TaskCommentsDbHelper.COLUMN_VERSION,
            TaskCommentsDbHelper.COLUMN_TIMESTAMP,
            TaskCommentsDbHelper.COLUMN_COMMENT,
            TaskCommentsDbHelper.COLUMN_FIRSTNAME,
            TaskCommentsDbHelper.COLUMN_LASTNAME,
            TaskCommentsDbHelper.COLUMN_COMMENTTIME,
            TaskCommentsDbHelper.COLUMN_STATE,
            TaskCommentsDbHelper.COLUMN_PHONENUMBER};

    public OfflineTaskCommentsDaoImpl(Context context) {
        if (!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }
        helper = new TaskCommentsDbHelper(context, AppPreferences.getInstance().getActiveUser());
    }

    /**
     * commentid is not put, so the integer primary key receives a new id from SQLite rather than
     * the source comment's id.
     */
    private ContentValues toContentValues(OfflineTaskComment offlineComment) {
        ContentValues values = new ContentValues();
        values.put(TaskCommentsDbHelper.COLUMN_TASKID, offlineComment.getTaskId());
        values.put(TaskCommentsDbHelper.COLUMN_VERSION, offlineComment.getVersion());
        values.put(TaskCommentsDbHelper.COLUMN_TIMESTAMP, offlineComment.getTimestamp());
        values.put(TaskCommentsDbHelper.COLUMN_COMMENT, offlineComment.getComment2());
        values.put(TaskCommentsDbHelper.COLUMN_FIRSTNAME, offlineComment.getFirstName());
        values.put(TaskCommentsDbHelper.COLUMN_LASTNAME, offlineComment.getLastName());
        values.put(TaskCommentsDbHelper.COLUMN_COMMENTTIME, offlineComment.getCommentTime());
        values.put(TaskCommentsDbHelper.COLUMN_STATE, offlineComment.getState2());
        values.put(TaskCommentsDbHelper.COLUMN_PHONENUMBER, offlineComment.getPhoneNumber());
        return values;
    }

    /**
     * Maps indexes 0 to 9 by the projection order and flags every row as not synced.
     */
    private OfflineTaskComment cursorToComment(Cursor cursor) {
        Logger.debug("{} cursorToTaskComments", TAG);

        OfflineTaskComment offlineComment = new OfflineTaskComment();
        offlineComment.setSyncedToServer(false);
        offlineComment.setTaskId(cursor.getLong(0));
        offlineComment.setCommentId(cursor.getLong(1));
        offlineComment.setVersion(cursor.getInt(2));
        offlineComment.setTimestamp(cursor.getLong(3));
        offlineComment.setComment(cursor.getString(4));
        offlineComment.setFirstName(cursor.getString(5));
        offlineComment.setLastName(cursor.getString(6));
        offlineComment.setCommentTime(cursor.getLong(7));
        offlineComment.setState(cursor.getString(8));
        offlineComment.setPhoneNumber(cursor.getString(9));

        return offlineComment;
    }

    private boolean insertComment(TaskComment taskComment) {
        Logger.debug("{} insertTaskComments", TAG);
        OfflineTaskComment offlineComment = new OfflineTaskComment(taskComment);
        // Versions count up per task: if task 7 already holds versions 1 and 2, the new row gets
        // 3. Inside addComments the query sees earlier inserts of the same transaction, so a batch
        // of two for that task gets 3 and 4. The timestamp stays at the 0 set by the copying
        // constructor.
        offlineComment.setVersion(getLatestVersion(offlineComment.getTaskId()) + 1);
        ContentValues values = toContentValues(offlineComment);
        long insertId = database.insert(TaskCommentsDbHelper.TABLE_OFFLINE_TASKCOMMENTS, null, values);
        return (insertId != -1);
    }

    @Override
    public List<OfflineTaskComment> getAllComments() {
        Logger.debug("{} getAllComments", TAG);
        // Ordered by task, then by version, so each task's comments come out oldest version first.
        Cursor cursor = database.query(TaskCommentsDbHelper.TABLE_OFFLINE_TASKCOMMENTS, projection,
                null, null, null, null,
                TaskCommentsDbHelper.COLUMN_TASKID + " ASC, " + TaskCommentsDbHelper.COLUMN_VERSION + " ASC", null);

        cursor.moveToFirst();
        List<OfflineTaskComment> commentList = new ArrayList<>();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTaskComment offlineComment = cursorToComment(cursor);
                commentList.add(offlineComment);
                cursor.moveToNext();
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentList;
    }

    @Override
    public List<OfflineTaskComment> getComments(long taskId) {
        Logger.debug("{} getTaskComments for task {}", TAG, Long.toString(taskId));

        // Only this task's rows, in ascending version order; when there are no rows the result is
        // an empty list.
        Cursor cursor = database.query(TaskCommentsDbHelper.TABLE_OFFLINE_TASKCOMMENTS,
                projection, TaskCommentsDbHelper.COLUMN_TASKID + "= ? ",
                new String[]{Long.toString(taskId)}, null, null,
                TaskCommentsDbHelper.COLUMN_VERSION + " ASC", null);

        cursor.moveToFirst();
        List<OfflineTaskComment> commentList = new ArrayList<>();
        try {
            while (!cursor.isAfterLast()) {
                OfflineTaskComment offlineComment = cursorToComment(cursor);
                commentList.add(offlineComment);
                cursor.moveToNext();
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentList;
    }

    @Override
    public boolean addComments(List<TaskComment> taskComments) {
        Logger.debug("{} adding comments to database", TAG);

        boolean success = true;

        // A failed insert returns -1 instead of throwing; any failure in the batch is returned and
        // rolls the whole batch back.
        try {
            database.beginTransaction();
            for (TaskComment comm : taskComments) {
                // insertComment runs before success is read, so the loop attempts every comment
                // even after a failure, though none are kept once one fails.
                success = insertComment(comm) && success;
            }
            if (success) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        return success;
    }

    @Override
    public int getLatestVersion(long taskId) {
        Logger.debug("{} getCommentsLatestVersion for task " + taskId, TAG);
        int latestVersion = 0;
        // MAX without GROUP BY returns one row whatever matches; its value is NULL when the task
        // has no offline comments.
        Cursor cursor = database.rawQuery("SELECT MAX(" + TaskCommentsDbHelper.COLUMN_VERSION + ") "
                + "FROM " + TaskCommentsDbHelper.TABLE_OFFLINE_TASKCOMMENTS + " "
                + "WHERE " + TaskCommentsDbHelper.COLUMN_TASKID + "=?", new String[]{Long.toString(taskId)});

        cursor.moveToFirst();
        try {
            if (!cursor.isAfterLast()) {
                latestVersion = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestVersion;
    }

    /**
     * Must be called before any other method; until then database is null.
     */
    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    @Override
    public boolean removeComment(long commentId) {
        Logger.debug("{} removeOfflineComment for comment {}", TAG, String.valueOf(commentId));
        // Matches on commentid, which in this table is the id SQLite assigned at insert. Returns
        // true only if exactly one row was deleted, and false for an unknown id.
        long nRowsAffected = database.delete(TaskCommentsDbHelper.TABLE_OFFLINE_TASKCOMMENTS,
                TaskCommentsDbHelper.COLUMN_COMMENTID + " = " + commentId, null);
        return (nRowsAffected == 1);
    }
}
