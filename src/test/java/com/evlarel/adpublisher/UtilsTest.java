/*
 * Tests the Utils helpers, using Robolectric shadows for the Android services. It covers XML
 * parsing and trimmed element text, package lookup, uppercase SHA-256 hex and the running-service
 * check.
 */
package com.evlarel.adpublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  Application app = RuntimeEnvironment.getApplication();

  @Test
  public void xmlElementTextIsTrimmedOrNull() {
    Document doc = Utils.parseXml("<ad><name> Game </name><empty></empty></ad>");
    assertEquals("Game", Utils.getElementText(doc.getElementsByTagName("name")));
    // An element with no text and a tag that is absent both give null.
    assertNull(Utils.getElementText(doc.getElementsByTagName("empty")));
    assertNull(Utils.getElementText(doc.getElementsByTagName("missing")));
    // Malformed XML yields null rather than an exception.
    assertNull(Utils.parseXml("<ad><name></ad>"));
    // A document type declaration with an entity is refused and also yields null.
    assertNull(Utils.parseXml("<!DOCTYPE ad [<!ENTITY e \"x\">]><ad>&e;</ad>"));
  }

  @Test
  public void packageInstalled() {
    assertTrue(Utils.isPackageInstalled(app, app.getPackageName()));
    assertFalse(Utils.isPackageInstalled(app, "com.example.absent"));
  }

  @Test
  public void sha256HexIsUpperCase() {
    // The expected value is the standard SHA-256 of abc, written in uppercase hex.
    assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
        Utils.sha256Hex("abc"));
  }

  @Test
  public void serviceRunning() {
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName("com.example", "com.example.WatchService");
    // The shadow ActivityManager reports exactly this one running service, matched by its class
    // name.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(info));
    assertTrue(Utils.isServiceRunning(app, "com.example.WatchService"));
    assertFalse(Utils.isServiceRunning(app, "com.example.Other"));
  }
}
