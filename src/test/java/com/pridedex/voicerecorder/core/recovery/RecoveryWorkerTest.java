package com.pridedex.voicerecorder.core.recovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaMetadataRetriever;

import androidx.work.WorkInfo;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.TestWork;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.services.RecordService;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.license.RecordDatabase;
import app.license.RecordManager;
import app.repair.RecoveryWriter;
import mp4.Mp4Parser;

/**
 * Takes that a crash cut off, as the recorder leaves them: a WAV whose sizes are still 0, an M4A
 * whose MP4 writer got no further than "????mdat" and the frames, with the recovery file its
 * encoder kept. The recorder finds them when it is next created and RecoveryWorker repairs them.
 * The host's MediaMetadataRetriever knows no duration unless the test registers one.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryWorkerTest {
    private static final int[] FRAMES = {371, 12, 402, 388, 97};
    private static final byte[] FTYP = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0};
    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.application();
        TestWork.init(app);
        folder = Utils.getRecordingsFolder(app, true);
        folder.mkdirs();
    }

    /** The host keeps the app's external files from one test to the next. */
    @After
    public void tearDown() {
        for (File file : folder.listFiles()) file.delete();
    }

    /** Starts the app again, which lists the take as a file found in the folder. */
    private void startAfterCrash(String path) throws Exception {
        AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> manager.getRecords().stream().anyMatch(r -> ((Record) r).getPath().equals(path)));
    }

    private Notification notice() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RecordService.noticeNotifId);
    }

    /** A take as the recorder leaves it after a crash: the M4A so far and its encoder's recovery file. */
    private File cutM4a(byte[]... parts) throws Exception {
        File file = new File(folder, "memo.m4a");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        Files.write(file.toPath(), out.toByteArray());
        RecoveryWriter writer = new RecoveryWriter(app);
        writer.writeHeader(file.getAbsolutePath(), 44100, 64000, 1);
        for (int size : FRAMES) writer.writeInt(size);
        return file;
    }

    /** The offset of the box at this path, each type a child of the one before. */
    private static int box(ByteBuffer mp4, String... path) {
        int at = 0, end = mp4.limit();
        for (String type : path) {
            while (at < end && !new String(mp4.array(), at + 4, 4, StandardCharsets.US_ASCII).equals(type))
                at += mp4.getInt(at);
            assertTrue("no " + type, at < end);
            end = at + mp4.getInt(at);
            at += 8;
        }
        return at - 8;
    }

    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    @Test
    public void aWavWithZeroSizesGetsItsSizesAndItsDuration() throws Exception {
        File wav = new File(folder, "take.wav");
        ByteBuffer data = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(0).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(0);
        Files.write(wav.toPath(), data.array());
        String path = wav.getAbsolutePath();
        startAfterCrash(path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        Robolectric.buildService(RecordService.class).create();

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "recovery-" + path));

        ByteBuffer fixed = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(8036, fixed.getInt(4));
        assertEquals(8000, fixed.getInt(40));
        assertEquals(500, RecordDatabase.getInstance(app).getRecordByPath(path).getDuration());
        assertEquals("Voice_Recorder_finished_channel", notice().getChannelId());
        assertEquals("take was recovered", notice().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anM4aCutBeforeItsHeaderGetsTheSampleTableOfItsFrames() throws Exception {
        // The take was never saved, so it has no record when it is repaired.
        AppProcess.start();
        AppProcess.await(() -> !RecordManager.getInstance(app).isInitialized());
        byte[] audio = new byte[Arrays.stream(FRAMES).sum()];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7 + 1);
        // The MP4 writer's 32-bit mdat header: "????" stands for the size it writes at the end.
        File m4a = cutM4a(FTYP, "????mdat".getBytes(StandardCharsets.US_ASCII), audio);
        File repaired = new File(folder, "memo_recovered.m4a");
        ShadowMediaMetadataRetriever.addMetadata(repaired.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "116");
        Robolectric.buildService(RecordService.class).create();

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "recovery-" + m4a.getAbsolutePath()));

        ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(repaired.toPath()));
        int stsz = box(mp4, "moov", "trak", "mdia", "minf", "stbl", "stsz");
        assertEquals(0, mp4.getInt(stsz + 12));
        assertEquals(FRAMES.length, mp4.getInt(stsz + 16));
        for (int i = 0; i < FRAMES.length; i++) assertEquals(FRAMES[i], mp4.getInt(stsz + 20 + 4 * i));
        int mdat = box(mp4, "mdat");
        assertEquals(mdat + 8, mp4.getInt(box(mp4, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16));
        assertEquals(audio.length + 8, mp4.getInt(mdat));
        assertArrayEquals(audio, Arrays.copyOfRange(mp4.array(), mdat + 8, mp4.limit()));
        assertTrue(RecordDatabase.getInstance(app).hasRecording(repaired.getAbsolutePath()));
        assertFalse(new RecoveryWriter(app).getRecoveryFile(m4a.getAbsolutePath()).exists());
        assertEquals("memo was recovered", notice().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aRecoveryWithEveryRecoveredNameTakenKeepsTheEarlierRecoveredRecordings() throws Exception {
        AppProcess.start();
        AppProcess.await(() -> !RecordManager.getInstance(app).isInitialized());
        // Ten earlier crashes of takes named memo left memo_recovered.m4a and memo_recovered0..8.m4a.
        byte[] earlier = "an earlier recovered take".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(folder, "memo_recovered.m4a").toPath(), earlier);
        for (int i = 0; i < 9; i++) Files.write(new File(folder, "memo_recovered" + i + ".m4a").toPath(), earlier);
        File m4a = cutM4a(FTYP, "????mdat".getBytes(StandardCharsets.US_ASCII), new byte[Arrays.stream(FRAMES).sum()]);
        File last = new File(folder, "memo_recovered8.m4a");
        ShadowMediaMetadataRetriever.addMetadata(last.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "116");
        Robolectric.buildService(RecordService.class).create();

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "recovery-" + m4a.getAbsolutePath()));

        assertArrayEquals(earlier, Files.readAllBytes(last.toPath()));
        assertFalse(RecordDatabase.getInstance(app).hasRecording(last.getAbsolutePath()));
        assertEquals(null, notice());
    }

    @Test
    public void aTakeThatCannotBeRepairedIsMarkedNotRecoverable() throws Exception {
        // The frames never reached the file: there is no mdat.
        File m4a = cutM4a(FTYP);
        String path = m4a.getAbsolutePath();
        startAfterCrash(path);
        Robolectric.buildService(RecordService.class).create();

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "recovery-" + path));

        Record record = ((List<Record>) RecordDatabase.getInstance(app).getAllRecords()).stream()
                .filter(r -> r.getPath().equals(path)).findFirst().get();
        assertFalse(record.recoverable);
        assertFalse(new File(folder, "memo_recovered.m4a").exists());
        assertFalse(new RecoveryWriter(app).getRecoveryFile(path).exists());
        assertEquals(null, notice());
    }

    @Test
    public void resumeReadsASampleTableThatGivesOneSizeForAllSamples() throws Exception {
        byte[] stsz = box("stsz", ByteBuffer.allocate(12).putInt(0).putInt(100).putInt(3).array());
        File m4a = new File(folder, "same.m4a");
        Files.write(m4a.toPath(), box("moov", box("trak", box("mdia", box("minf", box("stbl", stsz))))));

        assertArrayEquals(new int[]{100, 100, 100}, new Mp4Parser(m4a.getAbsolutePath()).getSampleSizes());
    }
}
