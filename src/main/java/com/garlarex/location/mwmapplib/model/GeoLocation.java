/*
 * Serializable value holder for one position: latitude and longitude as doubles, accuracy as a
 * long and a provider string. The no-argument constructor leaves the numbers at 0 and provider
 * null, and the four-argument one sets every field.
 */
package com.garlarex.location.mwmapplib.model;

import java.io.Serializable;

public class GeoLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    /**
     * Whole-number accuracy, so a fractional value has to be rounded or truncated before it is
     * stored.
     */
    private long accuracy;
    private String provider;

    public GeoLocation() {
    }

    public GeoLocation(double latitude, double longitude, long accuracy, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAccuracy(long accuracy) {
        this.accuracy = accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getAccuracy() {
        return accuracy;
    }

    public String getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        // The "isGPS" label prints the provider string, not a boolean.
        return "Location [lat=" + latitude + ", lon=" + longitude + ", acc=" + accuracy + ", isGPS=" + provider + "]";
    }
}
