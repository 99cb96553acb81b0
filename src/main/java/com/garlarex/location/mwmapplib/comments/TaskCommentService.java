/*
 * Saves and reads task comments by creating a fresh DAO for each call: TaskCommentsDaoImpl for
 * ordinary comments, OfflineTaskCommentsDaoImpl for a separate offline store, and
 * TaskCommentsViewDaoImpl for reading one task's comments as JSON. Each public method opens its
 * DAO, makes one call and closes the DAO in a finally block, so no connection is shared between
 * calls and the order of calls does not matter. Errors are logged and swallowed, and callers get a
 * fallback value instead: nothing saved, null, 0, "{}", an empty list or false. Task ids arrive as
 * strings and are parsed to long inside the try block.
 */
package com.garlarex.location.mwmapplib.comments;

import android.content.Context;

import com.garlarex.location.mwmapplib.comments.db.TaskCommentsDaoImpl;
import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.model.TasksCommentsUtil;
import com.garlarex.location.mwmapplib.comments.offline.dao.OfflineTaskCommentsDaoImpl;
import com.garlarex.location.mwmapplib.comments.offline.dao.TaskCommentsViewDaoImpl;
import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentService {
	
	private static final String logTag = "TaskCommentService ";
	
	/**
	 * Held for the service's lifetime and passed to every DAO constructor; nothing else is stored
	 * between calls.
	 */
	private Context context;

	public TaskCommentService(Context context) {
		this.context = context;
	}

	/**
	 * A null comment is ignored without creating a DAO. The one comment is wrapped in a list
	 * because addComments takes a list.
	 */
	public void saveTaskComment(TaskComment comment) {
		Logger.debug("{} Saving task comment", logTag);
		if (comment != null) {
			TaskCommentsDaoImpl taskCommentDAO = null;
			try {
				taskCommentDAO = new TaskCommentsDaoImpl(this.context);
				taskCommentDAO.open();
				List<TaskComment> comments = new ArrayList<TaskComment>();
				comments.add(comment);
				taskCommentDAO.addComments(comments);
			} catch (Exception e) {
				Logger.error("{} Error occured while saving task comment. Cause {} ", logTag, e.getMessage());
			} finally {
				// The null check covers a failing constructor, where there is no DAO to close.
				if (taskCommentDAO != null) {
					taskCommentDAO.close();
				}
			}
		}
	}

	/**
	 * Parsing runs inside the try, so text that fails to parse is only logged. The DAO is created
	 * only when at least one comment was parsed, so an empty list never touches the database.
	 */
	public void saveTaskComments(String commentListString) {
		Logger.debug("{} Saving task comments", logTag);
		TaskCommentsDaoImpl taskCommentDAO = null;
		try {
			List<TaskComment> taskComments = TasksCommentsUtil.parseTaskComments(commentListString);
			if (taskComments.size() > 0) {
				taskCommentDAO = new TaskCommentsDaoImpl(this.context);
				taskCommentDAO.open();
				taskCommentDAO.addComments(taskComments);
			}
		} catch (Exception e) {
			Logger.error("{} Error occured while saving task comments. Cause {} ", logTag, e.getMessage());
		} finally {
			if (taskCommentDAO != null) {
				taskCommentDAO.close();
			}
		}
	}

	/**
	 * Returns null if the id is not a number (for example "abc" makes Long.parseLong throw after
	 * the DAO is opened) or if the read or the JSON conversion fails. This is the only method that
	 * reads through the view DAO.
	 */
	public String getTaskComments(String taskId) {
		String taskComments = null;
		TaskCommentsViewDaoImpl taskCommentsDAO = null;
		try {
			taskCommentsDAO = new TaskCommentsViewDaoImpl(this.context);
			taskCommentsDAO.open();
			List<? extends TaskComment> taskCommentList = taskCommentsDAO.getComments(Long.parseLong(taskId));
			taskComments = TasksCommentsUtil.toJsonString(taskCommentList);
		} catch (Exception e) {
			Logger.error("{} Error occured while getting task comments. Taskid:{} Cause: {} ", logTag, taskId, e.getMessage());
		} finally {
			if (taskCommentsDAO != null) {
				taskCommentsDAO.close();
			}
		}
		return taskComments;
	}

	/**
	 * Returns 0 both when the task has no newer time and when the id cannot be parsed or the
	 * lookup fails, so callers cannot tell the two apart.
	 */
	public long getLatestCommentTime(String taskId) {
		long latestCommentTime = 0;
		TaskCommentsDaoImpl taskCommentsDAO = null;
		try {
			taskCommentsDAO = new TaskCommentsDaoImpl(this.context);
			taskCommentsDAO.open();
			latestCommentTime = taskCommentsDAO.getLatestCommentTime(Long.parseLong(taskId));
		} catch (Exception e) {
			Logger.error("{} Error occured while getting latest comments time. Taskid:{} Cause: {} ", logTag, taskId, e.getMessage());
		} finally {
			if (taskCommentsDAO != null) {
				taskCommentsDAO.close();
			}
		}
		return latestCommentTime;
	}

	/**
	 * Returns "{}" for a null comment or a failed save. The JSON is built only after
	 * addComments returns.
	 */
	public String saveOfflineTaskComment(TaskComment comment) {
		String commentResponse = "{}";
		Logger.debug("{} Saving task comment", logTag);
		if (comment != null) {
			OfflineTaskCommentsDaoImpl taskCommentDAO = null;
			try {
				taskCommentDAO = new OfflineTaskCommentsDaoImpl(this.context);
				taskCommentDAO.open();
				List<TaskComment> comments = new ArrayList<TaskComment>();
				comments.add(comment);
				taskCommentDAO.addComments(comments);
				commentResponse = TasksCommentsUtil.toOfflineJson(comment);
			} catch (Exception e) {
				Logger.error("{} Error occured while saving task comment offline. Cause {} ", logTag, e.getMessage());
			} finally {
				if (taskCommentDAO != null) {
					taskCommentDAO.close();
				}
			}
		}
		return commentResponse;
	}

	/**
	 * Starts as an empty list, so a failure before or during getAllComments returns that empty
	 * list rather than null.
	 */
	public List<OfflineTaskComment> getAllOfflineComments() {
		List<OfflineTaskComment> offlineComments = new ArrayList<OfflineTaskComment>();
		OfflineTaskCommentsDaoImpl offlineTaskCommentsDAO = null;
		try {
			offlineTaskCommentsDAO = new OfflineTaskCommentsDaoImpl(this.context);
			offlineTaskCommentsDAO.open();
			offlineComments = offlineTaskCommentsDAO.getAllComments();
		} catch (Exception e) {
			Logger.error("{} Error occured while getting all offline comments. Cause: {} ", logTag, e.getMessage());
		} finally {
			if (offlineTaskCommentsDAO != null) {
				offlineTaskCommentsDAO.close();
			}
		}
		return offlineComments;
	}

	/**
	 * Returns false when any step throws; otherwise it returns whatever removeComment reports.
	 */
	public boolean removeOfflineComment(long commentid) {
		Logger.debug("{} Removing offline task comment with id: {}", logTag, String.valueOf(commentid));
		boolean status = false;
		OfflineTaskCommentsDaoImpl offlineTaskCommentsDAO = null;
		try {
			offlineTaskCommentsDAO = new OfflineTaskCommentsDaoImpl(this.context);
			offlineTaskCommentsDAO.open();
			status = offlineTaskCommentsDAO.removeComment(commentid);
		} catch (Exception e) {
			Logger.error("{} Error occured while removing offline task comment. Cause {} ", logTag, e.getMessage());
		} finally {
			if (offlineTaskCommentsDAO != null) {
				offlineTaskCommentsDAO.close();
			}
		}
		return status;
	}
}
