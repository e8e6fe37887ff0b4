package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.TestWork;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.sync.DriveBackupTest;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.GoogleDriveManager;
import app.license.RecordManager;
import app.voicerecorder.ipc.RecordService2;
import drive.DriveServer;

/**
 * Recording from the main screen's record button to the save screen, with a tone at the mic; the
 * named take's way to Drive and Dropbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordScreenTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.application().getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit()
                .putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "8000").commit();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, n++) {
                    data[i + 1] = (byte) (80 * Math.sin(2 * Math.PI * 440 * n / 8000));
                }
                pass(size / 160);
                return size;
            }
        });
        activity = StartApp.launch();
        // MainActivity binds the recorder 200 ms after its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        StartApp.removeRecordings(Utils.getRecordingsFolder(activity, true));
    }

    private static void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Lets ms pass for the recording thread and for the screen's timers. */
    private static void run(long ms) {
        pass(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(100);
    }

    /** Names the take on the save screen that stop opened, and hands its result to the main screen. */
    private void saveAs(String name) throws Exception {
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        SaveActivity saveScreen = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        ((EditText) saveScreen.findViewById(R.id.recording_name)).setText(name);
        saveScreen.findViewById(R.id.action_save).performClick();
        assertTrue(saveScreen.isFinishing());
        shadowOf(activity).receiveResult(save, shadowOf(saveScreen).getResultCode(), shadowOf(saveScreen).getResultIntent());
        run(500);
        StartApp.settle(activity);
    }

    /**
     * Dropbox's service can't be reached from here: the SDK's requests are answered on the host,
     * which keeps each one's URL and Dropbox-API-Arg with the bytes it sent.
     */
    @Implements(StandardHttpRequestor.class)
    public static class DropboxHost {
        public static final Map<String, byte[]> requests = new ConcurrentHashMap<>();

        @Implementation
        protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming)
                throws IOException {
            String arg = "";
            for (HttpRequestor.Header header : headers) if (header.getKey().equals("Dropbox-API-Arg")) arg = header.getValue();
            String request = url + " " + arg;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            return new HttpURLConnection(new URL(url)) {
                @Override
                public OutputStream getOutputStream() {
                    return body;
                }

                @Override
                public int getResponseCode() {
                    requests.put(request, body.toByteArray());
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(("{\"name\":\"a\",\"id\":\"id:a\",\"rev\":\"0123456789\",\"size\":0,"
                            + "\"client_modified\":\"2024-01-01T00:00:00Z\",\"server_modified\":\"2024-01-01T00:00:00Z\"}").getBytes());
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }

    @Test
    public void recordsPausesBookmarksAndSavesUnderANewNameThenAsksForARating() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The rating prompt's rule: the fifth launch, and this install drawn for the rating.
        activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit()
                .putInt("LAUNCH_COUNT", 5).putInt("RANDOM_INDEX", 0).commit();
        RecordService2 service = activity.getRecordingServiceBinder();
        click(R.id.FloatingView);
        assertEquals(1, service.getDuration());
        TextView timer = activity.findViewById(R.id.timer);
        run(1200);
        String time = timer.getText().toString();
        assertNotEquals("00:00.0", time);

        click(R.id.start);
        assertTrue(service.isPaused());
        run(300);
        assertEquals(time, timer.getText().toString());
        click(R.id.start);
        assertFalse(service.isPaused());
        run(1200);
        click(R.id.flag);
        AlertDialog bookmark = (AlertDialog) ShadowDialog.getLatestDialog();
        MainScreenTest.find(bookmark.getWindow().getDecorView(), EditText.class).setText("Chorus");
        bookmark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(200);
        click(R.id.stop);

        saveAs("Song");

        File file = new File(Utils.getRecordingsFolder(activity, true), "Song.wav");
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4));
        Record record = null;
        for (Object r : RecordManager.getInstance(activity).getRecords())
            if (((Record) r).getPath().equals(file.getPath())) record = (Record) r;
        assertEquals("Chorus", record.bookmarks.get(0).getLabel());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && name.getText().toString().equals("Song")) row = list.getChildAt(i);
        }
        // The new recording's row pulses once.
        assertTrue(row.getAnimation() instanceof ScaleAnimation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar).isShown());
    }

    @Test
    @Config(shadows = {DriveBackupTest.AccountToken.class, DropboxHost.class})
    public void aTakeNamedOnTheSaveScreenReachesDriveAndDropboxUnderThatName() throws Exception {
        Application app = activity.getApplication();
        TestWork.init(app);
        DriveServer drive = new DriveServer();
        app.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", 0).edit().putString("_DRIVE_ROOT_URL", drive.getRootUrl()).apply();
        new GoogleDriveManager(app).saveAccount(GoogleSignInAccount.fromAccount(new Account("ann@example.com", "com.google")));
        app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit().putString("CCESS_TOKEN_PREF", "token-of-ann").apply();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.FloatingView);
        run(1200);
        click(R.id.stop);
        saveAs("bridge-inspection");
        byte[] audio = Files.readAllBytes(new File(Utils.getRecordingsFolder(app, true), "bridge-inspection.wav").toPath());

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "sync-drive"));
        assertArrayEquals(audio, drive.content("bridge-inspection.wav"));
        drive.stop();
        AppProcess.await(() -> !DropboxHost.requests.isEmpty());
        Map.Entry<String, byte[]> upload = DropboxHost.requests.entrySet().iterator().next();
        assertEquals(1, DropboxHost.requests.size());
        assertTrue(upload.getKey(), upload.getKey().startsWith("https://content.dropboxapi.com/2/files/upload {\"path\":\"/Records/bridge-inspection.wav\""));
        assertArrayEquals(audio, upload.getValue());
    }

    @Test
    public void withoutTheMicrophonePermissionNothingRecordsAndTheUserIsAsked() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.FloatingView);
        assertEquals(0, activity.getRecordingServiceBinder().getDuration());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
