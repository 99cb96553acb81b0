package com.garlarex.location.mwmapplib.task2;

/**
 * Ascending or descending direction, applied to a TaskSortField key.
 */
public enum SortOrder {

    ASC, DESC;
}
