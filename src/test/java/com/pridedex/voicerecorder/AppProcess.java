package com.pridedex.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Test support: a fresh app process under Robolectric. The app keeps its singletons in statics,
 * which outlive one test's application; they are dropped here, then VoiceRecorder starts again
 * as Android would start it.
 */
public final class AppProcess {
    private static final String[] SINGLETONS = {
            "app.license.RecordManager", "app.license.RecordDatabase", "app.license.TranscriptionDatabase",
            "app.license.TranscriptionStore", "app.license.RecentItems", "app.license.RecordSearcher",
            "com.pridedex.voicerecorder.sync.DriveSyncDatabase", "app.cloud.AuthSession",
            "ads.AdsManager", "c5.Session", "app.ui.InAppReviewManager",
            "com.pridedex.voicerecorder.appwidget.WidgetSmallControler", "com.pridedex.voicerecorder.appwidget.WidgetControler",
            "com.pridedex.voicerecorder.ui.views.waveform.WaveformLoader",
    };

    private AppProcess() {
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the singletons of earlier tests' processes, once the work that their start queued
     * has run (it would make them again).
     */
    public static void reset() throws Exception {
        drain();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FileProvider keeps each authority's folders, which are another test's temp folders.
        ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        // Play services read the manifest's meta-data once per process (the basement library's
        // internal zzae); a read from an earlier test's thread between two applications keeps none.
        field(Class.forName("com.google.android.gms.common.internal.zzae"), "zzb").setBoolean(null, false);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts the process again: the Application's onCreate, as the system calls it. A new process
     * starts with the runtime's crash handler, which the app's handler hands crashes on to.
     */
    public static Application start() throws Exception {
        reset();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        Application app = application();
        app.onCreate();
        drain();
        return app;
    }

    /**
     * Waits for the work that a start queued on the shared background executor, and for the
     * records load that this work began on RecordManager's thread (its scan would otherwise meet
     * the files a test makes next).
     */
    private static void drain() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        VoiceRecorder.backgroundExecutor.runInBackground(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        Object manager = field(app.license.RecordManager.class, "instance").get(null);
        if (manager != null) {
            ((ExecutorService) field(manager.getClass(), "executor").get(manager)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    /** Waits (running the main looper) until the condition holds, or fails after 30 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
