/*
 * Lets the user pick one of three quality levels from three buttons: 1 for best, 2 for good and 3
 * for low. Each button's tag holds its level as a string. A tap parses the tag into selectedLevel,
 * tells the listener and recolours the buttons, so the chosen one is activated in the accent
 * colour and the others use the theme's on-background colour. setSelectedLevel may be called
 * before binding, because the stored level is applied again when the buttons are bound.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class QuickSettingsPreference extends Preference {
    private LevelListener listener;
    /**
     * Starts at 1, so the best button shows as active until a level is set.
     */
    private int selectedLevel = 1;
    private int activeColor;
    private int normalColor;

    private AppCompatButton bestButton, goodButton, lowButton;

    public QuickSettingsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_quick_settings);
    }

    public QuickSettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_quick_settings);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TypedValue tv = new TypedValue();
        // Both colours are resolved from the current theme on each bind, before updateButtonStates
        // uses them.
        getContext().getTheme().resolveAttribute(R.attr.colorOnBackground, tv, true);
        normalColor = tv.data;

        activeColor = ContextCompat.getColor(getContext(), Utils.getThemeResourceId(getContext(), R.attr.colorAccent));

        bestButton = (AppCompatButton) holder.findViewById(R.id.best);
        goodButton = (AppCompatButton) holder.findViewById(R.id.good);
        lowButton = (AppCompatButton) holder.findViewById(R.id.low);

        bestButton.setOnClickListener(clickListener);
        goodButton.setOnClickListener(clickListener);
        lowButton.setOnClickListener(clickListener);

        updateButtonStates();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a String of digits set in the layout; any other tag makes the cast
            // or the parse throw.
            selectedLevel = Integer.parseInt((String) v.getTag());
            if (listener != null) {
                listener.onLevelSelected(selectedLevel);
            }
            updateButtonStates();
        }
    };

    public void setSelectedLevel(int level) {
        selectedLevel = level;
        updateButtonStates();
    }

    public void setListener(QuickSettingsPreference.LevelListener listener) {
        this.listener = listener;
    }

    /**
     * Returns early while the buttons are unbound, so setSelectedLevel can run before
     * onBindViewHolder without touching views.
     */
    private void setButtonActive(Button button, boolean active) {
        if (button == null) return;

        int color = active ? activeColor : normalColor;
        button.setTextColor(color);
        button.setActivated(active);
    }

    /**
     * A level outside 1 to 3 leaves every button inactive.
     */
    private void updateButtonStates() {
        setButtonActive(bestButton, selectedLevel == 1);
        setButtonActive(goodButton, selectedLevel == 2);
        setButtonActive(lowButton, selectedLevel == 3);
    }

    public interface LevelListener {
        void onLevelSelected(int level);
    }
}
