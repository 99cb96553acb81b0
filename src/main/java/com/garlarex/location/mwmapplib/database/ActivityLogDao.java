/*
 * Declares per-task storage of activity log entries: replacing all of a task's entries, reading
 * them back, and finding their newest timestamp.
 */
package com.garlarex.location.mwmapplib.database;

import com.garlarex.location.mwmapplib.comments.model.ActivityLog;

import java.util.List;

public interface ActivityLogDao {
        boolean saveComments(List<ActivityLog> taskComments, String taskId);
        List<ActivityLog> getComments(long taskId);
        long getLatestCommentTime(long taskId);

}
