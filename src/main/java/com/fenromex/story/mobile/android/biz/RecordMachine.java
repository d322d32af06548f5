/*
 * Drives recording one sentence at a time as a state machine with six int states. One handler
 * object per state is built up front, and nowState points at the current one. Each public action
 * forwards to nowState with the sentence index or total, stores the returned code in state, then
 * calls changeState to point nowState at the matching object. The machine owns count and total,
 * updates them around the forwarded call, and shows the navigation toasts.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.os.Handler;

import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

/**
 * 录音业务逻辑
 */
public class RecordMachine {

    /**
     * 空闲状态
     */
    public static final int IDLE = 0;
    /**
     * 录音中状态
     */
    public static final int RECORDING = 1;
    /**
     * 暂停录音状态
     */
    public static final int PAUSE = 2;
    /**
     * 完成状态
     */
    public static final int FINISH = 3;
    /**
     * 试听
     */
    public static final int LISTEN = 4;
    /**
     * 全部试听
     */
    public static final int LISTEN_ALL = 5;

    /**
     * Holds one of the six constants above; it is kept in step with nowState only through
     * changeState.
     */
    private int state = IDLE;

    /**
     * Zero-based index of the current sentence, passed to the state objects; before() keeps it
     * from going below 0.
     */
    private int count = 0;

    /**
     * Number of sentences reached so far; listenAll and completed pass it instead of count.
     */
    private int total = 0;


    RecordIdleState mIdleState;
    RecordingState mRecordingState;
    RecordPauseState mPauseState;
    RecordFinishState mFinishState;
    RecordListen mRecordListen;
    RecordListenAll mRecordListenAll;

    private IRecordStateMode nowState;

    private String storyName;
    private String filePath;
    private Context mContext;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getStoryName() {
        return storyName;
    }

    public void setStoryName(String storyName) {
        this.storyName = storyName;
    }



    public int getState() {
        return state;
    }

    /**
     * Unlike setCount and setTotal, this also switches nowState to match the new code.
     */
    public void setState(int state) {
        this.state = state;
        LogUtil.e("setState" + state);
        changeState();
    }

    /**
     * An unknown code hits the empty default, so nowState keeps the previous object while state
     * holds the unknown value.
     */
    private IRecordStateMode changeState() {
        switch (state) {
            case IDLE:
                nowState = mIdleState;
                break;
            case RECORDING:
                nowState = mRecordingState;
                break;
            case PAUSE:
                nowState = mPauseState;
                break;
            case FINISH:
                nowState = mFinishState;
                break;
            case LISTEN:
                nowState = mRecordListen;
                break;
            case LISTEN_ALL:
                nowState = mRecordListenAll;
                break;
            default:

                break;
        }

        return nowState;
    }


    public IRecordStateMode getNowState() {
        return nowState;
    }

    /**
     * Does not update state, so getState can disagree with nowState until the next action runs
     * changeState.
     */
    public void setNowState(IRecordStateMode nowState) {
        this.nowState = nowState;
    }


    /**
     * All six state objects get the same arguments; nowState starts as idle, matching the initial
     * state of IDLE.
     */
    public RecordMachine(Context context, String storyName, String filePath, Handler handler, int channelId) {
        mIdleState = new RecordIdleState(context, storyName, filePath, handler, channelId);
        mRecordingState = new RecordingState(context, storyName, filePath, handler, channelId);
        mPauseState = new RecordPauseState(context, storyName, filePath, handler, channelId);
        mFinishState = new RecordFinishState(context, storyName, filePath, handler, channelId);
        mRecordListen = new RecordListen(context, storyName, filePath, handler, channelId);
        mRecordListenAll = new RecordListenAll(context, storyName, filePath, handler, channelId);
        nowState = mIdleState;
        mContext = context;
        this.filePath = filePath;
        this.storyName = storyName;
    }

    /**
     * Raising total to at least 1 makes the first sentence count for listenAll and completed once
     * recording has been started.
     */
    public int centerBtn() {
        state = nowState.centerBtn(count);
        if (total < 1) {
            total = 1;
        }
        changeState();
        return state;
    }

    public void nextSentence(boolean isToast) {
        LogUtil.e("机器--下一句");
        if (nowState == mRecordListen) {
            next(isToast);
        } else {
            next(isToast);
        }
    }


    /**
     * count is raised before the state object is called, so it receives the new index. total
     * follows count + 1; for example, moving from count 0 to 1 with total 0 gives 0 <= 2, so total
     * becomes 2.
     */
    private void next(boolean isToast) {
        count++;
        if (total <= (count + 1)) {
            total = count + 1;
        }
        LogUtil.e("count:" + count);
        state = nowState.nextSentence(count);
        changeState();
        LogUtil.e("state--" + state);
        if (isToast) {
            CustomToast.showToast(mContext, "下一句");
        }
    }

    public boolean afterSentence(boolean isToast) {
        LogUtil.e("机器--上一句");
        if (nowState == mRecordListen) {
            return before(isToast);
        }
        return before(isToast);
    }

    /**
     * Returns false at the first sentence without calling the state object or showing a toast, so
     * callers can tell that nothing moved.
     */
    private boolean before(boolean isToast) {
        if(count <= 0){
            return false;
        }
        count--;
        state = nowState.afterSentence(count);
        LogUtil.e("count:" + count);
        changeState();
        LogUtil.e("state--" + state);
        if (isToast) {
            CustomToast.showToast(mContext, "上一句");
        }
        return true;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int listen() {
        LogUtil.e("机器--试听");
        state = nowState.listen(count);
        changeState();
        LogUtil.e("state--" + state);
        LogUtil.e("试听:" + count);
        return state;
    }

    /**
     * Passes total, not count, so playback covers every sentence reached, not just the current
     * one.
     */
    public int  listenAll() {
        LogUtil.e("机器--试听全部");
        state = nowState.listenAll(total);
        changeState();
        LogUtil.e("state--" + state);
        LogUtil.e("试听全部:" + total);
        return state;
    }

    public int completed(ArrayList<TextReadEntity> recordList) {
        LogUtil.e("机器--全部完成");
        state = nowState.completed(total, recordList);
        changeState();
        LogUtil.e("state--" + state);
        return state;
    }

    /**
     * Counters are reset after the state object has run, so the next recording starts again from
     * sentence 0 with total 0.
     */
    public int allRerecord() {
        LogUtil.e("机器--全部重录");
        state = nowState.allRerecord();
        total = 0;
        count = 0;
        changeState();
        LogUtil.e("state--" + state);
        return state;
    }

    /**
     * The state object receives the machine's own field this.count; the argument is not used.
     */
    public int stopThisSentenceRecord(int count) {
        state = nowState.stopThisSentenceRecord(this.count);
        changeState();
        LogUtil.e("state--" + state);
        return state;
    }

    /**
     * Releases through the current state only; releaseImRecordStateMode below reaches all six.
     */
    public void release() {
        nowState.releaseAll();
    }

    /**
     * record machine 退出并销毁 录音
     */
    public void releaseImRecordStateMode() {
        mIdleState.releaseMySelf();
        mRecordingState.releaseMySelf();
        mPauseState.releaseMySelf();
        mFinishState.releaseMySelf();
        mRecordListen.releaseMySelf();
        mRecordListenAll.releaseMySelf();
    }

}
