/*
 * Converts activity-log entries in both directions between org.json data and ActivityLog
 * instances. The string entry points parse the text and hand each object to parseActivityLog,
 * which needs every key; toJsonString goes the other way for a whole list. JSON failures are
 * logged and become null, a shorter list or a skipped entry instead of being thrown.
 */
package com.garlarex.location.mwmapplib.comments.model;

import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogUtil {

	private static final String logTag = "ActivityLogUtil";

	/**
	 * All nine keys must be present: the first missing one throws JSONException, which is logged
	 * and turns the result into null, so a partly filled entry is not returned.
	 */
	public static ActivityLog parseActivityLog(JSONObject activityLogJson) {
		ActivityLog activityLog = new ActivityLog();
		try {
			// taskId and timeStamp are read as strings and parsed as decimal longs; a
			// NumberFormatException from Long.parseLong is not a JSONException, so it is not
			// caught here and reaches the caller.
			activityLog.setTaskId(Long.parseLong(activityLogJson.getString("taskId")));
			activityLog.setTimeStamp(Long.parseLong(activityLogJson.getString("timeStamp")));
			activityLog.setAuthor(activityLogJson.getString("author"));
			activityLog.setActivityType(activityLogJson.getString("activityType"));
			activityLog.setFieldName(activityLogJson.getString("fieldName"));
			activityLog.setNewValue(activityLogJson.getString("newValue"));
			activityLog.setOldValue(activityLogJson.getString("oldValue"));
			activityLog.setMobileNum(activityLogJson.getString("mobileNum"));
			activityLog.setFieldId(activityLogJson.getString("fieldId"));

		} catch (JSONException e) {
			Logger.error("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
			activityLog = null;
		}
		return activityLog;
	}

	public static String toJsonString(List<? extends ActivityLog> activityLogs) {
		String activityLogsJsonString = null;
		// A null or empty list gives null, not "[]".
		if (activityLogs != null && activityLogs.size() > 0) {
			JSONArray activityLogsJson = new JSONArray();
			for (int i = 0; i < activityLogs.size(); i++) {
				JSONObject activityLogJson = new JSONObject();
				try {
					ActivityLog activitylog = activityLogs.get(i);
					activityLogJson.put("taskId", (Long) activitylog.getTaskId());
					activityLogJson.put("activityType", activitylog.getActivityType());
					activityLogJson.put("author", activitylog.getAuthor());
					activityLogJson.put("newValue", activitylog.getNewValue());
					activityLogJson.put("oldValue", activitylog.getOldValue());
					activityLogJson.put("timeStamp", activitylog.getTimeStamp());
					activityLogJson.put("fieldName", activitylog.getFieldName());
					activityLogJson.put("mobileNum", activitylog.getMobileNum());
					activityLogJson.put("fieldId", activitylog.getFieldId());

					activityLogsJson.put(activityLogJson);
				} catch (JSONException e) {
					Logger.error("{} Error creating task comment json string. Cause: {} ", logTag, e.getMessage());
				}
			}
			activityLogsJsonString = activityLogsJson.toString();
		}
		return activityLogsJsonString;
	}

	/**
	 * Returns an empty list when the text is not a JSON array. For an array of three objects where
	 * the second lacks "author", the result holds the first and third, and the second is logged;
	 * if instead the second element is not an object, getJSONObject throws, the loop stops and
	 * only the first is kept.
	 */
	public static List<ActivityLog> parseActivityLogs(String commentListString) {
		List<ActivityLog> activityLogs = new ArrayList<ActivityLog>();
		try {
			JSONArray activityLogsJsonArray = new JSONArray(commentListString);
			for (int i = 0; i < activityLogsJsonArray.length(); i++) {
				JSONObject activityLogJson = activityLogsJsonArray.getJSONObject(i);
				ActivityLog activityLog = parseActivityLog(activityLogJson);
				if (activityLog != null) {
					activityLogs.add(activityLog);
				} else {
					Logger.error("{} Error parsing task comment json string. JSON Object: {} ", logTag, activityLogJson.toString());
				}
			}
		} catch (JSONException e) {
			Logger.verbose("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
		}
		return activityLogs;
	}

	/**
	 * Returns null when the text is not a JSON object or lacks a required key.
	 */
	public static ActivityLog parseActivityLogFromJson(String activityLogJsonString) {
		ActivityLog taskComment = null;
		try {
			JSONObject taskCommentJson = new JSONObject(activityLogJsonString);
			taskComment = parseActivityLog(taskCommentJson);
		} catch (JSONException e) {
			Logger.verbose("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
		}
		return taskComment;
	}

}
