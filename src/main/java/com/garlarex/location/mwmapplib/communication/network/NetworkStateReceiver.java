/*
 * Reacts to connectivity broadcasts by comparing the current network state with a connected flag
 * stored in AppPreferences, and acts only when that flag flips. Going offline shows a notification
 * built from stored message texts and sends a "DeviceInOfflineModeEvent" task broadcast. Coming
 * back online clears the notification and schedules a full sync. If the device is also checked in,
 * it restarts location tracking and the battery status alarm. AppPreferences must be initialised
 * before any of its getInstance calls run.
 */
package com.garlarex.location.mwmapplib.communication.network;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.location.WakefulLocationScheduler;
import com.garlarex.location.mwmapplib.util.MessageKey;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.offlinesync.service.SyncScheduler;

/**
 * Listen for Network state change events
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	/**
	 * Passed as the first log placeholder, so its trailing space separates it from the message.
	 */
	private static final String TAG = "NetworkStateReceiver ";
	/**
	 * Codes returned by getNetworkType; NETWORK_NONE also covers active networks of any other
	 * type.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;
	public static final int NETWORK_NONE = 0;
	
	
    /**
     * Only Wi-Fi or mobile counts as connected, so an active network of any other type is treated
     * as offline.
     */
    public static boolean isConnected(Context context) {
    	int networkType = getNetworkType(context);
       return (networkType == NETWORK_WIFI || networkType == NETWORK_MOBILE);
    }
    /**
     * Looks only at the active network; with no active network it returns NETWORK_NONE.
     */
    private static int getNetworkType(Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			    return NETWORK_WIFI;
			}else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				return NETWORK_MOBILE;
			}
		}
		return NETWORK_NONE;
	}
    /**
     * Used when connectivity returns, to remove the offline notice.
     */
    private static void cancelNotification(Context ctx) {
         NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
         // id of the offline status notification
         notificationManager.cancel(5);
     }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Installed first so the rest of the handling runs with it in place.
        AppHelper.installCrashHandler();
        // The intent's action is never checked, so any non-null broadcast delivered here triggers
        // the state check.
        if (intent == null) return;
        // Must run before the AppPreferences.getInstance calls below.
        AppPreferences.init(context.getApplicationContext());
        Logger.markHeaderPending();
        Logger.warn("{} Current state: {}", TAG, AppHelper.buildSystemState(context, false));
        // Unregistered devices stop after logging, leaving the stored connected flag unchanged.
        if (!AppPreferences.getInstance().isRegistered()) {
        	return;
        }
        // The new state is stored before comparing, so repeated broadcasts with the same state do
        // nothing. For example, stored true and now false takes the offline branch once, and the
        // next offline broadcast sees false against false.
        boolean connectedPreviously = AppPreferences.getInstance().isDeviceConnected();
        boolean connected = isConnected(context);
        AppPreferences.getInstance().setDeviceConnected(connected);
        if (connected != connectedPreviously) {
            Logger.info("{} Network change detected. Connected status " + connected, TAG);
            if (!connected) {
                // Both texts come from preferences under message keys.
                String strMessage = AppPreferences.getInstance().getStringPref(MessageKey.DEVICE_OFFLINE_BODY.getValue());
                String strTitle = AppPreferences.getInstance().getStringPref(MessageKey.DEVICE_OFFLINE_HEADER.getValue());
                AppHelper.showOfflineNotification(context, strTitle, strMessage);
                AppHelper.sendTaskBroadcast(context, null, "DeviceInOfflineModeEvent");
            }else {
                cancelNotification(context);
                // Reconnection triggers a sync of all pending data.
                SyncScheduler syncScheduler = new SyncScheduler(context);
                syncScheduler.scheduleSyncAll();

    			// Tracking and status alarms restart only for checked-in devices.
    			if(AppPreferences.getInstance().isRegistered() && AppPreferences.getInstance().isCheckedIn()){
                    Logger.warn("{} Checking if services need restart", TAG);
    				//start tracking if checked in
                    WakefulLocationScheduler.startWakefulLocationService(context.getApplicationContext());

                    DeviceStatusAlarmScheduler deviceStatusScheduler = new DeviceStatusAlarmScheduler(context.getApplicationContext());
                    // The battery alarm is scheduled only if it is not already scheduled, which
                    // avoids duplicate alarms.
                    DeviceStatusInfo adStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
                    if(adStatusInfo!=null) {
                        if(!deviceStatusScheduler.isScheduled(adStatusInfo)) {
                            deviceStatusScheduler.scheduleService(adStatusInfo);
                        }
                    }else {
                        // A missing config only logs an error; the location service has already
                        // been started.
                        Logger.error("Error reading device status configuration while starting BatteryService");
                    }
                }
            }
        }
    }
}
