/*
 * Drives the review task from the main screen. It opens the comment page from the task guide and
 * checks the store intent the first button sends. It then feeds the image picker a result twice:
 * first a path that does not exist, then a short file the test writes. Finally it returns to the
 * game tab and waits for the review to show as pending.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import static gameserver.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LikeActivityTest {

    @Test
    public void goesToTheMarketAndUploadsTheScreenshot() throws Exception {
        launchToMain();
        // the task guide comes from the server
        await(true, () -> screenTexts().contains("去评论"));
        tap("去评论");
        settle(500);
        LikeActivity like = (LikeActivity) front();
        tap("去应用市场评论");
        settle(100);
        // The newest entry in outside is read as the intent the tap just sent.
        Intent market = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=cn.aldelio.chengyu_lequ", market.getDataString());

        tap("上传评论截图");
        settle(100);
        Intent pick = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File shot = new File(like.getFilesDir(), "shot.png");
        // shot has not been written yet, so a child path under it cannot exist; the page has to
        // answer with its read-failure toast.
        shadowOf(like).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(shot, "missing"))));
        await("读取图片失败", ShadowToast::getTextOfLatestToast);
        // Writes a short file so the same pick now resolves to readable content and the upload
        // goes through.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        shadowOf(like).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        await("提交成功，请等待审核", ShadowToast::getTextOfLatestToast);

        // Leaving the page and switching tabs away and back is what makes the game tab show the
        // comment status again.
        like.onBackPressed();
        settle(500);
        tap("我的");
        settle(500);
        tap("闯关");
        await(true, () -> screenTexts().contains("状态：审核中"));
    }
}
