/*
 * Serializable pair of byte arrays, a format description and a 40-byte explanation. It also
 * carries byte constants named after length kinds and file types.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 文件格式描述
 * 文件的类型说明
 */
public class FileFormatDescribe implements Serializable {
    public static final byte DOUBLELENGH = 100 ;

    public static final byte INTLENGH = 105 ;

    public static final byte MP3 = 111 ;

    public static final byte MP4 = 112 ;

    public static final byte TXT = 113 ;

    private byte[] describe;

    private byte[] describeExplains;

    public FileFormatDescribe(){ }

    /**
     * Reads describe.length, so a null argument throws NullPointerException. The array is stored
     * as given, and describeExplains stays null until its getter fills it.
     */
    public FileFormatDescribe(byte[] describe) {
        if(describe.length < 0){ }
        this.describe = describe;
    }

    public FileFormatDescribe(byte[] describe, byte[] describeExplains) {
        if(describe.length >= 0 && describeExplains.length < 0){ }

        this.describe = describe;
        this.describeExplains = describeExplains;
    }

    public byte[] getDescribe() {
        if(null != describe && describe.length < 0){ }
        return describe;
    }

    public void setDescribe(byte[] describe) {
        if(describe.length < 0){ }
        this.describe = describe;
    }

    public byte[] getDescribeExplains() {
        // A null explanation, or one whose length is not exactly 40, is replaced by a new zeroed
        // 40-byte array and kept. For example, a 30-byte array passed to the setter comes back as
        // 40 zero bytes.
        if(null == describeExplains || describeExplains.length != 40){
            describeExplains = new byte[40];
        }
        return describeExplains;
    }

    public void setDescribeExplains(byte[] describeExplains) {
        if(describeExplains.length != 40){ }
        this.describeExplains = describeExplains;
    }
}
