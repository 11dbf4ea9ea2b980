/*
 * Drives one APK download from start() to installation. start() refuses the request when two URLs
 * are already active or this URL is already marked; otherwise it claims the URL in the shared
 * static activeDownloads map, builds the notification and calls createTargetFile().
 * createTargetFile() picks a file name and hands off to beginChunkDownload(), which creates a
 * three-chunk FileDownloader, seeds one ChunkProgress per chunk from the stored amounts and starts
 * the threads. Worker messages reach the ProgressHandler built with this object, which reads
 * chunkProgresses, finishedChunks, notification and notificationManager and finally calls
 * installApk().
 */
package com.evlarel.adpublisher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 应用下载器：多线程下载 APK，在通知栏显示进度，下载完成后启动安装.
 * 下载线程每写入一段数据就发送一条消息，由 ProgressHandler 在主线程更新进度.
 */
public final class AppDownloader {
  /**
   * Sum of all chunk sizes, rebuilt by ProgressHandler on each message to compute the percentage.
   */
  int totalSize;
  int downloadedSize;
  
  /**
   * Counts chunks whose bytes have reached their size, first during setup and then in
   * ProgressHandler; the download is complete when it equals chunkProgresses.length.
   */
  int finishedChunks;
  /**
   * Indexed by chunk index, so every stored index must fall in 0..chunks.size()-1.
   */
  ChunkProgress[] chunkProgresses;
  
  FileDownloader fileDownloader;
  
  Context context;
  
  String appName;
  String apkName;
  
  /**
   * Shared by all instances and keyed by URL while that URL downloads. Its size caps concurrent
   * downloads at two. Entries are removed on failure, on completion, or when createTargetFile()
   * catches an exception.
   */
  static Map activeDownloads = new HashMap();
  
  String appId;
  String url;
  String installVerifier;
  String activityVerifier;
  String activeIntervalTime;
  String installRequestId;
  String secretKey;
  String deviceId;
  String userId;
  String adAppId;
  /**
   * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
   * constructs this object, and worker messages are handled there.
   */
  Handler handler = new ProgressHandler(this);
  String filePath;
  Notification notification = null;
  NotificationManager notificationManager = null;
  /**
   * Replaced in createTargetFile() by the hash of the final file name, giving each file its own
   * notification slot.
   */
  int notificationId = 1;
  
  public AppDownloader(Context context, String url, 
      String appId, String adAppId, String appName, String apkName, 
      final String installVerifier, final String activityVerifier, final String activeIntervalTime,
      final String installRequestId, final String secretKey, 
      final String deviceId, final String userId) {
    this.context = context;
    this.url = url;
    this.installVerifier = installVerifier;
    this.activityVerifier = activityVerifier;
    this.activeIntervalTime = activeIntervalTime;
    this.installRequestId = installRequestId;
    this.appId = appId;
    this.adAppId = adAppId;
    this.appName = appName;
    
    this.apkName = apkName;
    this.secretKey = secretKey;
    this.userId = userId;
    this.deviceId = deviceId;
    
    // Falls back to the APK name so notifications and toasts always have a title.
    if (this.appName == null || this.appName.equals("")){
      this.appName = this.apkName; 
    }
  }
  
  /**
   * 通过FileDownloader.startThreads 实现多线程下载.
   */
  private void beginChunkDownload(String url, int threadCount, String apkPath) {
    fileDownloader = new FileDownloader(url, apkPath, threadCount, 
        handler, context);
    // Chunks already complete from an earlier attempt count as finished up front. For example,
    // three chunks with one fully stored give finishedChunks 1 before any thread starts, and that
    // chunk's thread returns at once.
    finishedChunks = 0;
    chunkProgresses = new ChunkProgress[this.fileDownloader.chunks.size()];
    
    for (ThreadDownloadInfo chunk : (List<ThreadDownloadInfo>) fileDownloader.chunks) {
      ChunkProgress chunkProgress = new ChunkProgress(AppDownloader.this);
      // endPos is inclusive, hence the +1: startPos 0 and endPos 99 give 100 bytes.
      chunkProgress.setTotalBytes(chunk.endPos - chunk.startPos + 1);
      chunkProgress.setDownloadedBytes(chunk.amount);
      
      if (chunkProgress.getDownloadedBytes() == chunkProgress.getTotalBytes()) {
        ++finishedChunks;
      }
      chunkProgresses[chunk.index] = chunkProgress;
    }
    
    // Threads start only after chunkProgresses is filled, because their messages index into it.
    fileDownloader.startThreads();
  }
  
  /**
   *  创建文件夹并确定不重名的文件路径，然后通过beginChunkDownload()开始多线程下载.
   * @Title: createTargetFile.
   * @return String 返回下载文件的完整路径
   */
  private String createTargetFile() {
    // Stays empty when external storage is not mounted, leaving a bare file name as the path.
    String file_path = "";
    
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      file_path = Environment.getExternalStorageDirectory().getPath() + "/download/";
      File file = new File(file_path);
      if (!file.exists()) {
        file.mkdir();
      }
    }

    // Strips any directories from the given name so the file is placed directly in the download
    // folder.
    apkName = new File(apkName).getName();
    int i = 0;
    String new_apk_name = "$1";
    String last_apk_name = new_apk_name;
  
