package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' status-to-exception mapper interface.
 */
public interface StatusExceptionMapper {
    Exception getException(Status status);
}
