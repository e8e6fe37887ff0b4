/*
 * Settings row that lists audio format choices in an embedded ListView, one row per position of
 * the decodingMode, decodingValues and decodingDescriptions arrays, which are read as parallel
 * arrays. FormatAdapter builds each row through FormatViewHolder, and every holder adds its radio
 * to the shared radioButtons list so checking one radio can uncheck the rest. A checked radio
 * stores its decodingValues entry in value, persists it and reports it as an int to the
 * OnFormatSelectedListener. When AppPreferences reports no full access, position 3 shows a label
 * that opens SubscriptionsActivity instead of a selectable radio.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.Intent;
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

import app.license.AppPreferences;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.SubscriptionsActivity;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class AudioFormatPreference extends Preference {


    /**
     * Radios of the rows created so far; each radio's id is its row position, which the click and
     * check handlers use to find it.
     */
    private ArrayList radioButtons;
    private AudioFormatPreference.FormatAdapter adapter;
    private CharSequence[] labels;
    private CharSequence[] values;
    private CharSequence[] descriptions;
    private LayoutInflater inflater;
    private AudioFormatPreference.OnFormatSelectedListener formatListener;
    /**
     * True when AppPreferences reports full access; then no position is locked.
     */
    private final boolean proOnly;
    /**
     * Selected format as its decodingValues string; each row compares its own value to this to
     * decide whether its radio is checked.
     */
    private String value = "4";
    private Context context;

    public AudioFormatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.inflater = LayoutInflater.from(context);
        this.radioButtons = new ArrayList();

        this.proOnly = new AppPreferences(this.context).hasFullAccess();

        this.labels = context.getResources().getStringArray(R.array.decodingMode);
        this.values = context.getResources().getStringArray(R.array.decodingValues);
        this.descriptions = context.getResources().getStringArray(R.array.decodingDescriptions);


        // without full access, position 3 is locked behind the subscription
        this.adapter = new AudioFormatPreference.FormatAdapter(this.context,
                                                               this.proOnly
                                                               ? new int[0]
                                                               : new int[]{3});
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The list is given a fixed height of 50dp per row; with four labels it would be 200dp
        // converted to pixels.
        ListView listView = (ListView) holder.findViewById(R.id.radio_button_listview);

        listView.setAdapter(adapter);
        int n = adapter.getCount() * Utils.dpToPx(50.0f);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = n;

        listView.setLayoutParams(params);
    }

    public String getValue() {
        return value;
    }

    public void setOnFormatSelectedListener(AudioFormatPreference.OnFormatSelectedListener listener) {
        formatListener = listener;
    }

    public interface OnFormatSelectedListener {

        void onFormatSelected(int format);

    }

    /**
     * notifyDataSetChanged makes getView run again, so recycled rows pick up the new checked state
     * through bindValue.
     */
    public void setValue(String v) {
        value = v;
        adapter.notifyDataSetChanged();
    }

    private class FormatAdapter extends BaseAdapter {
            /**
             * Row positions shown locked behind the pro label; empty when full access is granted.
             */
            int[] proPositions;

            public FormatAdapter(Context context, int[] proFormats) {
                proPositions = proFormats;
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

            // Lock state, visibility and click handlers are set only when a row is first inflated;
            // a recycled row goes to bindValue instead.
            boolean isPro = false;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.layout_format_list_preference,
                        parent,
                        false);
                AudioFormatPreference.FormatAdapter.FormatViewHolder holder =
                        new AudioFormatPreference.FormatAdapter.FormatViewHolder(convertView,
                        position);
                convertView.setTag(holder);

                isPro = false;
                for(int p : proPositions) {
                    if(position == p) isPro = true;
                }

                // INVISIBLE, unlike GONE, keeps the hidden view's space in the row layout.
                FormatViewHolder.getRadioButton(holder).setVisibility(isPro ? View.INVISIBLE : View.VISIBLE);
                FormatViewHolder.getProLabel(holder).setVisibility(isPro ? View.VISIBLE :
                                                                   View.INVISIBLE);
                FormatViewHolder.getProLabel(holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(AudioFormatPreference.this.getContext(),
                                        SubscriptionsActivity.class);
                        AudioFormatPreference.this.getContext().startActivity(intent);
                    }
                });

                // A locked row is disabled and not clickable, so within it only the pro label
                // reacts to taps.
                convertView.setEnabled(!isPro);
                convertView.setFocusable(!isPro);
                convertView.setClickable(!isPro);

                // Tapping the row checks the radio whose id equals this row's position and
                // unchecks the others; checking it fires the radio listener set in
                // FormatViewHolder, which stores and persists the value.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator iterator =
                                AudioFormatPreference.this.radioButtons.iterator();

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
                ((AudioFormatPreference.FormatAdapter.FormatViewHolder)convertView.getTag()).bindValue(position);
            }

            return convertView;
        }

        class FormatViewHolder {
            private TextView textView = null;
            private TextView secondTextView = null;
            private RadioButton radioButton = null;
            private View proLabel = null;

            /**
             * Fills the row texts from the arrays at position and gives the radio that position as
             * its id.
             */
            FormatViewHolder(View view, final int position) {
                this.textView = (TextView)view.findViewById(R.id.custom_list_view_row_text_view);
                this.textView.setText(AudioFormatPreference.this.labels[position]);
                this.secondTextView = (TextView)view.findViewById(R.id.custom_list_view_row_second);
                this.secondTextView.setText(AudioFormatPreference.this.descriptions[position]);
                this.proLabel = view.findViewById(R.id.custom_list_view_row_pro_label);
                this.radioButton = (RadioButton)view.findViewById(R.id.custom_list_view_row_radio_button);
                this.radioButton.setId(position);
                // Values are compared after an Integer round trip, so an entry of "04" would match
                // a value of "4"; a non-numeric entry throws NumberFormatException.
                this.radioButton.setChecked(AudioFormatPreference.this.getValue().equals(String.valueOf(Integer.valueOf((String)AudioFormatPreference.this.values[position]))));
                // Drops any radio already registered for this position, so a row re-inflated for
                // the same position replaces its old radio instead of adding a second one.
                Iterator previous = AudioFormatPreference.this.radioButtons.iterator();
                while(previous.hasNext()) {
                    if(((RadioButton) previous.next()).getId() == position) previous.remove();
                }
                AudioFormatPreference.this.radioButtons.add(this.radioButton);
                this.radioButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Only the newly checked radio acts: it unchecks every other registered
                        // radio, whose own callbacks then see false and do nothing.
                        if (isChecked) {
                            Iterator iterator = AudioFormatPreference.this.radioButtons.iterator();

                            while(iterator.hasNext()) {
                                RadioButton other = (RadioButton)iterator.next();
                                if (other != button) {
                                    other.setChecked(false);
                                }
                            }

                            // The id is the row position, so a checked radio with id 2 stores and
                            // persists values[2] and passes its parsed int to the listener.
                            int id = button.getId();
                            String selected = String.valueOf(AudioFormatPreference.this.values[id]);
                            AudioFormatPreference.this.setValue(selected);
                            AudioFormatPreference.this.persistString(selected);
                            if (AudioFormatPreference.this.formatListener != null) {
                                AudioFormatPreference.this.formatListener.onFormatSelected(Integer.parseInt(selected));
                            }
                        }

                    }
                });
            }

            /**
             * Refreshes only the checked state, using the same Integer round trip as the
             * constructor.
             */
            public void bindValue(int position) {
                int n = Integer.valueOf((String)AudioFormatPreference.this.values[position]);
                radioButton.setChecked(AudioFormatPreference.this.getValue().equals(String.valueOf(n)));
            }

            /**
             * Static accessors that getView uses to reach the holder's private views.
             */
            static View getProLabel(AudioFormatPreference.FormatAdapter.FormatViewHolder holder) {
                return holder.proLabel;
            }

            static RadioButton getRadioButton(AudioFormatPreference.FormatAdapter.FormatViewHolder holder) {
                return holder.radioButton;
            }
        }
    }
}
