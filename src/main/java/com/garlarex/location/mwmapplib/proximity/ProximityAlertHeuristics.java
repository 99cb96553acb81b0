/*
 * Decides whether a proximity alert for a task should be acted on and stores the last accepted IN
 * or OUT state for each task. isAlertDue first compares the incoming state with the latest stored
 * record from findProximityRecord, rejecting a repeat of the stored state and an OUT for a task
 * with no record. It then tests the device's last known GPS and network fixes against the task
 * coordinates and the configured proximity radius. Each database helper opens a
 * SqliteProximityRecordStore, makes one call and closes it in finally, so failures are logged and
 * come back as false or null.
 */
package com.garlarex.location.mwmapplib.proximity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.db.SqliteProximityRecordStore;
import com.garlarex.location.mwmapplib.proximity.model.ProximityRecord;
import com.garlarex.location.mwmapplib.util.AppConstants.CheckinDirection;
import com.garlarex.location.mwmapplib.util.Logger;

public class ProximityAlertHeuristics {

	/** Prepended when writing to log files **/
	private static final String LOG_TAG = "ProximityAlertHeuristics";

	/**
	 * Upserts the task's current state so that the next alert for the task is compared against it;
	 * returns false when the store reports no write or any exception occurs.
	 */
	public boolean saveRecord(Context context, long taskId,
			String inOut) {
		boolean recordInserted = false;
		SqliteProximityRecordStore datasource = null;
		ProximityRecord record = null;
		try {
			record = new ProximityRecord();
			record.setTaskId(taskId);
			record.setState(inOut);
			datasource = new SqliteProximityRecordStore(context);
			datasource.open();
			recordInserted = datasource.upsert(record);
			if (recordInserted) {
				Logger.info("{} Proximity record :{} inserted ", LOG_TAG,
						record.toString());
			}
		} catch (Exception e) {
			Logger.error(
					"{}  Error occured while inserting proximity alert in database for taskid {} . Cause: {} ",
					LOG_TAG, String.valueOf(taskId), e.getMessage());

		} finally {
			// datasource stays null if the constructor throws, so close is only attempted on a
			// store that was created.
			if (datasource != null) {
				datasource.close();
			}
		}
		return recordInserted;
	}

	/**
	 * Finds latest proximity record from the database by the given task id. <br>
	 * 
	 * @param taskId
	 *            , task id for which latest proximity record should be retrieved
	 */

	public ProximityRecord findProximityRecord(Context context, long taskId) {
		SqliteProximityRecordStore datasource = null;
		ProximityRecord proximityRecord = null;
		// Any failure, including in the lookup or the log call after it, is caught and logged, and
		// the method then returns null, which isAlertDue treats as no stored record.
		try {
			datasource = new SqliteProximityRecordStore(context);
			datasource.open();
			if (null != datasource) {

				proximityRecord = datasource.findLatestByTaskId(taskId);
				Logger.info("Got Proximity record for taskId :{}",
						proximityRecord.toString());


			}
		} catch (Exception e) {
			Logger.error(
					"{}  Error occured getting proximity alert details from database for taskid {} . Cause: {} ",
					LOG_TAG, String.valueOf(taskId), e.getMessage());

		} finally {
			if (null != datasource) {
				datasource.close();

			}

		}
		return proximityRecord;

	}

