/*
 * Writes a bitmap as a full-quality JPEG into the shared Pictures directory, then broadcasts a
 * media scan for the file so galleries list it. A failed write is printed and the broadcast is
 * skipped.
 */
package com.torderia.common.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.aldelio.chengyu_lequ.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 把图片以 JPEG 保存到公共图片目录，并通知媒体库扫描
     */
    public static void savePic(Bitmap bitmap, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the directory already exists, so its result is not used.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Sent through the application instance from AppController, so no activity is needed.
        AppController.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
