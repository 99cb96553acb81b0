/*
 * Two sort directions, ascending and descending.
 */
package com.garlarex.location.mwmapplib.tasks.model;

public enum SortOrder {

    ASC, DESC;
}
