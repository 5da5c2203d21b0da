/*
 * Checks UpdateService's version check, download and popup against the local game server. Each
 * test edits the server's base config, read from the config.json resource beside GameServer, and
 * restore() puts it back after every test. popup() finds the update window among all window views
 * by its 发现新版本 title, and texts() flattens its visible texts in layout order, so a whole popup is
 * compared as one list. The local await polls in real time while idling the main looper, letting
 * worker threads finish requests and downloads without moving the app's clock on.
 */
package com.torderia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import com.torderia.common.utils.download.DownloadTask;

import gameserver.AppStart;
import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private static JSONObject base() throws Exception {
        // Parsed anew on each call, so a test can change the returned object freely.
        return new JSONObject(new String(GameServer.class.getResourceAsStream("config.json").readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("base");
    }

    @After
    public void restore() throws Exception {
        // Runs after every test so a changed versionCode or message does not leak into the next
        // test.
        AppStart.server.setConfig("base", base().toString());
    }

    /** Visible texts of the window showing the update popup; null when none shows. */
    private static List<String> popup() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            List<String> texts = texts(window, new ArrayList<>());
            if (texts.contains("发现新版本")) {
                return texts;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> texts) {
        // An invisible view and everything under it are skipped, so hidden rows are absent from
        // the list.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            // Depth-first, so texts come in the order their views nest in the layout.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Waits in real time for the worker threads, running the main looper's due messages without moving app time on. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to a hundred rounds of a hundred milliseconds, about ten seconds; the condition is
        // checked once more after the last round.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void newerVersionDownloadsThenOffersUpdate() throws Exception {
        // Starts the server if no earlier test in this run has.
        if (AppStart.server == null) {
            AppStart.server = GameServer.start();
        }
        // A versionCode above the installed one makes the app find a newer version as soon as main
        // launches.
        JSONObject newer = base().put("versionCode", 2).put("version", "1.1");
        AppStart.server.setConfig("base", newer.toString());
        Activity main = AppStart.launchToMain();
        assertTrue(await(() -> popup() != null));
        assertEquals(List.of("发现新版本", "版本：", "1.1", "推荐升级", "更新内容：", "新增每日红包任务", "优化闯关体验",
                "修复已知问题", "0%", "以后再说", "立即更新"), popup());
        // the stand-in's package is no installable APK: it fails the version check and is deleted
        File apk = new File(DownloadTask.getDownloadFilePath(newer.getString("downloadURL")));
        assertFalse(apk.exists());

        AppStart.tap("立即更新");
        // Tapping update downloads again; the popup's progress text is polled until it reads 100%.
        assertTrue(await(() -> popup().contains("100%")));
        View content = WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(w -> w.findViewById(R.id.progress_bar) != null).findFirst().get();
        assertEquals(100, ((ProgressBar) content.findViewById(R.id.progress_bar)).getProgress());
        // installApk: not this app's signed package, so deleted and no installer opened
        assertTrue(await(() -> !apk.exists()));
        // AppStart.outside collects intents sent outside the app; none is ACTION_VIEW, so no
        // installer was started.
        assertTrue(AppStart.outside.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));

        AppStart.tap("以后再说");
        assertNull(popup());
        // Dismissing a recommended update leaves the main activity in front.
        assertSame(main, AppStart.front());
    }

    @Test
    public void sameVersionIsLatest() throws Exception {
        Activity splash = AppStart.launch();
        // A versionCode equal to the installed one counts as latest, a higher one does not.
        assertTrue(UpdateService.isLatestVersion(splash, 1));
        assertFalse(UpdateService.isLatestVersion(splash, 2));
        UpdateService update = new UpdateService((BaseActivity) splash);
        assertEquals("当前已是最新版本，无需更新", manualToast(update));
        ShadowToast.reset();
        // An automatic check that finds nothing newer stays silent: no popup and no toast.
        update.checkUpdate(UpdateService.UPDATE_TYPE_AUTO);
        AppStart.settle(3000);
        assertNull(popup());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without versionCode, a manual check reports no version info and shows no popup.
        JSONObject none = base();
        none.remove("versionCode");
        AppStart.server.setConfig("base", none.toString());
        assertEquals("未获取到版本信息", manualToast(update));
        assertNull(popup());
    }

    private static String manualToast(UpdateService update) throws InterruptedException {
        // Reset first so the await only sees the toast from this check.
        ShadowToast.reset();
        update.checkUpdate(UpdateService.UPDATE_TYPE_MANUAL);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void popupItemsLevelAndButtons() throws Exception {
        Activity splash = AppStart.launch();
        // Only text inside a closed 【】 pair becomes an item: "a【x】b【】c【y" gives x and an empty
        // item, while a, b, c and the unclosed 【y are dropped.
        JSONObject data = base().put("versionCode", 2).put("updateMessage", "a【x】b【】c【y");
        UpdateService recommended = new UpdateService((BaseActivity) splash);
        recommended.showUpdateWindow(data);
        assertEquals(List.of("发现新版本", "版本：", "1.0", "推荐升级", "更新内容：", "x", "", "0%", "以后再说", "立即更新"),
                texts(recommended.updatePopWindow.getContentView(), new ArrayList<>()));
        // A second call while the popup is showing leaves it unchanged, still showing 1.0.
        recommended.showUpdateWindow(data.put("version", "1.1"));
        assertTrue(popup().contains("1.0"));
        AppStart.tap("以后再说");

        // forced: a package left on disk that fails the version check is deleted; the whole message shows
        File apk = new File(DownloadTask.getDownloadFilePath(data.getString("downloadURL")));
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // minVersionCode 2, above the installed version, makes the update forced; with no version
        // key the version reads 未获取到.
        data.put("minVersionCode", 2).put("updateMessage", "修复若干问题").remove("version");
        UpdateService forced = new UpdateService((BaseActivity) splash);
        forced.showUpdateWindow(data);
        assertEquals(List.of("发现新版本", "版本：", "未获取到", "强制升级(不升级将无法使用)", "更新内容：", "修复若干问题", "0%", "退出应用", "立即更新"),
                popup());
        assertFalse(apk.exists());
        AppStart.tap("退出应用");
        assertTrue(splash.isFinishing());
        // Exiting finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
