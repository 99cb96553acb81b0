/*
 * Holds the display attributes of one task state as plain getters and setters. Unset fields stay
 * null or false.
 */
package com.garlarex.location.mwmapplib.taskstate;

public class DeviceUx {
    /**
     * The only field TaskStateFlow fills, and the value its getDisplayName returns.
     */
    private String displayName;
    private boolean enabled;
    private String shortName;
    private boolean hidden;
    private String imageUrl;
    private boolean active;
    private String description;
    private String color;
    private String icon;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isActive() {
        return active;
    }
}
