package com.evlarel.adpublisher;

import android.os.Bundle;
import android.os.Message;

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
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(owner.url).openConnection();
      conn.setConnectTimeout(5000);
      conn.setRequestProperty("Range", "bytes="
          + (chunk.startPos + chunk.amount) + "-" + chunk.endPos);
      InputStream input = conn.getInputStream();
      byte[] buffer = new byte[20480];
      int offset = 0;
      RandomAccessFile file = new RandomAccessFile(owner.filePath, "rwd");
      file.seek(chunk.startPos + chunk.amount);

      while ((offset = input.read(buffer)) != -1) {
        if (owner.cancelled) {
          break;
        }

        file.write(buffer, 0, offset);
        chunk.amount += offset;
        owner.store.updateAmount(chunk.index, chunk.amount, owner.url);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("size", offset);
        data.putInt("index", chunk.index);
        msg.setData(data);
        owner.handler.sendMessage(msg);
      }

      file.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
