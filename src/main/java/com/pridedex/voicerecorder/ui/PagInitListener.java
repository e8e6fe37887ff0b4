/*
 * Receives PAGSdk initialisation callbacks for MainActivity's ad setup; both success and failure
 * are ignored.
 */
package com.pridedex.voicerecorder.ui;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

class PagInitListener implements PAGSdk.PAGInitCallback{
    final MainActivity activity;

    PagInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success() { }

    @Override
    public void fail(int i, String s) { }
}
