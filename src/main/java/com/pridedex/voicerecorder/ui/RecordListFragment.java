/*
 * Shows the activity's records in a RecyclerView under a header row, narrows them by a search
 * query, and marks the record that the AudioService media session is playing or has paused.
 * Records come in through setRecords, are sorted and optionally filtered, and updateRecordList
 * then hands them to the adapter and picks the empty, no-results or loading view. While a search
 * runs, unfilteredRecords keeps the list the search started from and records holds the hits.
 * onCreateView must run first because it sets the activity, views and adapter; onStart connects
 * the media browser and registers two receivers, and onStop undoes them.
 */
package com.pridedex.voicerecorder.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.services.AudioService;
import com.pridedex.voicerecorder.utils.Utils;

import app.ui.DialogBuilder;
import app.ui.ListDividerDecoration;
import app.ui.lists.RecordListAdapter;
import app.license.AppPreferences;
import app.license.RecordManager;
import app.license.RecordSearcher;
import app.dialogs.RecordDetailsSheet;
import dialogs.SortDialogFragment;
import app.util2.FileNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordListFragment extends Fragment {

    /**
     * The list the adapter shows. During a search it is replaced by search hits while the original
     * is kept in unfilteredRecords. It is raw-typed and cast to Record where it is used.
     */
    public List records = new ArrayList();

    private RecyclerView recyclerView;
    private RecordListAdapter adapter;
    private TextView noRecordsText;
    private View noRecordsView;
    private View noResultsView;
    private View loadingView;
    private View rootView;
    private MainActivity activity;
    private MenuItem searchMenuItem;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    /**
     * Non-null exactly while a non-empty query is applied. filterRecords saves the pre-search list
     * here on the first non-empty query, and restores and clears it on an empty one.
     * updateEmptyState uses its nullness to choose between the no-results and no-records views.
     */
    private List unfilteredRecords = null;
    /**
     * Layout manager state saved in onDestroy. The next setRecords call applies it once and then
     * clears it.
     */
    private Parcelable layoutState = null;
    /**
     * Given to the adapter in onCreateView. The adapter posts item events here, and
     * MessageCallback dispatches them by message code.
     */
    private final Handler handler = new Handler(new MessageCallback());
    /**
     * The record that showRenameDialog renames, so it must be set before that method is called.
     */
    public Record selectedRecord = null;

    /**
     * Added in onViewCreated. Its search field calls filterRecords on every text change.
     */
    private MenuProvider menuProvider = new MenuProvider() {
        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            // Handled ids return true. Unknown ids return false so another menu handler can take
            // them.
            switch (item.getItemId()) {
                case R.id.action_delete_category:
                    activity.confirmDeleteCategory();
                    return true;
                case R.id.action_rename_category:
                    activity.openEditCategory();
                    return true;
                case R.id.action_sort:
                    showSortDialog();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            // In activity state 4 no menu is inflated, so onPrepareMenu finds no search item and
            // collapseSearch then does nothing.
            if (activity.state == 4) {
                return;
            }

            menuInflater.inflate(R.menu.main_fragment, menu);

            MenuItem searchItem = menu.findItem(R.id.button_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Setting an empty query through the SearchView makes the text listener call
                    // filterRecords with an empty string, which restores the unfiltered list as
                    // the search closes.
                    searchView.setQuery("", true);
                    activity.setStatusBarTint(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    activity.setStatusBarTint(true);
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String queryText) {
                    // Filters on each change rather than on submit, so the list follows the typed
                    // text.
                    filterRecords(queryText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String string) {
                    // Returning false leaves submit to the SearchView's default handling.
                    return false;
                }
            });
        }

        @Override
        public void onPrepareMenu(Menu menu) {
            // Kept so collapseSearch can close the search later. It is null when the menu was not
            // inflated.
            searchMenuItem = menu.findItem(R.id.button_search);

            // Rename and delete show only when the selected category index is above 1 and Utils
            // accepts the category as selectable. For example, index 0 or 1 hides both items.
            boolean showCategoryActions = activity.selectedCategory > 1
                    && Utils.isSelectableCategory(activity.getSelectedCategory(), activity);

            MenuItem deleteItem = menu.findItem(R.id.action_delete_category);
            // The null checks cover a menu that lacks these items, as when state 4 skipped
            // inflation.
            if (deleteItem != null) {
                deleteItem.setVisible(showCategoryActions);
            }

            MenuItem renameItem = menu.findItem(R.id.action_rename_category);
            if (renameItem != null) {
                renameItem.setVisible(showCategoryActions);
            }
        }
    };
    /**
     * The last text passed to filterRecords, shown in guillemets by the no-results view.
     */
    private String searchQuery = "";
    /**
     * Sends every playback state change, together with the controller's current metadata, to
     * onPlaybackChanged.
     */
    private MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            RecordListFragment.this.onPlaybackChanged(
                    RecordListFragment.this.mediaController.getMetadata(), state);
        }
    };

    private BroadcastReceiver stopPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stop broadcast passes null for both metadata and state, so no record is given a
            // playing uri.
            if (intent.getAction().equals("com.smartmobitools.voicerecorder.STOP_PLAYBACK")) {
                onPlaybackChanged(null, null);
            }
        }
    };
    private BroadcastReceiver stateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores a null or different action, and broadcasts that arrive when there is no
            // activity reference.
            if (action == null || !action.equals("com.pridedex.voicerecorder.STATE_CHANGED")
                    || RecordListFragment.this.activity == null) {
                return;
            }

            RecordListFragment.this.activity.updateDrawer();
        }
    };

    /**
     * Binds to AudioService's media browser service. Once it is connected, a controller is built
     * from the session token, the callback is registered, and the current state is applied at once
     * so the rows are right before any change arrives.
     */
    private void connectMediaBrowser() {
        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getContext(), AudioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        super.onConnected();

                        // The isAdded check keeps a connection that completes after the fragment
                        // was removed from building a controller with a null context.
                        if (mediaBrowser.isConnected() && RecordListFragment.this.isAdded()) {
                            RecordListFragment.this.mediaController = new MediaControllerCompat(
                                    RecordListFragment.this.getContext(),
                                    mediaBrowser.getSessionToken());

                            RecordListFragment.this.mediaController.registerCallback(
                                    RecordListFragment.this.mediaControllerCallback);

                            RecordListFragment.this.onPlaybackChanged(
                                    RecordListFragment.this.mediaController.getMetadata(),
                                    RecordListFragment.this.mediaController.getPlaybackState());
                        }
                    }

                    @Override
                    public void onConnectionSuspended() {
                        super.onConnectionSuspended();
                        // When the connection is suspended, the playing mark is cleared through
                        // the null-state path.
                        onPlaybackChanged(null, null);
                    }
                }, null);

        // The connection is made asynchronously, and onConnected runs later.
        mediaBrowser.connect();
    }

    /**
     * Does nothing if no browser was made. The callback is removed before disconnecting so
     * no late state reaches this fragment.
     */
    private void disconnectMediaBrowser() {
        if (mediaBrowser != null) {
            if (mediaController != null)
                mediaController.unregisterCallback(mediaControllerCallback);
            mediaBrowser.disconnect();
        }
    }

    /**
     * Counts the records for which activity.matchesRecord returns true and reports that count. For
     * example, two matches out of three show the plural message for 2, and zero matches show the
     * error string. It then closes the search, refreshes the recordings, and shows the fab again
     * in state 2.
     */
    private void deleteRecords(final List recordsToDelete,
                               DialogInterface dialog,
                               int which) {

        int deletedRecords = 0;

        for (Object recordObj : recordsToDelete) {
            Record record = (Record) recordObj;
            if (activity.matchesRecord(record))
                deletedRecords++;
        }

        if (deletedRecords > 0)
            activity.showSnackbar(getResources().getQuantityString(R.plurals.deleted_toast, deletedRecords, deletedRecords));
        else
            activity.showSnackbar(getString(R.string.delete_error));

        // Collapsing the search also clears the query through the collapse listener, so the list
        // goes back to its unfiltered form.
        collapseSearch();

        if (deletedRecords >= 0)
            activity.refreshRecordings();

        if (activity.fab != null
                && activity.state == 2)
            activity.fab.show();
    }

    /**
     * The typed name goes through Utils.sanitizeFileName before the activity gets it, and action
     * mode ends afterwards.
     */
    private void renameRecord(Record record, String newName) {
        newName = Utils.sanitizeFileName(newName);
        activity.moveRecordToCategory(record, newName);
        activity.finishActionMode();
    }

    /**
     * An empty query restores a copy of the saved list, resets each record's group mode and clears
     * the saved list. A non-empty query saves the current list only on the first query, so typing
     * "a" and then "ab" searches the original list both times, not the hits for "a". Either way
     * the result is sorted with the current comparator and redrawn.
     */
    private void filterRecords(String string) {
        // Without an activity there is no comparator to sort with, so nothing changes.
        if (activity == null) {
            return;
        }

        searchQuery = string;

        if (string.equals("")) {
            // There is nothing to restore when no search was applied, for example when an already
            // empty query is cleared.
            if (unfilteredRecords == null)
                return;

            records = new ArrayList(unfilteredRecords);

            for (Record record : (List<Record>) records)
                record.resetGroupMode();

            unfilteredRecords = null;
        } else {
            if (unfilteredRecords == null)
                unfilteredRecords = records;

            records = RecordSearcher.getInstance().searchRecords(string, unfilteredRecords);
        }

        Collections.sort(records, Utils.getRecordComparator(activity));

        updateRecordList();
    }

    /**
     * Builds the header row and hands the list to the adapter. It then reads the session's
     * playback state through a short-lived controller so the playing mark is applied to the new
     * rows.
     */
    private void updateRecordList() {
        // Returns when the fragment is detached or the activity is finishing, because getString
        // and the views need a live host.
        if (!isAdded() || activity == null) return;

        if (activity.isFinishing())
            return;

        updateEmptyState();

        RecordListAdapter.SectionItem header;
        // Category index 0 uses the all-records title. Otherwise the header takes its text from
        // the first record's note and its icon and parent id from the selected category, and an
        // empty list gets a blank header.
        if (activity.selectedCategory == 0) {
            final String headerText = getString(R.string.all_record);
            header = new RecordListAdapter.SectionItem(activity, headerText, R.drawable.label, -1);
        } else if (records.size() > 0) {
            String headerText = ((Record) records.get(0)).getNote();
            Category category = activity.getSelectedCategory();
            int icon = Utils.getCategoryIconRes(category, activity);
            header = new RecordListAdapter.SectionItem(activity, headerText, icon, category.getParentId());
        } else {
            header = new RecordListAdapter.SectionItem(activity, "", R.drawable.label, -1);
        }
        adapter.header = header;
        adapter.setRecords(records);

        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            // Exceptions from building the controller are printed rather than thrown, so a failed
            // playback lookup does not stop the list from drawing.
            try {
                MediaControllerCompat tempController = new MediaControllerCompat(getContext(),
                        mediaBrowser.getSessionToken());
                onPlaybackChanged(tempController.getMetadata(),
                        tempController.getPlaybackState());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the playing path and pause flag to every record in both the shown list and the saved
     * pre-search list, so rows keep their state when a search ends. A null uri is passed when
     * nothing is playing or paused.
     */
    private void updatePlayingRecord(String recordUri, boolean isPaused) {
        // Before onCreateView there is no adapter to notify, so nothing is updated.
        if (adapter == null)
            return;

        for (Record record : (List<Record>) records)
            record.setMatchState(recordUri, isPaused);

        if (unfilteredRecords != null)
            for (Record record : (List<Record>) unfilteredRecords)
                record.setMatchState(recordUri, isPaused);

        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses among the loading, list, no-results, no-records and tips views from whether records
     * is empty and whether a search is applied. It starts the empty-state animation only when the
     * no-records view shows.
     */
    private void updateEmptyState() {
        boolean isEmpty = (records.size() == 0);

        // The loading view shows only while the list is empty and RecordManager.isLoadingEmpty
        // returns true.
        boolean isInitialLoading = (isEmpty && RecordManager.getInstance(activity).isLoadingEmpty());

        loadingView.setVisibility(isInitialLoading ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.recycler_view).setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        Drawable icon = ((ImageView) rootView.findViewById(R.id.animated_image)).getDrawable();

        // A saved pre-search list means a search is applied. An empty result then shows the
        // no-results view with the query, for example «memo», and the animation is stopped.
        if (unfilteredRecords != null) {
            noResultsView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            ((TextView) noResultsView.findViewById(R.id.no_results_search_term)).setText(String.format("«%s»", searchQuery));
            noRecordsView.setVisibility(View.GONE);
            rootView.findViewById(R.id.tips_view).setVisibility(View.GONE);

            if (icon instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) icon).stop();
            } else if (icon instanceof AnimatedVectorDrawableCompat) {
                ((AnimatedVectorDrawableCompat) icon).stop();
            }
        } else {
            if (isEmpty) {
                // An empty database gets the general message. Otherwise the message names the
                // selected category.
                boolean isDbEmpty = RecordManager.getInstance(activity).getRecords().size() == 0;
                // Before the first load there are no categories yet (the loading view shows).
                String categoryName = activity.hasNoCategories() ? "" : activity.getSelectedCategory().getName();

                String message = isDbEmpty ?
                        getString(R.string.no_records_in_database) :
                        getString(R.string.no_records_in_category, categoryName);

                noRecordsText.setText(message);

                // Both the platform and the compat animated drawable are checked, since the image
                // view may hold either.
                if (icon instanceof AnimatedVectorDrawable) {
                    ((AnimatedVectorDrawable) icon).start();
                } else if (icon instanceof AnimatedVectorDrawableCompat) {
                    ((AnimatedVectorDrawableCompat) icon).start();
                }
            } else {
                if (icon instanceof AnimatedVectorDrawable) {
                    ((AnimatedVectorDrawable) icon).stop();
                } else if (icon instanceof AnimatedVectorDrawableCompat) {
                    ((AnimatedVectorDrawableCompat) icon).stop();
                }
            }

            noRecordsView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            noResultsView.setVisibility(View.GONE);
            // Tips show only for an empty list while MainActivity's first-run flag is set and the
            // layout is not tablet landscape.
            rootView.findViewById(R.id.tips_view).setVisibility(
                    (isEmpty && MainActivity.sFirstRunPending && !MainActivity.isTabletLandscape) ?
                            View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the menu has no search item.
     */
    public void collapseSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
            if (activity != null) {
                // Invalidating rebuilds the menu, which runs onPrepareMenu again.
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * With the recently-deleted preference on, a single fixed message is used. Otherwise a plural
     * permanent-delete message carries the count, for example the plural for 3 when three records
     * are passed. deleteRecords runs only from the positive button.
     */
    public void showDeleteDialog(final List recordsToDelete) {
        // The dialog needs resources and a host activity, so a detached fragment shows none.
        if (!isAdded()) {
            return;
        }

        boolean isRecentlyEnabled = new AppPreferences(activity)
                .isRecentlyDeletedEnabled();

        int numRecords = recordsToDelete.size();
        String message = isRecentlyEnabled
                ? getResources().getString(R.string.delete_allert)
                : getResources().getQuantityString(R.plurals.permanently_delete_content, numRecords, numRecords);

        DialogBuilder builder = DialogBuilder.createWithText(getActivity(),
                getResources().getString(R.string.delete),
                message);

        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            deleteRecords(recordsToDelete, dialog, which);
        });

        builder.show();
    }

    /**
     * Checks if the fragment is not attached to an activity
     * or if the adapter is not properly initialized.
     */

    public boolean isUninitialized() {
        return (activity == null || adapter == null);
    }

    /**
     * Notifies the whole list, because flags such as the star or the playing mark may change on
     * any row.
     */
    public void refreshAdapter() {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Prefills the input with FileNames.getBaseName of the record's file name, and renames only
     * from the positive button.
     */
    public void showRenameDialog() {
        if (getActivity() == null) {
            return;
        }
        // Captured now, so a later change to selectedRecord does not change which record the
        // dialog renames.
        final Record record = selectedRecord;

        DialogBuilder builder = DialogBuilder.createWithMessage(
                getActivity(),
                R.string.rename_record,
                null
        );

        builder.setInputField(null, FileNames.getBaseName(record.getFileName()), 2, 64);
        builder.setInputType(1);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setPositiveInput((newName) -> renameRecord(record, newName));
        builder.show();
    }

    /**
     * Shows the new list and then applies any saved layout state. If a record reports isSynced, it
     * scrolls to one past the first such record at half the root view's height. For example, a
     * first synced record at index 3 with a 1000 px root gives position 4 at offset 500.
     */
    public void setRecords(List records) {
        this.records = records;
        updateRecordList();

        int position = -1;

        for (int i = 0; i < this.records.size(); i++) {
            if (((Record) this.records.get(i)).isSynced()) {
                position = i + 1;
                break;
            }
        }

        // The state is applied once and cleared, so later list updates keep the user's own scroll
        // position.
        if (layoutState != null) {
            if (recyclerView.getLayoutManager() != null)
                recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
            layoutState = null;
        }

        // This scroll runs after the restore, so it takes effect when both apply.
        if (position >= 0
                && rootView != null) {
            int offset = rootView.getHeight() / 2;
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (llm != null) {
                llm.scrollToPositionWithOffset(position, offset);
            }
        }
    }

    /**
     * Opens the sort dialog with the stored field, order and pin setting. This fragment is set as
     * the dialog's target fragment, and applySort takes the same three kinds of values.
     */
    public void showSortDialog() {
        AppPreferences preferences = new AppPreferences(activity);
        Fragment sortDialogFragment = SortDialogFragment.newInstance(
                preferences.getSortField(),
                preferences.getSortOrder(),
                preferences.getPinLiked()
        );
        sortDialogFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(sortDialogFragment, "sort_dialog");
        transaction.commit();
    }

    public void onPlaybackChanged(MediaMetadataCompat mediaMetadata, PlaybackStateCompat playbackState) {
        String uri = null;

        if (playbackState != null
                && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_PAUSED)
                && mediaMetadata != null) {
            uri = mediaMetadata
                    .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

            uri = Uri.parse(uri).getPath();
        }

        boolean isPaused = (playbackState != null
                && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED);

        updatePlayingRecord(uri, isPaused);
    }

    /**
     * Only orderIndex 1 is stored as true; every other value is stored as false. The manager
     * re-sorts its records, and the shown list (a category's or a search's copy) is re-sorted too
     * before it is redrawn.
     */
    public void applySort(int fieldIndex, int orderIndex, boolean pinLiked) {
        new AppPreferences(activity)
                .saveSortSettings(fieldIndex, orderIndex == 1, pinLiked);

        RecordManager.getInstance(activity).sortRecords();
        Collections.sort(records, Utils.getRecordComparator(activity));

        updateRecordList();
    }

    /**
     * Inflates the layout, sets the activity reference and configures the list. It then builds an
     * empty adapter and draws whatever records holds at once.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = layoutInflater.inflate(R.layout.activity_main, container, false);

        this.activity = (MainActivity) getActivity();

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setInitialPrefetchItemCount(4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.addItemDecoration(new ListDividerDecoration(activity));
        // With no item animator, the whole-list notifications used here redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);

        // The fab reacts to scrolling only in state 2. More than 10 px down while it is visible
        // hides it; more than 5 px up while it is not visible shows it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (activity == null
                        || activity.fab == null
                        || activity.state != 2) {
                    return;
                }

                if (dy > 10
                        && activity.fab.getVisibility() == View.VISIBLE)
                    activity.fab.hide();

                else if (dy < -5
                        && activity.fab.getVisibility() != View.VISIBLE)
                    activity.fab.show();
            }
        });

        noRecordsView = rootView.findViewById(R.id.no_records);
        noRecordsText = (TextView) rootView.findViewById(R.id.no_records_text);
        noResultsView = rootView.findViewById(R.id.no_results_text);

        loadingView = rootView.findViewById(R.id.recording_loading_in_progress);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The adapter starts empty, and updateRecordList later fills it. The handler receives its
        // item events.
        adapter = new RecordListAdapter(
                new ArrayList<>(),
                getActivity(), handler);

        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);

        if (records != null)
            updateRecordList();

        return rootView;
    }

    /**
     * Saves the layout manager state into layoutState, which the next setRecords applies.
     */
    @Override
    public void onDestroy() {
        if (recyclerView.getLayoutManager() != null)
            layoutState = recyclerView.getLayoutManager().onSaveInstanceState();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume asks the activity to refresh the recordings, so the list is reloaded whenever
     * the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.refreshRecordings();
    }

    /**
     * Connects to the media session and registers the stop-playback and state-changed receivers as
     * not exported, so broadcasts from other apps are not delivered to them. onStop undoes all
     * three.
     */
    @Override
    public void onStart() {
        super.onStart();

        connectMediaBrowser();

        IntentFilter stopPlaybackFilter = new IntentFilter();
        stopPlaybackFilter.addAction("com.smartmobitools.voicerecorder.STOP_PLAYBACK");
        ContextCompat.registerReceiver(getActivity(), stopPlaybackReceiver, stopPlaybackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter stateChangedFilter = new IntentFilter();
        stateChangedFilter.addAction("com.pridedex.voicerecorder.STATE_CHANGED");
        ContextCompat.registerReceiver(getActivity(), stateChangedReceiver, stateChangedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();

        disconnectMediaBrowser();
        activity.unregisterReceiver(stopPlaybackReceiver);
        activity.unregisterReceiver(stateChangedReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle owner, so the menu is added at RESUMED and removed when the
        // view is destroyed, with no manual cleanup.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Handles adapter events by message code. Code 4 refreshes the selection UI, 1 handles a
     * record click, 2 toggles favourite and refreshes, and 5 opens the details sheet. Unknown
     * codes return false.
     */
    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            final int ID_SELECT = 4;

            if (msg.what == ID_SELECT) {
                activity.updateSelectionUi();
                return true;

            } else if (msg.what == 1) { // record clicked
                final Record record = (Record) msg.obj;

                // Only records whose active flag is set respond to a click.
                if (record != null
                        && record.active) {
                    // In selection mode a click toggles the star, which the count, the highlight
                    // and the actions read, instead of opening the record.
                    if (activity.isSelectionActive()) {
                        record.setStarred(!record.isStarred());
                        activity.updateSelectionUi();
                        refreshAdapter();
                        return true;
                    }

                    // The record goes to the view model first. The activity switches to state 4
                    // only if it is not already there, and action mode ends before the switch.
                    activity.recordViewModel.setRecord(record, RecordManager.getInstance(getContext()));
                    if (activity.state != 4) {
                        activity.finishActionMode();
                        activity.switchState(4);
                    }

                    refreshAdapter();
                }

                return true;
            } else if (msg.what == 2) {
                final Record record = (Record) msg.obj;
                activity.toggleFavourite(record);
                activity.refreshRecordings();
                return true;
            } else if (msg.what == 5) {
                final Record record = (Record) msg.obj;
                // The sheet is shown only while the fragment is added and resumed, because showing
                // a dialog fragment after state is saved throws.
                if (record != null && isAdded() && isResumed()) {
                    RecordDetailsSheet dialog = new RecordDetailsSheet();
                    dialog.setRecord(record);
                    dialog.setListener(id -> activity.onRecordMenuItem(record, id));
                    dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
                }
                return false;
            } else
                return false;
        }
    }
}
