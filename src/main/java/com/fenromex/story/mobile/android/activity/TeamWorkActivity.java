/*
 * Shows the server's business page in a web view, loads every link in place, and falls back to the
 * bundled index page on errors or late page starts.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.widget.MyWebView;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TeamWorkActivity extends CompatStatusBarActivity {
    @ViewInject(R.id.activity_teamwork_webview)
    private MyWebView webView;
    @ViewInject(R.id.activity_teamwork_back)
    private ImageView back;
    @ViewInject(R.id.activity_teamwork_text)
    private TextView text;

    /**
     * time is taken just before the first load; page is refreshed on every page start.
     */
    private long time;
    private long page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_work);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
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
        // Must run before webView and back are used, since those fields are filled by injection.
        x.view().inject(this);
        time = System.currentTimeMillis();
        webView.loadUrl(MyConstant.COMPANY_SERVER + "business");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is loaded again in this web view, and returning true marks it as
                // handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                page = System.currentTimeMillis();
                // A page start more than 5000 ms after the first load, say at 7000 ms, switches to
                // the local index page unless that page is the one starting.
                if (page - time > 5000 && !"file:///android_asset/index.html".equals(url)) {
                    webView.loadUrl("file:///android_asset/index.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Every load error, whatever the page, ends on the local index page.
                webView.loadUrl("file:///android_asset/index.html");
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
