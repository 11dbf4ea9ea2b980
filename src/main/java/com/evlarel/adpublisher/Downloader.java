/*
 * A second multi-threaded resumable downloader, which keeps its figures in a DownloadInfo and uses
 * RangeDownloadThread workers. The constructor fixes the target path through getPath() and sets
 * three threads. download() builds the notification, calls prepareDownload() for chunks (either
 * fresh from a length probe or restored from DownloadInfoDao), then starts one thread per chunk.
 * The state field is shared with those threads, and progress and failure messages go to the
 * handler the caller supplies.
 */
package com.evlarel.adpublisher;

import android.app.Notification;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 多线程HTTP 断点续传 下载器.
 */
public final class Downloader {
  /**
   * Summary that prepareDownload() fills and returns: sizes, URL, verification extras and the
   * notification id.
   */
  public DownloadInfo adInfo;
  public List chunks;
  public Notification notification = null;

  /**
   * Starts at 1; download() sets 2, which blocks repeated starts, and a failing
   * RangeDownloadThread sets 3 so the other threads stop.
   */
  int state = 1;
  Handler handler;
  DownloadInfoDao store;
  String filePath;
  private String url;
  private int totalSize;
  private int threadCount;
  /**
   * Set by getPath() from the file name's hash before adInfo is built, so adInfo carries that id.
   */
  private int notificationId = 1;

  public Downloader(String url, Handler handler, Context context, String appId,
      final String adAppId, String title, String fileName, String installVerifier,
      String activityVerifier, String activeIntervalTime, String installRequestId, String secretKey,
      String deviceId, String userId) {
    if (title == null || title.equals("")) {
      title = fileName;
    }

    this.url = url;
    // Must be assigned before getPath(), which queries the store.
    store = DownloadInfoDao.getInstance(context);
    filePath = getPath(fileName);
    adInfo = new DownloadInfo(url, appId, adAppId, title, fileName, installVerifier, activityVerifier, 
        activeIntervalTime, installRequestId, secretKey, deviceId, userId, notificationId);
    threadCount = 3;
    this.handler = handler;
  }

  /**
   * 获取文件扩展路径，如果已存在同名文件，会在命名后加(i) i是累加；
   * 数据库中仍有该 url 的记录时续传，沿用最后一个已存在的文件名.
   * @Title: getPath.
   * @return String.
   */
  private String getPath(String fileName) {
    String filePath = "";
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        filePath = Environment.getExternalStorageDirectory().getPath() + "/download/";
        File file = new File(filePath);
        if (!file.exists()) file.mkdir();
    }
    fileName = new File(fileName).getName();
    int i = 0;
    String new_apk_name = "$1";
    String last_apk_name = new_apk_name;
    // Same numbering as AppDownloader.createTargetFile(): for a new task, report.apk with
    // report.apk already present becomes report(1).apk.
    while (new File(filePath + fileName.replaceFirst("(\\.apk)?$", new_apk_name)).exists()) {
      last_apk_name = new_apk_name;
      i ++;
      new_apk_name = "(" + i + ")$1";
    }
    // An existing record for the URL keeps the last existing name, so the partial file is resumed
    // rather than a new one started.
    if (!store.isNew(url)) {
      new_apk_name = last_apk_name;
    }
    fileName = fileName.replaceFirst("(\\.apk)?$", new_apk_name);
    notificationId = fileName.hashCode();
    
    return filePath + fileName;
  }
  
  public final String getFilePath() {
    return filePath;
  }
  
  /**
   * 删除任务.
   * @Title: deleteTask.
   * @param url void.
   */
  public final void deleteTask(String url) {
    store.deleteByUrl(url);
  }
  
  /**
   * 开始下载：准备好分块信息后为每个数据块启动一个下载线程，state 为 2 表示正在下载.
   * @Title: download.
   */
  public final void download() {
    // Built only on the first call, so repeated calls keep the same notification object.
    if (notification == null) {
      notification = new Notification();
      notification.icon = android.R.drawable.stat_sys_download;
      
      notification.tickerText = ("正在下载" + adInfo.notificationTitle);
      notification.when = System.currentTimeMillis();
      notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
    }
    this.prepareDownload();
    // When the length probe fails for a new task, prepareDownload() returns before assigning
    // chunks.
    if (this.chunks != null) {
      Logger.debug("DTN.AdPublisher", "download()------->infos != null");
      if (state == 2) {
        return;
      } else {
        // Set before any thread starts, so a repeated call returns early.
        state = 2;
        for (ThreadDownloadInfo info : (List<ThreadDownloadInfo>) this.chunks) {
          new RangeDownloadThread(this, info.index, info.startPos, info.endPos,
              info.amount, info.url).start();
        }
      }
    }
  }
  
  public final boolean isDownloading() {
    return this.state == 2;
  }
  
  /**
   * 新任务：获取文件长度、预分配文件并分块存入数据库；已有任务：从数据库恢复各块进度.
   */
  public final DownloadInfo prepareDownload() {
    if (store.isNew(url)) {
      try {
        URL target = new URL(this.url);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        // getContentLength() gives -1 when the server sends no length. That case, or a non-200
        // status, aborts a new task before any file or record is created.
        this.totalSize = conn.getContentLength();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || this.totalSize <= 0) {
          throw new IOException("No file at " + this.url);
        }
        File file = new File(this.filePath);
        // Any leftover file is replaced by one preallocated to the full length, so each thread can
        // seek straight to its own offset.
        if (file.exists()) {
          file.delete();
        }
        file.createNewFile();
        RandomAccessFile raf = new RandomAccessFile(this.filePath, "rwd");
        raf.setLength(this.totalSize);
        raf.close();
        conn.disconnect();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      
      this.chunks = new ArrayList();
      // Uses integer division, and the last chunk absorbs the remainder: 1000 bytes over three
      // threads give 0-332, 333-665 and 666-999.
      int subChunk = this.totalSize / this.threadCount;
  
      for (int j = 0; j < threadCount - 1; ++j) {
        ThreadDownloadInfo chunk = new ThreadDownloadInfo(j, j * subChunk,
            (j + 1) * subChunk - 1, this.url);
        chunks.add(chunk);
      }
  
      ThreadDownloadInfo lastChunk = new ThreadDownloadInfo(threadCount - 1,
          subChunk * (threadCount - 1), this.totalSize - 1, this.url);
      chunks.add(lastChunk);
      // Rows are stored before returning, so a later call finds the URL not new and resumes from
      // them.
      store.insertAll(chunks);
      adInfo.setFileSize(this.totalSize);
      adInfo.setCompleteSize(0);
      adInfo.setUrlString(this.url);
      return adInfo;
    } else {
      // On resume, totals come from summing the stored rows: sizes 333, 333 and 334 with amounts
      // 333, 100 and 0 give fileSize 1000 and completeSize 433.
      int completeSize = 0;
      int fileSize = 0;
  
      chunks = store.queryByUrl(url);
      for (ThreadDownloadInfo info : (List<ThreadDownloadInfo>) chunks) {
        completeSize += info.amount;
        fileSize += info.endPos - info.startPos + 1;
      }
  
      adInfo.setCompleteSize(completeSize);
      adInfo.setFileSize(fileSize);
      return adInfo;
    }
  }
  
  public final void closeDatabase() {
    store.dbHelper.close();
  }
}
