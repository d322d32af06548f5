/*
 * Hosts the app's main page in a web view, tracks how many levels deep the user has gone, and
 * shows that depth in a row of level labels. onCreateView builds the web view once, picks its
 * cache mode from network state, and loads the main page after a cookie attempt. It also installs
 * a chrome client whose finished loads raise the depth counter and relabel the row. Back key
 * presses go through onKey to goBack, which lowers the counter before the previous page reloads,
 * and setView resets to the main page. On first use per account, a multi-step highlight guide is
 * shown over several on-screen controls.
 */
package com.fenromex.story.mobile.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.MyWebViewClient;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyWebView;

import java.lang.ref.WeakReference;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBaseCallback;
import zhy.com.highlight.shape.CircleLightShape;
import zhy.com.highlight.shape.RectLightShape;
import zhy.com.highlight.view.HightLightView;

/**
 * Implements OnKeyListener so the web view's key presses arrive in onKey once onResume registers
 * it.
 */
public class HomePageFragment extends Fragment implements View.OnKeyListener {
    @ViewInject(R.id.text_homepage)
    private TextView storyText;
    @ViewInject(R.id.rl_fragment_2)
    private RelativeLayout relativeLayout2;
    @ViewInject(R.id.rl_fragment_3)
    private RelativeLayout relativeLayout3;
    @ViewInject(R.id.webview_no_use_1)
    private TextView noUseTextView;
    @ViewInject(R.id.webview_no_use_2)
    private TextView noUseTextView2;
    @ViewInject(R.id.rl_fragment_text_1)
    private TextView text1;
    @ViewInject(R.id.rl_fragment_text_2)
    private TextView text2;
    @ViewInject(R.id.rl_fragment_text_3)
    private TextView text3;

    @ViewInject(R.id.fragment_homepage_home)
    private ImageButton home;
    private MyWebView webHomePage;
    /**
     * Weakly held so that a root view still alive when onCreateView runs again is reused, with its
     * web view and history, instead of being inflated anew.
     */
    private WeakReference<View> mRootView;
    /**
     * Depth of the current page. It is -1 before any load finishes, so the first finished load
     * makes it 0. goBack lowers it by 2 because the finished load of the previous page adds 1
     * back.
     */
    private int position = -1;
    private MyApplication app;
    /**
     * URL of the last page counted at full progress. A finished load with the same URL is not
     * counted again unless isGoback is false.
     */
    String urlTest = "测试";

