// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 激励视频：替身"播放"时按顺序向主线程投递 展示、播完、奖励验证、关闭。
 */
public class TTRewardVideoAd {

    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the activity and scene and plays nothing; it only posts show, complete, a granted
     * reward and close in turn, unlike the SDK's video playback.
     */
    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName) {
        final RewardAdInteractionListener l = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdShow();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onVideoComplete();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onRewardVerify(true, 1, "奖励", 0, "");
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdClose();
            }
        });
    }
}
