/*
 * Holds one saved search keyword with its id, time, type and count as a mutable bean.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 搜索关键词，对应 searchkeyword 表
 */
public class SearchKeyWord {
    private int id;
    /**
     * searchTime is a long while id, type and count are ints; all of them read 0 until set.
     */
    private long searchTime;
    private String searchKeyWord;
    /**
     * No constants for searchType are defined in this class, so any int is accepted.
     */
    private int searchType;
    private int searchCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public String getSearchKeyWord() {
        return searchKeyWord;
    }

    public void setSearchKeyWord(String searchKeyWord) {
        this.searchKeyWord = searchKeyWord;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }

}
