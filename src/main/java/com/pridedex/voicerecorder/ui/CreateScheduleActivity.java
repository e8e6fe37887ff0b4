/*
 * Collects a recording schedule from the user and returns it to the caller as a Schedule in the
 * result Intent: title, day, start and end time, colour, format, bit rate and category. onCreate
 * fills the fields in layers. First come the defaults (now, one hour later, colour 5). Then an
 * optional "_schedule" extra being edited, then any saved instance state. Last, stored preferences
 * supply any format or rate still at -1. The picker handlers update the Calendar fields, the index
 * fields and their labels. onSave merges the chosen day into startTime and derives the length from
 * the two times, and onSaveInstanceState writes the state back under the keys onCreate reads.
 */
package com.pridedex.voicerecorder.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.license.AppPreferences;
import app.license.RecordManager;

import app.ui.DialogBuilder;

import app.util2.FileNames;

public class CreateScheduleActivity extends AppCompatActivity {

    /**
     * Only the year, month and day of this Calendar are used; onSave copies them into startTime,
     * so its time of day is ignored.
     */
    private Calendar date = Calendar.getInstance(Locale.getDefault());
    /**
     * The time picker sets only hour and minute here; the date part is replaced by the date
     * field's in onSave.
     */
    private Calendar startTime = Calendar.getInstance(Locale.getDefault());
    /**
     * Only hour and minute are edited; onSave subtracts startTime from this to get the recording
     * length.
     */
    private Calendar endTime = Calendar.getInstance(Locale.getDefault());

    /**
     * Colour index in the range 1..12 used by selectColor and onColorPick; 5 is the blue swatch.
     */
    private int color = 5;

    /**
     * Index into the decodingValues and decodingMode arrays; -1 means not chosen yet and is
     * resolved in initFormatAndRate.
     */
    private int format = -1;
    /**
     * Index into the bit-rate arrays of the current format, which are parallel value and label
     * arrays; -1 means not chosen yet.
     */
    private int rate = -1;

    private TextView dateText;
    private TextView startText;
    private TextView endText;
    private Toolbar toolbar;
    private AppCompatEditText scheduleName;
    private Button saveButton;

    /**
     * The schedule being edited, or null when creating a new one; returned unchanged as
     * "_source_schedule" from onSave.
     */
    private Schedule schedule;

