/*
 * Holds one configured task state: its name, whether tasks in it are visible or open, and its
 * DeviceUx. TaskStateFlow builds one per configuration entry and keys them by name.
 */
package com.garlarex.location.mwmapplib.taskstate;

public class TaskState {
    private String name;
    private boolean visible;
    private boolean open;

    private DeviceUx deviceUx;

    public String getName() {
        return name;
    }

    public void setDeviceUx(DeviceUx deviceUx) {
        this.deviceUx = deviceUx;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isOpen() {
        return open;
    }

    public DeviceUx getDeviceUx() {
        return deviceUx;
    }
}
