/*
 * Shows a stream of messages drifting across the frame. A Handler-posted runnable ticks once a
 * second, and on each even tick it inflates a cell for the next message in the JSON array, gives
 * it a five-second animation and a random vertical offset, and adds it. When that animation ends,
 * the first child is removed. init stores the array and starts ticking. startTimer uses isTimeRun
 * so the runnable is posted only once, and stopTimer clears the flag and removes pending
 * callbacks.
 */
package com.torderia.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.R;

import com.torderia.common.utils.MathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeView extends FrameLayout {

    /**
     * Set by init; each tick calls data.length(), so init must run before the first tick.
     */
    JSONArray data;

    /**
     * Tick counter; since only even values post a message, a new one appears every 2 s, starting
     * with the first tick.
     */
    int time = 0;
    boolean isTimeRun = false;
    int index = 0;

    Handler timeHandler = new Handler();
    Runnable timeControl = new Runnable() {
        @Override
        public void run() {

            try{

                // a new message flies in every other tick
                if (data.length() > 0 && time%2 == 0) {

                    // Wraps around so messages cycle, e.g. with 3 entries the order is 0, 1, 2, 0,
                    // 1 and so on.
                    if (index >= data.length())
                        index = 0;
                    JSONObject item = data.getJSONObject(index);

                    final View textItem = LayoutInflater.from(getContext()).inflate(R.layout.main_cell_marquee, null);
                    TextView displayTitle = (TextView)textItem.findViewById(R.id.user_title);
                    displayTitle.setText(item.getString("message"));

                    final Animation flyTextAni = AnimationUtils.loadAnimation(getContext(), R.anim.ani_marquee);
                    flyTextAni.setDuration(5000);
                    flyTextAni.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flyTextAni.cancel();
                            // Every cell gets the same 5000 ms animation and is appended with
                            // addView, so the first child is the one whose animation just ended.
                            removeViewAt(0);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    textItem.setAnimation(flyTextAni);

                    // random vertical offset for each message
                    int num = MathUtil.getNumberBetween(-45, 45);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The top margin is num and the bottom margin is its negative, e.g. num = 20
                    // gives top 20 and bottom -20.
                    layoutParams.setMargins(0, num, 0, 0 - num);
                    textItem.setLayoutParams(layoutParams);
                    flyTextAni.start();
                    addView(textItem);

                    index++;
                }

            }catch (JSONException ex) {
                ex.printStackTrace();
            }

            // The runnable reschedules itself every time, even after a JSONException, so only
            // stopTimer ends the loop.
            time++;
            timeHandler.postDelayed(this, 1000);
        }
    };

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(JSONArray obj) {
        this.data = obj;
        startTimer();
    }

    public void startTimer() {
        // Without this guard a second call would post another copy of the runnable and double the
        // tick rate.
        if (!isTimeRun) {
            isTimeRun = true;
            timeHandler.postDelayed(timeControl, 1000);
        }
    }
    public void stopTimer() {
        isTimeRun = false;
        this.timeHandler.removeCallbacks(timeControl);
    }

}
