/*
 * Receives the refresh-token reply and stores the new security token, refresh token and expiry
 * through AppPreferences. requestSecurityToken posts with this handler on a synchronous client and
 * then reads getResponse. updateTokenFromResponse is static, so a reply obtained some other way
 * can be applied too.
 */
package com.garlarex.location.mwmapplib.cdp;

import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenResponseHandler extends AsyncHttpResponseHandler {
	
	private static final String LOG_TAG = "RefreshTokenResponseHandler ";
	/**
	 * Set only in onSuccess, so it stays null after a failure or when no request was sent.
	 */
	private String response;
	
	/**
	 * Tokens are saved only when errorcode is 0 and all three fields are present. A missing field
	 * raises JSONException, which is logged at verbose level, and nothing is saved.
	 */
	public static void updateTokenFromResponse(String content) {
		if (content != null) {
			try {
				JSONObject json = new JSONObject(content);
				int errorCode = json.getInt("errorcode");
				if (errorCode == 0) {
					String securityToken = json.getString("securitytoken");
					String refreshToken = json.getString("refreshtoken");
					// expirytime arrives as a JSON string and is parsed to a long, not read as a
					// number.
					long expiryTime = Long.parseLong(json.getString("expirytime"));
					AppPreferences.getInstance().saveAccessToken(securityToken, refreshToken, expiryTime);
					Logger.info("{} Successfully updated token.", LOG_TAG);
				} else {
					//Refresh token request failed.
					Logger.error("Error response received for refresh token request {} ", content);
				}
			} catch (JSONException e1) {
				Logger.verbose("{} {} Data: {}",LOG_TAG,
						"Refresh Token Failure! Error parsing response from server.",content);
			}
		} else {			
			Logger.debug("{} Network is not present!! Could not connect to the server",LOG_TAG);
			Logger.verbose("{} {}",LOG_TAG,content);
		}	
	}
	@Override
	public void onFailure(Throwable error, String content) {
		// Failures are only logged; no token state changes, and the response stays null.
		Logger.error("{} Refresh token task failed. Reason: {} Cause: {} ",LOG_TAG,
				content,error.getMessage());
	}

	@Override
	public void onSuccess(String content) {
		Logger.info("{} Post Successful.",LOG_TAG);
		
		response = content;
		updateTokenFromResponse(content);
	}
	
	public String getResponse() {
		return response;
	}

}
