/*
 * Collects the response of an asynchronous add-comment request into one AddTaskCommentState,
 * created in the constructor and read through getResult once a callback has run. onSuccess parses
 * the body into a ServiceResult and, for CODE_OK, turns its data string into a TaskComment.
 * onFailure marks the state failed with CODE_INTERNAL_ERROR.
 */
package com.garlarex.location.mwmapplib.task;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;
import com.garlarex.location.mwmapplib.comments.model.TasksCommentsUtil;
import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.util.JsonUtils;
import com.garlarex.location.mwmapplib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class AddTaskCommentHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "AddTaskCommentResponseHandler ";

    private AddTaskCommentState result;

    public AddTaskCommentHandler() {
        result = new AddTaskCommentState();
    }

    @Override
    public void onSuccess(String responseBody) {

        Logger.info("{} Post Successful. Response: {} ", TAG, responseBody);

        ServiceResult serviceResult = JsonUtils.parseCdpResponse(responseBody);

        // HTTP success alone does not decide the outcome; the body's own result code does. On a
        // non-zero code no TaskComment is stored and that code is kept.
        if (serviceResult.getResultCode() == ServiceResult.CODE_OK) {
            // The data must be a String holding the comment JSON, or the cast throws.
            TaskComment taskComment = TasksCommentsUtil.parseTaskCommentFromJson((String) serviceResult.getData());
            result.setSuccess(true);
            result.setResult(taskComment);
        } else {
            result.setSuccess(false);
        }
        result.setResultCode(serviceResult.getResultCode());
    }

    @Override
    public void onFailure(Throwable error, String responseString) {

        Logger.error("{} Add Task Comment request failed. Reason: {} Cause: {} ", TAG, responseString, error.getMessage());

        result.setSuccess(false);
        result.setResultCode(ServiceResult.CODE_INTERNAL_ERROR);
    }

    public AddTaskCommentState getResult() {
        return result;
    }
}
