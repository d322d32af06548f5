package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Tab and tool button: an image with the text. setBottomImage puts the image under the text (the
 * sub-tabs of the pages), setTopBack puts it above the text (the main tabs and the tool buttons).
 */
public class MyButton extends Button {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBottomImage(int drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableRes);
    }

    public void setTopBack(int drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }

    public void setTopBack(int drawableRes, String text) {
        setTopBack(drawableRes);
        setText(text);
    }
}
