/*
 * Static helpers that format sizes and read the free and total space for a path, in kilobytes. The
 * space readers fall back to the path's parent when the path does not exist yet. A separate helper
 * looks up a second app-specific external files directory.
 */
package app.device;

import android.content.Context;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public abstract class StorageUtils {

    public static String formatSize(long size) {
        // The input is taken as kilobytes; integer division gives whole megabytes, so 2,097,152
        // becomes 2,048 and prints "2 GB", while 500 becomes 0 and prints "0 MB".
        float r = size / 1024;
        DecimalFormat decimalFormat;
        String str;
        if (r > 1024) {
            decimalFormat = new DecimalFormat("###.##");
            str = decimalFormat.format(r / 1024);
            return String.format(Locale.getDefault(), "%s GB", str);
        }
        if (r > 0) {
            decimalFormat = new DecimalFormat("###.#");
            str = decimalFormat.format(r);
            return String.format(Locale.getDefault(), "%s MB", str);
        }
        return "0 MB";
    }

    /**
     * 获取当前Path对应路径磁盘的剩余空间
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // A missing path falls back to its parent if the parent exists; if neither exists, the
            // result is 0.
            if (file.getParentFile() != null && file.getParentFile().exists()) {
                path = file.getParentFile().getAbsolutePath();
            } else {
                path = null;
            }
        }
        if (path == null) {
            return 0;
        } else {
            try {
                StatFs fs = new StatFs(path);
                // Bytes divided by 1024, so the result is in kilobytes, the unit formatSize
                // expects.
                return (fs.getBlockSizeLong() * fs.getAvailableBlocksLong()) / 1024;
            } catch (Exception e) {
                return 0;
            }
        }

    }


    public static File getSecondaryExternalDir(Context context) {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary storage's directory; index 1 exists only when secondary storage
        // is present.
        if(files.length > 1){
            return files[1];
        }else{
            return null;
        }
    }

    /**
     * 获取当前Path对应路径磁盘的总空间
     */

    public static long getTotalSpace(String path) {
        File file = new File(path);
        if (!file.exists()) {
            if (file.getParentFile() != null && file.getParentFile().exists()) {
                path = file.getParentFile().getAbsolutePath();
            } else {
                path = null;
            }
        }
        if (path == null) {
            return 0;
        } else {
            try {
                StatFs fs = new StatFs(path);
                // Also in kilobytes; any StatFs failure yields 0.
                return fs.getTotalBytes() / 1024;
            } catch (Exception e) {
                return 0;
            }
        }
    }

}
