/*
 * Downloads one cloud recording per WorkManager job into the local recordings folder and registers
 * it in the record store. scheduleDownload queues a uniquely named request carrying the recording
 * uuid. WorkManager then builds a DownloadOperation, whose constructor reads that uuid, and calls
 * doWork on a background thread. doWork looks up the remote entry through AuthSession, fetches the
 * stored object into a cache file, moves it into place and saves a Record built from the remote
 * fields. countRunning counts queued or active jobs by their shared tag.
 */
package com.pridedex.voicerecorder.cloud.operations;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import app.cloud.AuthSession;
import app.cloud.RecordEdit;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.license.AppPreferences;

public class DownloadOperation extends Worker {

    /**
     * Recording uuid from the input data; it keys the session lookup, the storage object name and
     * the cache file prefix.
     */
    private final String uuid;
    private Context context;

    public DownloadOperation(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.uuid = workerParams.getInputData().getString("_RECORDING_UUID");
    }

    /**
     * Counts jobs tagged remote-download that are running, enqueued or blocked; a tag is used
     * because each download has its own unique work name. It blocks the calling thread until
     * WorkManager answers, and any error during the query yields 0 rather than an exception.
     */
    public static int countRunning(Context context) {
        int running = 0;
        Future<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosByTag("remote-download");
        try {
            List<WorkInfo> workStatusList = statuses.get();
            for (WorkInfo workStatus : workStatusList) {
                WorkInfo.State workInfo = workStatus.getState();
                if (workInfo == WorkInfo.State.RUNNING || workInfo == WorkInfo.State.ENQUEUED
                        || workInfo == WorkInfo.State.BLOCKED) {
                    running++;
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        return running;
    }

    public static void scheduleDownload(Context context, RecordEdit recordEdit) {

        Data inputData = new Data.Builder()
                .putString("_RECORDING_UUID", recordEdit.uuid)
                .build();

        // With the KEEP policy below, scheduling the same uuid again while its job is still
        // pending or running leaves the existing job in place and drops the new request.
        String workName = String.format("remote-download-%s", recordEdit.uuid);

        boolean wifiRequired = new AppPreferences(context).isSyncOnlyOverWifi();

        // The network constraint follows the sync-over-wifi preference: UNMETERED when it is set,
        // otherwise any connection. Jobs that return retry wait with exponential backoff starting
        // at 3 minutes, so 3, then 6, then 12 minutes and so on.
        final OneTimeWorkRequest uploadOp =
                new OneTimeWorkRequest.Builder(DownloadOperation.class)
                        .setInitialDelay(0, TimeUnit.SECONDS)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(wifiRequired ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                                .build())
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3, TimeUnit.MINUTES)
                        .setInputData(inputData)
                        .addTag("remote-download")
                        .build();

        String message = "Scheduled download recording:" + recordEdit.uuid;

        WorkManager
                .getInstance(context)
                .beginUniqueWork(workName, ExistingWorkPolicy.KEEP, uploadOp)
                .enqueue();

    }

    /**
     * Both paths are resolved canonically, so .. segments cannot escape the folder: for folder /r,
     * a fileName of ../x.m4a resolves to /x.m4a and is rejected. The trailing separator stops a
     * sibling such as /r2/x.m4a from matching the prefix /r.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public ListenableWorker.Result doWork() {

        try {

            AuthSession session = AuthSession.getInstance(context.getApplicationContext());

            // With no session there is nothing to download for, and success ends the job without
            // retries.
            if (session == null) {
                return ListenableWorker.Result.success();
            }

            RecordEdit recordEdit = session.getRecordEdit(uuid);

            // An unknown uuid returns failure, so WorkManager does not retry it.
            if (recordEdit == null) {
                Log.w("DownloadOperation", "Unable to download file - remote recordings is null");
                return ListenableWorker.Result.failure();
            }

            // Remote entries that are deleted, trashed or still uploading are treated as done, not
            // retried.
            if (recordEdit.deleted ||
                recordEdit.trashed  ||
                recordEdit.uploading) {
                return ListenableWorker.Result.success();
            }

            StorageReference storageRef = session.storage.child(uuid + ".bin");
            // createTempFile adds a random part to the name and creates the file on disk, so the
            // file is removed before the download writes it; if removal fails the job fails.
            File localCacheFile = File.createTempFile(uuid, ".bin", context.getExternalCacheDir());

            if(localCacheFile.exists()) {
                if (!localCacheFile.delete()) {
                    return ListenableWorker.Result.failure();
                }
            }

            File recordingsFolder = Utils.getRecordingsFolder(context, false);
            File destFile = new File(
                    recordingsFolder.getAbsolutePath() + "/" + recordEdit.fileName);

            // The remote fileName is appended to the recordings path, so an entry whose name
            // resolves outside the folder is dropped as success and never retried.
            if (!isInsideFolder(recordingsFolder, destFile)) {
                Log.w("DownloadOperation", "Unable to download file - the file name points outside the recordings folder.");
                return ListenableWorker.Result.success();
            }

            // An existing local file with that name is never overwritten.
            if(destFile.exists()) {
                Log.w("DownloadOperation", "Unable to download file - a file with the same name currently exists.");
                return ListenableWorker.Result.success();
            }

            StorageTask<FileDownloadTask.TaskSnapshot> task = storageRef.getFile(localCacheFile);

            // Blocks this worker thread until the transfer ends. A failed task makes Tasks.await
            // throw; that is caught here so the task's result below decides success or retry.
            try {
                Tasks.await(task);
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }

            // The check is repeated after the blocking download, since a file with that name may
            // have appeared meanwhile; in that case the downloaded copy is discarded.
            if(destFile.exists()) {
                Log.w("DownloadOperation", "Unable to download file - a file with the same name currently exists.");
                localCacheFile.delete();
                return ListenableWorker.Result.success();
            }

            if (task.isSuccessful()) {
                // renameTo returns false rather than throwing, and that case ends the job as
                // failure without retry.
                if (!localCacheFile.renameTo(destFile)) {
                    return ListenableWorker.Result.failure();
                }

                Record record = new Record(destFile.getAbsolutePath(), uuid);

                // Duration arrives in seconds, and the long multiplication gives milliseconds
                // without int overflow: 90 becomes 90000.
                record.setDuration(recordEdit.durationSeconds * 1000L);
                record.summary = uuid;
                record.timestamp = recordEdit.timestamp;
                record.note = recordEdit.category;
                record.bookmarks = Bookmark.deserialize(recordEdit.bookmarks);
                record.transcript = recordEdit.description;

                String message = "DOWNLOADING COMPLETED, ADDING TO DB: " + uuid;

                // Saves the record, then asks the store to load its records again.
                session.recordStore.saveRecord(record);
                session.recordStore.loadRecords(null, true);

            } else {
                // A failed transfer leaves no partial cache file behind.
                if(localCacheFile.exists())
                    localCacheFile.delete();
            }

            // A failed transfer returns retry, so WorkManager runs the job again after the
            // backoff; exceptions caught below end with failure instead.
            return task.isSuccessful() ? ListenableWorker.Result.success(): ListenableWorker.Result.retry();

        } catch (Exception ex) {

            ex.printStackTrace();

            return ListenableWorker.Result.failure();
        }
    }
}
