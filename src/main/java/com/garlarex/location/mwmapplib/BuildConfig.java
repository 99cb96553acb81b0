package com.garlarex.location.mwmapplib;

/**
 * Build-time constants of the library.
 */
public final class BuildConfig {

    /* Declare the constants */
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.garlarex.location.mwmapplib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.4.r3";
}
