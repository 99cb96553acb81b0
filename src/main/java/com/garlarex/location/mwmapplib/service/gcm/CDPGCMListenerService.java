/*
 * Receives push messages from Google Cloud Messaging, checks that each one is meant for the user
 * currently active on this device, and dispatches it by its command type. Depending on the type,
 * the message stores a task or comment, stops tracking, checks the user out, or starts the
 * location and device status services. Each handler tells the user through a system notification
 * and tells the web UI through a local broadcast with action "invoke_script" that carries a
 * payload and an event name. Task notifications share static state across calls to detect bursts
 * of rapid updates and collapse them into dashboard events. Every entry callback initialises
 * AppPreferences before any handler reads it through getInstance.
 */
package com.garlarex.location.mwmapplib.service.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.cdp.CdpRequestType;
import com.garlarex.location.mwmapplib.comments.db.TaskCommentsDaoImpl;
import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.model.TasksCommentsUtil;
import com.garlarex.location.mwmapplib.devicestatus.BatteryStatusService;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.location.LocationServiceController;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertService;
import com.garlarex.location.mwmapplib.service.location.LocationService;
import com.garlarex.location.mwmapplib.tasks.TaskJsonFactory;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.comments.TaskService;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles downstream messages received from the GCM server.
 */

public class CDPGCMListenerService extends GcmListenerService {

    private static final String TAG = "CDPGCMListenerService";

    /**
     * Called when the GCM server has dropped pending messages for this device; the user is only
     * told through an info notification whose text is read from preferences, and nothing is
     * re-fetched here.
     */
    @Override
    public void onDeletedMessages() {

        Context context = getApplicationContext();
        if (context != null) {
            // The notification text comes from AppPreferences, so nothing is shown when init
            // returns false.
            if (AppPreferences.init(context)) {
                Logger.markHeaderPending();
                Logger.info("{} Received deleted messages notification.", TAG);
                AppHelper.showInfoNotification(context,
                        AppPreferences.getInstance().getStringPref(MessageKey.GCM_DELETE_MESSAGES.getValue()),
                        context.getResources().getString(R.string.app_name));
            }
        } else {
            Log.e(TAG, "Context is null. Ignoring delete message");
        }
    }

    /**
     * Upstream send results are only logged; no state changes on success or error.
     */
    @Override
    public void onMessageSent(final String msgId) {
        Logger.info("{} MessageID: {} successfully sent to the GCM server ", TAG, msgId);
    }

    @Override
    public void onSendError(final String msgId, final String error) {
        Logger.info("{} Received error: {} error Id :{} ", TAG, error, msgId);
    }

