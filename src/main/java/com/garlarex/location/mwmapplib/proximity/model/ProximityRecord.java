/*
 * Data holder for a task's proximity alert: a task id, coordinates and a state string.
 * SqliteProximityRecordStore saves only taskId and state, so latitude and longitude exist in
 * memory only.
 */
package com.garlarex.location.mwmapplib.proximity.model;

public class ProximityRecord {
	private long taskId;
	private double latitude;
	private double longitude;
	private String state;

	/**
	 * Fields start at 0 and null. The store fills taskId and state through the setters.
	 */
	public ProximityRecord() {

	}

	public ProximityRecord(long taskId, double latitude, double longitude,
			String state) {
		this.taskId = taskId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.state = state;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return "ProximityRecord [taskId=" + taskId + ", lat=" + latitude
				+ ", lon=" + longitude + ", state=" + state + "]";
	}

}
