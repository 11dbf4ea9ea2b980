/*
 * Per-chunk byte counter held in AppDownloader.chunkProgresses. It is seeded from stored amounts
 * and sizes when a download begins, then increased by ProgressHandler, which compares the two to
 * detect a finished chunk.
 */
package com.evlarel.adpublisher;

/**
 * 数据块下载进度类.
 */
public final class ChunkProgress {
  
  final AppDownloader owner;
  
  private int downloadedBytes;
  private int totalBytes;
  
  public ChunkProgress(AppDownloader appDownloader) {
    super();
    this.owner = appDownloader;
  }

  public final int getDownloadedBytes() {
    return this.downloadedBytes;
  }

  public final void setDownloadedBytes(int downloadedBytes) {
    this.downloadedBytes = downloadedBytes;
  }

  public final int getTotalBytes() {
    return this.totalBytes;
  }

  public final void setTotalBytes(int totalBytes) {
    this.totalBytes = totalBytes;
  }
  
}
