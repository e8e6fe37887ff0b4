package com.pridedex.voicerecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.startup.InitializationProvider;

import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.services.AudioService;
import com.pridedex.voicerecorder.services.RecordService;
import com.pridedex.voicerecorder.ui.IntroActivity;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;

/**
 * The app's start as a device runs it: the startup providers, the Application, then the launcher
 * intent to MainActivity (and a fresh install's intro). Writes what the screen shows to target/start-screen.png and prints its
 * texts. Run it alone with {@code mvn -B -q test -Dtest=StartApp}; the screen tests start the app
 * through {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Starts the process and opens the launcher activity, once the records have loaded. */
    public static MainActivity launch() throws Exception {
        return launch(intro -> { });
    }

    /** The start, where a fresh install's intro first takes the user's choice of theme. */
    public static MainActivity launch(Consumer<IntroActivity> theme) throws Exception {
        Application app = AppProcess.application();
        // The host's part: a device runs the manifest's startup providers before the Application.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        AppProcess.start();
        bindServices(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = first.get();
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        if (intro != null) {
            // A fresh install opens the intro; Continue, with the microphone granted, clears the
            // task and opens the main screen anew.
            shadowOf(app).getNextStartedActivity();
            IntroActivity screen = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
            theme.accept(screen);
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            screen.findViewById(R.id.continue_button).performClick();
            first.pause().stop().destroy();
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        }
        // A phone opens on the recorder; back shows the list, as it does for the user.
        activity.getOnBackPressedDispatcher().onBackPressed();
        MainActivity main = activity;
        AppProcess.await(() -> main.recordsFragment != null && main.recordsFragment.isResumed());
        settle(app);
        return main;
    }

    /** The system binds a service that a screen asks for: the recorder and the media browser. */
    public static void bindServices(Application app) {
        RecordService recorder = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecordService.class)
                .setAction(RecordService.class.getName() + ".BIND"), new ComponentName(app, RecordService.class),
                recorder.onBind(null));
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        AudioService player = Robolectric.buildService(AudioService.class, browse).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(browse));
        // While bound, the system lists the media browser service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AudioService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    /** Waits until the records load that the start or a screen's action began has ended. */
    public static void settle(Context context) throws Exception {
        Field loading = RecordManager.class.getDeclaredField("loading");
        loading.setAccessible(true);
        RecordManager manager = RecordManager.getInstance(context);
        AppProcess.await(() -> !loading.getBoolean(manager));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the device holds before the start: two user categories and three recordings, two of
     * them in "Work", the older of those a favourite.
     */
    public static void addRecordings(Context context) throws Exception {
        AppProcess.reset();
        new AppPreferences(context).saveCategories(new ArrayList<>(Arrays.asList(
                new Category("Work", 3, 6), new Category("Ideas", 9, 1))));
        File folder = Utils.getRecordingsFolder(context, true);
        folder.mkdirs();
        RecordDatabase database = RecordDatabase.getInstance(context);
        Object[][] recordings = {{"meeting", 125_000, "Work", false, 1_700_000_000_000L},
                {"interview", 3_725_000, "Work", true, 1_690_000_000_000L},
                {"memo", 5_000, null, false, 1_680_000_000_000L}};
        for (Object[] r : recordings) {
            File file = new File(folder, r[0] + ".m4a");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[64]);
            }
            database.insertRecording(file, (Integer) r[1], file.getName(), (String) r[2], new ArrayList<>(),
                    "uuid-" + r[0], (Boolean) r[3], null, (Long) r[4]);
        }
    }

    /** The host keeps the app's external files from one test to the next: the recordings go. */
    @After
    public void removeRecordings() {
        removeRecordings(Utils.getRecordingsFolder(AppProcess.application(), true));
    }

    public static void removeRecordings(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeRecordings(child);
        file.delete();
    }

    @Test
    public void start() throws Exception {
        addRecordings(AppProcess.application());
        MainActivity activity = launch();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Screen (" + png + "): " + texts);
        assertTrue(texts.contains("meeting"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
