/*
 * Converts task comments between org.json data and TaskComment objects in two shapes. The server
 * shape uses lowercase keys; parseTaskComment reads it and needs all eight keys, and toJsonString
 * writes it for a list. The offline shape is read by parseOfflineTaskComment from just "taskid"
 * and "comments", marking the comment unsynced and stamping it with the current clock, while
 * toOfflineJson writes a reduced object. Parse failures are logged and become null or a shorter
 * list.
 */
package com.garlarex.location.mwmapplib.comments.model;

import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksCommentsUtil {

	private static final String logTag = "TasksCommentsUtil ";

	/**
	 * Does not read "isonlinecomment", so a parsed comment keeps syncedToServer true even when
	 * toJsonString wrote false for it.
	 */
	public static TaskComment parseTaskComment(JSONObject taskCommentJson) {
		TaskComment taskComment = new TaskComment();
		try {
			taskComment.setCommentId(taskCommentJson.getLong("commentid"));
			taskComment.setTaskId(taskCommentJson.getLong("taskid"));
			taskComment.setComment(taskCommentJson.getString("comment"));
			taskComment.setFirstName(taskCommentJson.getString("firstname"));
			taskComment.setLastName(taskCommentJson.getString("lastname"));
			taskComment.setCommentTime(taskCommentJson.getLong("commenttime"));
			taskComment.setState(taskCommentJson.getString("state"));
			taskComment.setPhoneNumber(taskCommentJson.getString("phonenumber"));
		} catch (JSONException e) {
			Logger.error("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
			// Any missing key makes the whole result null rather than partly filled.
			taskComment = null;
		}
		return taskComment;
	}

	/**
	 * Writes seven keys, without lastname and state, so parseTaskComment would reject this output
	 * for lacking them.
	 */
	public static String toOfflineJson(TaskComment taskComment) {
		// Stays "{}" if a put throws, since the string is only replaced after all puts succeed.
		String offlineTaskCommentJson = "{}";
		JSONObject taskCommentJson = new JSONObject();
		try {
			taskCommentJson.put("taskid", taskComment.getTaskId());
			taskCommentJson.put("commentid", taskComment.getCommentId());
			taskCommentJson.put("firstname", taskComment.getFirstName());
			taskCommentJson.put("phonenumber", taskComment.getPhoneNumber());
			taskCommentJson.put("comment", taskComment.getComment2());
			taskCommentJson.put("commenttime", taskComment.getCommentTime());
			taskCommentJson.put("isonlinecomment", taskComment.isSyncedToServer());
			offlineTaskCommentJson = taskCommentJson.toString();
		} catch (JSONException e) {
			Logger.verbose("{} Error creating offline task comment json. Cause: {} ", logTag, e.getMessage());
		}
		return offlineTaskCommentJson;
	}

	public static String toJsonString(List<? extends TaskComment> taskComments) {
		String taskCommentsString = null;
		// A null or empty list gives null, not "[]"; an entry whose puts throw is logged and left
		// out.
		if (taskComments != null && taskComments.size() > 0) {
			JSONArray taskCommentsArray = new JSONArray();
			for (int i = 0; i < taskComments.size(); i++) {
				JSONObject taskCommentJson = new JSONObject();
				try {
					TaskComment taskComment = taskComments.get(i);
					taskCommentJson.put("commentid", taskComment.getCommentId());
					taskCommentJson.put("taskid", taskComment.getTaskId());
					taskCommentJson.put("comment", taskComment.getComment2());
					taskCommentJson.put("firstname", taskComment.getFirstName());
					taskCommentJson.put("lastname", taskComment.getLastName());
					taskCommentJson.put("commenttime", taskComment.getCommentTime());
					taskCommentJson.put("state", taskComment.getState2());
					taskCommentJson.put("phonenumber", taskComment.getPhoneNumber());
					taskCommentJson.put("isonlinecomment", taskComment.isSyncedToServer());

					taskCommentsArray.put(taskCommentJson);
				} catch (JSONException e) {
					Logger.error("{} Error creating task comment json string. Cause: {} ", logTag, e.getMessage());
				}
			}
			taskCommentsString = taskCommentsArray.toString();
		}
		return taskCommentsString;
	}

	/**
	 * Returns an empty list for text that is not a JSON array; a non-object element stops the loop
	 * and keeps only the entries before it, while an object missing a key is logged and skipped.
	 */
	public static List<TaskComment> parseTaskComments(String commentListString) {
		List<TaskComment> comments = new ArrayList<TaskComment>();
		try {
			JSONArray taskCommentsJsonArray = new JSONArray(commentListString);
			for (int i = 0; i < taskCommentsJsonArray.length(); i++) {
				JSONObject taskCommentJson = taskCommentsJsonArray.getJSONObject(i);
				TaskComment taskComment = parseTaskComment(taskCommentJson);
				if (taskComment != null) {
					comments.add(taskComment);
				} else {
					Logger.error("{} Error parsing task comment json string. JSON Object: {} ", logTag, taskCommentJson.toString());
				}
			}
		} catch (JSONException e) {
			Logger.verbose("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
		}
		return comments;
	}

	/**
	 * Returns null for text that is not a JSON object or lacks a required key.
	 */
	public static TaskComment parseTaskCommentFromJson(String taskCommentJsonString) {
		TaskComment taskComment = null;
		try {
			JSONObject taskCommentJson = new JSONObject(taskCommentJsonString);
			taskComment = parseTaskComment(taskCommentJson);
		} catch (JSONException e) {
			Logger.verbose("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
		}
		return taskComment;
	}

	public static TaskComment parseOfflineTaskComment(JSONObject taskCommentJson) {
		TaskComment taskComment = new TaskComment();
		try {
			taskComment.setTaskId(taskCommentJson.getLong("taskid"));
			// Reads the key "comments", not the "comment" key used by the other methods here.
			taskComment.setComment(taskCommentJson.getString("comments"));
			taskComment.setSyncedToServer(false);
			// The time comes from the clock at parse time, not from the JSON; commentId, names,
			// state and phone stay unset.
			taskComment.setCommentTime(System.currentTimeMillis());
		} catch (JSONException e) {
			Logger.error("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
			taskComment = null;
		}
		return taskComment;
	}

	/**
	 * String form of parseOfflineTaskComment; returns null on malformed text or a missing "taskid"
	 * or "comments".
	 */
	public static TaskComment parseOfflineTaskCommentFromJson(
			String taskCommentJsonString) {
		TaskComment taskComment = null;
		try {
			JSONObject taskCommentJson = new JSONObject(taskCommentJsonString);
			taskComment = parseOfflineTaskComment(taskCommentJson);
		} catch (JSONException e) {
			Logger.verbose("{} Error parsing task comment json string. Cause: {} ", logTag, e.getMessage());
		}
		return taskComment;
	}

}
