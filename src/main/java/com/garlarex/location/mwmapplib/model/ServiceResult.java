/*
 * Holds the outcome of a service call: an integer result code, a message, a detail string and an
 * untyped data payload. The CODE_ constants list the known codes, and the static MESSAGES map,
 * filled once when the class loads, gives a default text for each. isSuccess is true only for
 * CODE_OK. The handlers in this package read getResultCode and cast getData to String.
 */
package com.garlarex.location.mwmapplib.model;

import java.util.HashMap;
import java.util.Map;

public class ServiceResult {

    
    /**
     * Zero means success. The no-argument constructor leaves resultCode at 0, so such a result
     * reports isSuccess until setResultCode changes it.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_INVALID_COMMAND = 1;
    public static final int CODE_MISSING_MDN = 2;
    public static final int CODE_MISSING_OPERATION = 3;
    public static final int CODE_MISSING_MDN_AND_OPERATION = 4;
    public static final int CODE_INTERNAL_ERROR = 5;
    public static final int CODE_RESOURCE_NOT_FOUND = 6;
    public static final int CODE_NO_CHECKIN = 7;
    public static final int CODE_FAILED = 8;
    public static final int CODE_ALREADY_IN_STATE = 9;
    /**
     * The codes are not contiguous: 0 to 9, then 50 and 60. MESSAGES has one entry for each of
     * these twelve constants.
     */
    public static final int CODE_SERVER_ERROR = 50;
    public static final int CODE_CDP_ERROR = 60;
    
    private int resultCode;
    private String resultMsg;
    private String detail;
    /**
     * Callers cast this to the type they expect, so a payload of another runtime type throws
     * ClassCastException at their cast.
     */
    private Object data;

    /**
     * Looked up with MESSAGES.get(code). A code with no entry yields null.
     */
    public static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    public ServiceResult() {
        super();
    }
    
    public ServiceResult(int resultCode, String resultMsg, String detail) {
        super();
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.detail = detail;
    }
    
    /**
     * Delegates to the three-argument constructor first, then adds data.
     */
    public ServiceResult(int resultCode, String resultMsg, Object data, String detail) {
        this(resultCode, resultMsg, detail);
        this.data = data;
    }

    static {

        // Runs once during class initialization, so the map is filled before any code can read
        // MESSAGES.
        MESSAGES.put(CODE_OK, "OK");
        MESSAGES.put(CODE_INVALID_COMMAND, "Invalid command");
        MESSAGES.put(CODE_MISSING_MDN, "Missing parameter: mdn");
        MESSAGES.put(CODE_MISSING_OPERATION, "Missing parameter: opration");
        MESSAGES.put(CODE_MISSING_MDN_AND_OPERATION, "Missing parameters: mdn & opration");
        MESSAGES.put(CODE_INTERNAL_ERROR, "Internal error");
        MESSAGES.put(CODE_RESOURCE_NOT_FOUND, "Resource not present in ERT database");
        MESSAGES.put(CODE_NO_CHECKIN, "No Checkin/Checkout found");
        MESSAGES.put(CODE_FAILED, "Failed");
        MESSAGES.put(CODE_ALREADY_IN_STATE, "The resource is already in desired state. No need to change.");
        MESSAGES.put(CODE_SERVER_ERROR, "Error in getting response from ERT server");
        MESSAGES.put(CODE_CDP_ERROR, "Internal cdp error");
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getResultMsg() {
        return resultMsg;
    }
    
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Object getData() {
        return data;
    }
    
    public boolean isSuccess() {
        return resultCode == CODE_OK;
    }
    
    public String getDetail() {
        return detail;
    }
    @Override
    public String toString() {
        return "CDPResult [resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", data=" + data + "]";
    }
}
