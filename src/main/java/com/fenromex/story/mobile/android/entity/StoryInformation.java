/*
 * Holds one story's data as a mutable bean: the implicit no-argument constructor leaves every
 * String null and every int or long at 0, and values go in through the setters. Values are only
 * stored and returned, never checked, converted or linked, so fields that look related (the String
 * StoryDuration and the long storyDurationTime, or storyFileSize and storyDownloadedSize) change
 * only when each one is set. Every field is a String, int or long, so Serializable lets a whole
 * instance pass through Java serialization. toString puts most fields into one string.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 故事类
 *
 *
 */
public class StoryInformation implements Serializable {
    /**
     * Like the other flag and state fields here, liked and listened are strings that the class
     * never parses, so the getter returns exactly the text a caller set.
     */
    private String liked;// 是否喜欢了
    private String listened;// 是否听过了
    private String publishTime;// 发布时间
    /**
     * This is the only field whose name starts with a capital letter. It is read and written only
     * through getStoryDuration and setStoryDuration, and it is a String kept apart from the long
     * storyDurationTime.
     */
    private String StoryDuration;// 播放时长

    private String sentenceFile;  //字幕文件

    /**
     * This is a String, while storyNid below is an int; nothing here converts between the two or
     * keeps them in step.
     */
    private String sourceStoryNid;// 歌曲来自哪 如果来自专辑，记录专辑nid
    private String sourceStoryRandomId;// 歌曲来自哪 如果来自专辑，记录专辑randomId
    /**
     * From here on the fields have no access modifier, so any class in the same package can read
     * or write them directly instead of through the accessors.
     */
    String storyName;// 故事名称
    String storyId;// 故事id
    String storyUrl;// 故事播放地址
    String storyPictureUrl;// 故事配图
    String storyRecordingUrl;// 故事录音
    String storyIntrodution;// 故事简介
    String storyType;// 故事风格
    String storyTage;// 故事标签
    /**
     * This is an int, while storyDurationTime is a long; neither gets a unit or a conversion in
     * this class.
     */
    int storyLenth;// 故事长度
    String storyAddedReason;// 故事添加理由
    String storyRecommendedReason;// 故事推荐理由
    /**
     * Time fields here are plain longs with no unit fixed by this class, and an unset one reads as
     * 0.
     */
    long storyRecommendedTime;// 故事推荐时间
    String storyPlanScenarios;// 故事播放模式
    long storyPlanTime;// 故事定时
    long storyPlayTime;// 上次播放时恰巧听到时间
    /**
     * This is an int, unlike the long storyPlayTime above, so a caller holding a long must narrow
     * it before storing it here.
     */
    int storyPlayedTime;// 已经听了多少时间
    String storyState;// 故事状态
    String storyLocalPicture;// 故事本地配图路径
    /**
     * The local path fields are kept apart from storyPictureUrl and storyRecordingUrl, so setting
     * one never changes the other.
     */
    String storyLocalRecording;// 故事本地录音路径
    long storyDownloadTime;// 下载时间戳
    long storyDownloadedTime;// 已下载时长
    /**
     * Both sizes default to 0 and are set independently, so storyDownloadedSize is not held at or
     * below storyFileSize by this class.
     */
    long storyFileSize;// 下载文件的总大小
    long storyDownloadedSize; //下载的文件大小
    /**
     * This defaults to 0 until set, so this field cannot tell an unset instance from one whose
     * stored id is 0.
     */
    int storySQLId;// 数据库中的id
    long storyDurationTime;
    int storyPosition;// 播放位置
    String storyPlayerList;// 保存播放列表
    int playerFlag;
    long storyListOrder;// 故事排序字段
    long storyTime;// 故事时间字段


    /**
     * The favorite, recommended, download and liked states are strings like the flags above. Each
     * is set on its own, with no check against a matching time field such as storyFavoriteTime.
     */
    String storyFavoriteState;// 故事收藏字段
    String storyRecommendedState;// 故事推荐字段
    String storyDownloadState;// 故事下载字段
    /**
     * This is one of three fields, with sourceStoryNid and sourceStoryRandomId, that toString
     * leaves out, so its value never appears in that text.
     */
    String storyProductRandomID;