    /**
     * Set to false by goBack so that the next finished load is counted even if its URL matches
     * urlTest, then reset to true once that load completes.
     */
    private boolean isGoback = true;
    MyWebViewClient mMyWebViewClient = null;
    /**
     * Set by setView. When the main page then finishes loading, the web view's history is cleared
     * once, so back cannot return to pages from before the reset.
     */
    private boolean isClean = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (MyApplication) getActivity().getApplication();
        // Inflates only when no root view survives; otherwise the else branch reuses the old one.
        if (mRootView == null || mRootView.get() == null) {
            // Inflated without a parent; the returned view is attached to the container by the
            // fragment system.
            final View root = inflater.inflate(R.layout.fragment_homepage, null);
            mRootView = new WeakReference<>(root);

            // Injection fills the @ViewInject fields from this root, so it must run before any of
            // them is used, including in initListeners and changeText.
            x.view().inject(this, root);
            webHomePage = (MyWebView) root.findViewById(R.id.web_homepage);
            webHomePage.setMarkStr(MyConstant.COMPANY_SERVER + "main");

            // When offline, cached content is used even if stale and a toast tells the user; when
            // online, normal cache rules apply.
            if (NetRequestTool.isNetworkAvailable(getActivity())) {
                // 网络可用
                webHomePage.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                // 网络连接中断
                error();
                webHomePage.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webHomePage.getSettings().setJavaScriptEnabled(true);

            // The main page is loaded once the cookie attempt finishes, whether or not it succeeded.
            webHomePage.setCookie(getContext(), new MyWebView.SetCookieBack() {
                @Override
                public void success() {

                    String url = webHomePage.getOriginalUrl();

                    LogUtil.e("-----" + url);
                    webHomePage.loadUrl(MyConstant.COMPANY_SERVER + "main");
                }

                @Override
                public void failure() {
                    webHomePage.loadUrl(MyConstant.COMPANY_SERVER + "main");
                }
            });
            webHomePage.onWindowFocusChanged(true);

            // The client is handed text2 and text3 as well as the activity, so it can reach the
            // same labels this fragment updates.
            mMyWebViewClient = new MyWebViewClient(app, getActivity(), text2, text3);
            webHomePage.setWebViewClient(mMyWebViewClient);

            // Runs after injection so that home and the two layouts are already set.
            initListeners();
            webHomePage.setWebChromeClient(new WebChromeClient() {
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    LogUtil.e("webview:title:" + title);
                    if (title.equals("找不到网页")) {
                    }
                }

                ;

                // Called many times per load. Each call broadcasts the progress locally under the
                // action webview_load with the extra progress, and only a call at 100 touches the
                // depth.
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    LogUtil.e(view.getUrl());
                    LogUtil.e(view.getOriginalUrl());

                    Intent intent = new Intent("webview_load");
                    intent.putExtra("progress", newProgress);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                            .getInstance(getActivity());
                    localBroadcastManager.sendBroadcast(intent);
                    // Example: at depth 2 the user presses back, and goBack sets depth to 0 and
                    // isGoback to false. When the previous page reaches 100, the else branch runs,
                    // making depth 1 and calling changeText(1).
                    if (newProgress == 100) {
                        // The URL check keeps repeated 100 calls for one page from raising the
                        // depth twice.
                        if (view.getUrl().equals(urlTest) && isGoback) {
                            // 同一网页没有变化
                            LogUtil.e("同一网页没有变");
                            isGoback = true;
                        } else {
                            isGoback = true;
                            urlTest = view.getUrl();
                            position++;
                            LogUtil.e("webview:" + position);
                            changeText(position);

                            // True only right after setView, so the history is cleared once the
                            // main page has finished, leaving it as the starting point.
                            if (isClean) {
                                // 有动态的主页进入
                                webHomePage.clearHistory();
                                isClean = false;
                            }
                        }
                    }
                }

                ;

            });

