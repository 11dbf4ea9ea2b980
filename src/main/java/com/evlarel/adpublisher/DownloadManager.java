/*
 * Keeps one Downloader per URL in a map and gives every Downloader the same DownloadHandler, which
 * reports progress and completion back into that map. startDownload only registers a Downloader;
 * tryStartDownload must follow to actually run it. tryStartDownload refuses when that URL is
 * already downloading or when two downloaders are already registered. getContentLength3 is a
 * standalone helper returning a URL's Content-Length.
 */
package com.evlarel.adpublisher;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <p>
 * Title: DownloadManager
 * </p>
 * <p>
 * Description:负责管理downloader线程
 * </p>
 */

public final class DownloadManager {
	/**
	 * Package-private because DownloadHandler reads context, notificationManager and downloaders
	 * directly.
	 */
	Context context = null;
	// 消息通知管理器
	NotificationManager notificationManager = null;
	// 保存downloader的map
	Map downloaders = new HashMap();
	// 声明handler
	Handler handler = new DownloadHandler(this);
	// 正在下载的url map,存入的时候初始化为1
	private static Map downloadingFlags = new HashMap();

	/**
	 * 利用HttpGet的方式快速获取一个url表示的http文件的content-length
	 * 
	 * @param targetUrl
	 *            String
	 * @return long
	 */
	public static long getContentLength3(String targetUrl) {
		// 发送http请求获取文件长度
		HttpGet httpGet = new HttpGet(targetUrl);
		HttpClient httpClient = new DefaultHttpClient();
		// Stays 0 on any exception or non-200 status, and getContentLength gives -1 when the
		// server sends no length, so a result of zero or less means no usable length.
		long m = 0;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {

				HttpEntity entity = response.getEntity();
				m = entity.getContentLength();
			}
		} catch (Exception e) {

		}
		// A full GET is sent rather than a HEAD; shutting down the connection manager closes the
		// connection without reading the body.
		httpClient.getConnectionManager().shutdown();

		return m;
	}

	public DownloadManager(Context context) {
		super();
		this.context = context;
		this.notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 获取downloader的方法
	 * 
	 * @param url
	 *            String
	 * @return Downloader
	 */
	public final Downloader getDownloader(String url) {
		return (Downloader) this.downloaders.get(url);
	}

	/**
	 * 初始化一个downloader并保存到map中
	 * 
	 * @param strUrl
	 *            String
	 * @return void
	 */
	public final void startDownload(String strUrl, String appId, String adAppId, String title,
			String appName, String installVerifier, String activityVerifier,
			String activeIntervalTime, String installRequestId,
			String secretKey, String deviceId, String userId) {
		Downloader downloader = (Downloader) this.downloaders.get(strUrl);
		// Calling again with the same URL keeps the existing Downloader and ignores the new
		// arguments.
		if (downloader == null) {
			Logger.debug("DTN.AdPublisher",
					"startDownload------->downloader==null");
			downloader = new Downloader(strUrl, this.handler, this.context,
					appId, adAppId, title, appName, installVerifier, activityVerifier,
					activeIntervalTime, installRequestId, secretKey, deviceId, userId);

			this.downloaders.put(strUrl, downloader);
		}
	}

	public final void tryStartDownload(String strUrl) {
		boolean shouldStartDownload = false;
		if (this.downloaders.containsKey(strUrl)
				&& ((Downloader) this.downloaders.get(strUrl)).isDownloading()) {
			Toast.makeText(this.context, "该文件正在下载，下载进度请查看通知栏..",
					Toast.LENGTH_SHORT).show();
		} else {
			// The limit counts map entries, including idle ones, e.g. this URL plus one other
			// registered URL makes two, so the start is refused.
			if (this.downloaders.size() >= 2) {
				Toast
						.makeText(
								this.context,
								"您同时下载的应用太多了,为了您手机的反应速度请等待下载安装完成后再继续.",
								Toast.LENGTH_LONG).show();
			} else {
				shouldStartDownload = true;
				DownloadManager.downloadingFlags.put(strUrl, "1");
				Toast.makeText(this.context, "开始下载，请稍等...", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (shouldStartDownload) {
			((Downloader) this.downloaders.get(strUrl)).download();
		}
	}
}
