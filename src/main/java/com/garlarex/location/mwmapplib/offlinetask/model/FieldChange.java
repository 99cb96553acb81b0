/*
 * Holds one changed field: its name, its type, and the values before and after, all strings that
 * start out null. The four constants are lowercase key names, one for each of those properties.
 */
package com.garlarex.location.mwmapplib.offlinetask.model;

public class FieldChange {

	/**
	 * Key names matching fieldName, fieldType, oldValue and newValue, in that order.
	 */
	public static final String FIELD_NAME = "fieldname";
	public static final String FIELD_TYPE = "fieldtype";
	public static final String OLD_VALUE = "oldvalue";
	public static final String NEW_VALUE = "newvalue";

	private String fieldName;
	private String fieldType;
	private String oldValue;
	private String newValue;

	public FieldChange() {
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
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
