/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.garlarex.location.mwmapplib.task;

public class AppException extends Exception {

    private static final long serialVersionUID = 8270372758605388514L;
    public AppException(){

    }
}
