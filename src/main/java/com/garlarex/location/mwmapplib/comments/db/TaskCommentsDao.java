/*
 * Declares per-task comment storage: adding comments, reading a task's comments, and finding its
 * newest comment time.
 */
package com.garlarex.location.mwmapplib.comments.db;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;

import java.util.List;

public interface TaskCommentsDao {

    long getLatestCommentTime(long taskId);

    boolean addComments(List<TaskComment> taskComments);

    List<TaskComment> getComments(long taskId);

}
