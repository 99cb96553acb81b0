/*
 * Declares the read queries on tasks: lookup by one column value, a paged and sorted query with an
 * optional reference location, lookup by id, and per-state counts returned as a string.
 */
package com.garlarex.location.mwmapplib.offlinetask.dao;

import android.location.Location;

import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;

import java.util.List;

public interface TaskViewDao {

	List<Task> getTasksByColumn(String name, String value);

	List<OfflineTask> getTasksByQuery(String whereClause, final String[] selectionArgs,
									  final String offset, final String limit,
									  final Location location,
									  final SortOrder sortOrder,
									  final TaskSortField sortField);

	Task getTaskById(long taskId);

	String getStatesAndCount();

}
