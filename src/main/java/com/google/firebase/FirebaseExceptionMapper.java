/*
 * Turns a Play services Status into the exception Firebase callers receive. Status code 8 becomes
 * a FirebaseException, and every other code becomes a FirebaseApiNotAvailableException; both carry
 * the status message.
 */
package com.google.firebase;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

public class FirebaseExceptionMapper implements StatusExceptionMapper {

    @Override
    public Exception getException(Status status) {

        if (status.getStatusCode() == 8) {
            return new FirebaseException(status.getStatusMessage());
        } else {
            return new FirebaseApiNotAvailableException(status.getStatusMessage());
        }

    }
}
