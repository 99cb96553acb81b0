/*
 * Stores and reads field tasks in a per-user SQLite database: a tasks table with one row per task,
 * and a tasks_custom_fields table holding field id and value pairs keyed by task id. openDatabase
 * must run before any query, since database stays null until then, and closeDatabase closes the
 * helper. Reads turn cursor rows into Task objects by column position, then load each task's
 * custom fields with a second query. Writes map a Task to ContentValues and write its custom
 * fields in the same transaction. insertTasks merges a received batch with the stored open-state
 * tasks, deletes stored ones the batch lacks, and records the newest modification time in
 * AppPreferences.
 */
package com.garlarex.location.mwmapplib.task.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.tasks.model.MultipleTaskAtLocation;
import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskGeocodeLocation;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.util.LocationUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDaoImpl implements TaskDao {
	
	private static final String TAG = "TaskDaoImpl ";
	/**
	 * Null until openDatabase runs; every query method dereferences it, so openDatabase must be
	 * called first.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Read by position: cursorToTask and cursorToTaskWithDistance take index 0 as taskid through
	 * index 23 as customeraccountid, so any change here must be mirrored in both readers.
	 * customerID is written by taskToContentValues but is not in this list, so only getCustomerId
	 * reads it back.
	 */
	private String[] taskColumns = { 
			"taskid", "mdn", "state", "tasksubject",
			"taskdescription", "category", "worknature",
			"customername", "notes", "reasonforrejection",
			"creationtime", "modificationtime", "houseno", 
			"street", "locality", "city", 
			"addressstate", "country", "pin",
			"customerphonenumber", "customerpreferredtime", "latitude",
			"longitude", "customeraccountid"
		};
	
	/**
	 * getTaskLocation and getTaskLocationsWhere read these by index 0, 1 and 2 in this order.
	 */
	private String[] locationColumns = { "taskid", "latitude", "longitude" };
	/**
	 * getCustomFields uses index 0 as the map key and index 1 as the value.
	 */
	private String[] customFieldColumns = { "fieldid", "fieldvalue" };
	private TaskDbHelper dbHelper;

	/**
	 * Throws unless there is an active, registered user. The helper is built with the active user,
	 * so each instance works on the same database file as the task views.
	 */
	public TaskDaoImpl(Context context) {
		if (!AppPreferences.getInstance().hasActiveUser() || !AppPreferences.getInstance().isRegistered()) {
			throw new RuntimeException("User environment not set correctly.");
		}
		dbHelper = new TaskDbHelper(context, AppPreferences.getInstance().getActiveUser());
	}

	/**
	 * Copies one row into a Task, reading each column at its position in taskColumns. The cursor
	 * must sit on a row and must come from a query that used taskColumns as its projection.
	 */
	private Task cursorToTask(Cursor cursor) {
		Logger.debug("{} cursorToTask", TAG);
		int count = 0;
		Task task = new Task();
		task.setTaskId(cursor.getInt(count++));
		task.setMdn(cursor.getString(count++));
		task.setState(cursor.getString(count++));
		task.setTaskSubject(cursor.getString(count++));
		task.setDescription(cursor.getString(count++));
		task.setCategory(cursor.getString(count++));
		task.setWorkNature(cursor.getString(count++));
		task.setCustomer(cursor.getString(count++));
		task.setNotes(cursor.getString(count++));
		task.setReasonForRejection(cursor.getString(count++));
		task.setCreatedTime(cursor.getLong(count++));
		task.setModifiedTime(cursor.getLong(count++));
		task.setHouseNo(cursor.getString(count++));
		task.setStreet(cursor.getString(count++));
		task.setLocality(cursor.getString(count++));
		task.setCity(cursor.getString(count++));
		task.setAddressState(cursor.getString(count++));
		task.setCountry(cursor.getString(count++));
		task.setPin(cursor.getString(count++));
		task.setCustomerPhoneNumber(cursor.getString(count++));
		task.setCustomerPreferredTime(cursor.getString(count++));
		task.setLatitude(cursor.getDouble(count++));
		task.setLongitude(cursor.getDouble(count++));
		task.setCustomerAccountNumber(cursor.getString(count++));
		return task;
	}
	
	/**
	 * Builds a column expression giving the squared approximate distance in metres from the given location.
	 */
	private String buildDistanceSelection(Location location) {

		String distanceSelection = null;
		if (location != null) {
			// The squared cosine of the reference latitude shrinks the longitude term, because a
			// degree of longitude spans less ground away from the equator. At latitude 0 it is 1;
			// at latitude 60 it is 0.25.
			double cosLat = Math.pow(Math.cos(Math.toRadians(location.getLatitude())), 2);
			// Example at latitude 0 with a task 0.001 degrees north: 0.001 * 0.001 * 111200 *
			// 111200 is about 12365, whose square root is about 111 metres. The coordinates are
			// pasted in as literals, and getTasksByQuery orders by the alias distance.
			distanceSelection = "( " + location.getLatitude() + " - latitude) * ( " + location.getLatitude() + " - latitude) * 111200 * 111200" + " + ( "
					+ location.getLongitude() + " - longitude) * ( " + location.getLongitude()	+ " - longitude) * 111000 * 111000 * " + cosLat + " as distance";
		}
		return distanceSelection;
	}

	/**
	 * Writes every map entry in one multi-row statement with bound values. Two entries give SQL
	 * ending in VALUES(?,?,?) ,(?,?,?) with six arguments bound in entry order. A null or empty
	 * map writes nothing, and every path that does not throw returns true.
	 */
	private boolean updateCustomFields(long taskId, HashMap<String, String> taskCustomFieldsMap) {
		Logger.debug("{} updating updateTaskCustomFields", TAG);
		if (null != taskCustomFieldsMap && taskCustomFieldsMap.size() > 0) {
			// INSERT OR REPLACE lets a row that clashes with an existing one under the table's
			// unique constraints overwrite it; fields missing from the map are left as stored.
			String insertSqlSb = "INSERT OR REPLACE INTO 'tasks_custom_fields' ('taskid' ,'fieldid' ,'fieldvalue') VALUES";
			List<Object> bindArgs = new ArrayList<Object>();
			
			for (Map.Entry<String, String> entry : taskCustomFieldsMap.entrySet()) {
				insertSqlSb += "(?,?,?) ,";
				bindArgs.add(Long.valueOf(taskId));
				bindArgs.add(entry.getKey());
				bindArgs.add(entry.getValue());
			}
			// Drops the comma left after the last value group.
			String customFieldsQuery = insertSqlSb.substring(0, insertSqlSb.length() - 1);
			database.execSQL(customFieldsQuery, bindArgs.toArray());
		}
		return true;
	}
	
	/**
	 * Same positional reads as cursorToTask, then a distance when the cursor has that extra
	 * column.
	 */
	private Task cursorToTaskWithDistance(Cursor cursor) {
		Logger.debug("{} cursorToTask", TAG);
		int count = 0;
		Task task = new Task();
		task.setTaskId(cursor.getInt(count++));
		task.setMdn(cursor.getString(count++));
		task.setState(cursor.getString(count++));
		task.setTaskSubject(cursor.getString(count++));
		task.setDescription(cursor.getString(count++));
		task.setCategory(cursor.getString(count++));
		task.setWorkNature(cursor.getString(count++));
		task.setCustomer(cursor.getString(count++));
		task.setNotes(cursor.getString(count++));
		task.setReasonForRejection(cursor.getString(count++));
		task.setCreatedTime(cursor.getLong(count++));
		task.setModifiedTime(cursor.getLong(count++));
		task.setHouseNo(cursor.getString(count++));
		task.setStreet(cursor.getString(count++));
		task.setLocality(cursor.getString(count++));
		task.setCity(cursor.getString(count++));
		task.setAddressState(cursor.getString(count++));
		task.setCountry(cursor.getString(count++));
		task.setPin(cursor.getString(count++));
		task.setCustomerPhoneNumber(cursor.getString(count++));
		task.setCustomerPreferredTime(cursor.getString(count++));
		task.setLatitude(cursor.getDouble(count++));
		task.setLongitude(cursor.getDouble(count++));
		task.setCustomerAccountNumber(cursor.getString(count++));
		
		// The distance column exists only when getTasksByQuery was given a location, and it is
		// always last, at index 24. It holds squared metres, so a value of 250000 becomes 500.
		// Tasks read without it get -1.
		if (cursor.getColumnIndex("distance") != -1) {
			task.setDistance(Long.valueOf((long)Math.sqrt(Math.abs(cursor.getDouble(count++)))));
		} else {
			task.setDistance(Long.valueOf(-1));
		}
		return task;
	}
	
	/**
	 * Deletes ids one at a time; if one id fails, the failure is logged and the loop goes on with
	 * the rest.
	 */
	private void deleteTasks(List<Long> taskIds) {
		for (Long taskId : taskIds) {
			try {
				deleteTaskById(taskId);
			} catch (Exception e) {
				Logger.error("{} Error deleting task id:{}", TAG, Long.toString(taskId));
			}
		}
	}
	
	/**
	 * Returns true when exactly one task row was deleted; its custom field rows, if any, are
	 * deleted with it.
	 */
	private boolean deleteTaskById(long taskId) {
		String whereCondition = "taskid = " + taskId;
		boolean isTaskDeleted = 1 == database.delete("tasks", whereCondition, null);
		if (isTaskDeleted) {
			deleteCustomFields(taskId);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when at least one custom field row was removed, so a task with no custom fields
	 * gives false.
	 */
	private boolean deleteCustomFields(long taskId) {
		Logger.debug("{} deleteTaskDetail taskid {} ", TAG, String.valueOf(taskId));
		long deletedCFRows = database.delete("tasks_custom_fields", "taskid = " + taskId, null);
		if (deletedCFRows >= 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns fieldid mapped to fieldvalue for the task, or an empty map when it has none. If two
	 * rows share a fieldid, the row read later wins.
	 */
	private HashMap<String, String> getCustomFields(long taskId) {
		Logger.debug("{} getCustomFields", TAG);
		Cursor cursor = database.query("tasks_custom_fields", customFieldColumns, "taskid=?", new String[] { Long.toString(taskId) }, null, null, null);
		cursor.moveToFirst();
		HashMap<String, String> attributeDefintionMap = new HashMap<String, String>();
		try {
			while (!cursor.isAfterLast()) {
				attributeDefintionMap.put(cursor.getString(0), cursor.getString(1));
				cursor.moveToNext();
			}
		} finally {
			if(null != cursor) {
				cursor.close();
			}
		}
		return attributeDefintionMap;
	}

	/**
	 * Inserts the task row, then its custom fields. Returns false when the row insert fails, and
	 * then no custom fields are written.
	 */
	private boolean insertTaskInTransaction(Task task) {
		// Method to use in transactions.
		ContentValues values = taskToContentValues(task);
		long insertedTaskId = database.insert("tasks", null, values);
		if (insertedTaskId == -1) {
			return false;
		}
		return updateCustomFields(task.getTaskId(), task.getTaskCustomFieldsMap());
	}

	/**
	 * Returns false when no row has this id, which lets insertTasks fall back to
	 * insertTaskInTransaction.
	 */
	private boolean updateTaskInTransaction(Task task) {
		// Method to use in transactions.
		ContentValues values = taskToContentValues(task);
		long rowsUpdated = database.update("tasks", values, "taskid=?", new String[] { Long.toString(task.getTaskId()) });
		if (rowsUpdated <= 0) {
			return false;
		}
		return updateCustomFields(task.getTaskId(), task.getTaskCustomFieldsMap());
	}
	
	/**
	 * Builds an OR of state= ? terms, one per open state, to be bound with getOpenTaskNames in the
	 * same order. Three states give ( state= ? OR state= ? OR state= ? ), and no states give an
	 * empty string.
	 */
	public static String getStateSelection() {
		String[] states = TaskStateFlow.getInstance().getOpenTaskNames();
		StringBuilder builder = new StringBuilder();
		boolean isFirstWhereCondition = true; // For appending the where clauses.
		for (int i = 0; i < states.length; i++) {
			if (isFirstWhereCondition) {
				builder.append("( ");
				isFirstWhereCondition = false;
			} else {
				builder.append(" OR ");
			}
			builder.append("state= ?");
		}
		if (!isFirstWhereCondition) {
			builder.append(" ) ");
		}
		return builder.toString();
	}

	/**
	 * Maps every stored column, including customerID, which the Task read paths do not restore.
	 * Each call fills all columns, so an update through this map replaces the whole row rather
	 * than merging with it.
	 */
	private ContentValues taskToContentValues(Task task) {
		ContentValues values = new ContentValues();
		values.put("taskid", Long.valueOf(task.getTaskId()));
		values.put("mdn", task.getMdn());
		values.put("state", task.getState());
		values.put("tasksubject", task.getTaskSubject());
		values.put("taskdescription", task.getDescription());
		values.put("category", task.getCategory());
		values.put("worknature", task.getWorkNature());
		values.put("customerID", Long.valueOf(task.getCustomerId()));
		values.put("customername", task.getCustomer());
		values.put("notes", task.getNotes());
		values.put("reasonforrejection", task.getReasonForRejection());
		values.put("creationtime", Long.valueOf(task.getCreatedTime()));
		values.put("modificationtime", Long.valueOf(task.getModifiedTime()));
		values.put("houseno", task.getHouseNo());
		values.put("street", task.getStreet());
		values.put("locality", task.getLocality());
		values.put("city", task.getCity());
		values.put("addressstate", task.getAddressState());
		values.put("country", task.getCountry());
		values.put("pin", task.getPin());
		values.put("customerphonenumber", task.getCustomerPhoneNumber());
		values.put("customerpreferredtime", task.getCustomerPreferredTime());
		values.put("latitude", Double.valueOf(task.getLatitude()));
		values.put("longitude", Double.valueOf(task.getLongitude()));
		values.put("customeraccountid", task.getCustomerAccountNumber());
		return values;
	}
	
	/**
	 * Builds the bracketed list for an IN clause, one ? per open state, separated by commas. Three
	 * states give a list of three placeholders, and no states give an empty string.
	 */
	public static String getPlaceholders() {
		String[] states = TaskStateFlow.getInstance().getOpenTaskNames();
		StringBuilder builder = new StringBuilder();
		boolean isFirstWhereCondition = true; // For appending the where clauses.
		for (int i = 0; i < states.length; i++) {
			if (isFirstWhereCondition) {
				builder.append("( ");
				isFirstWhereCondition = false;
			} else {
				builder.append(" , ");
			}
			builder.append(" ?");
		}
		if (!isFirstWhereCondition) {
			builder.append(" ) ");
		}
		return builder.toString();
	}

	/**
	 * Returns the ids of stored tasks whose state is open, or null if the query throws;
	 * insertTasks treats null as nothing to delete.
	 */
	private List<Long> getTaskIdsByStates() {
		List<Long> taskIds = null;
		try {
			taskIds = getTaskIdsWhere(getStateSelection(), TaskStateFlow.getInstance().getOpenTaskNames());
		} catch (Exception e) {
			Logger.error("{} Error occured while turning on proximity alert for all task. Cause {} ", TAG, e.getMessage());
		}
		return taskIds;
	}
	
	@Override
	public int getCustomerId(String taskId) {
		String selection = "(taskid=?)";
		String[] columns = {"customerID"};
		Cursor cursor = database.query("tasks", columns, selection, new String[] { taskId }, null, null, null);
		int count = 0;
		try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				count = cursor.getInt(cursor.getColumnIndex("customerID"));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return count;
	}
	
	
	@Override
	public int countTasksWhere(String selection, String[] selectionArgs) {
		Logger.debug("{} getTasksCountByQuery", TAG);
		String[] columns = { "COUNT(taskid)" };
		Cursor cursor = database.query("tasks", columns, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		try {
			while (!cursor.isAfterLast()) {
				return cursor.getInt(0);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return 0;
	}
	
	
	@Override
	public Task getTaskById(long taskId) {
		List<Task> retVal = getTasksByColumn("taskid", Long.toString(taskId));
		if (null != retVal && retVal.size() > 0) {
			return retVal.get(0);
		}
		return null;
	}

	@Override
	public List<Task> getAllTasks(String offset, String limit) {
		Logger.debug("{} getAllTasks", TAG);
		String queryLimit = offset + "," + limit;
		
		Cursor cursor = database.query("tasks", taskColumns, null, null, null, null, "creationtime DESC", queryLimit);
		cursor.moveToFirst();
		List<Task> tasks = new ArrayList<Task>();
		try {
			while (!cursor.isAfterLast()) {
				Task task = cursorToTask(cursor); 
				task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId()));
				tasks.add(task);
				cursor.moveToNext();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return tasks;
	}

	@Override
	public List<Task> getTasksByQuery(String selection, String[] selectionArgs, String offset, String limit, Location location, SortOrder order, TaskSortField field) {
		Logger.debug("{} getAllTasksByQuery", TAG);
		String queryLimit = offset + "," + limit;
		Cursor cursor;
		// Add the distance column and sort
		if (location != null) {
			// Copies the projection so the shared taskColumns array keeps its 24 entries, and puts
			// the distance expression at index 24.
			String[] localTaskColumns = Arrays.copyOf(taskColumns, taskColumns.length + 1);
			localTaskColumns[localTaskColumns.length - 1] = buildDistanceSelection(location);

			if (field == TaskSortField.DISTANCE) {
				cursor = database.query("tasks", localTaskColumns, selection, selectionArgs, null, null, "distance " + order.name(), queryLimit);
			} else {
				cursor = database.query("tasks", localTaskColumns, selection, selectionArgs, null, null, "creationtime " + order.name(), queryLimit);
			}
		} else {
			cursor = database.query("tasks", taskColumns, selection, selectionArgs, null, null, "creationtime " + order.name(), queryLimit);
		}
		cursor.moveToFirst();
		List<Task> tasks = new ArrayList<Task>();
		try {
			while (!cursor.isAfterLast()) {
				Task task = cursorToTaskWithDistance(cursor);
				task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId()));
				if (location != null) {
					// Replaces the SQL estimate with the value from LocationUtils, so callers see
					// that figure while the row order still comes from the SQL expression.
					task.setDistance(Long.valueOf(LocationUtils.distanceMeters(location.getLatitude(), location.getLongitude(), task.getLatitude(), task.getLongitude())));
				}
				tasks.add(task);
				cursor.moveToNext();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return tasks; 
	}

	
	@Override
	public List<Long> insertTasks(List<Task> tasks) {
		List<Long> taskIds = null;
		long newModTime = 0;
		boolean committed = false;
		try {
			database.beginTransaction();
			
			// Read inside the transaction and before the loop, so the list reflects what was
			// stored before this batch.
			taskIds = getTaskIdsByStates();

			for (Task task : tasks) {
				boolean success = updateTaskInTransaction(task);
				if (!success) {
					insertTaskInTransaction(task);
				}
				if (task.getModifiedTime() > newModTime) {
					newModTime = task.getModifiedTime(); // get the greatest of modification times.
				}
				if (null != taskIds) {
					// remove is given a Long object, so it removes that value rather than the
					// element at an index.
					taskIds.remove(Long.valueOf(task.getTaskId())); // ids left in the list were not received and get deleted below.
				}
			}
			
			// for removing the deleted tasks
			if (null != taskIds && taskIds.size() > 0) {
				deleteTasks(taskIds);
			}
			database.setTransactionSuccessful();
			committed = true;
		} finally {
			database.endTransaction();
			// Runs after endTransaction, and only when the transaction committed. The stored time
			// only ever increases here.
			if(committed && newModTime > AppPreferences.getInstance().getLatestTaskModifiedTime()) {
				AppPreferences.getInstance().setLatestTaskModifiedTime(newModTime);
			}
		}
		return taskIds;
	}

	public void openDatabase() {
		// Sets the database that every other method here uses, so it must run first.
		database = dbHelper.getWritableDatabase();
	}

	@Override
	public boolean updateGeocodedLocation(TaskGeocodeLocation geocoded) {
		Logger.debug("{} updating geocoded location", TAG);
		ContentValues values = new ContentValues();
		values.put("taskid", Long.valueOf(geocoded.getTaskId()));
		values.put("latitude", Double.valueOf(geocoded.getLatitude()));
		values.put("longitude", Double.valueOf(geocoded.getLongitude()));
		
		long rowsUpdated = database.update("tasks", values, "taskid=?", new String[] { Long.toString(geocoded.getTaskId()) });
		return rowsUpdated == 1;
	}

	@Override
	public boolean insertTask(Task task) {
		Logger.debug("{} insertTaskDetail", TAG);
		boolean success = false;
		try {
			database.beginTransaction();
			success = insertTaskInTransaction(task);
			if (success) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
		return success;
	}

	/**
	 * Returns the elements of a followed by those of b; {"4","9"} and {"x"} give {"4","9","x"}.
	 */
	public String[] concatArrays(String[] a, String[] b) {
		int aLen = a.length;
		int bLen = b.length;
		String[] c = new String[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	@Override
	public TaskGeocodeLocation getTaskLocation(long taskId) {
		Cursor cursor = database.query("tasks", locationColumns, "taskid= ? ", new String[] { Long.toString(taskId) }, null, null, null);
		cursor.moveToLast();
		
		TaskGeocodeLocation location = null;
		try {
			if (null != cursor && !cursor.isBeforeFirst()) {
				location = new TaskGeocodeLocation();
				
				int count = 0;
				location.setTaskId(cursor.getInt(count++));
				location.setLatitude(cursor.getDouble(count++));
				location.setLongitude(cursor.getDouble(count++));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return location;
	}

	@Override
	public List<Task> getTasksByColumn(String columnName, String value) {
		Logger.debug("{} getTasksByColumnNameAndValue", TAG);
		
		Cursor cursor = database.query("tasks", taskColumns, columnName + "= ? ", new String[] { value }, null, null, null);
		cursor.moveToLast();
		List<Task> tasks = new ArrayList<Task>();
		try {
			while (!cursor.isBeforeFirst()) {
				Task task = cursorToTask(cursor); 
				task.setTaskCustomFieldsMap(getCustomFields(task.getTaskId()));
				tasks.add(task);
				cursor.moveToPrevious();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return tasks;
	}

	@Override
	public List<TaskGeocodeLocation> getTaskLocationsWhere(String selection, String[] selectionArgs) {
		Logger.debug("{} getAllTasksByQuery", TAG);

		Cursor cursor = database.query("tasks", locationColumns, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		List<TaskGeocodeLocation> taskList = new ArrayList<TaskGeocodeLocation>();
		try {
			while (!cursor.isAfterLast()) {
				TaskGeocodeLocation task = new TaskGeocodeLocation();
				int count = 0;
				task.setTaskId(cursor.getInt(count++));
				task.setLatitude(cursor.getDouble(count++));
				task.setLongitude(cursor.getDouble(count++));
				taskList.add(task);
				cursor.moveToNext();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return taskList;
	}

	/**
	 * Returns one entry per open-state task whose id is in none of the given groups. Each entry
	 * holds that task's coordinates and its id alone. Returns null if anything throws.
	 */
	public List<MultipleTaskAtLocation> getNonUniqueTasks(List<MultipleTaskAtLocation> selectedAddressList) {
		Cursor cursor = null;
		Logger.debug("{} getNonUniqueTasks", TAG);
		String[] args = TaskStateFlow.getInstance().getOpenTaskNames();
		String query = getPlaceholders();

		try {
			StringBuilder selectedBuilder;
			StringBuilder taskIdBuilder;
			if (selectedAddressList.size() > 0) {
				taskIdBuilder = new StringBuilder();
				selectedBuilder = new StringBuilder();
				taskIdBuilder.append("(");
				// Adds one ? per task id across all groups and collects the ids as text, trimming
				// the trailing comma after the last group. Groups with ids 4,7 and 9 give (?,?,?)
				// and 4,7,9.
				for (int i = 0; i < selectedAddressList.size(); i++) {
					List<Long> taskIds = selectedAddressList.get(i).getTaskIds();
					int taskCount = taskIds.size();
					for (int j = 0; j < taskCount; j++) {
						taskIdBuilder.append("?,");
						selectedBuilder.append(String.valueOf(taskIds.get(j))).append(",");
					}
					if (i == selectedAddressList.size() - 1) {
						taskIdBuilder = taskIdBuilder.deleteCharAt(taskIdBuilder.length() - 1).append(")");
						selectedBuilder = selectedBuilder.deleteCharAt(selectedBuilder.length() - 1);
					}
				}
			} else {
				// With no groups the id list is empty, so only state names are bound.
				taskIdBuilder = new StringBuilder();
				taskIdBuilder.append("()");
				selectedBuilder = null;
			}

			String[] columns = { "taskid", "latitude", "longitude" };
			String[] nonUniqueSelection;
			if (selectedBuilder != null && args != null) {
				// Id arguments come first and state names after, matching the order of the NOT IN
				// and IN placeholders in the selection.
				nonUniqueSelection = concatArrays(selectedBuilder.toString().split(","), args);
			} else {
				nonUniqueSelection = concatArrays(new String[0], args);
			}
			cursor = database.query("tasks", columns, "taskid NOT IN " + taskIdBuilder.toString() + " AND state IN " + query, nonUniqueSelection, null, null, null);
			cursor.moveToFirst();

			if (cursor != null) {
				List<MultipleTaskAtLocation> nonUniqueTaskList = new ArrayList<MultipleTaskAtLocation>();
				while (!cursor.isAfterLast()) {
					MultipleTaskAtLocation nonUniqueAddress = new MultipleTaskAtLocation();
					long taskId = cursor.getInt(0);
					double latitude = cursor.getDouble(1);
					double longitude = cursor.getDouble(2);
					nonUniqueAddress.setLatitude(latitude);
					nonUniqueAddress.setLongitude(longitude);
					List<Long> taskNotificationIds = new ArrayList<Long>();
					taskNotificationIds.add(Long.valueOf(taskId));
					nonUniqueAddress.setTaskIds(taskNotificationIds);
					nonUniqueTaskList.add(nonUniqueAddress);
					cursor.moveToNext();
				}
				return nonUniqueTaskList;
			}
		} catch (Exception e) {
			Logger.error("{} getNonUniqueTasks Exception Occured {} ", TAG, e.getMessage());
			return null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}

	public void closeDatabase() {
		// Closes the helper's database; openDatabase must be called again before further use.
		dbHelper.close();
	}


	@Override
	public boolean updateTask(Task task) {
		Logger.debug("{} updateTaskDetail", TAG);
		boolean success = false;
		try {
			database.beginTransaction();
			success = updateTaskInTransaction(task);
			if (success) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
		return success;
	}

	@Override
	public List<Long> getTaskIdsWhere(String selection, String[] selectionArgs) {

		Logger.debug("{} getAllTasksByQuery", TAG);
		Cursor cursor = database.query("tasks", new String[] { "taskid" }, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		List<Long> taskIds = new ArrayList<Long>();
		try {
			while (!cursor.isAfterLast()) {
				taskIds.add(cursor.getLong(0));
				cursor.moveToNext();
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return taskIds;
	}


	@Override
	public void clearTasks() {
		Logger.debug("{} Truncating complete data from task table ", TAG);
		AppPreferences.getInstance().setLatestTaskModifiedTime(0L);
		String sql = "DELETE FROM tasks";
		database.execSQL(sql);
		
		String sql_custom_fields = "DELETE FROM tasks_custom_fields";
		database.execSQL(sql_custom_fields);
	}

	@Override
	public boolean updateTaskWithNotes(Task task) {
		boolean isUpdatedSuccesfully = false;
		Logger.debug("{} updateTaskWithNotes", TAG);
		ContentValues values = new ContentValues();
		values.put("taskid", Long.valueOf(task.getTaskId()));
		values.put("state", task.getState());
		if (task.getModifiedTime() > 0) {
			values.put("modificationtime", Long.valueOf(task.getModifiedTime()));
		}
		
		try {
			database.beginTransaction();
			int rowsUpdated = database.update("tasks", values, "taskid=?", new String[] { Long.toString(task.getTaskId()) });
			Logger.verbose("{} Rows updated: {} ", TAG, String.valueOf(rowsUpdated));
			if (rowsUpdated == 1) {
				isUpdatedSuccesfully = updateCustomFields(task.getTaskId(), task.getTaskCustomFieldsMap());
			}
			if (isUpdatedSuccesfully) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
		return isUpdatedSuccesfully;
	}


	@Override
	public String getStatesAndCount() {
		Logger.debug("{} getStatesAndCount", TAG);
		String[] columns = { "state", "COUNT(state)" };
		Cursor cursor = database.query("tasks", columns, null, null, "state", null, null);
		cursor.moveToLast();
		JSONObject jsonObject = new JSONObject();
		Logger.debug("{}  Test JSON String: {} ", TAG, jsonObject.toString());
		int allStatesCount = 0;
		try {
			while (!cursor.isBeforeFirst()) {
				String state = cursor.getString(0);
				int stateCount = cursor.getInt(1);
				if (state != null) {
					jsonObject.put(state, stateCount);
				}
				allStatesCount += stateCount;
				cursor.moveToPrevious();
			}
			jsonObject.put("ALLSTATES", allStatesCount);
		} catch (JSONException e) {
			Logger.error("{} JSONException while getting task status wise counts. Cause: {} ",TAG,e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		Logger.debug("{}  JSON String with counts: {} ", TAG, jsonObject.toString());
		return jsonObject.toString();
	}

	
	@Override
	public boolean deleteTask(Task task) {
		Logger.debug("{} deleteTaskDetail taskid {} ", TAG, String.valueOf(task.getTaskId()));
		boolean isDeleted = false;
		long taskId = task.getTaskId();
		
		try {
			database.beginTransaction();
			isDeleted = deleteTaskById(taskId);
			if (isDeleted) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
		return isDeleted;
	}


	@Override
	public int getTaskCount() {
		Logger.debug("{} getTasksCountByQuery", TAG);
		String[] columns = { "COUNT(taskid)" };
		Cursor cursor = database.query("tasks", columns, null, null, null, null, null);
		cursor.moveToFirst();
		try {
			while (!cursor.isAfterLast()) {
				return cursor.getInt(0);
			}
		} finally { 
			if (null != cursor) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Returns one entry per exact latitude and longitude pair shared by two or more open-state
	 * tasks. Each entry holds only the coordinates; task ids are not set. Three tasks at one point
	 * and one elsewhere give a single entry. Returns null if anything throws.
	 */
	public List<MultipleTaskAtLocation> getGroupsAtSameLocation() {
		Logger.debug("{} getTaskIdsForMultipleTasksAtSameLocation", TAG);
		Cursor cursor = null;
		try {
			String[] columns = {"latitude", "longitude", "COUNT(*) count"};
			String selection = getStateSelection();
			String[] filterArgs = TaskStateFlow.getInstance().getOpenTaskNames();
			String groupBy = "latitude,longitude";
			String having = "count > 1";
			String orderBy = null;

			cursor = database.query("tasks", columns, selection, filterArgs, groupBy, having, orderBy);
			cursor.moveToLast();
			if(null != cursor) {
				List<MultipleTaskAtLocation> resultSet = new ArrayList<MultipleTaskAtLocation>();
				while (!cursor.isBeforeFirst()) {
					MultipleTaskAtLocation multipleTasksAtAddress = new MultipleTaskAtLocation();
					// The count is read only for the debug log.
					String count = cursor.getString(2);
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					Logger.debug("count is {} latitude is {} ", String.valueOf(count), String.valueOf(latitude));
					multipleTasksAtAddress.setLatitude(latitude);
					multipleTasksAtAddress.setLongitude(longitude);
					resultSet.add(multipleTasksAtAddress);
					cursor.moveToPrevious();
				}
				return resultSet;
			}
		} catch (Exception e) {
			Logger.error("{} getTaskIdsForMultipleTasksAtSameLocation Exception Occured {} ", TAG, e.getMessage());
			return null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}

}
