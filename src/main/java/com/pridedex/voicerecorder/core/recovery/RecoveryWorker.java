/*
 * Repairs a damaged recording file in a background WorkManager job, choosing the repair by file
 * extension. scheduleRecovery enqueues one uniquely named job per file path. doWork fixes a .wav
 * header or repairs a .m4a, updates RecordDatabase, shows a notification on success and logs an
 * analytics event with the outcome. After either a repair or an IOException, the damaged path is
 * passed to markNotRecoverable and the job returns success.
 */
package com.pridedex.voicerecorder.core.recovery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.services.RecordService;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.license.RecordDatabase;

import app.repair.Mp4Repairer;
import app.repair.WavHeaderFixer;

import app.util2.FileNames;

public class RecoveryWorker extends Worker {

  private Context context;

  private String damagedFilePath;

  private WavHeaderFixer wavRecovery;

  /**
   * Set only in the .m4a branch; the catch uses it to discard the repaired output when that branch
   * fails after construction.
   */
  private Mp4Repairer m4aRecovery;

  public RecoveryWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
    this.damagedFilePath = workerParams.getInputData().getString("_DAMAGED_FILE_PATH");
  }

  /**
   * Logs recording_recovered with a success flag and the format, which stays N/A for unsupported
   * extensions.
   */
  private void logRecoveryEvent(boolean successful, String format) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putBoolean("success", successful);
        bundle.putString("format", format);

        mFirebaseAnalytics.logEvent("recording_recovered", bundle);
  }

  public static void scheduleRecovery(Context context, String damagerFilePath) {

    Data inputData = new Data.Builder()
        .putString("_DAMAGED_FILE_PATH", damagerFilePath)
        .build();

    // A unique name per file path with KEEP means a second request for the same path is dropped
    // while one is pending or running. No constraints are set, so the job does not wait for a
    // network.
    String workName = String.format("recovery-%s", damagerFilePath);

    final OneTimeWorkRequest recoveryOp =
        new OneTimeWorkRequest.Builder(RecoveryWorker.class)
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setInputData(inputData)
            .build();

    WorkManager
        .getInstance(context)
        .beginUniqueWork(workName, ExistingWorkPolicy.KEEP,recoveryOp)
        .enqueue();
  }

  private void showRecoveredNotification(String fileName) {
    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(context,
        "Voice_Recorder_finished_channel");
    b.setContentTitle(context.getString(R.string.app_name));

    String notificationText = String.format(context.getString(R.string.notification_file_recovered), fileName);

    b.setContentText(notificationText);
    b.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

    b.setColor(Color.rgb(0x01, 0x85, 0x77));
    b.setSmallIcon(R.drawable.ic_file_restored);
    b.setPriority(Notification.PRIORITY_DEFAULT);
    b.setAutoCancel(true);

    Intent intent = new Intent(context, MainActivity.class);

    // Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with that code,
    // and FLAG_IMMUTABLE prevents the receiver from filling in the intent.
    b.setContentIntent(PendingIntent.getActivity(context,
        2,
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));


    Notification n = b.build();

    // Uses RecordService's notification id, so this replaces any notification currently shown
    // under that id.
    notificationManager.notify(RecordService.noticeNotifId, n);
  }

  @Override
  public ListenableWorker.Result doWork() {

    File file = new File(damagedFilePath);
    File finalFile;
    String fileFormat = "N/A";

    RecordDatabase db = RecordDatabase.getInstance(context.getApplicationContext());

    Log.v("RecoveryWorker", "starting recovery of " + damagedFilePath);

    boolean recovered = false;

    try {
      if (damagedFilePath.endsWith(".wav")) {
        fileFormat = "WAV";

        wavRecovery = new WavHeaderFixer(file);

        finalFile = wavRecovery.fixHeader();

        // update duration in db
        int duration = Utils.getAudioDuration(finalFile);

        // A duration of 0 or less counts as a failed fix and goes to the catch; a positive
        // duration is stored under the original damaged path.
        if(duration > 0)
          db.setDuration(damagedFilePath, duration);
        else
          throw new IOException("Recovery failed - duration must be greater than 0");
      }
      else if (damagedFilePath.endsWith(".m4a")) {
        fileFormat = "M4A";

        m4aRecovery = new Mp4Repairer(file, context);

        finalFile = m4aRecovery.repair();

        // For .m4a the repaired file's path is passed to markNotRecoverable here, in addition to
        // the damaged path below.
        db.markNotRecoverable(finalFile.getAbsolutePath());
      }
      else {
        finalFile = null;
        // Other extensions go straight to the catch with recovered still false.
        throw new IOException("Recovery failed - unsupported file format");
      }
      Log.v("RecoveryWorker", "Successfully recovered: " + finalFile.getAbsolutePath());
      recovered = true;

      // Reached only when a branch completed, so the notification appears only for successful
      // repairs.
      showRecoveredNotification(FileNames.getDisplayName(file.getName()));

    } catch (IOException e) {
      e.printStackTrace();
      if (m4aRecovery != null)
        m4aRecovery.discardRepairedFile();
    }

    // Runs after both the success path and an IOException, so the damaged path is marked whether
    // or not the repair worked.
    db.markNotRecoverable(damagedFilePath);
    logRecoveryEvent(recovered, fileFormat);

    // Returns success whenever control reaches here, so a failed repair is reported through the
    // analytics flag and never triggers a WorkManager retry.
    return ListenableWorker.Result.success();
  }
}
