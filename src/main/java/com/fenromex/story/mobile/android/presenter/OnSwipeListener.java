/*
 * Generic callback interface for swipe events on RecyclerView rows, where T is the model of the
 * swiped row.
 */
package com.fenromex.story.mobile.android.presenter;

import android.support.v7.widget.RecyclerView;

public interface OnSwipeListener<T> {

    void onSwiped(RecyclerView.ViewHolder viewHolder, T model, int adapterPosition);

    void onSwiping(RecyclerView.ViewHolder viewHolder, float dX, int dy);

    void onSwipedClear();

}
