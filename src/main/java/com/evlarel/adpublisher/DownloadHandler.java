/*
 * Turns messages from Downloader threads into progress notifications, toasts and the final install
 * for the DownloadManager passed in, reading and changing that manager's downloaders map directly.
 * Code 2 drops a failed download. Code 1 asks the matching Downloader for its DownloadInfo and
 * redraws the progress. Once the completed size equals the file size, it installs the APK and
 * tears the downloader down.
 */
package com.evlarel.adpublisher;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * <p>
 * Title: DownloadHandler
 * </p>
 * <p>
 * Description:消息处理器，负责完成安装
 * </p>
 */

final class DownloadHandler extends Handler {

	final DownloadManager manager;

	DownloadHandler(DownloadManager downloadManager) {
		super();
		this.manager = downloadManager;
	}

	@Override
	public final void handleMessage(Message msg) {
		// 有数据块下载失败：结束这次下载，之后可重新开始（续传）
		if (msg.what == 2 && this.manager.downloaders.containsKey(msg.obj)) {
			// Removing the entry frees one of the manager's two download slots and lets the same
			// URL be registered again.
			Downloader failed = (Downloader) this.manager.downloaders.remove(msg.obj);
			this.manager.notificationManager.cancel(failed.adInfo.notificationId);
			Toast.makeText(this.manager.context, "下载失败，请重试", Toast.LENGTH_LONG).show();
		}
		if (msg.what == 1 && this.manager.downloaders.containsKey(msg.obj)) {
			String url = (String) msg.obj;
			DownloadInfo downloadInfo = ((Downloader) (this.manager.downloaders
					.get(url))).prepareDownload();

			if (downloadInfo != null) {
				// 更新通知栏进度
				int size = downloadInfo.getFileSize();
				if (size > 0) {
					Intent intent = new Intent();
					PendingIntent pendingintent = PendingIntent.getActivity(
							this.manager.context, 100, intent, 0);
					// The division is done in float before truncating, e.g. 3,000,000 of
					// 12,000,000 bytes gives 25.
					Integer percentage = (int) ((float) downloadInfo
							.getCompleteSize()
							/ (float) size * 100.0f);

					((Downloader) (this.manager.downloaders.get(url))).notification
							.setLatestEventInfo(this.manager.context,
									downloadInfo.notificationTitle, "正在下载，已完成 "
											+ percentage + "%",
									pendingintent);
					this.manager.notificationManager.notify(
							downloadInfo.notificationId, ((Downloader) (this.manager.downloaders
									.get(url))).notification);
				}
				// 下载完毕 开始安装
				if (downloadInfo.getCompleteSize() == downloadInfo.getFileSize()) {
					Toast.makeText(this.manager.context, "下载完成", Toast.LENGTH_SHORT).show();
					this.manager.notificationManager
							.cancel(downloadInfo.notificationId);
					// The install uses the downloader's file path, then the task rows are deleted
					// and the database is closed. The map entry is removed last because the calls
					// before it still look the downloader up by URL.
					downloadInfo.installApk(this.manager.context,
							((Downloader) (this.manager.downloaders.get(url)))
									.getFilePath());
					((Downloader) (this.manager.downloaders.get(url)))
							.deleteTask(url);
					((Downloader) this.manager.downloaders.remove(url))
							.closeDatabase();
				}

			}
		}
	}

}
