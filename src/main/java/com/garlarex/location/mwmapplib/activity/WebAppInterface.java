/*
 * Connects the web UI running in a WebView to native Android services. The page calls the
 * @JavascriptInterface methods to read and write preferences, to query and update the local task,
 * comment, timesheet and battery databases, to start and stop the location, proximity, sync and
 * alarm services, and to launch system intents. Uploads, downloads and pickers finish later. Their
 * results go back to the page through the notify methods, which build a jQuery trigger call and
 * load it as a javascript: URL on the UI thread. callbackName and elementId are shared state: the
 * method that starts an operation stores them and the matching notify method reads them, so a
 * second operation started before the first finishes overwrites them.
 */
package com.garlarex.location.mwmapplib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garlarex.location.mwmapplib.cdp.CDPRequestFactory;
import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.model.TasksCommentsUtil;
import com.garlarex.location.mwmapplib.communication.network.NetworkStateReceiver;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusHistoryRecordFactory;
import com.garlarex.location.mwmapplib.devicestatus.dao.DeviceStatusReportDaoImpl;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusDataRecord;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.encryption.RsaEncryptDecryptService;
import com.garlarex.location.mwmapplib.location.LocationProvider;
import com.garlarex.location.mwmapplib.location.LocationServiceController;
import com.garlarex.location.mwmapplib.location.LocationUnavailableException;
import com.garlarex.location.mwmapplib.location.WakefulLocationScheduler;
import com.garlarex.location.mwmapplib.offlinesync.service.SyncScheduler;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertService;
import com.garlarex.location.mwmapplib.service.checkinalert.CheckinNotificationService;
import com.garlarex.location.mwmapplib.service.gcm.BroadcastScheduler;
import com.garlarex.location.mwmapplib.service.file.FileServiceTask;
import com.garlarex.location.mwmapplib.service.file.AttachmentUploadTask;
import com.garlarex.location.mwmapplib.service.file.model.FileDownloadInfo;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.tasks.ConflictJsonFactory;
import com.garlarex.location.mwmapplib.tasks.TaskJsonFactory;
import com.garlarex.location.mwmapplib.tasks.TaskRefreshUtil;
import com.garlarex.location.mwmapplib.customer.CustomerRecordResponseFactory;
import com.garlarex.location.mwmapplib.customer.CustomerRecordUtil;
import com.garlarex.location.mwmapplib.customer.db.CustomerRecordDaoImpl;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.MultipleTaskAtLocation;
import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.comments.ActivityLogService;
import com.garlarex.location.mwmapplib.comments.TaskCommentService;
import com.garlarex.location.mwmapplib.comments.TaskService;
import com.garlarex.location.mwmapplib.timesheet.TimesheetHistoryJson;
import com.garlarex.location.mwmapplib.log.TimeSheetDaoImpl;
import com.garlarex.location.mwmapplib.timesheet.model.CheckinCheckoutRecord;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.DeveloperSettingsDialog;
import com.garlarex.location.mwmapplib.util.LocationUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;
import com.garlarex.location.mwmapplib.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances can be created only inside this package, and each one is tied to one activity context
 * and one WebView. JavaScript bridge calls arrive off the UI thread, so every WebView update below
 * is posted with runOnUiThread.
 */
public class WebAppInterface {

	private static final String LOG_TAG = "WebAppInterface ";
	/**
	 * Several methods cast this to Activity, and exitApp and syncAppIcons cast it to MainActivity,
	 * so the constructor must receive that activity; an application context makes those calls
	 * throw ClassCastException.
	 */
	private Context context;
	private WebView webView;
	/**
	 * Event type name used in the jQuery trigger calls of dispatchScriptMessage, notifyFileResult,
	 * notifyImageStatus and notifyImageSelected. Each method that starts a picker, upload or
	 * delete overwrites it, so the most recent starter decides the name the next result is
	 * reported under. notifyImageSelected substitutes a default name when it is empty.
	 */
	private String callbackName = new String();
	/**
	 * Id of the page element that notifyFileResult triggers its event on; sendLogReport and
	 * uploadImgOnServer set it together with callbackName.
	 */
	private String elementId = new String();
	private DeveloperSettingsDialog settingsHelper;
	private LocationProvider locationTracker;
	private LocationServiceController locationService;
	private TaskRefreshUtil taskFetchService;
	private CustomerRecordUtil customerHistoryManager;
	private TaskService taskRepository;
	private TaskCommentService commentRepository;
	private ActivityLogService activityLogRepository;
	/**
	 * Request codes passed to startActivityForResult for the ringtone picker, the camera and the
	 * gallery; the activity gets the same code back with each result.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int GALLERY_REQUEST_CODE = 3;
	private DeviceStatusAlarmScheduler deviceStatusManager;
	/**
	 * Alarm scheduled by setMaxTimeCheckinAlarm, kept so that removeMaxTimeCheckinAlarm can cancel
	 * it; both fields are null whenever this instance holds no alarm.
	 */
	private PendingIntent checkinPendingIntent;
	private AlarmManager checkinAlarmManager;
	/**
	 * Most recent download or delete task; each call to downloadImage or deleteImagefromServer
	 * replaces it with a new task.
	 */
	private FileServiceTask uploadService;
	/**
	 * Event type used by notifyImageDownloaded; it starts as a fixed name until downloadImage
	 * replaces it with the caller's callback.
	 */
	private String downloadCallbackName = "scriptCallBackMethodForFileDownload";

	/**
	 * Builds every helper once, so all bridge calls share the same location, task fetch, customer
	 * history and repository objects; LocationProvider gets the application context rather than
	 * the activity.
	 */
	WebAppInterface(Context contextObj, WebView webViewObj) {
		this.context = contextObj;
		this.webView = webViewObj;
		this.settingsHelper = new DeveloperSettingsDialog(context);
		this.locationTracker = new LocationProvider(context.getApplicationContext());
		this.locationService = new LocationServiceController(context);
		this.deviceStatusManager = new DeviceStatusAlarmScheduler(context);
		this.taskFetchService = new TaskRefreshUtil(context);
		this.customerHistoryManager = new CustomerRecordUtil(context);
		this.taskRepository = new TaskService(context);
		this.commentRepository = new TaskCommentService(context);
		this.activityLogRepository = new ActivityLogService(context);
	}


	/**
	 * Turns the page's filter JSON into a SQL selection plus its arguments, returned as {String
	 * selection, String[] args}. Example: starttimeutc 1000, endtimeutc 2000 and statelist
	 * ["A","B"] give the time clause joined with ( state= ?  OR state= ?  ), and args 1000,
	 * 86402000, A, B. Both time keys must be present, because getLong throws JSONException when
	 * either is missing.
	 */
	private Object[] buildTimeFilter(String filter) throws JSONException {
		JSONObject jObj = new JSONObject(filter);

		long startTime = jObj.getLong("starttimeutc");
		long endTime = jObj.getLong("endtimeutc");

		String tableFilter = null;
		String stateFilter = null;
		String[] states = null;

		// The time clause applies only when both bounds are positive; a 0 or negative value in
		// either one drops time filtering entirely instead of leaving one side open.
		if (startTime > 0 && endTime > 0) {
			tableFilter = "(creationtime >= ? AND creationtime < ? ) ";
		}

		// statelist is required, because getString throws when the key is absent, and its text is
		// parsed again as a JSON array. A blank string or an empty array leaves stateFilter null,
		// so no state condition is added.
		String stateCodesJson = jObj.getString("statelist");
		if (stateCodesJson != null && !"".equals(stateCodesJson.trim())) {
			JSONArray stateCodes = new JSONArray(stateCodesJson);
			if (stateCodes.length() > 0) {
				states = new String[stateCodes.length()];
				for (int i = 0; i < stateCodes.length(); i++) {
					states[i] = stateCodes.getString(i);
				}
				stateFilter = buildStateClause(states.length);
			}
		}

		// Arguments must follow placeholder order: the two time bounds fill the creationtime
		// placeholders first, then the states fill the state placeholders in array order.
		if (tableFilter != null && stateFilter != null) {
			tableFilter += " AND " + stateFilter;
			String selectionArgs[] = new String[2 + states.length];
			selectionArgs[0] = Long.toString(startTime);
			// adding 1 day so as to get all the records of the end date
			selectionArgs[1] = Long.toString(endTime + 24 * 60 * 60 * 1000);

			for (int i = 0; i < states.length; i++) {
				selectionArgs[i + 2] = states[i];
			}
			return new Object[]{tableFilter, selectionArgs};
		} else if (tableFilter != null) {
			return new Object[]{tableFilter, new String[]{Long.toString(startTime), Long.toString(endTime + 24 * 60 * 60 * 1000)}};
		} else if (stateFilter != null) {
			String selectionArgs[] = new String[states.length];

			for (int i = 0; i < states.length; i++) {
				selectionArgs[i] = states[i];
			}
			return new Object[]{stateFilter, selectionArgs};
		}
		// Neither clause applies, so both entries are null and getTaskFromFilter returns null
		// without querying.
		return new Object[]{null, null};
	}

