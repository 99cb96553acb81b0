/*
 * Stores comments fetched for tasks in a per-user SQLite table and reads them back. The
 * constructor picks the database file from the active user. open() must run before any query
 * because the database field stays null until then, and close() ends use of the handle. Writes go
 * through addComments, which tries an insert per comment and falls back to an update keyed on
 * comment id. Reads map each cursor row to a TaskComment by column position.
 */
package com.garlarex.location.mwmapplib.comments.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentsDaoImpl implements TaskCommentsDao {

    private static final String TAG = "TaskCommentsDaoImpl ";

    private TaskCommentsDbHelper helper;
    private SQLiteDatabase database;

    /**
     * Column order here fixes the cursor indexes read in cursorToComment; reordering one without
     * the other swaps fields.
     */
    private String[] projection = {TaskCommentsDbHelper.COLUMN_TASKID, TaskCommentsDbHelper.COLUMN_COMMENTID, TaskCommentsDbHelper.COLUMN_COMMENT,
            TaskCommentsDbHelper.COLUMN_FIRSTNAME, TaskCommentsDbHelper.COLUMN_LASTNAME, TaskCommentsDbHelper.COLUMN_COMMENTTIME,
            TaskCommentsDbHelper.COLUMN_STATE, TaskCommentsDbHelper.COLUMN_PHONENUMBER};

    public TaskCommentsDaoImpl(Context context) {
        // Throws unless a registered user is active, so each user gets a separate database file;
        // for example, user u1 maps to mrm_database_task_comments_u1.
        if (!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }
        helper = new TaskCommentsDbHelper(context, AppPreferences.getInstance().getActiveUser());
    }

    /**
     * Maps every column including commentid, so inserts keep the given comment id as the table's
     * primary key.
     */
    private ContentValues toContentValues(TaskComment taskComment) {
        ContentValues values = new ContentValues();
        values.put(TaskCommentsDbHelper.COLUMN_TASKID, taskComment.getTaskId());
        values.put(TaskCommentsDbHelper.COLUMN_COMMENTID, taskComment.getCommentId());
        values.put(TaskCommentsDbHelper.COLUMN_COMMENT, taskComment.getComment2());
        values.put(TaskCommentsDbHelper.COLUMN_FIRSTNAME, taskComment.getFirstName());
        values.put(TaskCommentsDbHelper.COLUMN_LASTNAME, taskComment.getLastName());
        values.put(TaskCommentsDbHelper.COLUMN_COMMENTTIME, taskComment.getCommentTime());
        values.put(TaskCommentsDbHelper.COLUMN_STATE, taskComment.getState2());
        values.put(TaskCommentsDbHelper.COLUMN_PHONENUMBER, taskComment.getPhoneNumber());
        return values;
    }

    /**
     * Indexes 0 to 7 follow the projection array, not the table's declared column order.
     */
    private TaskComment cursorToComment(Cursor cursor) {
        Logger.debug("{} cursorToTaskComments", TAG);
        TaskComment comment = new TaskComment();
        comment.setTaskId(cursor.getLong(0));
        comment.setCommentId(cursor.getLong(1));
        comment.setComment(cursor.getString(2));
        comment.setFirstName(cursor.getString(3));
        comment.setLastName(cursor.getString(4));
        comment.setCommentTime(cursor.getLong(5));
        comment.setState(cursor.getString(6));
        comment.setPhoneNumber(cursor.getString(7));

        return comment;
    }

    private boolean insertComment(TaskComment taskComment) {
        Logger.debug("{} insertTaskComments", TAG);
        ContentValues values = toContentValues(taskComment);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be inserted,
        // such as when the commentid already exists.
        long insertId = database.insert(TaskCommentsDbHelper.TABLE_TASKCOMMENTS, null, values);
        return (insertId != -1);
    }

    private boolean updateComment(TaskComment taskComment) {
        Logger.debug("{} updateTaskComments", TAG);
        ContentValues values = toContentValues(taskComment);
        // commentid is the primary key, so at most one row matches: 1 means an existing comment
        // was overwritten and 0 means none matched.
        long updateId = database.update(TaskCommentsDbHelper.TABLE_TASKCOMMENTS, values,
                TaskCommentsDbHelper.COLUMN_COMMENTID + "=?", new String[]{Long.toString(taskComment.getCommentId())});
        return (updateId == 1);
    }

    @Override
    public long getLatestCommentTime(long taskId) {
        Logger.debug("{} Getting getLatestCommentTime", TAG);
        long latestCommentTime = 0;
        // An aggregate without GROUP BY yields one row even when the task has no comments; MAX is
        // then NULL.
        Cursor cursor = database.query(TaskCommentsDbHelper.TABLE_TASKCOMMENTS, new String[]{"MAX(" + TaskCommentsDbHelper.COLUMN_COMMENTTIME + ")"},
                TaskCommentsDbHelper.COLUMN_TASKID + "= ? ", new String[]{Long.toString(taskId)}, null, null, null);
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                latestCommentTime = cursor.getLong(0);
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestCommentTime;
    }

    /**
     * Must be called before any other method; each DAO instance takes its own writable handle from
     * its helper.
     */
    public void open() {
        database = helper.getWritableDatabase();
    }

    @Override
    public boolean addComments(List<TaskComment> taskComments) {
        Logger.debug("{} adding comments to database", TAG);
        boolean success = true;

        try {
            database.beginTransaction();
            for (TaskComment comm : taskComments) {
                // Falls back to an update when the comment already exists; any failure is returned
                boolean inserted = insertComment(comm);
                // The insert or update runs before && reads success, so every comment is still
                // attempted after a failure. For example, with three comments where the second
                // fails both ways, the method returns false and the other two are stored.
                success = (!inserted ? updateComment(comm) : inserted) && success;
            }
            // The transaction is marked successful whatever success holds, so rows that did insert
            // or update are committed even when false is returned.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return success;
    }

    @Override
    public List<TaskComment> getComments(long taskId) {
        Logger.debug("{} get Comments", TAG);
        // Newest comments first. A task with none gives an empty cursor, whose isAfterLast is true
        // at once, so the result is an empty list.
        Cursor cursor = database.query(TaskCommentsDbHelper.TABLE_TASKCOMMENTS, projection,
                TaskCommentsDbHelper.COLUMN_TASKID + "= ? ", new String[]{Long.toString(taskId)}, null, null, TaskCommentsDbHelper.COLUMN_COMMENTTIME + " DESC", null);

        cursor.moveToFirst();
        List<TaskComment> commentList = new ArrayList<TaskComment>();
        try {
            while (!cursor.isAfterLast()) {
                TaskComment comment = cursorToComment(cursor);
                commentList.add(comment);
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

    /**
     * Closes the helper's database, after which open() is needed again before further calls.
     */
    public void close() {
        helper.close();
    }
}
