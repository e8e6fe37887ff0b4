/*
 * Estimates how many seconds of recording remain, from free space on external storage and the
 * growth of a watched file. estimateRemainingTime takes the file's bytes per unit of duration as
 * the rate and returns the smaller of two limits: free space, or room left below a fixed maximum
 * file length. It caches the last free-block count and file length with the times they changed, so
 * between changes the estimate counts down by elapsed seconds. reset clears the sample times, the
 * rate and the file, and status records which limit applied.
 */
package app.device;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageMonitor {
    private int status = 0;

    private final long maxSize = 4273492459L; // upper bound for the watched file's length

    public File watchedFile;//设定监控的文件

    private long lastAvailableBlocks; //上一次的存储空间

    private long lastSampleTime;

    private long lastEstimateTime;
    private int bytesPerUnit = 0;
    private long lastFileLength;

    private File storageDir = Environment.getExternalStorageDirectory();

    public StorageMonitor() {
        reset();
    }

    public int getStatus() {
        return status;
    }

    public static boolean hasEnoughSpace(String path){
        File file = new File(path);
        File externalRoot = Environment.getExternalStorageDirectory();
        try {

            StatFs fs = new StatFs(externalRoot.getAbsolutePath());
            // Keeps 64 blocks in reserve, clamped at zero; the check passes only if the remaining
            // bytes exceed the file's length plus 6 MB (6,291,456 bytes).
            long mAvaliableBlocks = fs.getAvailableBlocks() - 64;
            if (mAvaliableBlocks < 0) mAvaliableBlocks = 0;
            return mAvaliableBlocks * fs.getBlockSize() > file.length() + (1024 * 1024 * 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A StatFs failure is printed and then treated as enough space.
        return true;
    }

    public boolean hasFreeSpace() {
        try {

            StatFs fs = new StatFs(storageDir.getAbsolutePath());

            long mAvaliableBlocks = fs.getAvailableBlocks() - 64;
            if (mAvaliableBlocks < 0) mAvaliableBlocks = 0;
            return mAvaliableBlocks * fs.getBlockSize() > (1024 * 1024 * 6);
        } catch (Exception e) {
            // Here a failure counts as no free space, the opposite of hasEnoughSpace.
            return false;
        }
    }

    public void reset() {
        status = 0;
        lastSampleTime = -1;

        lastEstimateTime = -1;
        bytesPerUnit = 0;

        watchedFile = null;
    }

    public void setFile(String file) {
        if (file == null || file.isEmpty()) return;
        this.watchedFile = new File(file);
    }

    /**
     * @param duration 录制时长
     * @return 剩余录制时长
     */
    public long estimateRemainingTime(long duration) {
        // Without a file there is no rate, so the result is effectively unlimited.
        if (watchedFile == null) return Integer.MAX_VALUE;

        long now = System.currentTimeMillis();
        long fileLength = watchedFile.length();

        //首次，或者文件长度有变化
        if (lastEstimateTime == -1 || fileLength != lastFileLength || bytesPerUnit == 0) {
            lastEstimateTime = now;
            lastFileLength = fileLength;

            if (duration > 0) {
                // Integer division: a 3,000,000-byte file after a duration of 100 gives 30,000 per
                // unit, while a file shorter in bytes than the duration gives 0, which returns
                // Integer.MAX_VALUE just below.
                bytesPerUnit = (int) (fileLength / duration);
            }

        }
        if (bytesPerUnit == 0) {
            return Integer.MAX_VALUE;
        }

        try {
            StatFs fs = new StatFs(storageDir.getAbsolutePath());
            long mAvaliableBlocks = fs.getAvailableBlocks() - 64;
            long blockSize = fs.getBlockSize();


            if (mAvaliableBlocks < 0) mAvaliableBlocks = 0;

            // The sample time moves only when the block count changes, so the seconds since then
            // are subtracted as assumed consumption.
            if (lastSampleTime == -1 || mAvaliableBlocks != lastAvailableBlocks) {

                lastSampleTime = now;
                lastAvailableBlocks = mAvaliableBlocks;
            }

            // Example: 1,000 blocks of 4,096 bytes at 30,000 bytes per unit gives 136, minus the
            // whole seconds since the sample.
            long remainingWriteableTime1 = (lastAvailableBlocks * blockSize / bytesPerUnit) - ((now - lastSampleTime) / 1000);

            // Room below maxSize in units, minus the seconds since the length last changed, minus
            // one.
            long remainingWriteableTime2 = ((maxSize - fileLength) / bytesPerUnit) - ((now - lastEstimateTime) / 1000) - 1;

            // Status 2 means free space is the tighter limit and 1 means the size cap is; a tie
            // gives 1.
            status = remainingWriteableTime1 < remainingWriteableTime2 ? 2 : 1;
            return Math.min(remainingWriteableTime1, remainingWriteableTime2);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }


}
