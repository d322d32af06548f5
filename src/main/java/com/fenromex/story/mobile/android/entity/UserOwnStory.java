/*
 * Holds one story record as a mutable, Serializable bean with twenty-six fields: text and
 * descriptive metadata, picture and recording references, three timestamps, two URLs and a set of
 * identifiers of mixed types. Every setter stores its argument unchanged, and nothing in the class
 * keeps the fields consistent with each other. Until set, ints and longs read 0 and Strings read
 * null.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 用户自己创作或保存的故事，对应 myStory 表
 */
public class UserOwnStory implements Serializable {
    /**
     * id is an int kept apart from nid and randomID; the class stores all three without deriving
     * one from another.
     */
    private int id;
    private String author;
    private String fileName;
    private String storyName;
    private String text;
    private String intro;
    private String tag;
    private String type;
    private String picture;
    private String recording;
    private String state;
    /**
     * The three times are longs. Nothing here updates changeTime when another field changes, so
     * the caller has to set it.
     */
    private long createTime;
    private long changeTime;
    private long publishTime;
    private String url;
    /**
     * testUrl sits beside url as a second string; neither one is parsed or checked here.
     */
    private String testUrl;
    private String fileId;
    /**
     * randomID and storySourceRandomID are Strings and must be compared with equals. The numeric
     * ids beside them are ints that read 0 until set, so a stored 0 cannot be told apart from an
     * unset id.
     */
    private String randomID;
    private int nid;
    private int textNid;
    /**
     * textContentID is a String even though textNid, the related field above, is an int.
     */
    private String textContentID;
    private int storyProductID;
    private int storySourceID;
    private String storySourceRandomID;
    /**
     * serverType and reason are free strings; no allowed values are defined or checked here.
     */
    private String serverType;
    private String reason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStoryName() {
        return storyName;
    }

    public void setStoryName(String storyName) {
        this.storyName = storyName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getRandomID() {
        return randomID;
    }

    public void setRandomID(String randomID) {
        this.randomID = randomID;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public int getTextNid() {
        return textNid;
    }

    public void setTextNid(int textNid) {
        this.textNid = textNid;
    }

    public String getTextContentID() {
        return textContentID;
    }

    public void setTextContentID(String textContentID) {
        this.textContentID = textContentID;
    }

    public int getStoryProductID() {
        return storyProductID;
    }

    public void setStoryProductID(int storyProductID) {
        this.storyProductID = storyProductID;
    }

    public int getStorySourceID() {
        return storySourceID;
    }

    public void setStorySourceID(int storySourceID) {
        this.storySourceID = storySourceID;
    }

    public String getStorySourceRandomID() {
        return storySourceRandomID;
    }

    public void setStorySourceRandomID(String storySourceRandomID) {
        this.storySourceRandomID = storySourceRandomID;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

}
