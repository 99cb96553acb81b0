/*
 * Outcome of one image download: a success flag (false until set), the result code, and the Base64
 * image string, which stays null unless the server returned CODE_OK.
 */
package com.garlarex.location.mwmapplib.task;

public class DownloadAppImagesResult {

    private String data;
    private boolean success = false;
    private int resultCode;

    public String getData() {
        return data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResultCode() {
        return resultCode;
    }
}
