package com.garlarex.location.mwmapplib.devicestatus;

import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an event's settings from the stored device status config, which is the built-in default
 * until the server's config is stored.
 */
public class DeviceStatusConfigReader {
	private static final String LOG_TAG = "DeviceStatusConfigReader ";

	/**
	 * Returns null when the config cannot be read or has no entry for the event. The config may
	 * come with or without its "devicestatusserviceconfig" wrapper.
	 */
	public static DeviceStatusInfo readConfig(DeviceEventType eventType) {
		try {
			String config = AppPreferences.getInstance().getDeviceStatusUpdateConfig();
			if (config == null) {
				return null;
			}
			JSONObject json = new JSONObject(config);
			JSONObject events = json.optJSONObject("devicestatusserviceconfig");
			JSONObject event = (events != null ? events : json).getJSONObject(eventType.getName());
			DeviceStatusInfo info = new DeviceStatusInfo();
			info.setEventType(eventType);
			info.setDescription(eventType.getName());
			info.setCode(event.getInt("eventid"));
			info.setActive(event.getBoolean("enabled"));
			info.setStartTime(event.getLong("pushinterval"));
			return info;
		} catch (JSONException e) {
			Logger.error("{} Error reading device status config. Cause: {} ", LOG_TAG, e.getMessage());
			return null;
		}
	}
}
