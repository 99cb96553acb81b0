/*
 * Declares storage for offline task comments: listing all of them or one task's, adding a batch,
 * removing one by id, and reading a task's highest version number.
 */
package com.garlarex.location.mwmapplib.comments.offline.dao;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;

import java.util.List;

public interface OfflineTaskCommentsDao {

    List<OfflineTaskComment> getAllComments();

    List<OfflineTaskComment> getComments(long taskId);

    boolean addComments(List<TaskComment> taskComments);

    int getLatestVersion(long taskId);

    boolean removeComment(long commentId);
}
