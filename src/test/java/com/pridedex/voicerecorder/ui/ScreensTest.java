package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;
import app.license.ScheduleDatabase;
import app.license.TrashManager;

/**
 * The screens MainActivity starts for a result, each started by the intent MainActivity builds and
 * driven as the user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
        app = AppProcess.application();
        folder = Utils.getRecordingsFolder(app, true);
        folder.mkdirs();
    }

    private File recording(String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        RecordDatabase.getInstance(app).insertRecording(file, 1000, name, null, new ArrayList<>(), "uuid-" + name,
                false, null, System.currentTimeMillis());
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    @Test
    public void aCategoryCreatedIsSavedAndShownByTheNextLoad() throws Exception {
        AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> manager.getCategories().size() == 3);

        // MainActivity's request 1003 carries no extras.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app, CategoryActivity.class)).setup().get();
        EditText name = activity.findViewById(R.id.recording_name);
        name.setText("ab");
        assertFalse(activity.findViewById(R.id.action_save).isEnabled());
        name.setText("Lectures");
        click(activity, R.id.green, R.id.school, R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // MainActivity.addCategory with the result.
        Category category = new Category(data.getStringExtra("_full_name"), 0);
        category.setParentId(data.getIntExtra("_color", 5));
        category.setSortOrder(data.getIntExtra("_icon", 1));
        List<Category> categories = manager.getCategories();
        category.setItemCount(categories.size());
        categories.add(category);
        new AppPreferences(app).saveCategories(categories);

        AppProcess.start();
        RecordManager next = RecordManager.getInstance(app);
        AppProcess.await(() -> next.getCategories().size() == 4);
        Category loaded = (Category) next.getCategories().get(3);
        assertEquals("Lectures", loaded.getName());
        assertEquals(8, loaded.getParentId());
        assertEquals(9, loaded.getSortOrder());
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Long-presses the row showing the name, then picks the action mode's item and confirms. */
    private static void actOn(Activity activity, String name, int action) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) row.performLongClick();
        }
        idle();
        act(activity, action);
    }

    /** Picks the action mode's item and confirms. */
    private static void act(Activity activity, int action) {
        find(activity.getWindow().getDecorView(), ActionMenuItemView.class,
                item -> item.getItemData().getItemId() == action).performClick();
        idle();
        confirmLatestDialog();
    }

    @Test
    public void aTrashedRecordingIsRestoredAndAnotherDeletedForGoodAfterARotation() throws Exception {
        RecordManager manager = RecordManager.getInstance(app);
        File kept = recording("kept.m4a");
        File gone = recording("gone.m4a");
        assertTrue(manager.trashRecord(kept.getAbsolutePath(), null));
        assertTrue(manager.trashRecord(gone.getAbsolutePath(), null));

        ActivityController<RecentlyDeletedActivity> controller =
                Robolectric.buildActivity(RecentlyDeletedActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        AppProcess.await(() -> list.getAdapter().getItemCount() == 3);
        controller.recreate();
        RecentlyDeletedActivity activity = controller.get();
        idle();
        RecyclerView shown = activity.findViewById(R.id.recycler_view);
        assertEquals(3, shown.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());

        actOn(activity, "kept", R.id.restore);
        assertTrue(kept.exists());
        assertTrue(RecordDatabase.getInstance(app).hasRecording(kept.getAbsolutePath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        actOn(activity, "gone", R.id.delete);
        assertFalse(gone.exists());
        assertTrue(new TrashManager(app).getTrashedRecords().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void aTrashedRecordingWhoseNamesAreAllTakenStaysInTheTrashWhenRestoredWithAnother() throws Exception {
        RecordManager manager = RecordManager.getInstance(app);
        File memo = recording("memo.m4a");
        File kept = recording("kept.m4a");
        assertTrue(manager.trashRecord(memo.getAbsolutePath(), null));
        assertTrue(manager.trashRecord(kept.getAbsolutePath(), null));
        // Later takes were named memo, memo-0 to memo-19.
        recording("memo.m4a");
        for (int i = 0; i < 20; i++) recording("memo-" + i + ".m4a");
        File last = new File(folder, "memo-19.m4a");
        // Emptied, so that it differs from the trashed memo's 64 bytes.
        new FileOutputStream(last).close();

        RecentlyDeletedActivity activity = Robolectric.buildActivity(RecentlyDeletedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        AppProcess.await(() -> list.getAdapter().getItemCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.selectAll);
        idle();
        act(activity, R.id.restore);

        assertTrue(kept.exists());
        assertEquals(0, last.length());
        assertEquals(1, new TrashManager(app).getTrashedRecords().size());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private Intent noteIntent(File file) {
        Intent intent = new Intent(app, NoteActivity.class);
        intent.putExtra("_RECORD_NAME", "memo");
        intent.putExtra("_RECORD_PATH", file.getAbsolutePath());
        intent.putExtra("_RECORD_UUID", "uuid-memo.m4a");
        return intent;
    }

    @Test
    public void aNoteTypedInBoldIsSavedAsHtmlAndShownAgain() throws Exception {
        File file = recording("memo.m4a");
        ActivityController<NoteActivity> controller =
                Robolectric.buildActivity(NoteActivity.class, noteIntent(file)).setup();
        EditText note = controller.get().findViewById(R.id.note);
        note.setText("Call Anna tomorrow");
        note.setSelection(0, 4);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.actionContainer).getVisibility());
        click(controller.get(), R.id.bold_button);
        controller.pause().stop().destroy();

        String html = RecordManager.getInstance(app).getEntry(file.getAbsolutePath()).note;
        assertTrue(html, html.contains("<b>Call</b> Anna tomorrow"));

        NoteActivity again = Robolectric.buildActivity(NoteActivity.class, noteIntent(file)).setup().get();
        Editable shown = ((EditText) again.findViewById(R.id.note)).getText();
        assertEquals("Call Anna tomorrow", shown.toString().trim());
        StyleSpan[] spans = shown.getSpans(0, 4, StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("memo", ((TextView) again.findViewById(R.id.title)).getText().toString());
    }

    private static final int[] DIGITS = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
            R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};

    private static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) click(activity, DIGITS[c - '0']);
    }

    @Test
    public void aWrongPinIsRefusedTheRightOneAcceptedAndSetupReturnsTheNewPin() throws Exception {
        // MainActivity's request 1005.
        Intent verify = new Intent(app, LockScreenActivity.class).putExtra("_PASSWORD", "1234");
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, verify).setup().get();
        type(lock, "1235");
        assertFalse(lock.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // GeneralSettingsFragment's PIN setup.
        LockScreenActivity setup = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).setAction("_SETUP_MODE")).setup().get();
        type(setup, "4321");
        type(setup, "4321");
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("4321", shadowOf(setup).getResultIntent().getStringExtra("_PASSWORD"));
    }

    @Test
    public void theSaveScreenRenamesARecordingAndMovesItToACategory() throws Exception {
        File file = recording("Recording 1.m4a");
        // MainActivity.openSaveScreen.
        Bundle extras = new Bundle();
        extras.putString("_path", file.getAbsolutePath());
        extras.putString("_uuid", "uuid-Recording 1.m4a");
        extras.putParcelableArrayList("_categories",
                new ArrayList<>(Arrays.asList(new Category("Work", 3, 6), new Category("Ideas", 8, 9))));
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class,
                new Intent(app, SaveActivity.class).putExtras(extras)).setup().get();

        ((EditText) activity.findViewById(R.id.recording_name)).setText("Interview: Anna");
        ((ViewGroup) activity.findViewById(R.id.horizontal_content)).getChildAt(1).performClick();
        click(activity, R.id.heart, R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File renamed = new File(folder, "Interview Anna.m4a");
        assertEquals(renamed.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("_path"));
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        RecordDatabase database = RecordDatabase.getInstance(app);
        assertNull(database.getRecordByPath(file.getAbsolutePath()));
        Record record = database.getRecordByPath(renamed.getAbsolutePath());
        assertEquals("Ideas", record.getNote());
        assertTrue(record.favorite);
    }

    @Test
    public void aScheduleAddedIsStoredAndItsAlarmSet() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<SchedulesActivity> schedules =
                Robolectric.buildActivity(SchedulesActivity.class).setup();
        click(schedules.get(), R.id.fab);
        Intent request = shadowOf(schedules.get()).getNextStartedActivityForResult().intent;

        ActivityController<CreateScheduleActivity> form =
                Robolectric.buildActivity(CreateScheduleActivity.class, request).setup();
        ((EditText) form.get().findViewById(R.id.schedule_name)).setText("Lecture");
        click(form.get(), R.id.encoding);
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, list -> true)
                .getChildAt(0).performClick();
        // MP3, the first format, is kept through a rotation.
        CreateScheduleActivity create = form.recreate().get();
        click(create, R.id.date_text);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(create, R.id.save_button);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        shadowOf(schedules.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());

        List<Schedule> stored = new ScheduleDatabase(app).getAllSchedules();
        assertEquals(1, stored.size());
        Schedule schedule = stored.get(0);
        assertEquals("Lecture", schedule.title);
        assertEquals(6, schedule.priority);
        assertEquals(128, schedule.repeatCount);
        assertTrue(schedule.startTime > System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(schedule.startTime, alarm.getTriggerAtMs());
        assertEquals(View.GONE, schedules.get().findViewById(R.id.empty_state).getVisibility());
    }

    private static void pickTime(Activity activity, int id, int hour, int minute) {
        click(activity, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void anOvernightScheduleLastsUntilItsEndTimeTheNextMorning() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<SchedulesActivity> schedules =
                Robolectric.buildActivity(SchedulesActivity.class).setup();
        click(schedules.get(), R.id.fab);
        Intent request = shadowOf(schedules.get()).getNextStartedActivityForResult().intent;
        CreateScheduleActivity form = Robolectric.buildActivity(CreateScheduleActivity.class, request).setup().get();
        ((EditText) form.findViewById(R.id.schedule_name)).setText("Night shift");
        pickTime(form, R.id.start_text, 23, 0);
        pickTime(form, R.id.end_text, 1, 0);
        click(form, R.id.save_button);
        shadowOf(schedules.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        // 23:00 to 01:00 is two hours of recording, which ends the next morning.
        Schedule schedule = new ScheduleDatabase(app).getAllSchedules().get(0);
        assertEquals(2 * 60 * 60 * 1000L, schedule.length);
    }

    @Test
    public void theScheduleFormOpensOverABitRateStoredInTheEarlierForm() throws Exception {
        // A stored "196", which the audio settings read as 192 kbps.
        app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit()
                .putString("FORMAT_PREFERENCE", "4").putString("BIT_RATE_PREFERENCE", "196").commit();
        ActivityController<SchedulesActivity> schedules =
                Robolectric.buildActivity(SchedulesActivity.class).setup();
        click(schedules.get(), R.id.fab);
        Intent request = shadowOf(schedules.get()).getNextStartedActivityForResult().intent;
        CreateScheduleActivity form = Robolectric.buildActivity(CreateScheduleActivity.class, request).setup().get();
        assertEquals("M4A (AAC)", ((TextView) form.findViewById(R.id.encoding)).getText().toString());
        assertFalse(((TextView) form.findViewById(R.id.sample_rate)).getText().toString().isEmpty());
        ((EditText) form.findViewById(R.id.schedule_name)).setText("Lecture");
        click(form, R.id.save_button);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void anEditedScheduleKeepsItsOwnFormatBitRateAndCategory() throws Exception {
        AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> manager.getCategories().size() == 3);
        manager.getCategories().add(new Category("Lectures", 0));
        // MP3 at 192 kbps into Lectures, where the stored preferences say M4A at 128 kbps.
        ScheduleDatabase store = new ScheduleDatabase(app);
        store.insertSchedule(new Schedule("Lecture", System.currentTimeMillis() + 3600000L, 3600000L, 1, 6, 192, "Lectures"));
        ActivityController<SchedulesActivity> schedules =
                Robolectric.buildActivity(SchedulesActivity.class).setup();
        schedules.get().onAction(null, store.getAllSchedules().get(0));
        confirmLatestDialog();
        Intent request = shadowOf(schedules.get()).getNextStartedActivityForResult().intent;
        CreateScheduleActivity form = Robolectric.buildActivity(CreateScheduleActivity.class, request).setup().get();
        click(form, R.id.save_button);
        shadowOf(schedules.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        Schedule schedule = store.getAllSchedules().get(0);
        assertEquals(6, schedule.priority);
        assertEquals(192, schedule.repeatCount);
        assertEquals("Lectures", schedule.note);
    }
}
