package com.evlarel.adpublisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Test rule: serves a folder on 127.0.0.1 (Range requests included) and runs the main looper. */
final class Served extends ExternalResource {
  File dir;
  Server server;
  String baseUrl;

  Served() {
  }

  Served(File dir) {
    // With a given folder, before() serves it as is instead of a temporary one.
    this.dir = dir;
  }

  @Override
  protected void before() throws Exception {
    if (dir == null) {
      dir = Files.createTempDirectory("served").toFile();
    }
    // Port 0 lets the system pick a free port; the real one is read back below into baseUrl.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ResourceHandler files = new ResourceHandler();
    // ResourceHandler answers Range requests unless a test turns that off with
    // setAcceptRanges(false).
    files.setBaseResource(ResourceFactory.of(files).newResource(dir.toPath()));
    server.setHandler(files);
    server.start();
    baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @Override
  protected void after() {
    try {
      server.stop();
    } catch (Exception e) {
      // Wrapped because ExternalResource.after cannot throw checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /** Writes size random bytes to the served file name and returns them. */
  byte[] write(String name, int size) throws Exception {
    byte[] data = new byte[size];
    // Seeding Random with size makes the content repeatable for a given size.
    new Random(size).nextBytes(data);
    Files.write(new File(dir, name).toPath(), data);
    return data;
  }

  /** Creates an empty download/name on external storage, as an earlier download left it; returns download/. */
  static File existingDownload(String name) throws Exception {
    File downloads = new File(Environment.getExternalStorageDirectory(), "download");
    downloads.mkdirs();
    new File(downloads, name).createNewFile();
    return downloads;
  }

  /** Runs the main looper's tasks one at a time, calling step after each, until it says done. */
  static void loopUntil(BooleanSupplier step) throws InterruptedException {
    // A thirty-second deadline, after which the test fails with "timed out".
    long end = System.currentTimeMillis() + 30000;
    while (!step.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        // Nothing is queued yet, so sleep briefly to let background download threads post to the
        // main looper.
        Thread.sleep(10);
      } else {
        // Running one task at a time lets step see short-lived states, such as a progress
        // notification that is later replaced.
        shadowOf(Looper.getMainLooper()).runOneTask();
      }
    }
  }

  /** The extras that every downloader's test passes after the app and ad ids. */
  static final String[] EXTRAS = {"install_verifier", "iv", "activity_verifier", "av",
      "active_interval_time", "60", "install_request_id", "req", "app_id", "app1",
      "ad_app_id", "ad1", "secret_key", "secret", "device_id", "dev", "USER_ID", "user"};

  /** Checks the file, the installer intent and the WatchInstall broadcast. */
  static void assertInstalled(File apk, byte[] data) throws Exception {
    assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
    Application app = RuntimeEnvironment.getApplication();
    // getNextStartedActivity removes the intent it returns, so a second check would see the next
    // one.
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(Uri.fromFile(apk), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent watch = sent.get(sent.size() - 1);
    assertEquals("com.datouniao.AdPublisher.WatchInstall", watch.getAction());
    assertEquals(app.getPackageName(), watch.getPackage());
    // Nine extras, one per key and value pair in EXTRAS.
    assertEquals(9, watch.getExtras().size());
    for (int i = 0; i < EXTRAS.length; i += 2) {
      assertEquals(EXTRAS[i + 1], watch.getStringExtra(EXTRAS[i]));
    }
  }
}
