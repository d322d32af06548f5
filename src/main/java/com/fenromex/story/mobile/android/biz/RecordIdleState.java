/*
 * Holds the recording state machine's idle state. Each action goes to the ImRecordStateMode object
 * from getInstance, and the center button also calls startRecord.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;

import java.util.ArrayList;

/**
 * <p>描述：录制状态机空闲状态
 */
public class RecordIdleState implements IRecordStateMode {
    private Context mContext;
    private ImRecordStateMode mImRecordStateMode;

    /**
     * Package-private, so only classes in this package can create the idle state.
     */
    RecordIdleState(Context context, String storyName, String filePath, Handler handler, int type) {
        mImRecordStateMode = ImRecordStateMode.getInstance(context, storyName, filePath, handler, type);
        mContext = context;
    }

    /**
     * The result of centerBtn is dropped, and the caller receives startRecord's return value.
     */
    @Override
    public int centerBtn(int id) {
        mImRecordStateMode.centerBtn(id);
        return mImRecordStateMode.startRecord();
    }

    /**
     * Sends this action to stopRecord, not to the stopThisSentenceRecord that the finished state
     * uses.
     */
    @Override
    public int stopThisSentenceRecord(int id) {
        return mImRecordStateMode.stopRecord(id);
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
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
        return mImRecordStateMode.listen( id);
    }

    @Override
    public int listenAll(int id) {
        return mImRecordStateMode.listenAll(id);
    }
}
