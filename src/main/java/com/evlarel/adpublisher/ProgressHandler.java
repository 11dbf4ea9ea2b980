/*
 * Runs on the Looper of the thread that built the AppDownloader and turns worker messages into
 * notification updates. Each message carries a chunk index and a byte count. The handler adds the
 * count to that chunk's ChunkProgress and recomputes totals over all chunks. When every chunk is
 * finished, it deletes the stored task, frees the URL slot, cancels the notification and calls
 * installApk(). Any message that arrives once FileDownloader.cancelled is set ends the download
 * instead.
 */
package com.evlarel.adpublisher;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 主线程更新进度用到的Handler
 */
final class ProgressHandler extends Handler {
  final AppDownloader owner;
  
  ProgressHandler(AppDownloader appDownloader) {
    super();
    this.owner = appDownloader;
  }

  @Override
  public final void handleMessage(Message msg) {
    // 有数据块下载失败：结束这次下载，之后可重新开始（续传）
    if (this.owner.fileDownloader.cancelled) {
      // remove() returns null after the first failure message, so the cancel and the toast happen
      // once even when several threads fail.
      if (AppDownloader.activeDownloads.remove(this.owner.url) != null) {
        this.owner.notificationManager.cancel(this.owner.notificationId);
        Toast.makeText(this.owner.context, this.owner.appName + "下载失败，请重试",
            Toast.LENGTH_LONG).show();
      }
      return;
    }
    Bundle data = msg.getData();
    int index = data.getInt("index");
    int size = data.getInt("size");
    
    // Totals are rebuilt from scratch on every message instead of kept running.
    this.owner.downloadedSize = 0;
    this.owner.totalSize = 0;
    
    ChunkProgress chunkProgress = this.owner.chunkProgresses[index];
    chunkProgress.setDownloadedBytes(size + chunkProgress.getDownloadedBytes());
    
    for (int i = 0; i < this.owner.chunkProgresses.length; ++i) {
      this.owner.downloadedSize += this.owner.chunkProgresses[i].getDownloadedBytes();
      this.owner.totalSize += this.owner.chunkProgresses[i].getTotalBytes();
    }
    
    if (owner.totalSize > 0) {
      // Computed in float and truncated: 433 of 1000 bytes gives 43 percent.
      int progress = (int) ((float) owner.downloadedSize / (float) owner.totalSize * 100.0F);
      Intent intent = new Intent();
      PendingIntent downPendingIntent = PendingIntent.getActivity(
          this.owner.context, 100,  
          intent, 0);  
      this.owner.notification.setLatestEventInfo(this.owner.context, 
          this.owner.appName, 
          "正在下载，已完成 " + progress + "%", 
          downPendingIntent);
      this.owner.notificationManager.notify(this.owner.notificationId, this.owner.notification);
    }
    
    // Uses >= so a chunk still counts as finished even if its byte count passes its size.
    if (this.owner.chunkProgresses[index].getDownloadedBytes() >= this.owner.chunkProgresses[index].getTotalBytes()) {
      ++this.owner.finishedChunks;
      this.owner.downloadedSize = 0;
      
      if (this.owner.chunkProgresses.length == this.owner.finishedChunks) {
        Toast.makeText(this.owner.context, this.owner.appName + "下载完成",
            Toast.LENGTH_LONG).show();    
        this.owner.fileDownloader.deleteTask(this.owner.url);
        // This is the path start() stored from createTargetFile().
        String filePath = this.owner.filePath;
        if (AppDownloader.activeDownloads.containsKey(this.owner.url)) {
          AppDownloader.activeDownloads.remove(this.owner.url);
        } 
        this.owner.notificationManager.cancel(this.owner.notificationId);
        this.owner.installApk(filePath);
      }
    }

  }
}
