/*
 * Bound service that keeps one DownloadTask in a field and lets clients drive it through
 * DownloadBinder. startDownload builds and executes a task only while that field is null, and only
 * reset clears it, so reset must come between downloads. With no client listener, a built-in one
 * reports progress and results through notification id 1 and toasts.
 */
package com.torderia.common.utils.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.main.MainActivity;

import com.torderia.common.utils.ToastUtil;

import java.io.File;

public class DownloadService extends Service {
	private DownloadTask		downloadTask;
	private String				downloadUrl;
	private DownloadListener	listener;
	/**
	 * Created once per service instance, so every onBind returns the same binder and all clients
	 * share the task fields.
	 */
	private DownloadBinder		mBinder	=	new DownloadBinder();
	
	public DownloadService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 通知管理者
	 * @return
	 */
	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * 显示通知
	 * @param title
	 * @param progress
	 * @return
	 */
	private Notification getNotification(String title, int progress) {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "007");
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		builder.setContentIntent(pi);
		builder.setContentTitle(title);
		// Only positive values add the percentage text and a determinate bar out of 100. The final
		// messages pass -1, and 0 also yields a title-only notification.
		if (progress > 0) {
			builder.setContentText(progress + "%");
			builder.setProgress(100, progress, false);
		}
		return builder.build();
	}

	public class DownloadBinder extends Binder {

		/**
		 * 开始下载
		 * @param url
		 */
		public void startDownload(String url, DownloadListener _listener) {
			if (url == null) {
				ToastUtil.showLongTime("URL不能为空");
			} else {
				if(_listener != null){
					listener = _listener;
				}
				Log.i("moneyshake", "downloadTask:" + (downloadTask == null));
				// When a task already exists the call does nothing further, so a new url is
				// ignored until reset clears the field.
				if (downloadTask == null) {
					downloadUrl = url;
					final DownloadListener taskListener = _listener == null ? new DownloadListener() {
						@Override
						public void onProgress(int progress) {
							// Reusing notification id 1 makes each update replace the previous one
							// instead of stacking.
							getNotificationManager().notify(1, getNotification("Downloading...", progress));
						}
	
						@Override
						public void onSuccess(DownloadTask downloadTask) {
							stopForeground(true);
							// stopForeground(true) first clears foreground state and its
							// notification, then the result is posted under id 1 without a bar.
							getNotificationManager().notify(1, getNotification("Download Success", -1));
							Toast.makeText(DownloadService.this, "DownloadSuccess", Toast.LENGTH_SHORT).show();
						}
	
						@Override
						public void onFail(DownloadTask downloadTask) {
							stopForeground(true);
							getNotificationManager().notify(1, getNotification("Download Failed", -1));
							Toast.makeText(DownloadService.this, "DownloadFailed", Toast.LENGTH_SHORT).show();
						}
	
						@Override
						public void onPaused(DownloadTask downloadTask) {
							Toast.makeText(DownloadService.this, "DownloadPaused", Toast.LENGTH_SHORT).show();
						}
	
						@Override
						public void onCanceled(DownloadTask downloadTask) {
							stopForeground(true);
							Toast.makeText(DownloadService.this, "DownloadCancel", Toast.LENGTH_SHORT).show();
						}
					} : _listener;
					downloadTask = new DownloadTask(taskListener);
					downloadTask.execute(downloadUrl);
					Log.i("moneyshake", "下载");
				}
			}
		}
		/**
		 * 重置
		 */
		public void reset() {
			// Clears the task and URL so the next startDownload builds a new task. The old task is
			// not paused or cancelled here, so it may keep running.
			downloadTask = null;
			downloadUrl = null;
			listener = null;
		}

		/**
		 * 暂停下载
		 */
		public void pauseDownload() {
			if (downloadTask != null) {
				downloadTask.pauseDownload();
			}
		}

		/**
		 * 取消下载
		 */
		public void cancelDownload() {
			if (downloadTask != null) {
				downloadTask.cancelDownload();
			} else {
				if (downloadUrl != null) {
					// lastIndexOf keeps the leading slash, so a URL ending in /app.apk yields
					// /app.apk, and the path becomes the public Downloads directory plus that
					// name.
					String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/"));
					String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
					File file = new File(directory + fileName);
					if (file.exists()) {
						file.delete();
					}
					Toast.makeText(DownloadService.this, "Canceled...", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
