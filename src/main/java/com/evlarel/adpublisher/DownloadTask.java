/*
 * Downloads one APK in a single AsyncTask and then installs it, without going through
 * DownloadManager. onPreExecute, on the UI thread, checks a static URL map shared by all tasks: it
 * refuses when two downloads are active or this URL is already marked, and otherwise sets up the
 * notification. doInBackground streams the file to a uniquely named local file while publishing
 * percentages. onPostExecute clears the URL mark, cancels the notification and starts the
 * installer when a path came back.
 */
package com.evlarel.adpublisher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <p>
 * Title: DownloadTask
 * </p>
 * <p>
 * Description: 下载任务
 * </p>
 */

public final class DownloadTask extends AsyncTask {
	
	Context context = null;
	String url = "";
	String title = "";
	String fileName = "";
	String installVerifier = "";
	String activityVerifier = "";
	String activeIntervalTime = "";
	String installRequestId = "";
	String appId = "";
	String adAppId = "";
	String secretKey = "";
	String deviceId = "";
	String userId = "";
	// 正在下载的url map
	private static Map downloadingUrls = new HashMap();

	private Notification notification = null;
	/**
	 * Replaced in downloadToFile by the hash of the final file name, so tasks with different names
	 * normally post separate notifications.
	 */
	private int notificationId = 1;
	private NotificationManager notificationManager = null;

	/**
	 * 构造方法.
	 * 
	 * @param context
	 *            Context
	 * @param url
	 *            String
	 * @param title
	 *            String
	 * 
	 * 
	 */
	public DownloadTask(Context context, String url, String appId,String adAppId, String title,
			String fileName, String installVerifier, String activityVerifier,
			String activeIntervalTime, String installRequestId,
			String secretKey, String deviceId,String userId) {
		this.context = context;
		this.url = url;
		this.title = title;
		this.installVerifier = installVerifier;
		this.activityVerifier = activityVerifier;
		this.activeIntervalTime = activeIntervalTime;
		this.installRequestId = installRequestId;
		this.appId = appId;
		this.adAppId = adAppId;
		this.secretKey = secretKey;
		this.userId=userId;
		this.deviceId = deviceId;
		this.fileName = fileName;
		// A null or empty title falls back to the file name, which then appears in the ticker and
		// progress text.
		if (this.title == null || this.title.equals("")) {
			this.title = this.fileName;
		}
	}

	/**
	 * downloadToFile
	 * 
	 * @return String 文件的物理路径，下载到本地后返回物理路径
	 */
	private String downloadToFile() {
		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		// Stays empty when external storage is not mounted, so the existence check below uses a
		// relative path and the file is written to private app storage instead.
		String fileLocation = "";
		boolean downloaded = false;
		/* 先检查外存是否存在并可写 */
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			fileLocation = Environment.getExternalStorageDirectory().getPath()
					+ "/download/";
			File appDir = new File(fileLocation);
			if (!appDir.exists()) {
				// mkdir creates only the last directory level, and its result is not checked.
				appDir.mkdir();
			}
		}
		// 名称重复时，名称后增加(序号)
		int suffixNumber = 0;
		// $1 puts back the captured .apk extension, so the first candidate is the unchanged name.
		String tempSuffix = "$1";
		while (true) {
			File tempApkFile = new File(fileLocation
					+ this.fileName.replaceFirst("(\\.apk)?$", tempSuffix));
			if (tempApkFile.exists()) {
				suffixNumber++;
				tempSuffix = "(" + suffixNumber + ")$1";
			} else {
				break;
			}
		}
		// Applies the same replacement as the candidate that was free, so fileName now names a
		// file that did not exist at the check.
		this.fileName = this.fileName.replaceFirst("(\\.apk)?$", tempSuffix);
		this.notificationId = this.fileName.hashCode();

		try {

			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 只要文件夹能成功创建，一般即可以进行写入
					fileOutputStream = new FileOutputStream(fileLocation
							+ this.fileName);
				} else {
					fileOutputStream = context.openFileOutput(
							this.fileName,
							Context.MODE_WORLD_READABLE);
				}

