/*
 * Shows one of five server pages in a web view, titled by which page the caller's URL names, and
 * falls back to bundled copies. The URL arrives in the activity_type extra; it picks the title,
 * and the error handler maps it to a local asset file of the same name. The cache mode depends on
 * whether a network is available when the screen opens.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyWebView;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TeamActivity extends CompatStatusBarActivity {
    private static final String TAG = "TeamActivity";
    /**
     * Holds the caller's page URL; the error handler below overwrites it with the matching asset
     * path, so later errors reload that path.
     */
    private String url;

    @ViewInject(R.id.activity_team_back)
    private ImageView back;
    @ViewInject(R.id.text)
    private TextView titleText;
    @ViewInject(R.id.activity_team_webview)
    private MyWebView webView;

    /**
     * time marks when the first load was requested and page when the latest page started; their
     * difference drives the switch to the local index page.
     */
    private long time;
    private long page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // Fills the @ViewInject fields from the layout set above; back, titleText and webView are
        // null until this runs.
        x.view().inject(this);
        Intent intent = getIntent();

        if (NetRequestTool.isNetworkAvailable(this)) {
            LogUtil.e("WebSettings.LOAD_DEFAULT");
            // Online, the normal cache rules apply. Offline, cached content is used whenever
            // present, even if stale, and the network only otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            LogUtil.e("WebSettings.LOAD_CACHE_ELSE_NETWORK");
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        url = intent.getStringExtra("activity_type");
        // A URL matching none of the five pages leaves the title text as the layout set it.
        if (url.equals(MyConstant.COMPANY_SERVER + "copyright")) {
            titleText.setText(R.string.team_activity_copyright);
        } else if (url.equals(MyConstant.COMPANY_SERVER + "business")) {
            titleText.setText(R.string.team_activity_business);
        } else if (url.equals(MyConstant.COMPANY_SERVER + "agreement")) {
            titleText.setText(R.string.team_activity_agreement);
        } else if (url.equals(MyConstant.COMPANY_SERVER + "development")) {
            titleText.setText(R.string.team_activity_development);
        } else if (url.equals(MyConstant.COMPANY_SERVER + "license")) {
            titleText.setText(R.string.team_activity_listen);
        }
        time = System.currentTimeMillis();
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                page = System.currentTimeMillis();
                // Any page that starts more than five seconds after the first load, for example
                // one starting 6000 ms later, is replaced by the bundled index page. The URL check
                // stops the replacement from triggering itself again.
                if (page - time > 5000 && !"file:///android_asset/index.html".equals(url)) {
                    webView.loadUrl("file:///android_asset/index.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // url here is the activity field, not the failing URL, so the mapping depends on
                // the page first requested; an unmatched URL is simply reloaded.
                if (url.equals(MyConstant.COMPANY_SERVER + "copyright")) {
                    url = "file:///android_asset/copyright.html";
                } else if (url.equals(MyConstant.COMPANY_SERVER + "business")) {
                    url = "file:///android_asset/business.html";
                } else if (url.equals(MyConstant.COMPANY_SERVER + "agreement")) {
                    url = "file:///android_asset/agreement.html";
                } else if (url.equals(MyConstant.COMPANY_SERVER + "development")) {
                    url = "file:///android_asset/development.html";
                } else if (url.equals(MyConstant.COMPANY_SERVER + "license")) {
                    url = "file:///android_asset/license.html";
                }
                view.loadUrl(url);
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
