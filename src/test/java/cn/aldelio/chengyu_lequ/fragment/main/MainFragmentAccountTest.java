/*
 * Exercises the coin and payout side of the game tab through the UI. It covers passing a section
 * and taking its award, setting the payout account, withdrawing, the binding-description popup and
 * the daily task guide. passSection plays any section by trial without knowing its answers. Calls
 * to the server's bindWx and approveComment mark a user bound or a comment approved on the server
 * between steps.
 */
package cn.aldelio.chengyu_lequ.fragment.main;

import static gameserver.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.main.MainActivity;
import com.torderia.common.utils.MyUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentAccountTest {

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Plays the section on screen: the first pool word goes into the selected blank, a wrong one is tapped back. */
    static void passSection(MainFragment game) {
        ViewGroup board = game.chengYuGridView, pool = game.chengYuRequireWordsGridView;
        await(true, () -> pool.getChildCount() > 0);
        // Each round takes the first pool tile into the selected blank. A wrong word stays on the
        // board, so tapping every cell that shows it sends it back to the pool, while a right word
        // stays locked. The loop ends when the pool is empty or no blank is left, and 300 rounds
        // cap it if no progress is made.
        for (int i = 0; i < 300 && pool.getChildCount() > 0 && blankLeft(board); i++) {
            String word = text(pool.getChildAt(0), R.id.word);
            pool.getChildAt(0).performClick();
            settle(50);
            for (int c = 0; c < board.getChildCount(); c++) {
                if (word.equals(text(board.getChildAt(c), R.id.word))) board.getChildAt(c).performClick();
            }
            settle(50);
        }
        await(true, () -> screenTexts().contains("恭喜过关！"));
    }

    /** A blank cell: a board square (with a background) still without a word. */
    private static boolean blankLeft(ViewGroup board) {
        for (int c = 0; c < board.getChildCount(); c++) {
            View cell = board.getChildAt(c);
            // A cell without a background on word_layout is not a playable square and is skipped
            // even though its text is empty.
            if (cell.findViewById(R.id.word_layout).getBackground() != null && text(cell, R.id.word).isEmpty()) return true;
        }
        return false;
    }

    private static void edit(MainFragment game, int button, String value) {
        // Opens the edit dialog from the account popup, fills its EditText and submits. Callers
        // await the popup's text to see the result.
        game.setAccountPopup.getContentView().findViewById(button).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(value);
        tap("提交");
    }

    @Test
    public void withdrawsToAlipayAndListsTheRecord() {
        MainFragment game = (MainFragment) launchToMain().currentFragment;
        passSection(game);
        tap("领取奖励");
        // The section award is 3000 coins, shown as ≈ 0.3 yuan, which is 10000 coins per yuan;
        // this matches the 1元 tier being withdrawal_10000.
        await("3000", () -> text(game.mainView, R.id.balance));
        assertTrue(screenTexts().contains("+  3000"));
        tap("下一关");

        tap("提现");
        View popup = game.withdrawalPopup.getContentView();
        assertEquals("金币余额：3000", text(popup, R.id.balance));
        assertEquals("≈  0.3元", text(popup, R.id.about_yuan));

        tap("设置支付宝账号");
        View account = game.setAccountPopup.getContentView();
        await("未填写", () -> text(account, R.id.name));
        edit(game, R.id.edit_name, "张三");
        await("张三", () -> text(account, R.id.name));
        assertEquals("设置成功", toast());
        // The second edit changes only the account; the name set before is kept.
        edit(game, R.id.edit_account, "zhangsan@example.com");
        await("zhangsan@example.com", () -> text(account, R.id.account));
        assertEquals("张三", text(account, R.id.name));
        account.findViewById(R.id.close).performClick();

        // Binding first lets the withdrawal get past the binding check.
        server.bindWx(MyUtils.getLocalParam("userID"));
        // no tier tapped: the one shown selected is withdrawn
        assertEquals(R.drawable.main_bg_withdrawal_quantity_selected, shadowOf(popup.findViewById(R.id.withdrawal_3000).getBackground()).getCreatedFromResId());
        tap("立即提现");
        await("提现成功", MainFragmentAccountTest::toast);
        // Selecting the 1元 tier moves the selected background to withdrawal_10000; that tier asks
        // for more coins than remain, so the second withdrawal is refused.
        tap("1元");
        assertEquals(R.drawable.main_bg_withdrawal_quantity_unselected, shadowOf(popup.findViewById(R.id.withdrawal_3000).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.main_bg_withdrawal_quantity_selected, shadowOf(popup.findViewById(R.id.withdrawal_10000).getBackground()).getCreatedFromResId());
        tap("立即提现");
        await("金币不足", MainFragmentAccountTest::toast);

        tap("提现记录");
        await(true, () -> game.withdrawalRecordPopup != null
                && ((ViewGroup) game.withdrawalRecordPopup.getContentView().findViewById(R.id.list)).getChildCount() > 0);
        View row = ((ViewGroup) game.withdrawalRecordPopup.getContentView().findViewById(R.id.list)).getChildAt(0);
        assertEquals("审核中", text(row, R.id.status));
        assertEquals("支付宝提现0.3元", text(row, R.id.message));
        // Record time is formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(row, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void bindingDescriptionSavesTheCodeOpensWeChatAndRefreshes() {
        MainFragment game = (MainFragment) launchToMain().currentFragment;
        tap("提现");
        // Unbound, a withdrawal opens the binding description instead of paying out.
        tap("立即提现");
        await(true, () -> game.withdrawalDescPopup != null);
        View desc = game.withdrawalDescPopup.getContentView();
        await("绑定状态：未绑定", () -> text(desc, R.id.status));

        tap("保存二维码");
        assertEquals("二维码已保存，请去微信扫码关注", toast());
        // The saved code lands in the public Pictures directory and is not empty.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wx_pub_qr.jpg").length() > 0);

        int sent = outside.size();
        tap("打开微信扫一扫");
        settle(100);
        assertEquals("未安装微信", toast());
        // With the app not installed, only a toast is shown and no intent goes out.
        assertEquals(sent, outside.size());
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering the component with a VIEW filter lets the package manager resolve it, so the
        // next tap launches it with the scanner extra set.
        packages.addActivityIfNotPresent(weChat);
        packages.addIntentFilterForActivity(weChat, new IntentFilter(Intent.ACTION_VIEW));
        tap("打开微信扫一扫");
        settle(100);
        assertEquals(weChat, outside.get(sent).getComponent());
        assertTrue(outside.get(sent).getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));

        server.bindWx(MyUtils.getLocalParam("userID"));
        tap("刷新绑定状态");
        await("绑定状态：已绑定", () -> text(desc, R.id.status));
        tap("去提现");
        // Going on closes the description and clears the field.
        assertNull(game.withdrawalDescPopup);
        tap("立即提现");
        // Bound but with no payout account set, the withdrawal stops at the account check.
        await("请先设置支付宝账户", MainFragmentAccountTest::toast);
    }

    @Test
    public void taskGuideWatchesVideosClaimsTheRedPackThenStaysAway() {
        MainFragment game = (MainFragment) launchToMain().currentFragment;
        await(true, () -> game.awardPopup != null);
        View guide = game.awardPopup.getContentView();
        assertEquals("状态：未评论", text(guide, R.id.comment_status));
        assertEquals("观看视频领取(0/3)", text(guide, R.id.daily_redpack_status));
        assertEquals("看视频", text(guide, R.id.get_daily_redpack));
        // each watched video reloads the guide, which puts a new popup up: wait for it before the next tap
        for (int i = 1; i <= 3; i++) {
            game.awardPopup.getContentView().findViewById(R.id.get_daily_redpack).performClick();
            await("已观看视频" + i + "/3", MainFragmentAccountTest::toast);
            await("观看视频领取(" + i + "/3)", () -> text(game.awardPopup.getContentView(), R.id.daily_redpack_status));
        }
        assertEquals("领取奖励", text(game.awardPopup.getContentView(), R.id.get_daily_redpack));

        // After three videos the button claims the red pack. While unbound it opens the binding
        // description; after binding, the same tap pays out and hides the red-pack row, leaving
        // the comment row visible.
        game.awardPopup.getContentView().findViewById(R.id.get_daily_redpack).performClick();
        await(true, () -> game.withdrawalDescPopup != null);
        game.withdrawalDescPopup.getContentView().findViewById(R.id.close).performClick();
        server.bindWx(MyUtils.getLocalParam("userID"));
        game.awardPopup.getContentView().findViewById(R.id.get_daily_redpack).performClick();
        await("提现成功", MainFragmentAccountTest::toast);
        await(View.GONE, () -> game.awardPopup.getContentView().findViewById(R.id.daily_redpack_layout).getVisibility());
        assertEquals(View.VISIBLE, game.awardPopup.getContentView().findViewById(R.id.comment_layout).getVisibility());

        // With the comment approved and the red pack taken, the guide no longer appears; the tab
        // round trip builds a new MainFragment to show this.
        server.approveComment(MyUtils.getLocalParam("userID"));
        tap("我的");
        settle(500);
        tap("闯关");
        MainFragment again = (MainFragment) ((MainActivity) front()).currentFragment;
        assertNotSame(game, again);
        await("累计通关：0关", () -> text(again.mainView, R.id.tv_pass_count));
        // Gives the guide 2 s in which it would have appeared before asserting it stayed away.
        settle(2000);
        assertNull(again.awardPopup);
    }
}
