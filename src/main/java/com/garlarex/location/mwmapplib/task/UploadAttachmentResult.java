package com.garlarex.location.mwmapplib.task;

import com.garlarex.location.mwmapplib.tasks.Task;

/**
 * Outcome of an attachment upload. attachment is the same Task passed to upload, updated in place
 * with the returned label and key on success.
 */
public class UploadAttachmentResult {

    private Task attachment;
    private boolean success = false;
    private int resultCode;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setAttachment(Task attachment) {
        this.attachment = attachment;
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

    public Task getAttachment() {
        return attachment;
    }

}
