/*
 * Runs on an AsyncTask background thread and asks CdpMessenger for the task list in a loop,
 * waiting longer before each attempt. The loop ends when a request reports success, stopFetching
 * is called, the task is cancelled, or the shared retry counter reaches five. The counter is
 * static, so every instance continues from the count left by earlier ones until a caller resets it
 * through setRetryCount. The fetching flag turns true once an attempt is made and false when the
 * loop exits. The stopped flag is volatile, so a call from another thread ends the loop at its
 * next check.
 */
package com.garlarex.location.mwmapplib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.util.ExceptionUtils;
import com.garlarex.location.mwmapplib.util.Logger;

public class TaskFetchTask extends AsyncTask{

	private static final int RETRY_DELAY_MS = 5000;
	private static final String TAG = "TaskFetchUtilTask ";
	private Handler handler;
	private Context context;
	private boolean fetching = false;
	/**
	 * Shared by all instances and read by other classes; constructing a new instance does not
	 * reset it.
	 */
	private static int retryCount = 0;
	private volatile boolean stopped = false;
	
	public TaskFetchTask(Context context,Handler callbackHandler){
		this.context = context;
		handler = callbackHandler;
	}
	
	public static void setRetryCount(int retry){
		retryCount = retry;
	}
	
	private void sleep(long time)
	{
		try {
			// An interrupt is logged and swallowed, so the attempt goes ahead without waiting out
			// the full delay.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Logger.error("{} InterruptedException in sleep thread. Cause: {} ", TAG,e.getMessage());
		}
	}
	
	/**
	 * Returns true, meaning loop again, only while neither the stop flag nor a successful request
	 * is set.
	 */
	private boolean shouldContinue(boolean tasksReceived)
	{
		Logger.error("{} shouldContinue. success: {}  stopTaskFetchService: {} ", TAG,String.valueOf(tasksReceived),String.valueOf(stopped));
		
		if(stopped || tasksReceived)
		{
			return false;
		}
		return true;
	}

	public static int getRetryCount(){
		return retryCount;
	}
	
	protected String fetchTasks(String ... params) {
		
	
		boolean response = false;
		
		do
		{
			Logger.error("{} Fetching task", TAG);
			try
			{
				if(retryCount < 5 )
				{
					fetching = true;
					sleep((retryCount*RETRY_DELAY_MS));

					// sleep for delay * retry count before each attempt:
					// 0ms for the first attempt, then 5000ms, 10000ms ... up to 20000ms for the fifth
					retryCount++;
					setRetryCount(retryCount);
					Logger.info("{} Sending Request to CDP", TAG);
					response = CdpMessenger.sendGetTaskListRequest(handler, context);		
				}
				else
				{
					// we reached max retry count but still not got any task
					// set stop flag to true so that we dont get into infinite loop
					Logger.error("{} Unable to fetch task list. Cause: Max retry limit is reached ",TAG);
					stopped = true;
				}
			}
			catch(Throwable t)
			{
				// The counter was already incremented before the request, so a throwing request
				// still uses up one attempt, and the next pass waits one step longer.
				Logger.error("{} Error fetching task list from Server. Cause: {} ",TAG, ExceptionUtils.messageOrStackTrace(t));
			}
		}while(shouldContinue(response) && !isCancelled());
		fetching = false;
		return "";
	}
	
	public boolean isFetching()
	{
		return this.fetching;
	}

	public void stopFetching() {
		stopped = true;
		
	}
	
	public boolean isStopped(){
		return stopped;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return fetchTasks((String[])params);
	}

}
