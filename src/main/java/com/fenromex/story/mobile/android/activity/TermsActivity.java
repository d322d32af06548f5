/*
 * Shows the user agreement in a web view. When a network is available, the online agreement URL is
 * loaded with the default cache mode; otherwise the bundled asset page is loaded directly. Any
 * load error on a URL other than the asset switches the view to the asset. The toolbar gets the
 * same version-dependent setup as the other activities.
 */
package com.fenromex.story.mobile.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyWebView;

/**
 * 用户协议（注册、故事家资料页面查看），无法加载时显示 assets 中的 agreement.html。
 */
public class TermsActivity extends CompatStatusBarActivity {
    /**
     * A page bundled in the app's assets, used whenever the online agreement cannot be shown.
     */
    private static final String OFFLINE_AGREEMENT = "file:///android_asset/agreement.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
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
        MyWebView webView = (MyWebView) findViewById(R.id.wv_terms);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this same web view instead of an external browser. Returning
                // true marks the URL as handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.e("协议加载失败：" + description);
                // The check keeps an error in the asset page itself from reloading the asset again
                // and again.
                if (!OFFLINE_AGREEMENT.equals(failingUrl)) {
                    view.loadUrl(OFFLINE_AGREEMENT);
                }
            }
        });
        // The network check happens only once, at creation. Losing the network later is covered by
        // the error callback.
        if (NetRequestTool.isNetworkAvailable(this)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.loadUrl(MyConstant.WEBVIEW_AGREEMENT_URL);
        } else {
            webView.loadUrl(OFFLINE_AGREEMENT);
        }
        findViewById(R.id.tv_terms_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back text only closes this screen. It has no other state to save.
                finish();
            }
        });
    }
}
