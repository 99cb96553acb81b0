package com.garlarex.location.mwmapplib.devicestatus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusValue;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;

/**
 * Reports the battery level to CDP on each start, off the main thread, since building the request
 * may refresh the security token.
 */
public class BatteryStatusService extends Service {
	private static final String LOG_TAG = "BatteryStatusService ";

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (AppPreferences.init(context)) {
						DeviceStatusValue value = new DeviceStatusValue();
						value.setType(DeviceEventType.BATTERY_UPDATE);
						value.setValue(String.valueOf(BatteryStatus.getBatteryLevel(context)));
						AppHelper.sendBatteryStatus(context, value);
					}
				} catch (EncryptionException e) {
					Logger.error("{} Could not send battery status. Cause: {} ", LOG_TAG, e.getMessage());
				} finally {
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
