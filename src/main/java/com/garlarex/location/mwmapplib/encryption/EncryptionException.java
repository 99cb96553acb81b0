/*
 * Checked exception that carries only a message string.
 */
package com.garlarex.location.mwmapplib.encryption;

public class EncryptionException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

}
