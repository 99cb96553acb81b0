/*
 * Mutable outcome of one add-comment request, filled by AddTaskCommentHandler. success starts
 * false, resultCode starts at 0 (the same value as CODE_OK) and result stays null until a
 * successful response supplies a TaskComment. Read isSuccess rather than the code.
 */
package com.garlarex.location.mwmapplib.task;

import com.garlarex.location.mwmapplib.comments.model.TaskComment;

public class AddTaskCommentState {

    private TaskComment result;
    private boolean success = false;
    private int resultCode;

    public AddTaskCommentState() {

    }

    public TaskComment getResult() {
        return result;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResult(TaskComment result) {
        this.result = result;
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
