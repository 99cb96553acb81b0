/*
 * Enumerates the kinds of task activity, each with a fixed integer code from 0 to 5 returned by
 * getCode.
 */
package com.garlarex.location.mwmapplib.comments.model;

public enum ActivityType {

	TASK_CREATED(0), COMMENTS_ADDED(1), CUSTOM_FIELDS_UPDATED(2), STATUS_UPDATED(3), ADDRESS_UPDATED(4), TASK_UPDATED(5);
	
	private int code;
	
	ActivityType(int code){
		this.code = code;
	}
	
	public int getCode(){
		return this.code;
	}
}
