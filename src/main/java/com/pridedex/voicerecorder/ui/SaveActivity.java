/*
 * Shows one recording's details (encoding, duration, size and folder) and lets the user rename it,
 * pick a category from a horizontal row, mark it favourite, move it to trash or share it. The
 * path, uuid, category list, selected index and favourite flag come from intent extras or saved
 * state through restoreState, which has to run before anything reads them. onCreate then presets a
 * cancelled result, builds the widgets and calls bindRecordingInfo, which adds one view per
 * Category, so child indices in horizontalContent line up with positions in categories.
 * saveChanges sends the rename, category and favourite to RecordManager and returns the possibly
 * new path in an OK result.
 */
package com.pridedex.voicerecorder.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.views.HeartView;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import app.license.AppPreferences;
import app.license.RecordManager;

import app.ui.DialogBuilder;

import app.util2.FileNames;

public class SaveActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These keys serve both as intent extras and as saved-state keys; INDEX holds an int position
     * in the bundle but a category name string in the result intents.
     */
    public static final String INDEX = "_current_category";
    public static final String CATEGORIES = "_categories";
    public static final String FAVOURITES = "_favourites";
    public static final String PATH = "_path";
    public static final String UUID = "_uuid";

    /**
     * Index into both categories and the children of horizontalContent; tapping a category view
     * changes it.
     */
    private int currentCategory = 0;
    private ArrayList categories = new ArrayList();
    private LinearLayout horizontalContent;
    private EditText nameInput;

    private boolean favourite;
    private AppCompatButton deleteButton;
    private AppCompatButton shareButton;

    private String path;
    private String uuid;

    /**
     * The file name without directory or extension, derived from path in restoreState; saveChanges
     * compares the edited text against it to decide whether to rename.
     */
    private String name;
    private AppPreferences helper;

    private void bindRecordingInfo()  {
        File file = new File(path);
        // Any dot is stripped from the extension before it is mapped to an encoding code.
        String extension = FileNames.getExtension(path).replace(".", "");
        int encoding = FileNames.getEncoding(extension);
        // Whole KiB by integer division, so a trailing part below 1024 bytes is dropped; for
        // example 3,200,000 bytes gives 3125 here and "3.05 MB" below.
        int size = (int) (file.length() / 1024);
        int duration = Utils.getAudioDuration(file) / 1000;
        // Now bind them to views
        TextView typeTextView = (TextView) findViewById(R.id.encoding);
        typeTextView.setText(String.format("%s",FileNames.getEncodingName(encoding)));
        TextView sizeMbView = (TextView) findViewById(R.id.duration);
        // Minutes are not capped at 59: 125 seconds gives "02:05", and 3725 gives "62:05".
        sizeMbView.setText(String.format("%02d:%02d", duration / 60, duration % 60));
        TextView totalKbView = (TextView) findViewById(R.id.size);
        totalKbView.setText(String.format("%.2f MB",(float) size / (float) 1024));
        TextView directory = (TextView) findViewById(R.id.directory);
        directory.setText(getParentDirectory(path));
        // Set the file name
        nameInput.setText(name);
        // Views are appended in list order, so the position a view reports on click matches its
        // Category's index.
        for (Category x : (ArrayList<Category>) categories) {
            addCategoryView(x.getName(), Utils.getCategoryIconRes(x, SaveActivity.this));
        }

        // Highlights the selection restored from the bundle, which may be nonzero after
        // recreation.
        updateCategoryColors();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.delete_button) {
                // Quantity 1 because only this one recording is deleted.
                String content = getResources().getQuantityString(
                        R.plurals.permanently_delete_content, 1, 1);

                DialogBuilder builder = DialogBuilder.createDestructiveText(SaveActivity.this,
                                getString(R.string.delete), content);
                        builder.setNegativeButtonRes(android.R.string.cancel);
                        // The recording is only trashed if the user confirms with the positive
                        // button.
                        builder.setPositiveButton(R.string.delete, (dialog,which) -> deleteRecording(dialog,which));
                builder.show();
        } else if (v.getId() == R.id.share) {
                intent = new Intent(Intent.ACTION_SEND);
                // The receiving app gets temporary read access to the content URI; without this
                // flag it could not open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/*");
                File media = new File(path);
                // The authority is the package name plus ".provider" and must match the
                // FileProvider declared for the app.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", media);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share via"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State comes from savedInstanceState first, so a category the user picked before
        // recreation wins over the value in the launch extras.
        super.onCreate(savedInstanceState);
        // Apply theme
        Utils.applyTheme(SaveActivity.this, false);
        // Get the bundle
        if (savedInstanceState != null) {
            // Then restore the state
            restoreState(savedInstanceState);
        } else if (getIntent().getExtras() != null) {
            restoreState(getIntent().getExtras());
        }
        // Set again after a recreation too, since an activity's result does not survive it.
        if (getIntent().getExtras() != null) {
            // 在此处设置结果以返回到调用活动
            String item = categories.size() > 0 ? ((Category)categories.get(currentCategory)).getName() : null;
            Intent parent = new Intent();
            // If categories is empty, INDEX is null in this result.
            parent.putExtra(PATH, getIntent().getExtras().getString(PATH));
            parent.putExtra(INDEX, item);
            parent.putExtra(UUID, uuid);
            setResult(Activity.RESULT_CANCELED, parent);
        }
        setContentView(R.layout.activity_save);
        // Init widgets
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // App Bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Widgets
        deleteButton = (AppCompatButton) findViewById(R.id.delete_button);
        shareButton = (AppCompatButton) findViewById(R.id.share);
        // 按钮
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // 心脏偏好
        HeartView heart = (HeartView) findViewById(R.id.heart);
        // The heart only updates the favourite field; nothing is stored until saveChanges runs.
        heart.setState(favourite);
        heart.setListener(fav -> setFavourite(fav));
        // 保存
        findViewById(R.id.action_save).setOnClickListener(v -> onSaveAction(v));
        // 水平视图
        horizontalContent = (LinearLayout) findViewById(R.id.horizontal_content);
        // 录音名称
        nameInput = (EditText) findViewById(R.id.recording_name);
        // The watcher is attached before bindRecordingInfo calls setText, so the initial name also
        // sets the save button's starting state. A name needs at least 3 characters; saveChanges
        // checks again after sanitizing, which may shorten it.
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // If the name is shorter than 3, disable the button
                boolean enabled = s.length() > 2;
                findViewById(R.id.action_save).setEnabled(enabled);
                findViewById(R.id.action_save).setAlpha(enabled ? 1.0f : 0.5f);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Init the helper
        helper = new AppPreferences(SaveActivity.this);
        // Bind now
        bindRecordingInfo();
        // 最终动画化所有子项
        animateCategories();
    }

    private void addCategoryView(String name, int icon) {
        // Inflated with no parent, so the margins are applied through the explicit LayoutParams
        // passed to addView.
        View view = LayoutInflater.from(SaveActivity.this).inflate(R.layout.save_category_item,null);
        ((TextView)view.findViewById(R.id.title)).setText(name);
        ((ImageView)view.findViewById(R.id.icon)).setImageResource(icon);
        LinearLayout.LayoutParams layoutParams = new LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Utils.dpToPx(4.0F), Utils.dpToPx(4.0F), Utils.dpToPx(4.0F), Utils.dpToPx(4.0F));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's position in the row is the category index, which holds only while
                // views are added in categories order.
                currentCategory = horizontalContent.indexOfChild(view);
                updateCategoryColors();
            }
        });
        horizontalContent.addView(view, layoutParams);
    }

    private void animateCategories() {
        final LinearLayout content = (LinearLayout) findViewById(R.id.content);
        // Posted so it runs after layout, when the children of content exist with their final
        // alpha.
        content.post(new Runnable() {
            @Override
            public void run() {
                int count = content.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = content.getChildAt(i);
                    // Create animation now
                    ObjectAnimator oa = ObjectAnimator.ofFloat(v, "alpha", 0f, v.getAlpha());
                    oa.setDuration(140);
                    // Staggered entry: child i starts after 200 + 100·i ms, so the third child (i
                    // = 2) starts at 400 ms and finishes at 540 ms.
                    oa.setStartDelay((i * 100) + 200);
                    oa.start();
                    v.setAlpha(0f);
                }
            }
        });
    }

    /**
     * On success, finishes with RESULT_OK and an intent whose action is "ACTION_DELETE", which
     * lets the caller tell a deletion apart from a save; on failure the activity stays open.
     */
    private void deleteRecording(DialogInterface dialog, int which) {
        String name = this.name;
        RecordManager helper = RecordManager.getInstance(SaveActivity.this);
        if (helper.trashRecord(path, uuid)) {
            Toast.makeText(this, name + " deleted", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK, new Intent("ACTION_DELETE"));
            finish();
            return;
        }
        Toast.makeText(this, "An error occurred while deleting recording", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String getParentDirectory(String path) {
        File file = new File(path);
        return file.getParent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up navigation leaves the cancelled result set in onCreate in place.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_save) {
            if (saveChanges()) {
                finish();
                return true;
            }
            // The item counts as handled even when saving fails, so the activity stays open for a
            // correction.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate(Bundle)} or
     * {@link #onRestoreInstanceState(Bundle)} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * @param savedInstanceState
     *            The {@link Bundle} in which the state of the activity is saved when it is spontaneously destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(PATH, path);
        savedInstanceState.putString(UUID, uuid);
        // Saved as an int position, which restoreState reads back with getInt.
        savedInstanceState.putInt(INDEX, currentCategory);
        savedInstanceState.putParcelableArrayList(CATEGORIES, categories);
        savedInstanceState.putBoolean(FAVOURITES, favourite);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The save button follows the same path as the save menu item.
     */
    private void onSaveAction(View trigger) {
        if (saveChanges()) {
            finish();
        }
    }

    /**
     * Used for both the saved-state bundle and the launch extras, since both use the same keys.
     */
    private void restoreState(Bundle savedInstanceState) {
        currentCategory = savedInstanceState.getInt(INDEX, 0);
        favourite = savedInstanceState.getBoolean(FAVOURITES, false);
        categories = savedInstanceState.getParcelableArrayList(CATEGORIES);
        path = savedInstanceState.getString(PATH);
        uuid = savedInstanceState.getString(UUID);
        name = FileNames.removeExtension(FileNames.getFileName(path));
    }

    /**
     * The local path is updated after a rename, so the category, favourite and result all refer to
     * the renamed file; this.path keeps the old value. Returns false for a sanitized name under 3
     * characters or a failed rename. If nameInput is null it returns true without setting a
     * result.
     */
    public boolean saveChanges() {
        String originalName = this.name;
        String path = this.path;
        if (nameInput != null) {
            String newName = Utils.sanitizeFileName(nameInput.getText().toString());
            if (newName.length() < 3) {
                return false;
            }
            if (!newName.equals(originalName)) {
                // Rename the file
                File newFile = RecordManager.getInstance(SaveActivity.this).renameRecordFile(path, newName);
                // A null return is reported as a name clash.
                if (newFile == null) {
                    Toast.makeText(SaveActivity.this, "File with the same name already exists", Toast.LENGTH_SHORT).show();
                    return false;
                }
                path = newFile.getAbsolutePath();
            }

            // 为此记录分配新类别
            String item = categories.size() > 0 ? ((Category)categories.get(currentCategory)).getName() : null;
            if (item != null && !item.isEmpty()) {
                // setRecordName receives the selected category's name; an empty or missing name
                // causes no call.
                RecordManager.getInstance(SaveActivity.this).setRecordName(path, item);
            }
            // Set favourite
            if (favourite) {
                RecordManager.getInstance(SaveActivity.this).setRecordFavorite(path, favourite);
            }
            // Set result
            Intent result = new Intent();
            result.putExtra(PATH, path);
            result.putExtra(INDEX, item);
            result.putExtra(UUID, uuid);
            setResult(Activity.RESULT_OK, result);
        }
        return true;
    }

    private void setFavourite(boolean fav) {
        this.favourite = fav;
    }

    /**
     * The selected item uses the color that Record.getCircleColor returns for the category's
     * parentId minus one; all others use the theme's colorOnSurfaceVariant. Both the title and the
     * icon tint change. With no categories it returns before indexing the list.
     */
    private void updateCategoryColors() {
        if (categories.size() == 0) {
            return;
        }
        int origin = ContextCompat.getColor(this, Utils.getThemeResourceId(SaveActivity.this,R.attr.colorOnSurfaceVariant));
        Category item = (Category)categories.get(currentCategory);
        int color = ContextCompat.getColor(this, Record.getCircleColor(SaveActivity.this, item.getParentId() - 1));
        for (int i = 0; i < horizontalContent.getChildCount(); i++) {
            View child = horizontalContent.getChildAt(i);
            // Find the textview
            ((TextView)child.findViewById(R.id.title)).setTextColor(currentCategory == i ? color : origin);
            // They are also image tints
            ImageViewCompat.setImageTintList(((ImageView)child.findViewById(R.id.icon)), ColorStateList.valueOf(currentCategory == i ? color : origin));
        }
    }
}
