/*
 * Outcome of one task update: a success flag, the result code (0 before any callback) and the
 * returned data string, which is null unless the server answered CODE_OK.
 */
package com.garlarex.location.mwmapplib.task;

public class TaskUpdateResult {

    private String data;
    private boolean success = false;
    private int resultCode;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResultCode() {
        return resultCode;
    }
}
