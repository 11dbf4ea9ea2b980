/*
 * Tests DownloadTask, an AsyncTask that fetches the file in one stream, shows progress in a
 * notification and then starts the installer. The tests cover a normal download, a failed one that
 * installs nothing, and saving into the app's own files when external storage is not mounted.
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
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
  @Rule public Served served = new Served();
  Application app = RuntimeEnvironment.getApplication();

  AsyncTask download(String name) throws Exception {
    // execute() returns the task itself, so tests can poll its status.
    return new DownloadTask(app, served.baseUrl + name, "app1", "ad1", "Game", name,
        "iv", "av", "60", "req", "secret", "dev", "user").execute();
  }

  @Test
  public void downloadsOneStreamWithProgressThenInstalls() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    byte[] data = served.write("task", 300000);
    // The name has no extension, so the next free name is task(1).
    File downloads = Served.existingDownload("task");
    download("task");
    ShadowNotificationManager notifications = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    boolean[] progressSeen = {false};
    Served.loopUntil(() -> {
      // All notifications are scanned because the task's notification id is not known here.
      for (Notification shown : notifications.getAllNotifications()) {
        progressSeen[0] |= shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            .startsWith("正在下载，已完成 ");
      }
      return shadowOf(app).peekNextStartedActivity() != null;
    });
    assertTrue(progressSeen[0]);
    // The notification is gone by the time the installer starts.
    assertEquals(0, notifications.size());
    Served.assertInstalled(new File(downloads, "task(1)"), data);
  }

  @Test
  public void installsNothingWhenTheDownloadFails() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AsyncTask task = download("missing.apk");
    // A missing file still lets the task finish, and no installer is started.
    Served.loopUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void downloadsToTheAppsFilesWithoutExternalStorage() throws Exception {
    byte[] data = served.write("inner.apk", 1000);
    download("inner.apk");
    Served.loopUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Served.assertInstalled(app.getFileStreamPath("inner.apk"), data);
  }
}
