/*
 * Runs a TaskDelegator on a new thread while a loading indicator shows, then hides the indicator.
 * loadingTask puts a dialog over an activity. loadingTaskFragment puts a bar on a view and hides
 * it through msgHandler. Both methods return at once and do not wait for the task.
 */
package com.torderia.common.utils.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alnorio.widget.loading.bar.LoadingBar;
import com.alnorio.widget.loading.dialog.LoadingDialog;

public class TaskUtil {

    private static final Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    public static void loadingTask(Activity activity, final TaskDelegator taskDelegator) {
        LoadingDialog.make(activity).show();
        new Thread(new Runnable() {
            public void run() {
                taskDelegator.processTask();
                // This line runs only if processTask returns normally; if it throws, the cancel is
                // skipped.
                LoadingDialog.cancel();

            }
        }).start();
    }

    public static void loadingTaskFragment(final View view, final TaskDelegator taskDelegator) {
        LoadingBar.make(view).show();
        new Thread(new Runnable() {
            public void run() {
                taskDelegator.processTask();
                // The bar is hidden by posting to msgHandler instead of from the worker thread.
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingBar.cancel(view);
                    }
                });
            }
        }).start();
    }
}
