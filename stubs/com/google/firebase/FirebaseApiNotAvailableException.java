package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseApiNotAvailableException: a requested API is not available.
 */
public class FirebaseApiNotAvailableException extends FirebaseException {
    public FirebaseApiNotAvailableException(String message) {
        super(message);
    }
}
