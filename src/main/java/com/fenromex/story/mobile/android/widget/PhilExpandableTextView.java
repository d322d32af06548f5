package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that shows at most setMax lines (ending in "…") while collapsed and all lines while
 * expanded.
 */
public class PhilExpandableTextView extends TextView {

    private int maxLines = Integer.MAX_VALUE;
    private boolean expanded = false;

    public PhilExpandableTextView(Context context) {
        super(context);
    }

    public PhilExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhilExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Lines shown while collapsed. */
    public void setMax(int lines) {
        maxLines = lines;
        setExpandable(expanded);
    }

    public void setExpandable(boolean expand) {
        expanded = expand;
        setEllipsize(expand ? null : TextUtils.TruncateAt.END);
        setMaxLines(expand ? Integer.MAX_VALUE : maxLines);
    }

    /** true while expanded. */
    public boolean getExpandableStatus() {
        return expanded;
    }
}
