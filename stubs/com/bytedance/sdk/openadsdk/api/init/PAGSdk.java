/*
 * Plain stand-in for the Pangle ad SDK. There is no ad network here, so init always reports
 * failure with a message.
 */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public final class PAGSdk {

    // This stand-in's own code for "no ad network".
    private static final int NOT_AVAILABLE = -1;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        callback.fail(NOT_AVAILABLE, "Pangle is not available: there is no ad network here");
    }
}
