/*
 * Builds SyncOptions for each kind of sync request and starts OfflineDataSynchronizerService with
 * them, or stops that service. The "schedule" methods request the ten-second delayed start and the
 * "start" methods an immediate one. Conflict requests set conflictsOnly, which the task worker
 * turns into a force flag, and choose CONFLICTED or INDIVIDUAL_CONFLICTED with a task id.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import android.content.Context;
import android.content.Intent;

import com.garlarex.location.mwmapplib.offlinesync.model.ConflictScope;
import com.garlarex.location.mwmapplib.offlinesync.model.SyncOptions;
import com.garlarex.location.mwmapplib.util.Logger;

public class SyncScheduler {
    private final String logTag = "OfflineDataSynchronizer ";
    private Context context;

    public SyncScheduler(Context context) {
        this.context = context;
    }

    private void startServiceWith(SyncOptions options) {
        Intent intent = new Intent(context.getApplicationContext(), OfflineDataSynchronizerService.class);
        // The "extras" key must match the one the service's readOptions reads, or the service
        // falls back to default options.
        intent.putExtra("extras", options);
        // If a sync is already running or waiting, the service ignores this request and its
        // options.
        context.startService(intent);
    }

    /**
     * ALL mode loads every offline task and every offline comment.
     */
    public void scheduleSyncAll() {
        Logger.info("{} Scheduling syncing all offline tasks", logTag);
        SyncOptions syncOptions = new SyncOptions();
        syncOptions.setConflictsOnly(false);
        syncOptions.setMode(ConflictScope.ALL);
        syncOptions.setImmediate(false);
        startServiceWith(syncOptions);
    }

    /**
     * Only the offline versions of this task are loaded for task updates; the comment worker still
     * loads all offline comments.
     */
    public void scheduleConflictTask(long taskId) {
        Logger.info("{} Scheduling syncing for conflicted task : {}", logTag, String.valueOf(taskId));
        SyncOptions syncOptions = new SyncOptions();
        syncOptions.setConflictsOnly(true);
        syncOptions.setMode(ConflictScope.INDIVIDUAL_CONFLICTED);
        syncOptions.setTaskId(taskId);
        syncOptions.setImmediate(false);
        startServiceWith(syncOptions);
    }

    public void scheduleConflictsAll() {
        Logger.info("{} Scheduling syncing all conflicted tasks", logTag);
        SyncOptions syncOptions = new SyncOptions();
        syncOptions.setConflictsOnly(true);
        syncOptions.setMode(ConflictScope.CONFLICTED);
        syncOptions.setImmediate(false);
        startServiceWith(syncOptions);
    }

    public void startConflictTask(long taskId) {
        Logger.info("{} Starting syncing for conflicted task : {}", logTag, String.valueOf(taskId));
        SyncOptions syncOptions = new SyncOptions();
        syncOptions.setConflictsOnly(true);
        syncOptions.setMode(ConflictScope.INDIVIDUAL_CONFLICTED);
        syncOptions.setTaskId(taskId);
        syncOptions.setImmediate(true);
        startServiceWith(syncOptions);
    }

    public void startAllConflicts() {
        Logger.info("{} Starting syncing all conflicted tasks", logTag);
        SyncOptions syncOptions = new SyncOptions();
        syncOptions.setConflictsOnly(true);
        syncOptions.setMode(ConflictScope.CONFLICTED);
        syncOptions.setImmediate(true);
        startServiceWith(syncOptions);
    }

    /**
     * Stops the service by the same component used to start it.
     */
    public void stopSync() {
        Logger.info("{} Stopping OfflineDataSynchronizer", logTag);
        Intent intent = new Intent(context.getApplicationContext(), OfflineDataSynchronizerService.class);
        context.stopService(intent);
    }
}
