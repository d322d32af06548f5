/*
 * Holds one task definition as a mutable bean: an int nid, a name, an intro, a picture string, and
 * int action and type codes.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 任务定义，对应 taskinfo 表
 */
public class TaskJson {
    private int nid;
    private String name;
    private String intro;
    /**
     * action and type are bare ints with no constants here to give them meaning; both read 0 until
     * set.
     */
    private int action;
    private String pic;
    private int type;

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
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

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
