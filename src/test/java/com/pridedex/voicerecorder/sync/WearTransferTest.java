package com.pridedex.voicerecorder.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.license.RecordManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearTransferTest.Watch.class)
public class WearTransferTest {
    private static final byte[] AUDIO = "RIFF recorded on the watch".getBytes();
    /** What the watch sends on a channel of this path; AUDIO on the others. */
    private static final Map<String, byte[]> SENT = new HashMap<>();

    /** The host has no paired watch: this one sends SENT's bytes (or AUDIO) into each channel's file. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzbo")
    public static class Watch {
        @Implementation
        protected Task<Void> receiveFile(ChannelClient.Channel channel, Uri uri, boolean append) throws IOException {
            try (FileOutputStream out = new FileOutputStream(uri.getPath(), append)) {
                out.write(SENT.getOrDefault(channel.getPath(), AUDIO));
            }
            return Tasks.forResult(null);
        }
    }

    private static ChannelClient.Channel channel(String path) {
        return new ChannelClient.Channel() {
            public String getNodeId() { return "watch"; }
            public String getPath() { return path; }
            public int describeContents() { return 0; }
            public void writeToParcel(Parcel dest, int flags) { }
        };
    }

    @Test
    public void aRecordingSentOverATransferChannelBecomesAWearRecord() throws Exception {
        Application app = AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> !manager.isInitialized());
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();

        service.onChannelOpened(channel("/recording_transfer_1"));
        shadowOf(Looper.getMainLooper()).idle();
        manager.loadRecords(null, false);
        AppProcess.await(() -> manager.getRecords().size() == 1);

        Record record = (Record) manager.getRecords().get(0);
        assertEquals("Wear", record.note);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(record.getPath()).toPath()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(2001);
        assertEquals(record.getFileName(), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(posted.getChannelId(), notifications.getNotificationChannel(posted.getChannelId()).getId());
        // Its tap opens the player on the received recording.
        StartApp.bindServices(app);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(4, Robolectric.buildActivity(MainActivity.class, tap).setup().get().state);
    }

    @Test
    public void twoRecordingsSentBackToBackAreBothKeptEachWithItsOwnBytes() throws Exception {
        Application app = AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> !manager.isInitialized());
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        SENT.put("/recording_transfer_first", "RIFF first take".getBytes());
        SENT.put("/recording_transfer_second", "RIFF second take".getBytes());

        // Back to back (mostly in the same second): the second opens before the first one's end is handled.
        service.onChannelOpened(channel("/recording_transfer_first"));
        service.onChannelOpened(channel("/recording_transfer_second"));
        shadowOf(Looper.getMainLooper()).idle();
        List<?> before = manager.getRecords();
        manager.loadRecords(null, false);
        AppProcess.await(() -> manager.getRecords() != before);

        List<?> records = manager.getRecords();
        assertEquals(2, records.size());
        Set<String> kept = new HashSet<>();
        for (Object record : records) {
            kept.add(new String(Files.readAllBytes(new File(((Record) record).getPath()).toPath())));
        }
        assertEquals(new HashSet<>(Arrays.asList("RIFF first take", "RIFF second take")), kept);
    }
}