				HttpGet httpGet = new HttpGet(this.url);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() == 200) {

					HttpEntity entity = response.getEntity();
					inStream = entity.getContent();
					// 获取文件的大小
					long file_size = entity.getContentLength();
					int downLoadFileSize = 0;
					// 100 KiB buffer; each read may return fewer bytes than that.
					byte buf[] = new byte[100 * 1024];
					// 开始循环下载
					do {
						// 将缓冲数据写到文件一遍
						int numread = inStream.read(buf);
						if (numread == -1) {
							break;
						}
						fileOutputStream.write(buf, 0, numread);
						downLoadFileSize += numread;
						// Progress is published only when the server sent a length, e.g. 512,000
						// of 2,048,000 bytes publishes 25.
						if (file_size > 0) {
							Logger.debug("DTN.AdPublisher", "download length:"
									+ String.valueOf(downLoadFileSize)
									+ "/" + String.valueOf(file_size));
							publishProgress(new Integer[] { (int) ((float) downLoadFileSize
									/ (float) file_size * 100.0f) });
						}
						// 延时50ms
						Thread.sleep(50);

					} while (true);
					// Reached only after reading to the end of the stream. A failed request, a
					// non-200 status or a thrown exception leaves downloaded false, and the method
					// then returns null.
					downloaded = true;
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// Both streams are closed here on every path; a failure while closing is only
				// printed.
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (inStream != null) {
						inStream.close();
						inStream = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String installPath = fileLocation + this.fileName;
		// 出错或响应不是 200 时返回 null，不安装
		return downloaded ? installPath : null;
	}
	
	/**
	 * Same single GET as DownloadManager.getContentLength3 but for this task's URL. It returns 0
	 * on error or a non-200 status, and -1 when the server omits the length.
	 */
	protected final long getContentLength2() {
        // 发送http请求获取文件长度
        HttpGet httpGet = new HttpGet(this.url);
        HttpClient httpClient = new DefaultHttpClient();
        long m = 0;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = response.getEntity();
                m = entity.getContentLength();
            }
        } catch (Exception e) {
            
        }
        httpClient.getConnectionManager().shutdown();
        
        return m;
    }

	/**
	 * installApk 获取本地的文件，利用系统待定的intent机制进行安装
	 * 
	 * @param fileLocation
	 *            String 本地apk文件的位置
	 * @return void 安装出错时给出提示
	 */
	protected final void installApk(String fileLocation) {
		// In the private-storage case downloadToFile returns just the file name, which matches the
		// getFileStreamPath lookup below. The installer activity and the package-limited tracking
		// broadcast then follow as in DownloadInfo.installApk.
		try {
			// 从sdcard中找到要安装的程序
			File apkFile = null;

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				apkFile = new File(fileLocation);

			} else {
				apkFile = context.getFileStreamPath(fileLocation);
			}

			Intent installIntent = new Intent();
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");

			// 打开安装界面
			context.startActivity(installIntent);

			// 发送监控app安装的广播
			Intent watchInstallIntent = new Intent();
			watchInstallIntent
					.setAction("com.datouniao.AdPublisher.WatchInstall");
			watchInstallIntent.setPackage(context.getPackageName());
			watchInstallIntent.putExtra("install_verifier", this.installVerifier);
			watchInstallIntent.putExtra("activity_verifier",
					this.activityVerifier);
			watchInstallIntent.putExtra("active_interval_time",
					this.activeIntervalTime);
			watchInstallIntent
					.putExtra("install_request_id", this.installRequestId);
			watchInstallIntent.putExtra("app_id", this.appId);
			watchInstallIntent.putExtra("ad_app_id", this.adAppId);
			watchInstallIntent.putExtra("secret_key", this.secretKey);
			watchInstallIntent.putExtra("device_id",
					this.deviceId);
			watchInstallIntent.putExtra("USER_ID",
					this.userId);
			context.sendBroadcast(watchInstallIntent);
			
		} catch (Exception e) {
			Toast.makeText(context, "安装应用时遇到了杯具的未处理的错误，您只能重试下了", Toast.LENGTH_LONG).show();
		}
	}

	// -- AsyncTask abstract methods---------------------------
	@Override
	protected final Object doInBackground(Object... params) {
		// Runs on a worker thread; the returned path, or null, reaches onPostExecute as its
		// result.
		return downloadToFile();
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();

	}

	/**
	 * 下载完毕之后执行的方法：移除下载标记，取消通知并开始安装
	 */
	@Override
	protected final void onPostExecute(Object result) {

		// Null when the download failed; in that case only the URL mark and the notification are
		// cleared.
		String fileLocation = (String) result;
		// 将该 url 从map中移除
		if (DownloadTask.downloadingUrls.containsKey(this.url)) {
			DownloadTask.downloadingUrls.remove(this.url);
		}
		// onPostExecute runs only for tasks that were not cancelled, so onPreExecute's accepting
		// branch has already set notificationManager.
		this.notificationManager.cancel(this.notificationId);
		if (fileLocation != null) {
			installApk(fileLocation);
		}
	}

	@Override
	protected final void onPreExecute() {
		// The map holds only URLs accepted here and not yet finished, so a size of 2 means two
		// downloads are already in progress.
		if (DownloadTask.downloadingUrls.size() >= 2) {

			Toast
					.makeText(
							this.context,
							"您同时下载的应用太多了,为了您手机的反应速度请等待下载安装完成后再继续.",
							Toast.LENGTH_LONG).show();
			// Cancelling here means onPostExecute will not run for this task, so its URL mark and
			// notification are never touched.
			this.cancel(true);
		} else {
			if (DownloadTask.downloadingUrls.containsKey(this.url)
					&& DownloadTask.downloadingUrls.get(this.url) == "1") {
				Toast
						.makeText(this.context,
								"该文件正在下载，下载进度请查看通知栏..", Toast.LENGTH_SHORT)
						.show();

				this.cancel(true);
			} else {
				// 将任务 url:1标记
				DownloadTask.downloadingUrls.put(this.url, "1");
				// 设置Notification
				this.notification = new Notification();
				this.notification.icon = android.R.drawable.stat_sys_download;
				this.notification.tickerText = "正在下载" + this.title;
				this.notification.when = System.currentTimeMillis();
				// ONGOING_EVENT keeps the entry from being dismissed by the user until
				// onPostExecute cancels it by id.
				this.notification.flags = Notification.FLAG_AUTO_CANCEL
						| Notification.FLAG_ONGOING_EVENT;
				this.notificationManager = (NotificationManager) this.context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Toast.makeText(this.context, "开始下载，请稍等...", Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		// The values arrive as the Integer[] given to publishProgress, so element 0 is the
		// percentage.
		Integer[] percentage = (Integer[]) values;
		Intent intent = new Intent();

		PendingIntent pendingIntent = PendingIntent.getActivity(this.context,
				100, intent, 0);
		this.notification.setLatestEventInfo(this.context,
				this.title, "正在下载，已完成 " + percentage[0] + "%",
				pendingIntent);

		// The same notification object is re-posted under one id, so each update replaces the
		// previous text.
		this.notificationManager.notify(this.notificationId,
				this.notification);
	}
}
