package com.garlarex.location.mwmapplib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.garlarex.location.mwmapplib.cdp.CDPRequestFactory;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.model.ClientInfo;
import com.garlarex.location.mwmapplib.model.LocationFix;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's best last-known fix, and the location objects and requests built from it.
 */
public class LocationProvider {
	private static final String LOG_TAG = "LocationProvider ";
	/** A fix this much newer than the other wins even when it is less accurate. */
	private static final long NEWER_FIX_MS = 2 * 60 * 1000;

	private final Context context;
	private final LocationManager locationManager;

	public LocationProvider(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location getLastKnown(String provider) {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			Logger.error("{} No last known {} location. Cause: {}", LOG_TAG, provider, e.getMessage());
			return null;
		}
	}

	/**
	 * A network fix counts only within the configured accuracy: the maximum network accuracy when
	 * the accuracy check is enabled, the general network accuracy otherwise.
	 */
	private boolean isAccurateEnough(Location networkFix) {
		String enabled = AppPreferences.getInstance().getEnableNwLocAccuracy();
		if (enabled == null) {
			return true;
		}
		String limit = Boolean.parseBoolean(enabled) ? AppPreferences.getInstance().getMaxNetworkAccuracy()
				: AppPreferences.getInstance().getGeneralLocNwAccuracy();
		try {
			return networkFix.getAccuracy() <= Float.parseFloat(limit);
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * The better of the last-known GPS and network fixes: the more accurate one, unless the other
	 * is much newer.
	 */
	public Location getBestLocation() throws LocationUnavailableException {
		Location gps = getLastKnown(LocationManager.GPS_PROVIDER);
		Location network = getLastKnown(LocationManager.NETWORK_PROVIDER);
		if (network != null && !isAccurateEnough(network)) {
			network = null;
		}
		if (gps == null && network == null) {
			throw new LocationUnavailableException("No last known location");
		}
		if (gps == null || network == null) {
			return gps != null ? gps : network;
		}
		if (gps.getTime() - network.getTime() > NEWER_FIX_MS) {
			return gps;
		}
		if (network.getTime() - gps.getTime() > NEWER_FIX_MS) {
			return network;
		}
		return gps.getAccuracy() <= network.getAccuracy() ? gps : network;
	}

	private static LocationFix toLocationFix(Location location) {
		return new LocationFix(location.getLatitude(), location.getLongitude(), (long) location.getAccuracy(),
				String.valueOf(LocationManager.GPS_PROVIDER.equals(location.getProvider())), location.getTime());
	}

	/**
	 * Client info carrying the best fix, with the network operator's MCC as mdn and MNC as
	 * operation.
	 */
	public ClientInfo getClientInfo() throws LocationUnavailableException {
		ClientInfo clientInfo = new ClientInfo();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony != null ? telephony.getNetworkOperator() : null;
		if (operator != null && operator.length() > 3) {
			clientInfo.setMdn(operator.substring(0, 3));
			clientInfo.setOperation(operator.substring(3));
		}
		clientInfo.setLocation(toLocationFix(getBestLocation()));
		return clientInfo;
	}

	/** The serving GSM cell, or null when there is none. */
	public GsmCellLocation getGsmCellLocation() {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cell = telephony != null ? telephony.getCellLocation() : null;
			return cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The location event sent as "loc" in requests. */
	public Object getLocationObject() throws EncryptionException, LocationUnavailableException {
		return CDPRequestFactory.buildLocationEvent(getClientInfo());
	}

	/** The UPDATE_LOCATION request for the best fix. */
	public String getLocationString(boolean useSecurityToken) throws EncryptionException, LocationUnavailableException {
		return CDPRequestFactory.buildLocationRequest(useSecurityToken, getClientInfo(), getGsmCellLocation(), context);
	}

	private static String toJson(Location location) {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			json.put("acc", location.getAccuracy());
		} catch (JSONException e) {
			Logger.error("{} Could not create location json. Cause: {}", LOG_TAG, e.getMessage());
		}
		return json.toString();
	}

	public String getLocationJson() throws LocationUnavailableException {
		return toJson(getBestLocation());
	}

	/** The last-known GPS fix, or null when there is none. */
	public String getGpsLocationJson() {
		Location gps = getLastKnown(LocationManager.GPS_PROVIDER);
		return gps != null ? toJson(gps) : null;
	}
}
