package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.AppProcess;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.license.RecordDatabase;
import app.license.TrashManager;
import app.ui.lists.DrawerAdapter;

/** The main screen's jobs, each from the app's start (StartApp). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartApp.addRecordings(AppProcess.application());
        activity = StartApp.launch();
    }

    @After
    public void tearDown() {
        StartApp.removeRecordings(Utils.getRecordingsFolder(activity, true));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of one id in the rows a list shows. */
    private static List<String> texts(RecyclerView list, int id) {
        idle();
        List<String> texts = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return texts;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private List<String> shown() {
        return texts(activity.findViewById(R.id.recycler_view), R.id.name);
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getChildAt(shown().indexOf(name) + 1);
    }

    private void select(String name) {
        row(name).performLongClick();
        idle();
    }

    private RecyclerView drawer() {
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        return activity.findViewById(R.id.drawer_list);
    }

    private void pickCategory(String name) {
        RecyclerView drawer = drawer();
        drawer.getChildAt(texts(drawer, R.id.text).indexOf(name) + 1).findViewById(R.id.container).performClick();
        idle();
    }

    private List<String> drawerCategories() {
        List<String> rows = new ArrayList<>();
        RecyclerView drawer = drawer();
        List<String> names = texts(drawer, R.id.text), sizes = texts(drawer, R.id.size);
        for (int i = 0; i < names.size() && !sizes.get(i).isEmpty(); i++) rows.add(names.get(i) + " " + sizes.get(i));
        return rows;
    }

    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        settle();
    }

    private ActionMode actionMode() throws Exception {
        Field field = MainActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    private void act(int item) throws Exception {
        actionMode().getMenu().performIdentifierAction(item, 0);
        idle();
        settle();
    }

    private void settle() throws Exception {
        StartApp.settle(activity);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private Record record(String name) {
        return RecordDatabase.getInstance(activity).getRecordByPath(
                new File(Utils.getRecordingsFolder(activity, true), name + ".m4a").getAbsolutePath());
    }

    @Test
    public void theListShowsTheCategorysRecordingsNewestFirstOrItsEmptyState() {
        assertEquals("All recordings", title());
        assertEquals(Arrays.asList("meeting", "interview", "memo"), shown());

        pickCategory("Ideas");
        assertEquals(Collections.emptyList(), shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_records).getVisibility());
        assertEquals(activity.getString(R.string.no_records_in_category, "Ideas"),
                ((TextView) activity.findViewById(R.id.no_records_text)).getText().toString());
    }

    @Test
    public void theDrawerFiltersByCategoryKeepsItsDraggedOrderAndRenamesAndDeletesCategories() throws Exception {
        assertEquals(Arrays.asList("All recordings 3", "Favourites 1", "Recordings 1", "Work 2", "Ideas 0"),
                drawerCategories());
        pickCategory("Work");
        assertEquals("Work", title());
        assertEquals(Arrays.asList("meeting", "interview"), shown());

        // A drag of Ideas above Work, as ItemTouchHelper reports it.
        RecyclerView drawer = drawer();
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        RecyclerView.ViewHolder ideas = drawer.findViewHolderForAdapterPosition(5);
        RecyclerView.ViewHolder work = drawer.findViewHolderForAdapterPosition(4);
        assertTrue(adapter.dragCallback.onMove(drawer, ideas, work));
        adapter.dragCallback.onMoved(drawer, ideas, 5, work, 4, 0, 0);
        assertEquals(Arrays.asList("Ideas 0", "Work 2"), drawerCategories().subList(3, 5));
        activity.finish();
        activity = StartApp.launch();
        assertEquals(Arrays.asList("All recordings 3", "Favourites 1", "Recordings 1", "Ideas 0", "Work 2"),
                drawerCategories());

        // Rename "Work" through the category screen, which the menu opens.
        pickCategory("Work");
        shadowOf(activity).clickMenuItem(R.id.action_rename_category);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        CategoryActivity editor = Robolectric.buildActivity(CategoryActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.recording_name)).setText("Clients");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertEquals("Clients", title());
        assertEquals(Arrays.asList("meeting", "interview"), shown());
        assertTrue(drawerCategories().contains("Clients 2"));

        shadowOf(activity).clickMenuItem(R.id.action_delete_category);
        ok(dialog());
        assertEquals("All recordings", title());
        assertEquals(Arrays.asList("All recordings 3", "Favourites 1", "Recordings 1", "Ideas 0"), drawerCategories());
    }

    @Test
    public void searchFiltersAsTheUserTypesAndTheSortChoiceStays() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.button_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.button_search).getActionView();
        search.setQuery("me", false);
        assertEquals(Arrays.asList("meeting", "memo"), shown());
        search.setQuery("mee", false);
        assertEquals(Collections.singletonList("meeting"), shown());
        search.setQuery("", false);
        assertEquals(Arrays.asList("meeting", "interview", "memo"), shown());

        pickCategory("Work");
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        AlertDialog sort = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("sort_dialog")).getDialog();
        sort.findViewById(R.id.sort_name).performClick();
        sort.findViewById(R.id.sort_reversed_order).performClick();
        sort.findViewById(R.id.pin_favourites).performClick();
        ok(sort);
        assertEquals(Arrays.asList("interview", "meeting"), shown());

        activity.finish();
        activity = StartApp.launch();
        assertEquals(Arrays.asList("interview", "memo", "meeting"), shown());

        // The back key leaves the list.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSearchListsTheNameMatchesFirstAfterTheSortChanges() throws Exception {
        select("memo");
        act(R.id.rename);
        AlertDialog rename = dialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("memo 23");
        ok(rename);

        // "23" is in one name and in every date (the short date ends in the year).
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.button_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.button_search).getActionView()).setQuery("23", false);
        assertEquals(Arrays.asList("memo 23", "meeting", "interview"), shown());

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        AlertDialog sort = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("sort_dialog")).getDialog();
        sort.findViewById(R.id.sort_name).performClick();
        ok(sort);
        assertEquals(Arrays.asList("memo 23", "interview", "meeting"), shown());
    }

    @Test
    public void selectionActionsDeleteRenameMoveFavouriteSelectAllAndShare() throws Exception {
        select("memo");
        assertEquals("1", actionMode().getTitle().toString());
        // A tap in selection mode adds a record to the selection, a second tap takes it out.
        row("meeting").performClick();
        idle();
        assertEquals("2", actionMode().getTitle().toString());
        assertTrue(row("meeting").isActivated());
        row("meeting").performClick();
        idle();
        assertEquals("1", actionMode().getTitle().toString());

        act(R.id.add_favourite);
        assertTrue(record("memo").favorite);

        select("memo");
        act(R.id.rename);
        AlertDialog rename = dialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("notes");
        ok(rename);
        assertEquals(Arrays.asList("meeting", "interview", "notes"), shown());

        select("notes");
        act(R.id.action_move_item);
        ListView categories = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(Arrays.asList("Recordings", "Work", "Ideas"), texts(categories));
        categories.getChildAt(2).findViewById(R.id.container).performClick();
        settle();
        assertEquals("Ideas", record("notes").getNote());

        select("meeting");
        act(R.id.selectAll);
        assertEquals("3", actionMode().getTitle().toString());
        act(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Delete goes to the trash, or for good with the trash turned off.
        File trash = TrashManager.getTrashDir(activity, true);
        select("notes");
        act(R.id.delete);
        ok(dialog());
        assertEquals(Arrays.asList("meeting", "interview"), shown());
        assertEquals(1, trash.list((dir, name) -> name.startsWith(".deleted")).length);
        activity.getSharedPreferences("VOICE_RECORDER_PREFERENCE", 0).edit()
                .putBoolean("ENABLE_RECENTLY_DELETED", false).apply();
        select("interview");
        act(R.id.delete);
        ok(dialog());
        assertEquals(Collections.singletonList("meeting"), shown());
        assertEquals(1, trash.list((dir, name) -> name.startsWith(".deleted")).length);
        assertFalse(new File(Utils.getRecordingsFolder(activity, true), "interview.m4a").exists());
    }
}
