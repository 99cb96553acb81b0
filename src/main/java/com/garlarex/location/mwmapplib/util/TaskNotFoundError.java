/*
 * Maps the numeric code 14 to its single constant. A static table built from values() lets
 * fromCode find a constant by number.
 */
package com.garlarex.location.mwmapplib.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum TaskNotFoundError {

	TASK_DOES_NOT_EXIST(14);

	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, TaskNotFoundError> BY_CODE = new HashMap<Integer, TaskNotFoundError>();

	static {
		for (TaskNotFoundError e : values()) {
			BY_CODE.put(e.getCode(), e);
		}
	}

	private int code;

	TaskNotFoundError(int code) {
		this.code = code;
	}

	/**
	 * Returns null for any code with no constant, e.g. fromCode(13).
	 */
	public static TaskNotFoundError fromCode(int code) {
		return BY_CODE.get(Integer.valueOf(code));
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
