/*
 * Carries one client request: mdn, an operation with an optional subOperation, a payload string, a
 * platform tag and an optional LocationFix. The constructors fill only mdn, operation,
 * subOperation and payload. location is attached afterwards through setLocation, and platform
 * keeps its default unless setPlatform changes it.
 */
package com.garlarex.location.mwmapplib.model;

public class ClientInfo {

    /**
     * No constructor assigns this field, so every new instance starts as "android".
     */
    private String platform = "android";
    private String mdn;
    private String operation;
    private String subOperation;
    private String payload;
    private LocationFix location;

    public ClientInfo() {
        super();
    }

    public ClientInfo(String mdn, String operation, String payload) {
        super();
        this.mdn = mdn;
        this.operation = operation;
        // Left null on this path. Only the four-argument constructor sets a sub-operation.
        this.subOperation = null;
        this.payload = payload;
    }

    public ClientInfo(String mdn, String operation, String subOperation, String payload) {
        super();
        this.mdn = mdn;
        this.operation = operation;
        this.subOperation = subOperation;
        this.payload = payload;
    }

    public String getMdn() {
        return mdn;
    }

    public void setLocation(LocationFix location) {
        this.location = location;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSubOperation() {
        return subOperation;
    }

    public void setSubOperation(String subOperation) {
        this.subOperation = subOperation;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public LocationFix getLocation() {
        return location;
    }
}
