/*
 * Holds the ids of several tasks that share one latitude and longitude, with a toString for
 * logging.
 */
package com.garlarex.location.mwmapplib.tasks.model;

import java.util.List;

public class MultipleTaskAtLocation {

    /**
     * Kept as the list passed to setTaskIds and returned as is. It is null until set, while the
     * coordinates default to 0.0.
     */
    private List<Long> taskIds;
    private double latitude;
    private double longitude;
   
    public List<Long> getTaskIds() {
        return taskIds;
    }
    
    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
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
     * The id list is printed through its own toString, and as "null" when no ids were set.
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("MultipleTaskAtLocation [");
        builder.append("taskId=");
        builder.append(taskIds);
        builder.append(", lat=");
        builder.append(latitude);
        builder.append(", lon=");
        builder.append(longitude);
        builder.append("]");
        return builder.toString();
    }
}
