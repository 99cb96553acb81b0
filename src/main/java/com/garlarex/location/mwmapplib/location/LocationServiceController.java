package com.garlarex.location.mwmapplib.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Starts and stops periodic location tracking.
 */
public class LocationServiceController {

	private final Context context;

	public LocationServiceController(Context context) {
		this.context = context;
	}

	public void start() {
		WakefulLocationScheduler.startWakefulLocationService(context);
	}

	public void stop() {
		stopWithContext(context);
	}

	/** Cancels the location alarm and stops LocationService. */
	public static void stopWithContext(Context context) {
		PendingIntent pendingIntent = WakefulLocationScheduler.alarmIntent(context, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		context.stopService(WakefulLocationScheduler.serviceIntent(context));
	}
}
