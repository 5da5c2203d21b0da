// Replaces the loading library (com.alnorio.widget.loading): a small working stand-in; its R.java in src/main/java stays.
package com.alnorio.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

/**
 * 生成加载条的视图，parent 是它将被加入的容器。
 */
public interface LoadingFactory {
    View onCreateView(ViewGroup parent);
}
