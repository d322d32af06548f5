/*
 * Serializable search result record that holds only String fields: file type, product and node ids
 * with their random ids, story URL, tag, title, type, intro, time, counts, picture source, record,
 * total count and created time. Each is exposed through a plain getter and setter.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 搜索结果类
 *
 */
public class SearchResultEntity implements Serializable{

	/**
	 * 故事类型
	 */
	private String fileType;
	/**
	 * 产品名
	 */
	private String productID;

	/**
	 * Like every field here, this starts null and is never filled in by this class itself.
	 */
	private String productRandomID;
	
	/**
	 * 节点ID
	 */
	private String nodeID;

	private String nodeRandomID;

	/**
	 * Kept as raw text, and nothing here checks that it forms a valid URL.
	 */
	private String storyUrl;

	private String tag;
	
	/**
	 * 名称
	 */
	private String title;
	
	/**
	 * 分隔符
	 */
	private String type;
	
	/**
	 * 故事简介
	 */
	private String intro;

	/**
	 * 时间
	 */
	private String time;

	/**
	 * 播放次数
	 */
	private String listened;

	/**
	 * 喜欢次数
	 */
	private String liked;

	/**
	 * put频道使用
	 * 图片地址
	 */
	private String picSrc;

	/**
	 * put频道使用
	 * 时长
	 */
	private String record;

	/**
	 * 总数
	 */
	private String totalCount;

	/**
	 * 更新时间
	 */
	private String created;

	
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

    public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductRandomID() {
		return productRandomID;
	}

	public void setProductRandomID(String productRandomID) {
		this.productRandomID = productRandomID;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getNodeRandomID() {
		return nodeRandomID;
	}

	public void setNodeRandomID(String nodeRandomID) {
		this.nodeRandomID = nodeRandomID;
	}

	public String getStoryUrl() {
		return storyUrl;
	}

	public void setStoryUrl(String storyUrl) {
		this.storyUrl = storyUrl;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * The play count is stored as text, so any numeric use needs the caller to parse it. A null or
	 * non-numeric value is not caught here.
	 */
	public String getListened() {
		return listened;
	}

	public void setListened(String listened) {
		this.listened = listened;
	}

	public String getLiked() {
		return liked;
	}

	public void setLiked(String liked) {
		this.liked = liked;
	}

	/**
	 * The picture source is text only, and nothing here loads or checks it.
	 */
	public String getPicSrc() {
		return picSrc;
	}

	public void setPicSrc(String picSrc) {
		this.picSrc = picSrc;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	/**
	 * The total count is also text, so the same parsing rule applies.
	 */
	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getCreated() {
		return created;
	}

	/**
	 * The created time is stored as text in whatever format the caller supplies, with no parsing
	 * or validation.
	 */
	public void setCreated(String created) {
		this.created = created;
	}
}
