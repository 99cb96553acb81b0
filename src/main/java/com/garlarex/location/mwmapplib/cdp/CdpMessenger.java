/*
 * Sends JSON commands to the CDP server's execute-command endpoint and acts on the replies. Each
 * public send method checks connectivity, builds the body with CDPRequestFactory, picks a client
 * and hands the body to postToServer with a response handler. Fire-and-forget requests use one
 * shared async client from getClient, plus a handler from createResponseHandler whose integer
 * request type chooses the follow-up action. Methods that return a result build a new
 * SyncHttpClient each time, so the handler is filled before the method returns. Some replies start
 * further requests: a device-status error sends checkout, and the checkout reply sends logout.
 */
package com.garlarex.location.mwmapplib.cdp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.GsmCellLocation;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.task.AddTaskCommentHandler;
import com.garlarex.location.mwmapplib.task.AddTaskCommentState;
import com.garlarex.location.mwmapplib.task.AppException;
import com.garlarex.location.mwmapplib.task.DownloadAppImagesHandler;
import com.garlarex.location.mwmapplib.task.DownloadAppImagesResult;
import com.garlarex.location.mwmapplib.task.TaskUpdateHandler;
import com.garlarex.location.mwmapplib.task.TaskUpdateResult;
import com.garlarex.location.mwmapplib.task.UploadAttachmentHandler;
import com.garlarex.location.mwmapplib.task.UploadAttachmentResult;
import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusValue;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.location.LocationServiceController;
import com.garlarex.location.mwmapplib.model.ClientInfo;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.gcm.GcmIdUpdateResponseHandler;
import com.garlarex.location.mwmapplib.tasks.Attachment;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.ErrorCode;
import com.garlarex.location.mwmapplib.util.ExceptionUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyStore;
import java.util.Date;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * CdpMessenger is responsible for sending and receiving messages from CDP.
 *
 */

public class CdpMessenger {

	private static final String LOG_TAG = "CDPMessenger ";
	private static final String EXECUTE_COMMAND_PATH = "/service/resource/executecommand";
	
	/**
	 * Built once by getClient from the first caller's context and from the timeout and https
	 * preferences at that time. Later changes to those preferences do not reach this client.
	 */
	private static AsyncHttpClient cachedHttpClient;

	/**
	 * Request types in use: 1 forwards to a caller Handler (token, proximity alert), 2 forwards
	 * the task list, 3 is checkout, 7 is location, 8 is device status, 9 is app expiry and 10 is
	 * logout. Types missing from a switch fall to default and do nothing.
	 */
	private  static AsyncHttpResponseHandler createResponseHandler(final Context context, 
			final int requestType, final Handler handler){
		return new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable error, String content) {
				Logger.info("{} Post unsuccessful. Response: ",LOG_TAG);				
				Logger.error("{} Error in posting request. Reason: {} Cause:{}",LOG_TAG,content,ExceptionUtils.stackTraceToString(error));

				Message message = new Message();
				switch (requestType) {
				// For type 1 the raw error body is passed on with what = 1, so the receiver gets
				// the same message code for failure and success and must inspect the content.
				case 1:

					message.what = 1;
					message.obj = content;				
					if (handler != null) {
						handler.sendMessage(message);
					}
					break;

				case 2:
					message.what = 2;
					message.obj = content;				
					handler.sendMessage(message);
					break;
					
				// Checkout cleanup and the logout request run even when the checkout post fails,
				// so the device is always signed out locally.
				case 3:
					AppHelper.performCheckoutCleanup(context);
					CdpMessenger.sendLogoutRequest(context);

					break;
				case 10:
					AppHelper.performLogoutCleanup(context);
					break;
					
				// A failed location post raises notification id 6 with the power-saver text; a
				// later successful location post cancels that same id.
				case 7:
					String powerSaverMessage = AppHelper.getConfigValue(MessageKey.APP_POWER_SAVER_MODE);
					AppHelper.postNotification(context, powerSaverMessage, 
							context.getResources().getString(R.string.app_name), 
							6);
					break;
										
				default:
					break;
				}
			}

