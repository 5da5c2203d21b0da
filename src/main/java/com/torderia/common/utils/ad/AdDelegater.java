/*
 * Entry point the app holds for ads: it creates an AdDelegaterTT bound to the same activity and
 * listener, and forwards video caching, video display, splash and banner requests to it. The
 * static init has to run before any AdDelegater is constructed. The TT wrapper fixes its video and
 * splash slot IDs when it is created, and init is what switches those IDs for new users. A reward
 * video can be shown only after cacheAd's load callback has stored one, and each show uses it up.
 */
package com.torderia.common.utils.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.torderia.common.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDelegater {
    public static final int AD_TIME_OUT = 5;

    // 常量定义
    public static final String AD_PLATFORM_TAG_GDT = "gdt";
    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    public static final String GDT_SPLASH_POS_ID = "YOUR_GDT_SPLASH_POS_ID";
    public static final String GDT_VIDEO_POS_ID = "YOUR_GDT_VIDEO_POS_ID";
    public static final String GDT_STREAM_POS_ID = "YOUR_GDT_STREAM_POS_ID";
    public static final String GDT_INSERT_POS_ID = "YOUR_GDT_INSERT_POS_ID";

    public static final String AD_PLATFORM_TAG_FEINIAO = "feiniao";

    public static final String AD_PLATFORM_TAG_TT = "tt";

    // 用户贡献值类型
    public static final int USER_CONTRIBUTION_TYPE_SPLASH_SHOW = 1;
    public static final int USER_CONTRIBUTION_TYPE_SPLASH_CLICK = 2;
    public static final int USER_CONTRIBUTION_TYPE_CUSTOM_SHOW = 3;
    public static final int USER_CONTRIBUTION_TYPE_CUSTOM_CLICK = 4;
    public static final int USER_CONTRIBUTION_TYPE_VIDEO_SHOW = 5;
    public static final int USER_CONTRIBUTION_TYPE_VIDEO_AWARD = 6;

    // 视频广告时长
    public static final int VIDEO_DURATION_SETTING_MIN = 5;
    public static final int VIDEO_DURATION_SETTING_MAX = 60;

    private Activity activity;
    private ADListener adListener;

    public static int adIndex = 0;
    private boolean showFail = false;

    private JSONObject adConfig;

    private AdDelegaterTT adDelegaterTT;

    public static JSONArray nativeADList = null;

    /**
     * Passes itself to the TT wrapper so that wrapper's error callbacks can hand this instance to
     * ADListener.onError.
     */
    public AdDelegater(Activity activity, ADListener adListener) {
        this.activity = activity;
        this.adListener = adListener;

        adDelegaterTT = new AdDelegaterTT(activity, adListener, this);
    }

    public static void init(final Activity activity) {
        // 穿山甲SDK初始化
        AdDelegaterTT.init(activity);
    }

    public void cacheAd() {// 提前获取视频广告的内容
        adDelegaterTT.cacheVideoAd(activity);
    }

    /**
     * A video counts as cached once an earlier cacheAd load has returned an ad; showing clears it,
     * so call cacheAd again before the next showVideoAd.
     */
    public void showVideoAd() {	// 显示视频广告，未缓存时提示失败
        if (adDelegaterTT.isVideoCached()) {
            adDelegaterTT.showVideo(activity, adListener);
        }else {
            showFailVideoAd();
        }
    }

    public void showFailVideoAd() {
        ToastUtil.show("未获取到视频广告");
    }

    public void showSplashAd(ViewGroup splashContainer) {
        adDelegaterTT.showSplash(splashContainer);
    }

    public boolean showFailSplashAd(ViewGroup splashContainer) {
        return false;
    }


    public void showBanner(ViewGroup adView) {
        adDelegaterTT.showBanner(adView);
    }

    public JSONObject getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(JSONObject adConfig) {
        this.adConfig = adConfig;
    }

}
