package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
