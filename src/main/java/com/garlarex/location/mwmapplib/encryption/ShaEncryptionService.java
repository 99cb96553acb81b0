/*
 * Hashes a string's default-charset bytes with SHA-512 and returns 128 lowercase hex characters,
 * or null if the algorithm is unavailable.
 */
package com.garlarex.location.mwmapplib.encryption;

import com.garlarex.location.mwmapplib.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaEncryptionService {
	
	private static final String TAG = "SHAEncryptionService";
	
	public static String hash(String password) {
		String encryptedPassword = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			messageDigest.update(password.getBytes());
			byte messageDigestBytes[] = messageDigest.digest();
			StringBuilder stringBuffer = new StringBuilder();
			for (int i=0; i < messageDigestBytes.length; i++) {
				// Adding 0x100 forces three hex digits, and substring drops the leading 1. For
				// example, byte 0x0a gives "10a", which becomes "0a".
				stringBuffer.append(Integer.toString((messageDigestBytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			encryptedPassword = stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.error("{} Error Encrypting data. Cause {} ", TAG, e.getMessage());
		}
		return encryptedPassword;
	}
}
