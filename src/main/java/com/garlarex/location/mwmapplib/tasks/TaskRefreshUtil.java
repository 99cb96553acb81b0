/*
 * Starts TaskFetchTask runs and receives the server's task list on a Handler tied to the
 * constructing thread's looper. The response is parsed into a RefreshResult, and the tasks are
 * stored through TaskDaoImpl. The outcome is reported to the web UI as an "invoke_script" local
 * broadcast. shouldStopRetry decides from the result and the fetch task's flags whether startFetch
 * launches another fetch. Every save also launches a ProximityAlertFetchTask for the inserted task
 * ids. refreshFailed and retryPending change only through their setters.
 */
package com.garlarex.location.mwmapplib.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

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

public class TaskRefreshUtil {

	private static final String TAG = "TaskUpdateUtil ";
	private Context context;
	private TaskFetchTask fetchTask;
	private ProximityAlertFetchTask proximityTask;
	private boolean refreshing;
	private boolean refreshFailed = false;// set when a task refresh has failed
	/**
	 * Only stored and returned through its accessor pair.
	 */
	private boolean retryPending = false;

	public TaskRefreshUtil(Context context) {
		this.context = context;
	}	
	
	
	
	/**
	 * success means tasks were saved or the server reported nothing changed; completed means no
	 * further fetch is wanted, so an invalid token yields success false and completed true.
	 */
	public static class RefreshResult {
		private boolean success = false;
		private boolean completed = false;
		
		public RefreshResult(boolean success, boolean completed) {
			super();
			this.success = success;
			this.completed = completed;
		}
		public boolean isSuccess() {
			return success;
		}
		public boolean isCompleted() {
			return completed;
		}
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
					// Message code 2 carries the response JSON as a String in obj; any other code
					// is ignored.
					String response = (String)msg.obj;
					Logger.verbose("{} {} ",TAG, response);
					RefreshResult result = parseRefreshResponse(response);
					
					// notify the web UI of the refresh result
					if(result.isSuccess()){
						Logger.info("Sending task refresh event to webui...");
						Intent dateChangedBroadcastIntent = new Intent("invoke_script");
						dateChangedBroadcastIntent.putExtra("message_for_script", "");
						dateChangedBroadcastIntent.putExtra("message_event", "TaskRefreshEvent");
						LocalBroadcastManager.getInstance(context).sendBroadcast(dateChangedBroadcastIntent);	
					} else{
						// refreshFailed changes only through setRefreshFailed, so the
						// first-failure event repeats on every failure until a caller sets the
						// flag.
						if(!isRefreshFailed()){
							// report only the first refresh failure to the web UI
							Logger.info("Task Refresh failed for first time");
							Intent dateChangedBroadcastIntent = new Intent("invoke_script");
							dateChangedBroadcastIntent.putExtra("message_for_script", "");
							dateChangedBroadcastIntent.putExtra("message_event", "TaskRefreshFailedFirstTimeEvent");
							LocalBroadcastManager.getInstance(context).sendBroadcast(dateChangedBroadcastIntent);
						}
					}
					
