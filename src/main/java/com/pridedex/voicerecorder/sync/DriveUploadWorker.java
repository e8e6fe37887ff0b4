/*
 * Runs as WorkManager work that drains the DriveSyncDatabase queue into the user's Drive folder
 * using resumable uploads. The static helpers schedule it as unique work named "sync-drive" that
 * replaces any earlier request, needing an unmetered network when Wi-Fi-only is set, with
 * exponential backoff starting at one minute. doWork prepares Drive and a token, then loops each
 * queued item through uploadItem until it reaches SUCCESS or ERROR, saving progress after each
 * step, and finally deletes completed rows. Any failed item makes the whole run ask for a retry.
 */
package com.pridedex.voicerecorder.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.pridedex.voicerecorder.sync.DriveSyncDatabase.SyncItem;
import com.pridedex.voicerecorder.sync.DriveSyncDatabase.SyncStatus;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.cloud.DriveUploader;
import app.cloud.GoogleDriveManager;

public class DriveUploadWorker extends Worker {

    private Context appContext;
    private DriveSyncDatabase syncDatabase;
    private GoogleDriveManager prefs;
    private DriveUploader uploader;
    private String driveFolderId;

    public DriveUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
        syncDatabase = DriveSyncDatabase.getInstance(context);
        prefs = new GoogleDriveManager(appContext);
    }

    public static void cancelUpload(Context context){
        WorkManager.getInstance(context).cancelUniqueWork("sync-drive");
    }

    /**
     * Moves an item one step forward. WAITING_FOR_SYNC opens a session and becomes FILE_CREATED
     * with its URL. FILE_CREATED or PARTIALLY_UPLOADED uploads one chunk from the stored offset
     * and stores the returned offset, or becomes SUCCESS once the offset is at or past the file
     * length or is negative. SUCCESS and ERROR items come back unchanged.
     */
    private SyncItem uploadItem(SyncItem item) throws IOException {
        File file = new File(item.path);
        long fileToUploadSize = file.length();

        switch (item.status){
            case WAITING_FOR_SYNC:
                String currentSessionUrl = uploader.startResumableUpload(new File(item.path), driveFolderId);
                if (currentSessionUrl != null){
                    item.updateProgress(SyncStatus.FILE_CREATED, null, currentSessionUrl, -1);
                }else throw new IOException("HTTP Response not OK");
                break;
            case FILE_CREATED:
            case PARTIALLY_UPLOADED:
                String uploadSessionUrl = item.sessionUrl;
                long chunkPosition = item.chunkPosition;
                // For a 1000-byte file, an offset of 1000 or more counts as done; an offset of 400
                // uploads from byte 400 onward.
                if (chunkPosition >= fileToUploadSize || chunkPosition < 0) {
                    //File already fully uploaded
                    item.updateProgress(SyncStatus.SUCCESS, null, null, chunkPosition);

                }else{
                    long newStartLoc = uploader.uploadChunk(chunkPosition, uploadSessionUrl, file);
                    item.updateProgress(SyncStatus.PARTIALLY_UPLOADED, null, uploadSessionUrl, newStartLoc);
                }
                break;
        }

        return item;
    }

    //Check if there is a job either running or scheduled
    private static boolean hasScheduledWork(Context context){
        // Blocks until WorkManager answers, so it should not run on the main thread. Any error
        // reads as no work pending.
        Future future = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync-drive");
        boolean hasWork = false;
        try{
            for (WorkInfo info : (List<WorkInfo>) future.get()) {
                // Any state that is not finished (enqueued, running or blocked) counts as pending.
                if (!info.getState().isFinished()) hasWork = true;
            }
        }catch (Exception ignored){}

        return hasWork;
    }

    public static void scheduleUpload(Context context, int interval){
        //Set network
        boolean wifiOnly = GoogleDriveManager.isSyncWifiOnly(context);

        Constraints uploadConstraints = new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED :NetworkType.CONNECTED).build();

        OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(DriveUploadWorker.class)
                .setConstraints(uploadConstraints)
                .setInitialDelay(interval, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();

        // REPLACE cancels any queued or running "sync-drive" work and starts this request in its
        // place, so only one sync runs at a time.
        WorkManager.getInstance(context).beginUniqueWork("sync-drive", ExistingWorkPolicy.REPLACE, uploadRequest)
                .enqueue();
    }

    public static void scheduleUploadNow(Context context){
        scheduleUpload(context, 0);
    }

    /**
     * Does nothing when no sync is pending; otherwise it replaces the pending work with one that
     * starts after 600 seconds.
     */
    public static void rescheduleIfPending(Context context){
        if (hasScheduledWork(context)){
            scheduleUpload(context, 600); //in 10 minutes
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Drive must be prepared before the folder id and the uploader are read from prefs.
        prefs.initDrive();
        driveFolderId = prefs.getFolderId();
        uploader = prefs.getUploader();

        if (!prefs.isAccountLinked()){
            Log.e("DriveUploadWorker", "Drive Sync was disabled.");
            // success rather than retry, so unlinked accounts do not keep the job coming back.
            return ListenableWorker.Result.success();
        }

        //Check if recordings folder exists
        boolean result = true;
        boolean folderExists = prefs.checkFolderExists();

        if (folderExists){
            // Re-read after checkFolderExists so that the uploads use the id as it stands after
            // the check.
            driveFolderId = prefs.getFolderId();
            //Obtain token
            GoogleAccountCredential credential = prefs.createCredential();

            // The queue is read once; items added during this run wait for the next run.
            List<SyncItem> itemList = syncDatabase.getAllItems();
            try {
                uploader.setAccessToken(credential.getToken());
            } catch (Exception io) {
                io.printStackTrace();
                Log.e("DriveUploadWorker", "Failure while trying to obtain service token");
                // Without a token nothing can upload, so the run is retried with backoff.
                return ListenableWorker.Result.retry();
            }

            //New recordings and old interrupted uploads will be listed here
            for (SyncItem item :
                    itemList) {
                Log.d("DriveUploadWorker", "Syncing: " + item.path + " with current status:" + item.status.name());
                SyncStatus newStatus;

                do {
                    try {
                        SyncItem newItem;

                        // A local file that has been deleted is marked SUCCESS so that
                        // removeCompleted drops its row.
                        if (!new File(item.path).exists()){
                            //Local File was deleted, so cancel it
                            item.updateProgress(SyncStatus.SUCCESS, null, null, -1);
                            newItem = item;
                        }else{
                            newItem = uploadItem(item);
                        }

                        //Set new sync state
                        newStatus = newItem.status;

                        // ERROR is never written, so the row keeps its last saved progress and
                        // resumes from there on the next run.
                        if(newStatus != SyncStatus.ERROR) syncDatabase.updateItem(newItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DriveUploadWorker", "Error while trying to upload new file");

                        newStatus = SyncStatus.ERROR;
                        // One failed item ends only that item's loop; the remaining items are
                        // still tried, and the run then asks for a retry.
                        result = false;
                    }
                } while (newStatus != SyncStatus.SUCCESS && newStatus != SyncStatus.ERROR);

            }

            //Remove all completed items.
            syncDatabase.removeCompleted();
        }else{
            // No usable Drive folder, so the whole run is retried with backoff.
            return ListenableWorker.Result.retry();
        }

        Log.d("DriveUploadWorker", "Job finished with result:" + result);
        return result ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
