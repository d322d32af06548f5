/*
 * Bridges ItemTouchHelper gestures on list rows to an adapter. The helper asks getMovementFlags
 * which gestures a row allows, then reports moves, swipes, selection and release here. Each is
 * forwarded to the ItemTouchAdapter with adapter positions, and the adapter changes its data.
 */
package com.fenromex.story.mobile.android.dao;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Play list rows: a long press drags a row up or down to reorder, a sideways swipe removes it. The
 * work on the data is done by the adapter (ItemTouchAdapter).
 */
public class MyItemTouchCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchAdapter {
        void onMove(int fromPosition, int toPosition);

        void onSwiped(int position);

        void clearView();

        /**
         * Called when a drag or swipe starts. Its int result is not used by this callback.
         */
        int onSelectedChanged(int position);
    }

    private final ItemTouchAdapter mAdapter;

    public MyItemTouchCallback(ItemTouchAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every row gets the same flags: vertical drag and horizontal swipe in both directions.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A position is -1 (NO_POSITION) while a row is being removed or rebound. Returning false
        // tells the helper the move did not happen.
        if (from < 0 || to < 0) {
            return false;
        }
        mAdapter.onMove(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A row already gone from the adapter is not passed on.
        if (position >= 0) {
            mAdapter.onSwiped(position);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Forwards only the start of a drag or swipe. On release the state is IDLE with a null
        // holder, and the end is handled in clearView.
        if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            mAdapter.onSelectedChanged(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the helper has reset the row view, once per finished drag or swipe.
        mAdapter.clearView();
    }
}
