/*
 * Holds the recording state machine's finished state and forwards every action to the
 * ImRecordStateMode object returned by getInstance for the constructor's arguments.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;

import java.util.ArrayList;

/**
 * <p>描述：录制状态机完成状态
 */
public class RecordFinishState implements IRecordStateMode {
    private ImRecordStateMode mImRecordStateMode;

    public RecordFinishState(Context context, String storyName, String filePath, Handler handler, int type) {
        mImRecordStateMode = ImRecordStateMode.getInstance(context, storyName, filePath, handler, type);
    }

    /**
     * The result of centerBtn is discarded, and the caller receives what startRecord returns.
     */
    @Override
    public int centerBtn(int id) {
        mImRecordStateMode.centerBtn(id);
        return mImRecordStateMode.startRecord();
    }

    @Override
    public void releaseMySelf() {
        mImRecordStateMode.releaseMySelf();
    }


    @Override
    public int nextSentence(int id) {
        return mImRecordStateMode.nextSentence(id);
    }

    @Override
    public int afterSentence(int id) {
        return mImRecordStateMode.afterSentence(id);
    }

    @Override
    public int completed(int id, ArrayList<TextReadEntity> mTextReadEntities) {
        return mImRecordStateMode.completed(id, mTextReadEntities);
    }

    @Override
    public int allRerecord() {
        return mImRecordStateMode.allRerecord();
    }

    @Override
    public int listen(int id) {
        return mImRecordStateMode.listen(id);
    }

    @Override
    public int listenAll(int id) {
        return mImRecordStateMode.listenAll(id);
    }


    /**
     * Forwards to stopThisSentenceRecord, whereas the idle state sends this same action to
     * stopRecord.
     */
    @Override
    public int stopThisSentenceRecord(int id) {
        return mImRecordStateMode.stopThisSentenceRecord(id);
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
    }
}
