/*
 * Shows a recording's bookmarks in a bottom sheet, reading the list and the recording path from
 * the fragment arguments in onCreateView. Row taps and row menu clicks come back through the
 * BookmarkActionListener methods. A tap asks a parent RecordingSheet to seek and closes the sheet,
 * while the popup menu edits a label or deletes a bookmark. Each change is written back through
 * RecordManager for the same path, passed to a parent RecordingSheet and redrawn through the
 * adapter.
 */
package app.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import app.ui.lists.BookmarkAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.views.BottomSheetListView;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;

import app.license.NotesDatabaseHelper;
import app.license.RecordManager;
import app.ui.DialogBuilder;

public class BookmarksSheet extends BottomSheetDialogFragment implements BookmarkAdapter.BookmarkActionListener {

    private View rootView;
    private BottomSheetListView listView;
    private BookmarkAdapter adapter;
    private NotesDatabaseHelper bookmarkStore;
    private String recordingPath;

    private boolean editable = true;

    private ArrayList bookmarks = new ArrayList();

    /**
     * Retaining the instance keeps fields such as editable across configuration changes, since
     * editable comes from a setter and not from the arguments.
     */
    public BookmarksSheet() {
        setRetainInstance(true);
    }

    /**
     * Must be called before onCreateView, the only place the flag reaches the adapter as its menu
     * switch; a later call does not change a list already shown.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void onMenuClicked(Bookmark bookmark, View v) {
        // A new popup anchored to the tapped view is built on each click, and returning true marks
        // every item click as handled.
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(R.menu.bookmark_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit:
                        bookmark.clone();
                        // Edit opens a text prompt prefilled with the current label; confirming
                        // passes the typed text to updateLabel, and cancelling leaves the bookmark
                        // as it was.
                        DialogBuilder dialog = DialogBuilder.createWithMessage(getActivity(), R.string.add_bookmark, null);
                        dialog.setInputField(getString(R.string.optional),
                                bookmark.getLabel(), 3, 250);
                        dialog.setInputType(InputType.TYPE_CLASS_TEXT);

                        dialog.setNegativeButtonRes(android.R.string.cancel);
                        dialog.setPositiveInput(s -> updateLabel(bookmark, s));
                        dialog.show();
                        break;
                    case R.id.delete:
                        // The list is changed first so that the list written to RecordManager and
                        // the one handed to the parent sheet already lack the bookmark; only then
                        // is the adapter told to redraw.
                        bookmarks.remove(bookmark);
                        RecordManager.getInstance(getActivity())
                                .setRecordBookmarks(recordingPath, bookmarks);

                        if (getParentFragment() != null
                                && getParentFragment() instanceof RecordingSheet) {
                            RecordingSheet sheet = (RecordingSheet) getParentFragment();
                            sheet.setBookmarks2(bookmarks);
                        }

                        adapter.notifyDataSetChanged();

                        // When the last bookmark is removed the empty-state view appears; nothing
                        // here hides it again, because this sheet never adds bookmarks.
                        if (bookmarks.size() == 0) {
                            rootView.findViewById(R.id.empty_state).setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return true;
            }

            // Sets the new label on the bookmark, then repeats the sync from the delete path:
            // store the whole list for recordingPath, update a parent RecordingSheet, redraw.
            private void updateLabel(Bookmark bookmark, String s) {
                bookmark.setLabel(s);
                RecordManager.getInstance(getActivity())
                        .setRecordBookmarks(recordingPath, bookmarks);

                if (getParentFragment() != null
                        && getParentFragment() instanceof RecordingSheet) {
                    RecordingSheet sheet = (RecordingSheet) getParentFragment();
                    sheet.setBookmarks2(bookmarks);
                }
                adapter.notifyDataSetChanged();
            }
        });

        popup.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must hold both keys; otherwise getArguments() or the list lookup gives
        // null and the calls below fail.
        rootView = inflater.inflate(R.layout.fragment_bookmarks, null);
        bookmarks = getArguments().getParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET");
        recordingPath = getArguments().getString("_RECORDING_PATH");

        listView = rootView.findViewById(R.id.listview);
        adapter = new BookmarkAdapter(getContext(), R.layout.layout_bookmark_item, bookmarks, this);
        adapter.setMenuEnabled(editable);
        listView.setAdapter(adapter);

        bookmarkStore = NotesDatabaseHelper.getInstance(getContext());

        if (bookmarks.size() == 0) {
            rootView.findViewById(R.id.empty_state).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // On tablets in landscape or on screens at least 600dp wide, the window gets a width
        // scaled from the screen width and converted to pixels, plus full height.
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(
                    Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.round_drawer_background);
    }

    @Override
    public void onBookmarkClicked(Bookmark bookmark) {
        // Seeking happens only when the sheet is a child of a RecordingSheet; the sheet closes in
        // either case.
        if (getParentFragment() != null && getParentFragment() instanceof RecordingSheet) {
            RecordingSheet recordingSheet = (RecordingSheet) getParentFragment();
            recordingSheet.seekToBookmark(bookmark);
        }
        dismiss();
    }
}
