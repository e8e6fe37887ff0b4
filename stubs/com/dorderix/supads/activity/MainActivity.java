/*
 * Plain stand-in for the supads ad library's main-screen hooks. There is no ad network here, so
 * there is no launch to report and no VIP banner to put in the given view.
 */
package com.dorderix.supads.activity;

import android.app.Activity;

public class MainActivity {

    public static void onMainLaunch(Activity activity) {
    }

    public static void setupForVipBanner(Activity activity, int viewId) {
    }
}
