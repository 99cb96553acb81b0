/*
 * A mutable pair of check-in and check-out times stored as longs. The JSON reader fills in 0 as
 * the check-out time when none is given.
 */
package com.garlarex.location.mwmapplib.timesheet.model;

public class CheckinCheckoutRecord {
    private long checkInTime;
    private long checkOutTime;

    public long getCheckInTime() {
        return checkInTime;
    }
    public void setCheckInTime(long checkintime) {
        this.checkInTime = checkintime;
    }
    public long getCheckOutTime() {
        return checkOutTime;
    }
    public void setCheckOutTime(long checkouttime) {
        this.checkOutTime = checkouttime;
    }
    @Override
    public String toString() {
        return "CheckinCheckoutRecord [checkintime=" + checkInTime
                + ", checkouttime=" + checkOutTime + "]";
    }
}
