/*
 * Opens the WeChat scanner by targeting its launcher activity with an explicit component and a
 * shortcut extra. It first checks through the package manager that the component resolves, and
 * shows a toast saying WeChat is missing when it does not.
 */
package com.torderia.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * 微信工具
 */
public class WXTool {

    /**
     * 打开微信扫一扫；未安装微信时提示
     */
    public static void goToWxScan(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // PackageManager.resolveActivity: Intent.resolveActivity returns an explicit component unchecked
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            ToastUtil.show("未安装微信");
            return;
        }
        activity.startActivity(intent);
    }
}
