/*
 * Gives the task table's name, column names and create statement. There is no row holder, so
 * callers pass these names to their own queries.
 */
package com.fenromex.story.mobile.android.dao;

public class TableTask {
	public static String tableName = "task";
	public static String CHILD = "child";
	public static String DATE = "date";
	// 成就任务
	public static String NID = "nid";
	// 累计登陆
	public static String COUNT_TOTAL = "count_total";
	//连续登陆
	public static String COUNT_NONSTOP = "count_nonstop";
	// 最大连续
	public static String COUNT_MAX = "count_max";
	// 累计排名
	public static String RANK_TOTAL = "rank_total";
	// 最高排名
	public static String RANK_MAX = "rank_max";
	// 连续排名
	public static String RANK_NONSTOP = "rank_nonstop";
	// 完成的成就的数目
	public static String TOTAL_NUMBER = "total_number";
	
	// 成就的状态
	public static String STATUS = "status";
	/**
	 * Has no primary key, so nothing stops two rows with the same child and nid. Its column order
	 * places rank_nonstop before rank_max and total_number last, unlike the declarations above.
	 */
	public static String sqlCreateTable = "create table " + tableName + "("+
	CHILD + " integer , " + 
	NID + " integer ,"+
	DATE + " long ," + 
	COUNT_TOTAL + " integer ," + 
	COUNT_NONSTOP + " integer ," +
	COUNT_MAX + " integer ," + 
	RANK_TOTAL + " integer ," + 
	RANK_NONSTOP + " integer ," + 
	RANK_MAX + " integer ," + 
	STATUS + " integer ," + 
	TOTAL_NUMBER + " integer)";
	
}
