package com.garlarex.location.mwmapplib.util;

import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.tasks.Attachment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JSON utility class.
 */

public class JsonUtils {

	/***
	 * This method parse OSVC_CDP success response.
	 * 
	 * @param jsonStr
	 *            JSONObject
	 * @return ServiceResult
	 */
	public static ServiceResult parseCdpResponse(String jsonStr) {
		// A ServiceResult is always returned, even when parsing fails. Fields are read in the
		// order errormessage, errorcode, data. A failure keeps the fields already set and leaves
		// the rest at defaults, so a missing "data" still keeps the message and code.
		ServiceResult serviceResult = new ServiceResult();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			serviceResult.setResultMsg(jsonObject.getString("errormessage"));
			serviceResult.setResultCode(jsonObject.getInt("errorcode"));
			serviceResult.setData(jsonObject.getString("data"));
		} catch (JSONException e) {
			Logger.error("Exception occurred while parsing cdp response json. Cause: {}", e.getMessage());
		}
		return serviceResult;
	}

	/***
	 * This method serialize Map into json.
	 * 
	 * @param map
	 *            Map<String, String>
	 * @return JSONObject
	 */
	public static JSONObject mapToJson(Map<String, String> map) {
		// If construction throws, the empty object made here is returned, never null.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(map);
		} catch (Exception e) {
			Logger.error("Error while creating json from map. Reason: {}", e.getMessage());
		}
		return json;
	}

	/**
	 * This method parses the attachment upload response.
	 * 
	 * @param jsonStr
	 *            JSON array string
	 * @return Attachment
	 */
	public static Attachment parseAttachmentUploadResponse(String jsonStr) {
		// Returns null both for an empty array and for a parse failure. Only the first array
		// element is read, and any further elements are ignored.
		Attachment attachment = null;
		try {
			attachment = new Attachment();
			JSONArray jsonArray = new JSONArray(jsonStr);
			if (jsonArray.length() > 0) {
				JSONObject json = jsonArray.getJSONObject(0);
				attachment.setFileId(json.getLong("fileid"));
				attachment.setFileName(json.getString("filename"));
				return attachment;
			}
		} catch (JSONException e) {
			Logger.error("Exception occurred while parsing attachment upload response json. Cause: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * This method creates a json object from string.
	 * 
	 * @param str
	 *            String
	 * @return JSONObject
	 */
	public static JSONObject stringToJson(String str) {
		// Invalid input yields this empty JSONObject, never null, and the error is logged.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(str);
		} catch (Exception e) {
			Logger.error("Error while creating json from string. Reason: {}", e.getMessage());
		}
		return json;
	}
}
