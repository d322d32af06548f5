/*
 * Keeps a cursor, nowCount, over a list of BreakPoint items and moves it between points. Callers
 * can flag or unflag points through their isArtificial value, where 1 is flagged and 0 is not. The
 * wait-point methods step the cursor by one and ignore their argument. The recommend-point methods
 * search from the given index for the nearest flagged point and move the cursor there. Flag
 * changes are made on the list passed to the constructor, so the caller's list shows them.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class ImControlPau implements IControlPau{
    ArrayList<BreakPoint> mBreakPoints;
    int nowCount =0;

    public ImControlPau(ArrayList<BreakPoint> mBreakPoints) {
        this.mBreakPoints = mBreakPoints;
    }

    public ArrayList<BreakPoint> getBreakPoints() {
        return mBreakPoints;
    }
    public void setNowCount(int nowCount){
        this.nowCount = nowCount;
    }
    public int getNowCount(){
        return nowCount;
    }

    @Override
    public ArrayList<BreakPoint> setRecommendPoint(int position) {
        if (mBreakPoints.get(position).getIsArtificial()==0){
            mBreakPoints.get(position).setIsArtificial(1);
            return mBreakPoints;
        }else {
            return null;
        }
    }

    @Override
    public ArrayList<BreakPoint> cancelRecommendPoint(int position) {
        if (mBreakPoints.get(position).getIsArtificial()==1){
            mBreakPoints.get(position).setIsArtificial(0);
            return mBreakPoints;
        }else {
            return null;
        }
    }

    @Override
    public int nextWaitPoint(int position) {
        // The cursor is clamped to the last index: with 5 points and nowCount at 4, the cursor
        // stays and 4 is returned.
        if (nowCount < mBreakPoints.size()-1){
            nowCount++;
            return nowCount;
        }else {
            return mBreakPoints.size()-1;
        }
    }

    @Override
    public int beforeWaitPoint(int position) {
        if (nowCount > 0){
            nowCount--;
            LogUtil.e("上一个待选点"+nowCount);
            return nowCount;
        }else {
            return 0;
        }
    }

    @Override
    public int beforeRecommendPoint(int position) {
        // Scans backward from the point before position. With flags at 1 and 3 and position 3, it
        // stops at 1. When no earlier point is flagged it returns -1 and leaves nowCount
        // unchanged.
        for (int i = position-1;i >= 0;i--){
            if (mBreakPoints.get(i).getIsArtificial()==1){
                nowCount = i;
                return nowCount;
            }
        }
        return -1;
    }

    @Override
    public int nextRecommendPoint(int position) {
        for (int i = position+1;i < mBreakPoints.size();i++){
            if (mBreakPoints.get(i).getIsArtificial()==1){
                nowCount = i;
                return nowCount;
            }
        }
        // With no flagged point ahead, the cursor jumps to the last point, for example index 4 of
        // 5.
        nowCount = mBreakPoints.size()-1;
        return nowCount;
    }
}
