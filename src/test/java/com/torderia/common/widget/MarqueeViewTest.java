/*
 * Checks MarqueeView's timing on the launched app's screen. Given two messages, it should add a
 * child view about every two seconds, give each a 5000 ms animation, and return to the first
 * message after the last.
 */
package com.torderia.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;

import gameserver.AppStart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MarqueeViewTest {

    @Test
    public void messagesFlyInEveryTwoSecondsAndWrap() throws Exception {
        // by default each frame moves Robolectric's clock on, so endless flights would keep the looper busy forever
        ShadowChoreographer.setPaused(true);
        Activity splash = AppStart.launch();
        MarqueeView marquee = new MarqueeView(splash, null);
        ((ViewGroup) splash.findViewById(android.R.id.content)).addView(marquee);
        marquee.init(new JSONArray("[{\"message\":\"甲\"},{\"message\":\"乙\"}]"));
        List<String> shown = new ArrayList<>();
        // Shifts the five samples below to 1.5, 2.5, 3.5, 4.5 and 5.5 s after init.
        AppStart.settle(500);
        for (int second = 0; second < 5; second++) {
            AppStart.settle(1000);
            View newest = marquee.getChildAt(marquee.getChildCount() - 1);
            assertEquals(5000, newest.getAnimation().getDuration());
            // Each entry is the child count followed by the newest child's text, so 2乙 means two
            // children with 乙 added last.
            shown.add(marquee.getChildCount() + ((TextView) newest.findViewById(R.id.user_title)).getText().toString());
        }
        // Each message is seen twice: 甲 alone at 1.5 and 2.5 s, then 乙 as a second child, then 甲
        // again as a third child rather than replacing an earlier one.
        assertEquals(List.of("1甲", "1甲", "2乙", "2乙", "3甲"), shown);
    }
}
