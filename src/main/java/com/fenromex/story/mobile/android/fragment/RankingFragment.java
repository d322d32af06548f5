/*
 * Shows the ranking page (COMPANY_SERVER + "toplist") in a MyWebView whose root view is built once
 * and reused across onCreateView calls through a weak reference. onCreateView inflates the layout
 * and injects the annotated views. It then picks a cache mode from network state and starts the
 * page load from the cookie callback. The chrome client rebroadcasts load progress locally and,
 * after a home reload, clears history once that load reaches 100. onResume needs the view to
 * exist: it gives the web view focus and makes this fragment its key listener, so onKey can route
 * Back to goBack or to a "finish_sys" broadcast.
 */
package com.fenromex.story.mobile.android.fragment;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
 * 排行榜页Fragment
 */

public class RankingFragment extends Fragment implements View.OnKeyListener{
    /**
     * Weak, so the cache alone does not keep the view alive; once it has been collected,
     * onCreateView takes the inflate branch again.
     */
    private WeakReference<View> mRootView;
    @ViewInject(R.id.title_ranking)
    private TextView storyTitle;
    @ViewInject(R.id.text_ranking)
    private TextView storyText;
    @ViewInject(R.id.fragment_ranking_back)
    private ImageButton back;
     @ViewInject(R.id.fragment_ranking_home)
    private ImageButton home;
    private MyWebView webRanking;
    private MyApplication app;

    /**
     * Set by setView and read by the progress callback; when true, history is cleared as the page
     * reaches 100 percent and the flag is reset.
     */
    private boolean isClean=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MyApplication) getActivity().getApplication();
         /*
                  *  取出保存的Root View, 避免重复创建
                  */
        if(mRootView != null && mRootView.get() != null){
            /*
             *  将已经创建的View实例从原上级View群组中移除, 以便返回到新的上级View群组中.
             */
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            // A View can have only one parent, so it must be detached before the new container
            // attaches the returned view.
            if(parent != null) parent.removeView(mRootView.get());
        }
        /*
         * 保存已经创建完毕的View实例
         */
        else{
            // Inflated with a null root, so the container attaches the returned view itself.
            View view = inflater.inflate(R.layout.fragment_ranking, null);
            mRootView = new WeakReference<View>(view);
            // Must come before initListeners and before MyWebViewClient is built, since both use
            // the @ViewInject fields, which stay null until injection.
            x.view().inject(this, view);
            webRanking= (MyWebView) view.findViewById(R.id.web_ranking);
            webRanking.setMarkStr(MyConstant.COMPANY_SERVER + "toplist");
            // Offline, the page is served from the WebView cache when a copy exists; online,
            // normal cache rules apply.
            if (NetRequestTool.isNetworkAvailable(getActivity())){
                webRanking.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }else {
                error();
                webRanking.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // The page is loaded once the cookie attempt finishes, whether or not it succeeded.
            webRanking.setCookie(getContext(), new MyWebView.SetCookieBack() {
                @Override
                public void success() {
                    webRanking.loadUrl(MyConstant.COMPANY_SERVER + "toplist");
                }

                @Override
                public void failure() {
                    webRanking.loadUrl(MyConstant.COMPANY_SERVER + "toplist");
                }
            });
            webRanking.getSettings().setJavaScriptEnabled(true);
            webRanking.setWebViewClient(new MyWebViewClient(app, getActivity(), storyTitle, storyText));
            initListeners();
            //Chrome浏览器添加
            webRanking.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (title.equals("找不到网页")){
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Each progress step goes out as a local "webview_load" broadcast with the
                    // percentage under "progress".
                    Intent intent=new Intent("webview_load");
                    intent.putExtra("progress",newProgress);
                    LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(view.getContext());
                    broadcastManager.sendBroadcast(intent);
                    if (newProgress ==100&&isClean){
                        webRanking.clearHistory();
                        isClean=false;
                    }
                }
            });

        }
        // Either the freshly inflated view or the cached one detached from its old parent.
        return mRootView.get();
    }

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
                goBack();
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
         /*
         * Webview 设置焦点接收事件
         */
        webRanking.setFocusableInTouchMode(true);
        webRanking.requestFocus();
        webRanking.setOnKeyListener(this);
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the first down event of Back is handled; repeats and the up event return false and
        // pass through.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0&& event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean canGoBack=webRanking.canGoBack();
            if (canGoBack){
                goBack();
            }else {
                // With no history left, a global broadcast asks for the screen to close; tag 4
                // marks the ranking page, while the recommend page sends 3.
                getContext().sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys","true").putExtra("tag",4));
            }
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return false;
    }

    /**
     * 后退
     */
    private void goBack() {
        String nowUrl=webRanking.getUrl();
        LogUtil.e(nowUrl);
        // From the local asset page, this steps back two history entries instead of one, when
        // that many exist.
        if ("file:///android_asset/index.html".equals(nowUrl) && webRanking.canGoBackOrForward(-2)) {
            // A step of -2 skips the entry just before the asset page.
            webRanking.goBackOrForward(-2);
        }else {
            webRanking.goBack();
        }
        // After any back step the web view is shown and storyText hidden, whichever of them was
        // visible.
        webRanking.setVisibility(View.VISIBLE);
        storyText.setVisibility(View.GONE);
    }

    /**
     * 主页更新
     */
    public void setView(){
        LogUtil.e("homePage update");
        webRanking.loadUrl(MyConstant.COMPANY_SERVER + "toplist");
        // Set after the load starts; onProgressChanged, which runs later on the UI thread, does
        // the history clear when the load reaches 100.
        isClean=true;
    }


}
