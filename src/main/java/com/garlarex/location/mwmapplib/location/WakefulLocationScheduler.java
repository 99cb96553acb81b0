package com.garlarex.location.mwmapplib.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.location.LocationService;

/**
 * Starts LocationService and arms a repeating wake-up alarm that starts it every location update
 * interval. The state lives in AlarmManager and the PendingIntent.
 */
public class WakefulLocationScheduler {
	public static final String ACTION = "START_LOCATION_SERVICE";

	static Intent serviceIntent(Context context) {
		return new Intent(context, LocationService.class).setAction(ACTION);
	}

	static PendingIntent alarmIntent(Context context, int flags) {
		return PendingIntent.getService(context, 0, serviceIntent(context), flags);
	}

	public static void startWakefulLocationService(Context context) {
		context.startService(serviceIntent(context));
		long interval = AppPreferences.getInstance().getLocationUpdateInterval();
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				alarmIntent(context, 0));
	}

	public static boolean isWakefulLocationServiceRunning(Context context) {
		return alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
	}
}
