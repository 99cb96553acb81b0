/*
 * Converts lists of check-in/check-out records to and from a JSON array of objects with chkInTime
 * and chkOutTime fields. Serializing skips records that fail and returns null for an empty list.
 * Parsing stops at the first error and keeps the records read before it.
 */
package com.garlarex.location.mwmapplib.timesheet;

import com.garlarex.location.mwmapplib.timesheet.model.CheckinCheckoutRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimesheetHistoryJson {
    private static final String LOG_TAG = "TimesheetHistoryRecordFactory ";
    static public String toJson(List<CheckinCheckoutRecord> records) {
        // Null or empty input gives null rather than "[]".
        if(records != null && records.size() > 0 ) {
            JSONArray array = new JSONArray();
            for(int i=0; i < records.size(); i++) {
                JSONObject jObj = new JSONObject();
                try {
                    CheckinCheckoutRecord rec = records.get(i);
                    jObj.put("chkInTime", rec.getCheckInTime());
                    jObj.put("chkOutTime", rec.getCheckOutTime());
                    array.put(jObj);
                } catch (JSONException e) {
                    Logger.error("{} Error creating timesheet history json string. Cause: {} ", LOG_TAG, e.getMessage());
                }
            }
            return array.toString();
        }
        return null;
    }
    static public List<CheckinCheckoutRecord> fromJson(String jsonString) {
        List<CheckinCheckoutRecord> list = new ArrayList<>();
        try {
            // If parsing fails partway through, the records already added are returned and the
            // error is only logged. A missing chkInTime throws and ends parsing at that element.
            JSONArray array = new JSONArray(jsonString);
            for(int i=0; i < array.length(); i++) {
                JSONObject jObj = array.getJSONObject(i);
                CheckinCheckoutRecord hr = new CheckinCheckoutRecord();
                hr.setCheckInTime(jObj.getLong("chkInTime"));
                Long chkOutTime = 0L;
                // isNull is true for both a missing key and a JSON null, and either one leaves the
                // check-out time at 0.
                if(!jObj.isNull("chkOutTime")) {
                    chkOutTime = jObj.getLong("chkOutTime");
                }
                hr.setCheckOutTime(chkOutTime);
                list.add(hr);
            }
        } catch (JSONException e) {
            Logger.verbose("{} Error parsing timesheet history json string:{}. Cause: {} ", LOG_TAG, jsonString, e.getMessage());
        }
        return list;
    }
}
