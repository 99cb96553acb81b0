package com.garlarex.location.cdpapp;

/**
 * Custom permission names of the application.
 */
public final class Manifest {

    /**
     * Permissions for receiving cloud messages.
     */
    public static final class permission {

        /* Declare the constants */
        public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
