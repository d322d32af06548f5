/*
 * Pairs a row holder for the access table with that table's SQL names. The fields carry one row's
 * date value and nine integer counters. The static strings give the column names, the create
 * statement and an alter statement. The holder runs no SQL itself; callers map each field to its
 * column constant.
 */
package com.fenromex.story.mobile.android.dao;

public class TableAccesss {
	private long data;
	private int  downloadCount = 0;
	private int  searchCount = 0;
	private int  listenCount = 0;
	private int  accessCount = 0;
	private int  unloadCount = 0;
	private int  maxSizeUpload = 0;
	private int  backUp = 0;
	private int  login = 0;
	/**
	 * Starts at 0 like the other int fields. It matches the tasklisten column, which
	 * sqlCreateTable leaves out.
	 */
	private int  taskListen;
	
	public int getTaskListen() {
		return taskListen;
	}
	public void setTaskListen(int taskListen) {
		this.taskListen = taskListen;
	}
	public long getData() {
		return data;
	}
	public void setData(long data) {
		this.data = data;
	}
	public int getDownloadCount() {
		return downloadCount;
	}
	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}
	public int getSearchCount() {
		return searchCount;
	}
	public void setSearchCount(int searchCount) {
		this.searchCount = searchCount;
	}
	public int getListenCount() {
		return listenCount;
	}
	public void setListenCount(int listenCount) {
		this.listenCount = listenCount;
	}
	public int getAccessCount() {
		return accessCount;
	}
	public void setAccessCount(int accessCount) {
		this.accessCount = accessCount;
	}
	public int getUnloadCount() {
		return unloadCount;
	}
	public void setUnloadCount(int unloadCount) {
		this.unloadCount = unloadCount;
	}
	public int getMaxSizeUpload() {
		return maxSizeUpload;
	}
	public void setMaxSizeUpload(int maxSizeUpload) {
		this.maxSizeUpload = maxSizeUpload;
	}
	
	public int getBackUp() {
		return backUp;
	}
	public void setBackUp(int backUp) {
		this.backUp = backUp;
	}
	
	public int getLogin() {
		return login;
	}
	public void setLogin(int login) {
		this.login = login;
	}
	public static final String COLUM_TASK_LISTEN_STORY = "tasklisten";
	public static String tableName = "access";
	public static String ID = "ID";
	public static String DATA ="date";
	public static String DOWNLOAD_COUNT = "download";
	public static String SEARCH_COUNT = "search";
	public static String LISTEN_COUNT = "listen";
	public static String ACCESS_COUNT = "access";
	public static String UPLOAD_COUNT = "upload";
	public static String MAXSIZEUPLOAD = "max_size_upload";
	public static String BANCK_UP = "back_up";
	public static String LOGIN = "login";
	/**
	 * Computed once when the class is initialized, from the name values at that moment, so
	 * reassigning tableName or a column name later leaves this string unchanged.
	 */
	public static String sqlCreateTable = "create table " + tableName + "("
			+ ID + " integer primary key AUTOINCREMENT, " +
			DATA + " long," +
			DOWNLOAD_COUNT + " integer, " +
			SEARCH_COUNT + " integer, " +
			LISTEN_COUNT + " integer, " +
			ACCESS_COUNT + " integer, " +
			UPLOAD_COUNT + " integer, " +
			MAXSIZEUPLOAD + " integer," +
			BANCK_UP + " integer, " + 
			LOGIN + " integer )";
	
	/**
	 * Adds tasklisten as an integer column to a table built from sqlCreateTable. Run on a table
	 * that already has that column, SQLite rejects it as a duplicate column.
	 */
	public static String ADD_COLUMN_STORY_TASK_LISTEN =
		"alter table " + tableName + " add tasklisten integer";
}
