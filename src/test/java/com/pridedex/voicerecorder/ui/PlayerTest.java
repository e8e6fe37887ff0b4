package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pridedex.voicerecorder.ui.MainScreenTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.MediaHost;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import app.dialogs.BookmarksSheet;
import app.dialogs.RecordDetailsSheet;
import app.dialogs.RecordingSheet;
import app.license.RecordDatabase;
import app.license.TrashManager;

/** The player's jobs, each from the app's start (StartApp) and a tap on a recording in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {MediaHost.Session.class, MediaHost.Controls.class,
        MediaHost.Controller.class, MediaHost.Player.class})
public class PlayerTest {
    private MainActivity activity;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        StartApp.addRecordings(AppProcess.application());
        for (String name : new String[]{"meeting", "interview", "memo"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(125_000, 0));
        }
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        activity = StartApp.launch();
    }

    @After
    public void tearDown() {
        StartApp.removeRecordings(Utils.getRecordingsFolder(activity, true));
    }

    private static File file(String name) {
        return new File(Utils.getRecordingsFolder(AppProcess.application(), true), name + ".m4a");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private void open(String name) {
        row(name).performClick();
        idle(100);
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        idle(100);
    }

    private void click(int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PlaybackStateCompat playback() {
        return MediaControllerCompat.getMediaController(activity).getPlaybackState();
    }

    private void touch(View view, float... xs) {
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xs[i], view.getHeight() / 2f, 0));
        }
        idle(100);
    }

    private void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        idle(100);
    }

    private <T extends Fragment> T sheet(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    private static View view(DialogFragment sheet) {
        return sheet.getDialog().getWindow().getDecorView();
    }

    private View details() {
        return view(sheet(activity.getSupportFragmentManager(), RecordDetailsSheet.class));
    }

    private static AlertDialog dialog() {
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog, String input) {
        if (input != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private Record record(String name) {
        return RecordDatabase.getInstance(activity).getRecordByPath(file(name).getAbsolutePath());
    }

    @Test
    public void aTapPlaysTheRecordingWhichPausesSkipsSeeksAndMovesToTheNext() throws Exception {
        open("meeting");
        assertEquals(4, activity.state);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().getState());
        idle(2000);
        assertEquals("00:02", text(R.id.current));
        assertEquals("-02:02", text(R.id.duration));

        click(R.id.action_button);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playback().getState());
        long paused = playback().getPosition();
        click(R.id.skip_5);
        assertEquals(paused + 5000, playback().getPosition());
        click(R.id.back_5);
        assertEquals(paused, playback().getPosition());
        // The middle of the bar is the middle of the recording; a drag of the waveform to the
        // left moves on.
        View bar = activity.findViewById(R.id.progressBar1);
        touch(bar, bar.getWidth() / 2f, bar.getWidth() / 2f);
        assertEquals(62_500, playback().getPosition());
        touch(activity.findViewById(R.id.waveform_view), 300, 200, 200);
        assertTrue(playback().getPosition() > 62_500);
        assertEquals("01:04", text(R.id.current));

        // The user leaves the app and comes back: the player stays.
        Method pause = Activity.class.getDeclaredMethod("performPause");
        Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(activity);
        resume.invoke(activity, false, "back");
        idle(100);
        assertEquals(4, activity.state);

        click(R.id.skip_next);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().getState());
        // The notification's tap opens the player on what plays.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(file("interview").getAbsolutePath(), tap.getStringExtra("RECORDING_PATH"));
        activity.finish();
        assertEquals(4, Robolectric.buildActivity(MainActivity.class, tap).setup().get().state);
    }

    @Test
    public void theSpeedStepsFromAQuarterToTwiceAndRepeatPlaysTheRecordingAgain() {
        open("memo");
        assertEquals("x1", text(R.id.playback_speed));
        click(R.id.playback_speed);
        assertEquals("1.25", text(R.id.playback_speed));
        assertEquals(1.25f, player.getPlaybackParams().getSpeed(), 0);
        for (int i = 0; i < 4; i++) click(R.id.playback_speed);
        assertEquals("0.25", text(R.id.playback_speed));

        click(R.id.repeat);
        idle(130_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().getState());
        assertTrue(playback().getPosition() < 10_000);
    }

    @Test
    public void aBookmarkIsAddedAtThePositionRenamedInItsSheetAndJumpedTo() {
        open("meeting");
        idle(2000);
        click(R.id.action_button);
        menu(R.id.flag);
        ok(dialog(), "Intro");
        assertEquals(2.2f, record("meeting").bookmarks.get(0).getPosition(), 0);

        click(R.id.bookmark_btn);
        RecordingSheet player = sheet(activity.getSupportFragmentManager(), RecordingSheet.class);
        BookmarksSheet sheet = sheet(player.getChildFragmentManager(), BookmarksSheet.class);
        View row = ((ListView) view(sheet).findViewById(R.id.listview)).getChildAt(0);
        assertEquals("Intro", ((TextView) row.findViewById(R.id.tittle)).getText().toString());
        click(row, R.id.menu_button);
        ListView popup = find(shadowOf(AppProcess.application()).getLatestPopupWindow().getContentView(), ListView.class);
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        ok(dialog(), "Opening");
        assertEquals("Opening", record("meeting").bookmarks.get(0).getLabel());
        assertEquals("Opening", ((TextView) row.findViewById(R.id.tittle)).getText().toString());

        click(R.id.skip_5);
        row.performClick();
        idle(100);
        assertEquals(2200, playback().getPosition());
        assertFalse(sheet.isAdded());
    }

    @Test
    public void theDetailsSheetMarksAFavouriteAndItsButtonsActOnTheRecording() throws Exception {
        open("meeting");
        menu(R.id.more);
        assertEquals("meeting", ((TextView) details().findViewById(R.id.name)).getText().toString());
        assertEquals("1", favourites());
        click(details(), R.id.heart);
        assertEquals("2", favourites());
        assertTrue(record("meeting").favorite);

        // From the list's row menu too: its buttons reach the main screen's actions.
        sheet(activity.getSupportFragmentManager(), RecordDetailsSheet.class).dismiss();
        menu(android.R.id.home);
        click(row("memo"), R.id.vertical_menu);
        click(details(), R.id.delete);
        ok(dialog(), null);
        StartApp.settle(activity);
        assertNull(row("memo"));
    }

    @Test
    public void aRowsNoteIsWrittenAndFoundAgainTheSameWay() {
        ActivityController<NoteActivity> note = note("memo");
        ((EditText) note.get().findViewById(R.id.note)).setText("Call back on Monday");
        note.pause().stop().destroy();
        assertEquals("Call back on Monday", ((EditText) note("memo").get().findViewById(R.id.note)).getText().toString().trim());

        // The player's own sheet opens the note of the recording it plays.
        open("meeting");
        menu(R.id.more);
        click(details(), R.id.note);
        assertEquals(file("meeting").getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("_RECORD_PATH"));
    }

    private ActivityController<NoteActivity> note(String name) {
        click(row(name), R.id.vertical_menu);
        click(details(), R.id.note);
        return Robolectric.buildActivity(NoteActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private String favourites() {
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        RecyclerView drawer = activity.findViewById(R.id.drawer_list);
        idle(100);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals("Favourites")) {
                return ((TextView) drawer.getChildAt(i).findViewById(R.id.size)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void deleteAsksThenMovesTheRecordingToTheTrash() throws Exception {
        open("meeting");
        menu(R.id.more);
        click(details(), R.id.delete);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playback().getState());
        ok(dialog(), null);
        StartApp.settle(activity);
        assertEquals(2, activity.state);
        assertNull(row("meeting"));
        assertFalse(file("meeting").exists());
        assertEquals(1, TrashManager.getTrashDir(activity, true).list((dir, name) -> name.startsWith(".deletedmeeting")).length);
    }

    @Test
    public void aMissingFileOffersItsRemovalAndADamagedOneCannotOpen() throws Exception {
        file("memo").delete();
        open("memo");
        AlertDialog missing = dialog();
        assertTrue(((TextView) missing.findViewById(android.R.id.message)).getText().toString().contains("memo.m4a"));
        ok(missing, null);
        StartApp.settle(activity);
        assertEquals(2, activity.state);
        assertNull(row("memo"));
        assertNull(record("memo"));

        // A damaged file: the player fails while it prepares. The screen still draws.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("interview").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(125_000, -1));
        open("interview");
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        idle(100);
        assertEquals(activity.getString(R.string.open_error), text(R.id.snackbar_text));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
