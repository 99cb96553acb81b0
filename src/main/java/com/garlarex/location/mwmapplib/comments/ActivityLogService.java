package com.garlarex.location.mwmapplib.comments;

import android.content.Context;

import com.garlarex.location.mwmapplib.comments.model.ActivityLog;
import com.garlarex.location.mwmapplib.comments.model.ActivityLogUtil;
import com.garlarex.location.mwmapplib.database.ActivityLogDaoImpl;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method opens its own ActivityLogDaoImpl and closes it in finally. Failures are logged,
 * never thrown, so callers get 0, an empty list or null instead.
 */
public class ActivityLogService {

	private static final String LOG_TAG = "ActivityLogService ";
	private Context context;

	public ActivityLogService(Context context) {
		this.context = context;
	}

	/*
	 * Returns the latest activity log time (epoch) of the offline activity logs
	 * for the given task, or 0 if an error occurs.
	 */
	public long getLatestActivityTime(String taskId) {
		long latestCommentTime = 0;
		ActivityLogDaoImpl activityLogDaoImpl = null;
		try {
			activityLogDaoImpl = new ActivityLogDaoImpl(context);
			activityLogDaoImpl.openDatabase();
			// A non-numeric taskId throws here and is caught, so the result stays 0.
			latestCommentTime = activityLogDaoImpl
					.getLatestCommentTime(Long.parseLong(taskId));
		} catch (Exception ex) {
			Logger.error(
					"{} Error occured while getting latest activitylog time. Taskid:{} Cause: {} ",
					LOG_TAG, taskId, ex.getMessage());
		} finally {
			if (activityLogDaoImpl != null) {
				activityLogDaoImpl.close();
			}
		}
		return latestCommentTime;

	}

	/*
	 * function to get offline comments and return them
	 */
	public List<ActivityLog> getOfflineComments(long taskId) {
		List<ActivityLog> activityLogList = new ArrayList<ActivityLog>();
		ActivityLogDaoImpl activityLogDaoImpl = null;
		try {
			activityLogDaoImpl = new ActivityLogDaoImpl(context);
			activityLogDaoImpl.openDatabase();
			// On failure, the empty list created above is returned.
			activityLogList = activityLogDaoImpl.getComments(taskId);
		} catch (Exception ex) {
			Logger.error(
					"{} Error occured while getting all offline comments. Cause: {} ",
					LOG_TAG, ex.getMessage());
		} finally {
			if (activityLogDaoImpl != null) {
				activityLogDaoImpl.close();
			}
		}
		return activityLogList;
	}

	public void saveTaskComment(ActivityLog offlineActivityDS, String taskId) {
		Logger.debug("{} Saving task comment", LOG_TAG);
		
		// A null log is ignored. A single log is wrapped in a list so that saveComments can take
		// it.
		if (offlineActivityDS != null) {

			ActivityLogDaoImpl activityLogDaoImpl = null;
			try {
				activityLogDaoImpl = new ActivityLogDaoImpl(context);
				activityLogDaoImpl.openDatabase();
				List<ActivityLog> activityLogList = new ArrayList<ActivityLog>();
				activityLogList.add(offlineActivityDS);
				activityLogDaoImpl.saveComments(activityLogList, taskId);
			} catch (Exception ex) {
				Logger.error(
						"{} Error occured while saving task comment. Cause {} ",
						LOG_TAG, ex.getMessage());
			} finally {
				if (activityLogDaoImpl != null) {
					activityLogDaoImpl.close();
				}
			}

		}
	}

	/*
	 * Save task comments
	 */
	public void saveTaskComments(String errorRecords, String taskId) {
		Logger.debug("{} Saving task comments", LOG_TAG);
		ActivityLogDaoImpl activityLogDaoImpl = null;
		try {
			List<ActivityLog> activityLogList = ActivityLogUtil
					.parseActivityLogs(errorRecords);
			// No database is opened when parsing yields no logs. A parse failure is logged the
			// same way as a save failure.
			if (activityLogList.size() > 0) {
				activityLogDaoImpl = new ActivityLogDaoImpl(context);
				activityLogDaoImpl.openDatabase();
				activityLogDaoImpl.saveComments(activityLogList, taskId);
			}
		} catch (Exception ex) {
			Logger.error(
					"{} Error occured while saving task comments. Cause {} ",
					LOG_TAG, ex.getMessage());
		} finally {
			if (activityLogDaoImpl != null) {
				activityLogDaoImpl.close();
			}
		}
	}

	public String getTaskComments(String taskId) {
		// get the comments and return them as a string
		String activityLogs = null;
		ActivityLogDaoImpl activityLogDaoImpl = null;
		try {
			activityLogDaoImpl = new ActivityLogDaoImpl(context);
			activityLogDaoImpl.openDatabase();
			List<ActivityLog> activityLogList = activityLogDaoImpl
					.getComments(Long.parseLong(taskId));
			activityLogs = ActivityLogUtil.toJsonString(activityLogList);
		} catch (Exception ex) {
			Logger.error(
					"{} Error occured while getting task comments. Taskid:{} Cause: {} ",
					LOG_TAG, taskId, ex.getMessage());
		} finally {
			if (activityLogDaoImpl != null) {
				activityLogDaoImpl.close();
			}
		}
		// Null when reading or serializing fails.
		return activityLogs;
	}
}
