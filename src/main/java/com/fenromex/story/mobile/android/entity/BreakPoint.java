/*
 * Serializable record of one breakpoint in an audio track: its order number, its time, the silence
 * length at that point and a manual-split flag. All four are ints with plain accessors.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

public class BreakPoint implements Serializable {

    /**
     * 断点序号
     */
    private int order = 0;

    /**
     * 断点时间
     */
    private int time = 0 ;

    /**
     * 断点处静音时长
     */
    private int pauseTime = 0 ;

    /**
     * 静音段是否为人工手动分断
     */
    private int isArtificial = 0 ;

    /**
     * This is the only constructor, so all four values must be given and the zero initializers
     * above are always overwritten. No argument is range-checked, so isArtificial may hold any
     * int, not only 0 or 1.
     */
    public BreakPoint(int order, int time, int pauseTime, int isArtificial) {
        this.order = order;
        this.time = time;
        this.pauseTime = pauseTime;
        this.isArtificial = isArtificial;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public int getIsArtificial() {
        return isArtificial;
    }

    public void setIsArtificial(int isArtificial) {
        this.isArtificial = isArtificial;
    }
}
