/*
 * Checks, requests and reads back the app's storage permission, with every entry point driven by
 * the one STORAGE_PERMISSIONS array. Because of that, the check, the request and the result
 * parsing all cover the same list. A caller checks hasStoragePermission and calls
 * requestStoragePermission when it is false. It then passes the grantResults from the activity's
 * permission callback to wasStorageGranted.
 */
package io.dordavan.com.coloringbook.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static boolean hasStoragePermission(Context context) {
        return hasAllPermissions(context, STORAGE_PERMISSIONS);
    }

    public static void requestStoragePermission(Activity activity) {
        // The request code is fixed at 1 and comes back in the activity's permission callback.
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 1);
    }

    public static boolean wasStorageGranted(int[] grantResults) {
        return wasGranted(STORAGE_PERMISSIONS, grantResults);
    }

    private static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results must line up one-to-one with the permissions. An empty results array, which Android
     * delivers when the request is interrupted, fails the length check for a non-empty list.
     */
    public static boolean wasGranted(String[] permissions, int[] results) {
        //Make sure the results are for the given permission
        if (permissions.length != results.length) {
            return false;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
