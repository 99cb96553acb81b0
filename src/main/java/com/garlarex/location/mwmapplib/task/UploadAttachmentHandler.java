/*
 * Uploads one attachment file synchronously. upload builds a multipart POST to the configured
 * server URL plus "/attachment", with an authentication text part and the file part. It runs the
 * POST through CdpHttpClient and records the outcome in the UploadAttachmentResult from getResult.
 * Only a 200 response whose body carries CODE_OK and parses into an attachment reply sets success.
 * That path also copies the server's file id and name into the caller's Attachment. Every other
 * path leaves success false.
 */
package com.garlarex.location.mwmapplib.task;

import android.content.Context;

import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.cdp.CDPRequestFactory;
import com.garlarex.location.mwmapplib.cdp.CdpHttpClient;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.file.ProgressMultipartEntity;
import com.garlarex.location.mwmapplib.tasks.Attachment;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class UploadAttachmentHandler {

    private static final String TAG = "UploadAttachmentResponseHandler ";

    private UploadAttachmentResult result;

    public UploadAttachmentHandler() {
        result = new UploadAttachmentResult();
    }

    public UploadAttachmentResult getResult() {
        return result;
    }

    public void upload(Context context, Attachment attachment) {
        // Stored before anything can fail, so getResult exposes the attachment even on an
        // unsuccessful upload.
        result.setAttachment(attachment);

        CdpHttpClient client = new CdpHttpClient(context);
        String serverUrl = AppPreferences.getInstance().getErtUrl();
        HttpPost post = new HttpPost(serverUrl + "/attachment");
        ProgressMultipartEntity multipartEntity = null;

        try {

            // The listener ignores every progress update and only satisfies the entity's
            // constructor.
            multipartEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                @Override
                public void onProgress(long percentage) {
                }
            });

            String attachmentFname = attachment.getFilePath();

            // Without a file path nothing is sent and the code becomes CODE_INTERNAL_ERROR.
            if (attachmentFname != null) {
                String requestBody = CDPRequestFactory.buildAttachmentRequest(context);
                File file = new File(attachmentFname);
                multipartEntity.addPart("authenticationinfo", new StringBody(requestBody));
                multipartEntity.addPart("data", new FileBody(file));
                post.setEntity(multipartEntity);

                Logger.debug("{} Sending CDP Attachment request to URL: {}", TAG, serverUrl);

                // Blocks until the server answers. I/O errors and timeouts thrown here land in the
                // catch below.
                HttpResponse httpResponse = client.execute(post);
                HttpEntity responseEntity = httpResponse.getEntity();

                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Only exactly 200 counts. Any other status, 201 included, takes the failure
                // branch with CODE_INTERNAL_ERROR.
                if (statusCode == 200) {
                    String responseString = EntityUtils.toString(responseEntity);

                    Logger.debug("{} CDP Attachment reponse: {} ", TAG, responseString);

                    ServiceResult serviceResponse = JsonUtils.parseCdpResponse(responseString);
                    if (serviceResponse.getResultCode() == ServiceResult.CODE_OK) {
                        // If this parse yields null, success stays false and resultCode keeps its
                        // default 0, the same value as CODE_OK. Callers must therefore test
                        // isSuccess, not the code.
                        Attachment attachmentResponse = JsonUtils.parseAttachmentUploadResponse((String) serviceResponse.getData());
                        if (attachmentResponse != null) {
                            result.setSuccess(true);
                            // The returned file id and file name replace the local ones, changing
                            // the Attachment passed to upload.
                            result.getAttachment().setFileId(attachmentResponse.getFileId());
                            result.getAttachment().setFileName(attachmentResponse.getFileName());
                        }
                    } else {
                        Logger.error("{} Upload attachment request failed. Reason: {}", TAG, String.valueOf(serviceResponse.getResultCode()));
                        // The server's own failure code is passed through unchanged.
                        result.setResultCode(serviceResponse.getResultCode());
                    }
                } else {
                    Logger.error("{} Upload attachment request failed. Reason: Request failed", TAG);
                    result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
                }
            } else {
                Logger.error("{} Upload attachment request failed. Reason: File Path is null", TAG);
                result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
            }

        } catch (Exception ex) {
            // Any exception, from building the parts to parsing the reply, ends here. The code
            // becomes CODE_INTERNAL_ERROR, and success is not touched.
            Logger.error("{}  Exception occured while uploading file on the server. Cause: {} ", TAG, ex.getMessage());
            result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
        }
    }

}
