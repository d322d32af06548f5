/*
 * An ItemTouchHelper callback that allows only vertical drags and no swipe directions. A move only
 * notifies the wrapped adapter, so the two rows change places on screen; the adapter's data is not
 * reordered here. Returning true lets the helper carry on with the drag.
 */
package com.fenromex.story.mobile.android.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag (up/down) to move an item; the adapter is told of the move. Swipes are not taken.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final RecyclerView.Adapter mAdapter;

    public SimpleItemTouchHelperCallback(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        mAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe flags are 0, so this only redraws the item at its position.
        mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
    }
}
