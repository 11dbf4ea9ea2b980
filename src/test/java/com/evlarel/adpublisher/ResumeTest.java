/*
 * Checks that DownloadManager and AppDownloader both resume an interrupted three-chunk download
 * from the chunk rows stored for its URL. Each must finish in the same file with the right bytes.
 */
package com.evlarel.adpublisher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A multi-thread download cut short: the first chunk done, the others half done. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
  @Rule public Served served = new Served();
  Application app = RuntimeEnvironment.getApplication();
  File apk;
  byte[] data;
  String url;

  @Before
  public void interrupt() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    data = served.write("resume.apk", 300000);
    url = served.baseUrl + "resume.apk";
    // The partial file sits at the name the download itself would use, so no (1) copy is expected.
    apk = new File(Environment.getExternalStorageDirectory(), "download/resume.apk");
    apk.getParentFile().mkdirs();
    List<ThreadDownloadInfo> chunks = new ArrayList<>();
    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      // The full length is set up front, as a chunked download writes each range at its own
      // offset.
      file.setLength(data.length);
      for (int i = 0; i < 3; i++) {
        // Chunk i covers bytes i*100000 to i*100000+99999 inclusive, so chunk 2 spans 200000 to
        // 299999.
        ThreadDownloadInfo chunk = new ThreadDownloadInfo(i, i * 100000, i * 100000 + 99999, url);
        // amount counts the bytes already written from startPos: chunk 0 is complete, while chunks
        // 1 and 2 must continue at 150000 and 250000.
        chunk.amount = i == 0 ? 100000 : 50000;
        file.seek(chunk.startPos);
        file.write(data, chunk.startPos, chunk.amount);
        chunks.add(chunk);
      }
    }
    // These rows are what the downloaders read back to resume.
    DownloadInfoDao.getInstance(app).insertAll(chunks);
  }

  @Test
  public void downloadManagerResumesInTheSameFile() throws Exception {
    DownloadManager manager = new DownloadManager(app);
    manager.startDownload(url, "app1", "ad1", "Game", "resume.apk",
        "iv", "av", "60", "req", "secret", "dev", "user");
    manager.tryStartDownload(url);
    Served.loopUntil(() -> manager.getDownloader(url) == null);
    Served.assertInstalled(apk, data);
  }

  @Test
  public void appDownloaderResumesInTheSameFile() throws Exception {
    new AppDownloader(app, url, "app1", "ad1", "Game", "resume.apk",
        "iv", "av", "60", "req", "secret", "dev", "user").start();
    Served.loopUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Served.assertInstalled(apk, data);
  }
}
