package android.support.v4.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Stand-in for the support library's LocalBroadcastManager (obfuscated name). It hands on to the
 * real android.support.v4.content.LocalBroadcastManager, so both names reach the same receivers.
 */
public class t {
    private final LocalBroadcastManager manager;

    private t(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance */
    public static t a(Context context) {
        return new t(LocalBroadcastManager.getInstance(context));
    }

    /** registerReceiver */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** sendBroadcast */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
