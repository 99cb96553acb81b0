/*
 * Records the outcome of an asynchronous task update into one TaskUpdateResult, made in the
 * constructor and read through getResult. onSuccess uses the body's result code, not the HTTP
 * status, as the verdict and keeps the data string only for CODE_OK. onFailure stores
 * CODE_INTERNAL_ERROR.
 */
package com.garlarex.location.mwmapplib.task;

import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class TaskUpdateHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "TaskUpdateResponseHandler ";

    private TaskUpdateResult result;

    public TaskUpdateHandler() {
        result = new TaskUpdateResult();
    }

    @Override
    public void onSuccess(String responseBody) {

        Logger.info("{} Task update request successful. Response: {} ", TAG, responseBody);

        ServiceResult serviceResult = JsonUtils.parseCdpResponse(responseBody);

        if (serviceResult.getResultCode() == ServiceResult.CODE_OK) {
            result.setSuccess(true);
            // The payload must be a String, or this cast throws.
            result.setData((String) serviceResult.getData());
        } else {
            result.setSuccess(false);
        }
        result.setResultCode(serviceResult.getResultCode());
    }

    @Override
    public void onFailure(Throwable error, String responseString) {

        Logger.error("{} Task update request failed. Reason: {} Cause: {} ", TAG, responseString, error.getMessage());

        result.setSuccess(false);
        result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
    }

    public TaskUpdateResult getResult() {
        return result;
    }

}
