package com.google.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzabk;

public class c implements zzabk {

    @Override
    public Exception zzz(Status status) {

        if (status.getStatusCode() == 8) {
            return new b(status.zzuU());
        } else {
            return new a(status.zzuU());
        }

    }
}
