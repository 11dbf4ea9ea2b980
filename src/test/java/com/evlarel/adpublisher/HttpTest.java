/*
 * Tests the HTTP helpers. The three content-length methods agree on the served size and return 0
 * when the server has no such file. HttpUtil.fetchText encodes the path, and when the server is
 * down it logs an error and returns null.
 */
package com.evlarel.adpublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  @Rule public Served served = new Served();
  Application app = RuntimeEnvironment.getApplication();

  AppDownloader appDownloader(String url) {
    // The remaining arguments are empty because only the URL is exercised.
    return new AppDownloader(app, url, "", "", "", "x.apk", "", "", "", "", "", "", "");
  }

  DownloadTask task(String url) {
    return new DownloadTask(app, url, "", "", "", "x.apk", "", "", "", "", "", "", "");
  }

  @Test
  public void contentLengthIsTheServersOrZero() throws Exception {
    served.write("len.apk", 12345);
    String url = served.baseUrl + "len.apk";
    assertEquals(12345, DownloadManager.getContentLength3(url));
    assertEquals(12345, appDownloader(url).getContentLength4());
    assertEquals(12345, task(url).getContentLength2());
    String missing = served.baseUrl + "missing.apk";
    assertEquals(0, DownloadManager.getContentLength3(missing));
    assertEquals(0, appDownloader(missing).getContentLength4());
    assertEquals(0, task(missing).getContentLength2());
  }

  @Test
  public void fetchTextSendsSpacesEncodedAndGivesNullOnFailure() throws Exception {
    // The space in the name must be sent encoded for the server to find the file.
    Files.write(new File(served.dir, "a b.txt").toPath(), "hello".getBytes("UTF-8"));
    assertEquals("hello", HttpUtil.fetchText(served.baseUrl, "a b.txt"));
    served.server.stop();
    assertNull(HttpUtil.fetchText(served.baseUrl, "a b.txt"));
    // The first log line under the library's tag is an error entry.
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DTN.AdPublisher").get(0).type);
  }
}
