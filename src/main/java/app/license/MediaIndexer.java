/*
 * Brings the platform media index in line with a recording path after the file changes. Every
 * exception inside is caught and dropped, so callers get no signal of failure.
 */
package app.license;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

import app.util2.LocationPermissions;

public class MediaIndexer {
    private Context context;

    public MediaIndexer(Context context) {
        this.context = context;
    }

    public void scanMediaFile(String path) {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            // Below API 29, when LocationPermissions.isGranted returns false, a scan broadcast is
            // sent for the file. In every other case the audio row whose _data equals the path is
            // deleted instead.
            if (sdkInt < 29 && !LocationPermissions.isGranted(context)) {
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(path))));
            }
            else {
                ContentResolver contentResolver = context.getContentResolver();
                // From API 29 the external volume is addressed by name. Older levels use the fixed
                // external audio URI.
                Uri contentUri = sdkInt >= 29 ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                contentResolver.delete(contentUri, "_data = ?", new String[]{path});
            }
        }
        catch (Exception e) {
        }
    }
}
