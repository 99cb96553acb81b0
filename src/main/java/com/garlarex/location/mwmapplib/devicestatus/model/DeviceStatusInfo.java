/*
 * Mutable holder for one device event's status: its event type, a description, an active flag, a
 * numeric code and a start time. Nothing is validated, so fields stay null, false or zero until
 * set.
 */
package com.garlarex.location.mwmapplib.devicestatus.model;

import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;

public class DeviceStatusInfo {
    private DeviceEventType eventType;
    private String description;
    private boolean active;
    private int code;
    /**
     * Held as a long; this class fixes no unit for it.
     */
    private long startTime;

    public void setCode(int code){
        this.code=code;
    }

    public void setEventType(DeviceEventType eventType) {
        this.eventType = eventType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DeviceEventType getEventType() {
        return eventType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getCode() {
        return code;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }
}
