/*
 * Lists string choices for a dialog, either as radio buttons with the entry at selectedIndex
 * checked or as rows that show an icon next to the text. The constructor used decides the mode for
 * every row: the one without icons gives radio rows and the one with icons gives icon rows. A tap
 * on any row passes its position and string to the OnItemChosenListener.
 */
package app.ui.lists;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.pridedex.voicerecorder.R;

import app.ui.DialogBuilder;

public class SingleChoiceAdapter extends ArrayAdapter {
    private final String[] choices;
    private final boolean showIcons;
    private final int[] icons;
    private final int selectedIndex;
    private final Context context;
    private final DialogBuilder.OnItemChosenListener listener;

    public SingleChoiceAdapter(Context context, String[] choices, int selectedIndex, DialogBuilder.OnItemChosenListener listener) {
        super(context, R.layout.dialog_single_choice_layout, choices);
        this.context = context;
        this.choices = choices;
        this.showIcons = false;
        this.icons = null;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    /**
     * When icons is given it must have at least as many entries as choices, because each row reads
     * icons[position].
     */
    public SingleChoiceAdapter(Context context, String[] choices, int[] icons, int selectedIndex,
                               DialogBuilder.OnItemChosenListener listener) {
        super(context, R.layout.dialog_single_choice_layout, choices);
        this.context = context;
        this.choices = choices;
        this.showIcons = true;
        this.icons = icons;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    /**
     * The clicked view is not used; only the position and the text are reported.
     */
    private void onChoiceClick(int pos, String choice, View view) {
        listener.onItemChosen(pos, choice);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String choice = this.choices[position];
        if (convertView == null) {
            int id = this.showIcons ? R.layout.dialog_single_choice_icon_layout : R.layout.dialog_single_choice_layout;
            // The context must be an Activity, whose layout inflater builds new rows; showIcons
            // never changes, so a reused row already has the right layout.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(id, null);
        }
        // Bound on every call, so a reused row reports its current position.
        convertView.setOnClickListener((v)->{
            this.onChoiceClick(position, choice, v);
        });

        if (this.showIcons) {
            int icon = this.icons != null ? this.icons[position] : -1;
            TextView textText = (TextView) convertView.findViewById((int) R.id.choice_text);
            ((AppCompatImageView) convertView.findViewById((int) R.id.choice_icon)).setImageResource(icon);
            textText.setText(choice);
        } else {
            ((MaterialRadioButton) convertView.findViewById(R.id.radio)).setText(choice);
            ((MaterialRadioButton) convertView.findViewById(R.id.radio)).setChecked(this.selectedIndex == position);
        }
        return convertView;
    }
}
