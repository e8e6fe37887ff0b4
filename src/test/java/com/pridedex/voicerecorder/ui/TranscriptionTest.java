package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.slider.Slider;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.TestWork;
import com.pridedex.voicerecorder.ui.settings.TranscriptionSettings;
import com.pridedex.voicerecorder.ui.views.TranscriptionTextView;
import com.pridedex.voicerecorder.utils.Utils;
import com.smartmobitools.transclib.TranscriptionSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.RecordingSheet;
import app.license.TranscriptionStore;

/**
 * Transcription from the app's start: model packs, a run through the worker, the transcript in the
 * player and shared from the list. The speech model is a stand-in that hears no words, so the
 * segments a real model would give are stored by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranscriptionTest {
    private static final String TEXT = "0:00\nHello there.\n\n0:03\nThe second part.";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartApp.addRecordings(AppProcess.application());
        TestWork.init(AppProcess.application());
        activity = StartApp.launch();
        // The host reports no free memory unless told.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 32;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    @After
    public void tearDown() {
        StartApp.removeRecordings(Utils.getRecordingsFolder(activity, true));
        StartApp.removeRecordings(new File(activity.getFilesDir(), "assetpacks"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pack as Play asset delivery leaves it: its folder, with the model file in its assets. */
    private File installPack(String name) throws Exception {
        File model = new File(activity.getFilesDir(), "assetpacks/" + name + "/assets/model.bin");
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), new byte[1024]);
        return model.getParentFile().getParentFile();
    }

    private View row(String name) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    /** Opens the recording in the player and turns its switch to the transcript. */
    private void openTranscript(String name) {
        row(name).performClick();
        idle();
        activity.findViewById(R.id.transcription).performClick();
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void saveTranscript(String uuid) throws Exception {
        TranscriptionStore.getInstance(activity).saveTranscription(uuid, Arrays.asList(
                new TranscriptionSegment(0, 250, "Hello there."),
                new TranscriptionSegment(300, 600, "The second part.")));
    }

    @Test
    public void aRecordingTranscribedThroughTheWorkerGetsItsSegmentsSavedAndShown() throws Exception {
        installPack("asset_model_tiny_en");
        // memo becomes a second of a tone in 8 kHz WAV, which the resampler reads.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        for (int i = 0; i < 8000; i++) wav.putShort((short) (8000 * Math.sin(i * 0.3)));
        Files.write(new File(Utils.getRecordingsFolder(activity, true), "memo.m4a").toPath(), wav.array());

        openTranscript("memo");
        assertEquals(activity.getString(R.string.transcription_not_transcribed), text(R.id.transcription_empty_state_text));
        activity.findViewById(R.id.transcribe_button).performClick();
        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(activity, "transcribe-work"));
        String none = activity.getString(R.string.transcription_empty_transcription);
        AppProcess.await(() -> text(R.id.transcription_empty_state_text).equals(none));
        assertFalse(shown(R.id.transcribe_button));
        assertFalse(shown(R.id.transcription_pending));
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("recording_temp")).length);

        // What a real model gives: the panel shows it and highlights the segment at the position.
        saveTranscript("uuid-memo");
        activity.getOnBackPressedDispatcher().onBackPressed();
        openTranscript("memo");
        assertTrue(shown(R.id.transcription_text));
        assertEquals(TEXT + "\n", text(R.id.transcription_text));
        RecordingSheet sheet = (RecordingSheet) activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
        sheet.onValueChange((Slider) activity.findViewById(R.id.progressBar1), 4000, true);
        Field highlight = TranscriptionTextView.class.getDeclaredField("highlightStart");
        highlight.setAccessible(true);
        assertEquals(TEXT.indexOf("The second"), highlight.getInt(activity.findViewById(R.id.transcription_text)));
    }

    @Test
    public void theTranscriptSharedFromTheListHoldsTheSegmentsText() throws Exception {
        saveTranscript("uuid-meeting");
        row("meeting").performLongClick();
        idle();
        Field field = MainActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(activity)).getMenu().performIdentifierAction(R.id.share, 0);
        idle();
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(1).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TEXT, share.getStringExtra(Intent.EXTRA_TEXT));
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("transcription.txt", file.getLastPathSegment());
        assertEquals(TEXT, new String(Files.readAllBytes(new File(activity.getCacheDir(), "transcription.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPackIsUninstalledAndThePanelThenAsksForOne() throws Exception {
        File pack = installPack("asset_model_tiny");
        TranscriptionSettings settings = Robolectric.buildActivity(TranscriptionSettings.class).setup().get();
        assertTrue(settings.findViewById(R.id.installed_packets).isShown());
        settings.findViewById(R.id.uninstall_button).performClick();
        idle();
        assertFalse(pack.exists());
        assertTrue(settings.findViewById(R.id.available_packs).isShown());

        openTranscript("memo");
        assertTrue(shown(R.id.transcription_configure));
        assertFalse(shown(R.id.transcription_empty));
        assertTrue(shown(R.id.configure_button));
        activity.findViewById(R.id.configure_button).performClick();
        assertEquals(TranscriptionSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutProTheBaseModelRefusesALongRecording() throws Exception {
        installPack("asset_model_base");
        ShadowMediaMetadataRetriever.addMetadata(new File(Utils.getRecordingsFolder(activity, true), "meeting.m4a")
                .getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        openTranscript("meeting");
        activity.findViewById(R.id.transcribe_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.transcription_alert_requires_premium),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("transcribe-work").get().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTranscriptScrolledByHandStaysThereWhilePlaybackMovesWithinOneSegment() throws Exception {
        List<TranscriptionSegment> segments = new ArrayList<>();
        for (int i = 0; i < 60; i++) segments.add(new TranscriptionSegment(i * 200, i * 200 + 199, "Sentence " + i + "."));
        TranscriptionStore.getInstance(activity).saveTranscription("uuid-meeting", segments);
        openTranscript("meeting");
        RecordingSheet sheet = (RecordingSheet) activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
        Slider slider = activity.findViewById(R.id.progressBar1);
        TextView transcript = activity.findViewById(R.id.transcription_text);
        sheet.onValueChange(slider, 100_500, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(transcript.getScrollY() > 0);

        // The user scrolls back to the start and selects a word there while the position ticks on.
        transcript.setScrollY(0);
        sheet.onValueChange(slider, 100_600, true);
        Selection.setSelection((Spannable) transcript.getText(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, transcript.getScrollY());
    }
}
