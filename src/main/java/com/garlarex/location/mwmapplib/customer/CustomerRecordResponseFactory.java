/*
 * Converts customer records between JSON text and CustomerRecord objects. parseRecords turns a
 * JSON array string into a list by handing each element to parseRecord, and parseRecordFromString
 * does the same for a single object. toJsonString writes a list back out as an array under the
 * same keys that parseRecord reads. The nested custom-fields object is copied to and from a
 * HashMap of strings by jsonToMap and mapToJson. Parsing errors are logged and a partial or empty
 * result is returned, except in parseCustomFieldsMap, which lets JSONException reach its caller.
 */
package com.garlarex.location.mwmapplib.customer;

import com.garlarex.location.mwmapplib.customer.model.CustomerRecord;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRecordResponseFactory {

	private static final String LOG_TAG = "CustomerRecordResponseFactory ";

	/**
	 * Reads the keys in a fixed order with the throwing getters, so the first missing or
	 * unreadable key ends the parse. The record is still returned, with the fields set before that
	 * key and defaults after it. For example, without "tasksubject" the id, state and both times
	 * are filled, but subject, description, customer id, phone and names are not. The result is
	 * never null.
	 */
	public static CustomerRecord parseRecord(JSONObject jsonObject) {
		CustomerRecord record = new CustomerRecord();
		try {
			record.setTaskId(jsonObject.getLong("taskId"));
			record.setState(jsonObject.getString("state"));
			record.setModifiedTime(jsonObject.getLong("modifiedtime"));
			record.setCreationTime(jsonObject.getLong("creationtime"));
			record.setTaskSubject(jsonObject.getString("tasksubject"));
			record.setTaskDescription(jsonObject.getString("taskdescription"));
			record.setCustomerId(jsonObject.getLong("customerId"));
			record.setMobileNumber(jsonObject
					.getString("resourcemobilenumber"));
			record.setFirstName(jsonObject.getString("resourcefirstname"));
			record.setLastName(jsonObject.getString("resourcelastname"));
			// optJSONObject yields null when the key is absent or is not an object, so custom
			// fields are optional and stay unset in that case. A JSONException from jsonToMap is
			// caught below like any other key failure.
			JSONObject customMap = jsonObject.optJSONObject("taskhistorycustomfieldsmap");
	        if(customMap != null)
				record.setCustomFields(jsonToMap(customMap));
		} catch (JSONException e) {
			Logger.error("{} Error parsing customer record json string. Cause: {} ", LOG_TAG, e.getMessage());
		}
		return record;
	}
	
	/**
	 * Returns "[]" for a null or empty list. Each record's object is appended only after all of
	 * its puts succeed, so a record that raises JSONException is logged and left out while the
	 * rest are still written.
	 */
	public static String toJsonString(List<CustomerRecord> customerRecords) {
		JSONArray recordArray = new JSONArray();
		if (customerRecords != null && customerRecords.size() > 0) {
			for (int i = 0; i < customerRecords.size(); i++) {
				JSONObject json = new JSONObject();
				try {
					CustomerRecord record = customerRecords.get(i);
					json.put("customerId", record.getCustomerId());
					json.put("taskId", record.getTaskId());
					json.put("tasksubject", record.getTaskSubject());
					json.put("taskdescription", record.getTaskDescription());
					json.put("state", record.getState());
					json.put("creationtime", record.getCreationTime());
					json.put("modifiedtime", record.getModifiedTime());
					json.put("resourcemobilenumber", record.getMobileNumber());
					json.put("resourcefirstname", record.getFirstName());
					json.put("resourcelastname", record.getLastName());
					// The custom-fields key is written only for a non-empty map, so an empty map
					// and a missing one produce the same JSON.
					if (record.getCustomFields() != null && record.getCustomFields().size() > 0) {
						json.put("taskhistorycustomfieldsmap", mapToJson(record.getCustomFields()));
					}
					recordArray.put(json);
				} catch (JSONException e) {
					Logger.error("{} Error creating task json string. Cause: {} ", LOG_TAG, e.getMessage());
				}
			}
		}
		return recordArray.toString();
	}

	/**
	 * Never returns null. A string that is not a JSON array yields an empty list. An element that
	 * is not an object stops the loop there, and the records parsed before it are kept and
	 * returned.
	 */
	public static List<CustomerRecord> parseRecords(String str) {
		List<CustomerRecord> customerRecords = new ArrayList<CustomerRecord>();
		try {
			JSONArray arrJson = new JSONArray(str);
			for (int i = 0; i < arrJson.length(); i++) {
				JSONObject jsonObject = arrJson.getJSONObject(i);
				CustomerRecord record = parseRecord(jsonObject);
				if (record != null) {
					customerRecords.add(record);
				} else {
					Logger.error("{} Error parsing CustomerRecord json string. JSON Object: {} ", LOG_TAG, jsonObject.toString());
				}
			}
		} catch (JSONException e) {
			Logger.error("{} Error parsing customerRecord json string. Cause: {} ", LOG_TAG, e.getMessage());
		} catch (Exception e) {
			Logger.error("{} Error in customerRecord json value. Cause: {} ", LOG_TAG, e.getMessage());
		}
		return customerRecords;

	}
	
	/**
	 * Copies each entry as a string property. A JSONException goes up to toJsonString, which then
	 * drops that record.
	 */
	private static JSONObject mapToJson(HashMap<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

	 /**
	  * Returns null only when the text is not a valid JSON object. Otherwise it returns the record
	  * from parseRecord, which may be only partly filled.
	  */
	 public static CustomerRecord parseRecordFromString(String str) {
	        CustomerRecord customerRecord = null;
	        try {
	            JSONObject jsonObject = new JSONObject(str);
	            customerRecord = parseRecord(jsonObject);
	        } catch (JSONException e) {
	        	Logger.error("{} Error parsing customerRecord json string. Cause: {} ", LOG_TAG, e.getMessage());
	        }
	        return customerRecord;
	    }
	 
	 /**
	  * Copies every key with getString. A JSONException from getString propagates; in parseRecord
	  * that leaves the record without custom fields, since they are the last step there.
	  */
	 private static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
		 
	        Iterator<String> nameItr = json.keys();
	        HashMap<String, String> map = new HashMap<String, String>();
	        while (nameItr.hasNext()) {
	            String name =  nameItr.next();
	           map.put(name, json.getString(name));
	        }
	        return map;
	    }
	 
	 /**
	  * Parses a standalone custom-fields object text. Unlike the other entry points it does not
	  * catch JSONException, so invalid text throws to the caller.
	  */
	 public static HashMap<String, String> parseCustomFieldsMap(String str) throws JSONException {
	        JSONObject json = new JSONObject(str);
	        return jsonToMap(json);
	    }
	 
}
