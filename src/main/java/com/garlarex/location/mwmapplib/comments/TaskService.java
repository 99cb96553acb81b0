/*
 * Reads, counts, filters and updates tasks kept in the local database, and turns some results into
 * JSON strings for callers. Each public method builds its own DAO (TaskDaoImpl, TaskViewDaoImpl,
 * OfflineTaskDaoImpl or CustomerRecordDaoImpl), opens it, does one job and closes it in a finally
 * block, so no connection outlives a call. Failures are logged and a fallback value is returned,
 * such as -1, null, false, an empty list or "{}". The TaskStateFlow singleton decides which states
 * are visible or open, and that choice controls list filtering, deletion versus update, and
 * proximity-alert messages. The only state shared across calls is the context and the location
 * provider.
 */
package com.garlarex.location.mwmapplib.comments;

import android.content.Context;
import android.location.Location;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.location.LocationProvider;
import com.garlarex.location.mwmapplib.location.LocationUnavailableException;
import com.garlarex.location.mwmapplib.offlinesync.model.ItemStatus;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertService;
import com.garlarex.location.mwmapplib.tasks.CustomFieldUtils;
import com.garlarex.location.mwmapplib.tasks.TaskJsonFactory;
import com.garlarex.location.mwmapplib.customer.db.CustomerRecordDaoImpl;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.MultipleTaskAtLocation;
import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskGeocodeLocation;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.offlinetask.dao.OfflineTaskDaoImpl;
import com.garlarex.location.mwmapplib.offlinetask.dao.TaskViewDaoImpl;
import com.garlarex.location.mwmapplib.offlinetask.model.ChangeSet;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task service class providing methods to retrieve and update task information.
 */

public class TaskService {

    /**
     * Prefix passed as the first log argument; the trailing space separates it from the message
     * text.
     */
    private static final String TAG = "TaskService ";

    /**
     * Number of leading coordinate slots (latitude, then longitude) in the argument array from
     * buildQueryArgs, ahead of the open state names.
     */
    private static final int ARG_OFFSET = 2;
    /**
     * Passed to every DAO constructor and to CdpMessenger; held for the life of this service.
     */
    private Context context;

    /**
     * Built once per service and asked for a position only when getTasksForQuery runs.
     */
    private LocationProvider locationProvider;

    /**
     * The location provider gets the application context, while the DAOs get the context as given.
     */
    public TaskService(Context context) {
        this.context = context;
        locationProvider = new LocationProvider(context.getApplicationContext());
    }

    /**
     * Returns -1 when the filter JSON is bad or lacks "starttimeutc", "endtimeutc" or "statelist",
     * when the filter yields no condition, or when the count query throws. Otherwise it returns
     * the DAO count for the built where clause and its arguments.
     */
    public int countTasksByFilter(String filterString) {
        String sWhere = null;
        String[] queryArgs = null;
        int iTaskCount = -1;
        try {
            Object[] filterResponse = buildTaskFilter(filterString);
            sWhere = (String) filterResponse[0];
            queryArgs = (String[]) filterResponse[1];
            // buildTaskFilter leaves the clause null when there is neither a usable time range nor
            // a state list, so an empty filter gives -1 rather than a count of all tasks.
            if (sWhere == null) {
                return -1;
            }
        } catch (JSONException e) {
            Logger.error("{} Error getting filter from JSON filter string. Cause {}", TAG, e.getMessage());
            return iTaskCount;
        }
        // Declared outside the try so the finally block can close it even when the constructor or
        // openDatabase throws after assignment.
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            iTaskCount = taskDao.countTasksWhere(sWhere, queryArgs);
        } catch (Exception e) {
            Logger.error("{} Error occured while getting task count. Cause {}", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return iTaskCount;
    }

    /**
     * Returns null when the lookup throws. Otherwise it returns whatever getTaskById gives for the
     * id.
     */
    public Task getTask(long taskId) {
        Task task = null;
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            task = taskDao.getTaskById(taskId);
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting filtered task list. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }

        return task;
    }

    /**
     * Reads through OfflineTaskDaoImpl, so it returns OfflineTask records rather than Task rows.
     * Returns null on failure.
     */
    public List<OfflineTask> getAllTasks() {
        List<OfflineTask> list = null;
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getAllTasks();
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting all tasks from database. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }

