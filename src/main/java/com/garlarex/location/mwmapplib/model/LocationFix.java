package com.garlarex.location.mwmapplib.model;

/**
 * A location reading plus the time it was fetched, in milliseconds going by the toString label.
 * fetchTime is a boxed Long. It is never null after the full constructor, but it is null after the
 * no-arg constructor or setFetchTime(null).
 */
public class LocationFix {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private long   accuracy;
    private String provider;
    private Long   fetchTime;

    public LocationFix() {
    }

    public LocationFix(double latitude, double longitude, long accuracy, String provider, long fetchTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.fetchTime = fetchTime;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param accuracy the accuracy to set
     */
    public void setAccuracy(long accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * @param fetchTime the locationFetchTime to set
     */
    public void setFetchTime(Long fetchTime) {
        this.fetchTime = fetchTime;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the accuracy
     */
    public long getAccuracy() {
        return accuracy;
    }

    /**
     * @return the provider
     */
    public String getIsGps() {
        return provider;
    }

    /**
     * @return the locationFetchTime
     */
    public Long getFetchTime() {
        // Unboxing this into a long throws NullPointerException when fetchTime is null.
        return fetchTime;
    }

    @Override
    public String toString() {
        // The printed labels differ from the field names: the class appears as CDPLocation and
        // provider as isGPS.
        return "CDPLocation [lat=" + latitude + ", lon=" + longitude + ", acc=" + accuracy + ", isGPS=" + provider
                + ", locationFetchTimeInMilisecond=" + fetchTime + "]";
    }

}
