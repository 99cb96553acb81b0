package android.support.v4.c;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat (obfuscated name).
 */
public class d {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
