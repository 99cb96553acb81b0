/*
 * Mutable holder for one task activity-log entry: the changed field's name and id, its old and new
 * values, the author, a mobile number, the activity type and a timestamp. It does no validation,
 * and every field is a reference or boxed type, so any of them may be null. ActivityLogUtil fills
 * it from JSON through the setters and reads it back through the getters to build JSON.
 */
package com.garlarex.location.mwmapplib.comments.model;

public class ActivityLog {
	private Long taskId;
	private String activityType;
	private String author;
	private String newValue;
	private String oldValue;
	private String fieldName;
	private String fieldId;
	private String mobileNum;
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}
	public String getFieldId() {
		return fieldId;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	/**
	 * Boxed, so it reads null until set; ActivityLogUtil sets it from the parsed "timeStamp"
	 * string.
	 */
	private Long timeStamp;
	public Long getTaskId() {
		return taskId;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}
	public String getActivityType() {
		return activityType;
	}
	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAuthor() {
		return author;
	}
	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}
	public String getOldValue() {
		return oldValue;
	}
	public void setNewValue(String fieldValue) {
		this.newValue = fieldValue;
	}
	public String getNewValue() {
		return newValue;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public Long getTimeStamp() {
		return timeStamp;
	}
	public String getFieldName() {
		return fieldName;
	}


	/**
	 * Prints all nine fields, with unset ones shown as "null".
	 */
	@Override
	public String toString() {
		return "ActivityLog [taskId=" + taskId + ", activityType="
				+ activityType + ", author=" + author + ", oldValue="
				+ oldValue + ", newValue=" + newValue + ", timeStamp="
				+ timeStamp + ", fieldName=" + fieldName + ", mobileNum=" + mobileNum + ", fieldId=" + fieldId + "]";
	}

}
