/*
 * Two keys for ordering tasks: distance and date.
 */
package com.garlarex.location.mwmapplib.tasks.model;

public enum TaskSortField {

    DISTANCE,DATE;
}
