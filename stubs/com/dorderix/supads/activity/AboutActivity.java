/*
 * Plain stand-in for the supads ad library's about (help) screen. The library's own screen is not
 * here; this one shows the app's name.
 */
package com.dorderix.supads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(text);
    }
}
