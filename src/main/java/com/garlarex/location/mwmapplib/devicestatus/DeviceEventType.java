package com.garlarex.location.mwmapplib.devicestatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Device status events: the id is the config's eventid, the name the config key and the event
 * type sent to CDP.
 */
public enum DeviceEventType {

	BATTERY_UPDATE(1, "batterystatus");

	private static final Map<Integer, DeviceEventType> idLookup = new HashMap<Integer, DeviceEventType>();
	static {
		for (DeviceEventType type : DeviceEventType.values()) {
			idLookup.put(type.getId(), type);
		}
	}

	private int id;
	private String name;

	private DeviceEventType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public static DeviceEventType fromId(int id) {
		// Returns null for any id not listed here.
		return idLookup.get(id);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
