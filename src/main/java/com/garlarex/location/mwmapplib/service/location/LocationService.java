package com.garlarex.location.mwmapplib.service.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.location.LocationProvider;
import com.garlarex.location.mwmapplib.location.LocationUnavailableException;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

/**
 * Keeps location fixes coming while it runs, and on each start reports the best fix to CDP off
 * the main thread. isLocationEnabled is the health flag the BroadcastScheduler watchdog reads.
 */
public class LocationService extends Service {
	private static final String LOG_TAG = "LocationService ";

	private static volatile boolean locationEnabled = true;

	private LocationManager locationManager;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Logger.debug("{} Location updated: {}", LOG_TAG, String.valueOf(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static boolean isLocationEnabled() {
		return locationEnabled;
	}

	public static void setLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences.init(getApplicationContext());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		try {
			criteria.setAccuracy(AppPreferences.getInstance().getLocationUpdateCriteriaAcc());
			criteria.setSpeedAccuracy(AppPreferences.getInstance().getLocationUpdateCriteriaSpeedAcc());
			criteria.setBearingAccuracy(AppPreferences.getInstance().getLocationUpdateCriteriaBearingAcc());
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				locationManager.requestLocationUpdates(provider, AppPreferences.getInstance().getLocationUpdateDelayMillis(),
						AppPreferences.getInstance().getLocationUpdateDistanceMeters(), listener);
			} else {
				Logger.error("{} No location provider is enabled.", LOG_TAG);
				setLocationEnabled(false);
			}
		} catch (RuntimeException e) {
			Logger.error("{} Could not request location updates. Cause: {}", LOG_TAG, e.getMessage());
			setLocationEnabled(false);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LocationProvider provider = new LocationProvider(context);
					CdpMessenger.sendLocationRequest(context, provider.getClientInfo(), provider.getGsmCellLocation());
				} catch (LocationUnavailableException e) {
					Logger.error("{} Unable to get location to push. Reason: Location not available.", LOG_TAG);
					setLocationEnabled(false);
				} catch (EncryptionException e) {
					Logger.error("{} App is not able to get valid security token.", LOG_TAG);
				}
			}
		}).start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
