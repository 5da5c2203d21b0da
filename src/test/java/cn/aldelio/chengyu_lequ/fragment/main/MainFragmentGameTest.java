package cn.aldelio.chengyu_lequ.fragment.main;

import static com.torderia.common.widget.ChengYuGridViewTest.background;
import static com.torderia.common.widget.ChengYuGridViewTest.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import cn.aldelio.chengyu_lequ.activity.main.MainActivity;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.widget.ChengYuGridViewTest;
import gameserver.AppStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a phone tall enough for the whole 10x10 board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainFragmentGameTest {
    /** The blanks of sections 1 and 2 (cell y*10+x, right word), as sections.json lays them out. */
    static final String SECTION1 = "15三25心27意35二42春44得53声64立66群73唳";
    /**
     * Same format as SECTION1: two digits of cell index, then the right word.
     */
    static final String SECTION2 = "22叶52龙31愚33移24高44流55到56渠37胸47有";
    /**
     * Minutes, seconds and hundredths, for example 用时：01:05.37.
     */
    static final String TIME = "用时：\\d\\d:\\d\\d\\.\\d\\d";
    Activity main;

    void start() {
        main = AppStart.launchToMain();
        closePopups();
    }

    /** The app started again on this phone. */
    void restart() {
        AppStart.launch();
        AppStart.await(true, () -> AppStart.front() instanceof MainActivity);
        main = AppStart.front();
        closePopups();
    }

    /** Waits for the section and the task guide from the server, then closes the guide by its own close view, and the daily popup. */
    void closePopups() {
        MainFragment game = (MainFragment) ((MainActivity) main).currentFragment;
        // Both the section pool and the guide must have arrived. The second of settle gives any
        // other popup time to open.
        AppStart.await(true, () -> game.chengYuRequireWordsGridView.getChildCount() > 0 && game.awardPopup != null);
        AppStart.settle(1000);
        click(game.awardPopup.getContentView().findViewById(R.id.close));
        // the guide was the one window a reply opens: what reads 关闭 now is the daily popup
        if (AppStart.screenTexts().contains("关闭")) {
            AppStart.tap("关闭");
        }
    }

    /** Waits for the pass count that the next section's reply shows, then lets its board be laid out. */
    void awaitSection(String passCount) {
        // The pass count changes only when the next section's reply is shown.
        AppStart.await(passCount, () -> label(R.id.tv_pass_count));
        AppStart.settle(500);
    }

    static void idle() {
        // Runs tasks due now on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The view with this id in the topmost window that has one. */
    static View onTop(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last added, so the topmost popup's view wins over the game
        // screen's same id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).findViewById(id) != null) {
                return windows.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no view " + id);
    }

    View cell(int index) {
        return ChengYuGridViewTest.cell((GridView) main.findViewById(R.id.chengyu_layout), index);
    }

    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    String label(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    List<String> pool() {
        return ChengYuGridViewTest.pool((ViewGroup) main.findViewById(R.id.require_words_layout));
    }

    /** Taps the pool's tile with this word, without letting time pass. */
    void pick(String word) {
        ViewGroup pool = main.findViewById(R.id.require_words_layout);
        // Only the first tile with the word is tapped.
        for (int i = 0; i < pool.getChildCount(); i++) {
            if (word.equals(word(pool.getChildAt(i)))) {
                pool.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(word + " not in the pool " + pool());
    }

    /** Taps each blank and then its right word; the last one sends the pass, whose popup it waits for. */
    void solve(String blanks) {
        // Three characters per blank. "15三" taps cell 15, then picks 三.
        for (int i = 0; i < blanks.length(); i += 3) {
            click(cell(Integer.parseInt(blanks.substring(i, i + 2))));
            pick(blanks.substring(i + 2, i + 3));
            // Lets the placement settle before the next blank is tapped.
            idle();
        }
        AppStart.await(true, () -> AppStart.screenTexts().contains("恭喜过关！"));
    }

    @Test
    public void sectionPlay() {
        start();
        solve(SECTION1);
        // another guest on this phone, so that section 1 has a best player
        MyUtils.setLocalParam("userID", "");
        restart();
        // The new guest starts at section 1 with no passes, and the first guest shows as its best
        // player.
        assertEquals("累计通关：0关", label(R.id.tv_pass_count));
        assertTrue(label(R.id.top_user_title).startsWith("游客"));
        assertTrue(label(R.id.top_ex_count).matches("步数：\\d+"));
        assertTrue(label(R.id.top_cost_time).matches(TIME));
        AppStart.await(true, () -> ((ImageView) main.findViewById(R.id.top_user_icon)).getDrawable() != null);
        assertEquals("24一26一43风45意63鹤65鸡", ChengYuGridViewTest.shown((GridView) main.findViewById(R.id.chengyu_layout)));
        // Both sides are sorted, so the tile order on screen is not checked.
        assertEquals(List.of("三", "二", "唳", "得", "心", "意", "春", "立", "群", "声").stream().sorted().toList(), pool());
        // The first blank starts selected. Moving the selection gives the left blank the
        // game_bg_word_right background.
        assertEquals(R.drawable.game_bg_word_selected, background(cell(15)));
        click(cell(25));
        assertEquals(R.drawable.game_bg_word_selected, background(cell(25)));
        assertEquals(R.drawable.game_bg_word_right, background(cell(15)));
        // wrong: marked and shaken; tapped: back in the pool
        pick("三");
        // The shake is checked before idle lets it run.
        assertNotNull(cell(25).findViewById(R.id.word_layout).getAnimation());
        idle();
        assertEquals("三", word(cell(25)));
        assertEquals(R.drawable.common_bg_white_border_orange, background(cell(25)));
        assertFalse(pool().contains("三"));
        // A wrong word still counts as a step.
        assertEquals("步数：1", label(R.id.user_ex_count));
        click(cell(25));
        // Tapping the wrong word empties the cell, keeps it selected and returns the word: the
        // pool has 10 again.
        assertEquals("", word(cell(25)));
        assertEquals(R.drawable.game_bg_word_selected, background(cell(25)));
        assertEquals(10, pool().size());
        // right: locked
        pick("心");
        idle();
        // Tapping a right word does not take it back.
        click(cell(25));
        assertEquals("心", word(cell(25)));
        assertEquals(R.drawable.game_bg_word_right, background(cell(25)));
        assertFalse(pool().contains("心"));
        assertEquals("步数：2", label(R.id.user_ex_count));
        String time = label(R.id.user_cost_time);
        AppStart.settle(1000);
        assertTrue(time.matches(TIME));
        // The timer ticks: after a second the label has changed.
        assertNotEquals(time, label(R.id.user_cost_time));
        // away to the personal tab: the game screen is destroyed, and its timer stops with it
        MainFragment game = (MainFragment) ((MainActivity) main).currentFragment;
        AppStart.tap("我的");
        AppStart.settle(100);
        assertFalse(game.isAdded());
        assertFalse(game.isTimeRun);
    }

    @Test
    public void passAndNextSection() {
        start();
        solve(SECTION1);
        assertEquals("闯关成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppStart.screenTexts().containsAll(List.of("恭喜过关！", "一心一意", "三心二意", "春风得意", "风声鹤唳", "鹤立鸡群")));
        // The pass popup uses the same ids as the game screen, so onTop reads the popup's copy.
        assertEquals("步数：10", ((TextView) onTop(R.id.user_ex_count)).getText().toString());
        assertTrue(((TextView) onTop(R.id.user_cost_time)).getText().toString().matches(TIME));
        AppStart.tap("下一关");
        assertFalse(AppStart.screenTexts().contains("恭喜过关！"));
        awaitSection("累计通关：1关");
        assertEquals("公", word(cell(32)));
        assertEquals("竹", word(cell(67)));
        assertEquals(10, pool().size());
    }

    @Test
    public void sectionAward() {
        start();
        solve(SECTION1);
        AppStart.tap("领取奖励");
        AppStart.await("3000", () -> label(R.id.balance));
        List<String> texts = AppStart.screenTexts();
        assertTrue(texts.containsAll(List.of("恭喜获得金币", "+  3000", "≈  0.3元")));
        assertFalse(texts.contains("恭喜过关！"));
        // The award popup holds exactly one ad view.
        assertEquals(1, ((ViewGroup) onTop(R.id.ad_container)).getChildCount());
        AppStart.tap("下一关");
        awaitSection("累计通关：1关");
        assertEquals("公", word(cell(32)));
        // no award: section 2's award was taken on another phone
        solve(SECTION2);
        // The section 2 award is claimed here first, outside the UI, so the claim made by the tap
        // fails.
        new DataLoaderGame().getPassSectionAward((BaseActivity) main, "2");
        AppStart.tap("领取奖励");
        AppStart.await("获取奖励失败，进入下一关", ShadowToast::getTextOfLatestToast);
        assertFalse(AppStart.screenTexts().contains("恭喜获得金币"));
        awaitSection("累计通关：2关");
        // After a failed award the game still moves on to section 3.
        assertEquals("无", word(cell(52)));
    }

    @Test
    public void idiomCardAndCollect() {
        start();
        solve(SECTION1);
        AppStart.tap("一心一意");
        assertTrue(AppStart.screenTexts().containsAll(List.of("成语：一心一意(yī xīn yī yì)",
                "释义：只有一个心眼儿，没有别的考虑。形容心思、意念专一。",
                "出处：《三国志·魏书·杜恕传》裴松之注引《杜氏新书》：“故推一心，任一意，直而行之耳。”")));
        View collect = onTop(R.id.collect);
        assertEquals(R.drawable.main_icon_uncollected, image(collect));
        click(collect);
        assertEquals(R.drawable.main_icon_collected, image(collect));
        click(collect);
        assertEquals(R.drawable.main_icon_uncollected, image(collect));
        // Three taps: collected, uncollected, collected again, so one idiom ends up collected.
        click(collect);
        // the three taps reach the server on worker threads: wait for them before the personal tab asks
        AppStart.await("1", PersonalFragmentTest::collected);
        AppStart.tap("我的");
        AppStart.await("1个成语", () -> label(R.id.chengyu_collected));
    }

    @Test
    public void redo() {
        start();
        click(cell(25));
        pick("心");
        AppStart.settle(500);
        assertEquals("步数：1", label(R.id.user_ex_count));
        AppStart.tap("重玩");
        // Waits for the reset to show, then lets the board be laid out again.
        AppStart.await("步数：0", () -> label(R.id.user_ex_count));
        AppStart.settle(500);
        assertEquals("", word(cell(25)));
        assertEquals("一", word(cell(24)));
        assertEquals(10, pool().size());
        assertEquals("步数：0", label(R.id.user_ex_count));
        // After a redo the time reads just 0, which TIME does not match.
        assertEquals("用时：0", label(R.id.user_cost_time));
    }

    @Test
    public void soundSwitch() {
        start();
        ImageView voice = main.findViewById(R.id.voice);
        assertEquals(R.drawable.main_icon_voice_on, image(voice));
        // Sound is on by default, as the consent step stores voice_switch "on".
        assertTrue(music().isPlaying());
        click(voice);
        assertEquals(R.drawable.main_icon_voice_off, image(voice));
        assertFalse(music().isPlaying());
        // started again with the sound off, then switched on
        restart();
        voice = main.findViewById(R.id.voice);
        assertEquals(R.drawable.main_icon_voice_off, image(voice));
        click(voice);
        assertEquals(R.drawable.main_icon_voice_on, image(voice));
        // The null check covers a start with sound off, where the player may not exist yet.
        assertTrue(music() != null && music().isPlaying());
    }

    MediaPlayer music() {
        // Reads the player of the fragment shown now, which changes after restart().
        return ((MainFragment) ((MainActivity) main).currentFragment).mediaPlayer;
    }
}
