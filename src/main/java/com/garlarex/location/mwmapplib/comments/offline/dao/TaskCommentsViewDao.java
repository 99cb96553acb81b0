/*
 * Declares reading a task's comments from the combined synced and offline view.
 */
package com.garlarex.location.mwmapplib.comments.offline.dao;

import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;

import java.util.List;

public interface TaskCommentsViewDao {

    public List<OfflineTaskComment> getComments(long taskId);
}
