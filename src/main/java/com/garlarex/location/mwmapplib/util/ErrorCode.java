package com.garlarex.location.mwmapplib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * APP error codes.
 */
public enum ErrorCode {

	/**
	 * RESOURCE_NOT_PRESENT.
	 */
	RESOURCE_NOT_PRESENT(6),

	/**
	 * Already in desired state.
	 */
	ALREADY_IN_DESIRED_STATE(9),

	/**
	 * Invalid security token.
	 */
	INVALID_SECURITY_TOKEN(21),

	/**
	 * resource inactive.
	 */
	RESOURCE_INACTIVE(24),

	/**
	 * Unauthorized user.
	 */
	UNAUTHORIZED_USER(30),

	/**
	 * refresh token is invalid.
	 */
	AUTH_ERROR_INVALID_REF_TOKEN(34),

	/**
	 * DATA DEVICE NOT PRESENT.
	 */
	DATA_DEVICE_NOT_PRESENT(43),

	/**
	 * App version not supported.
	 */
	APP_VERSION_NOT_SUPPORTED(47),

	/**
	 * DATA DEVICE NOT in logged in state.
	 */
	DATA_DEVICE_NOT_LOGGEDIN(48),

	/**
	 * DATA TASK CUSTOM FIELD SCHEMA MISMATCH.
	 */
	TASK_CUSTOM_FIELD_SCHEMA_MISMATCH(51),

	/**
	 * Label message version mismatch.
	 */
	LABEL_MESSAGE_VERSION_MISMATCH(54),

	/**
	 * Enterprise config version.
	 */
	ENTERPRISE_CONFIG_VERSION_MISMATCH(65),

	/**
	 * Device status config version mismatch.
	 */
	DEVICE_STATUS_CONFIG_VERSION_MISMATCH(66),

	/**
	 * CUSTOMER HISTORY CONFIG VERSION MISMATCH.
	 */
	CUSTOMER_HISTORY_CONFIG_VERSION_MISMATCH(70),

	/**
	 * APP STATE FLOW CONFIG VERSION MISMATCH.
	 */
	APP_STATE_FLOW_CONFIG_VERSION_MISMATCH(73),

	/**
	 * APP DOWNLOAD IMAGES
	 */
	APP_DOWNLOAD_IMAGES(75),
	/**
	 * APP INTERNAL CONFIG VERSION MISMATCH.
	 */
	APP_INTERNAL_CONFIG_VERSION_MISMATCH(76);

	/**
	 * Filled once when the class loads. Codes must stay unique, because a duplicate would replace
	 * the earlier constant in this map.
	 */
	private static final Map<Integer, ErrorCode> codeLookup = new HashMap<Integer, ErrorCode>();
	static {
		for (ErrorCode error : ErrorCode.values()) {
			codeLookup.put(error.getCode(), error);
		}
	}

	/**
	 * code.
	 */
	private int code;

	/**
	 * parametrized constructor to set enum attribute values.
	 * 
	 * @param code
	 *            int
	 */
	private ErrorCode(int code) {
		this.code = code;
	}

	/**
	 * @param code
	 *            int
	 * @return ErrorCode
	 */
	public static ErrorCode fromCode(int code) {
		// Returns null for any code not listed here, e.g. fromCode(0). Callers must handle null.
		return codeLookup.get(code);
	}

	/**
	 * Returns service error code.
	 * 
	 * @return int
	 */
	public int getCode() {
		return code;
	}
}
