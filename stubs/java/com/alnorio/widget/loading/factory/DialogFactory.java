// Replaces the loading library (com.alnorio.widget.loading): a small working stand-in; its R.java in src/main/java stays.
package com.alnorio.widget.loading.factory;

import android.app.Dialog;
import android.content.Context;

/**
 * 生成加载对话框。
 */
public interface DialogFactory {
    Dialog onCreateDialog(Context context);
}