    private Spinner categorySpinner;
    /**
     * Replaced by loadCategories with a list whose first entry is the default category; also the
     * spinner's adapter data.
     */
    private ArrayList categories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, false);

        setContentView(R.layout.activity_create_schedule);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        scheduleName = findViewById(R.id.schedule_name);
        saveButton = findViewById(R.id.save_button);
        dateText = findViewById(R.id.date_text);
        startText = findViewById(R.id.start_text);
        endText = findViewById(R.id.end_text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.create_schedules));

        // The end defaults to one hour after the start, e.g. a start of 14:05 gives an end of
        // 15:05.
        endTime.add(Calendar.HOUR_OF_DAY, 1);

        int categoryPosition = 0;

        if (getIntent() != null && getIntent().getExtras() != null) {
            schedule = getIntent().getExtras().getParcelable("_schedule");
            if (schedule != null) {
                ((EditText) findViewById(R.id.schedule_name)).setText(schedule.title);
                // The day and the start both come from schedule.startTime, and the end is start
                // plus length, so an edited schedule reopens with the same span.
                date.setTime(new Date(schedule.startTime));
                startTime.setTime(new Date(schedule.startTime));
                endTime.setTime(new Date(schedule.startTime + schedule.length));
                // The schedule's colour replaces the default index 5; selectColor below marks it.
                color = schedule.colorIndex;
                // The schedule's own format and bit rate; a value the lists lack stays -1.
                format = Arrays.asList(getResources().getStringArray(R.array.decodingValues)).indexOf(String.valueOf(schedule.priority));
                rate = Arrays.asList(getResources().getStringArray(Utils.getBitRateValues(schedule.priority))).indexOf(String.valueOf(schedule.repeatCount));
            }
        }

        // Saved state is applied after the extras, so after recreation the user's edits win over
        // the values of the schedule being edited.
        if (savedInstanceState != null) {
            scheduleName.setText(savedInstanceState.getString("_full_name"));
            date.setTime(new Date(savedInstanceState.getLong("_date")));
            startTime.setTime(new Date(savedInstanceState.getLong("_start_time")));
            endTime.setTime(new Date(savedInstanceState.getLong("_end_time")));
            color = savedInstanceState.getInt("_color");
            format = savedInstanceState.getInt("_format");
            rate = savedInstanceState.getInt("_rate");
            categoryPosition = savedInstanceState.getInt("_category");
        }

        // Categories must be loaded before the lookup and the adapter below; initFormatAndRate
        // runs after the extras and saved state, so it only fills values still at -1.
        loadCategories();
        initFormatAndRate();
        if (schedule != null && savedInstanceState == null) {
            // Only on first creation; indexOf returns -1 when the schedule's category no longer
            // exists, and Math.max turns that into the default at position 0.
            categoryPosition = Math.max(0, categories.indexOf(schedule.note));
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item_default, categories);
        categorySpinner = findViewById(R.id.category);
        categorySpinner.setAdapter(arrayAdapter);
        // Position 0 is the default category unless a saved position or the schedule's category
        // was found.
        categorySpinner.setSelection(categoryPosition);

        dateText.setText(DateFormat
                .getDateInstance(DateFormat.LONG, Locale.getDefault())
                .format(date.getTime()));
        startText.setText(DateFormat
                .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(startTime.getTime()));
        endText.setText(DateFormat
                .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(endTime.getTime()));

        // Stores the colour and marks its swatch.
        selectColor(color);
        // Sets the initial button state, so an edited schedule with a long enough title starts
        // enabled.
        updateSaveButton();

        scheduleName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
                // Re-checks the title length on every edit.
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable ed) {

            }
        });
    }

    /**
     * i must be a valid index into decodingValues; the returned string is the numeric decoding
     * value that selects the bit-rate arrays.
     */
    private String getDecodingValue(int i) {
        return getResources().getStringArray(R.array.decodingValues)[i];
    }

    /**
     * j is the decoding value, not the format index; it picks which bit-rate values array entry i
     * is read from.
     */
    private String getSampleRateValue(int i, int j) {
        return getResources().getStringArray(Utils.getBitRateValues(j))[i];
    }

    private void loadCategories() {
        AppPreferences appPreferences = new AppPreferences(this);
        String defaultCategory = appPreferences.getDefaultCategory();
        categories = RecordManager
                .getInstance(this)
                .getCategoryNames();
        // Removing and then inserting at 0 puts the default category first; remove drops only its
        // first occurrence, and the default is inserted even if it was absent.
        categories.remove(defaultCategory);
        categories.add(0, defaultCategory);
    }

    /**
     * Resolves unset format and rate indexes from the "VOICE_RECORDER_PREFERENCE" preferences and
     * shows their labels in the encoding and sample_rate views.
     */
    private void initFormatAndRate() {
        SharedPreferences sharedPreferences = getSharedPreferences("VOICE_RECORDER_PREFERENCE", Activity.MODE_PRIVATE);
        String[] decodingModes = getResources().getStringArray(R.array.decodingMode);
        // A value of -1 (nothing chosen yet) is looked up from the stored preference; the first
        // matching entry wins.
        if (format < 0) {
            // The stored format, defaulting to "4", passes through FileNames.resolveFormat before
            // being matched against decodingValues.
            String decodingValue = FileNames.resolveFormat(sharedPreferences.getString("FORMAT_PREFERENCE", "4"));
            String[] decodingValues = getResources().getStringArray(R.array.decodingValues);
            for (int i = 0 ; i < decodingValues.length ; i ++) {
                if (decodingValues[i].equals(decodingValue)) {
                    format = i;
                    break;
                }
            }
        }
        // The numeric decoding value, not the index, selects which bit-rate value and label arrays
        // apply.
        int mDecodingValue = Integer.parseInt(getDecodingValue(format));
        if (rate < 0) {
            // The stored bit rate defaults to "128" and is matched as a string against the current
            // format's values; with no match, index 0 is used.
            String sampleRateValue = sharedPreferences.getString("BIT_RATE_PREFERENCE", "128");
            String[] sampleRates = getResources().getStringArray(Utils.getBitRateValues(mDecodingValue));
            for (int i = 0 ; i < sampleRates.length ; i ++) {
                if (sampleRates[i].equals(sampleRateValue)) {
                    rate = i;
                    break;
                }
            }
            if (rate < 0) {
                rate = 0;
            }
        }
        // The label array from getBitRateArray(..., false) is indexed by the same rate index as
        // the values array.
        String[] rates = getResources().getStringArray(Utils.getBitRateArray(mDecodingValue, false));

        ((TextView) findViewById(R.id.encoding)).setText(decodingModes[format]);
        ((TextView) findViewById(R.id.sample_rate)).setText(rates[rate]);
    }

    private void updateSaveButton() {
        // A title needs at least three characters: "ab" leaves the button disabled at alpha 0.7,
        // "abc" enables it at full alpha.
        boolean enabled = scheduleName != null && scheduleName.length() > 2;
        saveButton.setEnabled(enabled);
        saveButton.setAlpha(enabled ? 1f : 0.7f);
    }

    public void onCancel(View v) {
        // Ends with RESULT_CANCELED and no data Intent.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void onDatePick(View v) {
        // The dialog opens on the current date, and only year, month and day are copied back,
        // leaving the time of day untouched.
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, month);
                date.set(Calendar.DAY_OF_MONTH, day);
                dateText.setText(DateFormat
                        .getDateInstance(DateFormat.LONG, Locale.getDefault())
                        .format(date.getTime()));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void onEndPick(View v) {
        // The dialog opens on the current end time, using the 12- or 24-hour clock of the system
        // setting.
        final TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                // Only hour and minute change; the date part of endTime stays as it was.
                endTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                endTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                endText.setText(DateFormat
                        .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                        .format(endTime.getTime()));
            }
        }, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
        dialog.show();
    }

    public void onFormatPick(View v) {
        // The dialog lists the decodingMode labels with the current format index checked.
        final String[] decodingMode = getResources().getStringArray(R.array.decodingMode);

        DialogBuilder builder = DialogBuilder.createWithResIds(this, R.string.decoding_tittle, -1);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setSingleChoiceItems(decodingMode, format, (which, text) -> onFormatSelected(decodingMode, builder, which, text));
        builder.show();
    }

    /**
     * Stores the new format index and refreshes both labels, because the bit-rate labels depend on
     * the format.
     */
    private void onFormatSelected(String[] decodingMode, DialogBuilder builder, int which, String text) {
        ((TextView) findViewById(R.id.encoding)).setText(decodingMode[which]);
        format = which;

        int decodingValue = Integer.parseInt(getDecodingValue(which));
        String[] rates = getResources().getStringArray(Utils.getBitRateArray(decodingValue, false));
        // The current rate index is kept when the new format's array has that many entries;
        // otherwise it falls back to index 2.
        if (rate >= rates.length) {
            rate = 2;
        }
        ((TextView) findViewById(R.id.sample_rate)).setText(rates[rate]);
        builder.buildDialog().dismiss();
    }

    public void onSampleRatePick(View v) {
        // The rate list offered depends on the current format's decoding value.
        int i = Integer.parseInt(getDecodingValue(format));

        final String[] bitRates = getResources().getStringArray(Utils.getBitRateArray(i, false));

        DialogBuilder builder = DialogBuilder.createWithResIds(this, R.string.rate_tittle, -1);
        builder.setNegativeButtonRes(android.R.string.cancel);
        builder.setSingleChoiceItems(bitRates, rate, (which, text) -> onSampleRateSelected(bitRates, builder, which, text));
        builder.show();
    }

    private void onSampleRateSelected(String[] bitRates, DialogBuilder builder, int which, String text) {
        // Only the index is stored; onSave turns it into the numeric bit rate.
        rate = which;
        ((TextView) findViewById(R.id.sample_rate)).setText(bitRates[which]);
        builder.buildDialog().dismiss();
    }

    public void onStartPick(View v) {
        final TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i2) {
                // Only hour and minute change; onSave later replaces the date part with the chosen
                // day.
                startTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                startTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                startText.setText(DateFormat
                        .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                        .format(startTime.getTime()));
            }
        }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
        dialog.show();
    }

    public void onSave(View v) {
        String name = ((EditText) findViewById(R.id.schedule_name)).getText().toString();
        // The length is taken before startTime's date is replaced, from the two Calendars as they
        // stand. A negative difference gets one day added, e.g. start 22:00 and end 01:00 on the
        // same day gives -21 h, which becomes 3 h.
        long length = endTime.getTime().getTime() - startTime.getTime().getTime();
        if (length < 0) {
            length += 24L * 60 * 60 * 1000;
        }

        // The stored indexes become numbers: the format index gives the decoding value, and that
        // value with the rate index gives the bit rate parsed to an int.
        int decodingValue = Integer.parseInt(getDecodingValue(format));
        int sampleRate = Integer.parseInt(getSampleRateValue(rate, decodingValue));

        // The chosen day is merged into the start so startMillis combines the picked date with the
        // picked time.
        startTime.set(Calendar.YEAR, date.get(Calendar.YEAR));
        startTime.set(Calendar.MONTH, date.get(Calendar.MONTH));
        startTime.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

        long startMillis = startTime.getTime().getTime();
        // The category is the text of the spinner's selected entry.
        Schedule schedule = new Schedule(name, startMillis, length, color, decodingValue, sampleRate, categorySpinner.getSelectedItem().toString());

        Intent data = new Intent();
        data.putExtra("_schedule", schedule);
        // The original schedule, or null when a new one was created, travels with the result.
        data.putExtra("_source_schedule", this.schedule);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow behaves like Back.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys mirror those read in onCreate; the category is saved as the spinner position,
        // not its text.
        state.putString("_full_name", ((EditText) findViewById(R.id.schedule_name)).getText().toString());
        state.putLong("_date", date.getTime().getTime());
        state.putLong("_start_time", startTime.getTime().getTime());
        state.putLong("_end_time", endTime.getTime().getTime());
        state.putInt("_color", color);
        state.putInt("_format", format);
        state.putInt("_rate", rate);
        state.putInt("_category", categorySpinner.getSelectedItemPosition());
        super.onSaveInstanceState(state);
    }

    public void onColorPick(View v) {
        // Maps each swatch view id to its colour index; any other view id leaves the colour
        // unchanged.
        switch (v.getId()) {
            case R.id.blue:
                selectColor(5);
                break;
            case R.id.deep_orange:
                selectColor(2);
                break;
            case R.id.pink:
                selectColor(4);
                break;
            case R.id.indigo:
                selectColor(6);
                break;
            case R.id.orange:
                selectColor(1);
                break;
            case R.id.teal:
                selectColor(9);
                break;
            case R.id.blue_grey:
                selectColor(10);
                break;
            case R.id.red:
                selectColor(3);
                break;
            case R.id.lime:
                selectColor(7);
                break;
            case R.id.grey:
                selectColor(11);
                break;
            case R.id.green:
                selectColor(8);
                break;
            case R.id.brown:
                selectColor(12);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the index and marks only the matching swatch with circle_small, setting resource 0 on
     * all others; an index outside 1..12 clears every swatch.
     */
    private void selectColor(int color) {
        this.color = color;
        ((ImageView) findViewById(R.id.orange)).setImageResource(color == 1 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.deep_orange)).setImageResource(color == 2 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.red)).setImageResource(color == 3 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.pink)).setImageResource(color == 4 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.blue)).setImageResource(color == 5 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.indigo)).setImageResource(color == 6 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.lime)).setImageResource(color == 7 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.green)).setImageResource(color == 8 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.teal)).setImageResource(color == 9 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.blue_grey)).setImageResource(color == 10 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.grey)).setImageResource(color == 11 ? R.drawable.circle_small : 0);
        ((ImageView) findViewById(R.id.brown)).setImageResource(color == 12 ? R.drawable.circle_small : 0);
    }
}