    /**
     * offset and limit are passed to the DAO unchanged as strings. Returns null on failure.
     */
    public List<Task> getFilteredTasks(String offset, String limit) {
        List<Task> list = null;
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getAllTasks(offset, limit);
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting all tasks from database. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }

    /**
     * Runs a caller-built where clause with its bound args through the view DAO, passes the device
     * position for distance sorting, then drops tasks whose state TaskStateFlow reports as not
     * visible. Unlike most methods here, an exception makes it return null explicitly.
     */
    public List<OfflineTask> getTasksForQuery(String sWhere, String[] args, String offset, String limit, SortOrder order, TaskSortField by) {
        List<OfflineTask> tasks = null;
        TaskViewDaoImpl taskViewDao = null;
        try {
            Logger.debug("{} Getting tasks for query: {} ", TAG, sWhere);
            taskViewDao = new TaskViewDaoImpl(context);
            taskViewDao.openDatabase();
            Location currentLocation = null;
            SortOrder sortOrder = order;
            TaskSortField sortBy = by;
            // A missing position leaves currentLocation null, and the query still runs.
            try {
                currentLocation = locationProvider.getBestLocation();
            } catch (LocationUnavailableException e) {
                // Distance sorting needs a position, so without one the sort falls back to date,
                // newest first. Any other requested sort field and order are kept as given.
                if (by == TaskSortField.DISTANCE) {
                    sortBy = TaskSortField.DATE;
                    sortOrder = SortOrder.DESC;
                }
            }
            // Any exception thrown here or in the removal loop, including one from a null result,
            // ends in the catch and returns null.
            tasks = taskViewDao.getTasksByQuery(sWhere, args, offset, limit, currentLocation, sortOrder, sortBy);

            // Uses the iterator's remove so the list can shrink during the loop; the returned list
            // must support removal.
            for (Iterator<OfflineTask> iter = tasks.iterator(); iter.hasNext(); ) {
                OfflineTask item = iter.next();
                if (!TaskStateFlow.getInstance().isVisible(item.getState())) {
                    iter.remove();
                }
            }

        } catch (Exception e) {
            Logger.error("{} Error occured while getting task. Cause {} ", TAG, e.getMessage());
            return null;
        } finally {
            if (taskViewDao != null) {
                taskViewDao.closeDatabase();
            }
        }
        return tasks;
    }

    /**
     * Copies the stored row's descriptive, customer, address and coordinate fields into dest, but
     * keeps dest's task id, state and modified time. Returns dest itself, not a new object.
     */
    private Task copyFields(Task source, Task dest) {
        dest.setTaskSubject(source.getTaskSubject());
        dest.setDescription(source.getDescription());
        dest.setCategory(source.getCategory());
        dest.setWorkNature(source.getWorkNature());
        dest.setCustomerId(source.getCustomerId());
        dest.setCustomer(source.getCustomer());
        dest.setReasonForRejection(source.getReasonForRejection());
        dest.setCreatedTime(source.getCreatedTime());
        dest.setHouseNo(source.getHouseNo());
        dest.setStreet(source.getStreet());
        dest.setLocality(source.getLocality());
        dest.setCity(source.getCity());
        dest.setAddressState(source.getAddressState());
        dest.setCountry(source.getCountry());
        dest.setCustomerPhoneNumber(source.getCustomerPhoneNumber());
        dest.setCustomerPreferredTime(source.getCustomerPreferredTime());
        dest.setLatitude(source.getLatitude());
        dest.setLongitude(source.getLongitude());
        dest.setPin(source.getPin());
        dest.setCustomerAccountNumber(source.getCustomerAccountNumber());
        dest.setMdn(source.getMdn());

        // Custom fields are merged, not replaced, so keys present only in the stored row survive
        // alongside the edited ones.
        HashMap<String, String> fields = mergeExtras(source, dest);
        dest.setTaskCustomFieldsMap(fields);
        return dest;
    }

