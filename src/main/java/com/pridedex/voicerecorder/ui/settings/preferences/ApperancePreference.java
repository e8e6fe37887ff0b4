/*
 * Settings row that offers a three-way theme choice through radio buttons inflated from
 * preference_theme_select. Each bind fetches the radios, syncs them to themeMode and attaches
 * listeners. Tapping a row background checks its radio, and the checked-change callback calls
 * setThemeMode, which updates the other radios and notifies the registered OnThemeChangedListener.
 * Callers exchange the choice as an int through getThemeValue and setThemeValue, with -1, 0 and 1
 * standing for SYSTEM, LIGHT and DARK.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class ApperancePreference extends Preference {

    public enum ThemeMode {
        SYSTEM,
        LIGHT,
        DARK
    }

    private MaterialRadioButton radioSystem;

    private MaterialRadioButton radioLight;

    private MaterialRadioButton radioDark;

    /**
     * Starts as LIGHT, so getThemeValue returns 0 until setThemeValue or a tap changes it.
     */
    private ApperancePreference.ThemeMode themeMode = ThemeMode.LIGHT;

    private ApperancePreference.OnThemeChangedListener themeChangedListener;

    public ApperancePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayoutResource(R.layout.preference_theme_select);
    }

    public ApperancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.preference_theme_select);
    }

    public ApperancePreference(Context context) {
        super(context);

        setLayoutResource(R.layout.preference_theme_select);
    }

    /**
     * The row-background handlers only check the radio; the mode change happens in the matching
     * checked-change callback.
     */
    private void onSystemClicked(View view) {
        radioSystem.setChecked(true);
    }

    private void onLightClicked(View view) {
        radioLight.setChecked(true);
    }

    private void onDarkClicked(View view) {
        radioDark.setChecked(true);
    }

    /**
     * Runs on both check and uncheck; only the true case acts, so the unchecks that setThemeMode
     * makes on the other two radios are ignored.
     */
    private void onSystemChecked(CompoundButton compoundButton, boolean b) {
        if(b) setThemeMode(ThemeMode.SYSTEM);
    }

    private void onLightChecked(CompoundButton compoundButton, boolean b) {
        if(b) setThemeMode(ThemeMode.LIGHT);
    }

    private void onDarkChecked(CompoundButton compoundButton, boolean b) {
        if(b) setThemeMode(ThemeMode.DARK);
    }

    /**
     * The equality check also stops re-entry: themeMode is assigned before the setChecked calls,
     * so the callback fired by checking the chosen radio reaches here with the same mode and
     * returns. Needs the radio fields set by onBindViewHolder.
     */
    private void setThemeMode(ThemeMode mode) {
        if(themeMode == mode) return;

        themeMode = mode;

        radioSystem.setChecked(mode == ThemeMode.SYSTEM);
        radioLight.setChecked(mode == ThemeMode.LIGHT);
        radioDark.setChecked(mode == ThemeMode.DARK);

        if(themeChangedListener != null) {
            themeChangedListener.onThemeChanged(mode);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        radioSystem = (MaterialRadioButton) holder.findViewById(R.id.radio1);
        radioLight = (MaterialRadioButton) holder.findViewById(R.id.radio2);
        radioDark = (MaterialRadioButton) holder.findViewById(R.id.radio3);

        // On a first bind no listener is attached yet, and on a rebind a leftover listener reaches
        // setThemeMode with the unchanged mode and returns, so restoring the saved mode notifies
        // nobody.
        radioSystem.setChecked(themeMode == ThemeMode.SYSTEM);
        radioLight.setChecked(themeMode == ThemeMode.LIGHT);
        radioDark.setChecked(themeMode == ThemeMode.DARK);

        holder.findViewById(R.id.bg1).setOnClickListener((view) -> onSystemClicked(view));
        holder.findViewById(R.id.bg2).setOnClickListener((view) -> onLightClicked(view));
        holder.findViewById(R.id.bg3).setOnClickListener((view) -> onDarkClicked(view));

        // The SYSTEM row is shown only on API 29 (Q) and later; below that it is removed from the
        // layout and the container gets 32dp of side padding instead.
        boolean isReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        holder.findViewById(R.id.bg1).setVisibility(isReady ? View.VISIBLE : View.GONE);
        if(!isReady) {
            int pad = Utils.dpToPx(32.0f);
            View cv = holder.findViewById(R.id.container);
            cv.setPadding(pad, 0, pad, 0);
        }

        radioSystem.setOnCheckedChangeListener((compoundButton, b) -> onSystemChecked(compoundButton,
                                                                                              b));
        radioLight.setOnCheckedChangeListener((compoundButton, b) -> onLightChecked(compoundButton,
                                                                                           b));
        radioDark.setOnCheckedChangeListener((compoundButton, b) -> onDarkChecked(compoundButton,
                                                                                         b));
    }

    public int getThemeValue() {
        switch(themeMode) {
            case SYSTEM:
                return -1;
            case LIGHT:
                return 0;
            case DARK:
                return 1;
            default:
                return -2;
        }
    }

    public void setOnThemeChangedListener(ApperancePreference.OnThemeChangedListener listener) {
        themeChangedListener = listener;
    }

    /**
     * Values other than -1, 0 and 1 leave themeMode unchanged. Because themeMode is assigned
     * before setThemeMode runs, that call returns at its equality check, so no radio changes and
     * no listener fires; the radios show the new mode on the next bind.
     */
    public void setThemeValue(int value) {
        switch(value) {
            case -1:
                themeMode = ThemeMode.SYSTEM;
                break;
            case 0:
                themeMode = ThemeMode.LIGHT;
                break;
            case 1:
                themeMode = ThemeMode.DARK;
                break;
        }

        setThemeMode(themeMode);
    }

    public interface OnThemeChangedListener {

        void onThemeChanged(ThemeMode mode);

    }

}
