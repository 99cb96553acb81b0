package com.garlarex.location.mwmapplib.devicestatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.util.Logger;

/**
 * Arms a repeating wake-up alarm that starts BatteryStatusService every push interval. The state
 * lives in AlarmManager and the PendingIntent, so any instance sees alarms armed by another.
 */
public class DeviceStatusAlarmScheduler {
	private static final String LOG_TAG = "DeviceStatusAlarmScheduler ";
	public static final String ACTION = "START_DEVICE_STATUS_SERVICE";

	private final Context context;
	private boolean loggedIn;

	public DeviceStatusAlarmScheduler(Context context) {
		this.context = context;
	}

	private Intent serviceIntent() {
		return new Intent(context, BatteryStatusService.class).setAction(ACTION);
	}

	public void scheduleService(DeviceStatusInfo info) {
		if (!info.isActive()) {
			Logger.info("{} Device status event {} is not enabled.", LOG_TAG, info.getDescription());
			return;
		}
		PendingIntent pendingIntent = PendingIntent.getService(context, info.getCode(), serviceIntent(), 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), info.getStartTime(), pendingIntent);
	}

	public boolean isScheduled(DeviceStatusInfo info) {
		return PendingIntent.getService(context, info.getCode(), serviceIntent(), PendingIntent.FLAG_NO_CREATE) != null;
	}

	public void cancelService(DeviceStatusInfo info) {
		PendingIntent pendingIntent = PendingIntent.getService(context, info.getCode(), serviceIntent(), PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		context.stopService(serviceIntent());
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
