/*
 * Downloads one URL on AsyncTask's worker into the public Downloads folder under the URL's last
 * path segment, resuming from the existing file's length with a Range header. doInBackground
 * returns one of the four TYPE_ codes, and progress percentages go through onProgressUpdate.
 * onPostExecute passes the task to the matching listener method on the main thread. pauseDownload
 * and cancelDownload only set volatile flags, which the copy loop checks after each read.
 */
package com.torderia.common.utils.download;

import android.os.AsyncTask;
import android.os.Environment;

import com.torderia.common.utils.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import okhttp3.Response;

/**
 * 下载到公共下载目录；已有部分文件时用 Range 请求续传，结果在 onPostExecute 交给 DownloadListener。
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;

    private DownloadListener listener;
    private String downloadUrl;
    private volatile boolean isCanceled = false;
    private volatile boolean isPaused = false;
    /**
     * Highest percent reported so far; it starts below 0 so that a first 0 is reported.
     */
    private int lastProgress = -1;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 下载文件路径：公共下载目录加上地址的最后一段
     */
    public static String getDownloadFilePath(String url) {
        // The substring starts at the last slash and keeps it, so it is joined straight onto the
        // directory path: a URL ending in /app.apk gives the Downloads path followed by /app.apk.
        String fileName = url.substring(url.lastIndexOf("/"));
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        return directory + fileName;
    }

    @Override
    protected Integer doInBackground(String... params) {
        downloadUrl = params[0];
        File file = new File(getDownloadFilePath(downloadUrl));
        // The parent is the Downloads folder, created here if it is missing.
        file.getParentFile().mkdirs();
        long downloadedLength = file.exists() ? file.length() : 0;
        HashMap<String, String> headers = new HashMap<String, String>();
        if (downloadedLength > 0) {
            //断点续传
            headers.put("Range", "bytes=" + downloadedLength + "-");
        }
        try (Response response = OkHttpUtil.get(downloadUrl, headers)) {
            // A 416 reply to a Range request means nothing lies past the saved length, so the file
            // is taken as complete.
            if (response.code() == 416) {
                //已经下载完
                return TYPE_SUCCESS;
            }
            if (!response.isSuccessful() || response.body() == null) {
                return TYPE_FAILED;
            }
            // A 200 reply to a Range request carries the whole file, so writing restarts at offset
            // 0.
            if (response.code() != 206) {
                //服务器不支持续传，从头下载
                downloadedLength = 0;
            }
            long bodyLength = response.body().contentLength();
            // A body length of -1 (unknown) turns progress off; otherwise 400 saved bytes plus a
            // 600-byte body give a total of 1000.
            long contentLength = bodyLength < 0 ? -1 : downloadedLength + bodyLength;
            try (InputStream is = response.body().byteStream();
                 RandomAccessFile savedFile = new RandomAccessFile(file, "rw")) {
                // setLength cuts off old bytes past the write start, so a restart from 0 leaves no
                // tail of the earlier file.
                savedFile.setLength(downloadedLength);
                savedFile.seek(downloadedLength);
                byte[] buffer = new byte[8192];
                long total = downloadedLength;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    // The flags are checked after a read and before its bytes are written, so a
                    // paused file holds only whole written buffers and the next run resumes from
                    // its length.
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    } else if (isPaused) {
                        return TYPE_PAUSED;
                    }
                    savedFile.write(buffer, 0, len);
                    total += len;
                    if (contentLength > 0) {
                        // 700 of 1000 bytes gives 70; total * 100 is computed as a long before the
                        // int cast.
                        publishProgress((int) (total * 100 / contentLength));
                    }
                }
            }
            return TYPE_SUCCESS;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a URL that HttpUrl cannot parse.
            e.printStackTrace();
            return TYPE_FAILED;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // Only rising values reach the listener, so a percent repeated over many small reads is
        // sent once.
        if (progress > lastProgress) {
            listener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess(this);
                break;
            case TYPE_FAILED:
                listener.onFail(this);
                break;
            case TYPE_PAUSED:
                listener.onPaused(this);
                break;
            case TYPE_CANCELED:
                listener.onCanceled(this);
                break;
            default:
                break;
        }
    }

    //暂停下载
    public void pauseDownload() {
        isPaused = true;
    }

    //取消下载
    public void cancelDownload() {
        isCanceled = true;
    }

    //删除下载的文件
    public void deleteDownloadFile() {
        // downloadUrl is set only when doInBackground starts, so before that nothing is deleted.
        if (downloadUrl != null) {
            File file = new File(getDownloadFilePath(downloadUrl));
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