    /**
     * Entry point for every downstream message; the sender id in from is not used, and the bundle
     * is handed on only after preferences initialise successfully.
     */
    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        Context context = getApplicationContext();
        if (context != null) {
            if (AppPreferences.init(context.getApplicationContext())) {
                Logger.markHeaderPending();
                Logger.info(TAG, "Received message with bundle: " + data);
                handleCdpMessage(context, data);
            }
        } else {
            Logger.error(TAG, "Context is null. Ignoring delete message");
        }
    }

    /**
     * Method to Decode the Response received from CDP(Middleware) and call
     * respective function to handle response got for particular command type. 
     * <br/>
     * Command types are as follows:
     * <ol>
     * <li>TASK_NOTIFICATION_REQUEST</li>
     * <li>RESOURCE_DELETED_NOTIFICATION</li>
     * <li>RESOURCE_INACTIVE_NOTIFICATION</li>
     * <li>MULTIPLE_CHECKIN_NOTIFICATION</li>
     * <li>TASK_COMMENT_NOTIFICATION</li>
     * <li>WAKEUP_NOTIFICATION</li>
     * </ol>
     * 
     * @param context Context of the application service being run.
     * @param data Bundle of the string that contains response info from cdp
     */
    private void handleCdpMessage(Context context, Bundle data) {
        if (data != null) {
            // The payload is expected as a JSON string under the "message" key, shaped like
            // {"resourceDevices":{"resource":{"enterprisecode":..,"userid":..}},"commandtype":..,"data":..}.
            String message = data.getString("message");
            Logger.info("Received CDP message  received: {} ", message);
            // Declared outside the try so the finally block can tell whether the root JSON itself
            // failed to parse.
            JSONObject jsonRootObj = null;
            try {
                jsonRootObj = new JSONObject(message);
                // getJSONObject and getString throw JSONException when a key is missing or has the
                // wrong type, so a message lacking any of these fields ends in the JSONException
                // catch below.
                JSONObject resourceDevices = jsonRootObj.getJSONObject("resourceDevices");
                if (resourceDevices != null) {
                    JSONObject resource = resourceDevices.getJSONObject("resource");
                    if (resource != null) {
                        String resourcesInfo = resource.getString("enterprisecode");
                        String userId = resource.getString("userid");

                        // Messages addressed to a different enterprise code and user id pair than
                        // the active one, for example an earlier user of this device, are logged
                        // and dropped.
                        boolean userActiveInInstance = AppPreferences.getInstance().matchesActiveUser(resourcesInfo, userId);
                        if (userActiveInInstance) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CdpRequestType constant; the generic catch logs it, so unknown
                            // commands are ignored.
                            CdpRequestType commandType = CdpRequestType.valueOf(jsonRootObj.getString("commandtype"));
                            String taskMessage = "";
                            if (CdpRequestType.TASK_NOTIFICATION_REQUEST == commandType) {
                                // For task and comment commands, "data" holds a nested JSON string
                                // that is passed on to the handler unparsed.
                                taskMessage = jsonRootObj.getString("data");
                                handleTaskNotification(context, taskMessage);
                            } else if (CdpRequestType.RESOURCE_DELETED_NOTIFICATION == commandType) {
                                handleResourceDeleted(context);
                            } else if (CdpRequestType.RESOURCE_INACTIVE_NOTIFICATION == commandType) {
                                handleResourceInactive(context);
                            } else if (CdpRequestType.MULTIPLE_CHECKIN_NOTIFICATION == commandType) {
                                handleMultipleCheckin(context);
                            } else if (CdpRequestType.TASK_COMMENT_NOTIFICATION == commandType) {
                                taskMessage = jsonRootObj.getString("data");
                                handleTaskComment(context, taskMessage);
                            } else if (CdpRequestType.WAKEUP_NOTIFICATION == commandType) {
                                // A wakeup posts a notification and then starts both the location
                                // service and the battery status service with their start actions,
                                // flagged as started from the background.
                                AppHelper.postNotification(context, "WAKEUP", "HIGH PRIORITY MESSAGE", 0);
                                Intent serviceIntent = new Intent(context, LocationService.class);
                                serviceIntent.setAction("START_LOCATION_SERVICE");
                                serviceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                context.startService(serviceIntent);

                                Intent batteryIntent = new Intent(context, BatteryStatusService.class);
                                batteryIntent.setAction("START_DEVICE_STATUS_SERVICE");
                                batteryIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                context.startService(batteryIntent);                        
                            }
                        } else {
                            Logger.info("Recieved notification for old logged in user.");
                        }
                    } else {
                        Logger.info("Recieved notification with no resource information.");
                    }
                } else {
                    Logger.info("Recieved notification with no resourceDevice information.");
                }
            } catch (JSONException ex) {
                Logger.error("{} Error occured while parsing message from GCM. Cause: {} ", TAG, ex.getMessage());
            } catch (Exception e) {
                Logger.error("{} Error occured while handling notification. Cause: {} ", TAG, e.getMessage());
            } finally {
                // The finally block runs on success and failure alike, and jsonRootObj stays null
                // only when the root string could not be parsed.
                if (jsonRootObj == null) {
                    Logger.error("Error parsing message from CDP!");
                }
            }
        } else {
            Logger.info("Found null bundle from GCM!");

        }
    }

    /**
     * Method to handle TaskNotification recieved from cdp. Stores task in db and
     * notifies the web UI.
     * 
     * @param context Context of the application service being run.
     * @param json Task JSON received from cdp
     */
    @SuppressLint("DefaultLocale")
    private void handleTaskNotification(Context context, String json) {
        // Opened only for tasks without offline data and closed in the finally block on every path
        // that opened it.
        TaskDaoImpl dbaccess = null;
        String msg = "";
        // Default web UI event name; a cleared task switches it to "TaskClearedEvent".
        String taskReceivedEvent = "TaskNotificationEvent";
        boolean isNotification = false;
        boolean processBulkTaskDashboardEvent = false;

        try {
            // Starts from the user's notification preference; a cleared task forces it to true so
            // clears are always shown.
            isNotification = AppPreferences.getInstance().isTaskNotification();
            Task task = TaskJsonFactory.jsonStringToTask(json);
            // skip tasks that are already stored offline
            if (!isTaskStored(task.getTaskId())) {
                dbaccess = new TaskDaoImpl(this.getApplicationContext());
                dbaccess.openDatabase();
                String state = task.getState();
                long taskId = task.getTaskId();

                // Cleared only when the incoming copy is older than the stored one.
                boolean processProximityAlert = true;

                // A task in a state TaskStateFlow marks as not visible is deleted locally, and the
                // message is chosen between the cleared and the deleted text.
                if (!TaskStateFlow.getInstance().isVisible(task.getState())) {
                    // Resetting the counter means the next visible update inside the burst window
                    // counts from 1 again; deleted tasks never take the bulk path.
                    bulkCounter = 0;

                    dbaccess.deleteTask(task);
                    if (TaskStateFlow.getInstance().isClear(task.getState())) {
                        // MessageFormat fills the first placeholder of the stored pattern with the
                        // task id.
                        msg = MessageFormat.format(AppPreferences.getInstance()
                                .getStringPref(MessageKey.TASK_IS_CLEARED.getValue()), Long.valueOf(taskId));
                        taskReceivedEvent = "TaskClearedEvent";
                        isNotification = true;
                    } else {
                        msg = MessageFormat.format(AppPreferences.getInstance()
                                .getStringPref(MessageKey.TASK_IS_DELETED.getValue()), Long.valueOf(taskId));
                    }
                } else {
                    Task existingTask = dbaccess.getTaskById(taskId);
                    // A state without a display name gets the generic updated message and sets the
                    // notification flag instead of the state change text.
                    String stateName = TaskStateFlow.getInstance().getDisplayName(state);

                    if (stateName != null) {
                        msg = MessageFormat
                                .format(AppPreferences.getInstance().getStringPref(MessageKey.TASK_STATE_CHANGE.getValue()), Long.valueOf(taskId), stateName.toLowerCase());
                    } else {
                        msg = formatTaskMessage(taskId, MessageKey.TASK_UPDATED);
                        AppPreferences.getInstance().setNotificationFlag(true);
                    }

                    if (existingTask == null) {
                        dbaccess.insertTask(task);
                    } else {
                        // An equal or newer modified time overwrites the stored task; an older
                        // copy leaves the database untouched and skips the proximity alert, but is
                        // still notified and broadcast with the incoming JSON.
                        if (task.getModifiedTime() >= existingTask.getModifiedTime()) {
                            dbaccess.updateTask(task);
                        } else {
                            processProximityAlert = false;
                        }

                        // When the state matches the stored one, the update is not a state change,
                        // so the state change message is replaced by the updated message.
                        if (task.getState() != null && task.getState().equals(existingTask.getState())) {
                            msg = formatTaskMessage(taskId, MessageKey.TASK_UPDATED);
                            AppPreferences.getInstance().setNotificationFlag(true);
                        }
                    }

                    // Check notification for bulk task assignment
                    synchronized(this) {
                        // The window is measured from the previous update, not the first; updates
                        // at 0, 0.5, 1.0, 1.5, 2.0 and 2.5 seconds give counts 1 to 6, and the
                        // sixth exceeds 5 and takes the bulk path, while a gap over 2 seconds
                        // restarts at 1.
                        if (System.currentTimeMillis() - lastNotificationTime.getTime() > BULK_WINDOW_MS) {
                            lastNotificationTime.setTime(System.currentTimeMillis());
                            bulkCounter = 1;
                        } else {
                            lastNotificationTime.setTime(System.currentTimeMillis());
                            CDPGCMListenerService.bulkCounter++;
                            if (CDPGCMListenerService.bulkCounter > MAX_BULK_NOTIFICATIONS) {
                                processBulkTaskDashboardEvent = true;
                            }
                        }
                    }
                }

                // Runs for deleted and cleared tasks as well as stored ones; it is skipped only
                // when an older copy arrived.
                if (processProximityAlert) {
                    ProximityAlertService proximityAlertService = new ProximityAlertService(getApplicationContext());
                    proximityAlertService.addTaskAlert(task);
                }

                // Normal path: one notification, if enabled, and one broadcast carrying the full
                // task JSON.
                if (!processBulkTaskDashboardEvent) {
                    if (isNotification) {
                        AppHelper.showDefaultNotification(context, msg, task.getCustomer(), task.getTaskSubject());
                    }

                    // Updates webui
                    broadcastTaskEvent(context, json, taskReceivedEvent);
                    Logger.debug("Sending notification broadcast to view");
                } else {
                    // Bulk path: one alert notification, the task JSON sent to the dashboard event
                    // only, and a payload-less tasklist refresh.
                    Logger.debug("Bulk task assignment. Sending notification to dashboard page and only first 5 notifications to tasklist page");
                    if(isNotification) {
                        AppHelper.showAlertNotification(context, 
                                                        AppHelper.getConfigValue(MessageKey.BULK_TASK_UPDATED), 
                                                        AppHelper.getConfigValue(MessageKey.REFRESH_TASKS_FROM_TASKLIST_PAGE));
                    }

                    // Updates webui on dashboard
                    broadcastTaskEvent(context, json, "BulkTaskNotificationEventToDashboard");

                    // Limits the tasklist refresh to once per 15 seconds; bursts reaching the bulk
                    // path at 0 s and 10 s trigger one refresh, and another at 16 s triggers a
                    // second.
                    if (System.currentTimeMillis() - lastTasklistRefreshTime.getTime() > 15000) {
                        lastTasklistRefreshTime.setTime(System.currentTimeMillis());
                        // Updates tasklist
                        broadcastTaskEvent(context, "", "BulkTaskNotificationEventToTasklist");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("{} Error occured while handling tasks notification. Cause: {} ", TAG, e.getMessage());
        } finally {
            // Null when the task was skipped or the exception was thrown before the DAO was
            // created.
            if (dbaccess != null) {
                dbaccess.closeDatabase();
            }
        }
    }

    /**
     * Number of visible task updates in the current burst; static, so it is shared by every
     * instance of this service in the process.
     */
    private static volatile int bulkCounter = 0;
    /**
     * Time of the latest visible task update; starting at the epoch makes the first update always
     * open a new window.
     */
    private static Date lastNotificationTime = new Date(0);
    /**
     * Time of the last bulk tasklist refresh broadcast, starting at the epoch so the first bulk
     * burst always refreshes.
     */
    private static Date lastTasklistRefreshTime = new Date(0);
    private static final long BULK_WINDOW_MS = 2000;
    private static final int MAX_BULK_NOTIFICATIONS = 5;
    private static final long BULK_TASKLIST_INTERVAL_MS = 15000;

    /**
     * Formats the message for the given key with the task id and, as a side effect, records that
     * id in preferences; both the task and the comment handlers rely on this.
     */
    private String formatTaskMessage(long taskId, MessageKey messageKey) {
        String taskMessage = MessageFormat.format(AppPreferences.getInstance().getStringPref(messageKey.getValue()),
                                Long.valueOf(taskId));
        AppPreferences.getInstance().setTaskId(String.valueOf(taskId));
        return taskMessage;
    }

    /**
     * API to broacast notification received from CDP to Dashboard page.
     * 
     * @param context Context of the application service being run.
     * @param message Message Info to be sent to Dashboard page.
     * @param event TaskNotification event name.
     */
    private static void broadcastTaskEvent(Context context, String message, String event) {
        // The broadcast is local to the process; receivers registered for "invoke_script" read the
        // payload and event name from the two extras.
        Logger.info("Sending task notification:{} to webui...", event);
        Intent intent = new Intent("invoke_script");
        intent.putExtra("message_for_script", message);
        intent.putExtra("message_event", event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * API to check if task is present in Database or not.
     * 
     * @param taskId Id of the current task.
     * @return true if task exists else false.
     */
    private boolean isTaskStored(long taskId) {
        // True when TaskService reports offline data for the id; handleTaskNotification uses this
        // to skip such tasks.
        TaskService taskService = new TaskService(getApplicationContext());
        return taskService.isTaskOfflineDataPresent(taskId);
    }

    /**
     * API to get Task from database corresponding to taskID
     * 
     * @param taskId Id of the current task.
     * @return returns task corresponding to the taskId.
     */
    @SuppressLint("DefaultLocale")
    private Task loadTask(long taskId) {
        // Returns null when the task is missing or on any database error, so callers must check
        // for null.
        Task task = null;
        TaskDaoImpl dbaccess = null;
        try {
            dbaccess = new TaskDaoImpl(this.getApplicationContext());
            dbaccess.openDatabase();
            task = dbaccess.getTaskById(taskId);
        } catch (Exception e) {
            Logger.error("{} Error occured while getting task. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (dbaccess != null) {
                dbaccess.closeDatabase();
            }
        }
        return task;
    }


    /**
     * This method handles when device is ResourceInactive by stopping all the service being run.
     * 
     * @param context Context of the application service being run.
     * 
     */
    private void handleResourceInactive(Context context) {
        // Tells the user, stops all tracking, then informs the web UI, so tracking has already
        // stopped when the broadcast is sent.
        Logger.info("{} Received Resource Inactive notification: {} ", TAG);
        String msg = AppPreferences.getInstance().getStringPref(MessageKey.RESOURCE_INACTIVE_MESSAGES.getValue());

        AppHelper.showInfoNotification(context, msg, context.getResources().getString(R.string.app_name));
        stopTracking(context);
        broadcastResourceEvent(context, msg, "ResourceInActiveEvent");
    }

    /**
     * API to handle TaskComment by storing task comment in DB.
     * 
     * @param context Context of the application service being run.
     * @param commentInfo comment Info received from GCM(GoogleCloudMessaging)
     */
    private void handleTaskComment(Context context, String commentInfo) {
        // The comment is stored whatever the notification preference; the notification and
        // broadcast need both the preference and a locally stored task.
        TaskCommentsDaoImpl taskCommentsDaoImpl = null;
        try {
            TaskComment taskComment = TasksCommentsUtil.parseTaskCommentFromJson(commentInfo);
            taskCommentsDaoImpl = new TaskCommentsDaoImpl(getApplicationContext());
            taskCommentsDaoImpl.open();
            // addComments takes a list, so the single parsed comment is wrapped in one.
            List<TaskComment> taskComments = new ArrayList<TaskComment>();
            taskComments.add(taskComment);
            taskCommentsDaoImpl.addComments(taskComments);

            if (AppPreferences.getInstance().isTaskNotification()) {
                // loadTask opens its own task database connection while the comments DAO is still
                // open.
                Task task = loadTask(taskComment.getTaskId());
                if (task != null) {
                    String msg = formatTaskMessage(taskComment.getTaskId(), MessageKey.TASK_COMMENT_UPDATED);
                    AppHelper.showDefaultNotification(context, msg, task.getCustomer(), task.getTaskSubject());
                    broadcastTaskEvent(context, commentInfo, "TaskCommentNotificationEvent");
                }
            }
        } catch (Exception e) {
            Logger.error("{} Error occured while handling task comment notification. Cause: {} ", TAG, e.getMessage());
        } finally {
            if (taskCommentsDaoImpl != null) {
                taskCommentsDaoImpl.close();
            }
        }
    }

    /**
     * API to broacast resource event received from CDP to Dashboard page.
     * 
     * @param context Context of the application service being run.
     * @param msg Message Info to be sent to Dashboard page.
     * @param event ResourceEvent to be broadcasted.
     */
    private static void broadcastResourceEvent(Context context, String msg, String event) {
        // Uses the same intent shape as task events, so the web UI tells them apart only by the
        // event name.
        Logger.info("Sending resource state change notification to webui...");
        Intent intent = new Intent("invoke_script");
        intent.putExtra("message_for_script", msg);
        intent.putExtra("message_event", event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This method receives single GCM request from middleware on multiple
     * check-in device. Which further broadcasts their messages to the User, and
     * while sending intent to broadcasters, it also performs the actions
     * related to multiple checkin.
     * 
     * @param context Context of the application service being run.
     * 
     */
    private void handleMultipleCheckin(Context context) {
        // The info notification is always shown, but the check-out and broadcast happen only when
        // the user is checked in.
        Logger.info("{} Received multiple checkin notification: {} ", TAG);
        String msg = AppPreferences.getInstance().getStringPref(MessageKey.MULTIPLE_CHECKIN_MESSAGES.getValue());

        AppHelper.showInfoNotification(context, msg, context.getResources().getString(R.string.app_name));
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs.isCheckedIn()) {
            // Keeps the last check-in time as the previous one, zeroes it and clears the
            // checked-in flag; unlike stopTracking, registration and proximity alerts are left as
            // they are.
            prefs.setPreviousCheckinTime(prefs.getLastCheckinTime());
            prefs.setLastCheckinTime(0);
            prefs.setCheckedIn(false);

            LocationServiceController.stopWithContext(context.getApplicationContext());
            DeviceStatusInfo deviceStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
            DeviceStatusAlarmScheduler deviceStatusAlarmSchedulerForBattery = new DeviceStatusAlarmScheduler(context);

            // readConfig returning null leaves the battery alarm scheduled and only logs the
            // failure.
            if (deviceStatusInfo != null) {
                deviceStatusAlarmSchedulerForBattery.cancelService(deviceStatusInfo);
            } else {
                Logger.error("{} Error reading device status configuration while stopping BatteryService", TAG);
            }
            broadcastResourceEvent(context, msg, "MultipleCheckinEvent");
        }
    }

    /**
     * This method handles when device is deleted by stopping all the service being run.
     * 
     * @param context Context of the application service being run.
     * 
     */
    private void handleResourceDeleted(Context context) {
        // Same steps as the inactive case; only the message key and the web UI event name differ.
        Logger.info("{} Received Resource deletion notification: {} ", TAG);
        String msg = AppPreferences.getInstance().getStringPref(MessageKey.RESOURCE_DELETED_MESSAGES.getValue());

        AppHelper.showInfoNotification(context, msg, context.getResources().getString(R.string.app_name));

        stopTracking(context);
        broadcastResourceEvent(context, msg, "ResourceDeletedEvent");
    }

    /**
     * This method stops all the service being run.
     * 
     * @param context Context of the application service being run.
     * 
     */
    private void stopTracking(Context context) {
        // Order of steps: remove proximity alerts, check out if checked in, clear registration
        // whatever the check-in state, stop location tracking, then cancel the battery alarm when
        // its configuration can be read.
        AppPreferences prefs = AppPreferences.getInstance();
        stopProximityAlerts(context.getApplicationContext());
        if (prefs.isCheckedIn()) {
            prefs.setPreviousCheckinTime(prefs.getLastCheckinTime());
            prefs.setLastCheckinTime(0);
            prefs.setCheckedIn(false);
        }
        prefs.setRegistered(false);
        LocationServiceController.stopWithContext(context.getApplicationContext());

        DeviceStatusInfo deviceStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
        DeviceStatusAlarmScheduler deviceStatusAlarmSchedulerForBattery = new DeviceStatusAlarmScheduler(context);

        if (deviceStatusInfo != null) {
            deviceStatusAlarmSchedulerForBattery.cancelService(deviceStatusInfo);
        } else {
            Logger.error("{} Error reading device status configuration while stopping BatteryService", TAG);
        }
    }

    private void stopProximityAlerts(Context applicationContext) {
        Logger.info("Stopping Proximity Alerts");
        // Alerts are removed only when the proximity notification preference is on; otherwise none
        // are removed here.
        if (AppPreferences.getInstance().isProximityNotification()) {

            ProximityAlertService proximityAlertService = new ProximityAlertService(applicationContext.getApplicationContext());
            proximityAlertService.removeAllProximityAlerts();
        }
    }

}
