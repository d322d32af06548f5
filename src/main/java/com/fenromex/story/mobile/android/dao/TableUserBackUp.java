/*
 * Pairs a row holder for the userBackup table (an nid, a url string and a long last-backup time)
 * with that table's column names and create statement. The holder carries no value for the
 * autoincrement ID column.
 */
package com.fenromex.story.mobile.android.dao;

public class TableUserBackUp {
	private int nid;
	private String url;
	private long lastBackUp;
	public int getNid() {
		return nid;
	}
	public void setNid(int nid) {
		this.nid = nid;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getLastBackUp() {
		return lastBackUp;
	}
	public void setLastBackUp(long lastBackUp) {
		this.lastBackUp = lastBackUp;
	}
	public static String tableName = "userBackup";
	public static String USER_BACKUP_NID = "user_backup_nid";
	public static String USER_BACKUP_URL = "user_backup_url";
	public static String USER_LAST_BACKUP= "user_last_backup";
	public static String ID = "ID";
	public static String sqlCreateTable = "create table " + tableName + "(" + 
	ID + " integer primary key AUTOINCREMENT, " +
	USER_BACKUP_NID + " integer," +
	USER_BACKUP_URL + " vachar(255), " + 
	USER_LAST_BACKUP + " long )";
}
