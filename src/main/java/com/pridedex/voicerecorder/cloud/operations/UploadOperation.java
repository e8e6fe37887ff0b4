/*
 * Uploads local recordings to cloud storage as WorkManager jobs and clears the remote uploading
 * flag when done. scheduleUpload appends every request to one unique work chain, so uploads run
 * one after another. doWork maps the uuid to a local file through RecordDatabase and starts or
 * resumes a storage upload. handleUploadProgress records the upload session URI from progress
 * snapshots. doWork then blocks until the transfer ends and calls markNotUploading on success, and
 * countRunning inspects that single chain.
 */
package com.pridedex.voicerecorder.cloud.operations;

import android.content.Context;
import android.net.Uri;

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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import app.cloud.AuthSession;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.license.AppPreferences;
import app.license.RecordDatabase;

public class UploadOperation extends Worker {

    private final String uuid;
    private Context context;

    /**
     * Set once the session URI has been written, so later snapshots of the same run skip the
     * write; each worker instance starts with false.
     */
    private boolean urlSaved = false;

    public UploadOperation(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.uuid = workerParams.getInputData().getString("_RECORDING_UUID");
    }

    /**
     * Called for each progress snapshot of the upload task; setRecordFile runs at most once per
     * worker, on the first snapshot that carries a session URI.
     */
    private void handleUploadProgress(AuthSession authSession, UploadTask.TaskSnapshot snapshot) {
        // save url to db once its available
        if(!urlSaved) {
            Uri downloadURL = snapshot.getUploadSessionUri();
            if(downloadURL != null) {
                urlSaved = true;
                authSession.recordStore.setRecordFile(uuid, downloadURL.toString());
            }
        }

        long transferred = snapshot.getBytesTransferred();
        long  total = snapshot.getTotalByteCount();
    }

    public static int countRunning(Context context) {
        int running = 0;
        // All uploads share the unique name remote-upload, so this counts the pending and active
        // members of that one chain; any error yields 0.
        Future<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosForUniqueWork("remote-upload");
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

    /**
     * Each call appends to the remote-upload chain. APPEND_OR_REPLACE starts a fresh chain if the
     * existing one had failed or been cancelled, so one failed upload does not block later ones.
     */
    public static void scheduleUpload(Context context, String uuid) {

        Data inputData = new Data.Builder()
                .putString("_RECORDING_UUID", uuid)
                .build();

        boolean wifiRequired = new AppPreferences(context).isSyncOnlyOverWifi();

        final OneTimeWorkRequest uploadOp =
                new OneTimeWorkRequest.Builder(UploadOperation.class)
                        .setInitialDelay(0, TimeUnit.SECONDS)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(wifiRequired ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                                .build())
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3, TimeUnit.MINUTES)
                        .setInputData(inputData)
                        .build();

        WorkManager
                .getInstance(context)
                .beginUniqueWork("remote-upload", ExistingWorkPolicy.APPEND_OR_REPLACE,uploadOp)
                .enqueue();

    }

    /**
     * Waits at most 2000 ms for the isUploading write. A timeout is only logged, while an
     * interruption or execution error propagates to doWork, which then reports failure.
     */
    private void markNotUploading(DatabaseReference recordingReference) throws InterruptedException, ExecutionException {
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("isUploading", Boolean.FALSE);
            try {
                Tasks.await(recordingReference.updateChildren(childUpdates), 2000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
    }

    @Override
    public ListenableWorker.Result doWork() {

        try {

            RecordDatabase db = RecordDatabase.getInstance(context.getApplicationContext());

            AuthSession session = AuthSession.getInstance(context.getApplicationContext());

            if (session == null) {
                return ListenableWorker.Result.success();
            }

            // The database node and the storage object are both keyed by the uuid, and the object
            // is named uuid.bin, the same name DownloadOperation fetches.
            DatabaseReference recordingReference = session.database.child(uuid);
            StorageReference storageRef = session.storage.child(uuid + ".bin");

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("audio/mp4")
                    .build();

            // get file path locally
            String path = db.getPathByCloudUuid(uuid);

            // missing file
            if(path == null) {
                // With no local path for this uuid, deleteDeletedByUuid is called and the job ends
                // as success, so it is never retried.
                db.deleteDeletedByUuid(uuid);
                return ListenableWorker.Result.success();
            }

            File file = new File(path);
            // A path whose file no longer exists is also treated as done.
            if (!file.exists()) {
                return ListenableWorker.Result.success();
            }

            // check for previous upload task
            String uploadSession = db.getUploadSession(uuid);
            StorageTask<UploadTask.TaskSnapshot> task;
            // A null or empty stored session starts a new upload; otherwise putFile is given the
            // parsed session URI to continue that upload.
            if(uploadSession != null && !uploadSession.isEmpty()) {
                // resume
                task = storageRef.putFile(Uri.fromFile(file), metadata, Uri.parse(uploadSession));
            } else {
                task = storageRef.putFile(Uri.fromFile(file), metadata);
            }

            // Save the upload session url as soon as it is known
            task.addOnProgressListener(snapshot -> {
                handleUploadProgress(session, (UploadTask.TaskSnapshot) snapshot);
            });


            try {
                // Blocks until the transfer ends; an ExecutionException from a failed upload is
                // only logged, so isSuccessful decides the result.
                Tasks.await(task);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if (task.isSuccessful()) {
                // if file was uploaded successfully
                //  reset "isUploading" in database
                markNotUploading(recordingReference);
            }

            // A failed upload returns retry, so WorkManager runs it again after the backoff;
            // exceptions, including those from markNotUploading, end as failure without retry.
            return task.isSuccessful() ? ListenableWorker.Result.success(): ListenableWorker.Result.retry();

        } catch (Exception ex) {

            ex.printStackTrace();
            return ListenableWorker.Result.failure();
        }
    }
}
