package com.google.a;

/**
 * Stand-in for the Google library's network exception (obfuscated name), status code 8.
 */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
