package com.pridedex.voicerecorder.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.appwidget.WidgetControler;
import com.pridedex.voicerecorder.appwidget.WidgetSmallControler;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Location;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.core.recovery.RecoveryWorker;
import com.pridedex.voicerecorder.ui.tasks.LocationDecodeWorker;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;

import app.cloud.DropboxManager;
import app.codec.RecordingSession;
import app.codec.VoiceRecorder2;
import app.license.AppPreferences;
import app.license.RecordManager;
import app.repair.RecoveryWriter;
import app.repair.WavHeaderFixer;
import app.util2.FileNames;
import app.voicerecorder.ipc.RecordService2;

/**
 * The recorder. It runs a VoiceRecorder2 for the app (bound through RecordService2), the widgets
 * (action CLICK) and the schedules (action "_schedule" + Schedule.serialize()), keeps a foreground
 * notification while recording, saves each take as a record, and tells the app what happens with
 * the STATE_CHANGED, ON_ERROR, SAVED and PLACE_FLAG broadcasts.
 */
public class RecordService extends Service implements VoiceRecorder2.StateListener, RecordingSession.SessionCallback {
    /** The id of the notices posted on the finished channel. */
    public static int noticeNotifId = 1003;
    private static final int RECORDING_NOTIF_ID = 1002;
    private static final String RECORDING_CHANNEL = "Voice_Recorder_recording_channel";
    private static final String FINISHED_CHANNEL = "Voice_Recorder_finished_channel";
    private static final String ACTION = "com.pridedex.voicerecorder.";
    private static final String SCHEDULE_ACTION = "_schedule";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoiceRecorder2 recorder = new VoiceRecorder2();
    // The current recording's path, or the last saved one until the save screen is done with it.
    private String recordingPath;
    private String resumePath;
    private boolean askOnSave = true;
    private String category;
    // The SAVED broadcast of the take stop() has just saved, and that take's record.
    private Runnable pendingSaved;
    private Record savedRecord;

    private final Runnable scheduledStop = this::stopRecording;

