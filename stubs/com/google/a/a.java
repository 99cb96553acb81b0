package com.google.a;

/**
 * Stand-in for the Google library's general API exception (obfuscated name).
 */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
