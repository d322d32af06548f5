// Stand-in for the highlight-overlay library: an overlay over the activity's content that darkens the screen, clears shapes around target views and shows a guide layout beside each, one step at a time in next mode.
package zhy.com.highlight;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBaseCallback;
import zhy.com.highlight.view.HightLightView;

public class HighLight {
    /** Common type of the shapes: draws the cleared area for a target's bounds with the given (clearing) paint. */
    public interface LightShape {
        void shape(Canvas canvas, Paint paint, RectF rect);
    }

    /** Where a guide layout goes in the overlay; a margin left NaN is not used. */
    public static class MarginInfo {
        public float leftMargin = Float.NaN;
        public float topMargin = Float.NaN;
        public float rightMargin = Float.NaN;
        public float bottomMargin = Float.NaN;
    }

    /** One highlight: the target view, its guide layout, placement and shape. */
    public static class ViewPosInfo {
        public final int viewId;
        public final int decorLayoutId;
        public final OnBaseCallback onPosCallback;
        public final LightShape lightShape;

        ViewPosInfo(int viewId, int decorLayoutId, OnBaseCallback onPosCallback, LightShape lightShape) {
            this.viewId = viewId;
            this.decorLayoutId = decorLayoutId;
            this.onPosCallback = onPosCallback;
            this.lightShape = lightShape;
        }
    }

    private final Activity activity;
    private final List<ViewPosInfo> infos = new ArrayList<ViewPosInfo>();
    private boolean next;
    private boolean autoRemove = true;
    private int step;
    private HightLightView view;
    private HighLightInterface.OnClickCallback clickCallback;
    private HighLightInterface.OnRemoveCallback removeCallback;
    private HighLightInterface.OnShowCallback showCallback;

    public HighLight(Activity activity) {
        this.activity = activity;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnBaseCallback onPosCallback, LightShape lightShape) {
        infos.add(new ViewPosInfo(viewId, decorLayoutId, onPosCallback, lightShape));
        return this;
    }

    /** Shows one highlight at a time; next() moves on. */
    public HighLight enableNext() {
        next = true;
        return this;
    }

    /** Whether a click on the overlay removes it (only when not in next mode). */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback callback) {
        clickCallback = callback;
        return this;
    }

    public HighLight setOnRemoveCallback(HighLightInterface.OnRemoveCallback callback) {
        removeCallback = callback;
        return this;
    }

    public HighLight setOnShowCallback(HighLightInterface.OnShowCallback callback) {
        showCallback = callback;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public void show() {
        if (view != null || infos.isEmpty()) {
            return;
        }
        step = 0;
        view = new HightLightView(activity, this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.onClick();
                }
                if (autoRemove && !next) {
                    remove();
                }
            }
        });
        view.showInfos(current());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showCallback != null) {
            showCallback.onShow(view);
        }
    }

    /** In next mode shows the following highlight, and removes the overlay after the last one. */
    public void next() {
        if (view == null || !next) {
            return;
        }
        if (step + 1 >= infos.size()) {
            remove();
            return;
        }
        step++;
        view.showInfos(current());
    }

    public void remove() {
        if (view == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        view = null;
        if (removeCallback != null) {
            removeCallback.onRemove();
        }
    }

    private List<ViewPosInfo> current() {
        return next ? infos.subList(step, step + 1) : infos;
    }
}
