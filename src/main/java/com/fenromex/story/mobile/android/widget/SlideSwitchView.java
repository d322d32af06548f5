/*
 * Custom-drawn two-state switch: mChecked chooses the track colour and the thumb side in onDraw,
 * and a redraw is requested only when the state actually changes. Clicks go through performClick,
 * which flips the state and then reports it. setChecked alone never calls the listener, so code
 * can restore a saved state without triggering it.
 */
package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb (left and grey when off, right and
 * green when on). A click toggles it and tells the listener; setChecked changes it silently.
 */
public class SlideSwitchView extends View {

    public interface OnSwitchChangedListener {
        void onSwitchChange(SlideSwitchView switchView, boolean isChecked);
    }

    private static final int COLOR_ON = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int COLOR_OFF = Color.rgb(0xcc, 0xcc, 0xcc);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mChecked;
    private OnSwitchChangedListener mListener;

    public SlideSwitchView(Context context) {
        this(context, null);
    }

    public SlideSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so that a tap reaches performClick.
        setClickable(true);
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the same value does nothing, not even a redraw.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    public void setOnChangeListener(OnSwitchChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state is flipped before the listener runs, so isChecked is the new value.
        setChecked(!mChecked);
        if (mListener != null) {
            mListener.onSwitchChange(this, mChecked);
        }
        // super still runs any OnClickListener set on the view.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50x28 dp, e.g. 150x84 px at density 3; resolveSize gives way to an exact size
        // or a smaller limit from the parent.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = h / 2;
        mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The thumb radius is 0.4 of the height: at 84 px high the track radius is 42 and the
        // thumb radius is 33.6, leaving an 8.4 px ring of track colour.
        float inset = h / 10;
        mPaint.setColor(Color.WHITE);
        // The thumb centre sits one track radius in from the left or right end.
        float cx = mChecked ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, mPaint);
    }
}