    /**
     * The status is stored as the enum constant's name. Because the log call runs before the try,
     * a null state throws to the caller instead of being logged.
     */
    public void markTaskSyncFailed(long taskId, ItemStatus state) {
        Logger.debug("{} markTaskSyncFailed with task id: {} and sync state : {}", TAG, String.valueOf(taskId), state.name());
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            taskDao.markSyncFailed(taskId, state.name());
        } catch (Exception e) {
            Logger.error("{} Error occured while marking failure status for task. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }

    }

    /**
     * Builds an OR group with one "state= ?" slot per state. For size 2 it gives "( state= ?  OR
     * state= ?  )", and size 0 gives an empty pair of parentheses. buildTaskFilter calls it only
     * with at least one state.
     */
    private String buildStatePlaceholders(int size) {
        String placeholder = "( ";
        for (int u = 0; u < size; u++) {
            if (u > 0) {
                placeholder += " OR ";
            }
            placeholder += "state= ? ";
        }
        return placeholder + " )";
    }

    /**
     * Emits one object per group with keys "lat", "lng" and "taskid", where "taskid" holds the
     * group's id list. A null list throws to the caller.
     */
    private String geocodeListToJson(List<MultipleTaskAtLocation> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lat", list.get(i).getLatitude());
                jsonObject.put("lng", list.get(i).getLongitude());
                jsonObject.put("taskid", list.get(i).getTaskIds());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Logger.error("JSONException while creating the list of geocode locations {}", e.getMessage());
            }
        }
        return jsonArray.toString();
    }

    /**
     * modifiedTimeJson is a JSON object carrying "taskmodifiedtime". A missing key or bad JSON is logged,
     * and the modified time is left as it was.
     */
    private void applyModifiedTime(Task offlineTask, String modifiedTimeJson) {

        if (modifiedTimeJson != null) {
            try {
                offlineTask.setModifiedTime(new JSONObject(modifiedTimeJson).getLong("taskmodifiedtime"));
            } catch (Exception e) {
                Logger.error("{} Error parsing task modification time. Cause {} ", TAG, e.getMessage());
            }
        }
    }

    /**
     * As applyModifiedTime, but a null modifiedTimeJson stamps the current time. A parse failure still
     * leaves the time unset rather than stamping now.
     */
    private void applyModifiedTimeOrNow(Task offlineTask, String modifiedTimeJson) {

        if (modifiedTimeJson != null) {
            try {
                offlineTask.setModifiedTime(new JSONObject(modifiedTimeJson).getLong("taskmodifiedtime"));
            } catch (Exception e) {
                Logger.error("{} Error parsing task modification time. Cause {} ", TAG, e.getMessage());
            }
        } else {
            Logger.debug("{} No modification time data for offline task. Setting to current system milliseconds", TAG);
            offlineTask.setModifiedTime(System.currentTimeMillis());
        }
    }

    /**
     * Writes every entry of the offline task's map over the original task's map and returns the
     * original's map instance. For original {a:1, b:2} and offline {b:9}, the result is {a:1,
     * b:9}, so edited values win on shared keys.
     */
    private HashMap<String, String> mergeExtras(Task originalTask, Task offlineTask) {

        HashMap<String, String> hashMap = originalTask.getTaskCustomFieldsMap();
        HashMap<String, String> modifiedMap = offlineTask.getTaskCustomFieldsMap();
        for (String key : modifiedMap.keySet()) {
            hashMap.put(key, modifiedMap.get(key));
        }
        return hashMap;
    }

    /**
     * taskId is the task id as a decimal string. A non-numeric id ends in the catch and returns
     * false.
     */
    public boolean updateTaskWithNotes(String taskId, String state, String customFields, String modifiedTimeJson) {
        boolean result = false;
        TaskDaoImpl taskDao = null;
        try {
            // Builds a partial Task carrying only id, state, optional custom fields and modified
            // time. The DAO calls below work from these fields.
            Task offlineTask = new Task();
            offlineTask.setTaskId(Long.parseLong(taskId));
            offlineTask.setState(state);
            if (customFields != null) {
                offlineTask.setTaskCustomFieldsMap(TaskJsonFactory.parseCustomFieldMap(customFields));
            }
            // Without modification-time JSON the time is left untouched, unlike
            // updateOfflineTaskWithNotes, which stamps the current time.
            applyModifiedTime(offlineTask, modifiedTimeJson);
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();

            // Tasks moved to a hidden state are deleted locally. Tasks in a visible state have their
            // state, modified time and custom fields updated instead.
            if (!TaskStateFlow.getInstance().isVisible(state)) {
                result = taskDao.deleteTask(offlineTask);
            } else {
                result = taskDao.updateTaskWithNotes(offlineTask);
            }

            // Alert steps run only after a successful delete or update, so a failed write leaves
            // the proximity alerts as they were.
            if (result) {
                // Leaving an open state sends a proximity-alert status of "No" for this task id
                // before any local alert is removed.
                if (!TaskStateFlow.getInstance().isOpen(state)) {
                    CdpMessenger.sendProximityAlertStatusRequest(null, context, Long.parseLong(taskId), "No");
                }
                //remove proximity alerts
                ProximityAlertService pAlertService = new ProximityAlertService(context.getApplicationContext());
                pAlertService.removeTaskAlertIfDisabled(offlineTask);
            }
        } catch (Exception e) {
            Logger.error("{} Error occured while updating task with notes. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Gets location groups from the DAO, then fills each group's id list with the tasks at exactly
     * that latitude and longitude whose state is open. Returns null on any exception, including
     * one from a single group's lookup.
     */
    public List<MultipleTaskAtLocation> findMultipleTasksAtSameLocation() {
        List<MultipleTaskAtLocation> multipleTaskAtLocationsList = null;
        Logger.debug("{} findMultipleTaskAtSameLocation called", TAG);
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            multipleTaskAtLocationsList = taskDao.getGroupsAtSameLocation();

            if (multipleTaskAtLocationsList != null && multipleTaskAtLocationsList.size() > 0) {
                for (int i = 0; i < multipleTaskAtLocationsList.size(); i++) {
                    // Coordinates are bound as text from String.valueOf(double), so 12.5 becomes
                    // "12.5" and the match depends on how the stored values compare with that
                    // text.
                    String[] args = buildQueryArgs(String.valueOf(multipleTaskAtLocationsList.get(i).getLatitude()),
                            String.valueOf(multipleTaskAtLocationsList.get(i).getLongitude()));
                    // The IN list after the two coordinate slots must have one placeholder per
                    // open state name from buildQueryArgs, or the bound argument count will not
                    // match.
                    List<Long> taskIds = taskDao.getTaskIdsWhere("(latitude= ? AND longitude= ? AND state IN "
                            + TaskDaoImpl.getPlaceholders() + ")", args);
                    multipleTaskAtLocationsList.get(i).setTaskIds(taskIds);
                }
            }

        } catch (Exception e) {
            Logger.error("{} Error occured while getting multiple points at same locations. Cause: {} ", TAG, e.getMessage());
            return null;
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return multipleTaskAtLocationsList;
    }

    /**
     * Puts latitude and longitude first, then the open state names in order. With open names
     * {"A","B"} it returns [lat, lng, "A", "B"], an array of length 4.
     */
    private String[] buildQueryArgs(String latitude, String longitude) {
        String[] openTasks = TaskStateFlow.getInstance().getOpenTaskNames();
        String[] args = new String[openTasks.length + ARG_OFFSET];
        args[0] = latitude;
        args[1] = longitude;
        int offset = ARG_OFFSET;
        for (int iter = 0; iter < openTasks.length; iter++) {
            args[offset++] = openTasks[iter];
        }
        return args;
    }

    /**
     * Returns a two-element array of the where clause and its string args, and both are null when
     * the filter selects nothing. A missing key or a bad "statelist" array throws JSONException to
     * the caller.
     */
    private Object[] buildTaskFilter(String filterString) throws JSONException {

        JSONObject filterObject = new JSONObject(filterString);
        long startTime = filterObject.getLong("starttimeutc");
        long endTime = filterObject.getLong("endtimeutc");
        String queryString = null;
        // The time range is used only when both bounds are positive, so a zero or negative bound
        // turns off date filtering and leaves only the state filter.
        if (startTime > 0 && endTime > 0) {
            queryString = "(creationtime >= ? AND creationtime < ? ) ";
        }

        String[] states = null;
        String stateQuery = null;
        // "statelist" is a string that itself holds a JSON array and is parsed a second time. A
        // blank string or an empty array adds no state condition.
        String stateString = filterObject.getString("statelist");
        if (stateString != null && !"".equals(stateString.trim())) {
            JSONArray stateArray = new JSONArray(stateString);
            if (stateArray.length() > 0) {
                states = new String[stateArray.length()];
                for (int i = 0; i < stateArray.length(); i++) {
                    states[i] = stateArray.getString(i);
                }
                stateQuery = buildStatePlaceholders(states.length);
            }
        }

        // For starttimeutc 1000, endtimeutc 2000 and statelist ["Open"], the clause joins the
        // range and "( state= ?  )" with AND, and the args become ["1000", "86402000", "Open"].
        String[] queryArgs = null;

        // the end date is extended by one day (86400000 ms)
        if (queryString != null && stateQuery != null) {
            queryString = queryString + " AND " + stateQuery;
            queryArgs = new String[states.length + 2];
            queryArgs[0] = Long.toString(startTime);
            queryArgs[1] = Long.toString(86400000L + endTime);
            for (int i = 0; i < states.length; i++) {
                queryArgs[i + 2] = states[i];
            }

        } else if (queryString != null) {
            // Range only: two args, start and end plus one day, matching the two placeholders.
            queryArgs = new String[2];
            queryArgs[0] = Long.toString(startTime);
            queryArgs[1] = Long.toString(86400000L + endTime);

        } else if (stateQuery != null) {
            // States only: the args are the state names in order, and the clause is just the OR
            // group.
            queryArgs = new String[states.length];
            for (int i = 0; i < states.length; i++) {
                queryArgs[i] = states[i];
            }
            queryString = stateQuery;
        }

        // Callers read element 0 as a String and element 1 as a String array by cast.
        return new Object[]{queryString, queryArgs};
    }

    /**
     * Returns the DAO's preformatted state and count string, or null on failure.
     */
    public String getStateAndCounts() {
        String resultString = null;
        TaskViewDaoImpl taskDao = null;
        try {
            taskDao = new TaskViewDaoImpl(context);
            taskDao.openDatabase();
            resultString = taskDao.getStatesAndCount();
        } catch (Exception e) {
            Logger.error("{} Error occured while getting state and counts. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return resultString;
    }

    /**
     * Looks up the task by its numeric id and serialises it with TaskJsonFactory. A non-numeric id
     * or any lookup or serialisation failure returns null.
     */
    public String getFieldStaffLocation(String taskId) {
        String jsonString = null;
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            Task task = taskDao.getTaskById(Long.parseLong(taskId));
            jsonString = TaskJsonFactory.taskToJson(task);
        } catch (Exception e) {
            Logger.error("{} Error occured while getting field staff {} location. Cause: {} ", TAG, taskId, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return jsonString;
    }

    /**
     * Passes the column name and match value straight to the view DAO; updateOfflineTaskWithNotes
     * calls the same DAO method as ("taskid", id). Returns null on failure.
     */
    public List<Task> getOfflineTasks(String columnName, String sWhere) {
        List<Task> list = null;
        TaskViewDaoImpl taskDao = null;
        try {
            taskDao = new TaskViewDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getTasksByColumn(columnName, sWhere);
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting filtered task list. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }

    /**
     * Deletes a single stored version of the offline task and returns the DAO's result, or false
     * on failure.
     */
    public boolean removeOfflineTask(long taskId, int taskVersion) {
        boolean deleted = false;
        Logger.debug("{} Removing offline task with id: {} and version : {}", TAG, String.valueOf(taskId), String.valueOf(taskVersion));
        OfflineTaskDaoImpl offlineTaskDao = null;
        try {
            offlineTaskDao = new OfflineTaskDaoImpl(context);
            offlineTaskDao.openDatabase();
            deleted = offlineTaskDao.deleteTaskVersion(taskId, taskVersion);
        } catch (Exception e) {
            Logger.error("{} Error occured while removing offline task. Cause {} ", TAG, e.getMessage());
        } finally {
            if (offlineTaskDao != null) {
                offlineTaskDao.closeDatabase();
            }
        }
        return deleted;
    }

    /**
     * Removes every stored offline version for the id, unlike removeOfflineTask, which targets one
     * version.
     */
    public boolean removeOfflineTaskAllVersions(long taskId) {
        boolean deleted = false;
        Logger.debug("{} Removing offline task with id: {} all version", TAG, String.valueOf(taskId));
        OfflineTaskDaoImpl offlineTaskDao = null;
        try {
            offlineTaskDao = new OfflineTaskDaoImpl(context);
            offlineTaskDao.openDatabase();
            deleted = offlineTaskDao.deleteAllTaskVersions(taskId);
        } catch (Exception e) {
            Logger.error("{} Error occured while removing offline task. Cause {} ", TAG, e.getMessage());
        } finally {
            if (offlineTaskDao != null) {
                offlineTaskDao.closeDatabase();
            }
        }
        return deleted;
    }

    /**
     * The id is read for logging before the try, so a null task throws to the caller.
     */
    public boolean removeTask(Task task) {
        boolean deleted = false;
        Logger.debug("{} Removing task with id: {}", TAG, String.valueOf(task.getTaskId()));
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            deleted = taskDao.deleteTask(task);
        } catch (Exception e) {
            Logger.error("{} Error occured while removing task. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return deleted;
    }

    /**
     * Saves a local offline edit. It builds a partial Task from the arguments, fills in the other
     * fields from the stored row for the same id when one exists, and inserts the result through
     * OfflineTaskDaoImpl whatever the state's visibility. The alert steps then run as in
     * updateTaskWithNotes.
     */
    public boolean updateOfflineTaskWithNotes(String taskId, String state, String customFields, String modifiedTimeJson) {
        TaskViewDaoImpl taskDao = null;
        OfflineTaskDaoImpl offlineTaskDao = null;
        boolean result = false;
        try {
            Task offlineTask = new Task();
            offlineTask.setTaskId(Long.parseLong(taskId));
            offlineTask.setState(state);
            if (customFields != null) {
                offlineTask.setTaskCustomFieldsMap(TaskJsonFactory.parseCustomFieldMap(customFields));
            }
            // Here a missing time JSON stamps the current time, so each inserted offline record
            // gets a modified time unless the JSON fails to parse.
            applyModifiedTimeOrNow(offlineTask, modifiedTimeJson);
            taskDao = new TaskViewDaoImpl(context);
            taskDao.openDatabase();
            offlineTaskDao = new OfflineTaskDaoImpl(context);
            offlineTaskDao.openDatabase();
            // The second argument is the id text matched against the "taskid" column; only the
            // first match is used.
            List<Task> taskList = taskDao.getTasksByColumn("taskid", taskId);
            if (taskList != null && taskList.size() > 0) {
                Task task = taskList.get(0);
                // When no stored row matches, the record is inserted with only id, state, custom
                // fields and modified time.
                offlineTask = copyFields(task, offlineTask);
            }
            // The insert goes to the offline store rather than updating the task row, so the row
            // read above stays unchanged.
            result = offlineTaskDao.insertTask(offlineTask);
            if (result) {
                if (!TaskStateFlow.getInstance().isOpen(state)) {
                    CdpMessenger.sendProximityAlertStatusRequest(null, context, Long.parseLong(taskId), "No");
                }
                //remove proximity alerts
                ProximityAlertService pAlertService = new ProximityAlertService(context.getApplicationContext());
                pAlertService.removeTaskAlertIfDisabled(offlineTask);
            }
        } catch (Exception e) {
            Logger.error("{} Error occured while updating task with notes. Cause {} ", TAG, e.getMessage());
        } finally {
            if (offlineTaskDao != null) {
                offlineTaskDao.closeDatabase();
            }
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Returns -1 when the count fails.
     */
    public int getAllTaskCount() {
        int taskCount = -1;
        TaskDaoImpl taskViewDao = null;
        try {
            taskViewDao = new TaskDaoImpl(context);
            taskViewDao.openDatabase();
            taskCount = taskViewDao.getTaskCount();
        } catch (Exception e) {
            Logger.error("{} Error occured while getting all task count. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskViewDao != null) {
                taskViewDao.closeDatabase();
            }
        }
        return taskCount;
    }

    /**
     * Returns JSON with "taskid" (the string as given), "customerId", "latestmodifiedtime" and
     * "oldestmodifiedtime" for the task's customer, or null on any failure.
     */
    public String getCustomerTaskHistory(String taskId) {
        String taskInfo = null;
        Logger.info("Getting Customer Task History using TaskID");
        CustomerRecordDaoImpl customerRecordDao = null;
        TaskDaoImpl taskDao = null;
        try {
            JSONObject customerOverAllDetails = new JSONObject();
            customerRecordDao = new CustomerRecordDaoImpl(context);
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            customerRecordDao.open();
            // The customer id from the task row keys both timestamp queries on the customer-record
            // store.
            int customerId = taskDao.getCustomerId(taskId);
            long latestModifiedTime = customerRecordDao.getMaxModifiedTime(customerId);
            long oldestModifiedTime = customerRecordDao.getMinModifiedTime(customerId);
            customerOverAllDetails.put("taskid", taskId);
            customerOverAllDetails.put("customerId", customerId);
            customerOverAllDetails.put("latestmodifiedtime", latestModifiedTime);
            customerOverAllDetails.put("oldestmodifiedtime", oldestModifiedTime);
            taskInfo = customerOverAllDetails.toString();
        } catch (Exception e) {
            Logger.error("{} Error occured while getting customerID, oldest timestamp and latest timestamp for taskId {}. Cause: {} ", TAG, taskId, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
            if (customerRecordDao != null) {
                customerRecordDao.close();
            }
        }

        return taskInfo;
    }


    /**
     * Same pass-through as getOfflineTasks, but against TaskDaoImpl instead of the view DAO.
     */
    public List<Task> getTaskListByFilter(String columnName, String sWhere) {
        List<Task> list = null;
        TaskDaoImpl taskDao = null;

        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getTasksByColumn(columnName, sWhere);
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting filtered task list. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }

    /**
     * Returns false both when no offline record exists and when the check fails.
     */
    public boolean isTaskOfflineDataPresent(long taskId) {
        boolean isOfflineDataPresent = false;
        Logger.debug("{} isTaskOfflineDataPresent with id: {}", TAG, String.valueOf(taskId));
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            isOfflineDataPresent = taskDao.hasTask(taskId);
        } catch (Exception e) {
            Logger.error("{} Error occured while checking if task has offline data. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return isOfflineDataPresent;
    }

    /**
     * Builds a JSON array of map points: first the entries from getNonUniqueTasks, then the groups
     * with their open-task ids. Returns null on failure.
     */
    public String getAllCustomersLatLong() {
        String jsonString = null;
        TaskDaoImpl taskDao = null;
        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            // This call opens and closes its own TaskDaoImpl while taskDao here stays open, and it
            // returns null when its own query fails.
            List<MultipleTaskAtLocation> sameLatLongList = findMultipleTasksAtSameLocation();
            List<MultipleTaskAtLocation> nonUniqueTaskList = taskDao.getNonUniqueTasks(sameLatLongList);
            List<MultipleTaskAtLocation> locationsList = null;
            // When both lists are null, locationsList stays null, geocodeListToJson throws on it,
            // and the catch leaves jsonString null.
            if (nonUniqueTaskList == null && sameLatLongList == null) {
                locationsList = null;
            } else {
                locationsList = new ArrayList<MultipleTaskAtLocation>();
            }
            if (nonUniqueTaskList != null && locationsList != null) {
                locationsList.addAll(nonUniqueTaskList);
            }
            if (sameLatLongList != null && locationsList != null) {
                locationsList.addAll(sameLatLongList);
            }
            // If either list is present, even an empty result serialises to "[]".
            jsonString = geocodeListToJson(locationsList);
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting lat lng for all tasks from database. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        Logger.debug("getAllCustomersLatLong {} ", jsonString);
        return jsonString;
    }

    /**
     * Always returns a JSON object string: {"lat":…, "lng":…} when a location is found, otherwise
     * "{}" after a bad id, a missing location or a failure.
     */
    public String getLatLongByTaskId(String locationSource, String taskId) {
        TaskDaoImpl taskDao = null;
        JSONObject jsonObject = new JSONObject();

        try {
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            // Long.valueOf throws NumberFormatException for a non-numeric id, which the generic
            // catch handles.
            TaskGeocodeLocation taskLocation = taskDao.getTaskLocation(Long.valueOf(taskId));
            if (taskLocation != null) {
                jsonObject.put("lat", taskLocation.getLatitude());
                jsonObject.put("lng", taskLocation.getLongitude());
            } else {
                Logger.error("Received null location while getting lat lng for single task");
            }
        } catch (JSONException e) {
            Logger.error("JSONException {}", e.getMessage());
        } catch (Exception e) {
            Logger.error("{}  Error occured while getting lat lng for task from database. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        Logger.debug("getLatLongByTaskid {} ", jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Returns false both when the task has no conflict and when the check fails.
     */
    public boolean isTaskInConflictState(long taskId) {
        boolean isTaskInConflictState = false;
        Logger.debug("{} isTaskInConflictState with task id: {}", TAG, String.valueOf(taskId));
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            isTaskInConflictState = taskDao.isTaskInConflict(taskId);
        } catch (Exception e) {
            Logger.error("{} Error occured while checking if task is in conflict state. Cause {} ", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return isTaskInConflictState;
    }

    /**
     * Starts with an empty list, so a failure returns empty rather than null. A null from the DAO
     * is passed through.
     */
    public List<OfflineTask> getOfflineVersions(long taskId) {
        Logger.debug("{} Getting all offline version for task : {}", TAG, String.valueOf(taskId));
        List<OfflineTask> list = new ArrayList<>();
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getAllTaskVersions(taskId);
        } catch (Exception e) {
            Logger.error("{} Error occured while getting offline task", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }

    /**
     * Compares the row read through TaskDaoImpl with the one read through TaskViewDaoImpl for the
     * same id. On failure it returns an empty ChangeSet.
     */
    public ChangeSet findFieldConflicts(long taskId) {
        Logger.debug("{} Finding field level conflicts for task : {}", TAG, String.valueOf(taskId));
        ChangeSet changeSet = new ChangeSet();
        TaskViewDaoImpl taskViewDao = null;
        TaskDaoImpl taskDao = null;
        try {
            taskViewDao = new TaskViewDaoImpl(context);
            taskViewDao.openDatabase();
            Task offlineVersion = taskViewDao.getTaskById(taskId);
            taskDao = new TaskDaoImpl(context);
            taskDao.openDatabase();
            Task serverVersion = taskDao.getTaskById(taskId);
            // Argument order matters: the TaskDaoImpl row goes first and the TaskViewDaoImpl row
            // second.
            changeSet = CustomFieldUtils.buildConflict(serverVersion, offlineVersion);
        } catch (Exception e) {
            Logger.error("{} Error occured while finding field level conflicts in task. Cause : {}", TAG, e.getMessage());
        } finally {
            if (taskViewDao != null) {
                taskViewDao.closeDatabase();
            }
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return changeSet;
    }

    /**
     * Returns the DAO's result for the bulk delete, or false on failure.
     */
    public boolean removeAllConflictedOfflineTasks() {
        boolean deleted = false;
        Logger.debug("{} Removing all conflicted offline tasks", TAG);
        OfflineTaskDaoImpl offlineTaskDao = null;
        try {
            offlineTaskDao = new OfflineTaskDaoImpl(context);
            offlineTaskDao.openDatabase();
            deleted = offlineTaskDao.deleteConflictedTasks();
        } catch (Exception e) {
            Logger.error("{} Error occurred while removing all conflicted offline tasks. Cause: {}", TAG, e.getMessage());
        } finally {
            if (offlineTaskDao != null) {
                offlineTaskDao.closeDatabase();
            }
        }
        return deleted;
    }

    /**
     * Like getOfflineVersions, an exception leaves the initial empty list as the result.
     */
    public List<OfflineTask> getConflictedTasks() {
        Logger.debug("{} Getting all conflicted tasks", TAG);
        List<OfflineTask> list = new ArrayList<>();
        OfflineTaskDaoImpl taskDao = null;
        try {
            taskDao = new OfflineTaskDaoImpl(context);
            taskDao.openDatabase();
            list = taskDao.getConflictedTasks();
        } catch (Exception e) {
            Logger.error("{} Error occured while getting all conflicted tasks", TAG, e.getMessage());
        } finally {
            if (taskDao != null) {
                taskDao.closeDatabase();
            }
        }
        return list;
    }


    /**
     * Returns false both when there are no conflicted records and when the check fails.
     */
    public boolean hasConflictedTasks() {
        boolean isConflict = false;
        Logger.debug("{} Checking if there are conflicted tasks", TAG);
        OfflineTaskDaoImpl offlineTaskDao = null;
        try {
            offlineTaskDao = new OfflineTaskDaoImpl(context);
            offlineTaskDao.openDatabase();
            isConflict = offlineTaskDao.hasConflictedRecords();
        } catch (Exception e) {
            Logger.error("{} Error occured while checking if there are conflicted tasks. Cause : {}", TAG, e.getMessage());
        } finally {
            if (offlineTaskDao != null) {
                offlineTaskDao.closeDatabase();
            }
        }
        return isConflict;
    }
}
