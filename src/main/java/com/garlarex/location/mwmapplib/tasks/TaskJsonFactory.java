/*
 * Converts between the task JSON read from input and Task objects, and serializes Task and
 * OfflineTask lists for output. jsonToTask is the single reader; parseTaskList and
 * jsonStringToTask wrap it for arrays and single strings, and parseCustomFields turns the optional
 * custom-field object into a string map. The writers emit flat objects whose keys differ from
 * those jsonToTask expects, so jsonToTask cannot read their output back. Errors are logged and
 * turned into null or partial results rather than thrown, except in parseCustomFieldMap.
 */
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

public class TaskJsonFactory {
    private static final String logTag = "TasksResponseFactory ";
    private static final String noneValue = "none";

    /**
     * Every key read with a get method is required. If any is missing or of the wrong type, the
     * JSONException is logged and null is returned, so callers must check for null. Only the
     * custom-field map is optional.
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
            // creationtime and modifiedtime arrive as strings of digits and are converted to long
            // with Long.parseLong.
            task.setCreatedTime(Long.parseLong(taskObj.getString("creationtime")));
            task.setModifiedTime(Long.parseLong(taskObj.getString("modifiedtime")));
            task.setCustomerPhoneNumber(taskObj.getString("customerphonenumber"));
            task.setCustomerPreferredTime(taskObj.getString("customerpreferredtime"));
            task.setCustomerId(taskObj.getLong("customerId"));
            // Address parts come from a nested address object. A placeholder "none", in any letter
            // case, in house number, street, locality, city or state is replaced with an empty
            // string, while country and pin are kept as sent.
            JSONObject addressObj = taskObj.getJSONObject("address");
            task.setHouseNo(addressObj.getString("houseno"));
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

            // optJSONObject gives null when the key is absent or not an object. That leaves the
            // task's map unset instead of failing the parse.
            JSONObject customFieldsObj = taskObj.optJSONObject("taskcustomfieldsmap");
            if(customFieldsObj != null) {
                task.setTaskCustomFieldsMap(parseCustomFields(customFieldsObj));
            }
        } catch (JSONException e) {
            Logger.error("{} Error parsing task json string. Cause: {} ", logTag, e.getMessage());
            task = null;
        }
        return task;
    }

    /**
     * Writes only a summary subset of fields, with the address flattened and the state under
     * addressstate. Returns null for a null task, and a JSONException leaves only the fields put
     * before it.
     */
    public static String taskToJson(Task task) {
        if(task == null) {
            return null;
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
        return taskObj.toString();
    }

    /**
     * Returns null, not "[]", for a null or empty list. A task whose fields fail to serialize is
     * logged and left out, while the others are still written. Unlike jsonToTask's input, the
     * address is flat and the keys customerID, modificationtime and customeraccountid are used.
     */
    public static String tasksToJson(List<Task> taskList) {
        String taskListJson = null;

        if(taskList != null && taskList.size() > 0) {
            JSONArray taskArray = new JSONArray();
            for(int i = 0; i < taskList.size(); i++) {
                JSONObject taskObj = new JSONObject();
                try {
                    Task task = taskList.get(i);
                    taskObj.put("mdn", task.getMdn());
                    taskObj.put("taskid", task.getTaskId());
                    taskObj.put("state", task.getState());
                    taskObj.put("tasksubject", task.getTaskSubject());
                    taskObj.put("taskdescription", task.getDescription());
                    taskObj.put("category", task.getCategory());
                    taskObj.put("worknature", task.getWorkNature());
                    taskObj.put("customername", task.getCustomer());
                    taskObj.put("customerID", task.getCustomerId());
                    taskObj.put("creationtime", task.getCreatedTime());
                    taskObj.put("modificationtime", task.getModifiedTime());
                    taskObj.put("houseno", task.getHouseNo());
                    taskObj.put("street", task.getStreet());
                    taskObj.put("locality", task.getLocality());
                    taskObj.put("city", task.getCity());
                    taskObj.put("addressstate", task.getAddressState());
                    taskObj.put("country", task.getCountry());
                    taskObj.put("pin", task.getPin());
                    taskObj.put("customerphonenumber", task.getCustomerPhoneNumber());
                    taskObj.put("customerpreferredtime", task.getCustomerPreferredTime());
                    taskObj.put("latitude", task.getLatitude());
                    taskObj.put("longitude", task.getLongitude());
                    taskObj.put("customeraccountid", task.getCustomerAccountNumber());
                    // The custom-field map is written as a nested object only when it has entries.
                    // distance is always present, as an empty string when unknown.
                    if(task.getTaskCustomFieldsMap() != null && task.getTaskCustomFieldsMap().size() > 0) {
                        taskObj.put("taskcustomfieldsmap", customFieldsToJson(task.getTaskCustomFieldsMap()));
                    }
                    if(task.getDistance() != null) {
                        taskObj.put("distance", task.getDistance());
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
     * Tasks that jsonToTask rejects are logged and skipped. If the string is not a JSON array the
     * result is empty. If an element is not an object, parsing stops there and the tasks collected
     * so far are returned.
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

    /**
     * Copies every map entry into a JSON object; org.json put drops a key whose value is null.
     */
    private static JSONObject customFieldsToJson(HashMap<String, String> customFieldsMap) throws JSONException {
        JSONObject customFields = new JSONObject();
        Iterator<Map.Entry<String, String>> itr = customFieldsMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String,String> item = itr.next();
            customFields.put(item.getKey(), item.getValue());
        }
        return customFields;
    }

    /**
     * Returns null when the string is not a JSON object or jsonToTask rejects it. The parse error
     * is logged at verbose level only.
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
     * Uses the same layout and empty-list rule as tasksToJson, with the task's syncstate added to
     * each object. Keep the keys of the two writers in step when changing either.
     */
    public static String syncedTasksToJson(List<OfflineTask> offTaskList) {
        String taskListJson = null;

        if(offTaskList != null && offTaskList.size() > 0) {
            JSONArray taskArray = new JSONArray();
            for(int i = 0; i < offTaskList.size(); i++) {
                JSONObject taskObj = new JSONObject();
                try {
                    OfflineTask task = offTaskList.get(i);
                    taskObj.put("mdn", task.getMdn());
                    taskObj.put("taskid", task.getTaskId());
                    taskObj.put("state", task.getState());
                    taskObj.put("tasksubject", task.getTaskSubject());
                    taskObj.put("taskdescription", task.getDescription());
                    taskObj.put("category", task.getCategory());
                    taskObj.put("worknature", task.getWorkNature());
                    taskObj.put("customername", task.getCustomer());
                    taskObj.put("customerID", task.getCustomerId());
                    taskObj.put("creationtime", task.getCreatedTime());
                    taskObj.put("modificationtime", task.getModifiedTime());
                    taskObj.put("houseno", task.getHouseNo());
                    taskObj.put("street", task.getStreet());
                    taskObj.put("locality", task.getLocality());
                    taskObj.put("city", task.getCity());
                    taskObj.put("addressstate", task.getAddressState());
                    taskObj.put("country", task.getCountry());
                    taskObj.put("pin", task.getPin());
                    taskObj.put("customerphonenumber", task.getCustomerPhoneNumber());
                    taskObj.put("customerpreferredtime", task.getCustomerPreferredTime());
                    taskObj.put("latitude", task.getLatitude());
                    taskObj.put("longitude", task.getLongitude());
                    taskObj.put("customeraccountid", task.getCustomerAccountNumber());
                    if(task.getTaskCustomFieldsMap() != null && task.getTaskCustomFieldsMap().size() > 0) {
                        taskObj.put("taskcustomfieldsmap", customFieldsToJson(task.getTaskCustomFieldsMap()));
                    }
                    if(task.getDistance() != null) {
                        taskObj.put("distance", task.getDistance());
                    } else {
                        taskObj.put("distance", "");
                    }
                    taskObj.put("syncstate", task.getSyncState());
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
     * Reads each value with getString into a new map keyed by custom-field id. A JSONException
     * from any value propagates to the caller.
     */
    private static HashMap<String, String> parseCustomFields(JSONObject customFieldsObj) throws JSONException {
        Iterator<String> keys = customFieldsObj.keys();
        HashMap<String, String> customFieldsMap = new HashMap<String, String>();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = customFieldsObj.getString(key);
            customFieldsMap.put(key, value);
        }
        return customFieldsMap;
    }

    /**
     * Throws JSONException for text that is not a JSON object, leaving error handling to the
     * caller, unlike the other parsers here.
     */
    public static HashMap<String, String> parseCustomFieldMap(String jsonFields) throws JSONException {
        return parseCustomFields(new JSONObject(jsonFields));
    }

    /**
     * True only for a non-empty value equal to "none" ignoring case, such as "None" or "NONE". An
     * empty value is left as it is.
     */
    private static boolean isNoneValue(String value) {
        return !AppHelper.isEmptyString(value) && value.equalsIgnoreCase(noneValue);
    }
}
