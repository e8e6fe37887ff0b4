/*
 * Runs the screen for creating or editing a category, where the user enters a name and picks one
 * of 12 colors and one of 18 icons. onCreate takes the starting values from the launch intent
 * extras and then from saved instance state, wires the icon tags, the save button and the name
 * watcher, and shows the current choice through selectColor and selectIcon. The color and icon
 * indexes stay in fields that onSaveInstanceState persists across recreation. Either save path
 * returns name, color, icon and the original name as RESULT_OK extras. Leaving by the Up arrow
 * keeps the RESULT_CANCELED set at the end of onCreate.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.views.SelectableContainerView;
import com.pridedex.voicerecorder.utils.Utils;

public class CategoryActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    /**
     * Selected color as an index from 1 to 12, in the order selectColor checks the color views;
     * the default 5 is the blue tag.
     */
    private int color = 5;
    /**
     * Selected icon as an index from 1 to 18, in the order selectIcon checks the icon views; the
     * default 1 is tag_default.
     */
    private int icon = 1;
    /**
     * Name received in the launch intent, null when the activity starts without extras; it goes
     * back unchanged in the result as "_source_name".
     */
    private String categoryName;

    /**
     * Turns a click on one of the 18 icon tags into its index and calls selectIcon; a click from
     * any other view id matches no case and changes nothing.
     */
    public View.OnClickListener tagClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.tag_default:
                    selectIcon(1);
                    break;
                case R.id.tag_heart:
                    selectIcon(2);
                    break;
                case R.id.group:
                    selectIcon(3);
                    break;
                case R.id.phone:
                    selectIcon(4);
                    break;
                case R.id.guitar:
                    selectIcon(5);
                    break;
                case R.id.work:
                    selectIcon(6);
                    break;
                case R.id.bulletin:
                    selectIcon(7);
                    break;
                case R.id.music:
                    selectIcon(8);
                    break;
                case R.id.school:
                    selectIcon(9);
                    break;
                case R.id.trash:
                    selectIcon(10);
                    break;
                case R.id.cactus:
                    selectIcon(11);
                    break;
                case R.id.folder:
                    selectIcon(12);
                    break;
                case R.id.microphone:
                    selectIcon(13);
                    break;
                case R.id.pet:
                    selectIcon(14);
                    break;
                case R.id.nature:
                    selectIcon(15);
                    break;
                case R.id.home:
                    selectIcon(16);
                    break;
                case R.id.phone_chat:
                    selectIcon(17);
                    break;
                case R.id.shopping_bag:
                    selectIcon(18);
                    break;
            }


        }
    };

    /**
     * Stores the index and marks exactly the one matching color view as selected while clearing
     * the other eleven. For example, selectColor(3) selects red and deselects the rest. An index
     * outside 1–12 clears every color view but is still stored.
     */
    private void selectColor(int index)
    {
        color = index;
        setTagSelected(findViewById(R.id.orange), index == 1);
        setTagSelected(findViewById(R.id.deep_orange), index == 2);
        setTagSelected(findViewById(R.id.red), index == 3);
        setTagSelected(findViewById(R.id.pink), index == 4);
        setTagSelected(findViewById(R.id.blue), index == 5);
        setTagSelected(findViewById(R.id.indigo), index == 6);
        setTagSelected(findViewById(R.id.lime), index == 7);
        setTagSelected(findViewById(R.id.green), index == 8);
        setTagSelected(findViewById(R.id.teal), index == 9);
        setTagSelected(findViewById(R.id.blue_grey), index == 10);
        setTagSelected(findViewById(R.id.grey), index == 11);
        setTagSelected(findViewById(R.id.brown), index == 12);

    }

    /**
     * Same scheme as selectColor for the 18 icon views: the field is set and only the view whose
     * number equals the index is shown as selected, so selectIcon(18) highlights shopping_bag
     * alone.
     */
    private void selectIcon(int index)
    {
        icon = index;

        setTagSelected(findViewById(R.id.tag_default), 1 == index);
        setTagSelected(findViewById(R.id.tag_heart), 2 == index);
        setTagSelected(findViewById(R.id.group), 3 == index);
        setTagSelected(findViewById(R.id.phone), 4 == index);
        setTagSelected(findViewById(R.id.guitar), 5 == index);
        setTagSelected(findViewById(R.id.work), 6 == index);
        setTagSelected(findViewById(R.id.bulletin), 7 == index);
        setTagSelected(findViewById(R.id.music), 8 == index);
        setTagSelected(findViewById(R.id.school), 9 == index);
        setTagSelected(findViewById(R.id.trash), 10 == index);
        setTagSelected(findViewById(R.id.cactus), 11 == index);
        setTagSelected(findViewById(R.id.folder), 12 == index);
        setTagSelected(findViewById(R.id.microphone), 13 == index);
        setTagSelected(findViewById(R.id.pet), 14 == index);
        setTagSelected(findViewById(R.id.nature), 15 == index);
        setTagSelected(findViewById(R.id.home), 16 == index);
        setTagSelected(findViewById(R.id.phone_chat), 17 == index);
        setTagSelected(findViewById(R.id.shopping_bag), 18 == index);

    }

    /**
     * The highlight is set on the tag's parent rather than on the tag itself. A tag whose parent
     * is not a SelectableContainerView is left unchanged.
     */
    private void setTagSelected(View tag, boolean selected)
    {
        if (tag.getParent() instanceof SelectableContainerView)
        {
            ((SelectableContainerView) tag.getParent()).setSelected(selected);
        }

    }


    /**
     * Maps a clicked color view to its index 1–12 using the same order as selectColor. No listener
     * in this class is registered for these views, so a view has to route its clicks here itself.
     */
    public void onColorPick(View view)
    {
        switch (view.getId())
        {
            case R.id.orange:
                selectColor(1);
                break;
            case R.id.deep_orange:
                selectColor(2);
                break;
            case R.id.red:
                selectColor(3);
                break;
            case R.id.pink:
                selectColor(4);
                break;
            case R.id.blue:
                selectColor(5);
                break;
            case R.id.indigo:
                selectColor(6);
                break;
            case R.id.lime:
                selectColor(7);
                break;
            case R.id.green:
                selectColor(8);
                break;
            case R.id.teal:
                selectColor(9);
                break;
            case R.id.blue_grey:
                selectColor(10);
                break;
            case R.id.grey:
                selectColor(11);
                break;
            case R.id.brown:
                selectColor(12);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so whatever it changes is already in place when the layout
        // is inflated.
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_create_category);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the title so the toolbar shows only the Up arrow.
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Extras are present when an existing category is edited. The defaults 5 and 1 match the
        // field defaults, so a missing color or icon extra behaves like a new category.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            categoryName = getIntent().getExtras().getString("_source_name");
            color = getIntent().getExtras().getInt("_source_color", 5);
            icon = getIntent().getExtras().getInt("_source_icon", 1);

            EditText nameField = (EditText) findViewById(R.id.recording_name);
            nameField.setText(categoryName);
        }

        // Runs after the intent block, so after a rotation or other recreation the user's unsaved
        // edits override the launch values. Bundle.getInt without a default returns 0 for a
        // missing key, which selects no color or icon tag.
        if (savedInstanceState != null)
        {
            EditText name = (EditText) findViewById(R.id.recording_name);
            name.setText(savedInstanceState.getString("_full_name"));

            color = savedInstanceState.getInt("_color");
            icon = savedInstanceState.getInt("_icon");
        }

        // All 18 icon tags share one listener; the order of registration has no effect because the
        // listener switches on the view id.
        findViewById(R.id.tag_default).setOnClickListener(tagClickListener);
        findViewById(R.id.tag_heart).setOnClickListener(tagClickListener);
        findViewById(R.id.group).setOnClickListener(tagClickListener);
        findViewById(R.id.phone).setOnClickListener(tagClickListener);
        findViewById(R.id.guitar).setOnClickListener(tagClickListener);
        findViewById(R.id.work).setOnClickListener(tagClickListener);
        findViewById(R.id.cactus).setOnClickListener(tagClickListener);
        findViewById(R.id.bulletin).setOnClickListener(tagClickListener);
        findViewById(R.id.music).setOnClickListener(tagClickListener);
        findViewById(R.id.school).setOnClickListener(tagClickListener);
        findViewById(R.id.trash).setOnClickListener(tagClickListener);
        findViewById(R.id.folder).setOnClickListener(tagClickListener);
        findViewById(R.id.microphone).setOnClickListener(tagClickListener);
        findViewById(R.id.pet).setOnClickListener(tagClickListener);
        findViewById(R.id.nature).setOnClickListener(tagClickListener);
        findViewById(R.id.home).setOnClickListener(tagClickListener);
        findViewById(R.id.phone_chat).setOnClickListener(tagClickListener);
        findViewById(R.id.shopping_bag).setOnClickListener(tagClickListener);

        // Save from the on-screen button. It packs the current state into the result and replaces
        // the RESULT_CANCELED set at the end of onCreate.
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("_color", color);
                returnIntent.putExtra("_icon", icon);
                returnIntent
                        .putExtra("_full_name", ((EditText) findViewById(R.id.recording_name)).getText().toString());
                // Returned even when null so the caller can compare it with the name it sent.
                returnIntent.putExtra("_source_name", categoryName);

                setResult(RESULT_OK, returnIntent);

                // This path logs the event with no parameters, while the menu save path attaches
                // colorID and iconID.
                FirebaseAnalytics.getInstance(CategoryActivity.this).logEvent("create_category", null);

                finish();

            }
        });

        // Brings the tag highlights in line with the color and icon chosen from defaults, extras
        // or saved state; listeners alone would only react to later clicks.
        selectColor(color);
        selectIcon(icon);
        validateName();
        // Save needs at least 3 characters: "ab" leaves it disabled and "abc" enables it. This
        // first check covers text set from extras or saved state before the watcher is attached.
        findViewById(R.id.action_save)
                .setEnabled(((EditText) findViewById(R.id.recording_name)).getText().toString().length() > 2);

        ((EditText) findViewById(R.id.recording_name)).addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-applies the same length rule on every edit, using the text after the change.
                findViewById(R.id.action_save).setEnabled(s.length() > 2);
                validateName();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        ((EditText) findViewById(R.id.recording_name)).requestFocus();

        // Sets the default outcome, so Up, Back or any finish without a save reports
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
    }

    private void validateName()
    {
        EditText nameField = (EditText) findViewById(R.id.recording_name);
        if (nameField.getText() != null)
        {
            String name = nameField.getText().toString();
            if (name.isEmpty())
            {
            }
        }

    }

    /**
     * Up finishes without a result, so the caller sees the RESULT_CANCELED from onCreate. The
     * action_save item builds the same result as the on-screen button and also logs the chosen ids
     * with the analytics event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                this.finish();
            }
            break;

            case R.id.action_save:
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("_color", color);
                returnIntent.putExtra("_icon", icon);
                returnIntent
                        .putExtra("_full_name", ((EditText) findViewById(R.id.recording_name)).getText().toString());
                returnIntent.putExtra("_source_name", categoryName);
                setResult(RESULT_OK, returnIntent);

                Bundle bundle = new Bundle();
                bundle.putInt("colorID", color);
                bundle.putInt("iconID", icon);
                FirebaseAnalytics.getInstance(this).logEvent("create_category", bundle);

                this.finish();
            }
            break;
        }

        // Both handled cases still reach the superclass call, and its return value is what the
        // caller gets.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard opened by the focus request in onCreate, so it does not stay on
        // screen after the activity leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.recording_name)).getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the three values that onCreate reads back when savedInstanceState is non-null.
        // The key names must stay the same on both sides.
        outState.putString("_full_name", ((EditText) findViewById(R.id.recording_name)).getText().toString());
        outState.putInt("_color", color);
        outState.putInt("_icon", icon);
        super.onSaveInstanceState(outState);
    }

}
