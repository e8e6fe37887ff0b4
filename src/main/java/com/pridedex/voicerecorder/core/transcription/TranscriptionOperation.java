/*
 * Runs one speech-to-text job as a WorkManager background task: it loads a Whisper model,
 * resamples the recording to 16 kHz, transcribes the samples and stores the resulting segments
 * under the recording's UUID. Work is queued through enqueue, which packs the audio path, UUID and
 * model path into input data that the constructor reads back. doWork reports progress both as
 * worker progress data and as an ongoing foreground notification, and it shows a separate error
 * notification on failure. Cancellation travels through one static flag shared by every instance,
 * set by requestCancel or onStopped and polled by the Whisper listener.
 */
package com.pridedex.voicerecorder.core.transcription;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.smartmobitools.transclib.TranscriptionSegment;
import com.smartmobitools.transclib.WhisperContext;
import com.smartmobitools.transclib.WhisperListener;
import com.smartmobitools.transclib.WhisperLoader;
import com.smartmobitools.voicerecorder.core.AudioUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import helpers.AppProcessHelper;
import processing.AudioSampleReader;

import app.license.TranscriptionStore;

import app.util2.FileNames;

public class TranscriptionOperation extends Worker {

  final String audioPath;
  final String audioUuid;
  final String modelPath;
  WhisperLoader whisperLoader;
  /**
   * Target rate passed to resampleAudio; the samples fed to Whisper come from the file resampled
   * to this rate.
   */
  final private int SAMPLE_RATE = 16000;

  private Context appContext;
  AssetManager assets;
  WhisperContext whisperContext;

  public static int PROGRESS_NOTIFICATION_ID = 2001;
  public static int ERROR_NOTIFICATION_ID = 2002;
  private NotificationManager notificationManager;
  String audioName;
  /**
   * Static, so requestCancel can reach a running worker without a reference to it; every instance
   * reads and writes the same flag.
   */
  private static AtomicBoolean cancelRequested = new AtomicBoolean(false);

  /**
   * Reads the three input keys that enqueue writes; a missing key leaves that field null rather
   * than failing here. Any exception during setup is rethrown as a RuntimeException.
   */
  public TranscriptionOperation(Context appContext, WorkerParameters workerParams) {
    super(appContext, workerParams);
    try {
      audioPath = workerParams.getInputData().getString("_AUDIO_PATH");
      audioUuid = workerParams.getInputData().getString("_AUDIO_UUID");
      modelPath = workerParams.getInputData().getString("_MODEL_PATH");
      this.appContext = appContext.getApplicationContext();
      this.assets = appContext.getAssets();
      whisperLoader = new WhisperLoader();
      // Clears any cancellation left over from an earlier run, so a new worker does not stop as
      // soon as it starts.
      cancelRequested.set(false);
      notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      setProgressAsync(new Data.Builder().putInt("_PROGRESS",0).build());
    } catch (Exception e) {
      throw new RuntimeException("Failed to init transcription operation");
    }
  }

  public static Operation enqueue(Context context, String audioPath, String audioUuid, String whisperModelPath) {

    Data inputData = new Data.Builder()
            .putString("_AUDIO_PATH", audioPath)
            .putString("_AUDIO_UUID", audioUuid)
            .putString("_MODEL_PATH", whisperModelPath)
            .build();

    OneTimeWorkRequest transcriptionTask = new OneTimeWorkRequest.Builder(TranscriptionOperation.class)
                    .setInitialDelay(0, TimeUnit.SECONDS)
                    .setInputData(inputData)
                    .addTag("transcribe")
                    .build();


    // With the fixed unique name and KEEP, a request made while another transcription is still
    // queued or running is dropped, so at most one job runs at a time.
    Operation status  = WorkManager.getInstance(context)
            .enqueueUniqueWork("transcribe-work", ExistingWorkPolicy.KEEP, transcriptionTask);
    return status;
  }

