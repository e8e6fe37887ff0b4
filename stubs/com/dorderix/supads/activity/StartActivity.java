/*
 * Plain stand-in for the supads ad library's start activity. There is no ad network here, so
 * there is no exit ad to record or show.
 */
package com.dorderix.supads.activity;

import android.app.Activity;

public class StartActivity extends Activity {

    public static void onEventExit(Activity activity) {
    }
}
