/*
 * Runs a task list fetch without a retry policy of its own. fetchTasks starts a TaskFetchTask,
 * whose response reaches callbackHandler and then handleResponse. handleResponse parses the JSON,
 * stores tasks through TaskDaoImpl and starts a ProximityAlertFetchTask for the inserted ids.
 * After a response, nothing is returned, broadcast or fetched again; an invalid-token code stops
 * location tracking and the battery alarm and shows a notification.
 */
package com.garlarex.location.mwmapplib.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.location.LocationServiceController;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertFetchTask;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.ErrorCode;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUpdateUtil {

	private static final String TAG = "TaskUpdateUtil ";
	private Context context;
	private TaskFetchTask fetchTask;
	private ProximityAlertFetchTask proximityTask;

	public TaskUpdateUtil(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call starts a new task even if one is running, and the field keeps only the latest, so
	 * stopFetch reaches only that one. The shared retry count is not reset here, so if an earlier
	 * run left it at 5 the new task sends no request and stops at once.
	 */
	public void fetchTasks(){
			fetchTask = new TaskFetchTask(context,callbackHandler);
			fetchTask.execute(new String[]{""});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler callbackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Logger.info("{} Inside the tasklistCallBack Handler",TAG);
			switch(msg.what)
			{
				// task list response
				case 2:
				{
					// Message what 2 carries the response JSON string in obj. Other what values
					// are ignored.
					String response = (String)msg.obj;
					Logger.verbose("{} {} ",TAG, response);
					handleResponse(response);
					break;
				}
			}
		}
	};
	
	/**
	 * Errorcode 0 saves the parsed "data" list and 27 saves an empty list. A code known to
	 * ErrorCode stops tracking and shows a notification, and any other code only logs
	 * "errormessage". A null response or a JSONException is only logged.
	 */
	public void handleResponse(String response){
			
		if(response != null){
			try{
				JSONObject jsonResponse = new JSONObject(response);
				int errorCode = jsonResponse.getInt("errorcode");
				if(errorCode == 0){
					saveTasks(TaskJsonFactory.parseTaskList(jsonResponse.getString("data")));
				}
				else if(errorCode == 27)
				{
					Logger.error("{} No new/changed task found for the resource. Stopping fetch service",TAG);
					saveTasks(new ArrayList<Task>());
				}
				else if(ErrorCode.fromCode(errorCode) != null){
					
					//invalid token stop the location service 
					Logger.error("{} invalid security token received",TAG);
					// The notification text is the preference stored under the
					// INVALID_SECURITY_TOKEN key, and its title is the app_name resource.
					String msgkey = AppPreferences.getInstance().getStringPref(MessageKey.INVALID_SECURITY_TOKEN.getValue());
					LocationServiceController.stopWithContext(context);
					DeviceStatusInfo info = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
					DeviceStatusAlarmScheduler alarmHander = new DeviceStatusAlarmScheduler(context);
					if(info == null){
						Logger.error("{} Error reading device status configuration while stopping BatteryService",TAG);
					}
					else{
						alarmHander.cancelService(info);
					}
					String title = context.getResources().getString(R.string.app_name);
					AppHelper.showInfoNotification(context, msgkey, title);
				}
				else{
					Logger.error("{} Error getting task list from server. Error Message: {} ", TAG, jsonResponse.getString("errormessage"));
				}
			}
			catch(JSONException e)
			{
				Logger.error("{} Error parsing task list response from server. Cause: {}", TAG,e.getMessage());
			}
		}
		else{
			Logger.error("{} {}",TAG,"No response from server");
		}
	}
	
	 public void startProximityUpdate(List<Task> tasks,List<Long> taskIds) {
			proximityTask = new ProximityAlertFetchTask(context,tasks,taskIds);
			proximityTask.execute(new String[]{""});
		}
	
	/**
	 * Synchronized per instance. It opens the database, inserts, starts the proximity update with
	 * the returned ids, and closes the database in finally. It returns false on any exception, in
	 * which case no proximity update starts.
	 */
	public synchronized boolean saveTasks(List<Task> tasks) {
        
		TaskDaoImpl dao = null;
        
        try {

        	dao = new TaskDaoImpl(context);
        	dao.openDatabase();
            
            List<Long> taskIds = dao.insertTasks(tasks);
            startProximityUpdate(tasks,taskIds);
            return true;
        }
        catch (Exception e) {
        	
        	Logger.error("{} Error occured while inserting tasks. Cause {} ",TAG,e.getMessage());
        }
        finally{
        	if(dao != null){
        		dao.closeDatabase();
        	}
        }
        
		return false;
	}

	/**
	 * Only signals the latest task; its loop ends at its next check.
	 */
	public void stopFetch() {
		if(fetchTask != null)
			fetchTask.stopFetching();
		
	}
}
