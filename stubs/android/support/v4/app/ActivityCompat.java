/*
 * Stand-in for the support-v4 library's ActivityCompat, which no registry here serves: the two
 * calls DebugActivity makes, handed on to the platform's own Activity methods.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Calls the API 23 method directly; ActivityCompat also works on older platforms.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
