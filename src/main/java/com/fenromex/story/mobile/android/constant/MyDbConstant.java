/*
 * String codes for the local database that tag a story's kind, the reason it was added, and its
 * download, like, favourite and recommendation state. All values are plain strings, and several
 * states share one value: "TRUE" serves the custom, favourite and liked states, and "DEL" serves
 * every deletion state. A stored value alone therefore does not say which state was meant.
 */
package com.fenromex.story.mobile.android.constant;

public class MyDbConstant {
	// own里面故事排序名称
	public static final String DB_MANAGER_OWN_GDE = "RVGT";// 录音
	public static final String DB_MANAGER_OWN_GDA = "RVGR";// 读
	public static final String DB_MANAGER_OWN_SENTENCE = "RVSE";// 连贯
	// 用户个人中心提交的数据类型
	public static final String DB_USER_OWN_RECORD = "REGT";
	public static final String DB_USER_OWN_GDE = "MYGT";
	public static final String DB_USER_OWN_GDA = "MYGR";
	public static final String DB_USER_OWN_LOCAL_PUBLISH = "MYSA";
	public static final String DB_USER_OWN_REPEAT = "RETX";

	public static final String DB_USER_TYPE_TEXT = "MYTX";// 文本
	public static final String DB_USER_TYPE_CLAUSES = "MYSE";// 连贯文本
	public static final String DB_USER_TYPE_SIMPLE_RECORD = "MYSR";// 跟读录音
	public static final String DB_USER_TYPE_FOLLOW_RECORD = "MYFR";// 连贯录音
	public static final String DB_USER_TYPE_TEXT_RECORD = "MYTR";// 文本录音

	public static final String ADDED_REASON_LISTEN = "LISTEN";
	public static final String ADDED_REASON_FAVORITE = "FAVORITE";
	public static final String ADDED_REASON_DOWNLOAD = "DOWNLOAD";
	public static final String ADDED_REASON_SHARED = "SHARED";
	public static final String ADDED_REASON_SEARCH = "SEARCH";
	/**
	 * The constant name and its stored value differ here: rows carry "CREATE".
	 */
	public static final String ADDED_REASON_CHECK = "CREATE";
	public static final String ADDED_REASON_CUSTOM_MADE = "CUSTOM_MADE";

	public static final String RECOMMENDED_STATE_CUSTOM = "TRUE";
	public static final String RECOMMENDED_STATE_FAVORITE = "TRUE";
	// 删除只适用于RECOMMENDED_STATE
	public static final String RECOMMENDED_STATE_DEL = "DEL";
	public static final String LIKED_STATE_DEL = "DEL";
	public static final String LIKED_STATE_TRUE = "TRUE";
	/**
	 * Download states, each spelled exactly as its constant's name.
	 */
	public static final String DOWNLOAD_WAITE = "DOWNLOAD_WAITE";
	public static final String DOWNLOAD_DOWNLOADING = "DOWNLOAD_DOWNLOADING";
	public static final String DOWNLOAD_DELETE = "DOWNLOAD_DELETE";
	public static final String DOWNLOAD_DOWNLADED = "DOWNLOAD_DOWNLADED";
	public static final String DOWNLOAD_SPECIAL = "DOWNLOAD_SPECIAL";

	public static final String FAVORITE_STATE_TRUE = "TRUE";
	public static final String FAVORITE_STATE_DELETE = "DEL";

	public static final String STATE_DEL = "DEL";
	public static final String STATE_NULL = "";
	public static final String STATE_TRY = "TRY_LISTEN";

	/**
	 * 如果是创建的，请填写这个字段
	 */
	public static final String STATE_FROM_CREATE = "FROM_CREATE";

}
