/*
 * Holds one constant, NONE, whose label is returned by getValue.
 */
package com.garlarex.location.mwmapplib.util;

/**
 * Nontification alert <code>None</code> option
 * 
 * 
 */
public enum NoneOption {
	NONE("None");
	private String value;

	private NoneOption(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
