package com.garlarex.location.mwmapplib.task;

import com.garlarex.location.mwmapplib.tasks.Attachment;

/**
 * Outcome of an attachment upload. attachment is the same Attachment passed to upload, updated in
 * place with the returned file id and name on success.
 */
public class UploadAttachmentResult {

    private Attachment attachment;
    private boolean success = false;
    private int resultCode;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setAttachment(Attachment attachment) {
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

    public Attachment getAttachment() {
        return attachment;
    }

}
