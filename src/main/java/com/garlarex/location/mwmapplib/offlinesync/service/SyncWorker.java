/*
 * Contract for both sync workers: prepare loads items, run sends them, and the getters report the
 * state of the last run.
 */
package com.garlarex.location.mwmapplib.offlinesync.service;

import com.garlarex.location.mwmapplib.offlinesync.model.SyncOptions;

public interface SyncWorker {
    void prepare(SyncOptions syncOptions);
    boolean hasPending();
    void run(SyncOptions syncOptions);
    boolean isRunning();
    boolean hasConflicts();
    boolean succeeded();
}
