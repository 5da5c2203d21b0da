/*
 * Drives the personal tab of MainActivity under Robolectric against the local game server. It uses
 * the shared tap, settle, await, text and toast helpers imported from MainFragmentAccountTest and
 * AppStart. personal() switches to the tab and returns the fragment MainActivity holds as
 * currentFragment, so tests read its mainView, data arrays and popups directly. A network failure
 * is simulated by pointing the api.host system property at an address nothing answers on, then
 * restoring server.url() in a finally block. Results from requests made on worker threads are
 * polled with await rather than asserted at once.
 */
package cn.aldelio.chengyu_lequ.fragment.main;

import static cn.aldelio.chengyu_lequ.fragment.main.MainFragmentAccountTest.*;
import static gameserver.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.activity.main.MainActivity;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.dataloader.DataLoaderGame;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {

    /**
     * Settling half a second lets the fragment switch take effect before currentFragment is read;
     * the cast throws if the front activity is not MainActivity.
     */
    static PersonalFragment personal() {
        tap("我的");
        settle(500);
        return (PersonalFragment) ((MainActivity) front()).currentFragment;
    }

    /** The collected count on the server, asked as the personal tab asks: a collect tap reaches it on a worker thread. */
    static String collected() {
        // optString never throws on a missing key, so awaiting a count of "1" or "0" simply keeps
        // polling until the server's reply matches.
        return new DataLoaderGame().getChengyuCollection((BaseActivity) front()).optString("chengyuCollectedCount");
    }

    static int icon(View card) {
        // Tells the collected and uncollected icons apart by the drawable resource the ImageView
        // was created from.
        return shadowOf(((ImageView) card.findViewById(R.id.collect)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheUserTheRankListAndHidesLoginOnceBound() {
        launchToMain();
        System.setProperty("api.host", "http://127.0.0.1:1");
        // Counting from here lets the await below require three new toasts, one per failed
        // request, whatever toasts launch left behind.
        int toasts = ShadowToast.shownToastCount();
        try {
            // user info, rank list and collection counts each fail and toast
            personal();
            await(true, () -> ShadowToast.shownToastCount() >= toasts + 3);
            assertEquals("网络异常，获取数据失败！", toast());
        } finally {
            // Restoring in finally keeps later requests and tests on the working server even when
            // an assertion above fails.
            System.setProperty("api.host", server.url());
        }
        // Leaving for another tab and coming back makes the personal tab load again, now against
        // the working server.
        tap("闯关");
        PersonalFragment me = personal();
        // A new guest's title is 游客 followed by its stored userID.
        await("游客" + MyUtils.getLocalParam("userID"), () -> text(me.mainView, R.id.user_title));
        await(true, () -> ((ImageView) me.mainView.findViewById(R.id.user_icon)).getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(View.VISIBLE, me.mainView.findViewById(R.id.login_layout).getVisibility());
        await("0个成语", () -> text(me.mainView, R.id.chengyu_appear));
        assertEquals("0个成语", text(me.mainView, R.id.chengyu_collected));
        ListView rank = me.mainView.findViewById(R.id.list);
        await(true, () -> rank.getChildCount() > 0);
        // Kept so the reloaded list can be checked to hold the same number of users.
        int users = rank.getAdapter().getCount();
        assertTrue(text(rank.getChildAt(0), R.id.user_title).startsWith("游客"));
        assertTrue(text(rank.getChildAt(0), R.id.pass_count).matches("\\d+关"));

        // away in WeChat following the official account, then back: the reload's rank reply replaces the list
        JSONArray ranked = me.rankData;
        // Pausing and stopping the newest activity controller puts the app in the background while
        // the server marks this userID as bound.
        controllers.get(controllers.size() - 1).pause().stop();
        server.bindWx(MyUtils.getLocalParam("userID"));
        controllers.get(controllers.size() - 1).restart().resume();
        await(View.GONE, () -> me.mainView.findViewById(R.id.login_layout).getVisibility());
        // rankData is compared by reference, so only a freshly parsed reply array ends the wait.
        await(true, () -> me.rankData != ranked);
        assertEquals(users, rank.getAdapter().getCount());
    }

    @Test
    public void collectionRecordsSwitchPageAndOpenTheCard() throws Exception {
        // passSection clears a section from the main fragment, which the appeared count below then
        // shows as five idioms.
        passSection((MainFragment) launchToMain().currentFragment);
        tap("下一关");
        PersonalFragment me = personal();
        await("5个成语", () -> text(me.mainView, R.id.chengyu_appear));
        // Held by reference so the await below only passes once opening the records popup has
        // replaced collectionData.
        JSONArray listed = me.collectionData;
        tap("成语记录");
        View popup = me.collectedRecordPopWindow.getContentView();
        GridView grid = popup.findViewById(R.id.list);
        assertEquals("收藏成语", text(popup, R.id.title));
        await(true, () -> me.collectionData != listed);
        // Nothing is collected yet, so the collected page opens empty.
        assertEquals(0, grid.getChildCount());
        tap("切换收藏 / 通关");
        assertEquals("通关成语", text(popup, R.id.title));
        await(5, grid::getChildCount);
        assertEquals("心", text(grid.getChildAt(0), R.id.word_2));
        assertEquals("xīn", text(grid.getChildAt(0), R.id.pinyin_2));
        // All five passed idioms fit on the first page, so the next page is empty and the previous
        // page brings them back.
        tap("下一页");
        await(0, grid::getChildCount);
        tap("上一页");
        await(5, grid::getChildCount);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        View card = me.chengyuDescPopup.getContentView();
        assertEquals("成语：一心一意(yī xīn yī yì)", text(card, R.id.chengyu));
        assertTrue(text(card, R.id.desc).startsWith("释义：只有一个心眼儿"));
        assertTrue(text(card, R.id.derivation).startsWith("出处：《三国志"));
        assertEquals(R.drawable.main_icon_uncollected, icon(card));
        // The icon flips at once on the UI thread, while the collect request reaches the server on
        // a worker thread, hence polling collected().
        card.findViewById(R.id.collect).performClick();
        assertEquals(R.drawable.main_icon_collected, icon(card));
        await("1", PersonalFragmentTest::collected);
        tap("切换收藏 / 通关");
        assertEquals("收藏成语", text(popup, R.id.title));
        await(1, grid::getChildCount);
        assertEquals("一", text(grid.getChildAt(0), R.id.word_1));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        View again = me.chengyuDescPopup.getContentView();
        assertEquals(R.drawable.main_icon_collected, icon(again));
        again.findViewById(R.id.collect).performClick();
        assertEquals(R.drawable.main_icon_uncollected, icon(again));
        await("0", PersonalFragmentTest::collected);
        // The idiom was just uncollected, so the collected page is awaited empty after paging.
        tap("上一页");
        await(0, grid::getChildCount);

        // an idiom with fewer characters and syllables than the cell's four
        me.collectionData = new JSONArray("[{chengyuData:{word:'一心',pinyin:'yīxīn'}}]");
        me.adapterCollected.notifyDataSetChanged();
        settle(100);
        assertEquals("心", text(grid.getChildAt(0), R.id.word_2));
        assertEquals("", text(grid.getChildAt(0), R.id.word_3));
        assertEquals("yīxīn", text(grid.getChildAt(0), R.id.pinyin_1));
        assertEquals("", text(grid.getChildAt(0), R.id.pinyin_2));
    }

    @Test
    public void feedbackNeedsTextAndShowsTheReplyAndPrivacyOpensTheAgreement() {
        MainActivity main = launchToMain();
        PersonalFragment me = personal();
        tap("意见反馈");
        // An empty submission is refused with a toast.
        tap("提交");
        assertEquals("请输入要反馈的意见！", toast());
        tap("意见反馈");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("关卡再多一些");
        tap("提交");
        // The thank-you toast follows the server's reply, so it is awaited.
        await("感谢您的反馈", MainFragmentAccountTest::toast);

        tap("隐私协议");
        View popup = me.privatePopWindow.getContentView();
        assertEquals("file:///android_asset/private_contract.html", shadowOf((WebView) popup.findViewById(R.id.private_content)).getLastLoadedUrl());
        tap("同意");
        assertFalse(me.privatePopWindow.isShowing());
        // Agreeing closes the popup and stores agree_private as the string true.
        assertEquals("true", MyUtils.getLocalParam("agree_private"));
        tap("隐私协议");
        // Declining the agreement finishes the main activity.
        tap("退出");
        assertTrue(main.isFinishing());
    }
}
