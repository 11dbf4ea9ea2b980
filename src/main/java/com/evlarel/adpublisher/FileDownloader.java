/*
 * Fixes the chunk layout for one URL at construction and then runs one ChunkDownloadThread per
 * chunk. For a URL with no stored rows it probes the length, preallocates the file and saves
 * freshly computed chunks; otherwise it loads the stored chunks with their amounts. The threads
 * share cancelled, url, filePath, store and handler from this object. Callers read chunks right
 * after construction and before startThreads().
 */
package com.evlarel.adpublisher;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 负责文件的并发下载.
 */
public final class FileDownloader {

  public int threadCount;
  /**
   * Set by any failing chunk thread; the other threads and ProgressHandler read it to end the
   * download.
   */
  public boolean cancelled;
  public int contentLength;
  public String url;
  public List chunks;
  public String filePath;
  Handler handler;
  DownloadInfoDao store;
  
  public FileDownloader(String url, String filePath, final int threadCount,
      final Handler handler, Context context) {
    this.url = url;
    this.filePath = filePath;
    this.threadCount = threadCount;
    this.handler = handler;
    store = DownloadInfoDao.getInstance(context);
    if (store.isNew(url)) {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        this.contentLength = conn.getContentLength();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || this.contentLength <= 0) {
          throw new IOException("No file at " + url);
        }
        // Preallocating to the full length lets each thread write at its own offset in any order.
        RandomAccessFile raf = new RandomAccessFile(this.filePath, "rwd");
        raf.setLength(this.contentLength);
        raf.close();
        conn.disconnect();
        createChunks();
        store.insertAll(chunks);
      } catch (Exception e) {
        // Wrapped so AppDownloader.createTargetFile() sees a failed probe or file setup as a
        // single exception.
        throw new IllegalStateException(e);
      }
    } else {
      chunks = store.queryByUrl(url);
    }
    
  }

  /**
   * 将目标文件分块.
   * @Title: createChunks.
   */
  private void createChunks() {
    chunks = new ArrayList();
    // Integer division, with the last chunk taking the remainder: contentLength 10 with three
    // threads gives 0-2, 3-5 and 6-9.
    int subChunk = this.contentLength / this.threadCount;

    for (int i = 0; i < this.threadCount; ++i) {
      ThreadDownloadInfo info = new ThreadDownloadInfo();
      info.index = i;
      info.startPos = i * subChunk;
      info.url = url;
      if (i != this.threadCount - 1) {
        info.endPos = (i + 1) * subChunk - 1;
      } else {
        info.endPos = this.contentLength - 1;
      }

      this.chunks.add(info);
    }

  }

  public final void startThreads() {
    for (ThreadDownloadInfo chunk : (List<ThreadDownloadInfo>) this.chunks) {
      new ChunkDownloadThread(this, chunk).start();
    }

  }
  
  
  /**
   * 删除任务.
   * @Title: deleteTask.
   * @param url void.
   */
  public final void deleteTask(String url) {
    store.deleteByUrl(url);
  }

}
