package com.pridedex.voicerecorder.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.RemoteViews;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.appwidget.WidgetControler;
import com.pridedex.voicerecorder.appwidget.WidgetSmallControler;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.ui.RecordScreenTest;
import com.pridedex.voicerecorder.utils.BootReceiver;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.license.RecordManager;
import app.license.ScheduleDatabase;
import app.util2.RecordServiceConnector;
import app.voicerecorder.ipc.RecordService2;

/**
 * The recorder as the app reaches it: bound through RecordServiceConnector and driven with the
 * calls RecordFragment and MainActivity make, with the host's AudioRecord fed a 440 Hz tone at ten
 * times real speed. A source value of MARK stands for sound made while the recording is paused.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private static final short MARK = 12345;
    private static volatile boolean marking;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.start();
        clearRecordings();
        prefs = app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0);
        marking = false;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            short next() {
                return marking ? MARK : (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / record.getSampleRate()));
            }

            void pace(int samples) {
                try {
                    Thread.sleep(samples * 100L / record.getSampleRate());
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short s = next();
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                pace(size / 2);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) data[i] = next();
                pace(size);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        clearRecordings();
    }

    /** The host keeps the app's external files from one test to the next. */
    private void clearRecordings() {
        delete(Utils.getRecordingsFolder(app, true));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private RecordService2 bind() {
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class),
                service.onBind(null));
        assertTrue(RecordServiceConnector.bind(app, null));
        idle();
        return RecordServiceConnector.recordService;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass for the recording thread and for the app's delayed tasks. */
    private static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void settings(String format, String quality) {
        prefs.edit().putString("FORMAT_PREFERENCE", format).putString("BIT_RATE_PREFERENCE", quality).commit();
    }

    /** Starts as MainActivity's record button does, records for ms and stops; returns SAVED. */
    private Intent record(RecordService2 service, long ms) throws Exception {
        service.pause();
        assertEquals(1, service.getDuration());
        pass(ms);
        service.stop();
        assertEquals(0, service.getDuration());
        idle();
        return lastBroadcast("com.pridedex.voicerecorder.SAVED");
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    private static File saved(Intent saved) {
        return new File(saved.getStringExtra("com.pridedex.voicerecorder.SAVED_DATA"));
    }

    private static ByteBuffer read(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
    }

    /** Checks the RIFF and data sizes against the file and returns the samples. */
    private static short[] wavSamples(File file, int rate) throws Exception {
        ByteBuffer wav = read(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(file.length() - 8, wav.getInt(4));
        assertEquals(rate, wav.getInt(24));
        assertEquals(file.length() - 44, wav.getInt(40));
        short[] samples = new short[(int) (file.length() - 44) / 2];
        ((ByteBuffer) wav.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    /** Checks that the file is whole MPEG-1 layer III frames at 44100 Hz and 128 kbps; returns the count. */
    private static int mp3Frames(File mp3) throws Exception {
        ByteBuffer frames = read(mp3);
        int count = 0;
        while (frames.remaining() >= 4) {
            int header = frames.getInt(frames.position());
            assertEquals(0xFFFB, header >>> 16);
            assertEquals(9, (header >> 12) & 0xF);
            assertEquals(0, (header >> 10) & 3);
            frames.position(frames.position() + 144 * 128000 / 44100 + ((header >> 9) & 1));
            count++;
        }
        assertEquals(0, frames.remaining());
        return count;
    }

    private Record awaitRecord(String path) throws Exception {
        RecordManager manager = RecordManager.getInstance(app);
        Record[] found = new Record[1];
        AppProcess.await(() -> {
            for (Object r : manager.getRecords()) if (((Record) r).getPath().equals(path)) found[0] = (Record) r;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void recordsEachFormatIntoAFileOfThatFormat() throws Exception {
        RecordService2 service = bind();
        prefs.edit().putString("FILE_NAMING_SCHEME", "count").commit();

        settings("5", "8000");
        File wav = saved(record(service, 300));
        assertEquals("recording #1.wav", wav.getName());
        short peak = 0;
        for (short s : wavSamples(wav, 8000)) peak = (short) Math.max(peak, Math.abs(s));
        assertTrue(peak > 7000);

        // MP3 at 128 kbps: the stream is whole MPEG-1 layer III frames at 44100 Hz and 128 kbps.
        settings("6", "128");
        File mp3 = saved(record(service, 300));
        assertEquals("recording #2.mp3", mp3.getName());
        assertTrue(mp3Frames(mp3) > 5);

        // FLAC is a pro format. The host's codec stands in for the encoder: it passes the samples
        // through, flushes two bytes at the end of the stream, and hands out a STREAMINFO that says
        // it is the last block, 16000 Hz, mono, 16 bits.
        prefs.edit().putBoolean("PURCHASE_lifetime_purchase", true).commit();
        byte[] csd = {'f', 'L', 'a', 'C', (byte) 0x80, 0, 0, 34, 0x10, 0, 0x10, 0, 0, 0, 0, 0, 0, 0,
                0x03, (byte) 0xE8, 0x00, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_FLAC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (!in.hasRemaining()) out.put(new byte[2]);
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                    }
                }));
        settings("7", "16000");
        File flac = saved(record(service, 300));
        assertEquals("recording #3.flac", flac.getName());
        ByteBuffer f = read(flac);
        assertEquals(0x664C6143, f.getInt(0));
        assertEquals(34, f.getInt(4));
        assertEquals(0x03E800F0, f.getInt(18) & 0xFFFFFFF0);
        long total = f.getLong(18) & 0xFFFFFFFFFL;
        int commentBlock = f.getInt(42);
        assertEquals(0x84, commentBlock >>> 24);
        f.order(ByteOrder.LITTLE_ENDIAN);
        int vendor = f.getInt(46);
        assertEquals(1, f.getInt(50 + vendor));
        int comment = f.getInt(54 + vendor);
        assertEquals(commentBlock & 0xFFFFFF, 12 + vendor + comment);
        assertTrue(new String(f.array(), 58 + vendor, comment).startsWith("CONTACT="));
        long audio = flac.length() - 46 - (commentBlock & 0xFFFFFF) - 2;
        assertTrue(audio > 0);
        assertEquals(audio / 2, total);

        // M4A through the host's codec and muxer: the codec passes PCM through and the muxer
        // writes the samples as they come, so the file holds the recorded PCM, no MP4 boxes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        settings("4", "64");
        File m4a = saved(record(service, 300));
        assertEquals("recording #4.m4a", m4a.getName());
        assertTrue(m4a.length() > 44100);
        assertFalse(new File(app.getCacheDir(), m4a.getName() + ".recovery").exists());
    }

    @Test
    public void pauseBookmarkAndStopAsTheRecordScreenDoesThem() throws Exception {
        RecordService2 service = bind();
        settings("5", "8000");
        service.configure(true, "Work");
        service.pause();
        pass(1200);
        int at = service.getAmplitude();
        assertTrue(at >= 1);
        service.saveSegment("Intro", at);
        assertTrue(lastBroadcast("com.pridedex.voicerecorder.PLACE_FLAG") != null);

        service.reset();
        assertTrue(service.isPaused());
        long pausedAt = service.getState();
        pass(150);
        marking = true;
        pass(300);
        marking = false;
        assertEquals(pausedAt, service.getState());
        long resumed = System.currentTimeMillis();
        service.resume();
        assertFalse(service.isPaused());
        pass(200);
        long sinceResume = service.getState() - pausedAt;
        assertTrue(sinceResume >= 200 && sinceResume <= System.currentTimeMillis() - resumed + 5);
        String path = service.getLastError();
        service.stop();
        idle();
        Intent saved = lastBroadcast("com.pridedex.voicerecorder.SAVED");

        assertEquals(path, saved.getStringExtra("com.pridedex.voicerecorder.SAVED_DATA"));
        assertTrue(saved.getBooleanExtra("com.pridedex.voicerecorder.SAVED_ASK", false));
        for (short s : wavSamples(new File(path), 8000)) assertNotEquals(MARK, s);
        Record record = awaitRecord(path);
        assertEquals(saved.getStringExtra("com.pridedex.voicerecorder.SAVED_UUID"), record.getFolder());
        assertEquals("Work", record.getNote());
        assertEquals("Intro", record.bookmarks.get(0).getLabel());
        assertEquals(at, record.bookmarks.get(0).getPosition(), 0f);
    }

    @Test
    public void discardWhilePausedDropsTheTakeAndStartsAnother() throws Exception {
        RecordService2 service = bind();
        settings("5", "8000");
        service.pause();
        pass(1000);
        service.reset();
        String first = service.getLastError();
        service.stop();
        service.start();
        idle();

        assertFalse(new File(first).exists());
        assertEquals(null, lastBroadcast("com.pridedex.voicerecorder.SAVED"));
        assertEquals(1, service.getDuration());
        assertNotEquals(first, service.getLastError());
        service.stop();
    }

    @Test
    public void resumesRecordingIntoAnEarlierWavFile() throws Exception {
        RecordService2 service = bind();
        settings("5", "8000");
        File first = saved(record(service, 200));
        short[] old = wavSamples(first, 8000);
        MediaFormat raw = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(first.getAbsolutePath()), raw, new byte[0]);

        service.setOutputPath(first.getAbsolutePath());
        File second = saved(record(service, 200));

        assertEquals(first.getParent(), second.getParent());
        short[] both = wavSamples(second, 8000);
        assertTrue(both.length > old.length);
        for (int i = 0; i < old.length; i++) assertEquals(old[i], both[i]);
    }

    /** Records with two clicks on the small widget, no screen of the app shown; returns the saved file. */
    private File widgetTake() throws Exception {
        settings("5", "8000");
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetSmallControler.class, R.layout.widget_small);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.record_view).performClick();
        Intent click = shadowOf(app).getNextStartedService();
        RecordService service = Robolectric.buildService(RecordService.class, click).create().startCommand(0, 1).get();
        assertEquals(1, service.getState());
        pass(200);

        service.onStartCommand(click, 0, 2);
        idle();
        assertEquals(0, service.getState());
        return saved(lastBroadcast("com.pridedex.voicerecorder.SAVED"));
    }

    @Test
    public void widgetClickStartsAndStopsARecording() throws Exception {
        assertTrue(widgetTake().exists());
    }

    @Test
    @Config(shadows = RecordScreenTest.DropboxHost.class)
    public void aWidgetTakeThatNoScreenNamesGoesToDropboxAtOnce() throws Exception {
        prefs.edit().putString("CCESS_TOKEN_PREF", "token-of-ann").commit();
        RecordScreenTest.DropboxHost.requests.clear();
        File take = widgetTake();
        AppProcess.await(() -> !RecordScreenTest.DropboxHost.requests.isEmpty());
        Map.Entry<String, byte[]> upload = RecordScreenTest.DropboxHost.requests.entrySet().iterator().next();
        assertEquals(1, RecordScreenTest.DropboxHost.requests.size());
        assertTrue(upload.getKey(), upload.getKey().startsWith(
                "https://content.dropboxapi.com/2/files/upload {\"path\":\"/Records/" + take.getName() + "\""));
        assertArrayEquals(Files.readAllBytes(take.toPath()), upload.getValue());
    }

    /** The host draws a widget's update by id only; the system hands a provider's update to its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = Launcher.class)
    public void theBigWidgetRedrawnAfterARecordingStillStartsTheRecorder() throws Exception {
        settings("5", "8000");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetControler.class, R.layout.widget_layout);
        record(bind(), 100);
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        shadowOf(app).clearStartedServices();
        widgets.getViewFor(widget).findViewById(R.id.record_button).performClick();
        assertEquals("com.pridedex.voicerecorder.CLICK", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void onlyASecretRecordingMutesTheNotificationSoundsAndOnlyForTheTake() throws Exception {
        RecordService2 service = bind();
        settings("5", "8000");
        AudioManager audio = app.getSystemService(AudioManager.class);
        for (boolean secret : new boolean[]{false, true}) {
            prefs.edit().putBoolean("SECRET_RECORDING", secret).commit();
            service.pause();
            assertEquals(secret, audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
            pass(100);
            service.stop();
            assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        }
    }

    @Test
    public void bootReArmsSchedulesAndTheAlarmRecordsWithTheScheduleSettings() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long start = System.currentTimeMillis() + 60_000;
        new ScheduleDatabase(app).insertSchedule(new Schedule("Standup", start, 300, 2, 5, 8000, "Meetings"));

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(start, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        RecordService service = Robolectric.buildService(RecordService.class, fired).create().startCommand(0, 1).get();
        assertEquals(1, service.getState());

        pass(300);
        idle();
        assertEquals(0, service.getState());
        Intent saved = lastBroadcast("com.pridedex.voicerecorder.SAVED");
        assertTrue(saved(saved).getName().endsWith(".wav"));
        wavSamples(saved(saved), 8000);
        assertFalse(saved.getBooleanExtra("com.pridedex.voicerecorder.SAVED_ASK", true));
        assertEquals("Meetings", awaitRecord(saved(saved).getAbsolutePath()).getNote());
    }
}