            // 设置引导
            setGuide();

        } else {
            // 复用已有的根视图，先从原父布局移除
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            // A reused root may still sit in an earlier container, and Android throws if a view
            // that has a parent is added again, so it is detached first.
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }// end if
        return mRootView.get();
    }

    /**
     * 切换 按钮文字
     *
     * @param position2 当前网页层级
     */
    private void changeText(int position2) {
        LogUtil.e("webview:" + position2);
        // Depths 0 to 2 show that many extra labels and adjust their visibility. text1 and text2
        // are made clickable only when a deeper label is shown.
        if (position2 == 0) {
            text1.setText("第1级");
            text2.setVisibility(View.GONE);
            text3.setVisibility(View.GONE);
            noUseTextView.setVisibility(View.GONE);
            noUseTextView2.setVisibility(View.GONE);
            text2.setClickable(false);
            text1.setClickable(false);
        } else if (position2 == 1) {
            text1.setText("第1级");
            text2.setText("第2级");
            text2.setVisibility(View.VISIBLE);
            text3.setVisibility(View.GONE);
            noUseTextView.setVisibility(View.VISIBLE);
            noUseTextView2.setVisibility(View.GONE);
            text2.setClickable(false);
            text1.setClickable(true);
        } else if (position2 == 2) {
            text1.setText("第1级");
            text2.setText("第2级");
            text2.setVisibility(View.VISIBLE);
            text3.setText("第3级");
            text3.setVisibility(View.VISIBLE);
            noUseTextView.setVisibility(View.VISIBLE);
            noUseTextView2.setVisibility(View.VISIBLE);
            text2.setClickable(true);
            text1.setClickable(true);
        } else if (position2 > 2) {
            text1.setText("第" + (position2 - 1) + "级");
            text2.setText("第" + position2 + "级");
            text3.setText("第" + (position2 + 1) + "级");
        }
    }

    /**
     * 设置引导
     */
    private void setGuide() {
        // 引导
        String account = MyConstant.getUserName(getActivity());
        // A user name of -1 skips the guide, so no preferences are read or written.
        if (account.equals("-1")) {
            return;
        }

        // Both flags live in a preference file named from the account plus User_Config and default
        // to true, so a new account sees the guide unless Guide_All holds another value.
        String guide = SharedPreferenceUtils.getSPInformation(getActivity(),
                account + SharedPreferenceUtils.User_Config,
                SharedPreferenceUtils.Guide_All, "true");

        String guideMain = SharedPreferenceUtils.getSPInformation(getActivity(),
                account + SharedPreferenceUtils.User_Config,
                SharedPreferenceUtils.Guide_Main, "true");

        if (guide.equals("true") && guideMain.equals("true")) {
            // 还是 true
            LogUtil.e("设置导引");
            // The chain adds six highlighted targets, each with its own tip layout. Each
            // OnBaseCallback sets where its tip sits relative to the target's rectangle, and the
            // click callbacks call next to move to the following step.
            mHightLight = new HighLight(getActivity())
                    .enableNext()
                    .autoRemove(false)
                    .addHighLight(R.id.no_use_bottom_line, R.layout.guide_main_btn_bottom, new OnBaseCallback() {
                                @Override
                                public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                                    expectMarginInfo.leftMargin = 1f;
                                    expectMarginInfo.bottomMargin = 0;
                                }
                            }, new RectLightShape())
                    .setClickCallback(new HighLightInterface.OnClickCallback() {
                        @Override
                        public void onClick() {
                            mHightLight.next();
                        }
                    })

                    .setOnShowCallback(new HighLightInterface.OnShowCallback() {
                        @Override
                        public void onShow(HightLightView hightLightView) {
                            LogUtil.e("setOnShowCallback");
                        }
                    }).setOnRemoveCallback(new HighLightInterface.OnRemoveCallback() {
                        @Override
                        public void onRemove() {
                            LogUtil.e("setOnRemoveCallback");
                        }
                    })

                    .addHighLight(R.id.storyradioGroup, R.layout.guide_main_btn_next,
                            new OnBaseCallback() {
                                @Override
                                public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                                    expectMarginInfo.rightMargin = 1f;
                                    // Aligns the tip's top with the top of the highlighted group.
                                    expectMarginInfo.topMargin = rectF.top;
                                }
                            }, new RectLightShape())
                    .setClickCallback(new HighLightInterface.OnClickCallback() {
                        @Override
                        public void onClick() {
                            mHightLight.next();
                        }
                    })


                    // 设置 平级
                    .addHighLight(R.id.no_use_bottom_line, R.layout.guide_main_btn_plan_next, new OnBaseCallback() {
                                @Override
                                public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                                    expectMarginInfo.leftMargin = 1f;
                                    expectMarginInfo.bottomMargin = 0;
                                }
                            }, new RectLightShape())
                    .setClickCallback(new HighLightInterface.OnClickCallback() {
                        @Override
                        public void onClick() {
                            mHightLight.next();
                        }
                    })

                    .addHighLight(R.id.no_use_top_line, R.layout.guide_main_btn_title_next, new OnBaseCallback() {
                        @Override
                        public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                            expectMarginInfo.leftMargin = 1f;
                            expectMarginInfo.topMargin = 0;
                        }
                    }, new RectLightShape())
                    .setClickCallback(new HighLightInterface.OnClickCallback() {
                        @Override
                        public void onClick() {
                            mHightLight.next();
                        }
                    })

                    .addHighLight(R.id.ib_play_pause, R.layout.guide_main_btn_play, new OnBaseCallback() {
                        @Override
                        public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                            expectMarginInfo.leftMargin = 1f;
                            expectMarginInfo.bottomMargin = 1f;
                        }
                    }, new CircleLightShape())
                    .setClickCallback(new HighLightInterface.OnClickCallback() {
                        @Override
                        public void onClick() {
                            // Guarded and wrapped so that a failure while advancing past this step
                            // is only logged.
                            try {
                                if (mHightLight != null) {
                                    mHightLight.next();
                                }
                            } catch (Exception e) {
                                LogUtil.e("异常");
                            }
                        }
                    })

                    .addHighLight(R.id.ib_play_pause, R.layout.guide_main_btn_play_2, new OnBaseCallback() {
                        @Override
                        public void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo expectMarginInfo) {
                            expectMarginInfo.leftMargin = 1f;
                            expectMarginInfo.bottomMargin = 1f;
                        }
                    }, new CircleLightShape());

            // Displays the first step; the click callbacks advance from there.
            mHightLight.show();

            // 显示过后设置为不显示 false
            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(
                    (account + SharedPreferenceUtils.User_Config),
                    getActivity().MODE_PRIVATE);

            // Written as soon as the guide is shown, not when it ends, so it appears only once per
            // account even if left part way. commit writes synchronously.
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString(SharedPreferenceUtils.Guide_Main, "false");
            mEditor.commit();
        }// end 引导
    }

    /**
     * 网络连接失败
     */
    private void error() {
        // Shown only when onCreateView finds no network.
        CustomToast.showToast(getActivity(), "网络无法连接，正在浏览本地缓存!");
    }

    @Override
    public void onPause() {
        LogUtil.e("homepage -> onPause");

        // Lets the web view pause its processing while the fragment is not in the foreground;
        // onResume undoes it.
        webHomePage.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.e("homepage -> onResume");
        webHomePage.onResume();
        super.onResume();
        // The web view needs focus for its key listener to receive the back key, and the listener
        // is set again on each resume.
        webHomePage.setFocusableInTouchMode(true);
        webHomePage.requestFocus();
        webHomePage.setOnKeyListener(this);
    }

    /**
     * A field rather than a local so that the step click callbacks, which run after setGuide
     * returns, can reach it.
     */
    private HighLight mHightLight;

    /**
     * 初始化监听器
     */
    private void initListeners() {
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Home reloads the main page through setView, which also resets the depth and
                // labels.
                setView();
                webHomePage.setVisibility(View.VISIBLE);
            }
        });

        relativeLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        relativeLayout3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * 返回网页上一级
     */
    private void goBack() {
        isGoback = false;
        String nowUrl = webHomePage.getUrl();
        LogUtil.e(nowUrl);
        // From the local index page, two history entries are skipped when that many exist.
        // Position returns to -1, so the next load counts as level 0.
        if ("file:///android_asset/index.html".equals(nowUrl) && webHomePage.canGoBackOrForward(-2)) {
            // 主页不动
            webHomePage.goBackOrForward(-2);
            position = -1;
        } else {
            webHomePage.goBack(); // goBack()表示返回WebView的上一页面
            position -= 2;
        }
        // Hides the deeper labels at once based on the lowered counter; changeText sets them again
        // when the previous page finishes loading.
        switch (position) {
            case 0:
                text2.setVisibility(View.GONE);
                text3.setVisibility(View.GONE);
                break;
            case 1:
                text3.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        webHomePage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean b = false;
        // Only the first down event of a back press is handled, so holding the key or releasing it
        // does not count as more presses.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 表示按返回键
            boolean boo = webHomePage.canGoBack();
            if (boo) {
                goBack();
                b = true;
            } else {
                // With no history left, a global broadcast asks for the app to finish. The event
                // is consumed in both branches, while other keys return false so default handling
                // continues.
                Intent mIntent = new Intent("finish_sys");
                mIntent.putExtra("IsFinishSys", "true");

                Context mContext = getContext();
                mContext.sendBroadcast(mIntent);
                b = true;
            }
        }
        return b;
    }

    /*
     * 刷新界面
     */
    public void setView() {
        LogUtil.e("homePage update");
        // webHomePage is null until onCreateView has run, so a call before then only logs.
        if (webHomePage != null) {
            LogUtil.e("webHomePage:不是空");
            webHomePage.loadUrl(MyConstant.COMPANY_SERVER + "main");
            // isClean and position are set before the load finishes, so the finishing main page
            // counts as depth 0 and clears the older history.
            isClean = true;
            position = -1;


            text2.setVisibility(View.GONE);
            text3.setVisibility(View.GONE);
        } else {
            LogUtil.e("webHomePage:空:" + webHomePage);
            LogUtil.e("mMyWebViewClient::" + mMyWebViewClient);
            // The main page is loaded when the view is created.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }// end onDestroy


}// end class
