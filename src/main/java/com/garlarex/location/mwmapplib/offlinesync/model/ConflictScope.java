/*
 * Scopes that decide which offline tasks the task worker loads for a sync.
 */
package com.garlarex.location.mwmapplib.offlinesync.model;

public enum ConflictScope
{
    ALL,
    CONFLICTED,
    INDIVIDUAL_CONFLICTED
}
