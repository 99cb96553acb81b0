package com.garlarex.location.mwmapplib.task.db;

import android.location.Location;

import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskGeocodeLocation;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;

import java.util.List;

public interface TaskDao {
    public Task getTaskById(long taskId);

    public List<Task> getTasksByColumn(String columnName, String searchCriteria);

    public List<Task> getTasksForCustomer(String id, String state);

    public List<Task> searchNearbyTasks(String tableName, String[] columns, String sortOrder, String direction,
                                        Location location, SortOrder order, TaskSortField mTaskSortField);

    public List<TaskGeocodeLocation> getTaskDetailsWhere(String columnName, String[] criteria);

    public List<Long> getTaskIdsWhere(String columnName, String[] criteria);

    public int countTasks(String state);

    public int countTasksWhere(String columnName, String[] criteria);

    public boolean insertTask(Task task);

    public boolean deleteTask(Task task);

    public boolean saveOfflineTask(Task task);

    public List<Long> insertTasks(List<Task> tasks);

    public boolean updateTask(Task task);

    public void clearTasks();

    public String getDatabaseName();

    public TaskGeocodeLocation getTaskWithCustomFields(long taskId);

    public boolean insertTaskWithCustomFields(TaskGeocodeLocation taskDetail);

    public int getTaskCount();
}
