/*
 * Declares storage for device status records keyed by event type: fetch the newest record, those
 * reported at or after a time, or a window of rows, and save a batch with a success flag.
 */
package com.garlarex.location.mwmapplib.devicestatus.dao;

import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusDataRecord;

import java.util.List;

public interface DeviceStatusDao {

	DeviceStatusDataRecord getLatest(DeviceEventType deviceStatusType);
	
	List<DeviceStatusDataRecord> getSince(DeviceEventType deviceStatusType, long since);
	
	List<DeviceStatusDataRecord> getRange(DeviceEventType deviceStatusType, String offset, String limit);
	
	boolean saveAll(List<DeviceStatusDataRecord> deviceStatuses, DeviceEventType deviceStatusType);
}
