/*
 * Lists recordings in the trash and lets the user restore them or delete them permanently. A
 * LoadRecordsTask fills the records list from TrashManager off the main thread, sorts it and hands
 * it to RecentlyDeletedAdapter; after a configuration change the list comes back from the saved
 * state instead. Selection is held in each DeletedRecord's selected flag. The adapter signals
 * changes with Handler message 1, and updateSelectionTitle then starts, retitles or ends a
 * contextual ActionMode. Restore and delete first ask for confirmation, change the trash and
 * RecordManager, drop the handled records from the list, and a successful restore sets RESULT_OK
 * for the caller.
 */
package com.pridedex.voicerecorder.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.lists.RecentlyDeletedAdapter;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.DeletedRecord;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.license.RecordManager;
import app.license.TrashManager;

import app.ui.DialogBuilder;

public class RecentlyDeletedActivity extends AppCompatActivity {
    /**
     * Replaced as a whole by the load task and by restored state; items are removed from it after
     * a restore or delete.
     */
    private ArrayList<DeletedRecord> records = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecentlyDeletedAdapter adapter;
    private TrashManager recordStore;
    /**
     * Kept so onDestroy can cancel it and onSaveInstanceState can check whether loading has
     * finished.
     */
    private LoadRecordsTask loadTask = null;

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    private void deleteRecords(List<DeletedRecord> selectedRecords) {
        int deleted = 0;
        // Only records whose trash deletion succeeded are collected, so failed ones stay in the
        // list.
        List<DeletedRecord> deletedRecords = new ArrayList<>();
        RecordManager recordManager = RecordManager.getInstance(this);
        for (DeletedRecord r : selectedRecords) {
            if (recordStore.deleteTrashedRecord(r, false)) {
                deleted++;
                deletedRecords.add(r);
                // Each record removed from the trash is also unregistered from RecordManager by
                // its path.
                recordManager.removeRecord(r.getPath()) ;
            }
        }

        // A toast for the count, e.g. 2 of 3 succeeding shows the plural form for 2; with none
        // succeeding only an error toast is shown.
        if (deleted > 0) {
            Toast.makeText(this, getResources().getQuantityString(R.plurals.deleted_toast,
                    deleted, deleted), Toast.LENGTH_SHORT).show();
            records.removeAll(deletedRecords);
            adapter.notifyDataSetChanged();
            // Refreshes the options menu so Select All is hidden once the list is empty.
            invalidateOptionsMenu();
            updateEmptyState();
        } else {
            Toast.makeText(this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeleteConfirmed(List<DeletedRecord> selectedRecords, DialogInterface dialog, int which) {
        deleteRecords(selectedRecords);
    }

    private void onRestoreConfirmed(List<DeletedRecord> selectedRecords, DialogInterface dialog, int which) {
        restoreRecords(selectedRecords);
    }

    private android.view.ActionMode actionMode;
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            // The selection is copied into a new list before finishActionMode runs, since
            // onDestroyActionMode clears every selected flag.
            List<DeletedRecord> selectedRecords = new ArrayList<DeletedRecord>();
            for (DeletedRecord r : records) {
                if (r.selected) {
                    selectedRecords.add(r);
                }
            }

            switch (item.getItemId()) {
                case R.id.delete:
                    showPermanentDeleteDialog(selectedRecords);
                    break;
                case R.id.restore:
                    showRestoreDialog(selectedRecords);
                    break;
                // Select All returns early and keeps the action mode open; delete and restore fall
                // through and close it after showing their dialog.
                case R.id.selectAll:
                    for (DeletedRecord r : records) {
                        r.selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    updateSelectionTitle();
                    return true;
            }

            finishActionMode();
            return false;

        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.recently_deleted_edit, menu);
            // Raises the app bar and tints the status bar (API 23 and above) while selection is
            // active; onDestroyActionMode undoes both.
            ViewCompat.setElevation(findViewById(R.id.appbar_layout), Utils.dpToPx(3.0F));
            int newColor = ContextCompat.getColor(RecentlyDeletedActivity.this,
                    Utils.getThemeResourceId(RecentlyDeletedActivity.this, R.attr.recordingItemSelection));
            if (Build.VERSION.SDK_INT >= 23) {
                RecentlyDeletedActivity.this.getWindow().setStatusBarColor(newColor);
            }


            int toolbarColor = ContextCompat.getColor(RecentlyDeletedActivity.this,
                    Utils.getThemeResourceId(RecentlyDeletedActivity.this, R.attr.colorOnBackground));

            // Each menu icon is wrapped and tinted with the theme's colorOnBackground so it fits
            // the action mode bar.
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();

                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable,
                            toolbarColor);
                    menu.getItem(i).setIcon(drawable);
                }
            }
            return true;
        }


        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Cleared first so that a later selection can start a new mode through startSelection.
            actionMode = null;
            adapter.setSelectionMode(false);
            RecentlyDeletedActivity.this.getWindow().setStatusBarColor(
                    ContextCompat.getColor(RecentlyDeletedActivity.this,
                            Utils.getThemeResourceId(RecentlyDeletedActivity.this, android.R.attr.statusBarColor)));

            ViewCompat.setElevation(findViewById(R.id.appbar_layout), Utils.dpToPx(0.0F));

            // Leaving the mode in any way, including Back, drops the whole selection.
            for (DeletedRecord r : records) {
                r.selected = false;
            }
            adapter.notifyDataSetChanged();
        }


        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, final Menu menu) {
            MenuItem deleteItem = menu.findItem(R.id.delete);
            // Delete always stays on the bar; Select All goes to the overflow menu.
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.selectAll).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }
    };

    private class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and replaces the records field with the trash contents.
            records = recordStore.getTrashedRecords();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        private void onLoadFinished(Void data) {
            // onDestroy cancels the task, so results that arrive after the activity is gone do not
            // touch its views.
            if (isCancelled()) {
                return;
            }
            RecentlyDeletedActivity.this.findViewById(R.id.loader).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();

            // Sorted on the main thread before the adapter gets the list.
            TrashManager.sortTrash(records);

            if (adapter != null) {
                adapter.setRecords(records);
            }
            updateEmptyState();
        }
    }

    private void restoreRecords(List<DeletedRecord> selectedRecords) {
        int restored = 0;
        List<DeletedRecord> restoredRecords = new ArrayList<>();
        RecordManager recordManager = RecordManager.getInstance(this);
        for (DeletedRecord r : selectedRecords) {
            // A null File means the restore failed; that record stays in the trash list.
            File file = recordStore.restoreRecord(r);
            if (file != null) {
                restored++;
                restoredRecords.add(r);
                // A successful restore registers the record again in RecordManager under its old
                // path and the restored file's absolute path, then saves it.
                recordManager.saveRecord(recordManager.addRecord(r.getPath(), file.getAbsolutePath())) ;
            }
        }
        if (restored > 0) {
            Toast.makeText(this, getResources().getQuantityString(
                    R.plurals.restored_toast, restored, restored), Toast.LENGTH_SHORT).show();
            records.removeAll(restoredRecords);
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            updateEmptyState();
            // Replaces the RESULT_CANCELED set in onCreate so the caller knows at least one record
            // came back.
            setResult(RESULT_OK);
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPermanentDeleteDialog(final List<DeletedRecord> selectedRecords) {
        int count = selectedRecords.size();
        // The dialog text uses the plural form for the number of selected records, e.g. 1 or 5.
        final String title = getResources().getQuantityString(
                R.plurals.permanently_delete_content, count, count);

        DialogBuilder builder = DialogBuilder.createDestructiveText(this, getString(R.string.delete_allert) , title);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            onDeleteConfirmed(selectedRecords, dialog, which);
        });
        builder.show();
    }

    private void showRestoreDialog(final List<DeletedRecord> selectedRecords) {
        int count = selectedRecords.size();
        final String title = getResources().getQuantityString(
                R.plurals.restore_title, count, count);

        // The restore dialog has only a title; the content argument is null.
        DialogBuilder builder = DialogBuilder.createDestructiveText(this, title , null);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setPositiveButton(R.string.restore, (dialog, which) -> {
            onRestoreConfirmed(selectedRecords, dialog, which);
        });
        builder.show();
    }

    private void updateEmptyState() {
        // The list and the empty-state view are always shown as a pair, depending on whether
        // records is empty.
        findViewById(R.id.recycler_view).setVisibility(records.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.empty_state).setVisibility(records.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Passed to the adapter through a Handler; every message is reported as handled, but only what
     * == 1 has an effect.
     */
    public Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 signals a change in the item selection
            if (msg.what == 1) {
                updateSelectionTitle();
            }

            return true;
        }
    };

    private void startSelection() {
        // Guards against starting a second action mode while one is already showing.
        if (actionMode != null) {
            return;
        }
        actionMode = startActionMode(actionCallback);
        adapter.setSelectionMode(true);
    }

    public void updateSelectionTitle() {
        // Counts the selected records, e.g. 3 selected gives the title "3"; 0 ends the action
        // mode.
        int selected = 0;

        for (DeletedRecord r : records) {
            if (r.selected) {
                selected++;
            }
        }

        if (selected > 0) {
            if (actionMode == null) {
                startSelection();
            }
            actionMode.setTitle("" + selected);
        } else if (actionMode != null) {
            finishActionMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);

        setContentView(R.layout.activity_recently_deleted);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stays CANCELED unless restoreRecords succeeds.
        setResult(RESULT_CANCELED);

        getSupportActionBar().setTitle(R.string.recently_deleted);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recordStore = new TrashManager(this);
        adapter = new RecentlyDeletedAdapter(this, new Handler(handlerCallback));
        TextView emptyText = findViewById(R.id.empty_state_text);
        // Fills the shared empty-state template with this screen's category name.
        emptyText.setText(String.format(getString(R.string.no_records_in_category), getString(R.string.recently_deleted)));
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A fresh start or a state saved before loading finished triggers a background load;
        // otherwise the saved list is shown without running the task.
        if (savedInstanceState == null || !savedInstanceState.containsKey("data")) {
            loadTask = new LoadRecordsTask();
            loadTask.execute();
        } else {
            records = savedInstanceState.getParcelableArrayList("data");
            findViewById(R.id.loader).setVisibility(View.GONE);
            adapter.setRecords(records);
            updateEmptyState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recently_deleted_main, menu);
        // Select All appears only when there are records; the invalidateOptionsMenu calls
        // elsewhere re-run this check.
        menu.findItem(R.id.selectAll).setVisible(records.size() > 0);
        return true;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancelling lets onLoadFinished see isCancelled() and skip view updates after
            // destruction.
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.selectAll:
                // Selecting all here starts the action mode through updateSelectionTitle.
                for (DeletedRecord r : records) {
                    r.selected = true;
                }
                adapter.notifyDataSetChanged();
                updateSelectionTitle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playback the adapter started when the screen goes to the background.
        adapter.stopPlayback();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved only when no load is running, so a later onCreate does not restore a
        // partial list and skip the load.
        if (records != null && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            outState.putParcelableArrayList("data", records);
        }
        super.onSaveInstanceState(outState);
    }
}
