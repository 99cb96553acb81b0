package com.garlarex.location.mwmapplib.util;

import android.location.Location;

/**
 * 
 * 
 *         LocationUtils.
 */
public class LocationUtils {

	/**
	 * @param lat1
	 *            double
	 * @param lng1
	 *            double
	 * @param lat2
	 *            double
	 * @param lng2
	 *            double
	 * @return long
	 */
	public static long distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		float[] distance = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
		// The cast truncates toward zero, so 12.9 m becomes 12.
		return (long) distance[0];
	}
}
