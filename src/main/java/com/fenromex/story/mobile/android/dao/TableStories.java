package com.fenromex.story.mobile.android.dao;

import java.io.Serializable;

/**
 * Row model and schema for the stories table (a user's story collection). id is the
 * autoincrement stories_id, which storieslist rows refer to; type and tag are the collection's
 * story type and tag text, storiesType the kind of collection.
 */
public class TableStories implements Serializable {
	private int id;
	private String name;
	private int storiesType;
	private String intro;
	private int nid;
	private String rid;
	private String type;
	private String tag;
	private String pic;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStoriesType() {
		return storiesType;
	}
	public void setStoriesType(int storiesType) {
		this.storiesType = storiesType;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public int getNid() {
		return nid;
	}
	public void setNid(int nid) {
		this.nid = nid;
	}
	public String getRid() {
		return rid;
	}
	public void setRid(String rid) {
		this.rid = rid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}

	public static String tableName = "stories";
	public static String sqlCreateTable = "create table " + tableName + "("
			+ "stories_id integer primary key AUTOINCREMENT, "
			+ "stories_name varchar(64), "
			+ "stories_type integer, "
			+ "stories_intro varchar(255), "
			+ "stories_nid integer, "
			+ "stories_rid varchar(60), "
			+ "stories_storytype varchar(255), "
			+ "stories_storytag varchar(255), "
			+ "stories_pic varchar(255))";
}
