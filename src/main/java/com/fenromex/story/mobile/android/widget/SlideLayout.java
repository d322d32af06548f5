/*
 * Vertical container that holds one inflated content view and lets the user drag that view upward.
 * onInterceptTouchEvent leaves taps to the content's buttons and takes over the gesture only once
 * the finger has moved up past the touch slop. onTouchEvent then moves the content with
 * translationY. On release it either animates the content off the top and posts MSG_UNLOCK to the
 * handler, or animates it back. Until setLayout has run, the calls that look up views by id find
 * nothing, and the touch handling falls back to the default.
 */
package com.fenromex.story.mobile.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.LogUtil;

/**
 * Lock screen panel: holds the layout given to setLayout. Sliding the panel up by more than a third
 * of its height slides it off and sends message 1 (unlock) to the handler; a shorter slide springs
 * back.
 */
public class SlideLayout extends LinearLayout {

    /**
     * The what value of the message sent to the handler after a slide-off.
     */
    public static final int MSG_UNLOCK = 1;

    /**
     * The only child; it stays null until setLayout is called.
     */
    private View mContentView;
    private Handler mHandler;
    private final int mTouchSlop;
    /**
     * Y of the down event, shared by the intercept and touch paths, so the drag is measured from
     * where the finger first landed.
     */
    private float mDownY;

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayout(Context context, int layoutRes) {
        // Any earlier content is removed, so each call replaces the panel.
        removeAllViews();
        // Inflated against this view for its layout params but not attached, then added once at
        // match-parent size.
        mContentView = LayoutInflater.from(context).inflate(layoutRes, this, false);
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Works only for views inside the current content; an unknown id is ignored.
     */
    public void setButtonClickListener(int viewId, OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Shows the play or pause image on the play button for a MediaPlayerManager state. */
    public void changeView(int playerState) {
        View playBtn = findViewById(R.id.play_btn);
        if (playBtn == null) {
            return;
        }
        // Playing and preparing both show the pause image; every other state shows the play image.
        if (playerState == MediaPlayerManager.STATE_PLAYER || playerState == MediaPlayerManager.STATE_PREPARE) {
            playBtn.setBackgroundResource(R.drawable.btn_player_pau_activity);
        } else {
            playBtn.setBackgroundResource(R.drawable.btn_player_play_activity);
        }
    }

    /** Brings the panel back in place. */
    public void show() {
        if (mContentView != null) {
            mContentView.setVisibility(VISIBLE);
            // setListener(null) makes sure this return animation posts no unlock when it ends.
            mContentView.animate().translationY(0).setListener(null).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only an upward move (finger Y decreasing) beyond the slop is taken; downward or
                // small moves stay with the children.
                if (mDownY - ev.getY() > mTouchSlop) {
                    return true;
                }
                break;
        }
        // Otherwise false, so the child buttons keep receiving taps.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mContentView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event; returning true keeps the rest of the
                // gesture coming here.
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // min(0, ...) lets the content follow the finger upward but never below its
                // resting place.
                mContentView.setTranslationY(Math.min(0, event.getY() - mDownY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real lift past a third of the height unlocks, e.g. 400 px on a 1200 px
                // panel; a cancel always springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && -mContentView.getTranslationY() > getHeight() / 3f) {
                    // Animates the content fully off the top edge before unlocking.
                    mContentView.animate().translationY(-getHeight()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The animator keeps its listener across animations, so it is dropped
                            // once the unlock has fired.
                            mContentView.animate().setListener(null);
                            LogUtil.e("SlideLayout_unlock");
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(MSG_UNLOCK);
                            }
                        }
                    }).start();
                } else {
                    // Spring-back; the null listener keeps an earlier unlock listener from firing
                    // at the end of this animation.
                    mContentView.animate().translationY(0).setListener(null).start();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
