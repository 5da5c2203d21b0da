// Replaces the loading library (com.alnorio.widget.loading): a small working stand-in; its R.java in src/main/java stays.
package com.alnorio.widget.loading.bar;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.alnorio.widget.loading.LoadingConfig;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 加载条：把加载条工厂生成的视图铺在给定视图之上（加入它自身或最近的上层 FrameLayout，
 * 铺满该容器），cancel 时移除。
 */
public class LoadingBar {

    /** 给定视图 -> 盖在它上面的加载视图，只在主线程读写 */
    private static final Map<View, View> BARS = new WeakHashMap<>();

    private final View view;

    private LoadingBar(View view) {
        this.view = view;
    }

    public static LoadingBar make(View view) {
        return new LoadingBar(view);
    }

    /**
     * 在主线程调用：显示加载条，替换同一视图上仍在显示的加载条。
     */
    public void show() {
        removeBar(view);
        ViewGroup container = findContainer(view);
        View bar = LoadingConfig.getLoadingFactory().onCreateView(container);
        container.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        BARS.put(view, bar);
    }

    /**
     * 移除盖在 view 上的加载条；不在主线程调用时投递到主线程。
     */
    public static void cancel(final View view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeBar(view);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeBar(view);
                }
            });
        }
    }

    private static void removeBar(View view) {
        View bar = BARS.remove(view);
        if (bar != null && bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
    }

    /**
     * 从 view 自身向上找第一个能再放子视图的 FrameLayout（滚动视图只能有一个子视图，跳过），
     * 活动里至少有内容区 android.R.id.content。
     */
    private static ViewGroup findContainer(View view) {
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout && !(current instanceof ScrollView)
                    && !(current instanceof HorizontalScrollView)) {
                return (ViewGroup) current;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        throw new IllegalArgumentException("no FrameLayout at or above the view");
    }
}
