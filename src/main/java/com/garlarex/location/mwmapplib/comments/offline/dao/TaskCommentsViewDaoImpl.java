/*
 * Reads a task's comments from the view that merges the synced and offline comment tables and
 * returns them as OfflineTaskComment objects, newest first. The constructor selects the active
 * user's database file. open() must run before getComments because the database handle is set only
 * there.
 */
package com.garlarex.location.mwmapplib.comments.offline.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlarex.location.mwmapplib.comments.db.TaskCommentsDbHelper;
import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentsViewDaoImpl implements TaskCommentsViewDao {

    private static final String TAG = "TaskCommentsViewDaoImpl ";

    private TaskCommentsDbHelper helper;
    private SQLiteDatabase database;

    /**
     * Column order fixes the indexes read in cursorToComment; the view exposes all ten columns,
     * with version and timestamp 0 for rows from the synced table.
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

    public TaskCommentsViewDaoImpl(Context context) {
        if (!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
            throw new RuntimeException("User environment not set correctly.");
        }
        helper = new TaskCommentsDbHelper(context, AppPreferences.getInstance().getActiveUser());
    }

    private OfflineTaskComment cursorToComment(Cursor cursor) {
        Logger.debug("{} cursorToTaskComments", TAG);

        OfflineTaskComment offlineComment = new OfflineTaskComment();
        // Every row, including those from the synced table, is flagged not synced, so the flag
        // alone does not tell a row's source.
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

    @Override
    public List<OfflineTaskComment> getComments(long taskId) {
        Logger.debug("{} get Comments", TAG);
        // Sorting by commenttime interleaves rows from both tables, and a comment id stored in
        // both appears twice.
        Cursor cursor = database.query(TaskCommentsDbHelper.VIEW_TASKCOMMENTS, projection,
                TaskCommentsDbHelper.COLUMN_TASKID + "= ? ", new String[]{Long.toString(taskId)},
                null, null, TaskCommentsDbHelper.COLUMN_COMMENTTIME + " DESC", null);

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

    /**
     * Opens a writable handle even though this class only reads.
     */
    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }
}
