/*
 * Downloads an image from a URL and shows it as a circle in an ImageView. The download and decode
 * run on a new thread, and the drawable is built and set on the main looper. A failed response, an
 * exception or undecodable data ends quietly and leaves the view unchanged.
 */
package com.torderia.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;

import okhttp3.Response;

/**
 * 图片显示工具
 */
public class DisplayTool {

    /**
     * 在子线程下载图片，在主线程显示为圆形图片；url 为空时不处理
     */
    public static void loadRoundImage(final Context context, final String url, final ImageView imageView) {
        if (StringUtil.isEmptyString(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                // try-with-resources closes the response on every path, once decoding has read the
                // stream.
                try (Response response = OkHttpUtil.get(url, null)) {
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    // decodeStream returns null for data it cannot decode, which the check below
                    // catches.
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                // Views may only be changed on the main thread, so the finished bitmap is posted
                // to its looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // the view's own resources: a fragment whose reply lands after it was detached hands in a null context
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
                        drawable.setCircular(true);
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }).start();
    }
}
