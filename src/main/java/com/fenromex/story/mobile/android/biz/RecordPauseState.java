/*
 * Handles user actions while a sentence's recording is paused. The centre button resumes recording
 * through ImRecordStateMode.startRecord and returns that call's result as the next state. Next,
 * previous, complete, listen and listen-all first call stopRecord for the current index, then
 * forward the action. Re-record-all, stop-sentence and release go straight through. Every result
 * comes from the ImRecordStateMode returned by getInstance.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class RecordPauseState implements IRecordStateMode {
    private ImRecordStateMode mImRecordStateMode;

    public RecordPauseState(Context context, String mStoryName, String localPath, Handler handler, int channelId) {
        mImRecordStateMode = ImRecordStateMode.getInstance(context, mStoryName, localPath, handler, channelId);
    }

    /**
     * centerBtn is told the index first; the code returned by startRecord becomes the machine's
     * new state.
     */
    @Override
    public int centerBtn(int count) {
        mImRecordStateMode.centerBtn(count);
        return mImRecordStateMode.startRecord();
    }

    @Override
    public void releaseMySelf() {
        mImRecordStateMode.releaseMySelf();
    }

    /**
     * Stopping first ends the paused sentence's recording before the index moves on.
     */
    @Override
    public int nextSentence(int count) {
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.nextSentence(count);
    }

    @Override
    public int afterSentence(int count) {
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.afterSentence(count);
    }

    @Override
    public int completed(int count, ArrayList<TextReadEntity> recordList) {
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.completed(count, recordList);
    }

    @Override
    public int allRerecord() {
        return mImRecordStateMode.allRerecord();
    }

    @Override
    public int listen(int count) {
        mImRecordStateMode.stopRecord(count);
        // Logs the index being auditioned.
        LogUtil.e("试听：count   ---   " + count);
        return mImRecordStateMode.listen(count);
    }

    @Override
    public int listenAll(int count) {
        mImRecordStateMode.stopRecord(count);
        return mImRecordStateMode.listenAll(count);
    }

    @Override
    public int stopThisSentenceRecord(int count) {
        return mImRecordStateMode.stopThisSentenceRecord(count);
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
    }
}
