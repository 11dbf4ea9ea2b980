/*
 * Tests AppDownloader against a local HTTP server: a chunked download with a progress
 * notification, toasts and an installer start; refusal of a duplicate URL or of a third concurrent
 * download; and cleanup when the file is missing or Range is ignored. The static activeDownloads
 * set is shared across tests, so tests that start transfers wait for it to empty.
 */
package com.evlarel.adpublisher;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {
  @Rule public Served served = new Served();
  Application app = RuntimeEnvironment.getApplication();

  @Before
  public void mount() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  AppDownloader downloader(String name) {
    // The trailing arguments are the values that Served.EXTRAS expects to find in the WatchInstall
    // broadcast.
    return new AppDownloader(app, served.baseUrl + name, "app1", "ad1", "Game", name,
        "iv", "av", "60", "req", "secret", "dev", "user");
  }

  @Test
  public void downloadsInChunksWithProgressThenInstalls() throws Exception {
    byte[] data = served.write("job_apk.apk", 300000);
    // An empty job_apk.apk already exists, so the download must pick the next free name,
    // job_apk(1).apk, which is checked below.
    File downloads = Served.existingDownload("job_apk.apk");
    AppDownloader downloader = downloader("job_apk.apk");
    downloader.start();
    assertEquals("开始下载，请稍等...", ShadowToast.getTextOfLatestToast());
    // A new downloader for the same URL is refused while the first is still running.
    downloader("job_apk.apk").start();
    assertEquals("该文件正在下载，下载进度请查看通知栏..", ShadowToast.getTextOfLatestToast());

    ShadowNotificationManager notifications = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    boolean[] progressSeen = {false};
    // Steps the main looper so a passing progress notification titled Game can be caught before it
    // is replaced, and stops once the installer activity starts.
    Served.loopUntil(() -> {
      Notification shown = notifications.getNotification(downloader.notificationId);
      if (shown != null && shown.extras.getString(Notification.EXTRA_TITLE).equals("Game")
          && shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
              .startsWith("正在下载，已完成 ")) {
        progressSeen[0] = true;
      }
      return shadowOf(app).peekNextStartedActivity() != null;
    });
    assertTrue(progressSeen[0]);
    assertEquals(0, notifications.size());
    assertEquals("Game下载完成", ShadowToast.getTextOfLatestToast());
    Served.assertInstalled(new File(downloads, "job_apk(1).apk"), data);
    // isNew being true means the chunk rows for this URL were removed after completion.
    assertTrue(DownloadInfoDao.getInstance(app).isNew(served.baseUrl + "job_apk.apk"));
  }

  @Test
  public void refusesAThirdDownloadAtOnce() throws Exception {
    served.write("one.apk", 100000);
    served.write("two.apk", 100000);
    downloader("one.apk").start();
    downloader("two.apk").start();
    // With two downloads running, the third is refused and is not added to activeDownloads.
    downloader("three.apk").start();
    assertEquals("您同时下载的应用太多了,为了您手机的反应速度请等待下载安装完成后再继续.",
        ShadowToast.getTextOfLatestToast());
    assertEquals(2, AppDownloader.activeDownloads.size());
    Served.loopUntil(() -> AppDownloader.activeDownloads.isEmpty());
  }

  @Test
  public void releasesTheUrlWhenTheFileIsMissing() throws Exception {
    downloader("missing.apk").start();
    // When the file is missing on the server, the URL is released at once and no chunk rows are
    // stored.
    assertTrue(AppDownloader.activeDownloads.isEmpty());
    assertTrue(DownloadInfoDao.getInstance(app).isNew(served.baseUrl + "missing.apk"));
  }

  @Test
  public void endsTheDownloadWhenTheServerIgnoresRanges() throws Exception {
    served.write("whole.apk", 300000);
    ((ResourceHandler) served.server.getHandler()).setAcceptRanges(false);
    // Range requests are turned off above, so the chunked download fails: a failure toast names
    // the app and no installer is started.
    downloader("whole.apk").start();
    Served.loopUntil(() -> AppDownloader.activeDownloads.isEmpty());
    assertEquals("Game下载失败，请重试", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
