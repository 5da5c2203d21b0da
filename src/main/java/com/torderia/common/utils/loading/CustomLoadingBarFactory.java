/*
 * Loading-bar factory for the loading widget library, returning an ImageView with the loading icon
 * whose rotate animation is already started. The view builder is package-visible so that the
 * dialog factory reuses it.
 */
package com.torderia.common.utils.loading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.aldelio.chengyu_lequ.R;

import com.alnorio.widget.loading.factory.LoadingFactory;

/**
 * 加载条：旋转的加载图
 */
public class CustomLoadingBarFactory implements LoadingFactory {

    @Override
    public View onCreateView(ViewGroup parent) {
        return createLoadingView(parent.getContext());
    }

    //旋转的加载图，加载条和加载框共用
    static ImageView createLoadingView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.common_icon_loading);
        imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_rotate));
        return imageView;
    }
}
