package com.garlarex.location.mwmapplib.tasks;

import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts tasks to and from the JSON used for task lists and custom field maps.
 */
public class TaskJsonFactory {
    private static final String logTag = "TasksResponseFactory ";
    private static final String noneValue = "none";

    /**
     * Every key read with get* is required: one missing or mistyped key makes the whole result
     * null. getString also accepts JSON numbers, so creationtime and modifiedtime may arrive as
     * numbers or numeric strings before being parsed to long.
     */
    public static Task jsonToTask(JSONObject taskObj) {
        Task task = new Task();
        try {
            task.setMdn(taskObj.getString("mdn"));
            task.setTaskId(taskObj.getLong("taskid"));
            task.setState(taskObj.getString("state"));
            task.setTaskSubject(taskObj.getString("tasksubject"));
            task.setDescription(taskObj.getString("taskdescription"));
            task.setCategory(taskObj.getString("category"));
            task.setWorkNature(taskObj.getString("worknature"));
            task.setCustomer(taskObj.getString("customername"));
            task.setCreatedTime(Long.parseLong(taskObj.getString("creationtime")));
            task.setModifiedTime(Long.parseLong(taskObj.getString("modifiedtime")));
            task.setCustomerPhoneNumber(taskObj.getString("customerphonenumber"));
            task.setCustomerPreferredTime(taskObj.getString("customerpreferredtime"));
            task.setCustomerId(taskObj.getLong("customerId"));
            // This "state" is the address state, separate from the task "state" read above.
            JSONObject addressObj = taskObj.getJSONObject("address");
            task.setHouseNo(addressObj.getString("houseno"));
            // The placeholder "none" becomes an empty string for house number, street, locality,
            // city and address state. Country and pin are kept as sent.
            if(isNoneValue(task.getHouseNo())) {
                task.setHouseNo("");
            }
            task.setStreet(addressObj.getString("street"));
            if(isNoneValue(task.getStreet())) {
                task.setStreet("");
            }
            task.setLocality(addressObj.getString("locality"));
            if(isNoneValue(task.getLocality())) {
                task.setLocality("");
            }
            task.setCity(addressObj.getString("city"));
            if(isNoneValue(task.getCity())) {
                task.setCity("");
            }
            task.setAddressState(addressObj.getString("state"));
            if(isNoneValue(task.getAddressState())) {
                task.setAddressState("");
            }
            task.setCountry(addressObj.getString("country"));
            task.setPin(addressObj.getString("pin"));
            task.setLatitude(addressObj.getDouble("latitude"));
            task.setLongitude(addressObj.getDouble("longitude"));
            task.setCustomerAccountNumber(taskObj.getString("accountNumber"));

            // Custom fields are optional; without them the task's map is left unset.
            JSONObject custmoFieldsMap = taskObj.optJSONObject("taskcustomfieldsmap");
            if(custmoFieldsMap != null) {
                HashMap<String, String> cusvalueMap = parseCustomFields(custmoFieldsMap);
                task.setTaskCustomFieldsMap(cusvalueMap);
            }
        } catch (JSONException e) {
            Logger.error("{} Error parsing task json string. Cause: {} ", logTag, e.getMessage());
            task = null;
        }
        return task;
    }

    /**
     * Writes only a subset of fields, with the address flattened. A null task gives null. On a
     * JSONException the keys added so far are still returned.
     */
    public static String taskToJson(Task task) {
        String taskJson = null;
        if(task == null) {
            return taskJson;
        }
        JSONObject taskObj = new JSONObject();
        try {
            taskObj.put("mdn", task.getMdn());
            taskObj.put("taskid", task.getTaskId());
            taskObj.put("customername", task.getCustomer());
            taskObj.put("houseno", task.getHouseNo());
            taskObj.put("street", task.getStreet());
            taskObj.put("locality", task.getLocality());
            taskObj.put("city", task.getCity());
            taskObj.put("addressstate", task.getAddressState());
            taskObj.put("country", task.getCountry());
            taskObj.put("pin", task.getPin());
            taskObj.put("customerpreferredtime", task.getCustomerPreferredTime());
            taskObj.put("tasksubject", task.getTaskSubject());
        } catch (JSONException e) {
            Logger.error("{} Error creating task json string. Cause: {} ", logTag, e.getMessage());
        }
        taskJson = taskObj.toString();
        return taskJson;
    }

