/*
 * Callback contract through which a DownloadTask reports percent progress and its success,
 * failure, pause or cancellation.
 */
package com.torderia.common.utils.download;

public interface DownloadListener {
	void onProgress(int progress);

	void onSuccess(DownloadTask downloadTask);

	void onFail(DownloadTask downloadTask);

	void onPaused(DownloadTask downloadTask);

	void onCanceled(DownloadTask downloadTask);
}
