/*
 * Plain record of one download block, holding its index, byte range, bytes done and URL, matching
 * one row of the downloadinfos table used by DownloadInfoDao.
 */
package com.evlarel.adpublisher;

/**
 * <p>
 * Title: ThreadDownloadInfo
 * </p>
 * <p>
 * Description: 开启单个线程负责下载任务的具体信息
 * </p>
 */

public final class ThreadDownloadInfo {
	public int index;
	public int startPos;
	public int endPos;
	public int amount;
	public String url;
	
	public ThreadDownloadInfo() {
		
	}
	
	/**
	 * 构造方法.
	 */
	public ThreadDownloadInfo(int index, int startPos, int endPos, String url) {
		this.index = index;
		this.startPos = startPos;
		this.endPos = endPos;
		// A newly created block starts with no bytes downloaded.
		this.amount = 0;
		this.url = url;
	}

	@Override
	public final String toString() {
		return "ThreadDownloadInfo [_index=" + this.index + 
		", _startPos=" + this.startPos + 
		", _endPos=" + this.endPos + 
		", _amount=" + this.amount + 
		", _url=" + this.url + "]";
	}

}
