// Stand-in for the picker library's wheel view: draws the current string with its neighbours and moves through the list as the user drags.
package com.example.liangmutian.mypicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<String>();
    private int currentItem;
    private boolean cyclic;
    private int visibleItems = 5;
    private int widthMultiple = 1;
    private int textColor = Color.BLACK;
    private float dragOffset;
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setArrayList(ArrayList<String> list) {
        items = new ArrayList<String>(list);
        currentItem = clamp(currentItem);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /** Sets the width as a multiple of the widest string. */
    public void setwidthMultiple(int multiple) {
        widthMultiple = Math.max(1, multiple);
        requestLayout();
    }

    /** Sets how many items show at once (odd counts keep the current one in the middle). */
    public void setItem(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        currentItem = clamp(index);
        invalidate();
    }

    public void updateAll() {
        requestLayout();
        invalidate();
    }

    private float itemHeight() {
        return paint.getTextSize() * 1.8f;
    }

    private int clamp(int index) {
        int n = items.size();
        if (n == 0) {
            return 0;
        }
        return cyclic ? ((index % n) + n) % n : Math.max(0, Math.min(n - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String s : items) {
            widest = Math.max(widest, paint.measureText(s));
        }
        int w = (int) ((widest + paint.getTextSize()) * widthMultiple) + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight() * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        float ih = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float baseline = -(paint.descent() + paint.ascent()) / 2f;
        int half = visibleItems / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = currentItem + k;
            if (cyclic) {
                index = ((index % n) + n) % n;
            } else if (index < 0 || index >= n) {
                continue;
            }
            float y = centerY + k * ih + dragOffset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (ih * half));
            paint.setColor(textColor);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(items.get(index), x, y + baseline, paint);
        }
        paint.setAlpha(255);
        paint.setStrokeWidth(1);
        canvas.drawLine(0, centerY - ih / 2, getWidth(), centerY - ih / 2, paint);
        canvas.drawLine(0, centerY + ih / 2, getWidth(), centerY + ih / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                float ih = itemHeight();
                // Dragging down by one row shows the previous item, dragging up the next.
                while (dragOffset > ih / 2 && (cyclic || currentItem > 0)) {
                    currentItem = clamp(currentItem - 1);
                    dragOffset -= ih;
                }
                while (dragOffset < -ih / 2 && (cyclic || currentItem < items.size() - 1)) {
                    currentItem = clamp(currentItem + 1);
                    dragOffset += ih;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
