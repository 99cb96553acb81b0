/*
 * Each start command posts an information notification whose text is the string stored under the
 * EXCEED_CHECKOUT_TIME key, with the app name as its title.
 */
package com.garlarex.location.mwmapplib.service.checkinalert;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

public class CheckinNotificationService extends Service{

	private  static String LOG_TAG = "CheckinNotificationSerivce ";
	
	public CheckinNotificationService() {
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Logger.debug("{} Sending notification for max checkin time.", LOG_TAG);
		// init runs before getInstance so the preferences singleton is set up even when this
		// service is the first component to touch it.
		AppPreferences.init(getApplicationContext());
		String message = AppPreferences.getInstance().getStringPref(MessageKey.EXCEED_CHECKOUT_TIME.getValue());
		String title = getApplicationContext().getResources().getString(R.string.app_name);
		AppHelper.showInfoNotification(getApplicationContext(),message,title);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;
	}
}