    /**
     * Returns null, not "[]", for a null or empty list. A task whose put throws, for example one
     * with a NaN or infinite latitude, is left out and the rest are kept. The keys differ from
     * those jsonToTask reads (customerID, modificationtime, customeraccountid, flat address), so
     * this output can't be read back by jsonToTask.
     */
    public static String tasksToJson(List<Task> taskList) {
        String taskListJson = null;

        if(taskList != null && taskList.size() > 0) {
            JSONArray taskArray = new JSONArray();
            for(int i = 0; i < taskList.size(); i++) {
                JSONObject taskObj = new JSONObject();
                try {
                    Task temp = taskList.get(i);
                    taskObj.put("mdn", temp.getMdn());
                    taskObj.put("taskid", temp.getTaskId());
                    taskObj.put("state", temp.getState());
                    taskObj.put("tasksubject", temp.getTaskSubject());
                    taskObj.put("taskdescription", temp.getDescription());
                    taskObj.put("category", temp.getCategory());
                    taskObj.put("worknature", temp.getWorkNature());
                    taskObj.put("customername", temp.getCustomer());
                    taskObj.put("customerID", temp.getCustomerId());
                    taskObj.put("creationtime", temp.getCreatedTime());
                    taskObj.put("modificationtime", temp.getModifiedTime());
                    taskObj.put("houseno", temp.getHouseNo());
                    taskObj.put("street", temp.getStreet());
                    taskObj.put("locality", temp.getLocality());
                    taskObj.put("city", temp.getCity());
                    taskObj.put("addressstate", temp.getAddressState());
                    taskObj.put("country", temp.getCountry());
                    taskObj.put("pin", temp.getPin());
                    taskObj.put("customerphonenumber", temp.getCustomerPhoneNumber());
                    taskObj.put("customerpreferredtime", temp.getCustomerPreferredTime());
                    taskObj.put("latitude", temp.getLatitude());
                    taskObj.put("longitude", temp.getLongitude());
                    taskObj.put("customeraccountid", temp.getCustomerAccountNumber());
                    // The custom field map is omitted when it is null or empty.
                    if(temp.getTaskCustomFieldsMap() != null && temp.getTaskCustomFieldsMap().size() > 0) {
                        JSONObject customerFields = customFieldsToJson(temp.getTaskCustomFieldsMap());
                        taskObj.put("taskcustomfieldsmap", customerFields);
                    }
                    // "distance" is always present, as "" when unknown.
                    if(temp.getDistance() != null) {
                        taskObj.put("distance", temp.getDistance());
                    } else {
                        taskObj.put("distance", "");
                    }
                    taskArray.put(taskObj);
                } catch (JSONException e) {
                    Logger.error("{} Error creating task json string. Cause: {} ", logTag, e.getMessage());
                }
            }
            taskListJson = taskArray.toString();
        }
        return taskListJson;
    }

    /**
     * Never returns null. A task that jsonToTask rejects is logged and skipped. An invalid array
     * or a non-object element stops parsing and returns the tasks read before it.
     */
    public static List<Task> parseTaskList(String jsonString) {
        List<Task> taskList = new ArrayList<Task>();
        JSONObject taskObj;
        Task task;
        try {
            JSONArray tasks = new JSONArray(jsonString);
            for(int i = 0; i < tasks.length(); i++) {
                taskObj = tasks.getJSONObject(i);
                task = jsonToTask(taskObj);
                if(task != null) {
                    taskList.add(task);
                } else {
                    Logger.error("{} Error parsing task json string. JSON Object: {} ", logTag, taskObj.toString());
                }
            }
        } catch (JSONException e) {
            Logger.verbose("{} Error parsing task json string. Cause: {} ", logTag, e.getMessage());
        }
        return taskList;
    }

