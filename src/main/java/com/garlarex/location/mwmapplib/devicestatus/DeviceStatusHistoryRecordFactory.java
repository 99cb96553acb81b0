package com.garlarex.location.mwmapplib.devicestatus;

import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusDataRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusHistoryRecordFactory {
    private static final String LOG_TAG = "DeviceStatusHistoryRecordFactory ";
    /**
     * Returns null for a null or empty list. A record whose fields cannot be put is logged and
     * left out, so the array can be shorter than the list.
     */
    static public String toJson(List<DeviceStatusDataRecord> records) {
        if(records != null && records.size() > 0 ) {
            JSONArray array = new JSONArray();
            for(int i=0; i < records.size(); i++) {
                JSONObject jObj = new JSONObject();
                try {
                    DeviceStatusDataRecord rec = records.get(i);
                    jObj.put("eventtype", rec.getType().getId());
                    jObj.put("value", rec.getValue());
                    jObj.put("eventtime", rec.getTime());
                    array.put(jObj);
                } catch (JSONException e) {
                    Logger.error("{} Error creating device status history json string. Cause: {} ", LOG_TAG, e.getMessage());
                }
            }
            return array.toString();
        }
        return null;
    }
    /**
     * Never returns null. On a parse error it returns the records read before the failing entry;
     * an unknown or missing event type is taken as a battery update.
     */
    static public List<DeviceStatusDataRecord> fromJson(String jsonString) {
        List<DeviceStatusDataRecord> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonString);
            for(int i=0; i < array.length(); i++) {
                JSONObject jObj = array.getJSONObject(i);
                DeviceStatusDataRecord record = new DeviceStatusDataRecord();
                DeviceEventType type = DeviceEventType.fromId(jObj.optInt("eventtype", DeviceEventType.BATTERY_UPDATE.getId()));
                record.setType(type != null ? type : DeviceEventType.BATTERY_UPDATE);
                record.setValue(jObj.getString("value"));
                record.setTime(jObj.getLong("eventtime"));
                list.add(record);
            }
        } catch (JSONException e) {
            Logger.verbose("{} Error parsing device status history json string:{}. Cause: {} ", LOG_TAG, jsonString, e.getMessage());
        }
        return list;
    }
}
