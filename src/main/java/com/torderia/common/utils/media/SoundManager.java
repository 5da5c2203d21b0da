/*
 * Plays short game sound effects from one shared SoundPool. init builds the pool and loads each
 * raw sound once, storing the pool's sound ID under one of the public constants. play looks a
 * constant up and plays that sound once. Only init fills the map, so a call to play before init
 * finds no key and does nothing.
 */
package com.torderia.common.utils.media;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import cn.aldelio.chengyu_lequ.R;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
    /**
     * These are keys into mapSRC, not SoundPool sound IDs; init maps each one to the ID that load
     * returns.
     */
    public static final int ANSWER_RIGHT = 101;
    public static final int ANSWER_WRONG = 102;
    public static final int BG = 103;
    public static final int COIN_COLLECT = 104;
    public static final int FILL = 105;
    public static final int REMOVE = 106;
    public static final int PASS_SUCCESS = 107;

    private static SoundPool sp;//声明一个SoundPool
    private static Map<Integer, Integer> mapSRC = new HashMap<Integer, Integer>();//声音编号到load()返回的soundID

    //初始化声音
    public static void init(Activity activity){
        // Both branches let up to 10 sounds play at the same time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sp = new SoundPool.Builder().setMaxStreams(10).build();
        } else {
            sp = new SoundPool(10,AudioManager.STREAM_MUSIC,1);
        }
        mapSRC.put(ANSWER_RIGHT, sp.load(activity, R.raw.answer_right, 0));
        mapSRC.put(ANSWER_WRONG, sp.load(activity, R.raw.answer_wrong, 0));
        mapSRC.put(BG, sp.load(activity, R.raw.bg, 0));
        mapSRC.put(COIN_COLLECT, sp.load(activity, R.raw.coin_collect, 0));
        mapSRC.put(FILL, sp.load(activity, R.raw.fill_word, 0));
        mapSRC.put(REMOVE, sp.load(activity, R.raw.remove_word, 0));
        mapSRC.put(PASS_SUCCESS, sp.load(activity, R.raw.pass_success, 0));
    }

    //播放声音
    public static void play(int sound){
        if (mapSRC.containsKey(sound)){
            sp.play(mapSRC.get(sound), 1, 1, 0, 0, 0);
            Log.i("moneyshake", "----------------->播放"+sound);
        }
    }
}
