// Replaces the loading library (com.alnorio.widget.loading): a small working stand-in; its R.java in src/main/java stays.
package com.alnorio.widget.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnorio.widget.loading.LoadingConfig;

/**
 * 加载对话框：同一时间只显示一个，新的替换仍在显示的旧的。
 */
public class LoadingDialog {

    private static volatile Dialog showing;

    private final Context context;

    private LoadingDialog(Context context) {
        this.context = context;
    }

    public static LoadingDialog make(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * 在主线程调用：用对话框工厂生成对话框并显示。
     */
    public void show() {
        Dialog old = showing;
        if (old != null && old.isShowing()) {
            old.dismiss();
        }
        Dialog dialog = LoadingConfig.getDialogFactory().onCreateDialog(context);
        showing = dialog;
        dialog.show();
    }

    /**
     * 关闭调用时正在显示的对话框；可在任意线程调用，关闭在主线程进行。
     */
    public static void cancel() {
        final Dialog dialog = showing;
        if (dialog == null) {
            return;
        }
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (showing == dialog) {
                    showing = null;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dismiss);
        }
    }
}
