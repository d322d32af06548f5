/*
 * Shows the server's classification page in a MyWebView, with injected home and back buttons and a
 * handler for the hardware back key. onCreateView builds the view only once and caches it behind a
 * weak reference; later calls detach that same view from its old parent and return it again. The
 * cache mode is chosen from network availability, and the page is requested only after the cookie
 * step reports back. The chrome client broadcasts loading progress in-process. When setView has
 * set isClean, the chrome client clears history once loading reaches 100. The back button and the
 * back key share the same back-navigation rule.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyWebView;

import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * A simple {@link Fragment} subclass.
 */
public class ClassifyFragment extends Fragment implements View.OnKeyListener {

    private MyApplication app;
    private MyWebView webClassify;
    @ViewInject(R.id.fragment_classify_home)
    private ImageButton home;
    @ViewInject(R.id.fragment_classify_back)
    private ImageButton back;
    @ViewInject(R.id.title_classify)
    private TextView storyTitle;
    @ViewInject(R.id.text_classify)
    private TextView storyText;
    /**
     * Set by setView when home reloads the page, and read in onProgressChanged, which clears the
     * history at 100% progress and resets the flag, so the earlier back history is dropped only
     * once per home press.
     */
    private boolean isClean = false;
    /**
     * Holds the built view weakly so repeated onCreateView calls reuse it while it is alive, and
     * rebuild everything once it has been collected.
     */
    private WeakReference<View> mRootView;

    public ClassifyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MyApplication) getActivity().getApplication();
        // Builds the view when nothing is cached yet or the cached view has been
        // garbage-collected; otherwise the else branch reuses it.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_classify, null);
            mRootView = new WeakReference<View>(view);

            // Injection must come first: home, back, storyTitle and storyText are filled by it,
            // and initListeners and MyWebViewClient both use them.
            x.view().inject(this, view);
            webClassify = (MyWebView) view.findViewById(R.id.web_classify);
            webClassify.setMarkStr(MyConstant.COMPANY_SERVER + "classification");

            // Online, the normal cache rules apply; offline, the user gets a toast and the web
            // view prefers cached copies, falling back to the network.
            if (NetRequestTool.isNetworkAvailable(getActivity())) {
                webClassify.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                error();
                webClassify.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            //支持javascript
            webClassify.getSettings().setJavaScriptEnabled(true);
            // The page loads once the cookie attempt finishes, whether or not it succeeded.
            webClassify.setCookie(getContext(), new MyWebView.SetCookieBack() {
                @Override
                public void success() {
                    webClassify.loadUrl(MyConstant.COMPANY_SERVER + "classification");

                }

                @Override
                public void failure() {
                    webClassify.loadUrl(MyConstant.COMPANY_SERVER + "classification");
                }
            });

            //WebViewClient就是帮助WebView处理各种通知、请求事件的
            webClassify.setWebViewClient(new MyWebViewClient(app, getActivity(), storyTitle, storyText));
            // Runs after injection because it dereferences the injected home and back buttons.
            initListeners();
            //辅助 WebView 处理 JavaScript 的对话框 ，网站图标，网站title，加载进度等
            webClassify.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    if (title.equals("找不到网页")) {

                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    //查看页面加载的进度
                    //判断页面加载过程

                    Intent intent = new Intent("webview_load");
                    intent.putExtra("progress", newProgress);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());//获取v4包的实例
                    localBroadcastManager.sendBroadcast(intent);

                    // Clearing waits until the reloaded home page has finished, so that page stays
                    // as the current entry and the entries from before the home press are gone.
                    if (newProgress == 100 && isClean) {
                        webClassify.clearHistory();
                        isClean = false;
                    }
                }
            });
        } else {
            // A reused view may still be attached to its previous container. Android refuses to
            // add a view that already has a parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        return mRootView.get();
    }

    /**
     * Shown only when onCreateView finds no network.
     */
    private void error() {
        CustomToast.showToast(getActivity(), "网络无法连接，正在浏览本地缓存!");

    }

    private void initListeners() {
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setView();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nowUrl = webClassify.getUrl();
                LogUtil.e(nowUrl);
                // When the current page is the bundled index.html, step back two entries instead
                // of one, skipping over it, when that many entries exist.
                if ("file:///android_asset/index.html".equals(nowUrl) && webClassify.canGoBackOrForward(-2)) {
                    webClassify.goBackOrForward(-2);
                } else {
                    webClassify.goBack(); //后退上一页面
                }

                // Makes sure the web view is visible and storyText is hidden again after
                // navigating back.
                webClassify.setVisibility(View.VISIBLE);
                storyText.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener only gets key events while the web view holds focus, so focus is
        // requested again on each resume.
        webClassify.setFocusableInTouchMode(true);
        webClassify.requestFocus();
        webClassify.setOnKeyListener(this);

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to the first press-down of the back key (no repeats, no key-up), so one
        // press steps back once. It returns true to consume that event and false for every other
        // key.
        boolean isHandle = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {

            LogUtil.e("webClassify:" + webClassify);
            boolean canGoBack = webClassify.canGoBack();
            LogUtil.e("canGoBack:" + canGoBack);
            if (canGoBack) {
                goBack();
            } else {
                // With no page to go back to, it sends a global broadcast with IsFinishSys "true"
                // and tag 3 instead of navigating, and still consumes the key.
                getContext().sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys", "true").putExtra("tag", 3));
            }
            isHandle = true;
        }
        return isHandle;
    }

    /**
     * Same back-navigation rule as the back button: on the bundled index.html it steps back two
     * entries when it can, otherwise one.
     */
    private void goBack() {
        String nowUrl = webClassify.getUrl();
        LogUtil.e(nowUrl);
        if ("file:///android_asset/index.html".equals(nowUrl) && webClassify.canGoBackOrForward(-2)) {
            webClassify.goBackOrForward(-2);
        } else {
            webClassify.goBack(); //后退上一页面
        }

        webClassify.setVisibility(View.VISIBLE);
        storyText.setVisibility(View.GONE);
    }

    /**
     * Reloads the classification page and sets isClean, so onProgressChanged clears the older
     * history once this load completes.
     */
    public void setView() {
        LogUtil.e("homePage update");

        webClassify.loadUrl(MyConstant.COMPANY_SERVER + "classification");
        isClean = true;
    }
}
