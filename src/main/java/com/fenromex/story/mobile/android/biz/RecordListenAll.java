/*
 * Handles user actions while every recorded sentence is being played back. The centre button,
 * complete, re-record-all, single listen and stop-sentence actions are all refused: each shows a
 * toast and returns LISTEN_ALL, so the machine stays in this state. Moving to the next or previous
 * sentence, listening to all, and both release calls are forwarded to the ImRecordStateMode
 * obtained from getInstance. That object returns the next state code, so it decides when playback
 * mode ends.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.CustomToast;

import java.util.ArrayList;

public class RecordListenAll implements IRecordStateMode {
    private Context mContext;

    private ImRecordStateMode mImRecordStateMode;
    private Handler mHandler;

    public RecordListenAll(Context mContext, String mStoryName, String localPath, Handler handler, int channelId) {
        this.mContext = mContext;
        mImRecordStateMode = ImRecordStateMode.getInstance(mContext, mStoryName, localPath, handler, channelId);
        // A separate handler on the main looper, so toasts run on the UI thread even when an
        // action is called from another thread; the handler passed in goes only to
        // ImRecordStateMode.
        mHandler = new Handler(mContext.getMainLooper());
    }

    @Override
    public void releaseMySelf() {
        mImRecordStateMode.releaseMySelf();
    }

    @Override
    public int centerBtn(int count) {
        toast();
        return RecordMachine.LISTEN_ALL;
    }

    @Override
    public int nextSentence(int count) {
        return mImRecordStateMode.nextSentence(count);
    }

    @Override
    public int afterSentence(int count) {
        return mImRecordStateMode.afterSentence(count);
    }

    @Override
    public int completed(int count, ArrayList<TextReadEntity> recordList) {
        toast();
        return RecordMachine.LISTEN_ALL;
    }

    @Override
    public int allRerecord() {
        toast();
        return RecordMachine.LISTEN_ALL;
    }

    @Override
    public int listen(int count) {
        toast();
        return RecordMachine.LISTEN_ALL;
    }

    @Override
    public int listenAll(int count) {
        return mImRecordStateMode.listenAll(count);
    }

    @Override
    public int stopThisSentenceRecord(int count) {
        toast();
        return RecordMachine.LISTEN_ALL;
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
    }

    /**
     * Posting with zero delay queues the toast on the main thread instead of showing it directly
     * from the calling thread.
     */
    private void toast() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomToast.showToast(mContext, "录音播放中");
            }
        }, 0);
    }
}
