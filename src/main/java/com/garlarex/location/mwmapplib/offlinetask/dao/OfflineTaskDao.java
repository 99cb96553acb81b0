package com.garlarex.location.mwmapplib.offlinetask.dao;

import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;

import java.util.HashMap;
import java.util.List;

public interface OfflineTaskDao {

    /**
     * Gets all versions of a single task
     */
    List<OfflineTask> getAllTaskVersions(long taskId);

    /**
     * Get only conflicted tasks, one per taskId
     */
    List<OfflineTask> getConflictedTasks();

    /**
     * Returns all tasks except conflicted tasks
     */
    List<OfflineTask> getAllTasks();

    /**
     * Get a specific version of a single task
     */
    OfflineTask getTaskVersion(long taskId, int version);

    /**
     * Insert a new task version in the database
     */
    boolean insertTask(Task task);

    /**
     * Sets the sync state of the task to the given state
     */
    boolean markSyncFailed(long taskId, String syncState);

    /**
     * Delete all records of a task with the given taskId
     */
    boolean deleteAllTaskVersions(long taskId);

    /**
     * Delete a specific task version. Specified by taskId and version
     */
    boolean deleteTaskVersion(long taskId, int version);

    /**
     * Get last(latest) version of a specific task. Identified by taskId.
     */
    int getLatestVersion(long taskId);

    /**
     * Get custom fields of a unique task specific to its taskId and version
     */
    HashMap<String, String> getCustomFields(long taskId, int version);

    /**
     * Removes every version of every task in conflict with the server, together with their custom
     * fields.
     */
    boolean deleteConflictedTasks();

    /**
     * True when at least one version of the task is stored locally.
     */
    boolean hasTask(long taskId);

    /**
     * Decides from a single stored row of the task.
     */
    boolean isTaskInConflict(long taskId);

    /**
     * True when any stored row is in conflict with the server.
     */
    boolean hasConflictedRecords();
}