	/**
	 * Returns whether given proximity alert should be shown to the Field staff
	 * or not. <br>
	 * Filters false positives using the stored proximity state and the last
	 * known GPS and network locations.
	 * 
	 * @param context
	 *            , context used for the database and the location service
	 * 
	 * @param alert
	 *            , proximity alert received for a task
	 * @return due , whether the alert should be shown
	 */
	public boolean isAlertDue(Context context, ProximityRecord alert) {
		String latestState;
		ProximityRecord proximityReceivedTaskRecord;
		long taskId = alert.getTaskId();
		proximityReceivedTaskRecord = findProximityRecord(
				context, taskId);
		// With a stored record, the alert passes only if its state differs from the stored one,
		// ignoring case: stored IN plus incoming IN is rejected, stored IN plus incoming OUT goes
		// on.
		if (proximityReceivedTaskRecord != null) {
			latestState = proximityReceivedTaskRecord.getState();
			if (!isStateChanged(latestState, alert.getState())) {
				Logger.error(
						"Received invalid state :{} for proximity alert for taskId :{}",
						alert.getState(), String.valueOf(taskId));
				return false;
			}
		} else {
			// Without a stored record only IN can pass, since leaving a place never recorded as
			// entered is treated as false.
			if (alert.getState().equalsIgnoreCase(
					CheckinDirection.OUT.name())) {
				Logger.error(
						"Received state :{} for taskId :{} whose proximity record is not present in DB ",
						alert.getState(), String.valueOf(taskId));
				return false;
			}

		}

		// Here "within radius" means the fix agrees with the alert direction: inside for IN,
		// outside for OUT.
		boolean gpsLocWithinRadius = false, networkLocWithinRadius = false;
		Location gpsLocation = null, networkLocation = null;
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean due = false;
		gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// GPS is tested first; when it agrees, the network test is skipped. If neither provider
		// has a last known fix, due stays false. Example: GPS null, network fix fresh and 150 m
		// away with radius 100 on IN gives true.
		if (gpsLocation != null) {
			gpsLocWithinRadius = isGpsWithinRadius(alert, gpsLocation);
			due = gpsLocWithinRadius;
		}
		if (networkLocation != null) {
			if (!gpsLocWithinRadius) {

				networkLocWithinRadius = isNetworkWithinRadius(alert,
						networkLocation);
			}

			due = due || networkLocWithinRadius;
		}
		return due;
	}

	/**
	 * Splits the age into day, hour, minute and second fields. A fix is fresh when it is at most
	 * 30 s old: 20 s old is fresh, 45 s or 2 min 10 s is not. A fix timed in the future gives a
	 * negative age and is not fresh.
	 */
	public boolean isLocationFresh(Location location) {

		long locationTime = location.getTime();
		long currentTime = System.currentTimeMillis();
		long differenceTime = 0;
		differenceTime = currentTime - locationTime;

		// Integer division truncates, so an age of 30999 ms gives seconds 30 and minutes 0 and
		// still counts as fresh.
		long seconds = differenceTime / 1000 % 60;
		long minutes = differenceTime / (60 * 1000) % 60;
		long hours = differenceTime / (60 * 60 * 1000) % 24;
		long days = differenceTime / (60 * 60 * 1000 * 24);

		Logger.info(
				"Obtained difference in location time for proximity alert in days : {} ,hours :{},minutes :{},seconds :{}",
				String.valueOf(days), String.valueOf(hours),
				String.valueOf(minutes), String.valueOf(seconds));
		boolean status = false;
		// Only ages under one minute reach the seconds test; any non-zero day, hour or minute
		// field rejects the fix.
		if (!((days > 0) || (hours > 0) || (minutes > 0))) {
			if (seconds >= 0 && seconds <= 30) {
				status = true;
			}
		}
		return status;
	}

