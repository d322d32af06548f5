/*
 * Declares per-sentence recording controls, each acting on a sentence position, plus whole-text
 * clear and completion calls that take the sentence content.
 */
package com.fenromex.story.mobile.android.biz;

public interface IRecordManager {
    void playRecord(int position);
    void startRecord(int position);
    void playSentence(int position);

    void stopRecord(int position);

    int getNowSentence();

    void lastSentence(int position);

    void nextSentence(int position);

    void allClear(String sentenceConten);

    void releaseRecord(int position);

    void allCompleted(String sentenceConten);
}
