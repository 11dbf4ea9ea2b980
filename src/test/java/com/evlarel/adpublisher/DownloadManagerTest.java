package com.evlarel.adpublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
  @Rule public Served served = new Served();
  Application app = RuntimeEnvironment.getApplication();
  DownloadManager manager = new DownloadManager(app);

  @Before
  public void mount() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void downloadsInChunksWithProgressThenInstalls() throws Exception {
    byte[] data = served.write("game_apk.apk", 300000);
    File downloads = new File(Environment.getExternalStorageDirectory(), "download");
    downloads.mkdirs();
    new File(downloads, "game_apk.apk").createNewFile();
    String url = served.baseUrl + "game_apk.apk";
    manager.startDownload(url, "app1", "ad1", "Game", "game_apk.apk",
        "iv", "av", "60", "req", "secret", "dev", "user");
    Downloader downloader = manager.getDownloader(url);
    manager.tryStartDownload(url);
    assertEquals("开始下载，请稍等...", ShadowToast.getTextOfLatestToast());
    manager.tryStartDownload(url);
    assertEquals("该文件正在下载，下载进度请查看通知栏..", ShadowToast.getTextOfLatestToast());

    Served.loopUntil(() -> manager.getDownloader(url) == null);
    shadowOf(app.getMainLooper()).idle(); // the messages still queued for the finished download
    // The last progress shown stays in the downloader's notification, which is then cancelled.
    Notification shown = downloader.notification;
    assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("正在下载，已完成 100%", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .size());
    assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    assertEquals(new File(downloads, "game_apk(1).apk").getPath(), downloader.getFilePath());
    Served.assertInstalled(new File(downloader.getFilePath()), data);
    assertTrue(DownloadInfoDao.getInstance(app).isNew(url));
  }

  @Test
  public void storesNoChunksWhenTheFileIsMissing() {
    String url = served.baseUrl + "missing.apk";
    manager.startDownload(url, "app1", "ad1", "Game", "missing.apk",
        "iv", "av", "60", "req", "secret", "dev", "user");
    manager.tryStartDownload(url);
    assertTrue(DownloadInfoDao.getInstance(app).isNew(url));
    assertFalse(manager.getDownloader(url).isDownloading());
  }

  @Test
  public void endsTheDownloadWhenTheServerIgnoresRanges() throws Exception {
    served.write("whole.apk", 300000);
    ((ResourceHandler) served.server.getHandler()).setAcceptRanges(false);
    String url = served.baseUrl + "whole.apk";
    manager.startDownload(url, "app1", "ad1", "Game", "whole.apk",
        "iv", "av", "60", "req", "secret", "dev", "user");
    manager.tryStartDownload(url);
    Served.loopUntil(() -> manager.getDownloader(url) == null);
    assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
