/*
 * Declares an empty public class with no fields or methods.
 */
package com.garlarex.location.mwmapplib.offlinesync.placeholders;

public class SyncMarkerB {
}
