/*
 * Time helpers: the current Unix time in whole seconds as text, and a formatter for a stopwatch
 * count kept in hundredths of a second.
 */
package com.torderia.common.utils;

import java.util.Locale;

/**
 * 时间工具
 */
public class DateUtil {

    /**
     * 当前时间戳，单位秒
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 把计时器的10毫秒计数转成 分:秒.百分秒，例如 6150 -> "01:01.50"
     */
    public static String millToTime(int time) {
        int minutes = time / 6000;
        // For 6150: 6150 / 100 = 61 seconds, and 61 % 60 = 1.
        int seconds = (time / 100) % 60;
        int hundredths = time % 100;
        return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, hundredths);
    }
}
