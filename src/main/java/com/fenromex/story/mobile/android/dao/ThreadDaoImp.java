/*
 * Stores and reads per-thread download progress in the thread_info table, where a row is found by
 * url plus thread_id and holds start, end, finished and state values. Writes go through the
 * DBHelper instance and are synchronized on this object, so writes through one ThreadDaoImp never
 * interleave. getThreads reads through a separate DBManager, and isExists queries the helper's
 * readable database directly; neither read is synchronized.
 */
package com.fenromex.story.mobile.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenromex.story.mobile.android.entity.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ThreadDao over the thread_info table of the user's database.
 */
public class ThreadDaoImp implements ThreadDao {
	private DBHelper mHelper;
	private DBManager mManager;

	public ThreadDaoImp(Context context) {
		// Both objects are opened with the same name from DBHelper.getDBName(context), so rows
		// inserted through mHelper are seen by queries through mManager.
		mHelper = DBHelper.getInstance(context, DBHelper.getDBName(context));
		mManager = new DBManager(context, DBHelper.getDBName(context));
	}

	@Override
	public synchronized void insertThread(ThreadInfo threadInfo) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// There is no uniqueness check here: inserting the same url and thread_id twice leaves two
		// rows, and updateThread then changes both of them.
		values.put("thread_id", threadInfo.getId());
		values.put("url", threadInfo.getUrl());
		values.put("start", threadInfo.getStart());
		values.put("end", threadInfo.getEnd());
		values.put("finished", threadInfo.getFinished());
		values.put("state", threadInfo.getState());
		db.insert(DBHelper.DB_THREAD_TABLE, null, values);
	}

	@Override
	public synchronized void deleteThread(String path) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Removes every row for that url in one call, whatever its thread_id.
		db.delete(DBHelper.DB_THREAD_TABLE, "url = ?", new String[]{path});
	}

	/**
	 * Only the progress is stored; thread_info has no column for temppath.
	 */
	@Override
	public synchronized void updateThread(String url, int thread_id, int finished, String temppath) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// start, end and state keep the values written by insertThread. If no row matches the url
		// and thread_id, nothing changes and no error is raised.
		values.put("finished", finished);
		db.update(DBHelper.DB_THREAD_TABLE, values, "url = ? and thread_id = ?",
				new String[]{url, "" + thread_id});
	}

	@Override
	public List<ThreadInfo> getThreads(String url) {
		// DBManager reads the rows into ThreadInfo; this only narrows the list's type.
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		for (Object threadInfo : mManager.query(DBHelper.DB_THREAD_TABLE, null, "url = ?", new String[]{url}, null, null, null)) {
			list.add((ThreadInfo) threadInfo);
		}
		return list;
	}

	@Override
	public boolean isExists(String url, int thread_id) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.DB_THREAD_TABLE, null, "url = ? and thread_id = ?",
				new String[]{url, "" + thread_id}, null, null, null);
		// On a fresh cursor, moveToNext returns true only when at least one row matched, so the
		// row is tested but never read.
		boolean exists = cursor.moveToNext();
		cursor.close();
		return exists;
	}
}
