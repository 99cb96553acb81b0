/*
 * Mutable holder for one comment on a task, with author name, phone number, state, time and
 * whether it is already on the server. TasksCommentsUtil builds it from JSON and writes it back.
 */
package com.garlarex.location.mwmapplib.comments.model;

public class TaskComment {

	/**
	 * Primitive longs default to 0, so an offline comment, which never gets a commentId, keeps 0.
	 */
	private long taskId;
	private long commentId;
	private String firstName;
	private String lastName;
	private String comment;
	private long commentTime;
	private String state;
	private String phoneNumber;
	/**
	 * Starts true; in TasksCommentsUtil only parseOfflineTaskComment sets it false, and the JSON
	 * writers emit it as "isonlinecomment".
	 */
	private boolean syncedToServer = true;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCommentTime(long commentTime) {
		this.commentTime = commentTime;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * Returns the text stored by setComment.
	 */
	public String getComment2() {
		return comment;
	}

	public long getCommentTime() {
		return commentTime;
	}

	public String getState2() {
		return state;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean isSyncedToServer() {
		return syncedToServer;
	}

	public void setSyncedToServer(boolean syncedToServer) {
		this.syncedToServer = syncedToServer;
	}

	/**
	 * Field labels match the lowercase JSON keys used by TasksCommentsUtil.
	 */
	@Override
	public String toString() {
		return "TaskComment [commentid=" + this.commentId + ", taskid=" + this.taskId + ", comment=" + this.comment + ", firstname=" + this.firstName + ", lastname=" + this.lastName + ", commenttime=" + this.commentTime + ", state=" + this.state + ", phonenumber=" + this.phoneNumber + ", syncedToServer=" + this.syncedToServer + "]";
	}

}
