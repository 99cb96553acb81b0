package com.garlarex.location.mwmapplib.task2;

/**
 * Keys a task list can be ordered by; the direction comes from SortOrder.
 */
public enum TaskSortField {

    DISTANCE,DATE;
}