	public boolean isGpsWithinRadius(ProximityRecord record, Location location) {
		Location loc = location;
		boolean isWithinRadius = false;
		Logger.info("Location is obtained from GPS : {}", loc.toString());
		float distanceInMeter = 0;
		// The fix accuracy is subtracted from the measured distance, giving the nearest point the
		// device could be at.
		float locationRadius = loc.getAccuracy();
		double taskLatitude = record.getLatitude();
		double taskLongitude = record.getLongitude();
		Location taskLoc = new Location("");
		taskLoc.setLatitude(taskLatitude);
		taskLoc.setLongitude(taskLongitude);
		// distanceTo uses only the two coordinates, so the accuracy set on taskLoc does not change
		// the measured distance.
		float proximityRadius = AppPreferences.getInstance()
				.getProximityRadius();
		taskLoc.setAccuracy(proximityRadius);
		float estimatedDist = 0;
		boolean isLocationFresh = isLocationFresh(loc);
		if (isLocationFresh) {
			distanceInMeter = loc.distanceTo(taskLoc);
			String inOut = record.getState();
			// Example with radius 100: a fix 150 m away with accuracy 60 gives estimatedDist 90,
			// passing IN (90 <= 100) and failing OUT (needs more than 100).
			estimatedDist = distanceInMeter - locationRadius;
			Logger.info(
					"{} distanceInMeter : {} ,estimatedDist :{} , locationRadius :{} ",
					LOG_TAG, String.valueOf(distanceInMeter),
					String.valueOf(estimatedDist), String.valueOf(locationRadius));
			if (inOut.equalsIgnoreCase(CheckinDirection.IN.name())) {
				// EstimatedDist should be less than proximity radius
				isWithinRadius = (estimatedDist <= proximityRadius);
				if (!isWithinRadius) {
					Logger.info(
							"{} GPS EstimatedDist for IN state is :{} greater than the proximity radius :{}",
							LOG_TAG, String.valueOf(distanceInMeter),
							String.valueOf(proximityRadius));
				}

			} else if (inOut.equalsIgnoreCase(CheckinDirection.OUT.name())) {
				// EstimatedDist should be greater than proximity radius
				isWithinRadius = (estimatedDist > proximityRadius);
				if (!isWithinRadius) {
					Logger.info(
							"{} GPS EstimatedDist for OUT state is :{} less than the proximity radis :{}",
							LOG_TAG, String.valueOf(distanceInMeter),
							String.valueOf(proximityRadius));
				}

			}

		} else {
			Logger.info("Stale GPS location obtained for proximity alert");

		}
		// A stale fix or a state that is neither IN nor OUT returns false.
		return isWithinRadius;

	}

	/**
	 * Returns true when the two strings differ, ignoring case; a null first argument throws.
	 */
	public boolean isStateChanged(String currentState, String dbState) {
		Logger.info("Current proximity state :{} DB state :{}", dbState,
				currentState);
		return (!currentState.equalsIgnoreCase(dbState));
	}

	public boolean isNetworkWithinRadius(ProximityRecord record,
			Location location) {

		Location loc = location;
		float distanceInMeter = 0;
		double taskLatitude = record.getLatitude();
		double taskLongitude = record.getLongitude();
		Location taskLoc = new Location("");
		taskLoc.setLatitude(taskLatitude);
		taskLoc.setLongitude(taskLongitude);
		float proximityRadius = AppPreferences.getInstance()
				.getProximityRadius();
		taskLoc.setAccuracy(proximityRadius);
		boolean isWithinRadius = false;
		Logger.info("Location is obtained from Network : {}",
				loc.toString());
		String inOut = record.getState();
		boolean isLocationFresh = isLocationFresh(loc);
		if (isLocationFresh) {
			distanceInMeter = loc.distanceTo(taskLoc);
			Logger.info(
					"{} Network location distanceInMeter : {} ",
					LOG_TAG, String.valueOf(distanceInMeter));
			// Network fixes get no accuracy correction and instead use twice the radius: with
			// radius 100, IN passes at 200 m or less and OUT only beyond 200 m.
			float approxRadius = proximityRadius * 2;
			if (inOut.equalsIgnoreCase(CheckinDirection.IN.name())) {
				isWithinRadius = (distanceInMeter <= approxRadius);
				if (!isWithinRadius) {
					Logger.info(
							"{} Network location distanceInMeter for IN state is :{} greater than two times the proximity radius :{}",
							LOG_TAG, String.valueOf(distanceInMeter),
							String.valueOf(approxRadius));
				}

			} else if (inOut.equalsIgnoreCase(CheckinDirection.OUT.name())) {
				Logger.info(
						"{} Obtained OUT proximity state for Network location ",
						LOG_TAG);
				isWithinRadius = (distanceInMeter > approxRadius);
			}
		} else {
			Logger.info("Stale Network location obtained for proximity alert");

		}
		return isWithinRadius;

	}

	/**
	 * Maps the broadcast's entering flag to the stored state name: true gives IN, false gives OUT.
	 */
	public String stateName(boolean entering) {
		return entering ? CheckinDirection.IN.name() : CheckinDirection.OUT
				.name();
	}

}
