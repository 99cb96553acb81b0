package com.garlarex.location.mwmapplib.service.gcm;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks the GCM id as sent to CDP when the update is accepted (error code 0); otherwise, and on a
 * failed post, marks it for another update.
 */
public class GcmIdUpdateResponseHandler extends AsyncHttpResponseHandler {

	private static final String LOG_TAG = "GcmIdUpdateResponseHandler ";

	private static void markTokenSent(boolean sent) {
		AppPreferences.getInstance().setTokenSentToServer(sent);
		AppPreferences.getInstance().setUpdateGcmRegIdFlag(!sent);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		Logger.error("{} GCM id update failed. Reason: {} Cause: {} ", LOG_TAG,
				content, error.getMessage());
		markTokenSent(false);
	}

	@Override
	public void onSuccess(String content) {
		Logger.info("{} Post Successful. Response: {} ", LOG_TAG, content);
		boolean sent = false;
		try {
			sent = new JSONObject(content).getInt("errorcode") == 0;
		} catch (JSONException | NullPointerException e) {
			Logger.error("{} Error parsing GCM id update response: {}", LOG_TAG, content);
		}
		markTokenSent(sent);
	}
}
