/*
 * Carries one match record as a mutable bean. Because it is Serializable, an instance can travel
 * through Java serialization, for example as an Intent extra. The int fields read 0 and the String
 * fields read null until set, and no setter checks or converts its value.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 比赛(征集)，对应 match 表
 */
public class MatchEntity implements Serializable {
    /**
     * id and nid are separate ints; this class stores both and never derives one from the other.
     */
    private int id;
    private int nid;
    /**
     * rid is a String while id, nid and uid are ints, so rid must be compared with equals, not ==.
     */
    private String rid;
    private String name;
    private String intro;
    private String detail;
    private String matchPic;
    private String host;
    private int uid;
    private String state;
    private String storyType;
    private String storyTag;
    private String code;
    /**
     * closing is the only long here, so it can hold values beyond the int range. It reads 0 until
     * set, and 0 cannot be told apart from unset.
     */
    private long closing;
    private String type;
    /**
     * join is kept as a String rather than a boolean, so any value supplied is stored unchanged.
     */
    private String join;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getMatchPic() {
        return matchPic;
    }

    public void setMatchPic(String matchPic) {
        this.matchPic = matchPic;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStoryType() {
        return storyType;
    }

    public void setStoryType(String storyType) {
        this.storyType = storyType;
    }

    public String getStoryTag() {
        return storyTag;
    }

    public void setStoryTag(String storyTag) {
        this.storyTag = storyTag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getClosing() {
        return closing;
    }

    public void setClosing(long closing) {
        this.closing = closing;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJoin() {
        return join;
    }

    public void setJoin(String join) {
        this.join = join;
    }

}
