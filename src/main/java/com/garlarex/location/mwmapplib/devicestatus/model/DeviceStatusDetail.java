/*
 * Extends the DeviceStatusInfo fields with one timestamp held as a long.
 */
package com.garlarex.location.mwmapplib.devicestatus.model;

public class DeviceStatusDetail extends DeviceStatusInfo {
	private long timestamp;


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


}
