/*
 * Opens a web page whose server URL and display title are chosen from the title extra, with a
 * search box, a loading animation and history-aware back handling. The title is checked against a
 * series of fixed labels; a match may replace the URL, rewrite the title, or take both from other
 * extras. The page loads only after the web view's cookie step reports back, and progress
 * callbacks show or hide the animation. Back steps through web history first; when none is left
 * the screen closes, opening MainActivity first if goMain is "true".
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyWebView;

/**
 * 公用webview
 */
public class WebViewForAllActivity extends CompatStatusBarActivity {
    private MyWebView mWebView;
    private TextView titelTv;
    private ImageView goBackRl;
    private String url = "";
    /**
     * Set only in the 我的信息 case: "true" makes leaving the first page start MainActivity, and any
     * other value just finishes.
     */
    private String goMain = "";

    private RelativeLayout mRelativeLayout;
    private Button btn;
    private EditText mEditText;
    private String searchUrl;

    /**
     * Filled by ButterKnife.bind in onCreate, which runs before any progress callback can use it.
     */
    @Bind(R.id.animation_iv)
    ImageView mImageView;
    /**
     * Fetched lazily from mImageView's drawable the first time the animation is shown or stopped.
     */
    AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_forall);
        ButterKnife.bind(this);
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
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_ed_gone);
        btn = (Button) findViewById(R.id.rl_et_gone_btn);
        mEditText = (EditText) findViewById(R.id.rl_et_gone_et);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        // The checks are separate ifs, not an else-if chain, but no title matches more than one
        // label, since the rewritten titles match none of the later ones.
        if ("参考浏览".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "reference-main";
            title = "创 作 参 考 浏 览";
        } if ("参考推荐".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "reference-list";
            title = "创 作 参 考 推 荐";
        }
        if ("参考搜索".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "storytext-search";
            mRelativeLayout.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String searchStr = mEditText.getText().toString();
                    // The typed text is percent-encoded, so "a b" becomes a%20b. It is appended
                    // with the remaining search fields empty and results sorted in descending
                    // order.
                    searchUrl = "/?title=" + Uri.encode(searchStr) + "&field_storytext_intro_value=&body_value=&field_storytext_type=&field_storytext_tag=&sort_order=DESC";
                    mWebView.loadUrl(url + searchUrl);
                }
            });
        } if ("我要反馈".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "feedback-add";
        } if ("故事家故事列表".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "mywork";
            title = "我发布的故事";
        }
        LogUtil.e(title);
        if ("我的信息".equals(title)) {
            url = intent.getStringExtra("data");
            LogUtil.e(url);
            // isRun defaults to true; only an explicit false sets goMain to "true".
            boolean isRun = intent.getBooleanExtra("isRun", true);
            if (isRun) {
                goMain = "false";
            } else {
                goMain = "true";
            }
        } if ("审核".equals(title)) {
            url = MyConstant.COMPANY_SERVER + "mreview";
            title = "审核";
        } if ("故事集".equals(title)) {
            // Both title and URL come from the caller here, from the name and url extras.
            String titletemp =intent.getStringExtra("name");
            url=intent.getStringExtra("url");
            title=titletemp;
        }
        setTheme(R.style.AppTheme_Base);
        titelTv = (TextView) findViewById(R.id.title);
        titelTv.setText(title);
        mWebView = (MyWebView) findViewById(R.id.webview);
        if (NetRequestTool.isNetworkAvailable(this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // The first load waits for the cookie callback. Since success and failure both load url,
        // the page opens either way, reading the field at that moment.
        mWebView.setCookie(this, new MyWebView.SetCookieBack() {
            @Override
            public void success() {
                mWebView.loadUrl(url);
            }

            @Override
            public void failure() {
                mWebView.loadUrl(url);
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        MyWebViewClient myWebViewClient = new MyWebViewClient(MyApplication.getInstance(), this, null, null);
        // Only the mywork-match page passes the mid extra to the client, defaulting to 0.
        if (url.equals(MyConstant.COMPANY_SERVER + "mywork-match")) {
            myWebViewClient.setJoinMatch(intent.getIntExtra("mid", 0));
        }
        mWebView.setWebViewClient(myWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtil.e(view.getUrl());
                LogUtil.e(view.getOriginalUrl());
                Intent intent = new Intent("webview_load");
                intent.putExtra("progress", newProgress);
                // Progress 0 and 100 both count as idle, so the animation hides when loading ends
                // or has not begun; values in between show it.
                if (newProgress == 0 || newProgress == 100) {
                    stopAmi();
                } else {
                    showAmi();
                }
            }
        });
        goBackRl = (ImageView) findViewById(R.id.rl_bottom);
        goBackRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = mWebView.canGoBack();
                if (b) {
                    goBack();
                } else {
                    // Same exit rule as the back key in onKeyDown.
                    if (goMain.equals("true")) {
                        WebViewForAllActivity.this.startActivity(new Intent(WebViewForAllActivity.this, MainActivity.class));
                    }
                    WebViewForAllActivity.this.finish();
                }
            }
        });
    }

    private void stopAmi() {
        if (animationDrawable == null) {
            // The cast assumes the image in the animation_iv view is an AnimationDrawable.
            animationDrawable = (AnimationDrawable) mImageView.getDrawable();
        }
        animationDrawable.stop();
        mImageView.setVisibility(View.GONE);
    }

    private void showAmi() {
        if (animationDrawable == null) {
            animationDrawable = (AnimationDrawable) mImageView.getDrawable();
        }
        mImageView.setVisibility(View.VISIBLE);
        animationDrawable.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so a held key does not step back
        // repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            LogUtil.e("返回键被监听");
            boolean b = mWebView.canGoBack();
            if (b) {
                goBack();
                // Returning true consumes the key so the default handler does not also close the
                // screen; when there is no history, finish is called and the event still goes to
                // super.
                return true;
            } else {
                if (goMain.equals("true")) {
                    this.startActivity(new Intent(this, MainActivity.class));
                }
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goBack() {
        // When the current page is the bundled index page and two steps back exist, it jumps two
        // entries: with history A, B, index it lands on A. Otherwise it steps back one entry.
        if ("file:///android_asset/index.html".equals(mWebView.getUrl()) && mWebView.canGoBackOrForward(-2)) {
            mWebView.goBackOrForward(-2);
        } else {
            mWebView.goBack();
        }
    }
}
