/*
 * Tests DownloadManager against a local HTTP server: a URL is first registered with startDownload
 * and then begun with tryStartDownload, and the manager drops its Downloader once the transfer
 * ends. The tests cover a full download with progress, toasts and installer, a missing file, and a
 * server that ignores Range requests.
 */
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
  /**
   * A fresh manager for each test, since JUnit makes a new instance for each test method.
   */
  DownloadManager manager = new DownloadManager(app);

  /** Registers and starts the download of the served file name; returns its URL. */
  String start(String name) {
    String url = served.baseUrl + name;
    // Registers the download's details under its URL; tryStartDownload then starts it.
    manager.startDownload(url, "app1", "ad1", "Game", name,
        "iv", "av", "60", "req", "secret", "dev", "user");
    manager.tryStartDownload(url);
    return url;
  }

  @Before
  public void mount() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void downloadsInChunksWithProgressThenInstalls() throws Exception {
    byte[] data = served.write("game_apk.apk", 300000);
    // An empty game_apk.apk already exists, so the file must become game_apk(1).apk.
    File downloads = Served.existingDownload("game_apk.apk");
    String url = start("game_apk.apk");
    // Taken before the transfer ends, since getDownloader returns null afterwards.
    Downloader downloader = manager.getDownloader(url);
    assertEquals("开始下载，请稍等...", ShadowToast.getTextOfLatestToast());
    // Trying the same URL again while it runs only shows the already-downloading toast.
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
    // The manager's toasts carry no app name, unlike AppDownloader's.
    assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    assertEquals(new File(downloads, "game_apk(1).apk").getPath(), downloader.getFilePath());
    Served.assertInstalled(new File(downloader.getFilePath()), data);
    // The URL's chunk rows are gone once the download completes.
    assertTrue(DownloadInfoDao.getInstance(app).isNew(url));
  }

  @Test
  public void storesNoChunksWhenTheFileIsMissing() {
    String url = start("missing.apk");
    assertTrue(DownloadInfoDao.getInstance(app).isNew(url));
    // For a missing file no chunks are stored, and the Downloader stays registered but idle.
    assertFalse(manager.getDownloader(url).isDownloading());
  }

  @Test
  public void endsTheDownloadWhenTheServerIgnoresRanges() throws Exception {
    served.write("whole.apk", 300000);
    ((ResourceHandler) served.server.getHandler()).setAcceptRanges(false);
    // With Range ignored the download fails: the manager drops it, a failure toast shows and no
    // installer starts.
    String url = start("whole.apk");
    Served.loopUntil(() -> manager.getDownloader(url) == null);
    assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
