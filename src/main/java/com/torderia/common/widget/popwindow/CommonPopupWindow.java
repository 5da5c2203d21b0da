/*
 * Builds a focusable PopupWindow from a layout resource. The Builder collects the layout id, size,
 * animation, outside-touch flag and a view callback. create() inflates the layout and passes it to
 * the callback before the view becomes the content view, then applies the stored settings. Each
 * create() call inflates a new view and returns a new window, and it only reads the Builder's
 * fields, so one Builder can produce several windows.
 */
package com.torderia.common.widget.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 通用弹窗：由 Builder 填入布局、尺寸、动画和子View事件后创建。
 */
public class CommonPopupWindow extends PopupWindow {

    /**
     * Private, so instances come only from Builder.create().
     */
    private CommonPopupWindow(Context context) {
        super(context);
    }

    /**
     * 布局加载后回调，调用方在这里找子View并设置内容和点击事件。
     */
    public interface ViewInterface {
        void getChildView(View view, int layoutResId);
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        /**
         * Stays 0, as does height, if setWidthAndHeight is never called; create passes the value
         * straight to setWidth and setHeight.
         */
        private int width;
        private int height;
        /**
         * 0 means keep PopupWindow's default animation, because create skips setAnimationStyle for
         * 0.
         */
        private int animationStyle;
        private ViewInterface viewInterface;
        private boolean outsideTouchable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface viewInterface) {
            this.viewInterface = viewInterface;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        /**
         * 加载布局并回调 getChildView，再设置尺寸、动画、焦点、外部点击和透明背景。
         */
        public CommonPopupWindow create() {
            CommonPopupWindow popupWindow = new CommonPopupWindow(context);
            // With a null root, the layout's own root layout params are not resolved against a
            // parent, so the window size comes only from width and height.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);
            if (viewInterface != null) {
                // Runs before setContentView, so the caller wires texts and listeners while the
                // window does not yet hold the view.
                viewInterface.getChildView(view, layoutResId);
            }
            popupWindow.setContentView(view);
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            if (animationStyle != 0) {
                popupWindow.setAnimationStyle(animationStyle);
            }
            // Focusable lets the window take key events such as back.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(outsideTouchable);
            // 有背景时返回键和外部点击才能关闭弹窗
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return popupWindow;
        }
    }
}
