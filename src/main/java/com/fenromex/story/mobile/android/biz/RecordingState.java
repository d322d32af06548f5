/*
 * Handles user actions while a sentence is being recorded. The centre button pauses recording and
 * returns that call's result as the new state. Next, previous, complete, listen and listen-all
 * call pauseRecord and then stopRecord for the current index before forwarding the action.
 * Re-record-all and stop-sentence only pause first, and release goes straight through. All work is
 * done by the ImRecordStateMode returned by getInstance.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;

import java.util.ArrayList;

public class RecordingState implements IRecordStateMode {

    private ImRecordStateMode mImRecordStateMode;

    public RecordingState(Context context, String mStoryName, String localPath, Handler handler, int channelId) {
        mImRecordStateMode = ImRecordStateMode.getInstance(context, mStoryName, localPath, handler, channelId);
    }

    /**
     * The code returned by pauseRecord is what moves the machine into its next state.
     */
    @Override
    public int centerBtn(int count) {
        mImRecordStateMode.centerBtn(count);
        return mImRecordStateMode.pauseRecord();
    }

    @Override
    public void releaseMySelf() {
        mImRecordStateMode.releaseMySelf();
    }

    /**
     * Pauses without calling stopRecord, then lets ImRecordStateMode handle the stop and choose
     * the next state.
     */
    @Override
    public int stopThisSentenceRecord(int count) {
        mImRecordStateMode.pauseRecord();
        return mImRecordStateMode.stopThisSentenceRecord(count);
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
    }

    /**
     * Pause then stop, in that order, before the index changes, so the current sentence is closed
     * before recording moves on.
     */
    @Override
    public int nextSentence(int count) {
        mImRecordStateMode.pauseRecord();
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.nextSentence(count);

    }

    @Override
    public int afterSentence(int count) {
        mImRecordStateMode.pauseRecord();
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.afterSentence(count);

    }

    @Override
    public int completed(int count, ArrayList<TextReadEntity> recordList) {
        mImRecordStateMode.pauseRecord();
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.completed(count, recordList);
    }

    /**
     * Only pauses, without stopRecord, because ImRecordStateMode.allRerecord handles the restart.
     */
    @Override
    public int allRerecord() {
        mImRecordStateMode.pauseRecord();
        return mImRecordStateMode.allRerecord();
    }

    @Override
    public int listen(int count) {

        mImRecordStateMode.pauseRecord();
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.listen(count);
    }

    @Override
    public int listenAll(int count) {
        mImRecordStateMode.pauseRecord();
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.listenAll(count);
    }

}
