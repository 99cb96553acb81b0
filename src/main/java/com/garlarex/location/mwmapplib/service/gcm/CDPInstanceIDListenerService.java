/*
 * Responds to a GCM token refresh by fetching a new registration token for the project id kept in
 * resources, saving it in preferences and reporting it to CDP through CdpMessenger. A failure to
 * report is logged while the token stays saved. An IOException while fetching sets the preference
 * flags for a later retry; any other exception is only logged.
 */
package com.garlarex.location.mwmapplib.service.gcm;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.IOException;

/**
 * This is a service which responds when the GCM token is refreshed.
 */

public class CDPInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "CDPInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        Logger.info("{} Token for GCM has been refreshed", TAG);
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            if(instanceID != null) {
                // getToken blocks on a network call; the null third argument passes no extra
                // options.
                String token = instanceID.getToken(getResources().getString(R.string.GOOGLE_PROJECT_ID), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Logger.info("{} Saving regId", TAG);
                if(getApplicationContext() != null) {
                    if (AppPreferences.init(getApplicationContext())) {
                        AppPreferences.getInstance().setRegId(token);
                        // Caught separately so a failed report to CDP does not undo saving the
                        // token.
                        try {
                            CdpMessenger.sendUpdateGcmIdRequest(getApplicationContext());
                        } catch (Exception ex) {
                            Logger.error("{} Error sending GCM id update request to CDP. Cause: {} ",
                                         TAG,
                                         ex.getMessage());
                        }
                    }
                } else{
                    Logger.error(TAG, "Context is null. Ignoring delete message");
                }
            } else {
                Logger.error("Received null instanceID");
            }
        } catch(IOException e){
            Logger.error("{} IOException occurred while geting token . Cause:{}", TAG, e.getMessage());
            // As in GcmTokenTask, the flags make the token be fetched and reported again later.
            if (AppPreferences.init(getApplicationContext())) {
                AppPreferences.getInstance().setUpdateGcmRegIdFlag(true);
                AppPreferences.getInstance().setTokenSentToServer(false);
            }
        } catch (Exception ex) {
            Logger.error("{} Exception occurred while geting token. Cause:{}", TAG, ex.getMessage());
        }
    }
}