    private final Runnable widgetTick = new Runnable() {
        @Override
        public void run() {
            updateWidgets(ACTION + "TICK");
            if (recorder.getState() == 1 && !recorder.isPaused()) tickWidgets();
        }
    };

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recorder.isPaused()) resumeRecording();
            else pauseRecording();
        }
    };

    // SAVED's result: unless a receiver opened the save screen, nothing names the take.
    private final BroadcastReceiver savedResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getResultCode() != Activity.RESULT_OK) handOnSaved();
        }
    };

    private final RecordService2.RecordServiceStub binder = new RecordService2.RecordServiceStub() {
        @Override
        public void start() {
            if (pendingSaved != null) {
                // Called right after stop(): the take is dropped as the save screen's delete drops it.
                handler.removeCallbacks(pendingSaved);
                pendingSaved = null;
                RecordManager manager = RecordManager.getInstance(RecordService.this);
                manager.trashRecord(savedRecord.getPath(), savedRecord.summary);
                manager.loadRecords(null, true);
                recordingPath = null;
            }
            startRecording(null);
        }

        @Override
        public void stop() {
            stopRecording();
        }

        @Override
        public void pause() {
            startRecording(null);
        }

        @Override
        public void resume() {
            resumeRecording();
        }

        @Override
        public void reset() {
            pauseRecording();
        }

        @Override
        public void release() {
            forgetSaved();
        }

        @Override
        public void delete(String uuid) {
            handOnSaved();
        }

        @Override
        public void rename(String name, String path) {
            if (recorder.getState() == 0) recordingPath = path;
        }

        @Override
        public void setOutputPath(String path) {
            resumePath = path;
        }

        @Override
        public void configure(boolean ask, String category) {
            askOnSave = ask;
            RecordService.this.category = category;
        }

        @Override
        public void saveSegment(String name, int position) {
            if (recorder.getState() != 1) return;
            recorder.addBookmark(new Bookmark(name, position));
            sendBroadcast(new Intent(ACTION + "PLACE_FLAG"));
        }

        @Override
        public long getState() {
            return recorder.getElapsedMillis();
        }

        @Override
        public int getDuration() {
            return recorder.getState();
        }

        @Override
        public int getMaxDuration() {
            return recorder.getPeakLevel();
        }

        @Override
        public int getAmplitude() {
            return recorder.getElapsedSeconds();
        }

        @Override
        public int[] getWaveform(int count) {
            return recorder.getWaveform(count);
        }

        @Override
        public boolean isPaused() {
            return recorder.isPaused();
        }

        @Override
        public boolean isMuted() {
            return recorder.isAutoStopped();
        }

        @Override
        public String getLastError() {
            return recordingPath;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(RECORDING_CHANNEL,
                    getString(R.string.recording_channel_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(FINISHED_CHANNEL,
                    getString(R.string.finished_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        ContextCompat.registerReceiver(this, pauseReceiver, new IntentFilter(ACTION + "PAUSE_RECORDING"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        recoverUnclosed(Utils.getRecordingsFolder(this, true));
        recoverUnclosed(Utils.getRecordingsFolder(this, false));
    }

    /**
     * A take that a crash cut off is repaired when the recorder is next created: an M4A whose
     * recovery file is still there, or a WAV whose sizes were never written.
     */
    private void recoverUnclosed(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        RecoveryWriter writer = new RecoveryWriter(this);
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".m4a") ? writer.getRecoveryFile(file.getPath()).exists()
                    : name.endsWith(".wav") && WavHeaderFixer.isUnclosed(file))
                RecoveryWorker.scheduleRecovery(this, file.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(pauseReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ((ACTION + "CLICK").equals(action)
                && (ACTION + "EXTRA_START").equals(intent.getStringExtra(ACTION + "START_SERVICE"))) {
            // A widget's record button starts a recording, or stops the one running.
            if (recorder.getState() == 0) startRecording(null);
            else stopRecording();
        } else if (action != null && action.startsWith(SCHEDULE_ACTION)) {
            Schedule schedule = new Schedule(action.substring(SCHEDULE_ACTION.length()));
            if (recorder.getState() == 0) {
                startRecording(schedule);
                if (recorder.getState() == 1) handler.postDelayed(scheduledStop, schedule.length);
            }
        }
        return START_NOT_STICKY;
    }

    /** The widgets read these: the state (1 recording), pause, the elapsed seconds and the file. */
    public int getState() {
        return recorder.getState();
    }

    public boolean isPaused() {
        return recorder.isPaused();
    }

    public int getDuration() {
        return recorder.getElapsedSeconds();
    }

    public String getRecordingPath() {
        return recorder.getState() == 0 ? null : recordingPath;
    }

    /**
     * Starts with the audio settings, or with a schedule's format, rate and category. Stereo, FLAC
     * and the SD card are offered to pro users only, as the settings screens offer them.
     */
    private void startRecording(Schedule schedule) {
        if (recorder.getState() != 0) return;
        SharedPreferences prefs = getSharedPreferences("VOICE_RECORDER_PREFERENCE", MODE_PRIVATE);
        boolean pro = new AppPreferences(this).hasFullAccess();
        int format = schedule != null ? schedule.priority
                : Integer.parseInt(FileNames.normalizeFormat(prefs.getString("FORMAT_PREFERENCE", "4")));
        int quality = schedule != null ? schedule.repeatCount
                : Integer.parseInt(prefs.getString("BIT_RATE_PREFERENCE", "128"));
        if (format == 7 && !pro) format = 5;
        int channels = pro && prefs.getBoolean("STEREO_RECORDING_PREF", false) ? 2 : 1;
        int source = Integer.parseInt(prefs.getString("AUDIO_SOURCE_PREFERENCE", "0"));

        recorder = new VoiceRecorder2(this, format, quality, channels, source, this);
        recorder.setListener(this);
        recorder.setEncoderConfig(prefs.getBoolean("SKIP_SILENCE_PREFERENCE", false), prefs.getInt("GAIN_CONTROL", -1),
                prefs.getInt("NOISE_REDUCTION", -1), prefs.getInt("ECHO_CANCELER", -1),
                prefs.getInt("ADJUST_GAIN_PREFERENCE", 0));
        String prefix = prefs.getString("PREFIX_PREFERENCE", null);
        if (prefix != null) recorder.setFileNamePrefix(prefix);
        recorder.setSchedule(schedule);
        String resume = resumePath;
        resumePath = null;
        // true keeps the recordings in the app's own folder, false puts them on the SD card.
        recorder.start(!(pro && prefs.getBoolean("USE_SD_CARD", false)), null, resume, this);
    }

    private void pauseRecording() {
        if (recorder.getState() == 1 && !recorder.isPaused()) recorder.pause();
    }

    private void resumeRecording() {
        if (recorder.getState() == 1 && recorder.isPaused()) recorder.resume();
    }

    /** Saves the take as a record of its category with its bookmarks, then sends SAVED. */
    private void stopRecording() {
        if (recorder.getState() == 0) return;
        handler.removeCallbacks(scheduledStop);
        recorder.stop();
        File file = recorder.getOutputFile();
        if (!file.exists() || file.length() == 0) return;

        RecordManager manager = RecordManager.getInstance(this);
        Record record = manager.addRecord(file.getAbsolutePath(), file.getAbsolutePath());
        String takeCategory = recorder.hasSchedule() ? recorder.getSchedule().note : category;
        if (takeCategory != null && !takeCategory.isEmpty()) record.note = takeCategory;
        record.bookmarks = recorder.getBookmarks();
        if (getSharedPreferences("VOICE_RECORDER_PREFERENCE", MODE_PRIVATE).getBoolean("INCLUDE_LOCATION", false))
            record.location = lastLocation();
        boolean ask = askOnSave && !recorder.hasSchedule();
        manager.saveRecord(record, !ask);
        // The place of a located take is named later, once a network is there.
        if (record.hasLocation()) LocationDecodeWorker.enqueueLocationUpdate(this);
        manager.loadRecords(record.getPath(), true);
        savedRecord = record;

        // A scheduled take is saved without asking.
        Intent saved = new Intent(ACTION + "SAVED")
                .putExtra(ACTION + "SAVED_DATA", record.getPath())
                .putExtra(ACTION + "SAVED_UUID", record.getFolder())
                .putExtra(ACTION + "SAVED_ASK", ask);
        pendingSaved = () -> {
            pendingSaved = null;
            sendOrderedBroadcast(saved, null, ask ? savedResult : null, handler, 0, null, null);
        };
        handler.post(pendingSaved);
    }

    /**
     * Where the device last was, with the permission, named "Unknown" until LocationDecodeWorker
     * finds its place; null without either.
     */
    private Location lastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        android.location.Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            android.location.Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
        }
        return last == null ? null : new Location("Unknown", last.getLatitude(), last.getLongitude());
    }

    /** The save screen, if any, is done with the take, which keeps this name: Dropbox gets it now. */
    private void handOnSaved() {
        if (recorder.getState() == 0 && recordingPath != null)
            new DropboxManager(this).uploadFile(new File(recordingPath));
        forgetSaved();
    }

    private void forgetSaved() {
        if (recorder.getState() == 0) recordingPath = null;
    }

    @Override
    public void onStateChanged(int newState, int oldState) {
        if (newState != 0) {
            recordingPath = recorder.getOutputFile().getAbsolutePath();
            startForeground(RECORDING_NOTIF_ID, buildNotification());
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        announceState(newState, oldState);
        if (newState == 1) tickWidgets();
    }

    private void announceState(int newState, int oldState) {
        sendBroadcast(new Intent(ACTION + "STATE_CHANGED")
                .putExtra(ACTION + "NEW_STATE", newState)
                .putExtra(ACTION + "OLD_STATE", oldState));
        updateWidgets(ACTION + "STATE_CHANGED");
    }

    @Override
    public void onError(int errorCode) {
        handler.removeCallbacks(scheduledStop);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        sendBroadcast(new Intent(ACTION + "ON_ERROR").putExtra(ACTION + "ERROR_CODE", errorCode));
        updateWidgets(ACTION + "ON_ERROR");
    }

    @Override
    public void onPaused() {
        onPauseChanged();
    }

    @Override
    public void onResumed() {
        onPauseChanged();
        tickWidgets();
    }

    private void onPauseChanged() {
        // A pause or resume is told as state 1 staying 1; the app then reads isPaused().
        startForeground(RECORDING_NOTIF_ID, buildNotification());
        announceState(1, 1);
    }

    /** The widgets' timer moves once a second while recording. */
    private void tickWidgets() {
        handler.removeCallbacks(widgetTick);
        handler.postDelayed(widgetTick, 1000);
    }

    private void updateWidgets(String action) {
        WidgetSmallControler.getInstance().onRecordingUpdate(this, action);
        WidgetControler.getInstance().onRecordingUpdate(this, action);
    }

    /** The recording's name under "Recording" with a running clock, or under "Paused". */
    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        boolean paused = recorder.isPaused();
        return new NotificationCompat.Builder(this, RECORDING_CHANNEL)
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle(getString(paused ? R.string.recording_paused : R.string.recording_running))
                .setContentText(FileNames.toDisplayName(new File(recordingPath).getName()))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setUsesChronometer(!paused)
                .setWhen(System.currentTimeMillis() - recorder.getElapsedMillis())
                .build();
    }
}
