package jp.zalrevan.alarmclock.tokiko.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the app's dangerous permissions.
 */
public class PermissionUtil {
    /** Request code of the storage read request. No caller answers it; the user taps again. */
    private static final int REQUEST_CODE_STORAGE_READ = 1;
    /** Request code of the storage write request, answered by SettingsActivity. */
    public static final int REQUEST_CODE_STORAGE_WRITE = 2;
    /** Request code of the request for all missing permissions, answered by TokikoActivity. */
    public static final int REQUEST_CODE_ALL = 3;

    /** The dangerous permissions the app uses, asked for together on the first start. */
    private static final String[] NEED_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Tells whether the phone state may be read.
     *
     * @param context context
     * @return true when READ_PHONE_STATE is granted
     */
    public static boolean hasPermissionReadPhoneState(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Tells whether external storage may be read.
     *
     * @param context context
     * @return true when READ_EXTERNAL_STORAGE is granted
     */
    public static boolean hasPermissionReadExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Tells whether external storage may be written.
     *
     * @param context context
     * @return true when WRITE_EXTERNAL_STORAGE is granted
     */
    public static boolean hasPermissionWriteExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with request code 1 when it is not granted.
     *
     * @param activity the activity that receives the result
     */
    public static void requestStorageReadPermissionIfNeed(Activity activity) {
        if (!hasPermissionReadExternalStorage(activity)) {
            activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    REQUEST_CODE_STORAGE_READ);
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 2 when it is not granted.
     *
     * @param activity the activity that receives the result
     */
    public static void requestStorageWritePermissionIfNeed(Activity activity) {
        if (!hasPermissionWriteExternalStorage(activity)) {
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_CODE_STORAGE_WRITE);
        }
    }

    /**
     * Asks in one request, with request code 3, for those of the app's dangerous permissions
     * that are not granted yet.
     *
     * @param activity the activity that receives the result
     * @return true when a request was made, false when everything was already granted
     */
    public static boolean requestNeedAllPermissionsIfNeed(Activity activity) {
        List<String> missing = new ArrayList<String>();
        for (String permission : NEED_PERMISSIONS) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE_ALL);
        return true;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
