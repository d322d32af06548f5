/*
 * Declares the record screen's state transitions: each button handler takes the current state as
 * an int and returns the next one. Completion also receives the text entries.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.entity.TextReadEntity;

import java.util.ArrayList;

public interface IRecordStateMode {
    int listenAll(int currentState);

    int listen(int currentState);

    int centerBtn(int currentState);

    int nextSentence(int currentState);

    int completed(int currentState,ArrayList<TextReadEntity> mTextRead);

    int stopThisSentenceRecord(int currentState);

    int afterSentence(int currentState);
    int allRerecord();

    void releaseMySelf();

    void releaseAll();
}
