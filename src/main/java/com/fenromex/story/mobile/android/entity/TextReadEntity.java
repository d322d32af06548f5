/*
 * Holds one sentence of a follow-along text together with its number, start time, display minute
 * and second strings, and a file path.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 跟读文本中的一句：内容、开始时间(10毫秒为单位)及显示用的分秒
 */
public class TextReadEntity {
    /**
     * no is an Integer rather than an int, so it is null until setNo is called, and unboxing it
     * before then throws NullPointerException.
     */
    private Integer no;
    private String content;
    /**
     * time is not linked to minute and secend: setting one does not update the others, so callers
     * must keep all three consistent.
     */
    private int time;
    private String minute;
    private String secend;
    private String filePath;

    public Integer getNo() {
        return no;
    }

    public void setNo(Integer no) {
        this.no = no;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getSecend() {
        return secend;
    }

    public void setSecend(String secend) {
        this.secend = secend;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
