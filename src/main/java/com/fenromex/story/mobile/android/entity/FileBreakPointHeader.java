/*
 * Serializable model of a local breakpoint file header: an identification byte array, version, key
 * and signature sizes with their byte arrays, breakpoint count, recommended breakpoint, update
 * time and a 220-byte zeroed reserve. The field comments give the byte width of each entry, but
 * nothing here reads or writes bytes itself. The two array getters below depend on how the size
 * fields are set.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 本地断点文件头
 */
public class FileBreakPointHeader implements Serializable {

    /**
     * The recommended point comes first and the total count second, the reverse of the field
     * order. Swapping the arguments silently stores each value in the other field.
     */
    public FileBreakPointHeader(int point_recommed, int point_total_count) {
        pointRecommed = point_recommed;
        pointTotalCount = point_total_count;
    }

    public FileBreakPointHeader() { }

    /**
     * 文件标识,8个字节
     */
    private byte[] fileIndentification = { 122,122,99,102,49,50,50,57 };

    /**
     * 文件版本,4个字节,默认为0
     */
    private int version = 0 ;

    /**
     * 密钥长度,4个字节,默认为0
     */
    private int secretKeySize = 0  ;

    /**
     * 密钥值
     */
    private byte[] secretKey ;

    /**
     * 源文件签名长度,4个字节,默认0
     */
    private int signatrueSize = 0 ;

    /**
     * 源文件签名
     */
    private byte[] singatrue ;

    /**
     * 断点数量,4个字节
     */
    private int pointTotalCount = 0;

    /**
     * 推荐断点,4个字节
     */
    private int pointRecommed = 0 ;

    /**
     * 缓存更新时间
     */
    private long updataTime ;

    /**
     * 空余空间
     */
    private byte[] space = new byte[220];

    public byte[] getFileIndentification() {
        return fileIndentification;
    }

    /**
     * Replaces the per-instance 8-byte default by reference, with no length check.
     */
    public void setFileIndentification(byte[] fileIndentification) {
        this.fileIndentification = fileIndentification;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSecretKeySize() {
        return secretKeySize;
    }

    public void setSecretKeySize(int secretKeySize) {
        this.secretKeySize = secretKeySize;
    }

    public byte[] getSecretKey() {
        // A null key is replaced by an empty array and kept, so this getter never returns null.
        // secretKeySize is not consulted here and is not kept in step with the array.
        if(secretKey == null){
            secretKey = new byte[0];
        }
        return secretKey;
    }

    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    public int getSignatrueSize() {
        return signatrueSize;
    }

    public void setSignatrueSize(int signatrueSize) {
        this.signatrueSize = signatrueSize;
    }

    public byte[] getSingatrue() {
        // Whenever signatrueSize is 0, the stored signature is replaced by an empty array, which
        // discards any bytes given to setSingatrue. Set the size to a nonzero value before reading
        // a signature back. With a nonzero size and no signature set, this returns null.
        if(getSignatrueSize() == 0){
            singatrue = new byte[0];
        }
        return singatrue;
    }

    public void setSingatrue(byte[] singatrue) {
        this.singatrue = singatrue;
    }

    public int getPointTotalCount() {
        return pointTotalCount;
    }

    public void setPointTotalCount(int pointTotalCount) {
        this.pointTotalCount = pointTotalCount;
    }

    public int getPointRecommed() {
        return pointRecommed;
    }

    public void setPointRecommed(int pointRecommed) {
        this.pointRecommed = pointRecommed;
    }

    public long getUpdataTime() {
        return updataTime;
    }

    public void setUpdataTime(long updataTime) {
        this.updataTime = updataTime;
    }

    public byte[] getSpace() {
        return space;
    }

    public void setSpace(byte[] space) {
        this.space = space;
    }
}