			@Override
			public void onSuccess(String content) {
				Logger.info("{} Post Successful. Response: {} ",LOG_TAG,content);
				Message message = new Message();
				switch (requestType) {
				case 1:

					message.what = 1;
					message.obj = content;				
					if (handler != null) {
						handler.sendMessage(message);
					}
					break;

				case 2:
					message.what = 2;
					message.obj = content;				
					handler.sendMessage(message);
					break;

				case 7:
					handleLocationResponse(content, context);
					AppHelper.cancelNotification(context, 6);
					break;
					
				case 8:
					handleDeviceStatusResponse(content, context);
					break;
					
				// Same as on failure: checkout always leads to a logout request, whose type 10
				// reply runs the logout cleanup.
				case 3:
					AppHelper.performCheckoutCleanup(context);
					CdpMessenger.sendLogoutRequest(context);

					break;
				case 10:
					AppHelper.performLogoutCleanup(context);
					break;					
				case 9:
					handleAppExpiryResponse(content, context);
					break;		
				default:
					break;
				}
			}

		};
	}

	/**
	 * Blocks the calling thread, because createHttpClient returns a SyncHttpClient. It throws
	 * AppException when there is no network, before any request is built.
	 */
	public static AddTaskCommentState sendTaskCommentAddRequestSync(Context context, 
			TaskComment taskComment, boolean encrypt) throws AppException, EncryptionException {
		Logger.info("{} Sending sendTaskCommentAddRequestSync",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			throw new AppException();
		}
		String reqData = CDPRequestFactory.buildAddTaskCommentRequest(true, taskComment, context, encrypt);
		AsyncHttpClient client = createHttpClient(context);
		AddTaskCommentHandler opHandler = new AddTaskCommentHandler();
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, opHandler);
		// The handler's result is read right after postToServer. This works only because the
		// synchronous client has already delivered the reply to the handler by then.
		return opHandler.getResult();
	}
	
	
	public static DownloadAppImagesResult sendDownloadAppImageRequest(Context context, String appImage) 
			throws AppException, EncryptionException {
        Logger.info("{} Sending DownloadAppImageResponse",LOG_TAG);
        if (!AppHelper.checkInternetConnection(context)) {
        	Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			throw new AppException();
        }
        String reqData = CDPRequestFactory.buildDownloadAppImagesRequest(true, appImage, context);
        AsyncHttpClient client = createHttpClient(context);
        DownloadAppImagesHandler resHandler = new DownloadAppImagesHandler();
        postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, resHandler);	
        return resHandler.getResult();
	}

	public static TaskUpdateResult sendTaskUpdateRequest(Context context, Task task, 
			int updateType, boolean encrypt) throws AppException, EncryptionException {
		Logger.info("{} Sending sendTaskUpdateRequest",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			throw new AppException();
		}
		String reqData = CDPRequestFactory.buildTaskUpdateRequest(true, task, updateType, context, encrypt);
		AsyncHttpClient client = createHttpClient(context);
		TaskUpdateHandler opHandler = new TaskUpdateHandler();
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, opHandler);
		return opHandler.getResult();
	}
	
	/**
	 * The upload is done by UploadAttachmentHandler itself; this method adds only the connectivity
	 * check.
	 */
	public static UploadAttachmentResult sendUploadAttachmentRequestSync(Context context, 
			Attachment attachment) throws AppException{
		Logger.info("{} Sending uploadAttachmentRequestSync",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			throw new AppException();
		}
		UploadAttachmentHandler handler = new UploadAttachmentHandler();
		handler.upload(context, attachment);
		return handler.getResult();
	}
	
	/**
	 * When the server URL preference is null, or the entity cannot be created, the request is
	 * skipped and logged, and the handler is never called. For synchronous callers, getResult then
	 * sees a handler that received no reply.
	 */
	private static void postToServer(AsyncHttpClient client, Context context, String path, 
			String reqData, AsyncHttpResponseHandler handler) {
		String url = AppPreferences.getInstance().getErtUrl();
		if (url != null) {
			String uri = url + "/" + path;
			try {
				Logger.info("{} Sending request to CDP.",LOG_TAG);
				Logger.verbose("{} URI: {} ",LOG_TAG,uri);

				client.post(context, uri, new StringEntity(reqData, "UTF-8"),
						"application/json", handler);
			} catch (UnsupportedCharsetException e) {
				Logger.error("{} Error Parsing request json data! Data: {}",LOG_TAG,reqData);
			}
		} else {
			Logger.error("{} URI is not defined correctly. Not querying server. Data: {}",LOG_TAG,reqData);
		}
	}
	
	/**
	 * A true return means only that the request was queued on the shared async client. The expiry
	 * preferences are updated later in handleAppExpiryResponse.
	 */
	public static boolean sendAppVersionExpiryStatusRequest(Context context) throws EncryptionException {		
		Logger.info("{} Sending App Version Expiry Status request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 
			
		String reqData = CDPRequestFactory.buildAppVersionExpiryStatusRequest(true, context);
		AsyncHttpClient client = getClient(context);		
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				createResponseHandler(context, 9, null));
		
		return true;
	}
	
	/**
	 * True means the post was queued; the reply is handled as type 7 by handleLocationResponse and
	 * the retry counter.
	 */
	public static boolean sendLocationRequest(Context context, ClientInfo clientInfo, GsmCellLocation cellLocation) throws EncryptionException{
		Logger.info("{} Sending location request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {
			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 
			
		String reqData = CDPRequestFactory.buildLocationRequest(true, clientInfo, cellLocation, context);
		AsyncHttpClient client = getClient(context);
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, createResponseHandler(context,  7, null));
		
		return true;
	}

	/**
	 * A device status reply carrying an error code starts the checkout-then-logout chain through
	 * handleDeviceStatusResponse.
	 */
	public static boolean sendDeviceStatusRequest(Context context, DeviceStatusValue deviceStatusValue) throws EncryptionException {	
		Logger.info("{} Sending Device Status request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 
			
		String reqData = CDPRequestFactory.buildDeviceStatusRequest(true, deviceStatusValue, context);
		AsyncHttpClient client = getClient(context);		
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				createResponseHandler(context, 8, null));

		return true;
	}

	
	/**
	 * The new token reaches the caller only through the Handler as a what = 1 message. Unlike
	 * requestSecurityToken, this method does not store the token.
	 */
	public static boolean sendGetTokenRequest(Handler handler, Context context) {
		Logger.info("{} Sending getToken request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 
		
		String reqData = CDPRequestFactory.buildRefreshTokenRequest(context);
		AsyncHttpClient client = getClient(context);		

		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				createResponseHandler(context, 1, handler));

		return true;
	}
	
	
	/**
	 * This shares type 1 with the token request, so a Handler used for both cannot tell the
	 * replies apart by message.what.
	 */
	public static boolean sendProximityAlertStatusRequest(Handler handler, Context context, 
			long taskId, String customerName) throws EncryptionException {

		Logger.info("{} Sending getProximityAlertStatus",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 

		String reqData = CDPRequestFactory.buildProximityAlertRequest(context, taskId, customerName);
		AsyncHttpClient client = getClient(context);	
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				createResponseHandler(context, 1, handler));

		return true;	
	}
		
	public static boolean sendUpdateGcmIdRequest(Context context) throws EncryptionException {

		Logger.info("{} Sending Update GCMID request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 

		String reqData = CDPRequestFactory.buildGcmIdUpdateRequest(context);
		AsyncHttpClient client = getClient(context);
		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				new GcmIdUpdateResponseHandler());

		return true;	
	}
	
	public static boolean sendGetTaskListRequest(Handler handler, Context context) throws EncryptionException {
		Logger.info("{} Sending get Task List request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 
		
		String reqData = CDPRequestFactory.buildTaskListRequest(context);
		AsyncHttpClient client = getClient(context);

		postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
				createResponseHandler(context, 2, handler));

		return true;	
	}
	
	/**
	 * Returns true whenever the network is up, even if building the request throws
	 * EncryptionException and nothing is sent.
	 */
	public static boolean sendLogoutRequest(Context context) {
		Logger.info("{} Sending logout request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 	
		
		String reqData;
		try {
			reqData = CDPRequestFactory.buildLogoutRequest(context);
			AsyncHttpClient client = getClient(context);

			postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
					createResponseHandler(context, 10, null));

		} catch (EncryptionException e) {
			Logger.error("{} Security token not set exception. Cause :{} ",LOG_TAG, e.getMessage());
		}
		return true;	
	}	
	
	/**
	 * Any errorcode that ErrorCode.fromCode maps to a non-null value counts as a failure. A
	 * missing errorcode field ends up in the JSONException branch.
	 */
	private static void handleLocationResponse(String response, Context context) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			ErrorCode errorCode = ErrorCode.fromCode(json.getInt("errorcode"));
			if (errorCode != null) {				
				// The counter goes up by one on each failed reply until it equals 5. Starting from
				// 0, five failures bring it to 5, and the sixth stops location tracking, cancels
				// the battery-update alarm, shows the invalid-token notice and resets the count. A
				// successful reply does not change the count.
				if (AppPreferences.getInstance().getRetryCount() == 5) {
					LocationServiceController.stopWithContext(context);
					DeviceStatusInfo deviceStatusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
					DeviceStatusAlarmScheduler alarmScheduler = new DeviceStatusAlarmScheduler(context);
					if (deviceStatusInfo != null) {
						alarmScheduler.cancelService(deviceStatusInfo);
					} else {
						Logger.error("{} Error reading device status configuration while stopping BatteryService",LOG_TAG);
					}
					AppHelper.showInfoNotification(context, AppPreferences.getInstance().
							getStringPref(MessageKey.INVALID_SECURITY_TOKEN.getValue()), 
							context.getResources().getString(R.string.app_name));
					AppPreferences.getInstance().resetRetryCount();
				} else {
					AppPreferences.getInstance().incrementRetryCount();
				}
			}
		} catch (JSONException e) {
			Logger.error("{} Json exception in CDP response of update location.Cause :{} ",LOG_TAG,e.getMessage());
		}
	}
	
	/**
	 * Like logout, this returns true even when EncryptionException stops the request from being
	 * sent.
	 */
	public static boolean sendCheckoutRequest(Context context) {
		Logger.info("{} Sending checkout request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return false;
		} 	
		
		String reqData;
		try {
			reqData = CDPRequestFactory.buildCheckoutRequest(context);

			AsyncHttpClient client = getClient(context);

			postToServer(client, context, EXECUTE_COMMAND_PATH, reqData, 
					createResponseHandler(context, 3, null));

		} catch (EncryptionException e) {
			Logger.error("{} Security token not set exception. Cause :{} ",LOG_TAG, e.getMessage());
		}		
		return true;	
	}	
	
	/**
	 * Runs synchronously and returns the raw response body. It returns null when there is no
	 * network, no server URL or a failed post. On success RefreshTokenResponseHandler has already
	 * saved the tokens when this returns.
	 */
	public static String requestSecurityToken(Context context) {
		Logger.info("{} Sending getToken request",LOG_TAG);
		if (!AppHelper.checkInternetConnection(context)) {			
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
			return null;
		} 
		
		String reqData = CDPRequestFactory.buildRefreshTokenRequest(context);
		AsyncHttpClient client = createHttpClient(context);

		RefreshTokenResponseHandler handler = new RefreshTokenResponseHandler();
		try {
			String url = AppPreferences.getInstance().getErtUrl();
			if (url != null) {
				// The path is joined without an extra slash here, unlike postToServer. The entity
				// also uses StringEntity's default charset instead of UTF-8.
				String uri = url + EXECUTE_COMMAND_PATH;
				client.post(context,uri,
						new StringEntity(reqData), "application/json", handler);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.error("{} UnsupportedEncodingException while sending request for security token. Cause: {}",LOG_TAG,e.getMessage());
		}
		return handler.getResponse();
	}
	
	/**
	 * A parse failure is only logged, so no checkout happens when the reply is not valid JSON.
	 */
	private static void handleDeviceStatusResponse(String content, Context context) {
		try {
			JSONObject json = new JSONObject(content);
			int errorCode = json.getInt("errorcode");
			if (ErrorCode.fromCode(errorCode) != null) {
				CdpMessenger.sendCheckoutRequest(context);
			}
		} catch (JSONException e) {
			Logger.error("{} Json exception in CDP response of device status update.Cause :{} ",LOG_TAG,e.getMessage());
		}	
	}
	
	/**
	 * A fresh client is built on every call, so preference changes to the timeout or https apply
	 * to the next synchronous request.
	 */
	private static SyncHttpClient createHttpClient(Context context) {
		
		SyncHttpClient client = new SyncHttpClient();
		client.setTimeout(AppPreferences.getInstance().getServerRequestTimer().intValue());
		// The asset truststore is installed only when https is on and the certificate type is 0.
		// With any other value the library's default SSL setup stays in place.
		int typeOfCert = AppPreferences.getInstance().getTypeOfCerti();
		if (AppPreferences.getInstance().isHttpsEnabled()) {
			try {
				if (typeOfCert == 0) {
					InputStream in = context.getAssets().open("cdpkeystore.bks");
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
					SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStore);
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					client.setSSLSocketFactory(sslSocketFactory);
				}
			} catch (Exception e) {
				// If the keystore cannot be loaded, the client is still returned, without the
				// custom SSL factory.
				Logger.error("{}",e.getMessage());
			}
		}
		return client;
	}
	
	/**
	 * With errorcode 0 and warningactive false, only the warning flag is stored. With it true, the
	 * expiry date and the time of this check are stored as well. A non-zero code shows a notice
	 * only for APP_VERSION_NOT_SUPPORTED.
	 */
	private static void handleAppExpiryResponse(String response, Context context) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			int errorCode = json.getInt("errorcode");			
			if (errorCode == 0) {
				json = json.getJSONObject("data");				
				// getJSONObject throws instead of returning null, so a missing data object reaches
				// the catch block, which clears the warning flag.
				if (json != null) {
					boolean warningActive = json.getBoolean("warningactive");
					AppPreferences.getInstance().setAppSupportExpiryWarningSet(warningActive);
					if (warningActive) {
						long expiryDate = json.getLong("expirydate");
						Date currentDate = new Date();
						AppPreferences.getInstance().setAppSupportExpiryLastCheckDate(
								currentDate.getTime());
						
						AppPreferences.getInstance().setAppSupportExpiryDate(expiryDate);
					}
				}
			} else {
				ErrorCode code = ErrorCode.fromCode(errorCode);
				if (code == ErrorCode.APP_VERSION_NOT_SUPPORTED) {
					AppHelper.showInfoNotification(context, 
							AppPreferences.getInstance().getStringPref(
									MessageKey.APP_VERSION_NOT_SUPPORTED.getValue()), 
									context.getResources().getString(R.string.app_name));
				}
			}			
			
		} catch (JSONException e) {
			Logger.error("{} Json exception in CDP response of app expiry query.Cause :{} ",LOG_TAG,e.getMessage());
			// Any malformed reply, including a missing expirydate while the warning is active,
			// turns the warning off.
			AppPreferences.getInstance().setAppSupportExpiryWarningSet(false);
		}	
	}
	
	/**
	 * Double-checked creation, so concurrent first callers build the shared client only once.
	 */
	private static AsyncHttpClient getClient(Context context) {
		if (cachedHttpClient == null) {
			synchronized (CdpMessenger.class) {
				if (cachedHttpClient == null) {
					cachedHttpClient = buildHttpClient(context);
				}
			}
		}
	
		return cachedHttpClient;
	}
	
	/**
	 * This mirrors createHttpClient but always uses the asset truststore when https is enabled,
	 * whatever the certificate type preference says.
	 */
	private static AsyncHttpClient buildHttpClient(Context context) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(AppPreferences.getInstance().getServerRequestTimer().intValue());
		if (AppPreferences.getInstance().isHttpsEnabled()) {
			try {				
				InputStream in = context.getAssets().open("cdpkeystore.bks");
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				client.setSSLSocketFactory(sslSocketFactory);
			} catch (Exception e) {
				Logger.error("{}",e.getMessage());
			}
		}
		return client;
	}
}