					if(shouldStopRetry(result)){
						// the fetch task retries on its own; the refresh only stops
						// once the result is completed, the fetch is stopped or the retry count is exceeded
					}
					else{
						// startFetch(false) keeps the shared retry count, and it creates a new
						// TaskFetchTask because shouldStopRetry has already ruled out a fetch in
						// progress.
						refreshing = false;
						startFetch(refreshing);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Checks run in order and the first match stops retrying, for example a (false,false) result
	 * while the fetch task is stopped returns true before the fetching or retry-count checks are
	 * reached.
	 */
	private boolean shouldStopRetry(RefreshResult result){
		
		
		boolean stop = false;
		if(result.isCompleted() || result.isSuccess()){
			stop = true;
		}
		else if(fetchTask != null && fetchTask.isStopped()){
			Logger.info("{} Task Fetch util stopped",TAG);
			stop = true;
		}
		else if(fetchTask != null && fetchTask.isFetching()){
			stop = true;
		}
		else if(TaskFetchTask.getRetryCount() > 5){
			Logger.error("{} Unable to fetch task list. Cause : Max retry limit is reached ",TAG);
			stop = true;
		}
		
		return stop;
	}
	
	
	/**
	 * Maps errorcode 0 to saving the parsed "data" list, and 27 to saving an empty list, both
	 * giving (true,true). A code known to ErrorCode shuts down tracking and gives (false,true).
	 * Any other code logs "errormessage" and gives (false,false), as do a null response and
	 * unparsable JSON. The boolean from saveTasks is not consulted.
	 */
	public RefreshResult parseRefreshResponse(String response){
		
		RefreshResult success = new RefreshResult(false,false);
			
		if(response != null){
			try{
				JSONObject jsonResponse = new JSONObject(response);
				// A missing or non-numeric "errorcode" throws JSONException, which is caught below
				// and leaves the default (false,false).
				int errorCode = jsonResponse.getInt("errorcode");
				if(errorCode == 0){
					saveTasks(TaskJsonFactory.parseTaskList(jsonResponse.getString("data")));
					success = new RefreshResult(true,true);
				}
				else if(errorCode == 27)
				{
					Logger.error("{} No new/changed task found for the resource. Stopping fetch service",TAG);
					saveTasks(new ArrayList<Task>());
					success = new RefreshResult(true,true);
				}
				else if(ErrorCode.fromCode(errorCode) != null){
					
					
					//invalid token stop the location service 
					Logger.error("{} invalid security token received",TAG);
					// The notification body is the preference stored under the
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
					// refresh failed, but no further retry is needed
					success = new RefreshResult(false,true);
				}
				else{
					
					Logger.error("{} Error getting task list from server. Error Message: {} ", TAG, jsonResponse.getString("errormessage"));
					success = new RefreshResult(false,false);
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
		return success;
	}
	
	/**
	 * Only sets the flag; a sleep or request already under way finishes before the loop sees it.
	 */
	public void stopFetch() {
		if(fetchTask != null)
			fetchTask.stopFetching();
		
	}
	
	public void startProximityUpdate(List<Task> tasks,List<Long> taskIds) {
		proximityTask = new ProximityAlertFetchTask(context,tasks,taskIds);
		proximityTask.execute(new String[]{""});
	}
	
	/**
	 * Passing true resets the shared counter so the new task gets five attempts, waiting 0, 5000,
	 * 10000, 15000 and 20000 ms before them; a new task starts only when none exists or the
	 * current one is not fetching.
	 */
	public void startFetch(boolean keepTryingToRefresh){
			if(keepTryingToRefresh ){
				// reset the retry count so that fetching starts over
				TaskFetchTask.setRetryCount(0);
			}
			if(fetchTask == null || !fetchTask.isFetching()){
				fetchTask = new TaskFetchTask(context,callbackHandler);
				fetchTask.execute(new String[]{""});
			}
		}
	
/**
 * Synchronized per instance. It opens the database, inserts the tasks, starts the proximity update
 * with the returned ids and always closes the database in finally. On an exception it returns
 * false and no proximity update is started.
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
 * clear tasks from Db
 * 
 * @return true if the tasks were cleared, false on error
 */
public synchronized boolean clearStaleTasks() {

	TaskDaoImpl dao = null;

	try {

		dao = new TaskDaoImpl(context);
		dao.openDatabase();

		dao.clearTasks();
	} catch (Exception e) {

		Logger.error("{} Error occured while inserting tasks. Cause {} ", TAG,
				e.getMessage());
		// The finally block still closes the database after this early return.
		return false;
	} finally {
		if (dao != null) {
			dao.closeDatabase();
		}
	}
	return true;
}
	
	public void setRefreshFailed(boolean isFailed) {
		this.refreshFailed = isFailed;
	}

	public boolean isRefreshFailed() {
		return refreshFailed;
	}


	/**
	 * set retry pending
	 * @param val
	 */
	public void setRetryPending(boolean val) 
	{
		this.retryPending = val;
	}
	/**
	 * @return true if retry is pending , false otherwise
	 */
	public boolean isRetryPending() 
	{
		return this.retryPending;
	}
}
