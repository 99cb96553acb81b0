/*
 * Builds the JSON request strings sent to the CDP backend, and reads values back from some of its
 * responses. The build…Request methods share an envelope of resourceDevices (from
 * buildResourceInfo and buildDeviceAddress, both read from AppPreferences), a command type and the
 * app version. Most also add a security token, the stored config version numbers and a
 * command-specific payload serialized as a string under "data". Authenticated builders call
 * getSecurityToken, which returns the stored token or, when the stored status is the EXPIRED
 * marker, asks CdpMessenger for a new one and checks it with parseSecurityToken; if that fails,
 * EncryptionException propagates and no request is returned. Location comes either from
 * ClientInfo, rounded to six decimals, or from LocationProvider through getCurrentLocation, and
 * the task list filter also reads open task ids from the task database.
 */
package com.garlarex.location.mwmapplib.cdp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.gsm.GsmCellLocation;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusValue;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.location.LocationProvider;
import com.garlarex.location.mwmapplib.location.LocationUnavailableException;
import com.garlarex.location.mwmapplib.model.ClientInfo;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.file.model.FileDownloadInfo;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.tasks.TaskStatus;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is factory class for all CDP API calls. Responsible for creating
 * JSON request and parsing JSON response.
 */
public class CDPRequestFactory {

	/**
	 * Prefix passed as the first placeholder argument in most log calls here; the trailing space
	 * keeps it apart from the message text that follows.
	 */
	private static final String LOG_TAG = "CDPRequestFactory ";

	/**
	 * Location object
	 * 
	 * @param clientInfo
	 * @return
	 */
	public static Object buildLocationEvent(ClientInfo clientInfo) {
		// Returned even when a put fails, so a JSONException leaves the caller with the fields
		// added up to that point rather than null. Only JSONException is caught, so clientInfo and
		// its location must be non-null.
		JSONObject jsonLocation = new JSONObject();

		try {

			// Pattern "#.######" keeps at most six fraction digits and drops trailing zeros, and
			// Locale.US fixes the decimal separator to a dot so Double.parseDouble can read the
			// text back on devices whose locale uses a comma. Example: 12.34567891 formats to
			// "12.345679" with DecimalFormat's default half-even rounding, while 10.5 stays 10.5.
			DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));

			// The format-then-parse round trip yields a Double with reduced precision, so the JSON
			// receives a number rather than a quoted string.
			Double latitude = Double.parseDouble(decimalFormat.format(clientInfo.getLocation().getLatitude()));
			Double longitude = Double.parseDouble(decimalFormat.format(clientInfo.getLocation().getLongitude()));

