/*
 * Pairs a story nid with its title; nid is a String here, unlike the int nid in the other beans.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 分享的故事(统计用)
 */
public class SharedEntity {
    private String nid;
    private String title;

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
