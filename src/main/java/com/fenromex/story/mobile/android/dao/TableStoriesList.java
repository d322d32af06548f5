/*
 * Describes the storieslist table. Each row holds a stories id and name together with a story's
 * nid, rid, name and an order number. The six holder fields map one to one onto the six column
 * constants.
 */
package com.fenromex.story.mobile.android.dao;

public class TableStoriesList 
{
	private int storiesId;
	private String	storiesName;
	private int order;
	private int storyNid;
	private String storyRid;
	private String storyName;
	
	public int getStoriesId() {
		return storiesId;
	}
	public void setStoriesId(int storiesId) {
		this.storiesId = storiesId;
	}
	public String getStoriesName() {
		return storiesName;
	}
	public void setStoriesName(String storiesName) {
		this.storiesName = storiesName;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getStoryNid() {
		return storyNid;
	}
	public void setStoryNid(int storyNid) {
		this.storyNid = storyNid;
	}
	public String getStoryRid() {
		return storyRid;
	}
	public void setStoryRid(String storyRid) {
		this.storyRid = storyRid;
	}
	public String getStoryName() {
		return storyName;
	}
	public void setStoryName(String storyName) {
		this.storyName = storyName;
	}
	public static final String STORIES_ID = "stories_id";
	public static final String STORIES_NAME = "stories_name";
	public static final String STORY_ORDER = "story_order";
	public static final String STORY_NID = "story_nid";
	public static final String STORY_RID = "story_rid";
	public static final String STORY_NAME = "story_name";

	public static String tableName = "storieslist";
	/**
	 * Declares no primary key or unique constraint, so identical rows can be stored more than
	 * once. For example, stories_id 3 with story_nid 10 may appear in two rows unless callers
	 * remove the first.
	 */
	public static String sqlCreateTable = "create table " + tableName + "(" + 
		STORIES_ID + " integer, " +
		STORIES_NAME + " varchar(64), " +
		STORY_ORDER + " integer, " +
		STORY_NID + " integer, " +
		STORY_RID + " varchar(60), " +
		STORY_NAME + " varchar(255))";
}
