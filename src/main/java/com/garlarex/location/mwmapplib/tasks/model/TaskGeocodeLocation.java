/*
 * Holds one task id paired with a latitude and longitude through plain setters and getters, and
 * renders the three values as a single bracketed text line.
 */
package com.garlarex.location.mwmapplib.tasks.model;

/**
 * One task id with its coordinates; all three fields are 0 until set.
 */
public class TaskGeocodeLocation {

    private long taskId;
    private double latitude;
    private double longitude;

    public long getTaskId() {
        return taskId;
    }

    /**
     * No range check is made, so a latitude outside -90 to 90 (or a longitude outside -180 to 180)
     * is stored as given.
     */
    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double lon) {
        this.longitude = lon;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Same layout as MultipleTaskAtLocation, but with a single id.
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("TaskGeocodeLocation [");
        builder.append("taskId=");
        // The id is appended as a number, so an unset instance prints taskId=0, lat=0.0, lon=0.0.
        builder.append(taskId);
        builder.append(", lat=");
        builder.append(latitude);
        builder.append(", lon=");
        builder.append(longitude);
        builder.append("]");
        return builder.toString();
    }
}
