/*
 * Checks for an incomplete install by probing a single bundled drawable, and when that fails,
 * swaps the caller for this blocking screen. isInstallValid loads R.drawable.pixel, and on
 * Resources.NotFoundException finishes the calling activity and starts this one. onCreate logs an
 * "app_corrupted" analytics event and builds the whole screen in code with literal texts. Its
 * single button opens the app's store listing by package name.
 */
package com.pridedex.voicerecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;

/**
 * Shown instead of the app when a bundled drawable can't be found,
 * asking the user to re-install the app.
 */
public class DrawablesValidatorActivity extends Activity {
    /**
     * Returns true when the probe drawable loads; otherwise the caller has already been finished
     * and replaced by this screen, and false is returned so it can stop its own setup.
     */
    public static boolean isInstallValid(Activity activity) {
        try {
            ContextCompat.getDrawable(activity, R.drawable.pixel);
            return true;
        } catch (Resources.NotFoundException e) {
            activity.finish();
            activity.startActivity(new Intent(activity, DrawablesValidatorActivity.class));
        }
        return false;
    }

    /**
     * Wraps width, height, weight and gravity in one LinearLayout.LayoutParams; every call here
     * passes -1 for gravity, the value LinearLayout treats as no gravity set.
     */
    private LinearLayout.LayoutParams createLayoutParams(int width, int height, int weight, int gravity) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(width, height);
        result.weight = weight;
        result.gravity = gravity;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this).logEvent("app_corrupted", null);

        // One dp in pixels, truncated to an int before the multiples are taken, e.g. density 2.75
        // gives dp1 = 2 and dp16 = 32 rather than 44.
        int dp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int dp8 = dp1 * 8;
        int dp16 = dp1 * 16;
        int dp36 = dp1 * 36;
        int dp80 = dp1 * 80;

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setPadding(dp80, dp16, dp80, dp16);

        Space topSpace = new Space(this);

        TextView title = new TextView(this);
        title.setPadding(0, dp16, 0, dp16);
        title.setTextSize(22);
        title.setGravity(Gravity.START);
        title.setTextColor(Color.rgb(33, 33, 33));
        title.setText("Re-install app");

        TextView summary = new TextView(this);
        summary.setPadding(0, dp8, 0, dp36);
        summary.setTextColor(Color.rgb(33, 33, 33));
        summary.setTextSize(16);
        summary.setText("This copy of app is corrupted and can't be launched.\n\nPlease, install original version from Google Play");

        AppCompatButton button = new AppCompatButton(this);
        button.setPadding(dp16, dp8, dp16, dp8);
        ViewCompat.setBackgroundTintList(button, ContextCompat.getColorStateList(this, R.color.colorPrimary));
        button.setText("Continue");
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The store link is built from getPackageName, so it points at whatever
                    // package this build runs as.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (Exception e) {
                    // startActivity throws when no app can open the link; the toast replaces the
                    // crash.
                    Toast.makeText(getApplicationContext(), "Can't open Google Play", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Space bottomSpace = new Space(this);

        // The top and bottom spaces both have weight 1 and share the leftover height, which
        // centres the text and button vertically.
        mainLayout.addView(topSpace, createLayoutParams(0, 0, 1, -1));
        mainLayout.addView(title, createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, -1));
        mainLayout.addView(summary, createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, -1));
        mainLayout.addView(button, createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, -1));
        mainLayout.addView(bottomSpace, createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, -1));

        setContentView(mainLayout);
    }
}
