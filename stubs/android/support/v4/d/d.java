package android.support.v4.d;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat (obfuscated name).
 */
public class d {

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** getColor */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