  @Override
  public Result doWork() {

    // Set to false only when the run finishes after a cancel request; any failure returns from a
    // catch block instead.
    boolean success = true;
    File tempAudioFile = null;
    try {
      // Models whose path contains "_en" are forced to English; any other model detects the
      // language itself.
      String language="auto";
      if (modelPath.contains("_en")){
        language = "en";
      }
      File modelFile = new File(modelPath);

      if (!modelFile.exists()){
        throw new IllegalStateException("Model Path is not exist??"+modelPath);
      }
      audioName = FileNames.toDisplayName(new File(audioPath).getName());
      // Progress rises in fixed steps (1 before model load, 7 after it, 10 once the samples are
      // read), and then the listener maps transcription progress into the range above 10.
      int percentComplete = 1;
      setProgressAsync(buildProgressData(percentComplete));
      setForegroundAsync(buildForegroundInfo(percentComplete));
      loadModel(modelPath);
      percentComplete = 7;
      setProgressAsync(buildProgressData(percentComplete));
      setForegroundAsync(buildForegroundInfo(percentComplete));
      // The caller owns this temporary file and deletes it at the end of the try block or in the
      // catch blocks.
      tempAudioFile = prepareResampledAudio();
      AudioSampleReader audioLoader = new AudioSampleReader(tempAudioFile);
      float[] audioData = audioLoader.readSamples();
      percentComplete = 10;
      setProgressAsync(buildProgressData(percentComplete));
      setForegroundAsync(buildForegroundInfo(percentComplete));

      if (audioData != null && audioData.length > 0) {

        // Each listener callback returns the shared cancel flag, so a cancel stops Whisper at its
        // next progress report or interrupt check.
        List<TranscriptionSegment> segments = whisperContext.transcribeData(audioData, language, new WhisperListener() {
          @Override
          public boolean shouldInterrupt(int progress) {
            // Linear map from the callback value, truncated and capped at 100; for example, 50
            // gives 50 * 0.09 + 10 = 14.5, which becomes 14.
            int percentComplete = java.lang.Math.min(100, (int) (progress * 0.09f + 10));
            setProgressAsync(progressDataOf(TranscriptionOperation.this, percentComplete));
            setForegroundAsync(foregroundInfoOf(TranscriptionOperation.this,percentComplete));
            return TranscriptionOperation.getCancelRequested().get(); // true interrupts the transcription
          }

          @Override
          public boolean shouldInterrupt() {
            return TranscriptionOperation.getCancelRequested().get(); // true interrupts the transcription
          }
        });
        // A cancel can arrive after Whisper returns, so the flag is checked again, and the
        // segments are thrown away instead of being saved.
        if (!cancelRequested.get()){
          AppProcessHelper.preprocessSegments(segments);
          AppProcessHelper.postprocessSegments(segments);
          TranscriptionStore.getInstance(appContext.getApplicationContext()).saveTranscription(audioUuid, segments);
          FirebaseAnalytics.getInstance(appContext).logEvent("transcription_success", null);
          success = true;
        }else{
          success = false;
        }

      }else{
        throw new IOException("Failed to load audio samples");
      }
      whisperContext.release();
      tempAudioFile.delete();
    } catch (OutOfMemoryError memoryException){
      try {
        whisperContext.release();
      } catch (Exception ignored) {}
      if (tempAudioFile != null) {
        tempAudioFile.delete();
      }
      showErrorNotification("Not enough memory");
      return Result.failure();
    } catch (Exception e) {

      // IOException covers the cases thrown here: missing or empty audio, no samples, and a failed
      // temp file or resample. Every other exception shows as an internal error.
      if (e instanceof IOException) {
        showErrorNotification("Failed to open file");
      }else{
        showErrorNotification("Internal error");
      }
      // whisperContext is still null if the failure came before loadModel; the exception that
      // release then throws is swallowed here.
      try {
        whisperContext.release();
      } catch (Exception ignored) {}
      if (tempAudioFile != null) {
        tempAudioFile.delete();
      }
      return Result.failure();
    }
    Runtime.getRuntime().gc();

    // On success the output data carries the UUID, so observers can tell which recording has
    // finished.
    if (!success){
      return Result.failure();
    }else{
      return Result.success(
              new Data.Builder().putString("_AUDIO_UUID", audioUuid).build()
      );
    }

  }

  /**
   * Replaces the current context; doWork releases it at the end of the run.
   */
  public void loadModel(String modelPath){
    whisperContext = whisperLoader.createContextFromFile(modelPath);
  }

