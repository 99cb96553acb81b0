package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseException, the base of its exceptions.
 */
public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
