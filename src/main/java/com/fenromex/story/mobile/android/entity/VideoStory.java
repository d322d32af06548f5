/*
 * Holds a position, a text and a video fixed at construction, with no getters; toString is the
 * only output.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 一句文本与它的录像的绑定，toString 的结果追加写入故事的 txt 索引文件，
 * 以 "|position|N|" 开头，据此判断某一句是否已经写过
 */
public class VideoStory {
    private int position;
    private String text;
    private String video;

    public VideoStory(int position, String text, String video) {
        this.position = position;
        this.text = text;
        this.video = video;
    }

    @Override
    public String toString() {
        // For example, 3, "hi" and "a.mp4" give "|position|3|text|hi|video|a.mp4|".
        return "|position|" + position + "|text|" + text + "|video|" + video + "|";
    }
}
