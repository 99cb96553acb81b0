/*
 * Kinds of sync worker the factory can build.
 */
package com.garlarex.location.mwmapplib.offlinesync.model;

public enum TaskType
{
    TASK_UPDATE,
    TASK_COMMENT_UPDATE
}
