/*
 * Holds the recording state machine's state while one sentence plays back. Sentence navigation,
 * listen and both release calls pass through to the ImRecordStateMode object. The center button,
 * completed, allRerecord, listenAll and stopThisSentenceRecord only show a toast saying a
 * recording is playing and return a fixed code without reaching the recorder.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.CustomToast;

import java.util.ArrayList;

/**
 * <p>描述：录制状态机监听某一句状态
 */
public class RecordListen implements IRecordStateMode {
    private Context mContext;
    private ImRecordStateMode mImRecordStateMode;
    private Handler mHandler;

    public RecordListen(Context context, String storyName, String filePath, Handler handler, int type) {
        mContext = context;
        mImRecordStateMode = ImRecordStateMode.getInstance(context, storyName, filePath, handler, type);
        // A Handler on the main looper lets toast() be called from any thread, while the toast
        // itself is shown on the UI thread; the 0 ms delay only queues it.
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void releaseMySelf() {
        mImRecordStateMode.releaseMySelf();
    }

    /**
     * Returns 0 here, whereas the other blocked actions return 4.
     */
    @Override
    public int centerBtn(int id) {
        toast();
        return 0;
    }

    private void toast() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomToast.showToast(mContext, "录音播放中");
            }
        }, 0);
    }

    @Override
    public int nextSentence(int id) {
        return mImRecordStateMode.nextSentence(id);
    }

    @Override
    public int afterSentence(int id) {
        return mImRecordStateMode.afterSentence(id);
    }

    /**
     * Both arguments are ignored while a sentence is playing.
     */
    @Override
    public int completed(int id, ArrayList<TextReadEntity> mTextReadEntities) {
        toast();
        return 4;
    }

    @Override
    public int allRerecord() {
        toast();
        return 4;
    }

    @Override
    public int listen(int id) {
        return mImRecordStateMode.listen(id);
    }

    @Override
    public int listenAll(int id) {
        toast();
        return 4;
    }


    @Override
    public int stopThisSentenceRecord(int id) {
        toast();
        return 4;
    }

    @Override
    public void releaseAll() {
        mImRecordStateMode.releaseAll();
    }
}
