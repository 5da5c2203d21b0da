// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

/**
 * 广告位请求参数（替身只记下模板广告的尺寸）。
 */
public class AdSlot {
    float expressViewWidth;
    float expressViewHeight;

    public static class Builder {
        private final AdSlot adSlot = new AdSlot();

        /**
         * Drops the code id, like every setter here except setExpressViewAcceptedSize; the SDK's
         * AdSlot keeps these values.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setUserID(String userID) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            adSlot.expressViewWidth = width;
            adSlot.expressViewHeight = height;
            return this;
        }

        public AdSlot build() {
            return adSlot;
        }
    }
}
