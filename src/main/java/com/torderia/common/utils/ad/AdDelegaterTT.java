/*
 * Connects the TTAdSdk ad SDK to ADListener for reward video, splash and banner ads. The static
 * init configures and starts the SDK and, for new users, swaps the five static position IDs to
 * their NEW_ values. Each instance builds its video and splash AdSlots from those IDs when it is
 * created, so init must run first for the swap to reach them; showBanner instead reads
 * positionBannerID on every call. Reward video is a two-step cycle: cacheVideoAd stores the loaded
 * ad in videoAd, and showVideo plays it and clears the field, so every play needs a new load.
 */
package com.torderia.common.utils.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.aldelio.chengyu_lequ.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.ToastUtil;

import java.util.List;

public class AdDelegaterTT {
    public static final String APP_ID = "YOUR_TT_APP_ID"; //穿山甲AppID

    //以下为穿山甲广告位ID
    public static final String POSITION_ID_OLD_SPLASH = "YOUR_TT_OLD_SPLASH_ID"; // 老用户开屏
    public static final String POSITION_ID_OLD_VIDEO  = "YOUR_TT_OLD_VIDEO_ID"; // 老用户视频
    public static final String POSITION_ID_OLD_BANNER = "YOUR_TT_OLD_BANNER_ID"; // 老用户banner
    public static final String POSITION_ID_OLD_INSERT = "YOUR_TT_OLD_INSERT_ID"; // 老用户插屏
    public static final String POSITION_ID_OLD_INSERT_NEW = "YOUR_TT_OLD_INSERT_NEW_ID"; // 老用户全屏插屏

    public static final String POSITION_ID_NEW_SPLASH = "YOUR_TT_NEW_SPLASH_ID"; // 新用户开屏
    public static final String POSITION_ID_NEW_VIDEO  = "YOUR_TT_NEW_VIDEO_ID"; // 新用户视频
    public static final String POSITION_ID_NEW_BANNER = "YOUR_TT_NEW_BANNER_ID"; // 新用户banner
    public static final String POSITION_ID_NEW_INSERT = "YOUR_TT_NEW_INSERT_ID"; // 新用户插屏
    public static final String POSITION_ID_NEW_INSERT_NEW = "YOUR_TT_NEW_INSERT_NEW_ID"; // 新用户全屏插屏

    /**
     * These start as the old-user IDs; init overwrites all five when MyUtils.isNewUser() returns
     * true. Because they are static, the change applies to every slot built from them afterwards.
     */
    public static String positionSplashID  = POSITION_ID_OLD_SPLASH; // 打开应用的广告ID
    public static String positionVideoID   = POSITION_ID_OLD_VIDEO;
    public static String positionBannerID  = POSITION_ID_OLD_BANNER;
    public static String positionInsertID  = POSITION_ID_OLD_INSERT;
    public static String positionInsertNewID = POSITION_ID_OLD_INSERT_NEW;

    private Activity activity;
    private ADListener adListener;

    /**
     * Built from positionVideoID's value at the moment the instance is created; changing the
     * static afterwards does not alter this slot.
     */
    private AdSlot videoAdSlot = new AdSlot.Builder()
            .setCodeId(positionVideoID)
            .setUserID("tag123")
            .setOrientation(1)
            .build();
    /**
     * Same timing rule as videoAdSlot, using positionSplashID and a 1080 by 1920 accepted image
     * size.
     */
    private AdSlot splashAdSlot = new AdSlot.Builder()
            .setCodeId(positionSplashID)
            .setImageAcceptedSize(1080, 1920)
            .build();
    /**
     * Holds a loaded reward video from its load callback until showVideo plays it; null means
     * nothing is ready to show.
     */
    private TTRewardVideoAd videoAd;
    private AdDelegater adDelegater;

    public AdDelegaterTT(Activity activity, ADListener adListener, AdDelegater adDelegater) {
        this.activity = activity;
        this.adListener = adListener;
        this.adDelegater = adDelegater;
    }

