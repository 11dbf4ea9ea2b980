/*
 * Downloads one chunk of FileDownloader's target with an HTTP Range request, resuming at startPos
 * + amount and writing at that offset. After each buffer it saves the new amount through the
 * owner's store and posts the byte count and chunk index to the owner's handler. Any error sets
 * the shared cancelled flag, so sibling threads stop at their next read, and it notifies the
 * handler.
 */
package com.evlarel.adpublisher;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

final class ChunkDownloadThread extends Thread {

  final FileDownloader owner;

  ThreadDownloadInfo chunk;

  public ChunkDownloadThread(FileDownloader fileDownloader,
      ThreadDownloadInfo chunk) {
    super();
    this.owner = fileDownloader;
    this.chunk = chunk;
  }

  @Override
  public final void run() {
    // 续传时已下载完的数据块不再请求
    if (chunk.startPos + chunk.amount > chunk.endPos) {
      return;
    }
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(owner.url).openConnection();
      conn.setConnectTimeout(5000);
      // The range end is inclusive: chunk 0..99 with 40 bytes stored asks for bytes=40-99.
      conn.setRequestProperty("Range", "bytes="
          + (chunk.startPos + chunk.amount) + "-" + chunk.endPos);
      InputStream input = conn.getInputStream();
      // 服务器不支持 Range 时会返回整个文件，不能写到数据块的位置
      if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("Range not served: " + conn.getResponseCode());
      }
      byte[] buffer = new byte[20480];
      int len = 0;
      // Mode "rwd" writes file content synchronously, so the amount saved after each write does
      // not run ahead of the data on disk.
      RandomAccessFile file = new RandomAccessFile(owner.filePath, "rwd");
      file.seek(chunk.startPos + chunk.amount);

      while ((len = input.read(buffer)) != -1) {
        // Checked after each read, so a failure in another chunk stops this one; the buffer just
        // read is then neither written nor counted.
        if (owner.cancelled) {
          break;
        }

        file.write(buffer, 0, len);
        chunk.amount += len;
        owner.store.updateAmount(chunk.index, chunk.amount, owner.url);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("size", len);
        data.putInt("index", chunk.index);
        msg.setData(data);
        owner.handler.sendMessage(msg);
      }

      file.close();
      input.close();
      conn.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
      // 下载失败：停止其余数据块，由主线程结束这次下载
      owner.cancelled = true;
      owner.handler.sendEmptyMessage(0);
    }

  }
}
