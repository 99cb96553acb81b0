/*
 * Adds a reported time to a type and value pair; this is the row shape DeviceStatusReportDaoImpl
 * writes and reads back.
 */
package com.garlarex.location.mwmapplib.devicestatus.model;

public class DeviceStatusDataRecord extends DeviceStatusValue {
	private long time;

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}
	
	@Override
	public String toString() {
		return "DeviceStatusDataRecord [time=" + getTime() + ", type=" + getType() + ", value=" + getValue()
				+ "]";
	}

}
