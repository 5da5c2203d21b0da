/*
 * Plays the idiom crossword board ChengYuGridView and its word pool ChengYuRequireWordsGridView on
 * the main activity, using a fixed section of three linked idioms in place of the server's. init()
 * launches once per test instance and waits for the app's own section to load so it cannot
 * overwrite this one. It then initialises the board with SECTION and a listener that records every
 * callback in heard. Cells are addressed by index y*10+x on a ten-by-ten board; helpers read a
 * cell's word and background resource. pick() taps a pool word to fill the selected cell, and the
 * main looper is idled after each click so the adapters redraw.
 */
package com.torderia.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;
import gameserver.AppStart;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The board as MainFragment sets it up, on a phone tall enough for all of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ChengYuGridViewTest {
    /** 一心一意 across; 万众一心 down through its 心, starting above; 千变万化 across through its 万, starting left. */
    static final String SECTION = "{id:9,chengyuList:["
            + "{chengyuID:1,sequence:1,orientation:0,chengyu:'一心一意',linkWord:1,requireWord:'1心3意'},"
            + "{chengyuID:2,sequence:2,orientation:1,chengyu:'万众一心',linkWord:0,requireWord:'1众'},"
            + "{chengyuID:3,sequence:3,orientation:0,chengyu:'千变万化',linkWord:0,requireWord:'1变'}]}";
    BaseActivity main;
    ChengYuGridView board;
    ChengYuRequireWordsGridView pool;
    /**
     * Board callbacks in the order they arrive, with a failure recorded as "fail" followed by its
     * message.
     */
    final List<String> heard = new ArrayList<>();

    void init() throws Exception {
        // board is null only on the first call, so a second init in the same test re-initialises
        // the board without relaunching.
        if (board == null) {
            main = AppStart.launchToMain();
            board = main.findViewById(R.id.chengyu_layout);
            pool = main.findViewById(R.id.require_words_layout);
            // the app's own section comes from the server and would replace this one
            AppStart.await(true, () -> pool.getChildCount() > 0);
        }
        board.init(new JSONObject(SECTION), main, pool, new ChengYuGridView.ResultListener() {
            public void onFail(String message) {
                heard.add("fail " + message);
            }

            public void onSuccess() {
                heard.add("success");
            }

            public void onAnswer() {
                heard.add("answer");
            }

            public HashMap<String, Integer> onFinish() {
                heard.add("finish");
                HashMap<String, Integer> map = new HashMap<>();
                map.put("exCount", 4);
                map.put("costTime", 100);
                return map;
            }
        });
        // Runs pending layout so every cell exists before tests read it.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String word(View cell) {
        return ((TextView) cell.findViewById(R.id.word)).getText().toString();
    }

    public static int background(View cell) {
        return shadowOf(cell.findViewById(R.id.word_layout).getBackground()).getCreatedFromResId();
    }

    /** The board's cell at this index (y*10+x), among the cells its GridView has drawn. */
    public static View cell(GridView board, int index) {
        // getChildAt counts only drawn children, so the index is offset by the first visible
        // position; on this h800dp screen all 100 cells are drawn.
        return board.getChildAt(index - board.getFirstVisiblePosition());
    }

    /** Every cell showing a word, as its index and the word. */
    public static String shown(GridView board) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // Index and word are joined without a separator: 千 at row 3, column 2 gives 32千.
            words.append(word(cell(board, i)).isEmpty() ? "" : i + word(cell(board, i)));
        }
        return words.toString();
    }

    /** The pool's words, sorted. */
    public static List<String> pool(ViewGroup pool) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < pool.getChildCount(); i++) {
            words.add(word(pool.getChildAt(i)));
        }
        // Sorted so comparisons do not depend on the pool's layout order.
        words.sort(null);
        return words;
    }

    View cell(int index) {
        return cell(board, index);
    }

    List<String> pool() {
        return pool(pool);
    }

    void pick(String word) {
        for (int i = 0; i < pool.getChildCount(); i++) {
            if (word.equals(word(pool.getChildAt(i)))) {
                // Clicking a pool word fills the board's currently selected cell.
                pool.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(word + " not in the pool " + pool());
    }

    void fillRight() {
        // Each entry is a two-digit cell index followed by the word it takes; selecting the cell
        // and then picking the word fills every blank correctly.
        for (String blank : new String[]{"33变", "44众", "64心", "66意"}) {
            cell(Integer.parseInt(blank.substring(0, 2))).performClick();
            pick(blank.substring(2));
        }
    }

    @Test
    public void initPlacesLinkedIdiomsAndShiftsTheBoard() throws Exception {
        init();
        // shifted down 3 and right 1, then centred: 千变万化 row 3 from x 2, 万众一心 column 4 from row 3, 一心一意 row 6 from x 3
        assertEquals("32千34万35化54一63一65一", shown(board));
        // The first blank, cell 33 for 变, starts selected.
        assertEquals(R.drawable.game_bg_word_selected, background(cell(33)));
        for (int blank : new int[]{44, 64, 66}) {
            assertEquals(R.drawable.game_bg_word_right, background(cell(blank)));
        }
        assertEquals(List.of("众", "变", "心", "意"), pool());
    }

    @Test
    public void requireWordToJson() {
        ChengYuGridView view = new ChengYuGridView(RuntimeEnvironment.getApplication(), null);
        // Each digit starts an entry that runs up to the next digit; text before the first digit
        // is dropped, and null gives an empty array.
        assertEquals("[\"1心\",\"3意\"]", view.requireWordToJson("1心3意").toString());
        assertEquals("[]", view.requireWordToJson("心意").toString());
        assertEquals("[]", view.requireWordToJson(null).toString());
        // digits that end the string
        assertEquals("[\"1心\",\"3\"]", view.requireWordToJson("1心3").toString());
        // The pool view parses requireWord the same way.
        assertEquals("[\"1心\",\"3\"]", new ChengYuRequireWordsGridView(RuntimeEnvironment.getApplication(), null).requireWordToJson("1心3").toString());
    }

    @Test
    public void wrongWordIsMarkedAndGoesBack() throws Exception {
        init();
        pick("心");
        assertEquals("心", word(cell(33)));
        // A wrong word stays in the selected cell under an orange border, so the next pick goes to
        // the same cell.
        assertEquals(R.drawable.common_bg_white_border_orange, background(cell(33)));
        // another word on the wrong one gives the wrong one back
        pick("众");
        assertEquals("众", word(cell(33)));
        assertEquals(List.of("变", "心", "意"), pool());
        // Clicking a wrong cell empties it, selects it again and returns its word to the pool.
        cell(33).performClick();
        idle();
        assertEquals("", word(cell(33)));
        assertEquals(R.drawable.game_bg_word_selected, background(cell(33)));
        assertEquals(List.of("众", "变", "心", "意"), pool());
        pick("变");
        assertEquals(R.drawable.game_bg_word_right, background(cell(33)));
        // Every placed word, right or wrong, calls onAnswer once.
        assertEquals(List.of("answer", "answer", "answer"), heard);
    }

    @Test
    public void cellsLaidOutAgainKeepTheirWordsAndLocks() throws Exception {
        init();
        pick("变");
        cell(44).performClick();
        pick("心");
        cell(64).performClick();
        idle();
        ((BaseAdapter) board.getAdapter()).notifyDataSetChanged();
        idle();
        assertEquals("变", word(cell(33)));
        assertEquals(R.drawable.game_bg_word_right, background(cell(33)));
        assertEquals("心", word(cell(44)));
        assertEquals(R.drawable.common_bg_white_border_orange, background(cell(44)));
        assertEquals(R.drawable.game_bg_word_selected, background(cell(64)));
        // the right one stays locked, the wrong one still goes back
        cell(33).performClick();
        cell(44).performClick();
        idle();
        assertEquals("变", word(cell(33)));
        assertEquals(List.of("众", "心", "意"), pool());
        pick("众");
        cell(64).performClick();
        pick("心");
        cell(66).performClick();
        pick("意");
        // all right: the pass is sent (and refused, section 9 not being the player's)
        AppStart.await("fail 不是当前关卡", () -> heard.get(heard.size() - 1));
    }

    @Test
    public void lastRightWordSendsThePass() throws Exception {
        init();
        fillRight();
        // Four answers, then finish, then the server's reply: six events in all.
        AppStart.await(6, heard::size);
        // section 9 is not the player's section: the server says so
        assertEquals(List.of("answer", "answer", "answer", "answer", "finish", "fail 不是当前关卡"), heard);
        assertEquals("不是当前关卡", ShadowToast.getTextOfLatestToast());
        // no reply at all
        String host = System.getProperty("api.host");
        // Binding port 0 picks a free port, and closing the socket at once leaves an address that
        // refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.host", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            init();
            fillRight();
            // With no reply at all, the board shows a retry dialog instead of a toast.
            AppStart.await("网络异常，获取数据失败，请重试", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            System.setProperty("api.host", host);
        }
    }
}
