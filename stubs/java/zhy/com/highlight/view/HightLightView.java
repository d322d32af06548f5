// Stand-in for the highlight-overlay library's overlay view: darkens its area, clears each target's shape and lays the guide layouts out where the placement callbacks say.
package zhy.com.highlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.HighLight;

public class HightLightView extends FrameLayout {
    private static final int MASK_COLOR = 0xCC000000;
    private final HighLight highLight;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<HighLight.ViewPosInfo> infos = new ArrayList<HighLight.ViewPosInfo>();
    private final List<RectF> rects = new ArrayList<RectF>();

    public HightLightView(Context context, HighLight highLight) {
        super(context);
        this.highLight = highLight;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setWillNotDraw(false);
        setClickable(true);
    }

    /** Replaces the shown highlights and their guide layouts. */
    public void showInfos(List<HighLight.ViewPosInfo> shown) {
        infos.clear();
        infos.addAll(shown);
        rects.clear();
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (HighLight.ViewPosInfo info : infos) {
            addView(inflater.inflate(info.decorLayoutId, this, false));
        }
        requestLayout();
        invalidate();
    }

    private RectF targetRect(int viewId) {
        View target = highLight.getActivity().findViewById(viewId);
        if (target == null) {
            return new RectF();
        }
        int[] t = new int[2];
        int[] me = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(me);
        float left = t[0] - me[0];
        float top = t[1] - me[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        rects.clear();
        for (int i = 0; i < infos.size() && i < getChildCount(); i++) {
            RectF rect = targetRect(infos.get(i).viewId);
            rects.add(rect);
            HighLight.MarginInfo m = new HighLight.MarginInfo();
            infos.get(i).onPosCallback.getPosition(width - rect.right, height - rect.bottom, rect, m);
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int x = (int) (!Float.isNaN(m.leftMargin) ? m.leftMargin
                    : !Float.isNaN(m.rightMargin) ? width - m.rightMargin - cw : 0);
            int y = (int) (!Float.isNaN(m.topMargin) ? m.topMargin
                    : !Float.isNaN(m.bottomMargin) ? height - m.bottomMargin - ch : 0);
            child.layout(x, y, x + cw, y + ch);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(MASK_COLOR);
        for (int i = 0; i < rects.size(); i++) {
            infos.get(i).lightShape.shape(canvas, clearPaint, rects.get(i));
        }
        canvas.restoreToCount(save);
        super.dispatchDraw(canvas);
    }
}
