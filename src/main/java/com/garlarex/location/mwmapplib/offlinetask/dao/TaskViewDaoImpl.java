/*
 * Turns rows of the task view into OfflineTask objects and runs one extra query per row to attach
 * that task's custom fields. Lookups either use an equality query walked from the last row to the
 * first, or a hand-built SELECT with WHERE, ORDER BY and LIMIT that may carry an extra computed
 * distance column. cursorToTask reads the fixed columns by position and the distance column by
 * name, so the order of taskColumns is part of the contract. getStatesAndCount groups rows by
 * state and returns the counts as a JSON string.
 */
package com.garlarex.location.mwmapplib.offlinetask.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.garlarex.location.mwmapplib.offlinesync.model.ItemStatus;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.task.db.TaskDbHelper;
import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;
import com.garlarex.location.mwmapplib.util.LocationUtils;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads tasks from tasks_view and their custom fields from tasks_custom_fields_view. openDatabase() must
 * be called before any query, because the database field is set only there.
 */
public class TaskViewDaoImpl implements TaskViewDao {
	
	private static final String TAG = "TaskViewDaoImpl ";
	private SQLiteDatabase database;
	private TaskDbHelper dbHelper;

	/**
	 * Order matters: cursorToTask reads these as indexes 0 to 26, and buildLocationQuery appends
	 * the distance expression after them as index 27.
	 */
	private String[] taskColumns = { "taskid", "version", "timestamp",
			"syncstate", "mdn", "state", "tasksubject", "taskdescription", "category",
			"worknature", "customername", "notes", "reasonforrejection",
			"creationtime", "modificationtime", "houseno", "street", "locality", "city",
			"addressstate", "country", "pin", "customerphonenumber",
			"customerpreferredtime", "latitude", "longitude", "customeraccountid" };

	/**
	 * Read by index in getCustomFields: index 0 becomes the map key and index 1 the value.
	 */
	private String[] customFieldColumns = { "fieldid", "fieldvalue" };
	
	/**
	 * Throws unless the preferences report an active and registered user, and passes that user to
	 * TaskDbHelper. No database is opened here; that waits for openDatabase.
	 */
	public TaskViewDaoImpl(Context context) {
		if (!(AppPreferences.getInstance().hasActiveUser() && AppPreferences.getInstance().isRegistered())) {
			throw new RuntimeException("User environment not set correctly.");
		}
		dbHelper = new TaskDbHelper(context, AppPreferences.getInstance().getActiveUser());
	}
	
	/**
	 * Maps the row at the cursor's current position and never moves the cursor, so callers control
	 * the walk.
	 */
	private OfflineTask cursorToTask(Cursor cursor) {
		Logger.debug("{} cursorToTask", TAG);
		OfflineTask task = new OfflineTask();
		task.setTaskId((long) cursor.getInt(0));
		task.setVersion(cursor.getInt(1));
		task.setTimestamp(cursor.getLong(2));

		// A null syncstate, or a name that ItemStatus.valueOf rejects with an exception, becomes
		// PENDING instead of failing the whole row.
		if (cursor.getString(3) == null) {
			task.setSyncState(ItemStatus.PENDING);
		} else {
			try {
				task.setSyncState(ItemStatus.valueOf(cursor.getString(3)));
			} catch (Exception e) {
				Logger.error("{} Exception occurred while getting sync state from database. Cause: {}", TAG, e.getMessage());
				task.setSyncState(ItemStatus.PENDING);
			}
		}

		task.setMdn(cursor.getString(4));
		task.setState(cursor.getString(5));
		task.setTaskSubject(cursor.getString(6));
		task.setDescription(cursor.getString(7));
		task.setCategory(cursor.getString(8));
		task.setWorkNature(cursor.getString(9));
		task.setCustomer(cursor.getString(10));
		task.setNotes(cursor.getString(11));
		task.setReasonForRejection(cursor.getString(12));
		task.setCreatedTime(cursor.getLong(13));
		task.setModifiedTime(cursor.getLong(14));

		task.setHouseNo(cursor.getString(15));
		task.setStreet(cursor.getString(16));
		task.setLocality(cursor.getString(17));
		task.setCity(cursor.getString(18));
		task.setAddressState(cursor.getString(19));
		task.setCountry(cursor.getString(20));
		task.setPin(cursor.getString(21));

		task.setCustomerPhoneNumber(cursor.getString(22));
		task.setCustomerPreferredTime(cursor.getString(23));

		task.setLatitude(cursor.getDouble(24));
		task.setLongitude(cursor.getDouble(25));
		task.setCustomerAccountNumber(cursor.getString(26));
		// Only tasks whose version is 0 are marked enabled.
		task.setEnabled(task.getVersion() == 0);
		// The distance column holds the squared distance, so take its root
		if (cursor.getColumnIndex("distance") != -1) {
			// Example: a stored 1236544 becomes 1112 after the root and the cast to long. abs
			// keeps sqrt from returning NaN if the value is negative.
			task.setDistance((long) Math.sqrt(Math.abs(cursor.getDouble(cursor.getColumnIndex("distance")))));
		} else {
			// -1 marks a row read without the distance column, as in every getTasksByColumn
			// result.
			task.setDistance(-1L);
		}

		return task;
	}

