/*
 * Builds the loading dialog: an untitled, non-cancellable Dialog whose only content is the
 * spinning view from CustomLoadingBarFactory.
 */
package com.torderia.common.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.alnorio.widget.loading.factory.DialogFactory;

/**
 * 加载框：透明背景里的旋转加载图
 */
public class CustomLoadingDialogFactory implements DialogFactory {

    @Override
    public Dialog onCreateDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(CustomLoadingBarFactory.createLoadingView(context));
        dialog.setCancelable(false);
        // The transparent window background leaves only the spinning icon visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
