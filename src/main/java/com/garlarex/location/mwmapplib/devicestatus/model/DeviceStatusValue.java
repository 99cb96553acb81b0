/*
 * Pairs a DeviceEventType with a text value, and both stay null until set; DeviceStatusDataRecord
 * extends this pair with a time.
 */
package com.garlarex.location.mwmapplib.devicestatus.model;

import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;

public class DeviceStatusValue {
	private DeviceEventType type;
	private String value;

	public DeviceEventType getType() {
		return type;
	}

	public void setType(DeviceEventType type) {
		this.type = type;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
