/*
 * A lazily built singleton that reads the state-flow JSON array from AppPreferences. It answers
 * whether tasks in a named state are visible or open, which states are open, and what a state's
 * display name is. getInstance builds a fresh instance while loaded is false. That happens after
 * reset(), and also when the stored configuration is empty or fails to parse, so such calls read
 * the preferences again each time. All lookups match state names exactly and case-sensitively.
 */
package com.garlarex.location.mwmapplib.taskstate;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskStateFlow {
    private static final String TAG = "TaskStateFlow ";
    private static final String YES = "Yes";
    private static final String CLEAR= "Clear";
    private Set<String> visibleTaskNames = new TreeSet<>();
    private Set<String> openTaskNames = new TreeSet<>();
     /**
      * A duplicate state name replaces the earlier entry here, while the visible and open sets
      * keep any flag the earlier entry added.
      */
     private HashMap<String, TaskState> stateMap = new HashMap<>();
    private static TaskStateFlow instance;
    /**
     * Static, and set true only after the whole array parses.
     */
    private static boolean loaded;

    private TaskStateFlow() {

        loadStates();
    }

    // clears the loaded flag
    public static synchronized void reset(){
        loaded = false;
    }

    public static TaskStateFlow getInstance() {

        // The unlocked check skips locking once a loaded instance exists; the second check inside
        // the lock keeps two threads from both rebuilding.
        if ((null == instance) || (!loaded)) {
            synchronized (TaskStateFlow.class) {
                // A new instance, which reads the configuration again, is built when none exists
                // yet or after reset.
                if ((null == instance) || (!loaded)) {
                    instance = new TaskStateFlow();
                }
            }
        }

        return instance;

    }

    /**
     * Each entry needs name, taskWithThisStateVisible, taskWithThisStateOpen and
     * deviceUX.displayName. The flags count as set when they equal "Yes" in any case. For example,
     * an entry named Started with visible "yes", open "No" and display name "In progress" makes
     * isVisible true, isOpen false and getDisplayName return "In progress". A missing key throws,
     * which leaves loaded false.
     */
    private void loadStates() {

        String taskStateText = AppPreferences.getInstance().getStateFlowConfiguration();
        if (null != taskStateText && !"".equals(taskStateText)) {
            try {
                JSONArray taskStateArray = new JSONArray(taskStateText);
                for (int i = 0; i < taskStateArray.length(); i++) {
                    TaskState state = new TaskState();
                    JSONObject stateObject = taskStateArray.getJSONObject(i);
                    String stateName = stateObject.getString("name");
                    state.setName(stateName);
                    String visible = stateObject.getString("taskWithThisStateVisible");
                    if (YES.equalsIgnoreCase(visible)) {
                        visibleTaskNames.add(stateName);
                        state.setVisible(true);
                    }
                    String open = stateObject.getString("taskWithThisStateOpen");
                    if (YES.equalsIgnoreCase(open)) {
                        openTaskNames.add(stateName);
                        state.setOpen(true);
                    }

                    String displayName = stateObject.getJSONObject("deviceUX").getString("displayName");
                    DeviceUx deviceUx = new DeviceUx();
                    deviceUx.setDisplayName(displayName);

                    state.setDeviceUx(deviceUx);

                    stateMap.put(stateName, state);

                }
                loaded = true;

            } catch (JSONException e) {
                Logger.error("{} Error loading task state flow configuration. Cause:{}", TAG, e.getMessage());
            }
        }
    }


    public boolean isOpen(String statusName) {
        return openTaskNames.contains(statusName);
    }

    public boolean isVisible(String statusName) {
        return visibleTaskNames.contains(statusName);
    }

    /**
     * Compares against the fixed name "Clear" exactly, without consulting the configuration.
     */
    public boolean isClear(String statusName) {
        return CLEAR.equals(statusName);
    }

    /**
     * The TreeSet returns the open state names in sorted order, or an empty array when none are
     * open.
     */
    public String[] getOpenTaskNames() {
        return openTaskNames.size() > 0 ? openTaskNames.toArray(new String[openTaskNames.size()]) : new String[0];
    }

    public String getDisplayName(String statusName) {
        TaskState state = stateMap.get(statusName);
        // An unknown or null state name yields "UndefinedState".
        return state != null ? state.getDeviceUx().getDisplayName() : "UndefinedState";
    }

}