    /**
     * Configures the SDK to play video in a TextureView and to use the app_name string resource as
     * the app name. The new-user ID switch that follows runs whatever the init callback later
     * reports.
     */
    public static void init(final Activity activity) {
        TTAdConfig ttAdConfig = new TTAdConfig.Builder()
                .appId(APP_ID)
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .appName(activity.getResources().getString(R.string.app_name))
                .titleBarTheme(1) // 详细参见TTAdConstant定义
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .debug(false) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(false) //是否支持多进程，true支持
                .asyncInit(false)
                .build();
        // success does nothing and fail only logs the message, so callers get no signal that the
        // SDK failed to start.
        TTAdSdk.init(activity, ttAdConfig, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
                Log.i("moneyshake", msg);
            }
        });


        // 如果是新用户，更改广告ID
        if (MyUtils.isNewUser()) {
            // Runs right after TTAdSdk.init is called, independent of its result; AdDelegaterTT
            // instances created before this keep the old video and splash IDs.
            positionSplashID  = POSITION_ID_NEW_SPLASH; // 打开应用的广告ID
            positionVideoID   = POSITION_ID_NEW_VIDEO;
            positionBannerID  = POSITION_ID_NEW_BANNER;
            positionInsertID  = POSITION_ID_NEW_INSERT;
            positionInsertNewID = POSITION_ID_NEW_INSERT_NEW;
        }
    }

    /**
     * True as soon as the load callback stores an ad, without waiting for the cached callbacks,
     * which only log; false again once showVideo uses the ad.
     */
    public boolean isVideoCached() {
        return videoAd != null;
    }

    public void cacheVideoAd(final Activity activity) {
        // A fresh TTAdNative is created per request. Load errors are ignored, so videoAd keeps
        // what it held before, which is null after a show.
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(videoAdSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                videoAd = ttRewardVideoAd;
                Log.i("moneyshake", "onRewardVideoAdLoad");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            }

            @Override
            public void onRewardVideoCached() {
                Log.i("moneyshake", "onRewardVideoCached");
            }
        });
    }

    /**
     * 加载穿山甲开屏广告并显示到容器中
     * @param splashContainer
     */
    public void showSplash(final ViewGroup splashContainer) {
        // Loads with the instance's splashAdSlot; 3500 is the timeout passed to loadSplashAd, and
        // when it expires onTimeout reports an error.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        mTTAdNative.loadSplashAd(splashAdSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                // A load error shows the SDK message as a toast, then reports onError with the
                // owning AdDelegater.
                Log.i("moneyshake", "onError");

                ToastUtil.show(s);

                adListener.onError(adDelegater);
            }

            @Override
            public void onTimeout() {
                Log.i("moneyshake", "onTimeout");

                ToastUtil.show("onTimeout");

                adListener.onError(adDelegater);
            }

            @Override //请求成功回调
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                if (ttSplashAd == null) {
                    adListener.onError(adDelegater);
                    return;
                }
                View view = ttSplashAd.getSplashView();
                // The view is attached only if the SDK produced one, a container was given and the
                // activity is not finishing; otherwise the else branch reports an error.
                if (view != null && splashContainer != null && !activity.isFinishing()) {
                    // Both a user skip and the countdown ending (onAdTimeOver) call onSkip, so the
                    // caller moves on the same way in either case.
                    ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                            adListener.onClick();
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            adListener.onShow();
                        }

                        @Override
                        public void onAdSkip() {
                            adListener.onSkip();
                        }

                        @Override //注意结束后不会自动跳转，需要运行时自己跳转，在这里可以运行
                        public void onAdTimeOver() {
                            adListener.onSkip();
                        }
                    });
                    splashContainer.removeAllViews();
                    splashContainer.addView(view);

                    // onShow is called here on attach, and again when the SDK's onAdShow fires
                    // above, so a listener can receive it twice for one splash.
                    adListener.onShow();
                } else {
                    ToastUtil.show("onError");
                    adListener.onError(adDelegater);
                }
            }
        }, 3500);
    }

    /**
     * Display and events use the activity and listener passed in, not the fields, while
     * onVideoError still reports the field adDelegater. When called from AdDelegater, both pairs
     * are the same objects.
     */
    public void showVideo ( final Activity activity, final ADListener adListener) {
        Log.i("moneyshake", "showVideo");
        if (videoAd != null) {
            Log.i("moneyshake", "videoAd is not null");
            videoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() { //视频播放开始
                    adListener.onShow();
                    Log.i("moneyshake", "onAdShow");

                }

                @Override
                public void onAdVideoBarClick() { //视频被点击

                    adListener.onClick();
                    Log.i("moneyshake", "onAdVideoBarClick");

                }

                @Override
                public void onAdClose() {	// 视频广告真正结束
                    adListener.onClose();
                    Log.i("moneyshake", "onAdClose");

                }

                @Override
                public void onVideoComplete() {

                    adListener.onComplete();
                    Log.i("moneyshake", "onVideoComplete");

                }

                @Override
                public void onVideoError() {

                    adListener.onError(adDelegater);
                    Log.i("moneyshake", "onVideoError");

                }

                @Override //奖励验证回调
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

                    // The reward is granted only when the SDK verifies it; the amount, name and
                    // error details are ignored.
                    if (rewardVerify) {
                        adListener.onAdReward();
                    }
                    Log.i("moneyshake", "onRewardVerify");

                }

                @Override
                public void onSkippedVideo() {

                    adListener.onSkip();
                    Log.i("moneyshake", "onSkippedVideo");

                }
            });
            videoAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // Cleared right after showing so the same ad object is not shown again; isVideoCached
            // stays false until cacheVideoAd loads another.
            videoAd = null;
        } else {
            Log.i("moneyshake", "videoAd is null");
            // With nothing loaded the listener is not called at all; only a toast appears.
            ToastUtil.show("视频广告还未准备好");
        }
    }

    /**
     * 封装方法之 穿山甲banner广告
     * @param container
     */
    public void showBanner(final ViewGroup container) {
        // Unlike the video and splash slots, this slot is built on each call, so it picks up
        // positionBannerID as init last set it. It asks for one ad at a 350 by 200 dp template
        // size.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(positionBannerID) // banner广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1到3条
                .setExpressViewAcceptedSize(350,200) //期望模板广告view的size,单位dp, 宽高任一为0时，表示根据模板广告的尺寸来自适应大小
                .build();
        //请求banner模板广告，渲染成功后放入容器
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                // Only a toast is shown; the container keeps its current contents and the listener
                // is not told.
                ToastUtil.show("error");
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // Only the first returned ad is used, and an empty list does nothing.
                if (list.size() > 0) {
                    TTNativeExpressAd mTTAd = list.get(0);
                    //设置广告互动监听回调
                    mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) { }
                        @Override
                        public void onAdShow(View view, int i) { }
                        @Override
                        public void onRenderSuccess(View view, float v, float v1) {
                            // The container's content is replaced only after rendering succeeds,
                            // so a failed render leaves the previous banner in place.
                            container.removeAllViews();
                            container.addView(view);
                        }
                        @Override
                        public void onRenderFail(View view, String s, int i) {
                        }
                    });
                    //调用render开始渲染广告
                    mTTAd.render();
                }
            }
        });
    }
}
