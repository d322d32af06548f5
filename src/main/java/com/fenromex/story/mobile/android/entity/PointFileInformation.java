/*
 * Serializable description of an audio point file: a 90-byte name buffer, node and story ids,
 * source size, duration, sampling rate, channel count and a 74-byte identification space. These
 * are followed by a threshold, the non-silent segment count, sentence length, average volume and a
 * 52-byte algorithm space. Every member is a plain accessor with no validation or derived value.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 点文件信息描述体结构
 */
public class PointFileInformation implements Serializable {

    /**
     * 文件名称
     */
    private byte[] storyName = new byte[90] ;

    /**
     * 节点ID
     */
    private int nodeId = 0 ;

    /**
     * 故事ID
     */
    private int storyId = 0 ;

    /**
     * 源文件大小
     */
    private int fileSize = 0 ;

    /**
     * MP3时长
     */
    private int AudioTimeLengh = 0 ;

    /**
     * 采样率
     */
    private int samplingRate = 0 ;

    /**
     * 声道数
     */
    private int channelCount = 0 ;

    /**
     * 标识空间
     * 74字节
     */
    private byte[] identiSpace = new byte[74];


    /**
     * 阈值
     */
    private int threshold = 0 ;

    /**
     * 非静音段数量（断点数量=非静音段数）
     */
    private int noQuietZoneCount = 0 ;

    /**
     * 分段句子的时长（阈值T）
     */
    private int sentenceTimeLengh = 0;

    /**
     * 平均音量
     */
    private int averageVolume = 0 ;

    /**
     * 算法标识空间
     * 52字节
     */
    private byte[] algorithmSpace = new byte[52] ;


    public byte[] getAlgorithmSpace() {
        return algorithmSpace;
    }

    /**
     * Replaces the 52-byte default by reference with no length check, so the array length is
     * whatever the caller passes.
     */
    public void setAlgorithmSpace(byte[] algorithmSpace) {
        this.algorithmSpace = algorithmSpace;
    }

    /**
     * According to the field comment, this count of non-silent segments is also the breakpoint
     * count. Nothing here keeps it in step with any list of breakpoints.
     */
    public int getNoQuietZoneCount() {
        return noQuietZoneCount;
    }

    public void setNoQuietZoneCount(int noQuietZoneCount) {
        this.noQuietZoneCount = noQuietZoneCount;
    }

    public byte[] getStoryName() {
        return storyName;
    }

    /**
     * The name buffer defaults to a zeroed 90-byte array. Like the other byte-array setters, this
     * stores the caller's own array, so later writes to it show through this object and any length
     * is accepted.
     */
    public void setStoryName(byte[] storyName) {
        this.storyName = storyName;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getStoryId() {
        return storyId;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getAudioTimeLengh() {
        return AudioTimeLengh;
    }

    public void setAudioTimeLengh(int audioTimeLengh) {
        // The parameter name is lower-case, so the capitalized field is assigned without this.
        AudioTimeLengh = audioTimeLengh;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public byte[] getIdentiSpace() {
        return identiSpace;
    }

    /**
     * The 74-byte identification space follows the same rule: any length is accepted and stored by
     * reference.
     */
    public void setIdentiSpace(byte[] identiSpace) {
        this.identiSpace = identiSpace;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getSentenceTimeLengh() {
        return sentenceTimeLengh;
    }

    public void setSentenceTimeLengh(int sentenceTimeLengh) {
        this.sentenceTimeLengh = sentenceTimeLengh;
    }

    public int getAverageVolume() {
        return averageVolume;
    }

    public void setAverageVolume(int averageVolume) {
        this.averageVolume = averageVolume;
    }
}
