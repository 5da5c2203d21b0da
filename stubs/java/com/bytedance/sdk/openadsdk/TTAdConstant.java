// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    /**
     * 激励视频的展示场景。
     */
    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
