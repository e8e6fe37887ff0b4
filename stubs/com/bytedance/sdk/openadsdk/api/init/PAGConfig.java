/*
 * Plain stand-in for the Pangle ad SDK's configuration. There is no ad network here, so nothing
 * reads the settings and the built config carries none.
 */
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {

    private PAGConfig() {
    }

    public static final class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public Builder appIcon(int iconId) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder setPackageName(String packageName) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
