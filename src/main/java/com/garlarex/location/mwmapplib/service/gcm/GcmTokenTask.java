/*
 * Fetches a GCM registration token on a background thread, saves it in preferences and reports it
 * to CDP. A static flag stays true from onPreExecute until doInBackground ends, so other code can
 * check whether a registration is already running before starting another. Any exception while
 * fetching sets the preference flags that mark the token for a later retry.
 */
package com.garlarex.location.mwmapplib.service.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.IOException;

public class GcmTokenTask extends AsyncTask {

    public static final String TAG = "GCMClientManager";
    /**
     * Volatile because it is written on the UI and background threads and may be read from any
     * thread.
     */
    private static volatile boolean registrationInProgress;
    private Context context;

    public GcmTokenTask(Context context)
    {
        this.context = context;
    }

    public static boolean isRegistrationInProgress() {
        return registrationInProgress;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread before the background work starts, so the flag is
        // already true once execute returns.
        registrationInProgress = true;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        // The params are not used, so any execute arguments will do.
        try {
            return fetchToken();
        } finally {
            // The finally block clears the flag even when fetchToken throws.
            registrationInProgress = false;
        }
    }

    /**
     * The varargs are not used; returns the token, or null when no token was obtained.
     */
    protected String fetchToken(String... str){
        String token = null;
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            if(instanceID != null) {
                token = instanceID.getToken(context.getString(R.string.GOOGLE_PROJECT_ID), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // A null token stores nothing, sends nothing and sets no retry flags.
                if(token != null) {
                    Logger.info("{} Saving GCM regId", TAG);
                    if (context != null) {
                        if (AppPreferences.init(context)) {
                            AppPreferences.getInstance().setRegId(token);
                            try {
                                CdpMessenger.sendUpdateGcmIdRequest(context);
                            } catch (Exception ex) {
                                Logger.error("{} Error sending GCM id update request to CDP. Cause: {} ",
                                        TAG,
                                        ex.getMessage());
                            }
                        }
                    } else {
                        Log.e(TAG, "Context is null. Ignoring delete message");
                    }
                }
            } else {
                Logger.error("Received null instanceID");
            }
        } catch(IOException e){
            Logger.error("{} IOException occurred while geting token . Cause:{}", TAG, e.getMessage());
            // These flag updates call getInstance without init, so they rely on AppPreferences
            // having been initialised earlier.
            AppPreferences.getInstance().setUpdateGcmRegIdFlag(true);
            AppPreferences.getInstance().setTokenSentToServer(false);
        } catch (Exception ex) {
            // Unlike the refresh service, every exception here also sets the retry flags.
            Logger.error("{} Exception occurred while geting token. Cause:{}", TAG, ex.getMessage());
            AppPreferences.getInstance().setUpdateGcmRegIdFlag(true);
            AppPreferences.getInstance().setTokenSentToServer(false);
        }

        return token;
    }
}
