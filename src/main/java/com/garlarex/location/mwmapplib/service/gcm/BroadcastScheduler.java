/*
 * Keeps the location and device status services running through a repeating exact alarm.
 * scheduleNextAlarm sets a wake-up alarm 15 minutes ahead whose broadcast comes back to this same
 * receiver, and onReceive reschedules first, so each delivery arms the next one. onReceive then
 * stops both services when LocationService reports location disabled, and starts them again with
 * their start actions if the device is registered and checked in.
 */
package com.garlarex.location.mwmapplib.service.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlarex.location.mwmapplib.devicestatus.BatteryStatusService;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.service.location.LocationService;

public class BroadcastScheduler extends BroadcastReceiver {

    private static String LOG_TAG = "BroadcastScheduler";


    /**
     * On versions older than Lollipop neither branch runs, so no alarm is set and the cycle does
     * not start.
     */
    public void scheduleNextAlarm(Context context) {


        if (AppHelper.isMarshmallowOrLater()){
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, BroadcastScheduler.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1 with an equal intent gives the same PendingIntent on every call, so
            // each alarm replaces the pending one instead of adding another.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context,1, i,
                    /* flags= */ 0);

            // setExactAndAllowWhileIdle lets the alarm fire while the device is idle on
            // Marshmallow and later; 900000 ms is 15 minutes.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000L,
                    alarmIntent);
        }else if (AppHelper.isLollipopOrLater()){
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, BroadcastScheduler.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, i,
                    /* flags= */ 0);

            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000L,
                    alarmIntent);
        }
      }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences are initialised before any getInstance call made below.
        AppPreferences.init(context);

            // schedule next alarm
            Logger.markHeaderPending();
            // Rescheduling comes before the service checks, so the next alarm is already set even
            // if stopping or starting a service throws.
            scheduleNextAlarm(context.getApplicationContext());

            if (!LocationService.isLocationEnabled()) {
                Logger.warn("{} Stopping disfunctional services", LOG_TAG);
                // The flag is set back to true and both services are stopped; the block below then
                // starts fresh instances when the device is registered and checked in.
                LocationService.setLocationEnabled(true);
                context.stopService(new Intent(context, LocationService.class));
                context.stopService(new Intent(context, BatteryStatusService.class));
            }
            // Services are started only for a registered, checked-in device; otherwise the alarm
            // keeps firing without starting them.
            if (AppPreferences.getInstance().isRegistered() && AppPreferences.getInstance().isCheckedIn()) {
                Logger.warn("{} Restarting services", LOG_TAG);
                Intent intentBroadcast = new Intent(context.getApplicationContext(), LocationService.class);
                intentBroadcast.setAction("START_LOCATION_SERVICE");
                context.startService(intentBroadcast);

                Intent batteryServIntent = new Intent(context.getApplicationContext(), BatteryStatusService.class);
                batteryServIntent.setAction("START_DEVICE_STATUS_SERVICE");
                context.startService(batteryServIntent);
            }
        }
    }
