// Replaces the loading library (com.alnorio.widget.loading): a small working stand-in; its R.java in src/main/java stays.
package com.alnorio.widget.loading;

import com.alnorio.widget.loading.factory.DialogFactory;
import com.alnorio.widget.loading.factory.LoadingFactory;

/**
 * 全局的加载样式：加载条和加载对话框各由一个工厂生成。
 */
public class LoadingConfig {

    private static LoadingFactory loadingFactory;
    private static DialogFactory dialogFactory;

    public static void setFactory(LoadingFactory bar, DialogFactory dialog) {
        loadingFactory = bar;
        dialogFactory = dialog;
    }

    public static LoadingFactory getLoadingFactory() {
        return loadingFactory;
    }

    public static DialogFactory getDialogFactory() {
        return dialogFactory;
    }
}
