/*
 * Shows one Chinese character with its pinyin reading in two child TextViews inflated from a
 * layout. setHanziText fills both views from a single char, and setVisiablePinyin hides or shows
 * the reading. Both methods use the views found in the two-argument constructor.
 */
package com.fenromex.story.mobile.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.ChineseToPinyin;

public class TextViewChinese extends LinearLayout {
    private TextView pinyin;
    private TextView hanzi;
    private Boolean visiablePinyin = true;

    public TextViewChinese(Context context) {
        super(context);
    }

    public TextViewChinese(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this makes the inflated views children of the layout, so the following
        // findViewById calls can locate them.
        LayoutInflater.from(context).inflate(R.layout.tv_pinyin_item, this, true);
        pinyin = (TextView) findViewById(R.id.pinyin_0);
        hanzi = (TextView) findViewById(R.id.hanzi_0);
    }

    public TextViewChinese(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextViewChinese(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHanziText(char chineseCode) {
        hanzi.setText(String.valueOf(chineseCode));
        new ChineseToPinyin();
        // The reading comes from the static helper, keyed by the same char shown in hanzi.
        String pinyinString = ChineseToPinyin.setChineseToPinyin(chineseCode);
        pinyin.setText(pinyinString);
        // Both texts are set to black on every call, replacing any color from the layout.
        hanzi.setTextColor(Color.parseColor("#000000"));
        pinyin.setTextColor(Color.parseColor("#000000"));
    }

    public void setVisiablePinyin(Boolean visiablePinyin) {
        this.visiablePinyin = visiablePinyin;
        if (visiablePinyin) {
            pinyin.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the pinyin view's space, so the character does not shift when the
            // reading is hidden.
            pinyin.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }
}