	/**
	 * Builds the distance SQL expression with the location's coordinates written into the text:
	 * (lat difference × 111200)² plus (lon difference × 111000)² × rc, where rc is cos² of the
	 * location's latitude. Example: at latitude 0, rc is 1, and a task 0.01 degrees north gives
	 * (0.01 × 111200)² = 1236544. Returns null when there is no location.
	 */
	private String buildDistanceColumn(final Location location) {
		String distanceColumn = null;
		if (location != null) {
			double rc = Math.pow(Math.cos(Math.toRadians(location.getLatitude())), 2);

			distanceColumn = "( " + location.getLatitude() + " - latitude) * ( " + location.getLatitude()
					+ " - latitude) * 111200 * 111200 + ( " + location.getLongitude()
					+ " - longitude) * ( " + location.getLongitude() + " - longitude) * 111000 * 111000 * "
					+ rc + " as distance";
		}
		return distanceColumn;
	}

	/**
	 * Copies taskColumns into an array one slot longer, so the shared field array is not changed,
	 * and puts the distance expression in that last slot.
	 */
	private String buildLocationQuery(String whereClause, Location location, final String offset, String limit, SortOrder sortOrder, TaskSortField sortField) {
		String[] locationColumns = Arrays.copyOf(taskColumns,
				taskColumns.length + 1);
		locationColumns[locationColumns.length - 1] = buildDistanceColumn(location);
		return buildSelectQuery(TextUtils.join(",", locationColumns), whereClause, offset, limit, sortOrder, sortField);
	}

	/**
	 * Example: an empty whereClause, offset " 20 ", limit "10", a field other than DISTANCE (null
	 * included) and a sortOrder named ASC give "SELECT ... FROM tasks_view ORDER BY creationtime
	 * ASC LIMIT 20,10".
	 */
	private String buildSelectQuery(String columnNames, String whereClause, final String offset, String limit, SortOrder sortOrder, TaskSortField sortField) {
		// whereClause must be non-null, and an empty one omits WHERE. Sorting by DISTANCE needs
		// the distance column, which only a location query has. The name of sortOrder is written
		// as the SQL direction. SQLite reads LIMIT a,b as offset a and count b. Parsing keeps only
		// integers in the SQL and throws NumberFormatException on other text.
		String qry = "SELECT " + columnNames + " FROM tasks_view " +
				(whereClause.isEmpty() ? "" : (" WHERE " + whereClause)) +
				" ORDER BY " + (sortField == TaskSortField.DISTANCE ? ("distance " + sortOrder.name()) : "creationtime " + sortOrder.name()) +
				" LIMIT " + Long.parseLong(offset.trim()) + "," + Long.parseLong(limit.trim());
		return qry;
	}

	/**
	 * Selects only the fixed columns, so rows read from this query get distance -1 in
	 * cursorToTask.
	 */
	private String buildAllColumnsQuery(String whereClause, Location location, final String offset, String limit, final SortOrder sortOrder, final TaskSortField sortField) {
		return buildSelectQuery(TextUtils.join(",", taskColumns), whereClause, offset, limit, sortOrder, sortField);
	}

