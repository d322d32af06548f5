/*
 * Serializable holder for one child's profile data: an id, sex, birth value, school year, device
 * string and three archive fields (state, rid, nid). Each is read and written through a plain
 * getter and setter pair, with no checks and no derived values.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * baby 信息实体类
 */
public class BabyInformation implements Serializable {

    /**
     * Primitive fields such as this id start at 0 until a setter runs, and the String fields start
     * at null. A caller therefore cannot tell an unset number from a stored 0.
     */
    private  int id;
    /**
     * 性别
     */
    private String sex ;
    /**
     * 出生日期
     */
    private long brith ;
    /**
     * 当前学年
     */
    private int schoolYear ;
    /**
     * 设备号
     */
    private String device;


    /**
     * 档案状态
     */
    private int sprofileState;

    /**
     * 档案rid
     */
    private String sprofileRid;
    /**
     * 档案nid
     */
    private int sprofileNid;

    /**
     * The archive state is a bare int, and no range or set of allowed values is enforced here.
     */
    public int getSprofileState() {
        return sprofileState;
    }

    public void setSprofileState(int sprofileState) {
        this.sprofileState = sprofileState;
    }

    public String getSprofileRid() {
        return sprofileRid;
    }

    public void setSprofileRid(String sprofileRid) {
        this.sprofileRid = sprofileRid;
    }

    public int getSprofileNid() {
        return sprofileNid;
    }

    public void setSprofileNid(int sprofileNid) {
        this.sprofileNid = sprofileNid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public long getBrith() {
        return brith;
    }

    /**
     * The birth value is kept as a long with no unit or range check, and it is 0 until set.
     */
    public void setBrith(long brith) {
        this.brith = brith;
    }

    public int getSchoolYear() {
        return schoolYear;
    }

    public void setSchoolYear(int schoolYear) {
        this.schoolYear = schoolYear;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

}