    long storyFavoriteTime;// 故事添加的时间戳

    String storyLikedState;//喜欢列表


    /**
     * Because this is a primitive int, an unset value reads as 0 rather than null.
     */
    int storyNid;

    String storyProductID;
    String storyRandomID;

    public String getSentenceFile() {
        return sentenceFile;
    }

    public void setSentenceFile(String sentenceFile) {
        this.sentenceFile = sentenceFile;
    }

    public String getSourceStoryNid() {
        return sourceStoryNid;
    }

    public void setSourceStoryNid(String sourceStoryNid) {
        this.sourceStoryNid = sourceStoryNid;
    }

    public String getSourceStoryRandomId() {
        return sourceStoryRandomId;
    }

    public void setSourceStoryRandomId(String sourceStoryRandomId) {
        this.sourceStoryRandomId = sourceStoryRandomId;
    }

    public String getStoryName() {
        return storyName;
    }

    public void setStoryName(String storyName) {
        this.storyName = storyName;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getStoryUrl() {
        return storyUrl;
    }

    public void setStoryUrl(String storyUrl) {
        this.storyUrl = storyUrl;
    }

    public String getStoryPictureUrl() {
        return storyPictureUrl;
    }

    public void setStoryPictureUrl(String storyPictureUrl) {
        this.storyPictureUrl = storyPictureUrl;
    }

    public String getStoryRecordingUrl() {
        return storyRecordingUrl;
    }

    public void setStoryRecordingUrl(String storyRecordingUrl) {
        this.storyRecordingUrl = storyRecordingUrl;
    }

    public String getStoryIntrodution() {
        return storyIntrodution;
    }

    public void setStoryIntrodution(String storyIntrodution) {
        this.storyIntrodution = storyIntrodution;
    }

    public String getStoryType() {
        return storyType;
    }

    public void setStoryType(String storyType) {
        this.storyType = storyType;
    }

    public String getStoryTage() {
        return storyTage;
    }

    public void setStoryTage(String storyTage) {
        this.storyTage = storyTage;
    }

    public int getStoryLenth() {
        return storyLenth;
    }

    public void setStoryLenth(int storyLenth) {
        this.storyLenth = storyLenth;
    }

    /**
     * This is the only getter that replaces null. An unset or null reason comes back as "", so
     * callers can use it as text without a null check, but the field itself still holds null.
     */
    public String getStoryAddedReason() {
        return storyAddedReason == null ? "" : storyAddedReason;
    }

    public void setStoryAddedReason(String storyAddedReason) {
        this.storyAddedReason = storyAddedReason;
    }

    public String getStoryRecommendedReason() {
        return storyRecommendedReason;
    }

    public void setStoryRecommendedReason(String storyRecommendedReason) {
        this.storyRecommendedReason = storyRecommendedReason;
    }

    public long getStoryRecommendedTime() {
        return storyRecommendedTime;
    }

    public void setStoryRecommendedTime(long storyRecommendedTime) {
        this.storyRecommendedTime = storyRecommendedTime;
    }

    public String getStoryPlanScenarios() {
        return storyPlanScenarios;
    }

    public void setStoryPlanScenarios(String storyPlanScenarios) {
        this.storyPlanScenarios = storyPlanScenarios;
    }

    public long getStoryPlanTime() {
        return storyPlanTime;
    }

    public void setStoryPlanTime(long storyPlanTime) {
        this.storyPlanTime = storyPlanTime;
    }

    public long getStoryPlayTime() {
        return storyPlayTime;
    }

    public void setStoryPlayTime(long storyPlayTime) {
        this.storyPlayTime = storyPlayTime;
    }

    public int getStoryPlayedTime() {
        return storyPlayedTime;
    }

    public void setStoryPlayedTime(int storyPlayedTime) {
        this.storyPlayedTime = storyPlayedTime;
    }

    public String getStoryState() {
        return storyState;
    }

    public void setStoryState(String storyState) {
        this.storyState = storyState;
    }

    public String getStoryLocalPicture() {
        return storyLocalPicture;
    }

    public void setStoryLocalPicture(String storyLocalPicture) {
        this.storyLocalPicture = storyLocalPicture;
    }

    public String getStoryLocalRecording() {
        return storyLocalRecording;
    }

    public void setStoryLocalRecording(String storyLocalRecording) {
        this.storyLocalRecording = storyLocalRecording;
    }

    public long getStoryDownloadTime() {
        return storyDownloadTime;
    }

    public void setStoryDownloadTime(long storyDownloadTime) {
        this.storyDownloadTime = storyDownloadTime;
    }

    public long getStoryDownloadedTime() {
        return storyDownloadedTime;
    }

    public void setStoryDownloadedTime(long storyDownloadedTime) {
        this.storyDownloadedTime = storyDownloadedTime;
    }

    public long getStoryFileSize() {
        return storyFileSize;
    }

    public void setStoryFileSize(long storyFileSize) {
        this.storyFileSize = storyFileSize;
    }

    public long getStoryDownloadedSize() {
        return storyDownloadedSize;
    }

    public void setStoryDownloadedSize(long storyDownloadedSize) {
        this.storyDownloadedSize = storyDownloadedSize;
    }

    public int getStorySQLId() {
        return storySQLId;
    }

    public void setStorySQLId(int storySQLId) {
        this.storySQLId = storySQLId;
    }

    public long getStoryDurationTime() {
        return storyDurationTime;
    }

    /**
     * The parameter is named duration, but the value goes into storyDurationTime, not into the
     * String StoryDuration that setStoryDuration writes.
     */
    public void setStoryDurationTime(long duration) {
        this.storyDurationTime = duration;
    }

    public int getStoryPosition() {
        return storyPosition;
    }

    public void setStoryPosition(int storyPosition) {
        this.storyPosition = storyPosition;
    }

    public String getStoryPlayerList() {
        return storyPlayerList;
    }

    public void setStoryPlayerList(String storyPlayerList) {
        this.storyPlayerList = storyPlayerList;
    }

    public int getPlayerFlag() {
        return playerFlag;
    }

    public void setPlayerFlag(int playerFlag) {
        this.playerFlag = playerFlag;
    }

    public String getLiked() {
        return liked;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getListened() {
        return listened;
    }

    public void setListened(String listened) {
        this.listened = listened;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * This returns null until setStoryDuration is called, even if storyDurationTime already has a
     * value.
     */
    public String getStoryDuration() {
        return this.StoryDuration;
    }

    public void setStoryDuration(String Duration) {
        this.StoryDuration = Duration;
    }

    public long getStoryListOrder() {
        return storyListOrder;
    }

    public void setStoryListOrder(long storyListOrder) {
        this.storyListOrder = storyListOrder;
    }

    public long getStoryTime() {
        return storyTime;
    }

    public void setStoryTime(long storyTime) {
        this.storyTime = storyTime;
    }

    public String getStoryFavoriteState() {
        return storyFavoriteState;
    }

    public void setStoryFavoriteState(String storyFavoriteState) {
        this.storyFavoriteState = storyFavoriteState;
    }

    public String getStoryRecommendedState() {
        return storyRecommendedState;
    }

    public void setStoryRecommendedState(String storyRecommendedState) {
        this.storyRecommendedState = storyRecommendedState;
    }

    public String getStoryDownloadState() {
        return storyDownloadState;
    }

    public void setStoryDownloadState(String storyDownloadState) {
        this.storyDownloadState = storyDownloadState;
    }

    public String getStoryProductRandomID() {
        return storyProductRandomID;
    }

    public void setStoryProductRandomID(String storyProductRandomID) {
        this.storyProductRandomID = storyProductRandomID;
    }

    public long getStoryFavoriteTime() {
        return storyFavoriteTime;
    }

    public void setStoryFavoriteTime(long storyFavoriteTime) {
        this.storyFavoriteTime = storyFavoriteTime;
    }

    public String getStoryLikedState() {
        return storyLikedState;
    }

    /**
     * The parameter is named storyCollectState, but the value is stored in storyLikedState and
     * read back by getStoryLikedState.
     */
    public void setStoryLikedState(String storyCollectState) {
        this.storyLikedState = storyCollectState;
    }

    public int getStoryNid() {
        return storyNid;
    }

    /**
     * This takes an int, so a nid held as text, such as sourceStoryNid, must be parsed by the
     * caller before it can be stored here.
     */
    public void setStoryNid(int story_nid) {
        this.storyNid = story_nid;
    }

    public String getStoryProductID() {
        return storyProductID;
    }

    public void setStoryProductID(String storyProductID) {
        this.storyProductID = storyProductID;
    }

    public String getStoryRandomID() {
        return storyRandomID;
    }

    public void setStoryRandomID(String storyRandomID) {
        this.storyRandomID = storyRandomID;
    }

    /**
     * The text is built by concatenating the fields directly, not by calling the getters. A null
     * string therefore prints as null, storyAddedReason included, even though its getter would
     * give "".
     */
    @Override
    public String toString() {
        return "StoryInformation{" +
                "liked='" + liked + '\'' +
                ", listened='" + listened + '\'' +
                ", publishTime='" + publishTime + '\'' +
                ", StoryDuration='" + StoryDuration + '\'' +
                ", storyDurationTime=" + storyDurationTime +
                ", storySQLId=" + storySQLId +
                ", storyName='" + storyName + '\'' +
                ", storyId='" + storyId + '\'' +
                ", storyUrl='" + storyUrl + '\'' +
                ", storyPictureUrl='" + storyPictureUrl + '\'' +
                ", storyRecordingUrl='" + storyRecordingUrl + '\'' +
                ", storyIntrodution='" + storyIntrodution + '\'' +
                ", storyType='" + storyType + '\'' +
                ", storyTage='" + storyTage + '\'' +
                ", storyLenth=" + storyLenth +
                ", storyAddedReason='" + storyAddedReason + '\'' +
                ", storyRecommendedReason='" + storyRecommendedReason + '\'' +
                ", storyRecommendedTime=" + storyRecommendedTime +
                ", storyPlanScenarios='" + storyPlanScenarios + '\'' +
                ", storyPlanTime=" + storyPlanTime +
                ", storyPlayTime=" + storyPlayTime +
                ", storyPlayedTime=" + storyPlayedTime +
                ", storyState='" + storyState + '\'' +
                ", storyLocalPicture='" + storyLocalPicture + '\'' +
                ", storyLocalRecording='" + storyLocalRecording + '\'' +
                ", storyDownloadTime=" + storyDownloadTime +
                ", storyDownloadedTime=" + storyDownloadedTime +
                ", storyFileSize=" + storyFileSize +
                ", storyDownloadedSize=" + storyDownloadedSize +
                ", storyPosition=" + storyPosition +
                ", storyPlayerList='" + storyPlayerList + '\'' +
                ", playerFlag=" + playerFlag +
                ", storyListOrder=" + storyListOrder +
                ", storyTime=" + storyTime +
                ", storyFavoriteState='" + storyFavoriteState + '\'' +
                ", storyRecommendedState='" + storyRecommendedState + '\'' +
                ", storyDownloadState='" + storyDownloadState + '\'' +
                ", storyProductID=" + storyProductID +
                ", storyRandomID=" + storyRandomID +
                ", storyFavoriteTime=" + storyFavoriteTime +
                ", storyLikedState='" + storyLikedState + '\'' +
                ", storyNid=" + storyNid +
                "', sentenceFile=" + sentenceFile +
                '}';
    }
}
