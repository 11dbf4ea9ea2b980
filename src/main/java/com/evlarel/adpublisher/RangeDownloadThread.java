/*
 * Worker for Downloader: fetches bytes rangeStart+completedBytes..rangeEnd with an HTTP Range
 * request and writes them into the preallocated file at the matching offset. After each buffer it
 * stores completedBytes through the task's DAO and posts a message with what 1, the byte count in
 * arg2 and the URL in obj. On any error it sets the task's state to 3 and posts what 2 with the
 * URL. The finally block closes whatever was opened, whether the run succeeded or failed.
 */
package com.evlarel.adpublisher;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 数据块下载线程.
 */
final class RangeDownloadThread extends Thread {
  private String url;
  private int rangeStart;
  private int rangeEnd;
  private int threadId;
  /**
   * Bytes of this range already written. It starts from the stored amount and is saved as the new
   * amount after each buffer.
   */
  private int completedBytes;
  
  final Downloader task;
  
  public RangeDownloadThread(Downloader task, int threadId, int rangeStart, int rangeEnd, int completedBytes, String url) {
    super();
    this.task = task; 
    this.threadId = threadId;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    this.completedBytes = completedBytes;
    this.url = url;
  }

  @Override
  public final void run() {
    // 续传时已下载完的数据块不再请求
    if (rangeStart + completedBytes > rangeEnd) {
      return;
    }
    InputStream input = null;
    HttpURLConnection connection = null;
    RandomAccessFile file = null;
    try {
      URL target = new URL(url);
      connection = (HttpURLConnection) target.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(4000);
      connection.setRequestProperty("Range", "bytes=" + 
          (rangeStart + completedBytes) + "-" + rangeEnd);
      file = new RandomAccessFile(task.filePath, "rwd");
      file.seek(rangeStart + completedBytes);
      input = connection.getInputStream();
      // 服务器不支持 Range 时会返回整个文件，不能写到数据块的位置
      if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("Range not served: " + connection.getResponseCode());
      }
      int len = -1;
      byte[] buffer = new byte[20480];
      while ((len = input.read(buffer)) != -1) {
        file.write(buffer, 0, len);
        completedBytes += len;
        Logger.debug("DTN.AdPublisher", "THREAD ID:" + threadId + "[completeSize]:"
            + completedBytes);
        // threadId serves as the chunk index of the stored row.
        task.store.updateAmount(threadId, completedBytes, url);

        Message message = Message.obtain();
        message.what = 1;
        message.arg2 = len;
        message.obj = url;
        task.handler.sendMessage(message);
        // state 为 3 时停止下载
        if (task.state == 3) {
          // The buffer just written has already been saved and reported, so stopping here keeps
          // the stored amount in line with the file.
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // 下载失败：停止其余数据块，由主线程结束这次下载
      task.state = 3;
      task.handler.sendMessage(task.handler.obtainMessage(2, url));
    } finally {
      try {
        if (input != null) input.close();
        if (file != null) file.close();
        if (connection != null) connection.disconnect();
      } catch (Exception closeError) {
        closeError.printStackTrace();
      }
    }
  }
}
