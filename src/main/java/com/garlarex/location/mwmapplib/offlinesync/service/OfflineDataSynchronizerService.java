/*
 * Android service that uploads data stored offline through two workers, one for task updates and
 * one for task comments. Each start command reads SyncOptions from the intent; if no sync is
 * active or waiting, it prepares both workers and, when either has items, schedules both on a
 * two-thread pool after zero or ten seconds. A static counter guarded by a fair lock counts the
 * jobs in progress. The first job to start sets the running preference and announces the sync. The
 * last to end posts one notification and broadcast for conflicts, success or failure.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garlarex.location.mwmapplib.offlinesync.model.SyncOptions;
import com.garlarex.location.mwmapplib.offlinesync.model.TaskType;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class OfflineDataSynchronizerService extends Service {
    /**
     * Fair lock, so waiting threads get it in arrival order; static, so it is shared by every
     * instance of the service.
     */
    private static ReentrantLock counterLock = new ReentrantLock(true);
    /**
     * Number of jobs between their increment and decrement; with two jobs per sync it stays
     * between 0 and 2.
     */
    private static int runningCount = 0;
    public static final int IDLE_STATE = 0;
    /**
     * Replaced by every start command, including one that is then ignored because a sync is
     * active.
     */
    private SyncOptions syncOptions;
    private SyncWorker taskUpdateWorker;
    private SyncWorker commentUpdateWorker;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Delay for syncs that are not immediate, giving the user the about-to-start notice before any
     * upload.
     */
    private final long retryDelaySeconds = 10;

    /**
     * Falls back to defaults (mode ALL, not immediate) when the intent is null, as on a sticky
     * restart, or carries no parcel under "extras".
     */
    private void readOptions(Intent intent) {
        syncOptions = new SyncOptions();
        if (intent != null) {
            SyncOptions parsedOptions = intent.getParcelableExtra("extras");
            if (parsedOptions != null) {
                syncOptions = parsedOptions;
            }
        }
    }

    /**
     * Reads the lists loaded by prepare, so it only means something after pushOptions.
     */
    private synchronized boolean hasPendingWork() {
        return taskUpdateWorker.hasPending() || commentUpdateWorker.hasPending();
    }

    /**
     * Must run before hasPendingWork and scheduling, because prepare loads the pending lists and
     * clears each worker's processed ids.
     */
    private void pushOptions() {
        taskUpdateWorker.prepare(syncOptions);
        commentUpdateWorker.prepare(syncOptions);
    }

    private synchronized boolean hasConflicts() {
        return taskUpdateWorker.hasConflicts() || commentUpdateWorker.hasConflicts();
    }

    /**
     * True only when neither worker recorded a failure in its last run.
     */
    private synchronized boolean allComplete() {
        return taskUpdateWorker.succeeded() && commentUpdateWorker.succeeded();
    }

    private void scheduleSync() {
        // Immediate options give 0 s and no about-to-start notice; otherwise both jobs wait 10 s
        // after the notice.
        final long delaySeconds = (syncOptions.isImmediate()? 0 : retryDelaySeconds);
        if(delaySeconds > 0)
            notifyAboutToStart();

        // Two threads, so both jobs can run at the same time after the same delay. The pool ends
        // once both jobs have run.
        scheduledExecutorService = Executors.newScheduledThreadPool(2);

        // The first job to start announces the sync, the last one to finish reports the outcome
        Runnable taskUpdateJob = new Runnable() {
            @Override
            public void run() {
                if (incrementRunning() == 1) {
                    AppPreferences.getInstance().setSyncServiceRunning(true);
                    notifyStarted();
                }

                // The worker reads the syncOptions field as it is when the job runs, not when it
                // was scheduled.
                taskUpdateWorker.run(syncOptions);

                if (decrementRunning() == IDLE_STATE) {
                    notifyFinalState();
                    AppPreferences.getInstance().setSyncServiceRunning(false);
                }
            }
        };
        scheduledExecutorService.schedule(taskUpdateJob, delaySeconds, TimeUnit.SECONDS);
        Runnable commentUpdateJob = new Runnable() {
            @Override
            public void run() {
                if (incrementRunning() == 1) {
                    AppPreferences.getInstance().setSyncServiceRunning(true);
                    notifyStarted();
                }

                commentUpdateWorker.run(syncOptions);

                if (decrementRunning() == IDLE_STATE) {
                    notifyFinalState();
                    AppPreferences.getInstance().setSyncServiceRunning(false);
                }
            }
        };
        scheduledExecutorService.schedule(commentUpdateJob, delaySeconds, TimeUnit.SECONDS);
        // Already scheduled delayed jobs still run after shutdown under the executor's default
        // policy; once both finish the pool terminates, which onStartCommand waits for.
        scheduledExecutorService.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        // Installed before super.onCreate so failures during creation also reach the handler.
        AppHelper.installCrashHandler();
        super.onCreate();

        // On failure the workers are not created; onStartCommand repeats this check before it
        // touches them.
        if (!AppPreferences.init(getApplicationContext())) {
            return;
        }

        Logger.markHeaderPending();

        SyncWorkerFactory factory = new SyncWorkerFactory();
        taskUpdateWorker = factory.create(TaskType.TASK_UPDATE, getApplicationContext());
        commentUpdateWorker = factory.create(TaskType.TASK_COMMENT_UPDATE, getApplicationContext());
    }

    /**
     * Covers only active run loops, not jobs still waiting out their delay, which is why
     * onStartCommand also checks the executor.
     */
    public synchronized boolean isSyncing() {
        return taskUpdateWorker.isRunning() || commentUpdateWorker.isRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readOptions(intent);

        if (!AppPreferences.init(getApplicationContext())) {
            // Every path returns START_STICKY, so a killed service may be restarted with a null
            // intent, which readOptions turns into default options.
            return START_STICKY;
        }

        Logger.markHeaderPending();

        // Unregistered installs never sync; the command is ignored.
        if (!AppPreferences.getInstance().isRegistered()) {
            return START_STICKY;
        }

        // A start command that arrives while either worker is running, or while its jobs wait for
        // their delay, does nothing, and its options are dropped. Otherwise the count starts over
        // and the new options go to both workers before checking for work, since prepare loads
        // the pending lists.
        if (!isSyncing() && (scheduledExecutorService == null || scheduledExecutorService.isTerminated())) {
            // Reset to 0 before new jobs are scheduled; no job of the previous executor is still
            // counted at this point.
            runningCount = IDLE_STATE;
            pushOptions();
            if (hasPendingWork()) {
                scheduleSync();
            }
        }

        return START_STICKY;
    }

    /**
     * Conflicts take priority over success, and success over failure: a task conflict plus a
     * successful comment run posts the conflict notice. It posts nothing while a job still counts
     * or when prepare found nothing pending.
     */
    private synchronized void notifyFinalState() {
        if (getRunningCount() >= 1) {
            return;
        }
        if (!hasPendingWork()) {
            return;
        }

        if (hasConflicts()) {
            notifyConflicts();
        }
        else if (allComplete()) {
            notifyCompleted();
        }
        else {
            notifyFailed();
        }
    }

    /**
     * Each notify method reads a title and message from config, shows an alert notification and
     * sends a broadcast; listeners match on the fixed event name, so renaming one breaks them.
     */
    private void notifyStarted() {
        String title = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_TITLE);
        String message = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_STARTED);
        AppHelper.showAlertNotification(getApplicationContext(), title, message);
        AppHelper.sendTaskBroadcast(getApplicationContext(), null, "OfflineDataSyncInProgressEvent");
    }
    private void notifyAboutToStart() {
        String title = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_ABOUT_TO_SYNC_COMPLETE_TITLE);
        String message = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_ABOUT_TO_START);
        AppHelper.showAlertNotification(getApplicationContext(), title, message);
        AppHelper.sendTaskBroadcast(getApplicationContext(), null, "OfflineDataSyncAboutToStartEvent");
    }
    private void notifyCompleted() {
        String title = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_COMPLETE_TITLE);
        String message = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_STOPPED);
        AppHelper.showAlertNotification(getApplicationContext(), title, message);
        AppHelper.sendTaskBroadcast(getApplicationContext(), null, "OfflineDataSyncCompleteEvent");
    }
    private void notifyFailed() {
        String title = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_FAILED_TITLE);
        String message = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_FAILED);
        AppHelper.showAlertNotification(getApplicationContext(), title, message);
        AppHelper.sendTaskBroadcast(getApplicationContext(), null, "OfflineDataSyncFailedEvent");
    }
    private void notifyConflicts() {
        String title = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_COMPLETE_WITH_CONFLICTS_TITLE);
        String message = AppHelper.getConfigValue(MessageKey.OFFLINE_DATA_SYNC_STOPPED_WITH_CONFLICTS);
        AppHelper.showAlertNotification(getApplicationContext(), title, message);
        AppHelper.sendTaskBroadcast(getApplicationContext(), null, "OfflineDataSyncCompleteWithConflictsEvent");
    }

    /**
     * Counter changes go through counterLock, so the two jobs cannot lose an update to each other.
     * Each returns the count it left, so only one job sees the first or the last.
     */
    private static int incrementRunning() {
        counterLock.lock();
        try {
            return ++runningCount;
        }
        finally {
            counterLock.unlock();
        }
    }

    private static int decrementRunning() {
        counterLock.lock();
        try {
            return --runningCount;
        }
        finally {
            counterLock.unlock();
        }
    }

    /**
     * Used by notifyFinalState to skip reporting while another job still counts.
     */
    private static int getRunningCount() {
        return runningCount;
    }

}
