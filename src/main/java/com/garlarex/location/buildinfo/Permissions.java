package com.garlarex.location.buildinfo;

/**
 * Custom permission names of the application.
 */
public final class Permissions {

    /**
     * Permissions for receiving cloud messages.
     */
    public static final class ReceivePermission {

        /* Declare the constants */
        public static final String C2D_MESSAGE = BuildInfo.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
