/*
 * Declares task storage: lookups by id, by column value, or by selection with offset, limit, sort
 * field, order and a reference location. It also covers reading and updating geocoded locations,
 * task id lists, counts, a customer id lookup, and inserting, updating, deleting and clearing
 * tasks.
 */
package com.garlarex.location.mwmapplib.task.db;

import android.location.Location;

import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskGeocodeLocation;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;

import java.util.List;

public interface TaskDao {
    public Task getTaskById(long taskId);

    public List<Task> getAllTasks(String offset, String limit);

    public List<Task> getTasksByColumn(String columnName, String value);

    public List<Task> getTasksByQuery(String selection, String[] selectionArgs, String offset, String limit,
                                        Location location, SortOrder order, TaskSortField field);

    public List<TaskGeocodeLocation> getTaskLocationsWhere(String selection, String[] selectionArgs);

    public List<Long> getTaskIdsWhere(String selection, String[] selectionArgs);

    public int getCustomerId(String taskId);

    public int countTasksWhere(String selection, String[] selectionArgs);

    public boolean insertTask(Task task);

    public boolean updateTaskWithNotes(Task task);

    public boolean deleteTask(Task task);

    /**
     * Returns a list of ids rather than the success flag that insertTask returns.
     */
    public List<Long> insertTasks(List<Task> tasks);

    public boolean updateTask(Task task);

    public void clearTasks();

    public String getStatesAndCount();

    public TaskGeocodeLocation getTaskLocation(long taskId);

    public boolean updateGeocodedLocation(TaskGeocodeLocation geocoded);

    public int getTaskCount();
}
