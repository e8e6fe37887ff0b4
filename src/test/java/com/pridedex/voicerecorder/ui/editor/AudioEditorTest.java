package com.pridedex.voicerecorder.ui.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.views.waveform.EditorWaveFormSurface;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.audio.save.SaveAudioDialog;
import app.codec.WavWriter;
import app.license.RecordDatabase;
import app.license.RecordManager;

/**
 * The editor as MainActivity opens it for a recording: 3 s of 44100 Hz mono PCM that the host's
 * extractor serves in 10 ms blocks (its codecs pass them through), saved through SaveAudioDialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AudioEditorTest.TimedExtractor.class)
public class AudioEditorTest {
    private static final int RATE = 44100, BLOCK = 882, MS = 3000;

    /** The host's extractor reports no sample times; a device's gives each block's start. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private long read, time;

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int n = super.readSampleData(buffer, offset);
            time = read * 1_000_000 / (RATE * 2);
            read += Math.max(n, 0);
            return n;
        }

        @Implementation
        protected long getSampleTime() {
            return time;
        }
    }

    private MainActivity main;
    private File folder;
    private byte[] pcm = new byte[RATE * 2 * MS / 1000];
    private Activity editor;

    @Before
    public void setUp() throws Exception {
        StartApp.addRecordings(AppProcess.application());
        main = StartApp.launch();
        folder = Utils.getRecordingsFolder(main, true);
        ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7 / 2);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(BLOCK, BLOCK, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        StartApp.removeRecordings(folder);
    }

    /** A recording on the device, opened with the intent that MainActivity's edit item sends. */
    private EditorWaveFormSurface open(String name) throws Exception {
        File file = new File(folder, name);
        WavWriter writer = new WavWriter();
        writer.configure(null, RATE, 0, (short) 1);
        writer.startOutput(file.getPath());
        writer.write(pcm, pcm.length);
        writer.finish(pcm.length);
        ArrayList<Bookmark> bookmarks = new ArrayList<>(Arrays.asList(new Bookmark("b", 2.5f)));
        RecordDatabase.getInstance(main).insertRecording(file, MS, name, "Work", bookmarks, "uuid-edit", true, null, 1);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, MS * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(MS, 0));

        main.onRecordMenuItem(RecordDatabase.getInstance(main).getRecordByPath(file.getPath()), R.id.edit);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(AudioEditorActivity.class, intent).setup().get();
        idle();
        return editor.findViewById(R.id.audio_editor);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int... ids) {
        for (int id : ids) editor.findViewById(id).performClick();
        idle();
    }

    private View saveDialog() {
        shadowOf(editor).clickMenuItem(R.id.save);
        idle();
        for (Fragment f : ((AudioEditorActivity) editor).getSupportFragmentManager().getFragments()) {
            if (f instanceof SaveAudioDialog) return f.getView();
        }
        throw new AssertionError("no save dialog");
    }

    /** Processes and waits for the editor to close; returns the record saved for the result. */
    private Record process(View dialog, String result) throws Exception {
        dialog.findViewById(R.id.action_process).performClick();
        AppProcess.await(editor::isFinishing);
        return RecordDatabase.getInstance(main).getRecordByPath(new File(folder, result).getPath());
    }

    @Test
    public void aCutInTheMiddleSavedAsWavDropsItAndKeepsTheRest() throws Exception {
        EditorWaveFormSurface wave = open("talk.wav");
        click(R.id.button_increase_start, R.id.button_decrease_end, R.id.delete_selected);
        assertEquals(2, wave.getDurationSeconds(), 0.001);

        Record saved = process(saveDialog(), "talk-2.wav");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        byte[] wav = Files.readAllBytes(new File(folder, "talk-2.wav").toPath());
        byte[] out = Arrays.copyOfRange(wav, 44, wav.length);
        int second = RATE * 2;
        // The converter keeps or drops whole blocks, by the time each one starts.
        assertEquals(pcm.length - second, out.length, BLOCK);
        assertArrayEquals(Arrays.copyOfRange(pcm, 2 * second, pcm.length),
                Arrays.copyOfRange(out, out.length - second, out.length));
        assertTrue(saved.favorite);
        assertEquals("Work", saved.getNote());
        assertEquals(1.5f, saved.bookmarks.get(0).getPosition(), 0.001);
        main.refreshRecordings(); // as the list does when it shows again
        StartApp.settle(main);
        assertTrue(RecordManager.getInstance(main).getRecords().stream()
                .anyMatch(r -> ((Record) r).getFileName().equals("talk-2.wav")));
    }

    @Test
    public void aSaveWithEveryCopyNameTakenKeepsTheNineteenthCopyAndSavesNoRecord() throws Exception {
        open("talk.wav");
        click(R.id.button_increase_start, R.id.button_decrease_end, R.id.delete_selected);
        // talk-2 .. talk-19 came into the folder while the app runs (copied in, not listed yet).
        byte[] other = "another take".getBytes();
        for (int i = 2; i < 20; i++) Files.write(new File(folder, "talk-" + i + ".wav").toPath(), other);
        int records = RecordDatabase.getInstance(main).getAllRecords().size();

        Record saved = process(saveDialog(), "talk-19.wav");
        assertArrayEquals(other, Files.readAllBytes(new File(folder, "talk-19.wav").toPath()));
        assertNull(saved);
        assertEquals(records, RecordDatabase.getInstance(main).getAllRecords().size());
    }

    @Test
    public void cropThenUndoRestoresTheFullLength() throws Exception {
        EditorWaveFormSurface wave = open("talk.wav");
        click(R.id.button_increase_start, R.id.button_decrease_end, R.id.trim_selected);
        assertEquals(1, wave.getDurationSeconds(), 0.001);
        shadowOf(editor).clickMenuItem(R.id.undo);
        idle();
        assertEquals(3, wave.getDurationSeconds(), 0.001);
    }
}
