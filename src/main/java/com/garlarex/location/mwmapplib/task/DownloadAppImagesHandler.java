/*
 * Handles the response of an image download request. onSuccess parses the body into a
 * ServiceResult and copies the data string and result code into a DownloadAppImagesResult. It then
 * calls saveImage, which Base64-decodes that string and writes the bytes to a file in
 * "AppInternalImages" under the logger's directory, named by AppPreferences. onFailure only
 * records CODE_INTERNAL_ERROR and writes no file.
 */
package com.garlarex.location.mwmapplib.task;

import android.util.Base64;

import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;

public class DownloadAppImagesHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "DownloadAppImagesResponseHandler ";

    private DownloadAppImagesResult result;

    public DownloadAppImagesHandler() {
        result = new DownloadAppImagesResult();
    }

    // Decodes the Base64 image data and writes it into the internal images directory
    private void saveImage(DownloadAppImagesResult downloadAppImagesResult) {

        // Only a successful result is written, so a failed download leaves any earlier image file
        // untouched.
        if (downloadAppImagesResult.isSuccess()) {
            File imageDir = new File(Logger.getLogDirectory() + File.separator + "AppInternalImages");
            if (!imageDir.exists()) {
                // mkdir creates only this last level, so the log directory itself must already
                // exist for the write to land.
                imageDir.mkdir();
            }
            String fileName = AppPreferences.getInstance().getImagesName();
            // The name comes from preferences rather than the response, so each download under the
            // same name overwrites the previous file.
            File toSave = new File(imageDir, fileName);
            if (downloadAppImagesResult != null) {
                if (downloadAppImagesResult.getData() != null) {
                    // Malformed Base64 makes decode throw IllegalArgumentException, which then
                    // escapes onSuccess.
                    byte[] bytes = Base64.decode(downloadAppImagesResult.getData(), Base64.DEFAULT);
                    AppHelper.writeBytesToFile(bytes, toSave);

                }
            }

        }

    }

    @Override
    public void onSuccess(String responseBody) {

        Logger.info("{} Download app images request successful. Response: {} ", TAG, responseBody);

        ServiceResult serviceResult = JsonUtils.parseCdpResponse(responseBody);

        if (serviceResult.getResultCode() == ServiceResult.CODE_OK) {
            result.setSuccess(true);
            result.setData((String) serviceResult.getData());
        } else {
            result.setSuccess(false);
        }
        result.setResultCode(serviceResult.getResultCode());

        // Called only after result has been filled, because saveImage reads isSuccess and getData
        // from it.
        saveImage(result);
    }

    @Override
    public void onFailure(Throwable error, String responseString) {

        Logger.error("{} Download app images request failed. Reason: {} Cause: {} ", TAG, responseString, error.getMessage());

        result.setSuccess(false);
        result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
    }

    public DownloadAppImagesResult getResult() {
        return result;
    }

}
