/*
 * A plain WebView subclass whose only constructor is the two-argument one used when it is inflated
 * from layout XML.
 */
package com.torderia.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 布局中使用的网页控件（隐私协议弹窗）。
 */
public class ProgressWebView extends WebView {

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
