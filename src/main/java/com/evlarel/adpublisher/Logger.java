/*
 * Sends debug and error lines to android.util.Log, printing a null message as "null".
 */
package com.evlarel.adpublisher;

import android.util.Log;

/**
 * 日志工具类，输出到 android.util.Log.
 */
final class Logger {

  static void debug(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }

  static void error(String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }
}
