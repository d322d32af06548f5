/*
 * Serializable silence span between two sample positions, with a rate divisor that defaults to
 * 1764. From these it derives a time in seconds and the span length.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * mpThree文件mp3点载体
 */
public class MusicPauseDot implements Serializable {

    /**
     * 替代采样率
     */
    private int sampleRate = 1764 ;

    /**
     * 断点开始点位
     */
    private int startDot ;

    /**
     * 断点结束点位
     */
    private int endDot ;

    public MusicPauseDot(){

    }

    public MusicPauseDot(int startDot, int endDot) {
        this.startDot = startDot;
        this.endDot = endDot;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getStartDot() {
        return startDot;
    }

    public void setStartDot(int startDot) {
        this.startDot = startDot;
    }

    public int getEndDot() {
        return endDot;
    }

    public void setEndDot(int endDot) {
        this.endDot = endDot;
    }


    /*自定义方法*/

    /**
     * 换算出断点的 秒 值
     */
    public int getTime(){
        // The sum of start and end is divided by twice the rate, which gives the midpoint over the
        // rate, truncated. For example, start 1764 and end 5292 give 7056 / 3528 = 2. A rate of 0
        // throws ArithmeticException.
        return (startDot+endDot)/(this.getSampleRate()*2);
    }

    /**
     * 计算出静音长短
     */
    public int getCha(){
        // The result is negative when endDot is before startDot, since no ordering is enforced.
        return endDot - startDot;
    }
}
