/*
 * Creates the SQLite database that keeps each download thread's progress. Each chunk gets one row
 * holding its index, its start and end byte positions, the bytes done so far and the URL.
 */
package com.evlarel.adpublisher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存各下载线程进度的数据库.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

  public DatabaseHelper(Context context) {
    super(context, "download.db", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL("create table downloadinfos(_index integer, _startpos integer, "
        + "_endpos integer, _amount integer, _url text)");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
