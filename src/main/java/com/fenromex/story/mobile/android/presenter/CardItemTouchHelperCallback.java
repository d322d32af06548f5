package com.fenromex.story.mobile.android.presenter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.fenromex.story.mobile.android.adapter.TaskHorizontalAdapter;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.List;

/**
 * Swipe handling of the task card stack (CardLayoutManager; the top card is item 0). A right swipe
 * drops the top card, so the stack goes on with the next task; a left swipe rebuilds the stack from
 * the task before the selected one in the horizontal strip (the last one when the first is
 * selected). The listener gets the swiped item and the direction, and onSwipedClear once the stack
 * is empty.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {

    private final RecyclerView.Adapter adapter;
    private final List<T> dataList;
    private final TaskHorizontalAdapter horizontalAdapter;
    private OnSwipeListener<T> mListener;

    public CardItemTouchHelperCallback(RecyclerView.Adapter adapter, List<T> dataList, TaskHorizontalAdapter horizontalAdapter) {
        this.adapter = adapter;
        this.dataList = dataList;
        this.horizontalAdapter = horizontalAdapter;
    }

    public void setOnSwipedListener(OnSwipeListener<T> listener) {
        this.mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // only the top card moves
        int swipeFlags = viewHolder.getAdapterPosition() == 0 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // swipes are started by CardLayoutManager from the top card's touch listener
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        viewHolder.itemView.setOnTouchListener(null);
        int position = viewHolder.getAdapterPosition();
        if (position < 0 || position >= dataList.size()) {
            return;
        }
        T removed = dataList.remove(position);
        LogUtil.e("CardItemTouchHelperCallback_onSwiped:" + direction + ",left:" + dataList.size());
        if (direction == ItemTouchHelper.LEFT && horizontalAdapter != null && horizontalAdapter.getItemCount() > 0) {
            int previous = horizontalAdapter.getSelectPosition() - 1;
            if (previous < 0) {
                previous = horizontalAdapter.getItemCount() - 1;
            }
            dataList.clear();
            for (int i = previous; i < horizontalAdapter.getItemCount(); i++) {
                dataList.add((T) horizontalAdapter.getItem(i));
            }
        }
        adapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSwiped(viewHolder, removed, direction);
            if (dataList.isEmpty()) {
                mListener.onSwipedClear();
            }
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && mListener != null && recyclerView.getWidth() > 0) {
            float ratio = dX / (recyclerView.getWidth() * getSwipeThreshold(viewHolder));
            ratio = Math.max(-1f, Math.min(1f, ratio));
            mListener.onSwiping(viewHolder, ratio, dX < 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1f);
    }
}
