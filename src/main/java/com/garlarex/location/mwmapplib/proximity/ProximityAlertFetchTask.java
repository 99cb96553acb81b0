package com.garlarex.location.mwmapplib.proximity;

import android.content.Context;
import android.os.AsyncTask;

import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.List;

/**
 * Background task that waits with a growing delay and then updates the
 * proximity alerts through ProximityAlertService.
 */
public class ProximityAlertFetchTask extends AsyncTask {

	/** Prepended when writing to log files **/
	private static final String LOG_TAG = "ProximityAlertFetchUtil ";
	
	/** How many mills to wait for each wait attempt */
	private static final int BACKOFF_STEP_MS = 5000;

	/** How many attempts were made. */
	private static int attemptCount = 1;

	/** Context instance. */
	private Context context;

	/** List of alerts that the alert service should add to the system. */
	private List<Task> alerts;
	/** List of task ids whose proximity alerts are to be removed from system **/
	private final List<Long> taskIds;

	/**
	 * Construct a new task for adding alerts.
	 * 
	 * @param context
	 *            Context object
	 * @param alerts
	 *            List of alerts that the alert service should add to the system.
	 * @param taskIds
	 *            List of task ids whose proximity alerts are to be removed from
	 *            system
	 */
	public ProximityAlertFetchTask(Context context, List<Task> alerts,
			List<Long> taskIds) {
		super();
		this.alerts = alerts;
		this.context = context;
		this.taskIds = taskIds;
	}

	/**
	 * Only set by stop() and read through isStopRequested().
	 */
	private boolean stopRequested = false;

	/**
	 * If interrupted, the sleep ends early, the interruption is logged and the work goes on.
	 */
	private void pause(long timeMillis) {
		try {
			Thread.sleep(timeMillis);
		} catch (InterruptedException e) {
			Logger.error(
					"{} InterruptedException in sleep thread. Cause: {} ",
					LOG_TAG, e.getMessage());

		}
	}

	protected String addAlerts(String... params) {
		Logger.info("{} Adding proximity alert(s)", LOG_TAG);
		try {
			// attemptCount is static, so the delay grows across every instance in the process:
			// 5000 ms, then 10000 ms, then 15000 ms, until an update goes through and resets it.
			pause(attemptCount * BACKOFF_STEP_MS);
			attemptCount++;
			Logger.info("{} Calling proximity alert service", LOG_TAG);
			ProximityAlertService proxm = new ProximityAlertService(
					context.getApplicationContext());
			proxm.updateTasks(this.alerts, taskIds);
			attemptCount = 1;
		} catch (Throwable e) {
			Logger.error("{} Error notifying proximity alert(s). Cause: {} ",
					LOG_TAG, e.getMessage());
		}



		return "";
	}

	public void stop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params are passed on as String[], and addAlerts does not use them.
		return addAlerts((String[]) params);
	}
}
