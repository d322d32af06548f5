/*
 * Defines the config table of an ID and one Sysconfig string, with a matching holder.
 * sqlCreateTable evaluates to create table config(ID integer primary key AUTOINCREMENT, Sysconfig
 * varchar(255)).
 */
package com.fenromex.story.mobile.android.dao;

public class TableSystemConfig
{
	private String id;
	private String sysConfig;
	public void setId(String id)
	{
		this.id = id;
	}
	public String getId()
	{
		return id;
	}
	public String getSysConfig() {
		return sysConfig;
	}
	public void setSysConfig(String sysConfig) {
		this.sysConfig = sysConfig;
	}
	public final static String ID = "ID";
	public final static String SYSTEM_CONFIG = "Sysconfig";
	public static String tableName = "config";
	public static String sqlCreateTable = "create table " + tableName + "("
			+ ID + " integer primary key AUTOINCREMENT, " +
			SYSTEM_CONFIG + " varchar(255))";
}
