package com.torderia.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.aldelio.chengyu_lequ.app.AppController;

/**
 * 提示工具，可在任意线程调用，提示总在主线程显示
 */
public class ToastUtil {

    //短提示
    public static void show(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    //长提示
    public static void showLongTime(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private static void showToast(final String message, final int duration) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                // The application context, so a toast holds no activity; AppController must
                // already be created.
                Toast.makeText(AppController.getInstance(), message, duration).show();
            }
        };
        // Already on the main thread: show at once; from a worker thread: post to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            // Posted toasts appear in the order they were requested.
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
