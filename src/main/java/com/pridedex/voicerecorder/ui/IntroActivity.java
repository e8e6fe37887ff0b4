/*
 * First-run screen where the user picks a dark or light appearance and grants permissions before
 * MainActivity opens. A theme choice is saved via Utils.saveAppearance and restyles the visible
 * views in place, animating the background instead of recreating the activity. Continue finishes
 * at once when LocationPermissions.hasPermissions reports them held. Otherwise it requests audio
 * permission, plus storage permissions when Utils.isFeatureEnabled, with request code 2. The
 * answer to that request, granted or not, then leads to finishIntro, which records the first
 * launch as done, logs the theme and replaces the task with MainActivity.
 */
package com.pridedex.voicerecorder.ui;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.AppPreferences;

import app.util2.LocationPermissions;

public class IntroActivity extends AppCompatActivity {

    private AppPreferences settings;
    private TextView titleText;
    private TextView summaryText;
    private MaterialButton darkThemeButton;
    private MaterialButton lightThemeButton;
    private MaterialButton continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, false);

        setContentView(R.layout.intro_welcome);

        // The default result is CANCELED, so leaving without finishing the intro reports
        // cancellation.
        setResult(Activity.RESULT_CANCELED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settings = new AppPreferences(this);

        continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(continueClickListener);

        titleText = findViewById(R.id.title);
        summaryText = findViewById(R.id.summary);
        darkThemeButton = findViewById(R.id.dark_theme);
        lightThemeButton = findViewById(R.id.light_theme);

        boolean isDarkTheme = Utils.isDarkTheme(this);
        // The initial outline colours and alphas match those applyTheme sets, so the button of the
        // current theme looks chosen.
        darkThemeButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, isDarkTheme ? Utils.getThemeResourceId(this, R.attr.colorOutline) : R.color.recordingItemSelection)));
        lightThemeButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, isDarkTheme ? R.color.recordingItemSelectionInverse : Utils.getThemeResourceId(this, R.attr.colorOutline))));
        darkThemeButton.setAlpha(isDarkTheme ? 1 : 0.8f);
        lightThemeButton.setAlpha(isDarkTheme ? 0.8f : 1);
        darkThemeButton.setOnClickListener(view -> onDarkThemeClick(view));
        lightThemeButton.setOnClickListener(view -> onLightThemeClick(view));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 from onContinueClick is handled, and grantResults is not checked, so
        // the intro finishes whether or not access was given.
        if (requestCode == 2) {
            finishIntro();
        }
    }

    public void finishIntro() {
        settings.completeFirstLaunch();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Utils.isDarkTheme(this) ? "Dark" : "Light");
        FirebaseAnalytics.getInstance(this)
                .logEvent("setup_finished", bundle);

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task means Back from MainActivity does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * An instance initializer, so the listener exists before onCreate attaches it.
     */
    private View.OnClickListener continueClickListener = view -> onContinueClick(view);

    private void onContinueClick(View v) {
        if (LocationPermissions.hasPermissions(this, false, 0)) {
            finishIntro();
        } else {
            if (Utils.isFeatureEnabled()) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 2);
            }
        }
    }

    private void onDarkThemeClick(View v) {
        // Tapping the theme already selected does nothing.
        if (darkThemeButton.isSelected()) {
            return;
        }
        applyTheme(true);
    }

    private void onLightThemeClick(View v) {
        if (lightThemeButton.isSelected()) {
            return;
        }
        applyTheme(false);
    }

    private void applyNavigationBarColor(ValueAnimator valueAnimator) {
        getWindow().setNavigationBarColor((int) valueAnimator.getAnimatedValue());
    }

    /**
     * setTheme affects later theme lookups but not views already drawn, which is why the text,
     * icons and outlines are recoloured by hand below.
     */
    private void applyTheme(boolean isDarkTheme) {
        if (isDarkTheme) {
            setTheme(R.style.AppBaseTheme_Dark_NoActionBar);
        } else {
            setTheme(R.style.AppBaseTheme_NoActionBar);
        }

        // Persists the choice as 1 for dark and 0 for light.
        Utils.saveAppearance(this, isDarkTheme ? 1 : 0);

        int tintColor = isDarkTheme ? Color.WHITE : Color.BLACK;
        int background = isDarkTheme ? Color.BLACK : Color.WHITE;

        // Animates the main view's background from its current colour to the target over 120 ms.
        // The ArgbEvaluator interpolates each colour channel instead of the raw int.
        ObjectAnimator opener = ObjectAnimator.ofInt(
                findViewById(R.id.main),
                "backgroundColor", background);
        opener.setDuration(120);
        opener.setInterpolator(new AccelerateInterpolator());
        opener.setEvaluator(new ArgbEvaluator());
        // The navigation bar jumps to its final colour at once; on Android O and later the update
        // listener then follows the animated background, and the light navigation bar flag is set
        // only for the light theme.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, isDarkTheme ? R.color.fullColor : R.color.white));
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            opener.addUpdateListener(valueAnimator -> applyNavigationBarColor(valueAnimator));
            getWindow().getDecorView().setSystemUiVisibility(isDarkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        titleText.setTextColor(tintColor);
        summaryText.setTextColor(tintColor);
        darkThemeButton.setIconTint(ColorStateList.valueOf(tintColor));
        darkThemeButton.setTextColor(tintColor);
        lightThemeButton.setIconTint(ColorStateList.valueOf(tintColor));
        lightThemeButton.setTextColor(tintColor);

        darkThemeButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, isDarkTheme ? Utils.getThemeResourceId(this, R.attr.colorOutline) : R.color.recordingItemSelection)));
        lightThemeButton.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, isDarkTheme ? R.color.recordingItemSelectionInverse : Utils.getThemeResourceId(this, R.attr.colorOutline))));
        darkThemeButton.setAlpha(isDarkTheme ? 1 : 0.8f);
        lightThemeButton.setAlpha(isDarkTheme ? 0.8f : 1);

        // Marking the chosen button selected makes further taps on it no-ops via the isSelected
        // checks.
        darkThemeButton.setSelected(isDarkTheme);
        lightThemeButton.setSelected(!isDarkTheme);

        // Started last, after its listener and all colours are in place.
        opener.start();
    }
}
