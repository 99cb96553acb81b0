/*
 * Uploads task comments stored while offline, sending them one at a time through CdpMessenger.
 * prepare loads every stored offline comment and clears the processed ids; run walks that
 * snapshot, saves the server's copy of each accepted comment and deletes its offline copy. After a
 * comment fails, later comments of the same task are skipped for the rest of that run. An
 * AppException stops the run.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import android.content.Context;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.task.AddTaskCommentState;
import com.garlarex.location.mwmapplib.task.AppException;
import com.garlarex.location.mwmapplib.comments.offline.model.OfflineTaskComment;
import com.garlarex.location.mwmapplib.offlinesync.model.SyncOptions;
import com.garlarex.location.mwmapplib.comments.TaskCommentService;
import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CommentSyncWorker implements SyncWorker {
    private final String tag = "CommentUpdateOfflineDataSyncService ";
    private Context context;
    private boolean running = false;
    private TaskCommentService store;
    private boolean hadConflicts = false;
    private boolean succeeded = true;
    /**
     * Snapshot filled by prepare; run iterates it and does not reload it.
     */
    private List<OfflineTaskComment> pendingComments = new ArrayList<>();
    /**
     * Holds task ids, not comment ids: if comment c1 of task 7 fails, a later comment c2 of task 7
     * is skipped until the next prepare clears this list.
     */
    private List<Long> processedIds = new ArrayList<>();
    private boolean forceSend = false;

    public CommentSyncWorker (Context context) {
        this.context = context;
        store =  new TaskCommentService(context);
    }

    private void markProcessed(long taskId) {
        if (!processedIds.contains(taskId)) {
            processedIds.add(taskId);
        }
    }

    private boolean isProcessed(long taskId) {
        return processedIds.contains(taskId);
    }

    @Override
    public void prepare(SyncOptions syncOptions) {
        pendingComments = store.getAllOfflineComments();
        processedIds.clear();
    }

    @Override
    public boolean hasPending() {
        return (pendingComments != null && pendingComments.size() > 0);
    }


    @Override
    public void run(SyncOptions syncOptions) {
        // Guards against re-entry on this instance; a second call during a run returns at once and
        // leaves the flags of the active run untouched.
        if (running) {
            return;
        }
        running = true;
        // Results are reset per run; hadConflicts is only ever set to false in this class, so this
        // worker never reports conflicts.
        hadConflicts = false;
        succeeded = true;

        boolean keepSending = true;
        for (OfflineTaskComment offlineComment : pendingComments) {
            if (isProcessed(offlineComment.getTaskId())) {
                continue;
            }
            try {
                AddTaskCommentState state = CdpMessenger.sendTaskCommentAddRequestSync(context, offlineComment, forceSend);
                // Any of a null state, a failed call, a non-OK code or a missing result counts as
                // failure; the offline comment stays stored so a later sync can resend it.
                if ((state == null) || !state.isSuccess() || (state.getResultCode() != ServiceResult.CODE_OK) || (state.getResult() == null)) {
                    markProcessed(offlineComment.getTaskId());
                    succeeded = false;
                    continue;
                }
                // The server copy is saved before the offline copy is removed, so an exception
                // between the two leaves the comment queued rather than lost.
                store.saveTaskComment(state.getResult());
                store.removeOfflineComment(offlineComment.getCommentId());
            } catch (AppException ex) {
                Logger.error("{} Internet is not available. Hence not sending further requests. Cause: {}", tag, ex.getMessage());
                // Treated as lost connectivity: after marking the task, the check below breaks out
                // of the loop.
                keepSending = false;
                markProcessed(offlineComment.getTaskId());
                succeeded = false;
            } catch (Exception ex) {
                // Other exceptions only skip this comment's task; the loop goes on with the next
                // comment.
                Logger.error("{} Exception occurred while sending comment update. Hence not sending further requests. Cause: {}", tag, ex.getMessage());
                markProcessed(offlineComment.getTaskId());
                succeeded = false;
            }
            if (!keepSending) {
                break;
            }
        }
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean hasConflicts() {
        return hadConflicts;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }
}
