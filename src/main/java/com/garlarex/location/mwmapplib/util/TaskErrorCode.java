package com.garlarex.location.mwmapplib.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Error codes specific to the task module.
 * 
 */
public enum TaskErrorCode {

	//transition not allowed error code
	TRANSITION_NOT_ALLOWED(12),

	//invalid desired state error code
	INVALID_DESIRED_STATE(13),

	//missing parameter to state
	MISSING_PARAMETER_TO_STATE(16),
	
	//missing parameters task id
	MISSING_PARAMETER_TASK_ID(17),

	//task not in sync
	TASK_NOT_IN_SYNC(52),
	
	//task is already in desired state
	TASK_IS_ALREADY_IN_DESIRED_STATE(63),
	
	//task comments not found
	TASK_COMMENTS_NOT_FOUND(72);

	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, TaskErrorCode> BY_CODE = new HashMap<Integer, TaskErrorCode>();

	static {
		// Filled once at class load. Codes must be unique, because a duplicate would replace the
		// earlier entry.
		for (TaskErrorCode e : values()) {
			BY_CODE.put(e.getCode(), e);
		}
	}

	private int code;

	TaskErrorCode(int code) {
		this.code = code;
	}

	/**
	 * Returns null for any code not listed here. For example, 14 gives null.
	 */
	public static TaskErrorCode fromCode(int code) {
		return BY_CODE.get(Integer.valueOf(code));
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
