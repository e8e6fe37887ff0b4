/*
 * Settings row inflated from preference_ignore_battery_optimization, plus a static check of
 * whether the system exempts this app's package from battery optimization.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;

public class IgnoreBatteryOptimizationPreference extends Preference {

    public IgnoreBatteryOptimizationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayoutResource(R.layout.preference_ignore_battery_optimization);
    }

    public IgnoreBatteryOptimizationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.preference_ignore_battery_optimization);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    public static boolean isIgnoringBatteryOptimization(Context context) {
        // Battery optimization exemptions exist only from API 23 (M), so older versions report
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Intent intent = new Intent();
        String packageName = context.getPackageName();

        // The result is exactly what PowerManager reports for this app's package name.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }

        return false;
    }

}
