/*
 * Carries one set of search criteria, all held as Strings, and is Serializable so it can be passed
 * between components.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 搜索条件：标题、简介、标签、类型和页码
 */
public class SearchEntity implements Serializable {
    private String title;
    private String intro;
    private String tag;
    private String type;
    /**
     * The constructor sets all five values. page has a getter but no setter, so it stays fixed
     * once the object is built. page is a String, so code that needs a number must parse it.
     */
    private String page;

    public SearchEntity(String title, String intro, String tag, String type, String page) {
        this.title = title;
        this.intro = intro;
        this.tag = tag;
        this.type = type;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getPage() {
        return page;
    }

}
