/*
 * Enumerates two unit systems, metric and imperial, as plain constants.
 */
package com.garlarex.location.mwmapplib.util;

public enum MeasurementUnit {
	METRIC, IMPERIAL
}