			jsonLocation.put("lat", latitude);
			jsonLocation.put("lon", longitude);
			jsonLocation.put("acc", clientInfo.getLocation().getAccuracy());
			// isGPS is passed through as the location's own value (a String elsewhere in this
			// class), not converted to a boolean.
			jsonLocation.put("isGPS", clientInfo.getLocation().getIsGps());
			jsonLocation.put("locationFetchTimeInMilisecond", clientInfo.getLocation().getFetchTime());
		} catch (JSONException e) {
			Logger.error("{} JSONException occured while creating location event object for all the request: {} ", LOG_TAG, e.getMessage());
		}
		Logger.info("{} Created location event object for all the request: {} ", LOG_TAG, jsonLocation.toString());
		return jsonLocation;
	}

	/**
	 * Carries the stored refresh token in place of a security token and never calls
	 * getSecurityToken, so it can be built while the stored token status is expired and declares
	 * no EncryptionException. Returns null if a JSONException interrupts building, because the
	 * string is assigned only as the last step.
	 */
	public static String buildRefreshTokenRequest(Context context) {
		String commandRequest = null;
		try {
			final JSONObject commandData = new JSONObject();
			final AppPreferences appPreferences = AppPreferences.getInstance();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());
			resourceDevices.put("deviceAddress", buildDeviceAddress());
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("refreshtoken", appPreferences.getRefreshToken());
			// commandtype is the enum constant's name(), so renaming a CdpRequestType constant
			// changes the text the server receives.
			commandData.put("commandtype", CdpRequestType.REFRESH_TOKEN_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandRequest = commandData.toString();
		} catch (JSONException e) {
			Logger.error("{} {} ", LOG_TAG, e.toString());
		}
		Logger.info("{} Created refresh token request", LOG_TAG);
		return commandRequest;

	}

	/**
	 * Sends a TASK_CUSTOM_FIELD_UPDATE_REQUEST whose payload comes from
	 * buildProximityStatusRequest and attaches the current location under "loc". Returns null when
	 * the payload cannot be built or a JSONException occurs.
	 */
	public static String buildProximityAlertRequest(Context context, long taskId, String fieldValCustomField) throws EncryptionException {

		Logger.info("{} Inside getMRMProximityAlertRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resoureInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resoureInfo);
			resourceDevices.put("deviceAddress", buildDeviceAddress());
			commandData.put("resourceDevices", resourceDevices);
			// getSecurityToken can throw EncryptionException, which this method does not catch, so
			// a missing or unrefreshable token aborts the whole request.
			commandData.put("securitytoken", getSecurityToken(context));
			commandData.put("commandtype", CdpRequestType.TASK_CUSTOM_FIELD_UPDATE_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			// The config version fields are read from AppPreferences at build time, so each
			// request reports the versions stored at that moment.
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());
			// getCurrentLocation returns null when no location is available; org.json removes a
			// key when null is put, so the request then has no "loc" field at all.
			commandData.put("loc", getCurrentLocation(context));
			String data = CDPRequestFactory.buildProximityStatusRequest(context, taskId, fieldValCustomField);

			// The request string is produced only when the payload exists, so a null payload makes
			// the whole method return null rather than send an update without data.
			if (data != null) {
				commandData.put("data", data);
				commandRequest = commandData.toString();
			}
			Logger.info("{} Created proximity alert request", LOG_TAG);
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for MRM ProximityAlertRequest. Cause {} ", LOG_TAG, e.getMessage());
		}

		return commandRequest;
	}

	/**
	 * Builds a FILE_DOWNLOAD_REQUEST whose payload identifies the file by name, id and size taken
	 * from info. A JSONException yields null; EncryptionException from the token lookup
	 * propagates.
	 */
	public static String buildFileDownloadRequest(Context context, FileDownloadInfo info) throws EncryptionException {

		Logger.info("{} Inside getFileDownloadRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resoureInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resoureInfo);
			resourceDevices.put("deviceAddress", buildDeviceAddress());
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", getSecurityToken(context));
			commandData.put("commandtype", CdpRequestType.FILE_DOWNLOAD_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			JSONObject data = new JSONObject();
			data.put("filename", info.getFileName());
			data.put("fileid", info.getFileId());
			data.put("filesize", info.getFileSize());
			// The payload is stored as JSON text, not as a nested object, so it appears escaped
			// inside the outer request and must be parsed a second time by the receiver; the other
			// builders here follow the same convention for "data".
			commandData.put("data", data.toString());

			commandRequest = commandData.toString();

			Logger.info("{} Created file download request", LOG_TAG);
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for file download request. Cause {} ", LOG_TAG, e.getMessage());
		}

		return commandRequest;
	}

	/**
	 * Reads the string at data.loc from a response body. Returns null if the body is not a JSON
	 * object, lacks a "data" object, or "data" has no "loc". Example: a body of
	 * {"data":{"loc":"x"}} yields "x".
	 */
	public static String extractLocation(String responseString) {
		String location = null;
		try {
			JSONObject responseJsonObject = new JSONObject(responseString);
			location =  responseJsonObject.getJSONObject("data").getString("loc");
		} catch (JSONException e) {
			Logger.error("{} JSONException occured while extrating location. Cause :{}", LOG_TAG, e.getMessage());
		}
		return location;
	}

	/**
	 * When useSecurityToken is false the stored access token fills the securitytoken field,
	 * bypassing the expiry check and refresh in getSecurityToken. Because toString runs after the
	 * catch, a JSONException still yields the partially built envelope rather than null.
	 */
	public static String buildAppVersionExpiryStatusRequest(boolean useSecurityToken, Context context) throws EncryptionException {
		Logger.info("{} Inside getAppVersionExpiryStatusRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resoureInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resoureInfo);
			JSONObject deviceInfo = buildDeviceAddress();

			if (deviceInfo != null) {
				// Adds the stored default device name next to imei and macid in this request's
				// device address.
				deviceInfo.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
			commandData.put("commandtype", CdpRequestType.APP_VERSION_EXPIRY_STATUS_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());
			// This command has no payload, but "data" is still sent, as the text "{}".
			commandData.put("data", new JSONObject().toString());
		} catch (JSONException e) {
			Logger.error("{} {} while creating request for device status request", LOG_TAG, e.toString());
		}
		commandRequest = commandData.toString();
		Logger.info("{} Created app version expiry status request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Build location request.
	 * 
	 * @param clientInfo
	 * @return CDP location request
	 */
	public static String buildLocationRequest(boolean useSecurityToken, ClientInfo clientInfo, GsmCellLocation gsmCellLocation, Context context)
			throws EncryptionException {
		// Returns null only when clientInfo is null. Otherwise it returns the envelope, even if
		// building failed part way, and "data" is present only when clientInfo carries a location.
		Logger.info("{} Inside getCDPLocationRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		// A null clientInfo skips everything, including the token lookup, so no
		// EncryptionException can arise on that path.
		if (null != clientInfo) {
			try {
				JSONObject resourceDevices = new JSONObject();
				resourceDevices.put("resource", buildResourceInfo());
				resourceDevices.put("deviceAddress", buildDeviceAddress());
				commandData.put("resourceDevices", resourceDevices);
				commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
				commandData.put("commandtype", CdpRequestType.UPDATE_LOCATION.name());
				commandData.put("appversion", getAppVersionName(context));
				commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
				commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
				commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
				commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
				commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
				commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
				commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

				JSONObject locationInfo = new JSONObject();
				locationInfo.put("deviceid", "android");
				locationInfo.put("mcc", clientInfo.getMdn());
				locationInfo.put("mnc", clientInfo.getOperation());
				locationInfo.put("devicetype", clientInfo.getPlatform());
				if (clientInfo.getLocation() != null) {
					String isGPSLocation = clientInfo.getLocation().getIsGps();
					// Boolean.valueOf on a String is true only for "true", ignoring case, so a
					// null, "false" or any other isGps value counts as non-GPS. The serving cell
					// id and location area code are then added when a GsmCellLocation is given.
					// Example: isGps "TRUE" skips the cell fields; isGps null with a cell location
					// adds them.
					if (!Boolean.valueOf(isGPSLocation) && gsmCellLocation != null) {
						locationInfo.put("cellid", gsmCellLocation.getCid());
						locationInfo.put("celllac", gsmCellLocation.getLac());
					}

					JSONObject jsonLocation = new JSONObject();

					// Same six-decimal, dot-separated rounding as buildLocationEvent, so both
					// produce the same coordinate values for the same location.
					DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));

					Double latitude = Double.parseDouble(decimalFormat.format(clientInfo.getLocation().getLatitude()));
					Double longitude = Double.parseDouble(decimalFormat.format(clientInfo.getLocation().getLongitude()));

					jsonLocation.put("lat", latitude);
					jsonLocation.put("lon", longitude);
					jsonLocation.put("acc", clientInfo.getLocation().getAccuracy());
					// Reuses the string read above, so the flag in the payload is the same one
					// used to decide on the cell fields.
					jsonLocation.put("isGPS", isGPSLocation);
					jsonLocation.put("locationFetchTimeInMilisecond", clientInfo.getLocation().getFetchTime());

					locationInfo.put("loc", jsonLocation);

					// "data" is set only inside this branch, so a ClientInfo without a location
					// produces a request with no payload.
					commandData.put("data", locationInfo.toString());
				}
			} catch (JSONException e) {
				// The JSONException is printed rather than logged, and the partial envelope is
				// still returned below.
				e.printStackTrace();
			}

			commandRequest = commandData.toString();
		}
		Logger.info("{} Created location request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Builds a DEVICE_STATUS_UPDATE reporting one status event: the payload holds eventtype, taken
	 * from the status type's name, and the event's value. deviceStatusValue must be non-null,
	 * since only JSONException is caught, and a JSONException still yields the envelope built so
	 * far.
	 */
	public static String buildDeviceStatusRequest(boolean useSecurityToken, DeviceStatusValue deviceStatusValue, Context context)
			throws EncryptionException {
		Logger.info("{} Inside getDeviceStatusRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;
		JSONObject data = null;
		try {
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());
			JSONObject deviceInfo = buildDeviceAddress();

			if (deviceInfo != null) {
				deviceInfo.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
			commandData.put("commandtype", CdpRequestType.DEVICE_STATUS_UPDATE.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());
			// Location lookup failures are handled inside getCurrentLocation, so a missing
			// location only drops "loc" and does not abort the request.
			Object location = getCurrentLocation(context);
			commandData.put("loc", location);

			JSONObject value = new JSONObject();
			value.put("eventtype", deviceStatusValue.getType().getName());
			value.put("value", deviceStatusValue.getValue());
			data = value;

			commandData.put("data", data.toString());
		} catch (JSONException e) {
			Logger.error("{} {} while creating request for device status request", LOG_TAG, e.toString());
		}

		commandRequest = commandData.toString();
		Logger.info("{} Created deviceStatus update request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Create a task update request.
	 * 
	 * @param task
	 *            task to be updated
	 * @return CDP task update request
	 * @throws EncryptionException
	 *             if no valid security token is available
	 */
	public static String buildTaskUpdateRequest(boolean useSecurityToken, Task task, int customFieldSchemaVersion, Context context, boolean needOfflineSync) throws EncryptionException {
		// Uses the stored access token instead of getSecurityToken when useSecurityToken is false.
		// A JSONException still produces the envelope built so far, because the string is made
		// after the catch.
		Logger.info("{} Inside getTaskUpdateRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());

			JSONObject deviceInfo = buildDeviceAddress();

			if (deviceInfo != null) {
				deviceInfo.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
			commandData.put("commandtype", CdpRequestType.TASK_UPDATE_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());

			// The payload carries the task id, target state, custom field map, schema version and
			// modified time, together with the sync flags below.
			JSONObject jsonData = new JSONObject();
			jsonData.put("taskid", task.getTaskId());
			jsonData.put("tostate", task.getState());
			jsonData.put("taskcustomfieldsmap", JsonUtils.mapToJson(task.getTaskCustomFieldsMap()));
			jsonData.put("customfieldschemaversion", customFieldSchemaVersion);
			jsonData.put("modifiedtime", task.getModifiedTime());
			// forceSyncOfflineData follows needOfflineSync, and devicetimestempfeaturedEnabled
			// forwards the stored device timestamp feature setting.
			jsonData.put("forceSyncOfflineData", needOfflineSync);
			jsonData.put("devicetimestempfeaturedEnabled", AppPreferences.getInstance().getDeviceTimestampFeature());
			// deviceOfflineData is the string "true", not a boolean, on every call, independent of
			// needOfflineSync.
			jsonData.put("deviceOfflineData", "true");
			commandData.put("data", jsonData.toString());
		} catch (JSONException e) {
			Logger.error("{} {} while creating request for task update request", LOG_TAG, e.toString());
		}

		commandRequest = commandData.toString();
		Logger.info("{} Created deviceStatus update request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Sends a TASK_COMMENTS_ADD_REQUEST whose payload holds the task id, the text from getComment2
	 * and forceSyncOfflineData set from needOfflineSync. Token choice and error handling work as
	 * in buildTaskUpdateRequest.
	 */
	public static String buildAddTaskCommentRequest(boolean useSecurityToken, TaskComment comment, Context context, boolean needOfflineSync) throws EncryptionException {
		Logger.info("{} Inside getAddTaskCommentUpdateRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());

			JSONObject deviceAddress = buildDeviceAddress();

			if (deviceAddress != null) {
				deviceAddress.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceAddress);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
			commandData.put("commandtype", CdpRequestType.TASK_COMMENTS_ADD_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			JSONObject jsonData = new JSONObject();
			jsonData.put("taskid", comment.getTaskId());
			jsonData.put("comments", comment.getComment2());
			jsonData.put("forceSyncOfflineData", needOfflineSync);

			commandData.put("data", jsonData.toString());
		} catch (JSONException e) {
			Logger.error("{} {} while creating request for add task comment request", LOG_TAG, e.toString());
		}

		commandRequest = commandData.toString();
		Logger.info("{} Created add task comment request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Builds a DOWNLOAD_APP_IMAGES_REQUEST whose only payload field is the given url. Token choice
	 * and the partial envelope on a JSONException work as in the other useSecurityToken builders.
	 */
	public static String buildDownloadAppImagesRequest(boolean useSecurityToken, String url, Context context) throws EncryptionException {
		Logger.info("{} Inside getDownloadAppImages", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());

			JSONObject deviceAddress = buildDeviceAddress();

			if (deviceAddress != null) {
				deviceAddress.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceAddress);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", useSecurityToken ? getSecurityToken(context) : AppPreferences.getInstance().getAccessToken());
			commandData.put("commandtype", CdpRequestType.DOWNLOAD_APP_IMAGES_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			JSONObject jsonData = new JSONObject();
			jsonData.put("url", url);

			commandData.put("data", jsonData.toString());
		} catch (JSONException e) {
			Logger.error("{} {} while creating request for task update request", LOG_TAG, e.toString());
		}

		commandRequest = commandData.toString();
		Logger.info("{} Created deviceStatus update request", LOG_TAG);
		return commandRequest;
	}

	/**
	 * Create JSon object for resource information.
	 * 
	 * @return resource information ({@link JSONObject})
	 * @throws JSONException
	 *             if fails building the JSON object
	 */
	private static JSONObject buildResourceInfo() throws JSONException {
		// Identifies the user to the server by the enterprise code and user id stored in
		// AppPreferences; each request builder places this object under resourceDevices.resource.
		AppPreferences appPreferences = AppPreferences.getInstance();
		JSONObject resource = new JSONObject();
		resource.put("enterprisecode", appPreferences.getEnterpriseId());
		resource.put("userid", appPreferences.getUserId());
		return resource;
	}

	/**
	 * Create a MRM task request to download (fetch) all task assigned to user
	 * device.
	 * 
	 * @return MRM task request
	 * @throws EncryptionException
	 *             if no valid security token is available
	 */
	public static String buildTaskListRequest(Context context) throws EncryptionException {

		// Builds a TASK_LIST_REQUEST whose payload is the filter from buildTaskListFilter. A null
		// filter removes "data" when put, so the request goes out without a payload rather than
		// failing.
		Logger.info("{} Inside getMRMTaskListRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resoureInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resoureInfo);
			resourceDevices.put("deviceAddress", buildDeviceAddress());
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", getSecurityToken(context));
			commandData.put("commandtype", CdpRequestType.TASK_LIST_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			String filter = buildTaskListFilter(context);

			commandData.put("data", filter);

			commandRequest = commandData.toString();

			Logger.info("{} Created task list request", LOG_TAG);
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for MRM Task request. Cause {} ", LOG_TAG, e.getMessage());
		}

		return commandRequest;
	}

	/**
	 * Create the data part of a proximity status request: the task id and its
	 * custom field map.
	 * 
	 * @return proximity status request data as JSON string, or null on failure
	 */
	public static String buildProximityStatusRequest(Context context, long taskid, String fieldVal) {
		String proximityStatusRequest = null;
		JSONObject taskFields = new JSONObject();
		try {
			JSONObject proximityRequest = new JSONObject();
			proximityRequest.put("taskid", taskid);
			// The field value is stored under the custom field key "100". A null fieldVal makes
			// org.json remove that key, leaving an empty taskcustomfieldsmap. Example: taskid 42
			// and fieldVal "x" give {"taskid":42,"taskcustomfieldsmap":{"100":"x"}}.
			taskFields.put("100", fieldVal);
			proximityRequest.putOpt("taskcustomfieldsmap", taskFields);
			proximityStatusRequest = proximityRequest.toString();
		} catch (JSONException exception) {
			Logger.error("JSONException occurred while forming Proximity status request. Cause: {} ", exception.getMessage());
		} catch (Exception ex) {
			Logger.error("Exception occurred while forming Proximity status request. Cause: {} ", ex.getMessage());
		}

		return proximityStatusRequest;
	}

	/**
	 * Accepts the refresh response only when its errorcode is 0 and it carries a securitytoken. A
	 * non-zero code, a missing field or an unparseable body all end in EncryptionException, so
	 * callers never receive null. Example: {"errorcode":0,"securitytoken":"t"} returns "t", while
	 * errorcode 1 logs the body and throws.
	 */
	private static String parseSecurityToken(String securityTokenResponse) throws EncryptionException {
		JSONObject responseEnvelop;
		String securityToken = null;
		try {
			responseEnvelop = new JSONObject(securityTokenResponse);
			int errorCode = responseEnvelop.getInt("errorcode");
			if (errorCode == 0) {
				securityToken = responseEnvelop.getString("securitytoken");
			} else {
				Logger.error("Error response received for refresh token request: {}", securityTokenResponse);
			}
		} catch (JSONException exception) {
			Logger.error("JSONException occurred for refresh token request: {} ", securityTokenResponse);
		}

		// One check covers both the error-code branch and the JSON failure branch.
		if (null == securityToken) {
			throw new EncryptionException("Security token is not valid.");
		}
		return securityToken;
	}

	/**
	 * Build device address information.
	 * 
	 * @return {@link JSONObject}
	 * @throws JSONException
	 *             if fails building the JSON object
	 */
	private static JSONObject buildDeviceAddress() throws JSONException {
		// Returns a new object on each call, so a builder can add devicename or gcmid to it
		// without affecting other requests.
		AppPreferences appPreferences = AppPreferences.getInstance();
		JSONObject deviceAddress = new JSONObject();
		deviceAddress.put("imei", appPreferences.getImei());
		deviceAddress.put("macid", appPreferences.getMacId());

		return deviceAddress;
	}

	/**
	 * Obtain custom field schema version from response data.
	 * 
	 * @param response
	 *            JSON string response
	 * @return custom fields schema version
	 * @throws JSONException
	 *             if fails JSON parsing
	 */
	private static int parseCustomFieldSchemaVersion(String response) throws JSONException {
		// Throws JSONException if the stored schema is not a JSON object or has no "version" value
		// convertible to int.
		return new JSONObject(response).getInt("version");
	}

	/**
	 * Build GCM ID update request.
	 * 
	 * @return GCM ID update request
	 * @throws EncryptionException
	 *             if no valid security token is available
	 */
	public static String buildGcmIdUpdateRequest(Context context) throws EncryptionException {
		// Adds the stored registration id as gcmid inside the device address and sends no "data"
		// payload. A JSONException makes the result null, and EncryptionException from the token
		// lookup propagates.
		Logger.info("{} Inside getGCMIDUpdateRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resourceInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resourceInfo);
			JSONObject deviceInfo = buildDeviceAddress();
			deviceInfo.put("gcmid", AppPreferences.getInstance().getRegId());
			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", getSecurityToken(context));

			commandData.put("commandtype", CdpRequestType.UPDATE_GCMID_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			commandRequest = commandData.toString();

			Logger.info("{} Created GCM ID Update request", LOG_TAG);
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for CDP GCM ID Update request. Cause {} ", LOG_TAG, e.getMessage());
		}

		return commandRequest;
	}

	/**
	 * Central token lookup for the authenticated builders. The stored value is returned unchanged
	 * unless it equals TaskStatus.EXPIRED.name(); in that case a refresh request is made through
	 * CdpMessenger within this call and its response is checked by parseSecurityToken.
	 */
	public static String getSecurityToken(Context context) throws EncryptionException {
		// the stored value is either the current token or the EXPIRED marker
		String token = AppPreferences.getInstance().getTokenStatus();
		String securityToken = null;
		if (TaskStatus.EXPIRED.name().equals(token)) {
			String refreshTokenResponse = CdpMessenger.requestSecurityToken(context);
			// A null refresh response skips parsing, and the null check below then throws, so
			// callers get either a non-null token or EncryptionException.
			if (refreshTokenResponse != null) {
				securityToken = parseSecurityToken(refreshTokenResponse);
			}
		} else {
			securityToken = token;
		}
		if (null == securityToken) {
			throw new EncryptionException("Security token is not valid.");
		}
		return securityToken;
	}

	/**
	 * Build filter for MRM task list request.
	 * 
	 * @return filter as JSON string
	 */
	public static String buildTaskListFilter(Context context) {
		// Chooses between an incremental and a duration-based fetch. With a positive latest
		// modified time, such as 1000, the filter asks from starttimeutc 1000 with endtimeutc 0;
		// with 0 or less it sends durationtime from the stored fetch duration instead.
		JSONObject mrmTaskListFilter = null;
		String filter = null;
		AppPreferences sharedPreferences = AppPreferences.getInstance();

		try {
			mrmTaskListFilter = new JSONObject();
			
			if (sharedPreferences.getLatestTaskModifiedTime() > 0L) {
				mrmTaskListFilter.put("starttimeutc", sharedPreferences.getLatestTaskModifiedTime());
				mrmTaskListFilter.put("endtimeutc", 0);
			} else {
				mrmTaskListFilter.put("durationtime", sharedPreferences.getTaskFetchDuration());
			}
			// A null result from getOpenTaskIds, which happens on any database error, is treated
			// the same as no open tasks, and "opentasksid" is then left out.
			List<Long> openTaskIds = getOpenTaskIds(context);
			if (null != openTaskIds && openTaskIds.size() > 0) {
				mrmTaskListFilter.put("opentasksid", new JSONArray(openTaskIds));
			}

			// version stays null when no custom schema is stored, and org.json then drops
			// customfieldschemaversion instead of sending null. A stored schema without a readable
			// version throws JSONException, and the whole filter becomes null.
			Integer version = null;
			String customSchema = sharedPreferences.getAppTaskCustomSchema();
			if (customSchema != null) {
				version = parseCustomFieldSchemaVersion(customSchema);
			}
			mrmTaskListFilter.put("customfieldschemaversion", version);

			filter = mrmTaskListFilter.toString();
		} catch (JSONException exception) {
			Logger.error("JSONException occurred for task list filter. Cause: {} ", exception.getMessage());
		} catch (Exception ex) {
			Logger.error("Exception occurred for task list filter. Cause: {} ", ex.getMessage());
		}

		return filter;
	}

	/**
	 * Builds an ATTACHMENT_REQUEST whose payload repeats the enterprise code and sends the stored
	 * order value as fieldid. Returns null on a JSONException; EncryptionException from the token
	 * lookup propagates.
	 */
	public static String buildAttachmentRequest(Context context) throws EncryptionException {
		Logger.info("{} Inside getAttachmentRequest", LOG_TAG);
		JSONObject commandData = new JSONObject();
		String commandRequest = null;

		try {
			JSONObject resourceInfo = buildResourceInfo();
			JSONObject resourceDevices = new JSONObject();
			resourceDevices.put("resource", resourceInfo);
			resourceDevices.put("deviceAddress", buildDeviceAddress());
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("securitytoken", getSecurityToken(context));

			commandData.put("commandtype", CdpRequestType.ATTACHMENT_REQUEST.name());
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());

			JSONObject data = new JSONObject();
			data.put("enterprisecode", AppPreferences.getInstance().getEnterpriseId());
			data.put("fieldid", AppPreferences.getInstance().getOrder());

			commandData.put("data", data.toString());

			commandRequest = commandData.toString();

			Logger.info("{} Created getAttachmentRequest request", LOG_TAG);
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for CDP GCM ID Update request. Cause {} ", LOG_TAG, e.getMessage());
		}

		return commandRequest;
	}

	/**
	 * Opens a TaskDaoImpl for a single query, selecting by getStateSelection with the open task
	 * state names from TaskStateFlow as arguments. The finally block closes the database whenever
	 * the dao was constructed, even if opening or querying failed. Any exception is logged and
	 * yields null.
	 */
	private static List<Long> getOpenTaskIds(Context context) {
		TaskDaoImpl dao = null;
		List<Long> result = null;
		try {
			dao = new TaskDaoImpl(context);
			dao.openDatabase();
			result = dao.getTaskIdsWhere(TaskDaoImpl.getStateSelection(), TaskStateFlow.getInstance().getOpenTaskNames());
		} catch (Exception e) {
			Logger.error("{} Error occured while turning on proximity alert for all task. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if (dao != null) {
				dao.closeDatabase();
			}
		}
		return result;
	}

	/**
	 * Reads the versionName of this app's own package through PackageManager with no flags;
	 * returns null if the package lookup fails. Each builder repeats this lookup and its info log
	 * on every call.
	 */
	public static String getAppVersionName(Context ctx) {
		Logger.info("Obtaining version name from manifest...");
		String version = null;
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("{} Error obtaining the version name from maifest file . Cause: {} ", LOG_TAG, e.getMessage());
		}
		return version;
	}

	/**
	 * Returns whatever the location provider yields, or null when no security token can be had or
	 * no location is available.
	 */
	public static Object getCurrentLocation(Context context) {
		// Only EncryptionException and LocationUnavailableException are turned into a null result;
		// the builders that use this value put it under "loc", where null drops the key.
		Object gpsLocation = null;
		try {
			LocationProvider customLocationManager = new LocationProvider(context.getApplicationContext());
			gpsLocation = customLocationManager.getLocationObject();
			Logger.info("{} Available Location to push: {} ", LOG_TAG, gpsLocation.toString());
		} catch (EncryptionException exception) {
			Logger.error("{} App is not able to get valid security token.", LOG_TAG);
		} catch (LocationUnavailableException exception) {
			Logger.error("{} Unable to get location to push. Reason: Location not available.", LOG_TAG);
		}
		return gpsLocation;
	}

	/**
	 * Builds the logout envelope with no config versions and no payload. The token is looked up
	 * last, so EncryptionException discards an otherwise complete envelope, while a JSONException
	 * returns whatever was built up to that point.
	 */
	public static String buildLogoutRequest(Context context) throws EncryptionException {
		JSONObject resourceDevices = null;
		JSONObject commandData = new JSONObject();
		try {
			resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());
			JSONObject deviceInfo = buildDeviceAddress();

			if (deviceInfo != null) {
				deviceInfo.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("commandtype", CdpRequestType.LOGOUT_REQUEST);
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("securitytoken", getSecurityToken(context));
		} catch (JSONException e) {
			Logger.error("{} JSONException occured while extrating location. Cause :{}", LOG_TAG, e.getMessage());
		}
		return commandData.toString();
	}

	/**
	 * Builds the checkout envelope with config versions and the current location but no payload.
	 * The token is fetched before the location, so a token failure skips the location lookup
	 * entirely.
	 */
	public static String buildCheckoutRequest(Context context) throws EncryptionException {
		JSONObject resourceDevices = null;
		JSONObject commandData = new JSONObject();
		try {
			resourceDevices = new JSONObject();
			resourceDevices.put("resource", buildResourceInfo());
			JSONObject deviceInfo = buildDeviceAddress();

			if (deviceInfo != null) {
				deviceInfo.put("devicename", AppPreferences.getInstance().getDefaultDeviceName());
			}

			resourceDevices.put("deviceAddress", deviceInfo);
			commandData.put("resourceDevices", resourceDevices);
			commandData.put("commandtype", CdpRequestType.CHECKOUT_REQUEST);
			commandData.put("appversion", getAppVersionName(context));
			commandData.put("labelmessageversion", AppPreferences.getInstance().getLabelMessageVersion());
			commandData.put("devicestatusserviceconfigversion", AppPreferences.getInstance().getDeviceStatusConfigVersion());
			commandData.put("enterpriseconfigversion", AppPreferences.getInstance().getEnterpriseConfigVersion());
			commandData.put("appstateflowconfigversion", AppPreferences.getInstance().getStateFlowConfigVersion());
			commandData.put("appimagesconfigversion", AppPreferences.getInstance().getAppImagesConfigVersion());
			commandData.put("appinternalconfigversion", AppPreferences.getInstance().getTimeOutConfigVersion());
			commandData.put("apptaskstateformversion", AppPreferences.getInstance().getAppTaskStateFormVersion());
			commandData.put("securitytoken", getSecurityToken(context));
			Object location = getCurrentLocation(context);
			// "loc" is added only when a location was found, which leaves the key out in the same
			// way putting null would.
			if (location != null) {
				commandData.put("loc", location);
			}
		} catch (JSONException e) {
			Logger.error("{} JSONException occured while extrating location. Cause :{}", LOG_TAG, e.getMessage());
		}
		return commandData.toString();
	}
}
