/*
 * Maps a TaskType to a new worker bound to the given context.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import android.content.Context;

import com.garlarex.location.mwmapplib.offlinesync.model.TaskType;

public class SyncWorkerFactory {
    /**
     * Returns null for a type with no case; both current TaskType values have one.
     */
    public SyncWorker create(TaskType taskType, Context context) {
        SyncWorker result = null;
        switch (taskType) {
            case TASK_UPDATE:
                result = new TaskUpdateSyncWorker(context);
                break;
            case TASK_COMMENT_UPDATE:
                result = new CommentSyncWorker(context);
                break;
        }
        return result;
    }
}
