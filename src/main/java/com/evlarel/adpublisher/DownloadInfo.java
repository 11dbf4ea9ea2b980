/*
 * Holds one download's URL, its byte counts and the tracking values that travel with it, and
 * performs the install step once the file is complete. The handler compares completeSize with
 * fileSize to decide when to call installApk. installApk opens the system package installer for
 * the APK and then broadcasts the tracking values to receivers in the same application package.
 */
package com.evlarel.adpublisher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

/**
 * <p>
 * Title: DownloadInfo
 * </p>
 * <p>
 * Description: 下载任务信息model类
 * </p>
 */

public final class DownloadInfo {
	/**
	 * Written only by the constructor and the setter; toString is its only reader in this class.
	 */
	private String urlString;
	public String notificationTitle;
	public String appName;
	public String installVerifier;
	public String activityVerifier;
	public String activeIntervalTime;
	public String installRequestId;
	public String appId;
	public String adAppId;
	public String secretKey;
	public String deviceId;
	public String userId;
	/**
	 * Id used both to post and to cancel this download's progress notification.
	 */
	public int notificationId;

	/**
	 * Total and downloaded byte counts, both starting at zero; as ints they cannot exceed
	 * 2,147,483,647 bytes.
	 */
	private int fileSize;
	private int completeSize;
	/**
	 * 构造方法.
	 * 
	 * @param urlString
	 *            String
	 * @param notificationId
	 *            int
	 */
	public DownloadInfo(String urlString, String appId,String adAppId,
			String notificationTitle, String appName, String installVerifier,
			String activityVerifier, String activeIntervalTime,
			String installRequestId, String secretKey, String deviceId,String userId, int notificationId) {
		super();
		this.fileSize = 0;
		this.completeSize = 0;
		this.urlString = urlString;
		this.appId = appId;
		this.adAppId = adAppId;
		this.notificationTitle = notificationTitle;
		this.appName = appName;
		this.installVerifier = installVerifier;
		this.activityVerifier = activityVerifier;
		this.activeIntervalTime = activeIntervalTime;
		this.installRequestId = installRequestId;
		this.secretKey = secretKey;
		this.deviceId = deviceId;
		this.userId=userId;
		this.notificationId = notificationId;
	}

	/**
	 * Leaves every field at its default: null strings, and zero for the sizes and the notification
	 * id.
	 */
	public DownloadInfo() {
		super();
	}

	/**
	 * @param urlString
	 *            the urlString to set
	 */
	public final void setUrlString(String urlString) {
		this.urlString = urlString;
	}
	
	/**
	 * @return the completeSize
	 */
	public final int getCompleteSize() {
		return completeSize;
	}

	/**
	 * @param completeSize
	 *            the completeSize to set
	 */
	public final void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}
	
	/**
	 * @return the fileSize
	 */
	public final int getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize
	 *            the fileSize to set
	 */
	public final void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	 /**
     * 安装下载完成的apk文件.
     * 
     * @param context
     *            Context
     * @param apkFileUrl
     *            String
     */
    protected final void installApk(Context context, String apkFileUrl) {
        // Any exception from resolving the file, starting the installer or sending the broadcast
        // is caught here and shown as a long toast instead of propagating.
        try {
            Logger.debug("DTN.AdPublisher", "Start Install");
            File apkFile = null;
	        // When external storage is mounted the argument is treated as a full path; otherwise
	        // it is resolved as a name inside the app's private files directory through
	        // getFileStreamPath.
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            apkFile = new File(apkFileUrl);
	        } else {
	            apkFile = context.getFileStreamPath(apkFileUrl);
	        }
	        Intent installIntent = new Intent();
	        // NEW_TASK is required when starting an activity from a context that is not an
	        // Activity, which this method may be given.
	        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
	
			// 打开安装界面
			context.startActivity(installIntent);
	
	        // 发送监控app安装的广播
	        Intent watchInstallIntent = new Intent();
	        watchInstallIntent.setAction("com.datouniao.AdPublisher.WatchInstall");
	        // setPackage limits delivery to receivers inside this application's own package.
	        watchInstallIntent.setPackage(context.getPackageName());
	        watchInstallIntent.putExtra("install_verifier", this.installVerifier);
	        watchInstallIntent.putExtra("activity_verifier", this.activityVerifier);
	        watchInstallIntent.putExtra("active_interval_time", this.activeIntervalTime);
	        watchInstallIntent.putExtra("install_request_id", this.installRequestId);
	        watchInstallIntent.putExtra("app_id", this.appId);
	        watchInstallIntent.putExtra("ad_app_id", this.adAppId);
	        watchInstallIntent.putExtra("secret_key", this.secretKey);
	        watchInstallIntent.putExtra("device_id", this.deviceId);
	        // This key is upper-case, unlike the other extras, so receivers must read it with
	        // exactly this spelling.
	        watchInstallIntent.putExtra("USER_ID", this.userId);
			context.sendBroadcast(watchInstallIntent);
			Logger.debug("DTN.AdPublisher", "sended install msg");
		} catch (Exception e) {
			Toast.makeText(context, "安装应用时遇到了杯具的未处理的错误，您只能重试下了", Toast.LENGTH_LONG).show();
		}
	}
    
	@Override
	public final String toString() {
		// Prints only the sizes and the URL, leaving out the tracking fields.
		return "DownloadInfo [fileSize=" + this.fileSize + ", completeSize="
				+ this.completeSize + ", urlString=" + this.urlString + "]";
	}
}
