/*
 * Callbacks the ad wrappers use to report ad events; onError also receives the AdDelegater
 * involved.
 */
package com.torderia.common.utils.ad;

public interface ADListener {
    void onShow();
    void onError(AdDelegater adDelegater);
    void onClose();
    void onAdReward();
    void onComplete();
    void onSkip();
    void onClick();
    void onCache();
}
