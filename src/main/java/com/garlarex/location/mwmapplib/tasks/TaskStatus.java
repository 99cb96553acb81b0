/*
 * Two task states, EXPIRED and INPROGRESS, with no extra behavior.
 */
package com.garlarex.location.mwmapplib.tasks;

public enum TaskStatus {

	EXPIRED,
	INPROGRESS
}
