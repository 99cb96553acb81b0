/*
 * Statuses the task worker records in the store for tasks that failed to sync.
 */
package com.garlarex.location.mwmapplib.offlinesync.model;

public enum ItemStatus {
    PENDING,
    CONFLICT_WITH_SERVER,
    ATTACHMENT_UPLOAD_FAILED
}
