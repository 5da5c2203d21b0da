// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
