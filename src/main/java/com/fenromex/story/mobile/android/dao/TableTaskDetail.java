/*
 * Defines the taskinfo table keyed by nid. Because nid is an integer primary key without
 * AUTOINCREMENT, an insert either supplies the nid or lets SQLite choose one, and a repeated nid
 * is rejected.
 */
package com.fenromex.story.mobile.android.dao;

public class TableTaskDetail 
{
	public static String tableName = "taskinfo";
	public static String TASK_NAME= "task_name";
	public static String TASK_INTRO = "task_intro";
	public static String TYPE = "type";
	public static String NID = "nid";
	public static String ACTIVE = "active";
	public static String PIC = "pic";
	public static String sqlCreateTable = "create table " + tableName + "(" + 
	NID + " integer primary key," +
	TASK_NAME + " varchar(80) ," +
	TASK_INTRO + " varchar(255) ," + 
	TYPE + " integer ," +
	PIC +" varchar(255) ,"+
	ACTIVE + " integer)";
}
