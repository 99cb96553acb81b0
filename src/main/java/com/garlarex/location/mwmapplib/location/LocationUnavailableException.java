package com.garlarex.location.mwmapplib.location;

/**
 * Thrown when no usable GPS or network fix can be had.
 */
public class LocationUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocationUnavailableException(String message) {
		super(message);
	}
}
