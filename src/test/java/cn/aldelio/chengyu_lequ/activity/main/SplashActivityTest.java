/*
 * Covers the splash flow: privacy consent, the permission prompt and its fallback to app settings,
 * the base-config load with retry, guest registration, and the splash ad handing over to
 * MainActivity. Network behaviour is steered through the api.host system property. It points
 * either at the shared server, at a closed local port, or at a local HttpServer whose reply a test
 * swaps between taps. restore puts the server's base config back after each test, since one test
 * overwrites it.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import static gameserver.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.aldelio.chengyu_lequ.R;
import com.sun.net.httpserver.HttpServer;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.ad.ADListener;
import com.torderia.common.utils.ad.AdDelegater;
import gameserver.GameServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void restore() throws Exception {
        if (server != null) {
            // Reloads only the base object from the bundled config.json, so later tests see the
            // default limit again after splashAdThenMainUnlessAdsLimited replaced it.
            server.setConfig("base", new JSONObject(new String(GameServer.class.getResourceAsStream("config.json").readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONObject("base").toString());
        }
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static void settleUntil(String text) {
        await(true, () -> screenTexts().contains(text));
    }

    /**
     * Runs launch, consent and the permission grant. A non-null host is set after consent but
     * before 开始授权, so the config request that follows the grant goes to that host.
     */
    private static void toPermissions(String host) {
        launch();
        tap("同意");
        settle(300);
        if (host != null) {
            System.setProperty("api.host", host);
        }
        tap("开始授权");
        tap("允许");
    }

    @Test
    public void consentShowsAgreementAgreeGoesOnExitExits() {
        SplashActivity splash = launch();
        WebView page = splash.privatePopWindow.getContentView().findViewById(R.id.private_content);
        assertEquals("file:///android_asset/private_contract.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(screenTexts().contains("用户协议与隐私政策"));
        tap("同意");
        settle(300);
        assertEquals("true", MyUtils.getLocalParam("agree_private"));
        assertEquals("on", MyUtils.getLocalParam("voice_switch"));
        assertFalse(splash.privatePopWindow.isShowing());
        assertTrue(screenTexts().containsAll(Arrays.asList("开始授权", "退出应用")));
        tap("退出应用");
        assertTrue(killed() && splash.isFinishing());

        // Clears the recorded kill so the second exit check cannot pass on the first exit.
        ShadowProcess.clearKilledProcesses();
        // Resets consent so the next launch shows the agreement popup again.
        MyUtils.setLocalParam("agree_private", "false");
        splash = launch();
        assertTrue(splash.privatePopWindow.isShowing());
        tap("退出");
        assertTrue(killed() && splash.isFinishing());
        assertEquals("false", MyUtils.getLocalParam("agree_private"));
    }

    @Test
    public void permissionsAskFiveTimesThenSettingsThenConfig() {
        SplashActivity splash = launch();
        tap("同意");
        settle(300);
        // Five denials in a row; after the fifth, 开始授权 is gone and 去授权 is offered instead.
        for (int i = 0; i < 5; i++) {
            assertTrue(screenTexts().contains("《成语乐趣》运行需要您进行2项授权，请在开始授权后进行授权，否则将无法正常运行。"));
            tap("开始授权");
            assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
            tap("拒绝");
            settle(100);
        }
        assertFalse(screenTexts().contains("开始授权"));
        tap("去授权");
        settle(100);
        Intent settings = outside.get(outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.aldelio.chengyu_lequ", settings.getDataString());
        // No config is loaded while permissions are missing, so limit is still unset.
        assertNull(MyUtils.getLocalParam("limit"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming the first controller acts as the return from settings. With the
        // permissions now granted, the config load runs and stores limit 2.
        controllers.get(0).pause().resume();
        await("2", () -> MyUtils.getLocalParam("limit"));
        assertFalse(screenTexts().contains("去授权"));
    }

    @Test
    public void failedConfigLoadOffersRetryWhichLoadsConfigAndRegistersGuest() throws Exception {
        // Binding port 0 yields a free port, and closing it at once leaves a port where
        // connections are refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        toPermissions("http://127.0.0.1:" + closed);
        settleUntil("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
        assertEquals("网络异常，获取数据失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(screenTexts().contains("退出"));
        assertNull(MyUtils.getLocalParam("limit"));

        // The retry must reach the working server, so the host is switched before tapping.
        System.setProperty("api.host", server.url());
        tap("重试");
        settleUntil("广告");
        assertEquals("2", MyUtils.getLocalParam("limit"));
        assertEquals("2", MyUtils.getLocalParam("ad_control_version_code"));
        String userID = MyUtils.getLocalParam("userID");
        assertTrue(Integer.parseInt(userID) > 10000 && MyUtils.getLocalParam("token").length() > 0);
    }

    @Test
    public void badRepliesGiveRetryAlertAndWriteNoLogin() throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda read a reply that the test replaces between
        // retries.
        String[] reply = {"{\"config\":{}}"};
        fake.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            toPermissions("http://127.0.0.1:" + fake.getAddress().getPort());
            settleUntil("自动登录失败");
            // An empty config object still counts as loaded: limit and ad_control_version_code are
            // stored as 0, and the failure comes at the login step.
            assertEquals("0", MyUtils.getLocalParam("limit"));
            assertEquals("0", MyUtils.getLocalParam("ad_control_version_code"));

            // Empty userID and token also fail login. limit 5 is stored, but neither login key is
            // written.
            reply[0] = "{\"config\":{\"limit\":5},\"userID\":\"\",\"token\":\"\"}";
            tap("重试");
            settleUntil("自动登录失败");
            assertEquals("5", MyUtils.getLocalParam("limit"));
            assertNull(MyUtils.getLocalParam("userID"));
            assertNull(MyUtils.getLocalParam("token"));

            // A reply without a config object is treated as a config failure, which brings back
            // the exit choice.
            reply[0] = "{\"message\":\"配置不存在\"}";
            tap("重试");
            settleUntil("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
            Activity splash = front();
            tap("退出");
            assertTrue(killed() && splash.isFinishing());
        } finally {
            fake.stop(0);
            // Points later tests back at the shared server whatever happened above.
            System.setProperty("api.host", server.url());
        }
    }

    @Test
    public void splashAdThenMainUnlessAdsLimited() throws Exception {
        toPermissions(null);
        settleUntil("广告");
        SplashActivity splash = (SplashActivity) front();
        ViewGroup holder = splash.findViewById(R.id.splash_container);
        assertEquals(1, holder.getChildCount());
        View ad = holder.getChildAt(0);
        // away through the ad and back: the start-up is not run again
        controllers.get(0).pause().resume();
        // After 2 s the same splash is still in front with the same ad view; another 2 s brings
        // MainActivity in and finishes the splash.
        settle(2000);
        assertSame(splash, front());
        assertSame(ad, holder.getChildAt(0));
        settle(2000);
        Activity main = front();
        assertTrue(main instanceof MainActivity && splash.isFinishing());
        // the SDK's close and skip arriving as well start no second main screen
        Field delegater = SplashActivity.class.getDeclaredField("adDelegater");
        Field listener = AdDelegater.class.getDeclaredField("adListener");
        delegater.setAccessible(true);
        listener.setAccessible(true);
        ADListener sdk = (ADListener) listener.get(delegater.get(splash));
        sdk.onClose();
        sdk.onSkip();
        settle(500);
        // Exactly one MainActivity among all controllers started so far.
        assertEquals(1, controllers.stream().filter(c -> c.get() instanceof MainActivity).count());

        // limit 1 counts as ad-limited (see the test below), so the next launch goes straight to
        // MainActivity with an empty ad container.
        server.setConfig("base", "{\"config\":{\"limit\":1,\"ad_control_version_code\":1},\"versionCode\":1}");
        splash = launch();
        await(true, () -> front() instanceof MainActivity && front() != main);
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
    }

    @Test
    public void isAdLimitAtAboveAndBelowLimit() {
        // Unset, 1 and 0 all count as limited and 2 does not; these are the only values checked.
        assertTrue(MyUtils.isAdLimit(RuntimeEnvironment.getApplication()));
        MyUtils.setLocalParam("limit", "1");
        assertTrue(MyUtils.isAdLimit(RuntimeEnvironment.getApplication()));
        MyUtils.setLocalParam("limit", "0");
        assertTrue(MyUtils.isAdLimit(RuntimeEnvironment.getApplication()));
        MyUtils.setLocalParam("limit", "2");
        assertFalse(MyUtils.isAdLimit(RuntimeEnvironment.getApplication()));
    }
}
