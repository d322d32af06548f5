/*
 * Declares navigation over a list of break points: each method takes the current index and returns
 * either the updated list or a new index.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.entity.BreakPoint;

import java.util.ArrayList;

public interface IControlPau {
    ArrayList<BreakPoint> setRecommendPoint(int nowCount);
    ArrayList<BreakPoint> cancelRecommendPoint(int nowCount);

    int nextWaitPoint(int nowCount);

    int beforeWaitPoint(int nowCount);

    int beforeRecommendPoint(int nowCount);

    int nextRecommendPoint(int nowCount);
}
