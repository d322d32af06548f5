/*
 * Describes the notice table with a row holder of one long time and six string fields, plus static
 * column names and the create statement. Each field maps to one column. id is a String in the
 * holder, while the ID column is declared as an integer primary key.
 */
package com.fenromex.story.mobile.android.dao;

public class TablePushInformation {
	private long noticeTime;
	private String noticeType;
	private String noticeText;
	private String noticeState;
	private String noticeTitle;
	private String noticeData;
	private String id;
	public String getNoticeTitle() {
		return noticeTitle;
	}
	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}
	public String getNoticeData() {
		return noticeData;
	}
	public void setNoticeData(String noticeData) {
		this.noticeData = noticeData;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getNoticeTime() {
		return noticeTime;
	}
	public void setNoticeTime(long noticeTime) {
		this.noticeTime = noticeTime;
	}
	public String getNoticeType() {
		return noticeType;
	}
	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}
	public String getNoticeText() {
		return noticeText;
	}
	public void setNoticeText(String noticeText) {
		this.noticeText = noticeText;
	}
	public String getNoticeState() {
		return noticeState;
	}
	public void setNoticeState(String noticeState) {
		this.noticeState = noticeState;
	}
	public static final String ID = "ID";
	public static String tableName = "notice";
	public static String NOTICE_TIME = "notice_time";
	public static String NOTICE_TITLE = "notice_title";
	/**
	 * The noticeData field maps to this column, whose name differs from the field name. The plain
	 * notice_text column belongs to noticeText.
	 */
	public static String NOTICE_DATA = "notice_text_notice_data";
	public static String NOTICE_TYPE = "notice_type";
	public static String NOTICE_TEXT = "notice_text";
	public static String NOTICE_STATE = "notice_state";
	/**
	 * Evaluated once at class load. ID is a compile-time constant, and the other names are plain
	 * statics declared above, since Java rejects reading a later static field by simple name in
	 * this initializer.
	 */
	public static String sqlCreateTable = "create table " + tableName + "("
			+ ID + " integer primary key AUTOINCREMENT, " + 
			NOTICE_TIME + " long," +
			NOTICE_TYPE + " varchar(8)," +
			NOTICE_TEXT + " varchar(255)," +
			NOTICE_TITLE + " varchar(128)," +
			NOTICE_DATA + " varchar(255)," +
			NOTICE_STATE + " varchar(8))";

}