  /**
   * Requires a non-null path to an existing, non-empty file. It writes the 16 kHz copy to a new
   * temp WAV in the cache directory and deletes that file itself if resampling throws.
   */
  public File prepareResampledAudio() throws IOException{

    if (this.audioPath==null) {
      throw new IOException("Source audio is null");
    }

    File audioFile = new File(this.audioPath);

    if (!audioFile.exists() || audioFile.length()<=0){
      throw new IOException("Input audio is corrupted");
    }

    File outputTempFile = File.createTempFile("recording_temp", ".wav", appContext.getCacheDir());
    try {
      AudioUtils.getInstance().resampleAudio(this.audioPath, outputTempFile.getAbsolutePath(), SAMPLE_RATE);
    } catch (IOException | RuntimeException e) {
      outputTempFile.delete();
      throw e;
    }


    return outputTempFile;
  }

  /**
   * Static bridges that let the anonymous listener build progress payloads for this worker.
   */
  private static Data progressDataOf(TranscriptionOperation op, int val){
    return op.buildProgressData(val);
  }

  private static ForegroundInfo foregroundInfoOf(TranscriptionOperation op, int val){
    return op.buildForegroundInfo(val);
  }

  /**
   * audioName is set in doWork, so the first progress value from the constructor is published
   * before this method exists in use, and it carries no name.
   */
  private Data buildProgressData(final int percentComplete) {
    return new Data.Builder()
            .putInt("_PROGRESS", percentComplete)
            .putString("_AUDIO_NAME", audioName)
            .build();
  }

  /**
   * Called on every progress step. On Android O and later it creates the channel each time, and
   * recreating a channel with the same id is allowed.
   */
  private ForegroundInfo buildForegroundInfo(final int percentComplete) {
    Context context = getApplicationContext();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }

    Intent openIntent = new Intent(context, MainActivity.class);
    openIntent.setAction("_ACTION_OPEN_CURRENTLY_TRANSCRIBING");
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
    // FLAG_UPDATE_CURRENT refreshes the extras of the existing intent.
    PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0,
            openIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification = new NotificationCompat.Builder(context, "Voice_Recorder_transcription")
            .setContentText(String.format(context.getString(R.string.transcription_pending_transcription_progress), percentComplete))
            .setContentTitle(audioName)
            .setContentIntent(openPendingIntent)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setSmallIcon(R.drawable.processing)
            .setProgress(100, percentComplete, false)
            .setOngoing(true)
            .build();

    // Reusing one notification id makes each progress update replace the previous notification
    // instead of stacking new ones.
    return new ForegroundInfo(PROGRESS_NOTIFICATION_ID, notification);
  }

  /**
   * The channel has no sound, vibration, lights or badge, so frequent progress updates stay quiet.
   */
  private void createNotificationChannel() {
    NotificationChannel channel = new NotificationChannel("Voice_Recorder_transcription",
            "Transcription", NotificationManager.IMPORTANCE_DEFAULT);
    channel.enableLights(false);
    channel.enableVibration(false);
    channel.setShowBadge(false);
    channel.setSound(null, null);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(channel);
  }

  static AtomicBoolean getCancelRequested() {
    return cancelRequested;
  }

  public static boolean isCancelRequested(){
    return cancelRequested.get();
  }

  public static void requestCancel() {
    TranscriptionOperation.cancelRequested.set(true);
  }

  /**
   * Stopping the worker, for example through cancellation in WorkManager, sets the same flag that
   * requestCancel sets, so the running transcription is interrupted.
   */
  @Override
  public void onStopped() {
    TranscriptionOperation.cancelRequested.set(true);
    super.onStopped();
  }

  /**
   * Uses its own id, so the next job's progress notification does not overwrite the error. The
   * title is null if the failure came before audioName was set.
   */
  private void showErrorNotification(String reason){
    // A run can fail before its first progress step has created the channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }
    Notification notification = new NotificationCompat.Builder(appContext, "Voice_Recorder_transcription")
            .setContentTitle(audioName)
            .setContentText("Failed to transcribe recording: "+reason)
            .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
            .setSmallIcon(R.drawable.ic_error)
            .build();
    notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
  }
}
