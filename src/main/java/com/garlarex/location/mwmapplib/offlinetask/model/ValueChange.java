/*
 * Holds a single old and new string value, both null until set; the two constants are lowercase
 * key names for those properties.
 */
package com.garlarex.location.mwmapplib.offlinetask.model;

public class ValueChange {

	public static final String OLD_VALUE = "oldvalue";
	public static final String NEW_VALUE = "newvalue";

	private String oldValue;
	private String newValue;

	public ValueChange() {
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