	/**
	 * Collects every fieldid/fieldvalue pair of one task into a map, and a repeated fieldid keeps
	 * the last value read. With no rows, isAfterLast is already true after moveToFirst, so the
	 * result is an empty map.
	 */
	private HashMap<String, String> getCustomFields(long taskId) {
		Logger.debug("{} getCustomFields", TAG);
		
		Cursor cursor = database.query("tasks_custom_fields_view",
				customFieldColumns, "taskid=?", 
				new String[] { Long.toString(taskId) }, null, null, null);
		
		cursor.moveToFirst();
		HashMap<String, String> customFieldsMap = new HashMap<String, String>();

		try {
			while (!cursor.isAfterLast()) {
				customFieldsMap.put(cursor.getString(0), cursor.getString(1));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return customFieldsMap;
	}
	
	/**
	 * The list comes from a backward walk, so element 0 is the last matching row. Returns null
	 * when no row has that id.
	 */
	@Override
	public Task getTaskById(long taskId) {
		Logger.debug("{} getting task by id: {}", TAG, String.valueOf(taskId));
		List<Task> list = getTasksByColumn("taskid", Long.toString(taskId));
		
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * Walks from the last row to the first, so the list runs in reverse cursor order. With no
	 * rows, isBeforeFirst is true at once and the list is empty. The value is bound as an
	 * argument, but columnName is joined into the selection text.
	 */
	@Override
	public List<Task> getTasksByColumn(String columnName, String fieldValue) {
		Logger.debug("{} getTasksByColumnNameAndValue", TAG);
		
		Cursor cursor = database.query("tasks_view", taskColumns, columnName
				+ "= ? ", new String[] { fieldValue }, null, null, null);
		cursor.moveToLast();

		List<Task> taskList = new ArrayList<Task>();
		
		try {
			while (!cursor.isBeforeFirst()) {
				Task task = cursorToTask(cursor);
				// get custom fields from custom fields table and set
				HashMap<String, String> customFieldsMap = getCustomFields(task
						.getTaskId());
				task.setTaskCustomFieldsMap(customFieldsMap);
				taskList.add(task);
				cursor.moveToPrevious();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return taskList;
	}

	/**
	 * selectionArgs fill the ? placeholders in whereClause. When a location is given, the SQL
	 * distance is used only by ORDER BY: each task's distance is then overwritten with the
	 * LocationUtils.distanceMeters result. Rows keep the cursor's order.
	 */
	@Override
	public List<OfflineTask> getTasksByQuery(final String whereClause, final String[] selectionArgs,
			final String offset, final String limit, Location location, final SortOrder sortOrder, final TaskSortField sortField) {
		Logger.debug("{} getAllTasksByQuery", TAG);

		String distanceQry = null;
		if (location != null) {
			distanceQry = buildLocationQuery(whereClause, location, offset, limit, sortOrder, sortField);
		} else {
			distanceQry = buildAllColumnsQuery(whereClause, location, offset, limit, sortOrder, sortField);
		}
		final Cursor cursor = database.rawQuery(distanceQry, selectionArgs);
		cursor.moveToFirst();

		List<OfflineTask> taskList = new ArrayList<OfflineTask>();

		try {
			while (!cursor.isAfterLast()) {
				OfflineTask task = cursorToTask(cursor);
				// get custom fields from custom fields table and set
				HashMap<String, String> customFieldsMap = getCustomFields(task.getTaskId());
				task.setTaskCustomFieldsMap(customFieldsMap);
				if (location != null) {
					task.setDistance(LocationUtils.distanceMeters(location.getLatitude(), location.getLongitude(),
							task.getLatitude(), task.getLongitude()));
				}
				taskList.add(task);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return taskList;
	}

	public void openDatabase() {
		database = dbHelper.getWritableDatabase();
	}

	public void closeDatabase() {
		// Closing the helper also closes the database that openDatabase obtained from it, so
		// queries need openDatabase again afterwards.
		dbHelper.close();
	}

	/**
	 * Example: rows in states A, A and B give {"A":2,"B":1,"ALLSTATES":3}, because ALLSTATES sums
	 * the COUNT(state) of every group.
	 */
	@Override
	public String getStatesAndCount() 
	{
		Logger.debug("{} getStatesAndCount", TAG);
		
		String[] columns = new String[] { "state", "COUNT(state)" };
		
		Cursor cursor = database.query("tasks_view", columns, null, null,
				"state", null, null);

		cursor.moveToLast();

		JSONObject jsonResponse = new JSONObject();
		
		Logger.debug("{}  Test JSON String: {} ", TAG, jsonResponse.toString());
		int totalCount = 0;
		try 
		{
			while (!cursor.isBeforeFirst()) 
			{
				String key = cursor.getString(0);
				int value = cursor.getInt(1);
				// Rows with no state count in the total only.
				if (key != null) {
					jsonResponse.put(key, value);
				}
				totalCount += value;
				cursor.moveToPrevious();
			}
			jsonResponse.put("ALLSTATES", totalCount);
		} 
		catch (JSONException e) 
		{ 
			// The object built so far is still returned, so it may lack some states or ALLSTATES.
			Logger.error("{} JSONException while getting task status wise counts. Cause: {} ", TAG, e.getMessage());
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		Logger.debug("{}  JSON String with counts: {} ", TAG, jsonResponse.toString());
		return jsonResponse.toString();

	}
}
