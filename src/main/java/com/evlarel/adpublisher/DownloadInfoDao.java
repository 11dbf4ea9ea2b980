/*
 * Stores per-block download progress in a downloadinfos SQLite table, one row per block identified
 * by _index and _url, through a single shared instance. A new task writes all its block rows at
 * once with insertAll. During the download, updateAmount records each block's progress. isNew and
 * queryByUrl let a later start find and reload earlier rows, and deleteByUrl clears them when the
 * task ends.
 */
package com.evlarel.adpublisher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: DownloadInfoDao
 * </p>
 * <p>
 * Description: 下载线程信息的数据库访问类（单例）
 * </p>
 */

public final class DownloadInfoDao {
	/**
	 * Created on the first getInstance call and reused afterward, so any context passed on later
	 * calls is ignored.
	 */
	private static DownloadInfoDao instance;
	public DatabaseHelper dbHelper;

	/**
	 * 构造方法.
	 * 
	 * @param context
	 *            Context
	 */
	private DownloadInfoDao(Context context) {
		super();
		this.dbHelper = new DatabaseHelper(context);
	}

	public static DownloadInfoDao getInstance(Context context) {
		if (DownloadInfoDao.instance == null) {
			DownloadInfoDao.instance = new DownloadInfoDao(context);
		}
		return DownloadInfoDao.instance;
	}

	/**
	 * 更新
	 * 
	 * @param index
	 *            int
	 * @param amount
	 *            int
	 * @param url
	 *            String
	 * @return void
	 */
	public final void updateAmount(int index, int amount, String url) {
		// Matches one block by both index and URL; if no such row exists, nothing changes and no
		// error is raised.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.execSQL(
				"update downloadinfos set _amount=? where _index=? and _url=?",
				new Object[] { amount, index, url });		
	}

	/**
	 * 将一个任务个源列表加入数据库当中
	 * 
	 * @param threadDownloadInfos
	 *            List
	 * @return void
	 */
	public final void insertAll(List threadDownloadInfos) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// The transaction makes all block rows appear together. If any insert throws,
		// setTransactionSuccessful is skipped and endTransaction rolls every row back.
		db.beginTransaction();
		try {
			Iterator it = threadDownloadInfos.iterator();
			while (it.hasNext()) {
				ThreadDownloadInfo threadDownloadInfo = (ThreadDownloadInfo) it
						.next();
				db
						.execSQL(
								"insert into downloadinfos(_index,_startpos,_endpos,_amount,_url) values(?,?,?,?,?)",
								new Object[] { threadDownloadInfo.index,
										threadDownloadInfo.startPos,
										threadDownloadInfo.endPos,
										threadDownloadInfo.amount,
										threadDownloadInfo.url });

			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * isNew.
	 * 
	 * @param url
	 *            String
	 * @return boolean =true 一个新的url =false 一个下载过的url
	 */
	public final boolean isNew(String url) {
		// Counts rows for the URL: a count of 0 means a fresh download, while any positive count,
		// e.g. 3, means earlier block rows exist.
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery(
				"select count(*) from downloadinfos where _url=?",
				new String[] { url });
		int count = 0;
		if (cur.moveToFirst()) {
			count = cur.getInt(0);

		}
		cur.close();
		return (count == 0);
	}

	/**
	 * 当数据库中存在下载信息的时候根据url查下载信息
	 * 
	 * @param urlstr
	 *            String
	 * @return List
	 */
	public final List queryByUrl(String urlstr) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select * from downloadinfos where _url=?",
				new String[] { urlstr });
		List list = new ArrayList();
		// Builds one ThreadDownloadInfo per stored row, in the order SQLite returns them; an
		// unknown URL gives an empty list, not null.
		while (cur.moveToNext()) {
			ThreadDownloadInfo threadDownloadInfo = new ThreadDownloadInfo();
			threadDownloadInfo.index = cur.getInt(cur
					.getColumnIndex("_index"));
			threadDownloadInfo.startPos = cur.getInt(cur
					.getColumnIndex("_startpos"));
			threadDownloadInfo.endPos = cur.getInt(cur
					.getColumnIndex("_endpos"));
			threadDownloadInfo.amount = cur.getInt(cur
					.getColumnIndex("_amount"));
			threadDownloadInfo.url = cur.getString(cur
					.getColumnIndex("_url"));
			list.add(threadDownloadInfo);
		}
		cur.close();
		return list;
	}

	/**
	 * 删除数据库中该url的记录
	 * 
	 * @param url
	 *            String
	 * @return void
	 */
	public final void deleteByUrl(String url) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Removes every block row for the URL in one statement.
		db.delete("downloadinfos", "_url=?", new String[] { url });
	}

}