    private static JSONObject customFieldsToJson(HashMap<String, String> cusvalueMap) throws JSONException {
        JSONObject customFields = new JSONObject();
        Iterator itr = cusvalueMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String,String> item = (Map.Entry)itr.next();
            customFields.put(item.getKey(), item.getValue());
        }
        return customFields;
    }

    /**
     * Returns null for invalid JSON or for a task missing a required key.
     */
    public static Task jsonStringToTask(String jsonString) {
        JSONObject jsonObject;
        Task task = null;
        try {
            jsonObject = new JSONObject(jsonString);
            task = jsonToTask(jsonObject);
        } catch (JSONException e) {
            Logger.verbose("{} Error parsing task json string. Cause: {} ", logTag, e.getMessage());
        }
        return task;
    }

    /**
     * Same layout as tasksToJson, plus "syncstate".
     */
    public static String syncedTasksToJson(List<OfflineTask> offTaskList) {
        String taskListJson = null;

        if(offTaskList != null && offTaskList.size() > 0) {
            JSONArray taskArray = new JSONArray();
            for(int i = 0; i < offTaskList.size(); i++) {
                JSONObject taskObj = new JSONObject();
                try {
                    OfflineTask temp = offTaskList.get(i);
                    taskObj.put("mdn", temp.getMdn());
                    taskObj.put("taskid", temp.getTaskId());
                    taskObj.put("state", temp.getState());
                    taskObj.put("tasksubject", temp.getTaskSubject());
                    taskObj.put("taskdescription", temp.getDescription());
                    taskObj.put("category", temp.getCategory());
                    taskObj.put("worknature", temp.getWorkNature());
                    taskObj.put("customername", temp.getCustomer());
                    taskObj.put("customerID", temp.getCustomerId());
                    taskObj.put("creationtime", temp.getCreatedTime());
                    taskObj.put("modificationtime", temp.getModifiedTime());
                    taskObj.put("houseno", temp.getHouseNo());
                    taskObj.put("street", temp.getStreet());
                    taskObj.put("locality", temp.getLocality());
                    taskObj.put("city", temp.getCity());
                    taskObj.put("addressstate", temp.getAddressState());
                    taskObj.put("country", temp.getCountry());
                    taskObj.put("pin", temp.getPin());
                    taskObj.put("customerphonenumber", temp.getCustomerPhoneNumber());
                    taskObj.put("customerpreferredtime", temp.getCustomerPreferredTime());
                    taskObj.put("latitude", temp.getLatitude());
                    taskObj.put("longitude", temp.getLongitude());
                    taskObj.put("customeraccountid", temp.getCustomerAccountNumber());
                    if(temp.getTaskCustomFieldsMap() != null && temp.getTaskCustomFieldsMap().size() > 0) {
                        JSONObject customerFields = customFieldsToJson(temp.getTaskCustomFieldsMap());
                        taskObj.put("taskcustomfieldsmap", customerFields);
                    }
                    if(temp.getDistance() != null) {
                        taskObj.put("distance", temp.getDistance());
                    } else {
                        taskObj.put("distance", "");
                    }
                    taskObj.put("syncstate", temp.getSyncState());
                    taskArray.put(taskObj);
                } catch (JSONException e) {
                    Logger.error("{} Error creating task json string. Cause: {} ", logTag, e.getMessage());
                }
            }
            taskListJson = taskArray.toString();
        }
        return taskListJson;
    }

    /**
     * A value that getString rejects aborts the whole map with a JSONException.
     */
    private static HashMap<String, String> parseCustomFields(JSONObject custfields) throws JSONException {
        Iterator<String> keys = custfields.keys();
        HashMap<String, String> cusvalueMap = new HashMap<String, String>();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = custfields.getString(key);
            cusvalueMap.put(key, value);
        }
        return cusvalueMap;
    }

    /**
     * Unlike the other parsers here, errors are thrown to the caller instead of being logged.
     */
    public static HashMap<String, String> parseCustomFieldMap(String jsonFields) throws JSONException {
        HashMap<String, String> cusvalueMap;
        JSONObject custfields = new JSONObject(jsonFields);
        cusvalueMap = parseCustomFields(custfields);
        return cusvalueMap;
    }

    /**
     * Only a non-empty value equal to "none" in any letter case matches: "None" and "NONE" match,
     * "" does not.
     */
    private static boolean isNoneValue(String value) {
        return AppHelper.isEmptyString(value) ? false : (value.equalsIgnoreCase(noneValue) ? true : false);
    }
}
