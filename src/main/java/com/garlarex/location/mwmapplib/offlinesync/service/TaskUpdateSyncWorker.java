/*
 * Sends task changes stored offline to the server, uploading any new attachments first. prepare
 * picks offline tasks according to the ConflictScope and turns conflictsOnly into a force flag.
 * run compares each offline task with its stored copy; on success it saves the server's notes and
 * deletes that offline version. A conflict, a failed upload or another failure records an
 * ItemStatus in the store and skips the task's later versions, and an AppException ends the run.
 * The service reads the outcome flags after run returns.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import android.content.Context;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.task.AppException;
import com.garlarex.location.mwmapplib.task.TaskUpdateResult;
import com.garlarex.location.mwmapplib.task.UploadAttachmentResult;
import com.garlarex.location.mwmapplib.offlinesync.model.ItemStatus;
import com.garlarex.location.mwmapplib.offlinesync.model.SyncOptions;
import com.garlarex.location.mwmapplib.tasks.Attachment;
import com.garlarex.location.mwmapplib.tasks.CustomFieldUtils;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.offlinetask.model.OfflineTask;
import com.garlarex.location.mwmapplib.comments.TaskService;
import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.TaskErrorCode;
import com.garlarex.location.mwmapplib.util.TaskNotFoundError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskUpdateSyncWorker implements SyncWorker {
    private final String logTag = "TaskUpdateOfflineDataSyncService ";
    private Context context;
    private boolean running = false;
    private TaskService taskStore;
    private boolean hadConflicts = false;
    private boolean succeeded = true;
    /**
     * May hold several versions of the same task id; after the first version fails, processedIds
     * makes the loop skip the rest.
     */
    private List<OfflineTask> pendingTasks = new ArrayList<>();
    /**
     * Task ids already given a status in this sync; cleared by prepare.
     */
    private List<Long> processedIds = new ArrayList<>();
    /**
     * Set from conflictsOnly in prepare and passed with every update request.
     */
    private boolean forceSend = false;

    /**
     * Carries the task to send together with whether new attachments were found and whether all of
     * them uploaded.
     */
    class AttachmentState {
        private Task task;
        private boolean hasAttachments = false;
        private boolean uploadedOk = false;

        public void setTask(Task task) {
            this.task = task;
        }

        public void setHasAttachments(boolean hasAttachments) {
            this.hasAttachments = hasAttachments;
        }

        public boolean hasAttachments() {
            return hasAttachments;
        }

        public void setUploadOk(boolean uploadOk) {
            this.uploadedOk = uploadOk;
        }

        public boolean isUploadOk() {
            return uploadedOk;
        }

        public Task getTask() {
            return task;
        }
    }

    public TaskUpdateSyncWorker (Context context) {
        this.context = context;
        taskStore = new TaskService(context);
    }

    /**
     * Example: for attachments a, b and c, if a fails the result is empty; if a succeeds, b fails
     * and c succeeds, the result is [a, c]. The caller compares sizes, so any missing upload
     * counts as failure.
     */
    private List<Attachment> uploadAttachmentList(List<Attachment> attachments) {
        List<Attachment> uploaded = new ArrayList<>();
        // Stops at the first failure only while nothing has been uploaded yet
        boolean shouldContinue = false;
        for (Attachment attachment : attachments) {
            try {
                // The local file is expected under the log directory's Images folder, named with
                // the file id as a suffix; the path is stored on the attachment before the upload
                // request reads it.
                String fileName = AppHelper.addFileNameSuffix(attachment.getFileName(), String.valueOf(attachment.getFileId()));
                String filePath = Logger.getLogDirectory() + File.separator + "Images" + File.separator + fileName;
                File file = new File(filePath);
                attachment.setFilePath(file.getPath());

                UploadAttachmentResult result = CdpMessenger.sendUploadAttachmentRequestSync(context, attachment);
                // Success needs a non-null result, a success flag and a returned attachment; the
                // local attachment object is kept, not the returned one.
                if ((result != null) && result.isSuccess() && (result.getAttachment() != null)) {
                    uploaded.add(attachment);
                    shouldContinue = true;
                    continue;
                }
            } catch (AppException ex) {
                Logger.error("{} Internet is not available. Hence not sending further requests. Cause: {}", logTag, ex.getMessage());
            } catch (Exception ex) {
                Logger.error("{} Exception occurred while sending attachment upload request. Cause: {}", logTag, ex.getMessage());
            }
            if (!shouldContinue) {
                break;
            }
        }
        return uploaded;
    }

    /**
     * Adds the stored copy's attachments after the uploaded ones in the passed list, then writes
     * the combined list as JSON into the offline copy's field map under the attachment field id.
     */
    private Task mergeAttachments(Task currentTask, Task offLineCopy, List<Attachment> uploaded) {
        String attachmentKey = CustomFieldUtils.findAttachmentFieldId();
        List<Attachment> taskAttachments = CustomFieldUtils.getTaskAttachments(currentTask);
        uploaded.addAll(taskAttachments);
        String jsonStr = CustomFieldUtils.attachmentsToJson(uploaded);
        offLineCopy.getTaskCustomFieldsMap().put(attachmentKey, jsonStr);
        return offLineCopy;
    }

    private List<Attachment> findNewAttachments(Task currentTask, Task offLineCopy) {
        List<Attachment> currentCopy = CustomFieldUtils.getTaskAttachments(currentTask);
        List<Attachment> offLineAttachments = CustomFieldUtils.getTaskAttachments(offLineCopy);

        // Difference by Attachment equality: stored {a, b} and offline {b, c} give [c]; duplicates
        // merge and order is lost.
        Set<Attachment> currentSet = new HashSet<>(currentCopy);
        Set<Attachment> offLineSet = new HashSet<>(offLineAttachments);
        offLineSet.removeAll(currentSet);
        return new ArrayList<>(offLineSet);
    }

    /**
     * hasAttachments is set only when new attachments exist, and uploadOk only when every one of
     * them uploaded; with none new, both stay false and the update goes ahead.
     */
    private AttachmentState uploadAttachments(Task currentTask, AttachmentState state) {
        List<Attachment> newAttachments = findNewAttachments(currentTask, state.getTask());
        if (newAttachments.size() > 0) {
            state.setHasAttachments(true);

            List<Attachment> uploaded = uploadAttachmentList(newAttachments);
            // A partial upload leaves uploadOk false and the task unmerged, so run skips the
            // update.
            if (newAttachments.size() == uploaded.size()) {
                state.setUploadOk(true);

                Task mergedTask = mergeAttachments(currentTask, state.getTask(), uploaded);
                state.setTask(mergedTask);
            }
        }
        return state;
    }

    /**
     * The first status recorded for a task wins until the next prepare; later calls for the same
     * id neither write the store nor change the list.
     */
    private void markTaskWithStatus(long taskId, ItemStatus status) {
        if (!processedIds.contains(taskId)) {
            processedIds.add(taskId);
            taskStore.markTaskSyncFailed(taskId, status);
        }
    }

    private void markProcessed(long taskId) {
        // Records PENDING, leaving the task to be retried by a later sync.
        markTaskWithStatus(taskId, ItemStatus.PENDING);
    }

    private boolean isProcessed(long taskId) {
        return processedIds.contains(taskId);
    }

    @Override
    public void prepare(SyncOptions syncOptions) {
        // ALL loads every offline task, CONFLICTED only those marked as conflicts,
        // INDIVIDUAL_CONFLICTED the offline versions of one task id.
        switch (syncOptions.getMode()) {
            case ALL:
                pendingTasks = taskStore.getAllTasks();
                break;

            case CONFLICTED:
                pendingTasks = taskStore.getConflictedTasks();
                break;

            case INDIVIDUAL_CONFLICTED:
                pendingTasks = new ArrayList<>();
                Long taskId = syncOptions.getTaskId();
                // A null id leaves the empty list, so hasPending is false and the service
                // schedules nothing for this worker.
                if (taskId != null) {
                    pendingTasks = taskStore.getOfflineVersions(taskId);
                }
                break;
        }

        // Conflict syncs send with the force flag; a plain ALL sync does not.
        forceSend = syncOptions.isConflictsOnly();
        processedIds.clear();
    }

    @Override
    public boolean hasPending() {
        return (pendingTasks != null && pendingTasks.size() > 0);
    }


    @Override
    public void run(SyncOptions syncOptions) {
        // Guards against re-entry on this instance; a second call during a run returns at once
        // without touching the flags.
        if (running) {
            return;
        }
        running = true;
        hadConflicts = false;
        succeeded = true;

        boolean keepSending = true;
        for (OfflineTask offlineTask : pendingTasks) {
            if (isProcessed(offlineTask.getTaskId())) {
                continue;
            }
            try {
                // Fetch the stored copy of the task
                final Task latestServerCopy = taskStore.getTask(offlineTask.getTaskId());
                // If this task is not present in the local DB, drop its offline version and move on
                if (latestServerCopy == null) {
                    taskStore.removeOfflineTask(offlineTask.getTaskId(), offlineTask.getVersion());
                    continue;
                }

                AttachmentState attachmentState = new AttachmentState();
                attachmentState.setTask(offlineTask);

                // The attachment step runs only when both the stored and the offline copy have
                // non-empty custom field maps.
                if ((latestServerCopy.getTaskCustomFieldsMap() != null) && !latestServerCopy.getTaskCustomFieldsMap().isEmpty()) {
                    if ((offlineTask.getTaskCustomFieldsMap() != null) && !offlineTask.getTaskCustomFieldsMap().isEmpty()) {
                        attachmentState = uploadAttachments(latestServerCopy, attachmentState);
                    }
                }
                // A failed upload blocks this task's update and marks it ATTACHMENT_UPLOAD_FAILED;
                // the run still fails but reports no conflict.
                if (attachmentState.hasAttachments() && !attachmentState.isUploadOk()) {
                    Logger.error("{} Uploading attachments failed. Hence not sending task update", logTag);
                    markTaskWithStatus(offlineTask.getTaskId(), ItemStatus.ATTACHMENT_UPLOAD_FAILED);
                    succeeded = false;
                    continue;
                }

                // Sends the offline task with the current schema version and the force flag set in
                // prepare.
                TaskUpdateResult result = CdpMessenger.sendTaskUpdateRequest(context, offlineTask, CustomFieldUtils.getSchemaVersion(), forceSend);
                if ((result != null) && result.isSuccess() && (result.getResultCode() == ServiceResult.CODE_OK)) {
                    String taskId = String.valueOf(offlineTask.getTaskId());
                    String state = offlineTask.getState();
                    String customFields = CustomFieldUtils.getCustomFieldsJson(offlineTask);
                    // Stores the offline state and custom fields together with the server's
                    // returned data, then deletes only this offline version.
                    taskStore.updateTaskWithNotes(taskId, state, customFields, result.getData());
                    taskStore.removeOfflineTask(offlineTask.getTaskId(), offlineTask.getVersion());
                }
                else if ((result != null) && (TaskErrorCode.fromCode(result.getResultCode()) != null)) {
                    hadConflicts = true;
                    succeeded = false;
                    markTaskWithStatus(offlineTask.getTaskId(), ItemStatus.CONFLICT_WITH_SERVER);
                    continue;
                }
                else if ((result != null) && (TaskNotFoundError.fromCode(result.getResultCode()) != null)) {
                    markProcessed(offlineTask.getTaskId());
                    taskStore.removeTask(offlineTask);
                    taskStore.removeOfflineTaskAllVersions(offlineTask.getTaskId());
                    continue;
                }
                else {
                    markProcessed(offlineTask.getTaskId());
                    succeeded = false;
                    continue;
                }
            } catch (AppException ex) {
                Logger.error("{} Internet is not available. Hence not sending further requests. Cause: {}", logTag, ex.getMessage());
                keepSending = false;
                markProcessed(offlineTask.getTaskId());
                succeeded = false;
            } catch (Exception ex) {
                Logger.error("{} Exception occurred while sending task update. Hence not sending further requests. Cause: {}", logTag, ex.getMessage());
                markProcessed(offlineTask.getTaskId());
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