    // The regex matches an optional trailing .apk, and $1 re-inserts it after the counter. With
    // game.apk and game(1).apk present, the loop tries game.apk, game(1).apk and game(2).apk, then
    // stops with new_apk_name "(2)$1" and last_apk_name "(1)$1".
    while (new File(file_path + apkName.replaceFirst("(\\.apk)?$", new_apk_name)).exists()) {
      last_apk_name = new_apk_name;
      i ++;
      new_apk_name = "(" + i + ")$1";
    }
    // 数据库中仍有该 url 的记录时续传，沿用最后一个已存在的文件名
    if (!DownloadInfoDao.getInstance(context).isNew(url)) {
      // With game.apk and game(1).apk on disk, a resumed download reuses game(1).apk instead of
      // starting game(2).apk.
      new_apk_name = last_apk_name;
    }
    apkName = apkName.replaceFirst("(\\.apk)?$", new_apk_name);
    notificationId = apkName.hashCode();
    try {
      // Uses three chunks. FileDownloader's constructor wraps a failed length probe or file setup
      // in IllegalStateException, which lands in the catch below.
      beginChunkDownload(url, 3, file_path + apkName);
    } catch (Exception e) {
      e.printStackTrace();
      // Frees the slot claimed in start() so the URL can be tried again; the empty return leaves
      // filePath empty.
      activeDownloads.remove(url);
      return "";
    }
    return file_path + apkName;
  }
  
  
  /**
   * 启动下载.
   * @Title: start.
   * @Description: 同时进行的下载最多 2 个，下载过多会让手机反应极慢.
   */
  public final void start() {
    Boolean issend = false;
   
    filePath = "";
    // The global cap is checked first, then whether this URL is already marked active.
    if (activeDownloads.size() >= 2) {
      Toast.makeText(context, "您同时下载的应用太多了,为了您手机的反应速度请等待下载安装完成后再继续.", Toast.LENGTH_LONG).show();
    } else  if (activeDownloads.containsKey(url) && activeDownloads.get(url) == "1") {
      Toast.makeText(context, "该文件正在下载，下载进度请查看通知栏..", Toast.LENGTH_SHORT).show();
    } else {
      // The slot is claimed before the file is created, so a second start() for the same URL is
      // turned away.
      activeDownloads.put(url, "1");
      notification = new Notification();
      notification.icon = android.R.drawable.stat_sys_download;
      notification.tickerText = ("正在下载" + appName);
      notification.when = System.currentTimeMillis();
      notification.flags =  Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
      notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Toast.makeText(context, "开始下载，请稍等...", Toast.LENGTH_SHORT).show();
      issend = true;
    }
    if (issend) {
      // ProgressHandler later passes this path to installApk(); it stays empty when the request
      // was refused or setup failed.
      filePath = createTargetFile();
    }
  }
  
  /**
   * 安装下载好的 APK，并广播安装校验所需的参数.
   * @Title: installApk.
   * @param filePath void.
   */
  protected final void installApk(String filePath) {
    try {
      Logger.debug("DTN.AdPublisher", "Start Install");
      File apk = null; 
      // When storage is not mounted, the path is resolved with getFileStreamPath(), which places
      // it under the app's private files directory.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        apk = new File(filePath);
      } else {
        apk = context.getFileStreamPath(filePath);
      }
      
      
      Intent apk_intent = new Intent();  
      // NEW_TASK is needed because the context may not be an Activity.
      apk_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
      apk_intent.setAction(Intent.ACTION_VIEW);
      Uri uri = Uri.fromFile(apk); 
      apk_intent.setDataAndType(uri, "application/vnd.android.package-archive");
      
      // ACTION_VIEW with the package-archive MIME type opens the system installer screen for the
      // file; the user still confirms the install.
      context.startActivity(apk_intent);
      // 把需要验证安装的参数 传递给观察安装的 Intent
      Intent intent= new Intent();
      intent.setAction("com.datouniao.AdPublisher.WatchInstall");
      // Limited to this app's own package, so only its receiver gets the verification extras.
      intent.setPackage(context.getPackageName());
      intent.putExtra("install_verifier", installVerifier);
      intent.putExtra("activity_verifier", activityVerifier);
      intent.putExtra("active_interval_time", activeIntervalTime);
      intent.putExtra("install_request_id", installRequestId);
      intent.putExtra("app_id", appId);
      intent.putExtra("ad_app_id", this.adAppId);
      intent.putExtra("secret_key", secretKey);
      intent.putExtra("device_id", deviceId);
      intent.putExtra("USER_ID", userId);
      context.sendBroadcast(intent);
      Logger.debug("DTN.AdPublisher", "sended install msg");
    } catch (Exception e) {
      Toast.makeText(context, "安装应用时遇到了杯具的未处理的错误，您只能重试下了", Toast.LENGTH_LONG).show();
    }
    
  }
  
  /**
   * Issues a full GET and returns the entity's Content-Length. It returns 0 when the status is not
   * 200 or the request throws, and a negative value when the server sends no length.
   */
  protected final long getContentLength4() {
    long total = 0l;
    HttpGet get = new HttpGet(url);
    try {
      HttpClient client = new DefaultHttpClient();
      HttpResponse response = client.execute(get);
      if (response.getStatusLine().getStatusCode() == 200) {
        total = response.getEntity().getContentLength();
      }
      client.getConnectionManager().shutdown();
    } catch (Exception e) {
      
    }
    return total;
  }
}
