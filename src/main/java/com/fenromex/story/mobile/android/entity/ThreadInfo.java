/*
 * Mirrors one thread_info row: ThreadDaoImp.insertThread writes id into thread_id, and url, start,
 * end, finished and state into their own columns.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 下载线程信息，对应 thread_info 表
 */
public class ThreadInfo {
    private int id;
    private String url;
    private int start;
    private int end;
    /**
     * finished is the only field that ThreadDaoImp.updateThread rewrites; like start and end, it
     * is an int.
     */
    private int finished;
    private String state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
