/*
 * Receives system proximity broadcasts and turns accepted ones into task notifications plus a
 * status request to the server. onReceive initialises AppPreferences and hands off to
 * handleProximityIntent. That method passes the alert on only when notifications are enabled, the
 * user is checked in, the task is loaded in an open state and ProximityAlertHeuristics judges the
 * alert due. An accepted alert is saved, shown as a near or away notification and reported through
 * CdpMessenger, whose reply reaches alertHandler to refresh the security token.
 */
package com.garlarex.location.mwmapplib.proximity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.cdp.RefreshTokenResponseHandler;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.model.ProximityRecord;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.util.AppConstants.CheckinDirection;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.ExceptionUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

/**
 * Listens for proximity alert from system broadcast intent and will show notification to technician if he is checked in.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {
	/** Prepended when writing to log files **/
	private static final String LOG_TAG = "ProximityIntentReceiver ";

	/** Separator between the address parts in the alert details. */
	private static final String SEPARATOR = ", ";

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the receiver. Message
	 * code 1 carries the server response string used to update the token, and any other code is
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler alertHandler = new Handler() {
		/**
		 * Handle the message received from cdp server and update the token
		 * from the response
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message inputMessage) {
			Logger.info("{} Inside the alertCallback callback Handler", LOG_TAG);
			switch (inputMessage.what) {

			case 1:
				String response = (String) inputMessage.obj;
				Logger.verbose("{} {}", LOG_TAG, response);
				RefreshTokenResponseHandler.updateTokenFromResponse(response);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Gets the task from database for a given task id if its state is open,
	 * otherwise removes the proximity alert of the task
	 * 
	 * 
	 * @param taskId
	 *            ,task id whose task state has to be retreived from database
	 *            <br>
	 * 
	 */

	private Task loadTaskState(Context applicationContext, long taskId) {
		// Returns the task only when its state is non-null and open according to TaskStateFlow.
		// Otherwise it removes the task's proximity alert and returns null, so closed tasks stop
		// raising alerts. Exceptions are logged and also give null, and the database is closed in
		// finally.
		TaskDaoImpl datasource = null;
		Task task = null;
		try {
			datasource = new TaskDaoImpl(applicationContext);
			datasource.openDatabase();

			if (datasource != null) {

				task = datasource.getTaskById(taskId);
				String state = task.getState();
				if (state != null
						&& TaskStateFlow.getInstance().isOpen(state)) {
					return task;
				} else {
					ProximityAlertService proxm = new ProximityAlertService(
							applicationContext.getApplicationContext());
					proxm.removeProximityAlert(taskId);
				}
			}
		} catch (Exception e) {
			Logger.error(
					"{}  Error occured getting task state from database for taskid {} . Cause: {} ",
					LOG_TAG, String.valueOf(taskId), e.getMessage());

		} finally {
			if (datasource != null) {
				datasource.closeDatabase();
			}
		}
		return null;
	}

	private String buildAlertDetails(Task task) {
		// Joins the address parts in a fixed order, separated by ", ". Example: house "12", a
		// blank street, locality "undefined" and city "Leeds" give "12, Leeds"; with no usable
		// part the result is an empty string.
		StringBuilder details = new StringBuilder();
		String address = task.getHouseNo();
		appendDetail(address, details);
		address = task.getStreet();
		appendDetail(address, details);
		address = task.getLocality();
		appendDetail(address, details);
		address = task.getCity();
		appendDetail(address, details);
		address = task.getAddressState();
		appendDetail(address, details);
		address = task.getCountry();
		appendDetail(address, details);
		address = task.getPin();
		appendDetail(address, details);
		return details.toString();
	}

	private void appendDetail(String detail, StringBuilder details) {

		// Skips null, blank, and the literal strings "null" or "undefined" in any case. The
		// separator is added only after something has already been written, so the result never
		// starts with ", ".
		if (detail != null && !"".equals(detail.trim())
				&& !"null".equalsIgnoreCase(detail)
				&& !"undefined".equalsIgnoreCase(detail)) {
			String loc = details.toString();
			if (loc != null && !"".equals(loc)) {
				details.append(SEPARATOR + detail);
			} else {
				details.append(detail);
			}
		}
	}

	public void handleProximityIntent(Context applicationContext, Intent intent) {
		Logger.debug("{} onReceive called ", LOG_TAG);
		if (applicationContext != null) {
			// If proximity notification is enabled and technician is checked in
			// then show the notification
			if (AppPreferences.getInstance().isProximityNotification()
					&& AppPreferences.getInstance().isCheckedIn()) {
				if (intent != null) {
					// Missing extras fall back to defaults: no "entering" is read as leaving
					// (OUT), and no taskId gives 0.
					boolean entering = intent.getBooleanExtra("entering", false);
					long taskId = intent.getLongExtra("taskId", 0);
					int notificationNumber = intent.getIntExtra(
							"requestCode", 0);
					double lat = intent.getDoubleExtra("lat", 0.0);
					double lon = intent.getDoubleExtra("lon", 0.0);

					ProximityAlertHeuristics heuristics = new ProximityAlertHeuristics();
					Task task = loadTaskState(applicationContext, taskId);

					String state = heuristics.stateName(entering);
					ProximityRecord record = new ProximityRecord(taskId, lat,
							lon, state);

					// A null task means the task was not open, was not found or failed to load;
					// when it was not open, its alert has already been removed.
					if (task != null) {
						if (heuristics
								.isAlertDue(applicationContext, record)) {

							String customer = task.getCustomer();
							String details = buildAlertDetails(task);
							// The state is saved before notifying, so a second alert in the same
							// direction is later rejected by isStateChanged.
							heuristics.saveRecord(applicationContext, taskId,
									state);
							String inOut = "";
							if (state.equalsIgnoreCase(CheckinDirection.IN
									.name())) {
								Logger.debug(
										"{} Field staff entering the location of task ID: {}",
										LOG_TAG, String.valueOf(taskId));
								// "Yes" or "No" is the entering or leaving status sent to the
								// server below. The notification title is the configured near or
								// away message with the task id appended.
								inOut = "Yes";
								AppHelper
										.showTaskNotification(
												applicationContext,
												AppPreferences
														.getInstance()
														.getStringPref(
																MessageKey.PROXIMITY_NEAR_ALERT
																		.getValue())
														+ taskId,
												notificationNumber, customer,
												details);

							} else {
								Logger.debug(
										"{} Field staff leaving from the location of task ID: {}",
										LOG_TAG, String.valueOf(taskId));
								inOut = "No";
								AppHelper.showTaskNotification(
										applicationContext,
										AppPreferences
												.getInstance()
												.getStringPref(
														MessageKey.PROXIMITY_AWAY_ALERT
																.getValue())
												+ taskId, notificationNumber,
										customer, details);

							}
							// Only EncryptionException is handled here; the notification has
							// already been shown even if the status request cannot be sent.
							try {
								CdpMessenger.sendProximityAlertStatusRequest(
										alertHandler, applicationContext,
										taskId, inOut);
							} catch (EncryptionException e) {
								Logger.error(
										"{} Security token not valid. Not sending proximity alert status for task:{} alert status:{}",
										LOG_TAG, Long.toString(taskId), inOut);
							}

						} else {
							Logger.debug(
									"{} False proximity alert obtained ,so ignoring it",
									LOG_TAG);
						}

					} else {
						Logger.debug(
								"{} Field staff entering or exiting the location of taskId: {} but not present in db so ignoring notification",
								LOG_TAG, String.valueOf(taskId));
					}
				} else {
					Logger.error("{} Received null intent", LOG_TAG);
				}
			} else {
				Logger.debug(
						"{} Either Field staff is not checked in or proximity notification is OFF",
						LOG_TAG);
			}
		} else {
			Logger.error("{} Received null context", LOG_TAG);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "Received proximity notification");
		try {
			if (context != null) {
				// Preferences must be initialised before handleProximityIntent, because every
				// branch there reads AppPreferences; if init returns false the broadcast is
				// dropped.
				if (AppPreferences.init(context.getApplicationContext())) {
					Logger.markHeaderPending();

					handleProximityIntent(context, intent);
				} else {
					Log.e("ProximityIntentReceiver ",
							"Application Context is null. Ignoring message");
				}
			} else {
				Log.e("ProximityIntentReceiver ",
						"Context is null. Ignoring message");
			}

		} catch (Throwable t) {
			// Catching Throwable keeps any failure, including runtime errors from the heuristics
			// or database, from escaping onReceive; it is only logged.
			Log.e("ProximityIntentReceiver ",
					"Error handling proximity alert. Cause: {}"
							+ ExceptionUtils.messageOrStackTrace(t));
		}

	}

}
