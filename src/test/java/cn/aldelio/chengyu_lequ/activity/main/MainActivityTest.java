/*
 * Checks three behaviours of MainActivity: its tab container, its double-back exit, and the
 * once-a-day popup whose last showing is stored under ad_pop_time. Tests reach the main screen
 * through the AppStart helpers and call settle after taps so that posted work runs.
 * popupOnNextStart opens a fresh MainActivity on top of the current one and reports whether the
 * popup is up there. This lets one test try several stored timestamps in a row.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import static gameserver.AppStart.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.fragment.main.MainFragment;
import cn.aldelio.chengyu_lequ.fragment.main.PersonalFragment;
import com.torderia.common.utils.DateUtil;
import com.torderia.common.utils.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asserts that the fragment in R.id.content is attached to that container and is its only
     * child, so a tab switch replaces the fragment rather than stacking another.
     */
    private static Fragment shown(MainActivity main) {
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.content);
        assertSame(main.findViewById(R.id.content), fragment.getView().getParent());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
        return fragment;
    }

    /** Starts MainActivity again as the app does and tells whether the daily popup shows on it. */
    private static boolean popupOnNextStart(MainActivity from) {
        from.startActivity(new Intent(from, MainActivity.class));
        settle(500);
        MainActivity next = (MainActivity) front();
        // Ensures a new instance was started; otherwise the popup check would read the old screen.
        assertNotSame(from, next);
        return next.popupWindowInsertAD != null && next.popupWindowInsertAD.isShowing();
    }

    @Test
    public void tabsFillContent() {
        MainActivity main = launchToMain();
        assertTrue(shown(main) instanceof MainFragment);
        tap("我的");
        settle(500);
        assertTrue(shown(main) instanceof PersonalFragment);
        tap("闯关");
        settle(500);
        assertTrue(shown(main) instanceof MainFragment);
    }

    @Test
    public void backOnceToastsTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = launchToMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        int toasts = ShadowToast.shownToastCount();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // 2.1 s is past the two-second window, so the next press counts as a first press again and
        // shows a second toast instead of exiting.
        Thread.sleep(2100);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()) || main.isFinishing());
        // This press follows the previous one at once, inside the window, so it kills the process
        // and finishes without a further toast; the count stays at toasts + 2.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()) && main.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void dailyPopupShowsOnceAndClosesOnTap() {
        MainActivity main = launchToMain();
        PopupWindow popup = main.popupWindowInsertAD;
        assertTrue(popup.isShowing());
        long stored = Long.parseLong(MyUtils.getLocalParam("ad_pop_time"));
        // The stored time is within a minute of now, so it was written when this popup showed.
        assertTrue(Math.abs(Long.parseLong(DateUtil.getTimeStamp()) - stored) < 60);
        TextView close = popup.getContentView().findViewById(R.id.close);
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertFalse(popup.isShowing());
        // Closing also clears the field. Because ad_pop_time is fresh, the next start shows
        // nothing.
        assertNull(main.popupWindowInsertAD);
        assertFalse(popupOnNextStart(main));
    }

    @Test
    public void dailyPopupWaits24HoursAndOnlyBelowAdControlVersion() {
        MainActivity main = launchToMain();
        long now = Long.parseLong(DateUtil.getTimeStamp());
        // now − 86400 + 30 is 30 seconds short of a day, so no popup. now − 86400 − 30 is 30
        // seconds past a day, so the popup shows and rewrites the time to at least now.
        MyUtils.setLocalParam("ad_pop_time", String.valueOf(now - 86400 + 30));
        assertFalse(popupOnNextStart(main));
        MyUtils.setLocalParam("ad_pop_time", String.valueOf(now - 86400 - 30));
        assertTrue(popupOnNextStart((MainActivity) front()));
        assertTrue(Long.parseLong(MyUtils.getLocalParam("ad_pop_time")) >= now);

        // With no stored time but ad_control_version_code set to 1, the popup does not show and
        // nothing is written to ad_pop_time.
        MyUtils.setLocalParam("ad_pop_time", null);
        MyUtils.setLocalParam("ad_control_version_code", "1");
        assertFalse(popupOnNextStart((MainActivity) front()));
        assertNull(MyUtils.getLocalParam("ad_pop_time"));
    }
}
