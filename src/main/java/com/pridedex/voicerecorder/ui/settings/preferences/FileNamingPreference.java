/*
 * Settings row that lets the user pick how recordings are named, by date or by running count, as
 * radio rows in an embedded ListView. NamingAdapter and NamingViewHolder build the rows from the
 * parallel labels, values and examples arrays, and every holder adds its radio to the shared
 * radioButtons list so checking one unchecks the rest. A checked radio stores its value through
 * setNamingMode and persists it. setPrefix rebuilds the example file names shown under each label,
 * and notifyDataSetChanged pushes them into existing rows through bindValue.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class FileNamingPreference extends Preference {


    /**
     * Radios of created rows, each carrying its row position as its view id.
     */
    private ArrayList radioButtons;
    private FileNamingPreference.NamingAdapter adapter;
    private String[] labels;
    private String[] examples;
    private String[] values;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept to "date" or "count" by setNamingMode.
     */
    private String namingMode = "date";
    private String prefix;


    public FileNamingPreference(Context context,
        AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.inflater = LayoutInflater.from(context);
        this.radioButtons = new ArrayList();

        this.labels = new String[]{
            context.getResources().getString(R.string.file_naming_by_date),
            context.getResources().getString(R.string.file_naming_by_recording_count)
        };
        // Stored and persisted strings, matched to labels and examples by index.
        this.values = new String[]{
            "date",
            "count"
        };

        // Initial examples, replaced once setPrefix runs updateExamples.
        this.examples =
                new String[]{"Recording2021-03-06 14-34-19", "Recording #1"};

        this.adapter = new FileNamingPreference.NamingAdapter(this.context);
    }



    public interface NamingCallback {



    }

    // No naming callback is ever registered.
    static NamingCallback getCallback(FileNamingPreference preference) {
        return null;
    }

    /**
     * Builds one example per mode in the same order as values: the prefix followed directly by the
     * current time, and the prefix followed by " #1".
     */
    private void updateExamples() {
        Date date = new Date(System.currentTimeMillis());
        // Pattern letter s is unpadded, so 5 seconds prints as "5" rather than "05"; a lone y
        // prints the full year.
        SimpleDateFormat df = new SimpleDateFormat("y-MM-dd HH-mm-s");
        String dateString = df.format(date);
        String example1 = String.format("%s%s", prefix, dateString);
        String example2 = String.format("%s #1", prefix);
        examples = new String[]{example1, example2};
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Fixed height of 50dp per row; with the two modes the list is 100dp converted to pixels.
        ListView listView = (ListView) holder.findViewById(R.id.radio_button_listview);

        listView.setAdapter(adapter);
        int n = adapter.getCount() * Utils.dpToPx(50.0f);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = n;

        listView.setLayoutParams(params);
    }

    public String getNamingMode() {
        return namingMode;
    }

    public void setPrefix(String pref) {
        prefix = pref;
        updateExamples();
    }

    /**
     * Any string other than "date" or "count" falls back to "date"; for example "size" stores
     * "date".
     */
    public void setNamingMode(String mode) {
        if(mode.equals("date") || mode.equals("count")) namingMode = mode; else namingMode = "date";
        adapter.notifyDataSetChanged();
    }

    private class NamingAdapter extends BaseAdapter {

        public NamingAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a newly inflated row gets a holder and click handler; a recycled row is
            // refreshed through bindValue.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.layout_format_list_preference,
                        parent,
                        false);
                FileNamingPreference.NamingAdapter.NamingViewHolder holder =
                        new FileNamingPreference.NamingAdapter.NamingViewHolder(convertView,
                        position);
                convertView.setTag(holder);


                convertView.setClickable(true);
                // Tapping the row checks the radio whose id equals this row's position and
                // unchecks the others; the checked radio's listener then stores and persists the
                // mode.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator iterator =
                                FileNamingPreference.this.radioButtons.iterator();

                        while(true) {
                            while(iterator.hasNext()) {
                                RadioButton rb = (RadioButton) iterator.next();
                                if(rb.getId() != position) {
                                    rb.setChecked(false);
                                } else {
                                    rb.setChecked(true);
                                }
                            }

                            return;
                        }
                    }
                });
            } else {
                ((FileNamingPreference.NamingAdapter.NamingViewHolder)convertView.getTag()).bindValue(position);
            }

            return convertView;
        }

        class NamingViewHolder {
            private TextView textView = null;
            private TextView secondTextView = null;
            private RadioButton radioButton = null;

            NamingViewHolder(View view, final int position) {
                this.textView = (TextView)view.findViewById(R.id.custom_list_view_row_text_view);
                this.textView.setText(FileNamingPreference.this.labels[position]);

                this.secondTextView = (TextView)view.findViewById(R.id.custom_list_view_row_second);
                // Keeps the current typeface and adds italic for the example line.
                this.secondTextView.setTypeface(this.secondTextView.getTypeface(), Typeface.ITALIC);
                this.secondTextView.setText(FileNamingPreference.this.examples[position]);

                this.radioButton = (RadioButton)view.findViewById(R.id.custom_list_view_row_radio_button);
                this.radioButton.setId(position);
                String av = String.valueOf(FileNamingPreference.this.values[position]);

                this.radioButton.setChecked(FileNamingPreference.this.getNamingMode().equals(av));
                // Removes a radio already registered for this position before adding the new one,
                // so the list holds at most one radio per position.
                Iterator stale = FileNamingPreference.this.radioButtons.iterator();
                while(stale.hasNext()) {
                    if(((RadioButton)stale.next()).getId() == position) stale.remove();
                }
                FileNamingPreference.this.radioButtons.add(this.radioButton);
                this.radioButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked) {
                            Iterator iterator = FileNamingPreference.this.radioButtons.iterator();

                            while(iterator.hasNext()) {
                                RadioButton other = (RadioButton)iterator.next();
                                if (other != button) {
                                    other.setChecked(false);
                                }
                            }

                            // The id is the row position, so a checked radio with id 1 stores and
                            // persists "count".
                            int id = button.getId();
                            String selected = String.valueOf(FileNamingPreference.this.values[id]);
                            FileNamingPreference.this.setNamingMode(selected);
                            FileNamingPreference.this.persistString(selected);
                            FileNamingPreference.getCallback(FileNamingPreference.this);
                        }

                    }
                });
            }

            /**
             * Also resets the example text, which is how examples rebuilt by updateExamples reach
             * rows that already exist.
             */
            public void bindValue(int position) {
                String av = FileNamingPreference.this.values[position];
                radioButton.setChecked(FileNamingPreference.this.getNamingMode().equals(av));
                secondTextView.setText(FileNamingPreference.this.examples[position]);
            }
        }
    }
}
