/*
 * Application subclass that prepares process-wide services at start-up. In onCreate it opens the
 * record and transcription databases, calls init on the Firebase auth, database and storage
 * classes, and requests consent information, which ConsentUpdateListener stores. It then hands
 * record refresh and trash emptying to the shared background TaskRunner and installs a crash
 * handler that marks the crash in AppPreferences before passing on to the previous handler. It
 * also supplies the WorkManager configuration, and its static fields hold the class-load time and
 * a remote-config flag.
 */
package com.pridedex.voicerecorder;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.core.util.Consumer;
import androidx.work.Configuration;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.pridedex.voicerecorder.services.RecordService;

import java.util.concurrent.atomic.AtomicBoolean;

import app.cloud.AuthSession;
import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;
import app.license.TranscriptionDatabase;
import app.license.TrashManager;
import packs.PackLoader;
import app.util2.TaskRunner;

public class VoiceRecorder extends Application implements Configuration.Provider {

    public static boolean isNbu = false;

    public static long startTime;

    static {
        // Set in the static initializer, so the time is taken when the class loads, before
        // onCreate runs.
        startTime = System.currentTimeMillis();
    }

    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * One shared runner; onCreate queues the start-up work on it so the main thread does not wait.
     */
    public static final TaskRunner backgroundExecutor = new TaskRunner();

    /**
     * From API 28 the platform call gives the name directly. Older releases scan the running
     * processes for the entry whose pid matches this process. Returns null when no entry matches
     * or the lookup throws.
     */
    private String currentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return getProcessName();
        try {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
                if (processInfo.pid == android.os.Process.myPid())
                    return processInfo.processName;
        } catch (Exception ignored) {
            // Unable to get process name of current process
        }
        return null;
    }

    public static boolean isEspressoPresent() {
        try {
            // Only checks whether the class can be loaded: true if it is on the classpath, false
            // otherwise.
            Class.forName("android.support.test.espresso.Espresso");
            return true;
        } catch (ClassNotFoundException notPresent) {
            // Do nothing
        }
        return false;
    }

    private void reserved() {
    }

    /**
     * Acts only when PackLoader reports the pack as not loaded and a non-empty pack name is found.
     * It then asks the Play asset pack manager for that pack's location. Any exception is
     * swallowed so start-up is never stopped here.
     */
    private void initAssetPacks() {

        try {
            if (!PackLoader.isLoaded()) {
                String assetPackName = PackLoader.getPackName(getApplicationContext());

                if (assetPackName == null || assetPackName.isEmpty()) return;

                AssetPackManagerFactory.getInstance(getApplicationContext()).getPackLocation(assetPackName);
            }
        } catch (Exception ignored) {
        }
    }

    public static void onRemoteConfigComplete(FirebaseRemoteConfig config, Task task) {
    }

    /**
     * Holds the handler that was installed before this one; onCreate sets it just before
     * crashHandler is installed, and crashHandler calls it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Marks the crash in the stored preferences, then lets the previous handler do the normal
     * crash handling.
     */
    final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        private void recordCrash() {
            Context context = getApplicationContext();
            new AppPreferences(context).setAppException();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // Recording is wrapped so a failure while writing the mark still reaches the previous
            // handler below.
            try { recordCrash(); } catch (Exception ignored) {
            }

            defaultHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Runs on the background executor. It refreshes RecordManager with whether the recording
     * service is running, then empties the trash through TrashManager.
     */
    private void initAnalytics(boolean hasForegroundService) {
        Context context = VoiceRecorder.this;
        AppPreferences appPreferences = new AppPreferences(context);

        RecordManager recordManager = RecordManager.getInstance(context);
        recordManager.refresh(hasForegroundService);
        boolean useRemoteRecordings = appPreferences.isUseRemoteRecordings();

        if (useRemoteRecordings) {

            AuthSession authSession = AuthSession.getInstance(getApplicationContext());
            boolean isUserAuthenticated = authSession != null;
            String authStatus = "User authenticated: " + isUserAuthenticated;
        }

        TrashManager trashManager = new TrashManager(context);

        trashManager.emptyTrash();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The databases are opened first so that the work queued later finds them ready.
        RecordDatabase.initialize(this);
        TranscriptionDatabase.initialize(this);
        FirebaseAuth.init(this);
        FirebaseDatabase.init(this);
        FirebaseStorage.init(this);

        // The legacy consent SDK's answer updates the stored ads choice at each start.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The publisher id comes from resources; the listener gets this context and the same
        // ConsentInformation so it can read the location flag when the answer arrives.
        consentInformation.requestConsentInfoUpdate(new String[]{getString(R.string.admob_publisher_id)},
                new ConsentUpdateListener(this, consentInformation));

        boolean hasForegroundService = isServiceRunning(VoiceRecorder.this, RecordService.class);
        boolean isEspresso = false;

        // isEspresso is false, so the first operand is true and the process-name check is never
        // evaluated; the work is queued in every process that runs onCreate.
        if (!isEspresso || getPackageName().equals(currentProcessName(this))) {

            VoiceRecorder app = this;
            // The service flag is captured here on the main thread and passed into the queued
            // task.
            backgroundExecutor.runInBackground(() -> app.initAnalytics(hasForegroundService));
        }
        // The current default must be captured before replacement, since crashHandler delegates to
        // it; a crash thrown before these two lines is not recorded.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Returns true for any arguments, so onCreate always passes true to initAnalytics.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return true;
    }

    private static void onConfigFetched(FirebaseRemoteConfig config, Task task) {

        // Copies the remote boolean into the static isNbu.
        isNbu = config.getBoolean("isNBU");
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Both WorkManager initialization and scheduling exceptions are printed to the error
        // stream instead of being thrown. Level 5 equals android.util.Log.WARN, so WorkManager
        // logs only warnings and errors.
        return new Configuration.Builder()
                .setInitializationExceptionHandler(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {

                        error.printStackTrace();
                    }
                })
                .setSchedulingExceptionHandler(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {

                        error.printStackTrace();
                    }
                })
                .setMinimumLoggingLevel(5)
                .build();
    }
}
