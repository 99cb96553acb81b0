package com.garlarex.location.cdpapp;

/**
 * Build-time constants of the application.
 */
public final class BuildConfig {

    /* Declare the constants */
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garlarex.location.cdpapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.4.r3";
}
