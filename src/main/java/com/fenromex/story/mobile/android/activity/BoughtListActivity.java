/*
 * Shows the server's purchased-files page in a custom web view, under a toolbar that is tinted for
 * an immersive status bar on API 19 and above and hidden below that. The page loads only after the
 * web view's cookie setup reports success. A custom web view client receives the title and text
 * views, and the bottom image closes the activity.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.widget.MyWebView;

public class BoughtListActivity extends CompatStatusBarActivity {
    private MyWebView mWebView;
    private TextView storyTitle;
    private TextView storyText;
    private ImageView goBackRl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boughtlist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above, the toolbar and the bar controlled by setBarVisiable share one
        // color and are shown. Below that, both are hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        mWebView = (MyWebView) findViewById(R.id.web_product_list);
        storyText=(TextView) findViewById(R.id.text_classify);
        storyTitle=(TextView) findViewById(R.id.title_classify);
        // The URL is loaded only from the success callback, so the request carries the cookie; on
        // failure the page stays empty and nothing retries.
        mWebView.setCookie(this, new MyWebView.SetCookieBack() {
            @Override
            public void success() {
                mWebView.loadUrl(MyConstant.COMPANY_SERVER + "purchasedfiles");
            }

            @Override
            public void failure() {

            }
        });
        mWebView.setWebViewClient(new MyWebViewClient(MyApplication.getInstance(), BoughtListActivity.this, storyTitle, storyText));
        goBackRl = (ImageView) findViewById(R.id.rl_bottom);
        goBackRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