	/**
	 * Builds one state= ? placeholder per state, joined by OR. For count 2 the result is ( state=
	 * ?  OR state= ?  ). Callers only pass counts of at least 1.
	 */
	private String buildStateClause(int count) {
		String statePart = "( ";
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				statePart += " OR ";
			}
			statePart += "state= ? ";
		}

		statePart += " )";
		return statePart;
	}

	/**
	 * Shows a chooser whose entries depend on the requested source type and launches the camera or
	 * gallery for the entry picked. Labels are localized preference strings, compared
	 * case-insensitively. A source containing both the camera and gallery labels offers camera,
	 * gallery and cancel. A source equal to one label offers that source and cancel. A null source
	 * shows nothing.
	 */
	@SuppressLint("DefaultLocale")
	private void showImageSourceDialog(String mSourceType, final long fileSize, final String order) {
		if (mSourceType != null) {
            final String OPEN_CAMERA_INTENT = AppPreferences.getInstance().getStringPref(MessageKey.OPEN_CAMERA_INTENT.getValue());
            final String OPEN_GALLERY_INTENT = AppPreferences.getInstance().getStringPref(MessageKey.OPEN_GALLERY_INTENT.getValue());
            final String CANCEL = AppPreferences.getInstance().getStringPref(MessageKey.CANCEL.getValue());
            String GALLERY = AppPreferences.getInstance().getStringPref(MessageKey.GALLERY.getValue());
            String CAMERA = AppPreferences.getInstance().getStringPref(MessageKey.CAMERA.getValue());
			CharSequence[] choices = null;
			if (mSourceType.toLowerCase().contains(CAMERA.toLowerCase()) && mSourceType.toLowerCase().contains(GALLERY.toLowerCase())) {
				choices = new CharSequence[]{
						OPEN_CAMERA_INTENT,
						OPEN_GALLERY_INTENT,
						CANCEL};
			} else if (mSourceType.toLowerCase().equalsIgnoreCase(CAMERA.toLowerCase())) {
				choices = new CharSequence[]{
						OPEN_CAMERA_INTENT,
						CANCEL};
			} else if (mSourceType.toLowerCase().equalsIgnoreCase(GALLERY.toLowerCase())) {
				choices = new CharSequence[]{
						OPEN_GALLERY_INTENT,
						CANCEL};
			}
			// Copied into a final local because the anonymous click listener can only capture
			// effectively final variables.
			final CharSequence[] finalChoices = choices;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setItems(finalChoices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set for every entry tapped, cancel included, before the choice is checked.
					AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(true);
					if (finalChoices[which].equals(OPEN_CAMERA_INTENT)) {
						Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its picture to temp.jpg at the root of external
						// storage, so every capture uses the same path and replaces the previous
						// one.
						File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
						imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
						// fileSize and order are put in preferences before launch, where they
						// outlive this dialog until the activity result comes back.
						AppPreferences.getInstance().setFileSize(fileSize);
						AppPreferences.getInstance().setOrder(order);
						((Activity) context).startActivityForResult(imageIntent, CAMERA_REQUEST_CODE);
					} else if (finalChoices[which].equals(OPEN_GALLERY_INTENT)) {
						Intent galleryIntent = new Intent (Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						galleryIntent.putExtra(Intent.ACTION_GET_CONTENT, true);
						AppPreferences.getInstance().setFileSize(fileSize);
						AppPreferences.getInstance().setOrder(order);
						((Activity) context).startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Undoes scheduleBroadcastAlarm on Lollipop and later; on earlier versions nothing was
	 * scheduled, so nothing is cancelled.
	 */
	private void cancelBroadcastAlarm(Context context) {
		if (AppHelper.isMarshmallowOrLater() || AppHelper.isLollipopOrLater()) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, BroadcastScheduler.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Rebuilt with the same component and request code 1 that scheduleBroadcastAlarm uses,
			// so it matches the scheduled PendingIntent; it is cancelled itself and also removed
			// from AlarmManager.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Triggers the current callback on the notification tone element with the given message
	 *
	 * @param message message passed to the script callback
	 */
	public void dispatchScriptMessage(final String message) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Places the message between double quotes and triggers it on the notification
				// tone element under the current callbackName; loadUrl runs inside runOnUiThread
				// because the WebView may only be used on that thread.
				String setCallbackMSG = "javascript:$(\"#mrmNotificationToneDivId\").trigger({"
						+ "type:'" + callbackName + "', msg:\"" + message + "\"})";
				webView.loadUrl(setCallbackMSG);
			}
		});
	}

	/**
	 * Reports an upload result to the page. When a source path is given, the file is first copied
	 * into the Images directory under a name with the file id appended by
	 * AppHelper.addFileNameSuffix. The event is then triggered on elementId with callbackName,
	 * carrying errorcode, fileid and id as quoted strings and filename through
	 * MainActivity.toJsStringLiteral.
	 */
	public void notifyFileResult(final String src, final long errorCode, final long fileid, final String id, final String filename) {

		if (src != null) {
			String localizedFileName = AppHelper.addFileNameSuffix(filename, String.valueOf(fileid));
			if (localizedFileName != null) {
				copyFile(src, localizedFileName);
			}
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String setCallbackMSG = "javascript:$(\"#" + elementId + "\").trigger({"
						+ "type:'" + callbackName + "', errorcode:\"" + errorCode + "\", fileid:\"" + fileid + "\", id:\"" + id + "\", filename:" + MainActivity.toJsStringLiteral(filename) + "})";
				webView.loadUrl(setCallbackMSG);
			}
		});
	}

	/**
	 * Reports a finished download under downloadCallbackName to both the customer history page and
	 * the task detail page. src and filename pass through MainActivity.toJsStringLiteral, while
	 * fileid goes between plain quotes.
	 */
	public void notifyImageDownloaded(final String location, final FileDownloadInfo fileInfo) {

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String setCallbackMSG = "javascript:$(\"#mrmCustomerHistoryDivPageId, #mrmTaskdetailDivPageId\").trigger({"
						+ "type:'" + downloadCallbackName + "', src:" + MainActivity.toJsStringLiteral(location) + ", fileid:\"" + fileInfo.getFileId() + "\", filename:" + MainActivity.toJsStringLiteral(fileInfo.getFileName()) + "})";
				webView.loadUrl(setCallbackMSG);
			}
		});
	}
	
	/**
	 * Unlike the other notify methods, this one does not touch the WebView. It sends a local
	 * broadcast with action invoke_script, the result as text and the event name
	 * OfflineDataRemovalOnComplete, and whatever receives that broadcast handles the page.
	 */
	public void notifyOfflineDataRemoved(boolean isOfflineDataRemoved) {
		Logger.info("Sending task notification:{} to webui...", "OfflineDataRemovalOnComplete");
		Intent intent = new Intent("invoke_script");
		intent.putExtra("message_for_script", String.valueOf(isOfflineDataRemoved));
		intent.putExtra("message_event", "OfflineDataRemovalOnComplete");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * When imageStatus is true, the named file is first deleted from the Images directory, but
	 * only if its canonical path lies inside that directory. The page then receives status and
	 * divid under callbackName whether or not anything was deleted.
	 */
	public void notifyImageStatus(final boolean imageStatus, final String divid, final String filename) {
		if (imageStatus) {
			File imagesDir = new File(Logger.getLogDirectory() + File.separator + "Images");
			File fileDir = new File(imagesDir, filename);
			if (isInsideDirectory(imagesDir, fileDir)) {
				fileDir.delete();
			}
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String setCallbackMSG = "javascript:$(\"#mrmTaskdetailDivPageId\").trigger({"
						+ "type:'" + callbackName + "', status:\"" + imageStatus + "\", divid:\"" + divid + "\"})";
				webView.loadUrl(setCallbackMSG);
			}
		});
	}

	/**
	 * Copies sourceLocation into the Images directory under the name targetLocation. Returns false
	 * when the source is missing or any exception occurs, and true only after the whole copy.
	 */
	public boolean copyFile(String sourceLocation, String targetLocation) {
		File actualDirectory = new File(Logger.getLogDirectory() + File.separator + "Images");
		if (!actualDirectory.exists()) {
			// mkdir creates only the last level. If the log directory itself is missing, Images
			// stays absent, opening the output stream throws, and the catch returns false.
			actualDirectory.mkdir();
		}

		File sourceLocFile = new File(sourceLocation);
		File targetLocFile = new File(actualDirectory + File.separator + targetLocation);

		Logger.verbose(" {} sourceLocation of file: {} ", LOG_TAG, sourceLocFile.toString());
		Logger.verbose(" {} targetLocation of file: {} ", LOG_TAG, targetLocFile.toString());

        try {

			try {

				if (!sourceLocFile.exists()) {
					Logger.verbose(" {} Copy file failed. Source file missing.", LOG_TAG);
					return false;
				}

                // try-with-resources closes both streams on every path; the loop copies 1024 bytes
                // at a time until read returns -1 at end of stream.
                try (InputStream in = new FileInputStream(sourceLocFile);
                     OutputStream out = new FileOutputStream(targetLocFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                return false;
            }

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Logger.verbose(" {} Copy file successful.", LOG_TAG);

		return true;
	}

	/**
	 * Returns the first task found whose column holds the given value
	 *
	 * @param columnName column name
	 * @param value column value
	 * @return first matching task
	 */
	@JavascriptInterface
	@Deprecated
	public Task getTasksByTaskId(String columnName, String value) {

		// An empty result makes get(0) throw, and the catch turns that into a null return; finally
		// closes the database on every path, including after the return inside the try.
		TaskDaoImpl taskDaoImpl = null;
		try {
			taskDaoImpl = new TaskDaoImpl(context);
			taskDaoImpl.openDatabase();
			List<Task> allTasks = taskDaoImpl.getTasksByColumn(columnName, value);

			return allTasks.get(0);

		} catch (Exception e) {
			Logger.error("{}  Error occured while getting filtered task list. Cause: {} ",
					LOG_TAG, e.getMessage());
		} finally {
			if (taskDaoImpl != null) {
				taskDaoImpl.closeDatabase();
			}
		}
		return null;
	}


	/**
	 * Looks up the offline tasks whose named column equals the value and serializes them with
	 * TaskJsonFactory.tasksToJson.
	 */
	@JavascriptInterface
	public String getTasksByColumnNameAndValue(String columnName, String value) {

		Logger.debug("{} Getting task by {}", LOG_TAG, columnName);

		List<Task> offlineTasks = taskRepository.getOfflineTasks(columnName, value);

		return TaskJsonFactory.tasksToJson(offlineTasks);
	}

	/**
	 * Inserts a sample task built from a fixed JSON template, where taskid is a random integer
	 * from 0 to 9999 and state is the given status. Any failure is only logged, and the database
	 * is always closed.
	 */
	@JavascriptInterface
	@Deprecated
	public void insertTasks(String status) {

		TaskDaoImpl taskDaoImpl = null;
		try {
			final String mockTaskString = "{\"mdn\":\"5550100100\",\"taskid\":"
					+ (int) (Math.random() * 10000)
					+ ",\"state\":\"" + status + "\",\"tasksubject\":\"Plumbing\",\"taskdescription\":\"Fix water leakage\",\"category\":\"House Repairing\",\"worknature\":\"Fixing\",\"customername\":\"Parents\",\"notes\":\"notes1\",\"reasonforrejection\":\"this is rejection\",\"address\":{\"houseno\":\"2\",\"street\":\"Sample Road\",\"locality\":\"Sample Colony\",\"city\":\"Nagpur\",\"state\":\"MH\",\"country\":\"India\",\"pin\":440022}}";
			Task newTask = TaskJsonFactory.jsonStringToTask(mockTaskString);

			taskDaoImpl = new TaskDaoImpl(context);
			taskDaoImpl.openDatabase();
			taskDaoImpl.insertTask(newTask);

		} catch (Exception e) {
			Logger.error("{}  Error occured while inserting task to database. Cause: {} ",
					LOG_TAG, e.getMessage());
		} finally {
			if (taskDaoImpl != null) {
				taskDaoImpl.closeDatabase();
			}
		}
	}

	/**
	 * Returns the customer task history JSON for the task exactly as TaskService produces it.
	 */
	@JavascriptInterface
	public String getCustomerTaskHistoryDetailsByTaskId(String taskId) {
		Logger.info("Getting Customer Task History using TaskID");
		return taskRepository.getCustomerTaskHistory(taskId);
	}

	/**
	 * Returns TaskService.getFieldStaffLocation for the task id.
	 */
	@JavascriptInterface
	public String getCustomerDetailsByTaskId(String taskId) {
		Logger.debug("{} Getting customer details by taskId {}", LOG_TAG, taskId);

		return taskRepository.getFieldStaffLocation(taskId);
	}

	@JavascriptInterface
	public String getStatesAndCount() {

		Logger.debug("{} Getting states and count", LOG_TAG);

		return taskRepository.getStateAndCounts();
	}

	/**
	 * Passes the filter string unchanged to TaskService.countTasksByFilter.
	 */
	@JavascriptInterface
	public int getTaskCountFromFilter(String taskFilter) {

		Logger.debug("{} Getting tasks count for requested filter: {} ", LOG_TAG, taskFilter);

		return taskRepository.countTasksByFilter(taskFilter);
	}

	@JavascriptInterface
	public int getAllTaskCount() {

		Logger.debug("{} Getting all tasks count", LOG_TAG);

		return taskRepository.getAllTaskCount();
	}

	@JavascriptInterface
	public String getAllCustomersLatLong() {
		Logger.debug("{} Getting all customers lat lon", LOG_TAG);
		return taskRepository.getAllCustomersLatLong();
	}

	@JavascriptInterface
	public List<MultipleTaskAtLocation> findMultipleTaskAtSameLocation() {
		Logger.debug("{} findMultipleTaskAtSameLocation called", LOG_TAG);
		return taskRepository.findMultipleTasksAtSameLocation();
	}

	/**
	 * offset and limit are passed on as strings for paging; the tasks are serialized with
	 * tasksToJson.
	 */
	@JavascriptInterface
	public String getAllTasks(String offset, String limit) {
		Logger.debug("{} Getting all tasks", LOG_TAG);

		List<Task> tasks = taskRepository.getFilteredTasks(offset, limit);
		return TaskJsonFactory.tasksToJson(tasks);
	}

	@JavascriptInterface
	public String getTaskTypeFormSchema() {
		return AppPreferences.getInstance().getAppTaskTypeForm();
	}

	@JavascriptInterface
	public String getTaskCustomFieldSchema() {
		return AppPreferences.getInstance().getAppTaskCustomSchema();
	}


	/**
	 * Reads sort order and sort field from preferences, falling back to DESC and DATE, converts
	 * filterJson with buildTimeFilter, and returns the matching tasks as synced-task JSON. Returns
	 * null when the filter selects neither a time range nor states, or when the filter JSON cannot
	 * be parsed.
	 */
	@JavascriptInterface
	public String getTaskFromFilter(String filterJson, String offset, String limit) {
		Logger.debug("{} Getting tasks for requested filter: {}", LOG_TAG, filterJson);

		SortOrder order = SortOrder.DESC;
		TaskSortField taskSortField = TaskSortField.DATE;
		try {
			// Enum valueOf throws IllegalArgumentException for any stored text that is not a
			// constant name; the default set above then stays in effect.
			order = SortOrder.valueOf(AppPreferences.getInstance().getTaskSortOrder());
		} catch (IllegalArgumentException iae) {
			Logger.info("{} Invalid sort order value. Setting sorting order to DESC", LOG_TAG);
		}

		try {
			taskSortField = TaskSortField.valueOf(AppPreferences.getInstance().getTaskSortBy());
		} catch (IllegalArgumentException iae) {
			Logger.info("{} Invalid sort by value. Setting sorting based on DATE", LOG_TAG);
		}

		try {
			Object[] filter = buildTimeFilter(filterJson);
			String selection = (String) filter[0];
			String[] selectionArgs = (String[]) filter[1];

			if (selection != null) {
				return TaskJsonFactory.syncedTasksToJson(taskRepository.getTasksForQuery(selection, selectionArgs, offset, limit, order, taskSortField));
			}
		} catch (JSONException jsone) {
			Logger.error("{} Error getting filter from JSON filter string. Cause {} ", LOG_TAG, jsone.getMessage());
		}

		return null;
	}

	@JavascriptInterface
	public String getTaskListRequestFilterString() {
		return CDPRequestFactory.buildTaskListFilter(context);
	}

	@JavascriptInterface
	public String getTaskSortOrder() {
		return AppPreferences.getInstance().getTaskSortOrder();
	}

	@JavascriptInterface
	public void saveTaskSortOrder(String order) {
		AppPreferences.getInstance().setTaskSortOrder(order);
	}

	@JavascriptInterface
	public String getTaskListSortByField() {
		return AppPreferences.getInstance().getTaskListSortByField();
	}

	@JavascriptInterface
	public String getTaskSortBy() {
		return AppPreferences.getInstance().getTaskSortBy();
	}

	@JavascriptInterface
	public void saveTaskSortBy(String sortBy) {
		AppPreferences.getInstance().setTaskSortBy(sortBy);
	}

	@JavascriptInterface
	public String getTaskStateFlowConfig() {
		return AppPreferences.getInstance().getStateFlowConfiguration();
	}

	@JavascriptInterface
	public int getTaskStateFlowConfigVersion() {
		return AppPreferences.getInstance().getStateFlowConfigVersion();
	}

	@JavascriptInterface
	public void setCheckInFlag() {
		AppPreferences.getInstance().setCheckedIn(true);
	}

	@JavascriptInterface
	public void flagOfRegistered(boolean flag) {
		AppPreferences.getInstance().setRegistered(flag);
	}

	@JavascriptInterface
	public void clearCheckinFlag() {
		AppPreferences.getInstance().setCheckedIn(false);
	}

	@JavascriptInterface
	public boolean isCheckedIn() {
		return AppPreferences.getInstance().isCheckedIn();
	}

	@JavascriptInterface
	public long getCheckInTime() {
		return AppPreferences.getInstance().getLastCheckinTime();
	}

	@JavascriptInterface
	public long getPreviousCheckInTime() {
		return AppPreferences.getInstance().getPreviousCheckinTime();
	}

	@JavascriptInterface
	public void setCheckInTime(long checkinTime) {
		AppPreferences.getInstance().setLastCheckinTime(checkinTime);
	}

	@JavascriptInterface
	public void setPreviousCheckInTime(long checkinTime) {
		AppPreferences.getInstance().setPreviousCheckinTime(checkinTime);
	}

	@JavascriptInterface
	public void setPanelOpen(boolean isOpen) {
		AppPreferences.getInstance().setPanelOpen(isOpen);
	}

	/**
	 * Schedules a one-shot RTC_WAKEUP alarm that starts CheckinNotificationService at the stored
	 * maximum check-in time of day. The stored text is null-checked, but the empty case ends here
	 * with no alarm.
	 */
	@JavascriptInterface
	public void setMaxTimeCheckinAlarm() {
		// Cancels any alarm this instance already holds first, so repeated calls leave at most one
		// pending.
		removeMaxTimeCheckinAlarm();

		String maxCheckinTimeStr = AppPreferences.getInstance().getMaxCheckinTime();
		if (maxCheckinTimeStr != null && !maxCheckinTimeStr.isEmpty()) {
			// The text is read by position as hh:mm AM/PM. For example, 09:30 PM gives hour 9,
			// minute 30 and PM, so hour 9 is set in the PM half of the day.
			String hrStr = maxCheckinTimeStr.substring(0, 2);
			String minStr = maxCheckinTimeStr.substring(3, 5);
			String amPmStr = maxCheckinTimeStr.substring(6, 8);

			Date now = new Date();
			Calendar maxCheckinTime = Calendar.getInstance();
			Calendar currDT = Calendar.getInstance();
			currDT.setTime(now);
			maxCheckinTime.setTime(now);
			if (amPmStr.equalsIgnoreCase("PM")) {
				maxCheckinTime.set(Calendar.AM_PM, Calendar.PM);
			} else {
				maxCheckinTime.set(Calendar.AM_PM, Calendar.AM);
			}
			// Calendar.HOUR is 0-11, so 12 o'clock maps to 0
			maxCheckinTime.set(Calendar.HOUR, Integer.parseInt(hrStr) % 12);
			maxCheckinTime.set(Calendar.MINUTE, Integer.parseInt(minStr));
			maxCheckinTime.set(Calendar.SECOND, 0);
			maxCheckinTime.set(Calendar.MILLISECOND, 0);

			// A target already past today moves to tomorrow: at 22:00, a 21:30 target becomes
			// 21:30 the next day.
			if (maxCheckinTime.before(currDT)) {
				maxCheckinTime.add(Calendar.DATE, 1);
			}

			long alarmTimeInMillis = maxCheckinTime.getTimeInMillis();
			Intent intent = new Intent(context, CheckinNotificationService.class);
			// Request code 0, no flags. The PendingIntent and AlarmManager are kept in fields for
			// later cancellation.
			checkinPendingIntent = PendingIntent.getService(context, 0, intent, 0);
			checkinAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			checkinAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, checkinPendingIntent);
		}
	}

	/**
	 * Cancels only the alarm recorded in the fields and then clears them, so a second call finds
	 * nothing and only logs a warning.
	 */
	@JavascriptInterface
	public void removeMaxTimeCheckinAlarm() {
		if (checkinAlarmManager != null && checkinPendingIntent != null) {
			checkinAlarmManager.cancel(checkinPendingIntent);
			checkinAlarmManager = null;
			checkinPendingIntent = null;
		} else {
			Logger.warn("{} No max time checkin alarm to clean!!", LOG_TAG);
		}
	}

	/**
	 * Cancels the battery report schedule described by the battery device status config; if that
	 * config cannot be read, only an error is logged.
	 */
	@JavascriptInterface
	public void stopBatteryService() {
		Logger.info("Stopping Battery Status Service");
		DeviceStatusInfo batteryInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
		if (batteryInfo != null) {
			deviceStatusManager.cancelService(batteryInfo);
		} else {
			Logger.error("Error reading device status configuration while stopping BatteryService");
		}
	}

	/**
	 * Schedules battery reporting only when DeviceStatusAlarmScheduler says it is not already
	 * scheduled, so repeated calls add no second schedule.
	 */
	@JavascriptInterface
	public void startBatteryService() {
		Logger.info("Starting BatteryStatus Service...");
		DeviceStatusInfo batteryInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
		if (batteryInfo != null) {
			if (!deviceStatusManager.isScheduled(batteryInfo)) {
				deviceStatusManager.scheduleService(batteryInfo);
			}
		} else {
			Logger.error("Error reading device status configuration while starting BatteryService");
		}
	}

	@JavascriptInterface
	public int getAppInternalConfigVersion() {
		return AppPreferences.getInstance().getTimeOutConfigVersion();
	}

	/**
	 * Runs only when the wakeful location service is not already running. It starts location
	 * tracking, enables the BroadcastScheduler receiver component and arms that receiver's first
	 * alarm. stopLS reverses all three steps without checking state.
	 */
	@JavascriptInterface
	public void startLS() {
		if (!WakefulLocationScheduler.isWakefulLocationServiceRunning(context)) {
			Logger.info("Starting Location Service...");
			locationService.start();

			// DONT_KILL_APP keeps the app process alive while the component's enabled state
			// changes.
			ComponentName receiver = new ComponentName(context, BroadcastScheduler.class);
			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);

			scheduleBroadcastAlarm(context);

		} else {
			Logger.info("Location service is already started.");
		}
	}

	@JavascriptInterface
	public void stopLS() {
		Logger.info("Stopping Location Service");
		locationService.stop();
		ComponentName receiver = new ComponentName(context, BroadcastScheduler.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		cancelBroadcastAlarm(context);

	}

	/**
	 * Arms a one-shot alarm 15 minutes ahead (15*60*1000 = 900000 ms) that broadcasts to
	 * BroadcastScheduler with request code 1, the code cancelBroadcastAlarm relies on. Marshmallow
	 * and later use setExactAndAllowWhileIdle so it can fire in Doze, Lollipop uses setExact, and
	 * earlier versions schedule nothing.
	 */
	@SuppressLint("NewApi")
	public void scheduleBroadcastAlarm(Context context) {
		if (AppHelper.isMarshmallowOrLater()) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, BroadcastScheduler.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
			alarmManager.setExactAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP,
					(System.currentTimeMillis() + 15 * 60 * 1000), pendingIntent);
		} else if (AppHelper.isLollipopOrLater()) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, BroadcastScheduler.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
			alarmManager.setExact(
					AlarmManager.RTC_WAKEUP,
					(System.currentTimeMillis() + 15 * 60 * 1000), pendingIntent);
		}
	}

	@JavascriptInterface
	public boolean getProximityNotification() {
		return AppPreferences.getInstance().isProximityNotification();
	}

	@JavascriptInterface
	public float getProximityRadius() {
		Logger.info("getting proximity radius");
		return AppPreferences.getInstance().getProximityRadius();
	}

	/**
	 * Alerts are removed only while the proximity preference is on; with it off, this does
	 * nothing.
	 */
	@JavascriptInterface
	public void stopProximityAlerts() {
		Logger.info("Stopping Proximity Alerts");
		if (AppPreferences.getInstance().isProximityNotification()) {
			ProximityAlertService proximityAlertService = new ProximityAlertService(context.getApplicationContext());
			proximityAlertService.removeAllProximityAlerts();
		}
	}

	/**
	 * Passes customerType before taskId, the reverse of this method's parameter order.
	 */
	@JavascriptInterface
	public String getLatLongByTaskid(String taskId, String customerType) {

		Logger.debug("{} Getting lat lon by colName", LOG_TAG, taskId);

		return taskRepository.getLatLongByTaskId(customerType, taskId);
	}

	@JavascriptInterface
	public void setStatusAsTaskFetchingInProgressFirstTime() {

		Logger.debug("{} setStatusAsTaskFetchingInProgressFirstTime", LOG_TAG);

		taskFetchService.setRetryPending(true);
	}

	@JavascriptInterface
	public void setStatusAsTaskRefreshFailedFirstTime() {

		Logger.debug("{} setStatusAsTaskRefreshFailedFirstTime", LOG_TAG);

		taskFetchService.setRefreshFailed(true);
	}

	/**
	 * Hands the raw server refresh JSON to TaskRefreshUtil.parseRefreshResponse and returns
	 * whether that parse reported success.
	 */
	@JavascriptInterface
	public boolean addTaskFromServerToDeviceDatabase(String json) {

		final String tasksUpdateResponse = json;

		Logger.debug("{} Adding task data from server for refresh response", LOG_TAG);

		return taskFetchService.parseRefreshResponse(tasksUpdateResponse).isSuccess();
	}

	/**
	 * Only reads and returns the stored token status; no expiry is checked and no progress flag is
	 * set here.
	 */
	@JavascriptInterface
	public String checkSecurityTokenExpiryAndSetInProgress() {
		String tokenStatus = AppPreferences.getInstance().getTokenStatus();

		Logger.info("{} Fetched security token", LOG_TAG);
		return tokenStatus;
	}

	@JavascriptInterface
	public String getAllConflictedTasks() {
		return TaskJsonFactory.syncedTasksToJson(taskRepository.getConflictedTasks());
	}

	@JavascriptInterface
	public boolean removeAllConflictTasks() {
		return taskRepository.removeAllConflictedOfflineTasks();
	}

	/**
	 * When conflicted tasks exist, a localized alert notification is also shown before the result
	 * is returned.
	 */
	@JavascriptInterface
	public boolean hasConflictedTasks() {
		boolean hasConflicts = taskRepository.hasConflictedTasks();
		if (hasConflicts) {
			String title = AppHelper.getConfigValue(MessageKey.TASKS_IN_OFFLINE_STATE_TITLE);
			String message = AppHelper.getConfigValue(MessageKey.TASKS_IN_OFFLINE_STATE_MESSAGE);
			AppHelper.showAlertNotification(context, title, message);
		}
		return hasConflicts;
	}

	@JavascriptInterface
	public boolean isTaskInConflictState(long taskId) {
		return taskRepository.isTaskInConflictState(taskId);
	}

	@JavascriptInterface
	public boolean isTaskOfflineDataPresent(long taskId) {
		return new TaskService(context).isTaskOfflineDataPresent(taskId);
	}

	/**
	 * Delegates to TaskRefreshUtil.clearStaleTasks and returns its result.
	 */
	@JavascriptInterface
	public boolean truncateTaskListTable() {

		Logger.debug("{} truncateTaskTables", LOG_TAG);

		return taskFetchService.clearStaleTasks();
	}

	/**
	 * Parses the server's customer history response with CustomerRecordUtil and returns that
	 * result's success flag.
	 */
	@JavascriptInterface
	public boolean addCustomerPastHistoryRecordFromServerToDeviceDatabase(String json) {

		Logger.debug("{} Adding customer past task history data from server for customer task history fetch response", LOG_TAG);

		return customerHistoryManager.processResponse(json).getSuccess();
	}

	/**
	 * Starts task fetching with true and initializes the customer history database.
	 */
	@JavascriptInterface
	public void startServicesOnAuthentication() {
		taskFetchService.startFetch(true);
		customerHistoryManager.initDatabase();
	}

	@JavascriptInterface
	public void stopTaskFetchService() {
		Logger.info("Stopping Task Fetch Service");
		taskFetchService.stopFetch();
	}

	/**
	 * Returns -1 when the GPS and network providers are both enabled, 3 when both are off, 2 when
	 * only GPS is off and 1 when only network is off.
	 */
	@JavascriptInterface
	public int checkLocationProvider() {
		int locationProviderType = -1;

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gps_enabled && !network_enabled) {
			Logger.info("Providers are disabled");
			locationProviderType = 3;
		} else if (!gps_enabled) {
			Logger.info("GPS Provider is not enabled");
			locationProviderType = 2;
		} else if (!network_enabled) {
			Logger.info("Network Provider is not enabled");
			locationProviderType = 1;
		}

		return locationProviderType;
	}

	@JavascriptInterface
	public void openGPSIntent() {
		Logger.info("openGPSIntent");
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

	public LocationServiceController getLocationService() {
		return locationService;
	}

	public DeviceStatusAlarmScheduler getDeviceStatusManager() {
		return deviceStatusManager;
	}

	public TaskRefreshUtil getTaskFetchService() {
		return taskFetchService;
	}

	@JavascriptInterface
	public int getFirstPagetoShow() {
		return AppHelper.getCurrentPageIndex();
	}

	/**
	 * Builds the JSON by string concatenation: mcc and mnc are bare numbers from the resource
	 * configuration, imei and imsi are quoted values from TelephonyManager, and devicetype is
	 * always android.
	 */
	@JavascriptInterface
	public String getTelephonyJson() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String jsonString = "{\"mcc\":" + context.getResources().getConfiguration().mcc;
		jsonString += ",\"mnc\":" + context.getResources().getConfiguration().mnc;
		jsonString += ",\"imei\":" + "\"" + tm.getDeviceId() + "\"";
		jsonString += ",\"imsi\":" + "\"" + tm.getSubscriberId() + "\"";
		jsonString += ",\"devicetype\":\"android\"}";
		return jsonString;
	}

	@JavascriptInterface
	public String getToken() {
		return AppPreferences.getInstance().getAccessToken();
	}

	@JavascriptInterface
	public String getURI() {
		return AppPreferences.getInstance().getErtUrl();
	}

	@JavascriptInterface
	public String getRefreshToken() {
		return AppPreferences.getInstance().getRefreshToken();
	}

	@JavascriptInterface
	public String getUserid() {
		return AppPreferences.getInstance().getUserId();
	}

	@JavascriptInterface
	public String getMacid() {
		return AppPreferences.getInstance().getMacId();
	}

	/**
	 * Returns the stored MAC id, creating one from deviceId and serial only when none is stored;
	 * once a value exists, later calls return it whatever arguments they pass.
	 */
	@JavascriptInterface
	public String getLoginMACId(String deviceId, String serial) {
		String macId = AppPreferences.getInstance().getMacId();
		return macId == null ? AppPreferences.getInstance().createMacId(deviceId, serial) : macId;
	}

	@JavascriptInterface
	public String getImei() {
		return AppPreferences.getInstance().getImei();
	}

	@JavascriptInterface
	public String getImsi() {
		return AppPreferences.getInstance().getImsi();
	}

	@JavascriptInterface
	public String getGCMId() {
		return AppPreferences.getInstance().getRegId();
	}

	@JavascriptInterface
	public String getEnterpriseId() {
		return AppPreferences.getInstance().getEnterpriseId();
	}

	@JavascriptInterface
	public String getMsisdn() {
		return AppPreferences.getInstance().getMobileNumber();
	}

	@JavascriptInterface
	public boolean isSMSVerified() {
		return AppPreferences.getInstance().isVerifiedWithSms();
	}

	@JavascriptInterface
	public void clearMobileProperty() {
		AppPreferences.getInstance().clearMobileVerification();
	}

	/**
	 * Returns true only when the notification flag is set and the stored task id equals taskId
	 * ignoring case. With clearFlag true, the flag is also reset, so the next call returns false.
	 */
	@JavascriptInterface
	public boolean getTaskUpdateNotificationFlag(boolean clearFlag, String taskId) {
		boolean taskNotification = false;
		Logger.debug("getUserLogLevel called");
		if (AppPreferences.getInstance().isNotificationFlag() && AppPreferences.getInstance().getTaskId().equalsIgnoreCase(taskId)) {
			if (clearFlag) {
				AppPreferences.getInstance().setNotificationFlag(false);
			}
			taskNotification = true;
		}
		return taskNotification;
	}

	/**
	 * History is cleared inside runOnUiThread because WebView methods must run on the UI thread.
	 */
	@JavascriptInterface
	public void clearWebViewHistory() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.clearHistory();
			}
		});

	}

	@JavascriptInterface
	public void saveTaskComment(String commentJsonStr) {
		Logger.debug("{} Saving task comment", LOG_TAG);
		TaskComment taskCommentsObj = TasksCommentsUtil.parseTaskCommentFromJson(commentJsonStr);
		commentRepository.saveTaskComment(taskCommentsObj);
	}

	@JavascriptInterface
	public String saveTaskCommentOffline(String offlineTaskObj) {

		Logger.debug("{} Saving task comment", LOG_TAG);
		TaskComment taskComment = TasksCommentsUtil.parseOfflineTaskCommentFromJson(offlineTaskObj);

		return commentRepository.saveOfflineTaskComment(taskComment);
	}

	@JavascriptInterface
	public void saveTaskCommentList(String allTaskComments) {
		Logger.debug("{} Saving task comments", LOG_TAG);
		commentRepository.saveTaskComments(allTaskComments);
	}

	/**
	 * ActivityLogService.saveTaskComments takes the JSON array first and the task id second.
	 */
	@JavascriptInterface
	public void saveActivityLogsList(String taskId, String jsonArray) {
		Logger.debug("{} Saving activity log list", LOG_TAG);
		activityLogRepository.saveTaskComments(jsonArray, taskId);
	}

	@JavascriptInterface
	public String getTaskCommentsByTaskId(String taskId) {

		Logger.debug("{} Getting task comments for taskid {}", LOG_TAG, taskId);

		return commentRepository.getTaskComments(taskId);
	}

	@JavascriptInterface
	public String getActivityLogsByTaskId(String taskId) {

		Logger.debug("{} Getting task comments for taskid {}", LOG_TAG, taskId);

		return activityLogRepository.getTaskComments(taskId);
	}

	@JavascriptInterface
	public long getLatestCommentTime(String taskId) {

		Logger.debug("{} Getting latest comment time for taskid {}", LOG_TAG, taskId);

		return commentRepository.getLatestCommentTime(taskId);
	}

	/**
	 * Passes state, custom fields and modified-time JSON unchanged to
	 * TaskService.updateTaskWithNotes; the offline variant below calls updateOfflineTaskWithNotes
	 * with the same arguments.
	 */
	@JavascriptInterface
	public boolean updateTaskInformation(String taskId, String state, String customFields, String modifiedTimeJson) {

		Logger.debug("{} Updating task information for taskid {}", LOG_TAG, taskId);

		return taskRepository.updateTaskWithNotes(taskId, state, customFields, modifiedTimeJson);
	}

	@JavascriptInterface
	public boolean updateTaskInformationOffline(String taskId, String state, String customFields, String modifiedTimeJson) {

		Logger.debug("{} Updating task information offline for taskid {}", LOG_TAG, taskId);

		return taskRepository.updateOfflineTaskWithNotes(taskId, state, customFields, modifiedTimeJson);
	}

	/**
	 * Stores the callback name that dispatchScriptMessage uses later, then opens the notification
	 * ringtone picker in a chooser with RINGTONE_REQUEST_CODE. The current default notification
	 * tone is written back unchanged and passed as the existing URI, so the picker starts with it
	 * selected.
	 */
	@JavascriptInterface
    public void openIntentForCustomNotification(String notificationCallbackFun) {
		Logger.info("Setting custom Notification sound");
		this.callbackName = notificationCallbackFun;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Notification Tone");
		Uri existingTone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, existingTone);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingTone);
		((Activity) context).startActivityForResult(Intent.createChooser(intent, "Select Audio "), RINGTONE_REQUEST_CODE);
	}

	@JavascriptInterface
	public String getVersionNameFromManifest() {
		return CDPRequestFactory.getAppVersionName(context);
	}

	/**
	 * Opens the app's store page through the Play Store app and falls back to the web page when no
	 * activity handles the store URI; any other exception is only logged.
	 */
	@JavascriptInterface
	public void updateAppFromStore() {
		String appPackageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		} catch (Exception e) {
			Logger.error("{} Exception occured while launching google play store intent. Cause: {} ",
					LOG_TAG, e.getMessage());
		}
	}

	@JavascriptInterface
	public void setCustomNotification(boolean selectCustomTone) {
		AppPreferences.getInstance().setSelectSound(selectCustomTone);
	}

	@JavascriptInterface
    public boolean isCustomSound() {
		return AppPreferences.getInstance().isSelectSound();
	}

	/**
	 * Ignores null or empty input. Otherwise it saves the time and re-arms the alarm at once when
	 * the user is checked in, so a change applies to the current check-in.
	 */
	@JavascriptInterface
    public void setMaxTimeCheckin(String maxTimeCheckin) {
		if (maxTimeCheckin != null && !maxTimeCheckin.isEmpty()) {
			AppPreferences.getInstance().setMaxCheckinTime(maxTimeCheckin);
			if (isCheckedIn()) {
				setMaxTimeCheckinAlarm();
			}
		}
	}

	@JavascriptInterface
    public String getMaxTimeCheckin() {
		return AppPreferences.getInstance().getMaxCheckinTime();
	}

	@JavascriptInterface
	public String getTaskStateFormsSchema() {
		return AppPreferences.getInstance().getAppTaskFormsConfig();
	}

	@JavascriptInterface
    public long getCDPServerQueryTimeout() {
		Logger.debug("{} Getting CDP Server query timeout", LOG_TAG);
		return AppPreferences.getInstance().getServerRequestTimer();
	}

	@JavascriptInterface
	public void setEula() {
		Logger.debug("{} Setting Eula flag", LOG_TAG);
		AppPreferences.getInstance().setEulaAccepted();
	}

	@JavascriptInterface
	public void saveIsTaskDetailPageVisited(boolean checkFlag) {
		AppPreferences.getInstance().setTaskDetailPageVisited(checkFlag);
	}

	/**
	 * Uploads logs: first any stack trace files from the app directory, then every .txt file in
	 * the log directory, each through its own AttachmentUploadTask with no token and this instance
	 * as the interface. callbackName and elementId are stored first for the result notifications.
	 */
	@JavascriptInterface
    public void sendLogReport(String elementId, String callback) {
		Logger.debug("sendLogReport called");
		this.callbackName = callback;
		this.elementId = elementId;


		List<File> files = findTextLogFiles();

		sendStacktraceLogs();

		if (files != null && !files.isEmpty()) {
			// Device information and process state are written to the log before the uploads
			// start.
			Logger.warn(AppHelper.buildDeviceInfo(AppPreferences.getInstance().getContext()));
			Logger.warn(AppHelper.getSystemStateWithProcesses(AppPreferences.getInstance().getContext()));
			for (File file : files) {
				new AttachmentUploadTask(file.getAbsolutePath(), null, this, context).execute();
			}
		} else {
			Logger.error("no files found in the directory while sending error log");
		}

	}

	public void sendStacktraceLogs() {
		List<File> files = findStacktraceFiles();
		if (files != null && !files.isEmpty()) {
			Logger.warn(AppHelper.buildDeviceInfo(AppPreferences.getInstance().getContext()));
			Logger.warn(AppHelper.getSystemStateWithProcesses(AppPreferences.getInstance().getContext()));
			for (File file : files) {
				new AttachmentUploadTask(file.getAbsolutePath(), null, this, context).execute();
			}
		} else {
			Logger.error("no files found in the directory while sending exception log");
		}

	}

	/**
	 * Keeps only files named exactly MWMUnCaughtException.stacktrace in the app directory.
	 */
	private List<File> findStacktraceFiles() {
		File dir = new File(AppHelper.getAppDirectoryPath());
		File[] files = dir.listFiles();

		List<File> filteredFiles = new ArrayList<>();
		for (File file : files) {
			if (file.getName().equals("MWMUnCaughtException.stacktrace")) {
				filteredFiles.add(file);
			}
		}

		return filteredFiles;
	}

	/**
	 * Keeps every file in the log directory whose name ends in .txt; subdirectories are not
	 * searched.
	 */
	private List<File> findTextLogFiles() {
		File dir = Logger.getLogDirectory();
		File[] files = dir.listFiles();

		List<File> filteredFiles = new ArrayList<>();
		for (File file : files) {
			if (file.getName().endsWith(".txt")) {
				filteredFiles.add(file);
			}
		}

		return filteredFiles;
	}

	@JavascriptInterface
	public String getDevicename() {
		return AppPreferences.getInstance().getDeviceName();
	}

	@JavascriptInterface
	public String getFirstName() {
		return AppPreferences.getInstance().getFirstName();
	}

	@JavascriptInterface
	public String getLastName() {
		return AppPreferences.getInstance().getLastName();
	}

	@JavascriptInterface
	public String getEmail() {
		return AppPreferences.getInstance().getEmail();
	}

	@JavascriptInterface
	public String getDefaultDevicename() {
		return AppPreferences.getInstance().getDefaultDeviceName();
	}

	/**
	 * The same Images directory that copyFile writes to and notifyImageStatus deletes from.
	 */
	@JavascriptInterface
	public String getFileDirectoryPath() {
		File actualDirectory = new File(Logger.getLogDirectory() + File.separator + "Images");
		return actualDirectory.toString();
	}

	/**
	 * Decrypts encryptMac with RsaEncryptDecryptService and returns true only when the result
	 * equals a non-null password; any decryption failure returns false.
	 */
	@JavascriptInterface
	public boolean checkAuthenticationResponseFromMWM(String password, String encryptMac) {

		String decryptedMac = null;
		try {
			decryptedMac = RsaEncryptDecryptService.decrypt(encryptMac);
			if (password != null && password.equals(decryptedMac)) {
				return true;
			}
		} catch (Exception e) {
			Logger.error("{} Error encrypting data. Cause {} ", LOG_TAG, e.getMessage());
		}

		return false;
	}

	/**
	 * Returns null when encryption throws.
	 */
	@JavascriptInterface
	public String encryptData(String data) {
		String encryptData = null;
		try {
			encryptData = RsaEncryptDecryptService.encrypt(data);
		} catch (Exception e) {
			Logger.error("{} Error encrypting data. Cause {} ", LOG_TAG, e.getMessage());
		}
		return encryptData;
	}

	@JavascriptInterface
	public void showDialog(String title, String message) {
		AppHelper.createAlertDialog(context, title, message).show();
	}

	/**
	 * Finishes the hosting MainActivity; the cast throws when context is any other type.
	 */
	@JavascriptInterface
	public void exitApp() {
		Logger.debug("{} Exit App Called!", LOG_TAG);
		MainActivity main = (MainActivity) context;
		main.finish();
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
	 */
	@JavascriptInterface
    public void callCustomer(final String mobileNumber) {

		try {
			Logger.info("{} calling Number: {} ", LOG_TAG, mobileNumber);
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + mobileNumber));
			context.startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
			Logger.error("{} Activity not found", LOG_TAG);
		}
	}

	/**
	 * mailLocation becomes the mailto recipient, and the email apps are offered in a chooser.
	 */
	@JavascriptInterface
    public void openMailLink(final String mailLocation) {
		try {
			Logger.info("{} Opening the mail Link: {} ", LOG_TAG, mailLocation);
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", mailLocation, null));
			context.startActivity(Intent.createChooser(emailIntent, "Send Email..."));
		} catch (android.content.ActivityNotFoundException anfe) {
			Logger.error("{} App not Found for mail link", LOG_TAG);
		}
	}

    @JavascriptInterface
    public void openUrlSettings() {
		settingsHelper.showUrlDialog();
    }

	@JavascriptInterface
	public void openDeveloperOption() {
		settingsHelper.showPasswordDialog();
	}


	/**
	 * Returns true as soon as the sync is requested, whatever the later outcome.
	 */
	@JavascriptInterface
    public boolean forceSyncConflictedTask(long taskId) {
		SyncScheduler scheduler = new SyncScheduler(context);
		scheduler.startConflictTask(taskId);
		return true;
	}

	@JavascriptInterface
    public boolean forceSyncAllConflictedTasks() {
		SyncScheduler scheduler = new SyncScheduler(context);
		scheduler.startAllConflicts();
		return true;
	}

	@JavascriptInterface
    public void startOfflineSyncService() {
		SyncScheduler scheduler = new SyncScheduler(context);
		scheduler.scheduleSyncAll();
	}

	/**
	 * Returns the location string; the text EncryptionException when no valid security token is
	 * available; or null when no location exists.
	 */
	@JavascriptInterface
    public String getLocation() {
		String location = null;

		try {
			location = locationTracker.getLocationString(false);
			Logger.info("{} Available Location to push: {} ", LOG_TAG, location);
		} catch (EncryptionException ee) {
			location = EncryptionException.class.getSimpleName();
			Logger.error("{} App is not able to get valid security token.", LOG_TAG);
		} catch (LocationUnavailableException le) {
			Logger.error("{} Unable to get location to push. Reason: Location not available.", LOG_TAG);
		}

		return location;
	}

	@JavascriptInterface
    public String getGPSLocation() {
		return locationTracker.getGpsLocationJson();
	}

	/**
	 * Returns null when there is no tracker or no last known location; an empty string from the
	 * tracker is returned as it is after being logged.
	 */
	@JavascriptInterface
    public String getResourceLocation() {

		String location = null;

		if (locationTracker != null) {
			try {
				location = locationTracker.getLocationJson();
				if (location != null && !location.isEmpty()) {
					Logger.info("Resource Location actual : {} ", location);
				} else {
					Logger.error("No last known resource location found");
				}
			} catch (LocationUnavailableException le) {
				Logger.error("No last known resource location found. Reason: No location available.");
			}

		}
		return location;
	}

	/**
	 * Builds {"lat":…,"lon":…} from the best available location; null when none is available.
	 */
	@JavascriptInterface
	public String getCurrentLocation() {

		String location = null;

		try {
			Location lastKnownLoc = locationTracker.getBestLocation();
			JSONObject locationJson = new JSONObject();
			locationJson.put("lat", lastKnownLoc.getLatitude());
			locationJson.put("lon", lastKnownLoc.getLongitude());

			location = locationJson.toString();
		} catch (LocationUnavailableException le) {
			Logger.error("Could not create current location json object. Reason: Location not available");
		} catch (JSONException je) {
			Logger.error("Could not create current location json object");
		}
		return location;
	}

	@JavascriptInterface
	public String getDistanceUnitSystem() {
		return AppPreferences.getInstance().getDistanceUnitSystem();
	}

	/**
	 * Returns {"distance":n}, with n the whole meters from the best current location to lat/lon by
	 * LocationUtils.distanceMeters, or null when no location is available.
	 */
	@JavascriptInterface
	public String getDistanceToTask(double lat, double lon) {
		String distanceJsonStr = null;
		try {
			Location currentLocation = locationTracker.getBestLocation();
			long distance = LocationUtils.distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lon);
			JSONObject taskDistJson = new JSONObject();
			taskDistJson.put("distance", distance);
			distanceJsonStr = taskDistJson.toString();
		} catch (JSONException je) {
			Logger.warn("Could not calculate distance to task as location is not available");
		} catch (LocationUnavailableException lue) {
			Logger.error("Could not calculate distance to task as location is not available. Reason: Location not available.");
		}
		return distanceJsonStr;
	}

	/**
	 * Same result rules as getLocation, but returns the tracker's location object as text.
	 */
	@JavascriptInterface
    public String getLocationEventObject() {
		String location = null;

		try {
			location = locationTracker.getLocationObject().toString();
			Logger.info("{} Available Location to send as a part of request: {} ", LOG_TAG, location);
		} catch (EncryptionException ee) {
			location = EncryptionException.class.getSimpleName();
			Logger.error("App is not able to get valid security token.");
		} catch (LocationUnavailableException le) {
			Logger.error("Unable to get location to push. Reason: Location not available.");
		}

		return location;
	}

	@JavascriptInterface
	public int getEnterpriseConfigVersion() {
		return AppPreferences.getInstance().getEnterpriseConfigVersion();
	}

	@JavascriptInterface
	public int getDeviceStatusConfigVersion() {

		return AppPreferences.getInstance().getDeviceStatusConfigVersion();
	}

	@JavascriptInterface
	public int getTaskTypeFormConfigVersion() {
		return AppPreferences.getInstance().getAppTaskTypeFormsConfigVersion();
	}

	@JavascriptInterface
	public int getTaskStateFormVersion() {

		return AppPreferences.getInstance().getAppTaskStateFormVersion();
	}

	@JavascriptInterface
	public int getDownloadAppImagesConfigVersion() {

		return AppPreferences.getInstance().getAppImagesConfigVersion();
	}

	@JavascriptInterface
	public int getLabelMessagesVersion() {

		return AppPreferences.getInstance().getLabelMessageVersion();
	}

	/**
	 * Tells the page how far back to request timesheet history. latestcheckintime is the newest
	 * record's check-in time, or 0 if there is none. includeLatestCheckinTimeRecord is true only
	 * when that record has no checkout yet (checkout time 0). defaultfetchduration is the stored
	 * task fetch duration. Returns null on any failure; the DAO is closed either way.
	 */
	@JavascriptInterface
    public String getTimesheetFilter() {

		TimeSheetDaoImpl timeSheetDaoImpl = null;
		String jsonFilterStr = null;
		JSONObject jObj;
		try {
			timeSheetDaoImpl = new TimeSheetDaoImpl(context);
			timeSheetDaoImpl.open();
			// get the latest checkin time if any: if none return default fetch duration
			CheckinCheckoutRecord latestRecord = timeSheetDaoImpl.findLatest();

			long latestCheckinTime = 0L;
			boolean includeLatestCheckinTimeRecord = true;
			if (latestRecord != null) {

				latestCheckinTime = latestRecord.getCheckInTime();
				// case 1: Last checkin record was checkout, so checked out. then only simple filter is required
				if (latestRecord.getCheckOutTime() != 0) {
					includeLatestCheckinTimeRecord = false;
				}
			} else {
				includeLatestCheckinTimeRecord = false;
			}

			jObj = new JSONObject();
			jObj.put("latestcheckintime", latestCheckinTime);
			jObj.put("includeLatestCheckinTimeRecord", includeLatestCheckinTimeRecord);
			jObj.put("defaultfetchduration", AppPreferences.getInstance().getTaskFetchDuration());
			jsonFilterStr = jObj.toString();
		} catch (JSONException jsonEx) {
			Logger.error("{} JSONException getting timesheet filter json string. Cause: {} ", LOG_TAG,
					jsonEx.getMessage());
		} catch (Exception unexpectedException) {
			Logger.error("{} Exception getting timesheet filter json string. Cause: {} ", LOG_TAG,
					unexpectedException.getMessage());
		} finally {
			if (timeSheetDaoImpl != null) {
				timeSheetDaoImpl.close();
			}
		}

		return jsonFilterStr;
	}

	/**
	 * The battery counterpart of getTimesheetFilter: eventtype is the battery config code,
	 * latesteventtime is the newest stored record's time or 0, and defaultfetchduration is one day
	 * from preferences. Returns null when the battery config cannot be read.
	 */
	@JavascriptInterface
    public String getBatteryStatusReportFilter() {

		DeviceStatusReportDaoImpl deviceStatusReportDao = null;
		String jsonFilterStr = null;
		JSONObject jObj;
		try {
			deviceStatusReportDao = new DeviceStatusReportDaoImpl(context);
			deviceStatusReportDao.open();
			DeviceStatusInfo deviceStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
			if (deviceStatusInfo != null) {

				DeviceStatusDataRecord latestRecord = deviceStatusReportDao.getLatest(DeviceEventType.fromId(deviceStatusInfo.getCode()));

				long latestEventTime = 0L;
				if (latestRecord != null) {
					latestEventTime = latestRecord.getTime();
				}

				jObj = new JSONObject();
				jObj.put("eventtype", deviceStatusInfo.getCode());
				jObj.put("latesteventtime", latestEventTime);
				jObj.put("defaultfetchduration", AppPreferences.getInstance().getOneDayMillis());
				jsonFilterStr = jObj.toString();
			} else {
				Logger.error("{} Could not get battery status history request filter because DeviceStatusConfig for battery service does not exist", LOG_TAG);
			}
		} catch (JSONException jsonEx) {
			Logger.error("{} JSONException getting timesheet filter json string. Cause: {} ", LOG_TAG,
					jsonEx.getMessage());
		} catch (Exception unexpectedException) {
			Logger.error("{} Exception getting battery status filter json string. Cause: {} ", LOG_TAG,
					unexpectedException.getMessage());
		} finally {
			if (deviceStatusReportDao != null) {
				deviceStatusReportDao.close();
			}
		}

		return jsonFilterStr;
	}

	@JavascriptInterface
    public void saveCurrentTaskId(String taskId) {
		AppPreferences.getInstance().setCurrentTaskId(taskId);
	}

	@JavascriptInterface
	public String getCurrentTaskId() {
		return AppPreferences.getInstance().getCurrentTaskId();
	}

	@JavascriptInterface
	public boolean isTaskNotificationEnabled() {
		return AppPreferences.getInstance().isTaskNotification();
	}

	@JavascriptInterface
	public String getCustomerTaskHistorySchema() {
		return AppPreferences.getInstance().getAppTaskHistorySchema();
	}

	/**
	 * Each log method passes the page's text straight to Logger at the matching level.
	 */
	@JavascriptInterface
	public void logDebugMsg(String msg) {
		Logger.debug(msg);
	}

	@JavascriptInterface
	public void logInfoMsg(String msg) {
		Logger.info(msg);
	}

	@JavascriptInterface
	public void logErrorMsg(String msg) {
		Logger.error(msg);
	}

	@JavascriptInterface
	public void logWarnMsg(String msg) {
		Logger.warn(msg);
	}

	/**
	 * The level is parsed with Integer.valueOf, which throws NumberFormatException for non-numeric
	 * text; the value is both saved and applied to Logger at once.
	 */
	@JavascriptInterface
	public void setUserLogLevel(String loglevel) {
		Logger.debug("setUserLogLevel called");
		AppPreferences.getInstance().setUserLoggerLevel(Integer.valueOf(loglevel));
		Logger.setLogLevel(Integer.valueOf(loglevel));
	}

	@JavascriptInterface
	public String getUserLogLevel() {
		Logger.debug("getUserLogLevel called");
		return AppPreferences.getInstance().getUserLoggerLevel();
	}

	/**
	 * Saves the preference and immediately adds or removes every proximity alert to match it.
	 */
	@JavascriptInterface
    public void setProximityNotification(boolean proximityNotification) {
		Logger.info("Saving Proximity Notification {} ", String.valueOf(proximityNotification));
		AppPreferences.getInstance().setProximityNotification(proximityNotification);
		// add or remove proximity alert from service
		ProximityAlertService proximityAlertService = new ProximityAlertService(context.getApplicationContext());
		if (proximityNotification) {
			proximityAlertService.addAllProximityAlerts();
		} else {
			proximityAlertService.removeAllProximityAlerts();
		}
	}

	/**
	 * A new radius is saved and all alerts refreshed only when it differs from the stored one, so
	 * the same value does nothing. Non-numeric text makes Float.parseFloat throw.
	 */
	@JavascriptInterface
    public void setProximityRadius(String radius) {
		Logger.debug("Saving proximity radius");
		float radiusValue = Float.parseFloat(radius);
		// refresh proximity alerts only when the radius changed
		if (Math.abs((radiusValue - AppPreferences.getInstance().getProximityRadius())) > 0) {
			AppPreferences.getInstance().setProximityRadius(radiusValue);
			ProximityAlertService proximityAlertService = new ProximityAlertService(context.getApplicationContext());
			proximityAlertService.refreshAllAlerts();
		}

	}

	/**
	 * Returns milliseconds, as stored by setTaskFetchDuration, not days.
	 */
	@JavascriptInterface
	public long getTaskFetchDuration() {
		Logger.info("Retrieving the Number of Days");
		return AppPreferences.getInstance().getTaskFetchDuration();
	}

	/**
	 * Converts whole days to milliseconds: 7 days gives 7*24*60*60 = 604800, then *1000 =
	 * 604800000 ms. The stored latest task modified time is reset to 0 at the same time.
	 */
	@JavascriptInterface
	public void setTaskFetchDuration(String days) {
		Logger.info("Saving the Number of Days");
		long durationMillis = Integer.parseInt(days) * 24 * 60 * 60 * 1000L;
		AppPreferences.getInstance().setTaskFetchDuration(Long.valueOf(durationMillis));
		AppPreferences.getInstance().setLatestTaskModifiedTime(0L);
	}

	@JavascriptInterface
    public void setTaskNotification(boolean taskNotification) {
		Logger.info("Saving Task Notificationflag {} ", String.valueOf(taskNotification));
		AppPreferences.getInstance().setTaskNotification(taskNotification);
	}

	@JavascriptInterface
	public void openUrlLink(final String urlLocation) {
		try {
			Logger.info("{} Opening the bydefault Link: {} ", LOG_TAG, urlLocation);
			String tempUrlLocation;
			if (urlLocation.startsWith("http://") || urlLocation.startsWith("https://")) {
				tempUrlLocation = urlLocation;
			} else {
				tempUrlLocation = "http://" + urlLocation;
			}
			Intent urlIntent = new Intent(Intent.ACTION_VIEW);
			urlIntent.setData(Uri.parse(tempUrlLocation));
			context.startActivity(Intent.createChooser(urlIntent, "Open Using..."));
		} catch (android.content.ActivityNotFoundException anfe) {
			Logger.error("{} App not found for URL link", LOG_TAG);
		}
	}

	/**
	 * Stores the callback name that notifyImageSelected uses later, then shows the camera/gallery
	 * chooser.
	 */
	@JavascriptInterface
	public void openCameraIntent(String callback, String sourceType, final long fileSize, final String order) {
		this.callbackName = callback;
		showImageSourceDialog(sourceType, fileSize, order);
	}

	/**
	 * Stores the callback and element for the result notification, then starts an
	 * AttachmentUploadTask for the file with the given token.
	 */
	@JavascriptInterface
	public void uploadImgOnServer(String filePath, String elementId, String callback, String token) {
		//Call the upload service
		this.callbackName = callback;
		this.elementId = elementId;
		AttachmentUploadTask uploadTask = new AttachmentUploadTask(filePath, token, this, context);
		uploadTask.execute();
	}


	/**
	 * Runs a FileServiceTask download on its own single-thread pool. shutdown right after
	 * submission lets the queued task finish, while the pool accepts nothing more and its thread
	 * ends afterwards.
	 */
	@JavascriptInterface
	public void downloadImage(String fileName, long fileId, long fileSize, String callBack) {
		this.downloadCallbackName = callBack;
		FileDownloadInfo fileinfo = new FileDownloadInfo(fileName, fileId, fileSize, "downloadrequest");
		uploadService = new FileServiceTask(this, fileinfo, null, context);
		ExecutorService pool = Executors.newFixedThreadPool(1);
		uploadService.executeOnExecutor(pool);
		pool.shutdown();
	}

	/**
	 * Same pattern as downloadImage, with a deleterequest of size 0 and the caller's token; the
	 * callback name goes to callbackName, not downloadCallbackName.
	 */
	@JavascriptInterface
	public void deleteImagefromServer(String callback, String filename, long fileId, String token) {
		this.callbackName = callback;

		FileDownloadInfo fileinfo = new FileDownloadInfo(filename, fileId, 0L, "deleterequest");
		uploadService = new FileServiceTask(this, fileinfo, token, context);
		ExecutorService pool = Executors.newFixedThreadPool(1);
		uploadService.executeOnExecutor(pool);
		pool.shutdown();
	}

	/**
	 * Deletes a file from the log directory only when its canonical path lies inside that
	 * directory; a name that resolves elsewhere, such as one climbing out with .., is logged and
	 * left alone.
	 */
	@JavascriptInterface
	public void deleteUserLogFiles(String filename) {
		File actualDirectory = Logger.getLogDirectory();
		if (actualDirectory != null && actualDirectory.isDirectory() && actualDirectory.exists()) {
			File fileDir = new File(actualDirectory, filename);
			if (isInsideDirectory(actualDirectory, fileDir)) {
				fileDir.delete();
			} else {
				Logger.error("{} Refusing to delete file outside log directory: {}", LOG_TAG, filename);
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires the base path
	 * plus a separator as the prefix. With base /a/Images, /a/Images/x.jpg passes, while
	 * /a/ImagesOld/x.jpg and /a/Images itself fail. A canonicalization error returns false.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the plain files in AppInternalImages and leaves subdirectories and their contents in
	 * place.
	 */
	@JavascriptInterface
	public void cleanAppInternalImages() {
		File appInternalImagesDirectory = new File(Logger.getLogDirectory() + File.separator + "AppInternalImages");
		if (appInternalImagesDirectory.exists()) {
			for (File file : appInternalImagesDirectory.listFiles()) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns the absolute path of a cached image named filename in AppInternalImages when one
	 * exists; otherwise returns the relative asset path
	 * css/themes/default/images/<filetype>/<filename>.png.
	 */
	@JavascriptInterface
	public String getFilePath(String filename, String filetype) {

		String returnDATA = "";
		File actualDirectory = new File(Logger.getLogDirectory() + File.separator + "AppInternalImages" + File.separator + filename);
		if (actualDirectory != null && actualDirectory.exists()) {
			returnDATA = actualDirectory.getAbsolutePath();
		} else {
			returnDATA = "css/themes/default/images/" + filetype + "/" + filename + ".png";
		}
		return returnDATA;
	}

	/**
	 * Opens ImageEnlarge with path and caption extras; a null path is only logged.
	 */
	@JavascriptInterface
    public void showImageOnImgView(String filePath, String caption) {
		if (null != filePath) {
			Intent intent = new Intent(context, ImageEnlarge.class);
			intent.putExtra("path", filePath);
			intent.putExtra("caption", caption);
			((Activity) context).startActivity(intent);
		} else {
			Logger.error(" {} Received empty file path while enlarging the view");
		}
	}

	/**
	 * Saves the image names and hands caching to MainActivity, so context must be that activity.
	 */
	@JavascriptInterface
	public void syncAppIcons(String imageJson, String path, String imagesName) {
		AppPreferences.getInstance().setImagesName(imagesName);
		MainActivity mainActivity = (MainActivity) context;
		mainActivity.cacheImage(imageJson, path, imagesName);
	}

	/**
	 * Reports a picked or captured image to the task detail page. From the path it derives a
	 * randomized name through AppHelper.randomizeFileName, the real file name, the length in bytes
	 * (0 for a missing file, as File.length returns) and the extension; sourceType comes from
	 * preferences. An empty callbackName becomes imageSelectionComplete before the event is
	 * triggered.
	 */
	public void notifyImageSelected(final String filePath, final String caption) {
		final File file = new File(filePath);
		final String actualFileName = file.getName();
		final String fileName = (AppHelper.randomizeFileName(actualFileName));
		final long fileSize = file.length();
		final String sourceType;
		sourceType = AppPreferences.getInstance().getSourceType();
		final String extension = AppHelper.getExtensionOf(actualFileName);

		if (AppHelper.isEmptyString(callbackName)) {
			callbackName = "imageSelectionComplete";
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String setCallbackMSG = "javascript:$(\"#mrmTaskdetailDivPageId\").trigger({"
						+ "type:'" + callbackName + "', src:" + MainActivity.toJsStringLiteral(filePath) + ", name:" + MainActivity.toJsStringLiteral(fileName)
						+ ", fullname:" + MainActivity.toJsStringLiteral(actualFileName) + ", caption:" + MainActivity.toJsStringLiteral(caption)
						+ ", filesize:\"" + fileSize + "\", filetype:" + MainActivity.toJsStringLiteral(extension) + ", sourcetype:\"" + sourceType + "\"})";

				webView.loadUrl(setCallbackMSG);
			}
		});
	}

	@JavascriptInterface
	public boolean isOfflineSyncServiceRunning() {
		return AppPreferences.getInstance().isSyncServiceRunning();
	}

	/**
	 * taskid arrives as text and is parsed to a long before the field conflicts are looked up and
	 * returned as JSON.
	 */
	@JavascriptInterface
	public String getTaskConflictFieldDetails(String taskid) {
		return ConflictJsonFactory.conflictsToJson(taskRepository.findFieldConflicts(Long.valueOf(taskid).longValue()));
	}

	/**
	 * Deletes every stored version of the offline task and reports the boolean result through
	 * notifyOfflineDataRemoved's local broadcast.
	 */
	@JavascriptInterface
    public void removeConflictTask(long taskId, String callbackName) {
		this.callbackName = callbackName;
		notifyOfflineDataRemoved(taskRepository.removeOfflineTaskAllVersions(taskId));
	}

	/**
	 * Returns the localized expiry warning with the remaining whole days filled in, or null when
	 * no expiry date is stored (0) or the date has passed. The TimeUnit conversion truncates: 36
	 * hours left gives 1 day, and under 24 hours gives 0.
	 */
	@JavascriptInterface
	public String daysToExpireMessage() {
		long expiryDate = AppPreferences.getInstance().getAppSupportExpiryDate();
		if (expiryDate != 0) {
			long now = System.currentTimeMillis();
			long daysDifference = expiryDate - now;
			if (daysDifference > -1) {
				String message = AppPreferences.getInstance().getStringPref(MessageKey.APP_VERSION_NOT_SUPPORTED_WARNING_MESSAGE.getValue());
				message = MessageFormat.format(message, TimeUnit.DAYS.convert(daysDifference, TimeUnit.MILLISECONDS));
				return message;
			}
		}
		return null;
	}

	/**
	 * Returns true at most once per calendar day, and only when an expiry warning is set and a
	 * check has been recorded. Returning true also stores now as the last warning date, so a
	 * second call the same day returns false.
	 */
	@JavascriptInterface
	public boolean shouldAppExpiryWarningBeShown() {
		boolean shouldWarn = true;
		if (AppPreferences.getInstance().isAppSupportExpiryWarningSet()
				&& (AppPreferences.getInstance().getAppSupportExpiryLastCheckDate() != 0)) {
			long lw = AppPreferences.getInstance().getAppSupportExpiryLastWarningDate();
			if (!DateUtils.isToday(lw)) {
				AppPreferences.getInstance().setAppSupportExpiryLastWarningDate(new Date().getTime());
			} else {
				shouldWarn = false;
			}
		} else {
			shouldWarn = false;
		}
		return shouldWarn;
	}

	/**
	 * Sends the version expiry status request only when the last recorded check date is not today;
	 * an EncryptionException is only logged.
	 */
	@JavascriptInterface
	public void checkCurrentVersionExpiry() {
		boolean sendVersionExpCheckReq = false;
		try {
			long lastCheckTime = AppPreferences.getInstance().getAppSupportExpiryLastCheckDate();
			if (!DateUtils.isToday(lastCheckTime)) {
				sendVersionExpCheckReq = true;
			}

			if (sendVersionExpCheckReq) {
				CdpMessenger.sendAppVersionExpiryStatusRequest(context);
			}
		} catch (EncryptionException enex) {
			Logger.error("Could not get app verson expiry status.");
		}
	}

	/**
	 * tokenLength is parsed with Integer.parseInt and throws NumberFormatException for non-numeric
	 * text.
	 */
	@JavascriptInterface
	public void addSecurityAndRefreshToken(String secToken, String refToken, String tokenLength) {
		AppPreferences.getInstance().saveAccessToken(secToken, refToken, Integer.parseInt(tokenLength));
	}

	@JavascriptInterface
	public boolean checkDataConnection() {
		Logger.debug("{} checkDataConnection", LOG_TAG);
		return AppHelper.checkInternetConnection(context);
	}

	/**
	 * Cancels notification id 5, the same id that applyServerConfig cancels.
	 */
	@JavascriptInterface
	public void clearPermanentNotification() {
		AppHelper.cancelNotification(AppPreferences.getInstance().getContext(), 5);
	}

	@JavascriptInterface
	public void generatePermanentNotification() {
		String message = AppPreferences.getInstance().getStringPref(MessageKey.GCM_REGISTERATION_ERROR.getValue());
		String title = context.getResources().getString(com.garlarex.location.mwmapplib.R.string.app_name);
		AppHelper.showOfflineNotification(context, title, message);
	}

	@JavascriptInterface
    public int getLogLevel() {
		return AppPreferences.getInstance().getLoggerLevel();
	}

	/**
	 * Checked only while offline; when connected it always returns true. The formatted free space
	 * is examined only when its text names MB: everything except digits and dots is stripped, and
	 * a value of 100 or less returns false, so text of 85.3 MB gives 85.3 and false. Other units,
	 * parse failures and null text return true.
	 */
	@JavascriptInterface
	public boolean isSufficientAvailableMemory() {
		if (!NetworkStateReceiver.isConnected(context)) {
			String result = StorageUtils.formatBytes(StorageUtils.getAvailableStorage());
			Logger.debug("Available storage is ", result);
			if (result != null && result.contains(StorageUtils.SizeUnit.MB.name())) {
				try {
					Double resultInDouble = Double.parseDouble(result.replaceAll("[^\\d.]", ""));
					if (resultInDouble <= 100) {
						return false;
					}
				} catch (NumberFormatException ne) {
					Logger.error("Exception occurred while calculating human readable free space in MBs. Cause: {}", ne.getMessage());
				}
			}
		}
		return true;
	}

	/**
	 * Registration details are saved first and kept even when config parsing fails; in that case
	 * only the registered flag is cleared. Afterwards the logger is reinitialized, GCM
	 * registration is checked, and task notifications are set from the defaulttasknotification
	 * resource, where anything other than true (ignoring case) means off. Returns whether the
	 * config was applied.
	 */
	@JavascriptInterface
	public boolean onSuccessfulAuthentication(String enterpriseId, String userId, String accessToken, String refreshToken, String expiresIn, String json) {
		AppPreferences.getInstance().saveRegistration(enterpriseId, userId, accessToken, refreshToken, Integer.parseInt(expiresIn));
		boolean appInitialSetupParsed = applyServerConfig(json);
		if (appInitialSetupParsed == false) {
			AppPreferences.getInstance().setRegistered(appInitialSetupParsed);
		}
		Logger.reinitialize();
		AppHelper.checkGcmRegistration(context);
		String status = context.getResources().getString(com.garlarex.location.mwmapplib.R.string.defaulttasknotification);
		AppPreferences.getInstance().setTaskNotification(Boolean.parseBoolean(status));

		return appInitialSetupParsed;
	}

	/**
	 * Applies the server setup JSON to preferences section by section and returns false at the
	 * first JSONException. Sections written before the failing one stay saved, so a false result
	 * can leave preferences partly updated. A null argument applies nothing and returns true.
	 * Versioned sections read their version from the nested JSON and store it next to the data.
	 */
	private boolean applyServerConfig(final String appSetUpObj) {

		// The task state flow is reset and notification 5 cancelled before any parsing, so both
		// happen even when parsing fails.
		TaskStateFlow.reset();

		AppHelper.cancelNotification(context, 5);
		boolean ret;
		try {
			ret = true;
			if (appSetUpObj != null) {
				JSONObject jo = new JSONObject(appSetUpObj);
				JSONObject personalInfo = jo.optJSONObject("personalinfo");
				if (personalInfo != null) {
					String fName = personalInfo.getString("firstname");
					String lName = personalInfo.getString("lastname");
					String email = personalInfo.getString("email");

					AppPreferences.getInstance().saveUserName(fName, lName, email);
				}

				// With a null fallback, the schema is stored only when the key is present.
				String taskCustomeSchema = jo.optString("taskcustomschema", null);
				if (taskCustomeSchema != null) {
					AppPreferences.getInstance().setAppTaskCustomSchema(taskCustomeSchema);
				}

				// optString without a fallback returns an empty string for a missing key, so this
				// null check always passes and a missing schema is stored as empty text.
				String taskHistorySchema = jo.optString("taskhistoryschema");
				if (taskHistorySchema != null) {
					AppPreferences.getInstance().setAppTaskHistorySchema(taskHistorySchema);
				}

				String appTaskTypeDependency = jo.optString("apptasktypedependency");
				if (appTaskTypeDependency != null && !"".equals(appTaskTypeDependency.trim())) {
					int tasktypedependencyFormVersion = new JSONObject(appTaskTypeDependency).getInt("version");
					AppPreferences.getInstance().setAppTaskTypeFormsConfigVersion(tasktypedependencyFormVersion);
					AppPreferences.getInstance().setAppTaskTypeForm(appTaskTypeDependency);
				}

				String labelAndMessage = jo.optString("labelandmessagedata");

				if (labelAndMessage != null && !"".equals(labelAndMessage.trim())) {
					JSONObject jsobj = new JSONObject(labelAndMessage);
					int labelAndMessageVersion = jsobj.getInt("version");
					String labeldata = jsobj.getString("labels");
					String messagedata = jsobj.getString("messages");
					AppPreferences.getInstance().setLabelData(labeldata);
					AppPreferences.getInstance().setMessageData(messagedata);
					AppPreferences.getInstance().setLabelMessageVersion(labelAndMessageVersion);

					// After their raw text and version are saved, messages and labels are also
					// applied into the preference store.
					AppPreferences.getInstance().applyJsonConfig(messagedata, false);
					AppPreferences.getInstance().applyJsonSettings(labeldata, false);
				}

				// optInt yields 0 for a missing key, and that 0 is stored as the version.
				int enterpriseConfig = jo.optInt("enterpriseconfigversion");
				AppPreferences.getInstance().setEnterpriseConfigVersion(enterpriseConfig);

				String devicestatusupdate = jo.optString("devicestatusserviceconfig");
				if (devicestatusupdate != null && !"".equals(devicestatusupdate.trim())) {
					int devicestatusupdateversion = new JSONObject(devicestatusupdate).getInt("version");
					AppPreferences.getInstance().setDeviceStatusConfigVersion(devicestatusupdateversion);
					AppPreferences.getInstance().setDeviceStatusUpdateConfig(devicestatusupdate);
				}

				String taskstateflowconfig = jo.optString("taskstateflowconfig");
				if (taskstateflowconfig != null && !"".equals(taskstateflowconfig.trim())) {
					JSONObject stateflowjo = new JSONObject(taskstateflowconfig);
					int stateflowconfigversion = stateflowjo.getInt("version");
					String stateflowconfig = stateflowjo.getString("stateflow");
					AppPreferences.getInstance().setStateFlowConfigVersion(stateflowconfigversion);
					AppPreferences.getInstance().setStateFlowConfiguration(stateflowconfig);
				}

				String appInternalConfig = jo.optString("appInternalConfig");
				if (appInternalConfig != null && !"".equals(appInternalConfig.trim())) {
					JSONObject appInternalConfigJson = new JSONObject(appInternalConfig);
					int apInternalConfigVer = appInternalConfigJson.getInt("version");
					String configData = appInternalConfigJson.getString("configs");
					JSONObject configbj = new JSONObject(configData);

					// These keys, plus the five read with getInt and getLong below, are required:
					// a missing one throws JSONException and the whole setup returns false.
					String distance = configbj.getString("proximity_distance_in_meters");
					String locUpdateInterval = configbj.getString("location_push_interval");

					String networkAccuracyApplicable = configbj.getString("max_possible_network_location_accuracy_meters");
					String generalLocationNetworkAccuracy = configbj.getString("general_network_location_accuracy_meters");
					String enableNwLocAccuracy = configbj.getString("enable_network_location_accuracy");

					// Optional flags default to false, and the sort field to default, when missing
					// or blank, so an earlier stored value does not survive.
					String enableTaskType = configbj.optString("enable_task_type_feature");
					if (enableTaskType != null && !"".equals(enableTaskType.trim())) {
						AppPreferences.getInstance().setEnableTaskTypeFeature(enableTaskType);
					} else {
						AppPreferences.getInstance().setEnableTaskTypeFeature("false");
					}

					String saveDTFeature = configbj.optString("save_device_timestamp_feature");
					if (saveDTFeature != null && !"".equals(saveDTFeature.trim())) {
						AppPreferences.getInstance().setDeviceTimestampFeature(saveDTFeature);
					} else {
						AppPreferences.getInstance().setDeviceTimestampFeature("false");
					}

					String sortTaskListBy = configbj.optString("tasklist_sortby_field");
					if (sortTaskListBy != null && !"".equals(sortTaskListBy.trim())) {
						AppPreferences.getInstance().setTaskListSortByField(sortTaskListBy);
					} else {
						AppPreferences.getInstance().setTaskListSortByField("default"); // default sorting
					}

					AppPreferences.getInstance().setEnableNwLocAccuracy(enableNwLocAccuracy);
					if (distance != null && !distance.isEmpty()) {
						AppPreferences.getInstance().setProximityRadius(Float.parseFloat(distance));
					}
					if (locUpdateInterval != null && !locUpdateInterval.isEmpty()) {
						AppPreferences.getInstance().setLocationUpdateInterval(Long.valueOf(locUpdateInterval));
					}
					if (networkAccuracyApplicable != null && !networkAccuracyApplicable.isEmpty()) {
						AppPreferences.getInstance().setMaxNetworkAccuracy(networkAccuracyApplicable);
					}
					if (generalLocationNetworkAccuracy != null && !generalLocationNetworkAccuracy.isEmpty()) {
						AppPreferences.getInstance().setGeneralLocNwAccuracy(generalLocationNetworkAccuracy);
					}
					int location_update_criteria_accuracy = configbj.getInt("location_update_criteria_acc");
					int location_update_criteria_speed_accuracy = configbj.getInt("location_update_criteria_speed_acc");
					int location_update_criteria__bearing_accuracy = configbj.getInt("location_update_criteria__bearing_acc");
					// Criteria outside their accepted ranges leave the stored setting unchanged:
					// accuracy must be 1 or 2, and speed and bearing accuracy 1 to 3. A speed
					// accuracy of 4, for example, is ignored.
					if (location_update_criteria_accuracy > 0 && location_update_criteria_accuracy < 3) {
						AppPreferences.getInstance().setLocationUpdateCriteriaAcc(location_update_criteria_accuracy);
					}
					if (location_update_criteria_speed_accuracy > 0 && location_update_criteria_speed_accuracy < 4) {
						AppPreferences.getInstance().setLocationUpdateCriteriaSpeedAcc(location_update_criteria_speed_accuracy);
					}
					if (location_update_criteria__bearing_accuracy > 0 && location_update_criteria__bearing_accuracy < 4) {
						AppPreferences.getInstance().setLocationUpdateCriteriaBearingAcc(location_update_criteria__bearing_accuracy);
					}
					long location_update_min_time_millis = configbj.getLong("location_update_min_time_millis");
					long location_update_min_distance_meters = configbj.getLong("location_update_min_distance_meters");
					// A zero or negative minimum time or distance is ignored the same way.
					if (location_update_min_time_millis > 0) {
						AppPreferences.getInstance().setLocationUpdateDelayMillis(location_update_min_time_millis);
					}
					if (location_update_min_distance_meters > 0) {
						AppPreferences.getInstance().setLocationUpdateDistanceMeters(location_update_min_distance_meters);
					}
					// The internal config version and raw configs are stored last, so they change
					// only after every required key above has parsed.
					AppPreferences.getInstance().setTimeOutConfigVersion(apInternalConfigVer);
					AppPreferences.getInstance().setTimeOutConfigs(configData);
				}


				String appImages = jo.optString("appimages");
				if (appImages != null && !"".equals(appImages.trim())) {
					JSONObject appImagesJo = new JSONObject(appImages);
					int version = appImagesJo.getInt("version");
					String appImagesData = appImagesJo.getString("images");
					AppPreferences.getInstance().setAppImagesConfigVersion(version);
					AppPreferences.getInstance().setAppImagesConfig(appImagesData);
				}

				String appTaskStateFormJson = jo.optString("appTaskStateForm");
				if (appTaskStateFormJson != null && !"".equals(appTaskStateFormJson.trim())) {
					int version = new JSONObject(appTaskStateFormJson).getInt("version");
					AppPreferences.getInstance().setAppTaskStateFormVersion(version);
					AppPreferences.getInstance().setAppTaskFormsConfig(appTaskStateFormJson);
				}

			}
		} catch (JSONException e) {
			ret = false;
			Logger.verbose("{} Error parsing authentication response json string. Cause: {} ", LOG_TAG,
					e.getMessage());
		}

		return ret;

	}

	@JavascriptInterface
    public String getMessagesData() {

		return AppPreferences.getInstance().getMessageData();
	}

	@JavascriptInterface
    public String getLabelData() {

		return AppPreferences.getInstance().getLabelData();
	}

	/**
	 * Passes customer id, task id and display limit to CustomerRecordDaoImpl.getAllTasksHistory
	 * and returns the records as JSON, or null on any failure; the DAO is closed either way.
	 */
	@JavascriptInterface
    public String getCustomerPastRecord(String customerID, String taskid, String displaylimit) {
		String customerRecordstring = null;
		Logger.info("getCustomerRecord for customerId {} and not having taskId {} and having limit {}", customerID, taskid, displaylimit);
		CustomerRecordDaoImpl customerRecordDao = null;
		try {
			customerRecordDao = new CustomerRecordDaoImpl(context);
			customerRecordDao.open();
			customerRecordstring = CustomerRecordResponseFactory.toJsonString(customerRecordDao.getAllTasksHistory(customerID, taskid, displaylimit));
		} catch (Exception e) {
			Logger.error("{}  Error occured while getting all customer history record from database. Cause: {} ",
					LOG_TAG, e.getMessage());
		} finally {
			if (customerRecordDao != null) {
				customerRecordDao.close();
			}
		}
		return customerRecordstring;
	}

	/**
	 * The database is opened only when the parsed list is non-empty, so an empty array writes
	 * nothing; parse and save failures are only logged.
	 */
	@JavascriptInterface
	public void saveTimesheetHistory(String records) {
		TimeSheetDaoImpl timeSheetDaoImpl = null;
		try {
			Logger.debug("{} Saving time sheet history", LOG_TAG);
			List<CheckinCheckoutRecord> timesheetRecords = TimesheetHistoryJson.fromJson(records);
			if (timesheetRecords.size() > 0) {
				timeSheetDaoImpl = new TimeSheetDaoImpl(context);
				timeSheetDaoImpl.open();
				timeSheetDaoImpl.saveAll(timesheetRecords);
			}
		} catch (Exception e) {
			Logger.error("{} Error occured while saving timesheet. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if (timeSheetDaoImpl != null) {
				timeSheetDaoImpl.close();
			}
		}
	}

	/**
	 * start and end are passed as text to findWithLimit; returns null on any failure.
	 */
	@JavascriptInterface
    public String getTimesheetHistory(String start, String end) {
		String historyStr = null;
		TimeSheetDaoImpl timeSheetDaoImpl = null;
		try {
			Logger.debug("{} Getting time sheet history", LOG_TAG);
			timeSheetDaoImpl = new TimeSheetDaoImpl(context);
			timeSheetDaoImpl.open();

			List<CheckinCheckoutRecord> timesheetRecords = timeSheetDaoImpl.findWithLimit(start, end);
			historyStr = TimesheetHistoryJson.toJson(timesheetRecords);
		} catch (Exception e) {
			Logger.error("{} Error getting timesheet. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if (timeSheetDaoImpl != null) {
				timeSheetDaoImpl.close();
			}
		}

		return historyStr;
	}

	/**
	 * Saves the records under BATTERY_UPDATE, opening the database only for a non-empty list;
	 * failures are only logged.
	 */
	@JavascriptInterface
	public void saveBatteryStatusHistory(String records) {
		DeviceStatusReportDaoImpl deviceStatusReportDaoImpl = null;
		try {
			Logger.debug("{} Saving battery status history", LOG_TAG);
			List<DeviceStatusDataRecord> deviceStatusRecords = DeviceStatusHistoryRecordFactory.fromJson(records);
			if (deviceStatusRecords.size() > 0) {
				deviceStatusReportDaoImpl = new DeviceStatusReportDaoImpl(context);
				deviceStatusReportDaoImpl.open();
				deviceStatusReportDaoImpl.saveAll(deviceStatusRecords, DeviceEventType.BATTERY_UPDATE);
			}
		} catch (Exception e) {
			Logger.error("{} Error occured while saving battery status history. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if (deviceStatusReportDaoImpl != null) {
				deviceStatusReportDaoImpl.close();
			}
		}
	}

	/**
	 * Reads the records between start and end for the event type mapped from the battery config
	 * code; returns null when the config cannot be read or anything fails.
	 */
	@JavascriptInterface
    public String getBatteryStatusHistory(String start, String end) {
		String historyStr = null;
		DeviceStatusReportDaoImpl deviceStatusReportDaoImpl = null;
		try {
			Logger.debug("{} Getting battery status history", LOG_TAG);
			deviceStatusReportDaoImpl = new DeviceStatusReportDaoImpl(context);
			deviceStatusReportDaoImpl.open();

			DeviceStatusInfo deviceStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
			if (deviceStatusInfo != null) {
				List<DeviceStatusDataRecord> records = deviceStatusReportDaoImpl.getRange(DeviceEventType.fromId(deviceStatusInfo.getCode()), start, end);
				historyStr = DeviceStatusHistoryRecordFactory.toJson(records);
			} else {
				Logger.error("{} Could not read battery status history because DeviceStatusConfig for battery service does not exist", LOG_TAG);
			}
		} catch (Exception e) {
			Logger.error("{} Error getting device status list. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if (deviceStatusReportDaoImpl != null) {
				deviceStatusReportDaoImpl.close();
			}
		}

		return historyStr;
	}

	@JavascriptInterface
	public String isSaveDeviceTimesTempFeatureEnabled() {
		return AppPreferences.getInstance().getDeviceTimestampFeature();
	}

	@JavascriptInterface
	public void setVibrateNotification(boolean isVibrate) {
		AppPreferences.getInstance().setVibrate(isVibrate);
	}

	@JavascriptInterface
	public boolean isVibrate(){
		return AppPreferences.getInstance().isVibrate();
	}

	@JavascriptInterface
	public void saveDistanceUnitSystem(String unitSystem) {
		AppPreferences.getInstance().setDistanceUnitSystem(unitSystem);
	}

	@JavascriptInterface
	public void saveIsShowTaskDistanceEnabled(boolean isEnabled) {
		AppPreferences.getInstance().setShowTaskDistances(isEnabled);
	}

	@JavascriptInterface
	public boolean isShowTaskDistanceEnabled(){
		return AppPreferences.getInstance().isShowTaskDistances();
	}

	@JavascriptInterface
	public String isTaskTypeSortingEnabled(){
		return AppPreferences.getInstance().getEnableTaskTypeFeature();
	}

	/**
	 * Acts only when no custom tone is stored and task notifications are on; otherwise it returns
	 * null. It uses the system default notification URI when a Ringtone resolves for it. Failing
	 * that, it takes the first entry of the ringtone list and also makes it the default
	 * notification sound. The chosen URI is saved as the custom tone, and its title is returned.
	 */
	@JavascriptInterface
	public String setDefaultRingtone() {

		String notificationTitle = null;
		if (AppPreferences.getInstance().getCustomNotificationTone() == null
				&& AppPreferences.getInstance().isTaskNotification()) {
			Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone object = RingtoneManager.getRingtone(context, notificationUri);
			if (object != null) {
				notificationTitle = object.getTitle(context);
				AppPreferences.getInstance().setCustomNotificationTone(notificationUri.toString());
			} else {
				RingtoneManager manager = new RingtoneManager(context);
				manager.setType(RingtoneManager.TYPE_RINGTONE);
				// moveToNext from the cursor's starting position lands on the first row; the title
				// and URI come from RingtoneManager's fixed column indexes.
				Cursor cursor = manager.getCursor();
				cursor.moveToNext();
				notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(uri));
				AppPreferences.getInstance().setCustomNotificationTone(uri);
			}

			Logger.debug("{} Set default Notification Tone:{}", LOG_TAG, notificationTitle);
		} else {
			Logger.debug(LOG_TAG, "Tone already set.");
		}
		return notificationTitle;
	}

}
