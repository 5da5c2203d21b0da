// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

/**
 * SDK 初始化配置（替身不使用其中的值）。
 */
public class TTAdConfig {

    public static class Builder {

        /**
         * Ignores the app id, as every setter here ignores its value; the SDK's init uses the
         * config.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int titleBarTheme) {
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder asyncInit(boolean asyncInit) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
