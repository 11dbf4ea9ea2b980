/*
 * Runs one real download of a chosen file through AppDownloader under Robolectric and prints what
 * came out: the saved file's path and size, whether its bytes match the source, the installer
 * intent and the extras of the last broadcast.
 */
package com.evlarel.adpublisher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example: downloads the file given by -Dapk=FILE with AppDownloader, as an ad screen would.
 * Run: mvn -q test -Dtest=DownloadExample -Dapk=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

  @Test
  public void download() throws Exception {
    // The apk property must be set; without it System.getProperty returns null and the File
    // constructor throws.
    File apk = new File(System.getProperty("apk")).getAbsoluteFile();
    Application app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Serves the file's own folder; Served is not a rule here, so before and after are called by
    // hand.
    Served served = new Served(apk.getParentFile());
    served.before();
    new AppDownloader(app, served.baseUrl + apk.getName(), "app1", "ad1", "Example", apk.getName(),
        "iv", "av", "60", "req", "secret", "dev", "user").start();
    // Waits until the installer activity is started, which marks the end of the download.
    Served.loopUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    served.after();

    Intent install = shadowOf(app).getNextStartedActivity();
    File file = new File(install.getData().getPath());
    System.out.println("downloaded: " + file + " (" + file.length() + " bytes)");
    System.out.println("equal to " + apk + ": "
        + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(apk.toPath())));
    System.out.println("install intent: " + install + " type=" + install.getType());
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The last broadcast sent is taken as the install-watch one.
    Intent watch = sent.get(sent.size() - 1);
    System.out.println("broadcast " + watch.getAction() + ":");
    for (String key : watch.getExtras().keySet()) {
      System.out.println("  " + key + " = " + watch.getStringExtra(key));
    }
  }
}
