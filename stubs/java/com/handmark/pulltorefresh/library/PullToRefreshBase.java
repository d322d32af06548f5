// Stand-in for the pull-to-refresh library's base layout: holds the refreshable view and calls the OnRefreshListener when a subclass sees a pull, once until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /**
     * This stub has only two modes, where the library also has PULL_FROM_START, BOTH and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        DISABLED,
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    /**
     * Starts as DISABLED, unlike the library, whose default is PULL_FROM_START.
     */
    private Mode mode = Mode.DISABLED;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
    }

    protected final void callRefresh() {
        if (onRefreshListener != null && !refreshing) {
            refreshing = true;
            onRefreshListener.onRefresh(this);
        }
    }
}
