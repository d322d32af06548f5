/*
 * Shows the match detail layout. On API 19 and above it colours the toolbar and an immersive
 * status bar with commandColorActvity and makes both visible; below API 19 it hides both.
 */
package com.fenromex.story.mobile.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenromex.story.mobile.android.R;

public class MatchDetailActivity extends CompatStatusBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // API 19 is the first level with translucent status bars, which the immersive bar from
        // CompatStatusBarActivity depends on.
        if (Build.VERSION.SDK_INT >= 19) {
            int color4Bar = ContextCompat.getColor(MatchDetailActivity.this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color4Bar);
            setImmersiveStatusBar(true, color4Bar);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
    }
}
