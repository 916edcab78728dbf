/*
 * Stand-in for the support-v4 library's ContextCompat, which no registry here serves: the one
 * call DebugActivity makes, handed on to the platform's own Context method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Calls the API 23 method directly; ContextCompat also works on older platforms.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
