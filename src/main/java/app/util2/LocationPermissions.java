package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks: location, microphone and the legacy storage permission. Each
 * "check" with request set asks for what is missing under the given request code.
 */
public class LocationPermissions {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static boolean granted(Context context, String... permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    private static boolean check(Activity activity, boolean request, int requestCode, String... permissions) {
        if (granted(activity, permissions)) return true;
        if (request) ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    public static boolean checkLocationPermission(Activity activity, boolean request, int requestCode) {
        return check(activity, request, requestCode, LOCATION);
    }

    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return granted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasRecordPermission(Context context) {
        return hasRecordAudioPermission(context);
    }

    /**
     * The storage permission that reaching the old recordings folder needs.
     */
    public static boolean checkPermissions(Activity activity, boolean request, int requestCode) {
        return check(activity, request, requestCode, STORAGE);
    }

    /**
     * The permissions recording needs.
     */
    public static boolean hasPermissions(Activity activity, boolean request, int requestCode) {
        return check(activity, request, requestCode, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isGranted(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
