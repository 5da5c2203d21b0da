/*
 * Exercises library helpers on a launched splash activity: the loading overlay TaskUtil lays over
 * a view while a background task runs, AdDelegaterTT's reward flow with a reward video ad,
 * DataLoader's handling of an unreachable host and of an unsupported image type, and DateUtil's
 * time formatting. Two latches hold the background task open so the overlay can be inspected
 * mid-run, then release it so its removal can be checked.
 */
package com.torderia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.torderia.common.utils.ad.ADListener;
import com.torderia.common.utils.ad.AdDelegaterTT;
import com.torderia.common.utils.dataloader.DataLoader;
import com.torderia.common.utils.dataloader.DataLoaderCoreConfig;
import com.torderia.common.utils.task.TaskUtil;

import gameserver.AppStart;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void loadingBarCoversTheViewWhileTheTaskRuns() throws Exception {
        // by default each frame moves Robolectric's clock on, so the endlessly turning bar would keep the looper busy
        ShadowChoreographer.setPaused(true);
        // Agreeing to the privacy prompt first lets the splash activity go on to show its
        // container.
        BaseActivity splash = (BaseActivity) AppStart.launch();
        AppStart.tap("同意");
        AppStart.settle(500);
        ViewGroup holder = splash.findViewById(R.id.splash_container);
        // started proves the task has begun on its worker; release keeps it running so the overlay
        // stays up while it is inspected.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        TaskUtil.loadingTaskFragment(holder, () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        // Fails after ten seconds rather than hanging if the task never starts.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        AppStart.settle(1000);
        assertEquals(1, holder.getChildCount());
        ImageView bar = (ImageView) holder.getChildAt(0);
        assertEquals(R.drawable.common_icon_loading, shadowOf(bar.getDrawable()).getCreatedFromResId());
        // The bar fills the holder's height, covering the view beneath it.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.getLayoutParams().height);
        release.countDown();
        // Polls up to forty rounds of a hundred milliseconds for the overlay to be removed once
        // the task ends.
        for (int i = 0; i < 40 && holder.getChildCount() > 0; i++) {
            AppStart.settle(100);
        }
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void videoRewardOnlyWhenTheAdVerifiesIt() throws Exception {
        BaseActivity splash = (BaseActivity) AppStart.launch();
        List<String> heard = new ArrayList<>();
        // A dynamic proxy records, in order, the name of every ADListener method called, returning
        // null from each.
        ADListener listener = (ADListener) Proxy.newProxyInstance(ADListener.class.getClassLoader(), new Class<?>[]{ADListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        AdDelegaterTT ads = new AdDelegaterTT(splash, listener, null);
        ads.cacheVideoAd(splash);
        // Reflection reads the private cached ad and the interaction listener the ad object was
        // given, so the test can fire the reward callback itself.
        Field cached = AdDelegaterTT.class.getDeclaredField("videoAd");
        Field held = TTRewardVideoAd.class.getDeclaredField("listener");
        cached.setAccessible(true);
        held.setAccessible(true);
        TTRewardVideoAd video = (TTRewardVideoAd) cached.get(ads);
        ads.showVideo(splash, listener);
        // the ad platform's reward check failed
        ((TTRewardVideoAd.RewardAdInteractionListener) held.get(video)).onRewardVerify(false, 0, "", 1, "reward check failed");
        assertFalse(heard.contains("onAdReward"));
        // the video plays through and is verified
        AppStart.settle(100);
        // After settling, the listener has heard the full verified sequence in this order, with
        // exactly one reward.
        assertEquals(List.of("onShow", "onComplete", "onAdReward", "onClose"), heard);
    }

    @Test
    public void loaderFailureAndImageType() throws Exception {
        BaseActivity splash = (BaseActivity) AppStart.launch();
        DataLoader loader = new DataLoaderCoreConfig();
        String host = System.getProperty("api.host");
        // Port 1 on loopback refuses the connection, so loadBase fails fast.
        System.setProperty("api.host", "http://127.0.0.1:1");
        try {
            assertNull(loader.loadBase(splash, new HashMap<>(), DataLoaderCoreConfig.GET_CONFIG));
        } finally {
            System.setProperty("api.host", host);
        }
        assertEquals("网络异常，获取数据失败！", ShadowToast.getTextOfLatestToast());
        // A gif is rejected with an error message in the returned JSON.
        assertEquals("图片类型不支持", loader.loadBaseImage(splash, new HashMap<>(), DataLoaderCoreConfig.GET_CONFIG, "gif",
                new File("a.gif")).getString("message"));

        // The assertions show the argument counted in hundredths of a second: 6150 is 61.50
        // seconds, shown as 01:01.50; minutes do not roll over into hours, so 360000 is 60:00.00.
        assertEquals("01:01.50", DateUtil.millToTime(6150));
        assertEquals("00:59.99", DateUtil.millToTime(5999));
        assertEquals("60:00.00", DateUtil.millToTime(360000));
    }
}
