/*
 * Hosts an editor fragment for one recording and adds a bookmarks sheet on top of it. onCreate
 * reads the recording from the launching intent and then commits the fragment. Click handlers from
 * the layout either forward to the fragment or open and close the sheet. The sheet is built from
 * the fragment's current bookmarks and the recording path.
 */
package com.pridedex.voicerecorder.ui.editor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import app.dialogs.BookmarksSheet;
import app.audio.save.AudioEditorFragment;

public class AudioEditorActivity extends AppCompatActivity {

    public static String recordExtraKey = "data";

    /**
     * Created together with the activity, so onAction and copyBookmarks reach the same instance
     * that onCreate puts into the container.
     */
    private AudioEditorFragment editorFragment = new AudioEditorFragment();
    private BookmarksSheet bookmarksDialog;

    public Record record;

    public void onAction(View view){
        editorFragment.onActionButtonClick(view);
    }

    public void onBookmarkClick(View view){

        // Without a recording there is no path to hand to the sheet, so the click is ignored.
        if(record == null){
            return;
        }

        bookmarksDialog = new BookmarksSheet();
        bookmarksDialog.setEditable(false);

        Bundle extra = new Bundle();
        extra.putParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET",editorFragment.copyBookmarks());
        extra.putString("_RECORDING_PATH",record.getPath());

        bookmarksDialog.setArguments(extra);
        bookmarksDialog.show(getSupportFragmentManager(),bookmarksDialog.getTag());
    }

    public void onBookmarkClose(View view){
        // Only the sheet from the latest onBookmarkClick is tracked. Before any click the field is
        // null and closing does nothing.
        if(bookmarksDialog != null){
            bookmarksDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent()!=null){
            record = getIntent().getParcelableExtra(recordExtraKey);
            // Clearing the intent means the extra is read once. record stays null if the extra was
            // absent.
            setIntent(null);
        }


        Utils.applyTheme(this,true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);

        setContentView(R.layout.activity_audio_editor);

        // The caller gets RESULT_CANCELED unless a later step sets another result.
        setResult(RESULT_CANCELED);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container,editorFragment).commit();

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
