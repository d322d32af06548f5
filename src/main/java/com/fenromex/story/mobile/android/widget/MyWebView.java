/*
 * A WebView that carries a free-form marker string and can install the stored login cookie before
 * pages load. setCookie first applies JavaScript, storage and cache settings. It then copies the
 * saved Cookie value from shared preferences into CookieManager for the company server, persists
 * it and reads it back. If the cookie is not visible yet, it checks twice more, one second apart,
 * and reports exactly one success or failure through SetCookieBack. removeCoookie clears session
 * cookies.
 */
package com.fenromex.story.mobile.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.JS.LogOutJs;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;

/**
 * <p>
 * 自定义WebView
 */

public class MyWebView extends WebView {
    /**
     * Empty unless set through the String constructor or setMarkStr.
     */
    private String markStr = "";
    /**
     * The constructor's context; initWebViewSettings checks connectivity with this one, not with
     * the context passed to setCookie.
     */
    private Context mContext;

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext =context;
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext =context;
    }

    public MyWebView(Context context, String markStr) {
        super(context);
        mContext =context;
        this.markStr = markStr;
    }
    public String getMarkStr() {
        return markStr;
    }

    public void setMarkStr(String markStr) {
        this.markStr = markStr;
    }

    /**
     * Each setCookie call invokes exactly one of these, possibly up to about two seconds later on
     * the posting thread.
     */
    public interface SetCookieBack{
        void success();
        void failure();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setCookie(final Context context, final SetCookieBack mSetCookieBack) {
        initWebViewSettings();

        SharedPreferences sharedPreferences = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
        StringBuffer stringBuffer = new StringBuffer();
        LogUtil.e("getCookie" + sharedPreferences.contains("Cookie"));
        // A missing key yields an empty string, which is still written as the cookie value.
        stringBuffer.append(sharedPreferences.getString("Cookie", ""));

        CookieSyncManager.createInstance(context);//用于同步 cookie
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(MyConstant.COMPANY_SERVER, stringBuffer.toString());
        // flush is used from Lollipop on; older versions sync through CookieSyncManager and then
        // block the calling thread for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The only success test is a non-null read-back; the value is not compared with the stored
        // one.
        String newCookie = cookieManager.getCookie(MyConstant.COMPANY_SERVER);//获取 cookie
        LogUtil.e("newCookie" + (newCookie != null));
        if (newCookie != null) {
            // Before Lollipop, a LogOutJs object is exposed to page scripts under the name
            // "homepage"; from Lollipop on, nothing is added here. Each retry branch repeats this
            // step.
            if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP) {
                addJavascriptInterface(new LogOutJs(context), "homepage");
            }
            mSetCookieBack.success();
        } else {
            // new Handler() binds to the calling thread's Looper, so setCookie must run on a
            // thread that has one. The two delayed checks add up to about two seconds before
            // failure.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String newCookie = cookieManager.getCookie(MyConstant.COMPANY_SERVER);
                    LogUtil.e("newCookie1" + (newCookie != null));
                    if (newCookie != null) {
                        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP) {
                            addJavascriptInterface(new LogOutJs(context), "homepage");
                        }
                        mSetCookieBack.success();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String newCookie = cookieManager.getCookie(MyConstant.COMPANY_SERVER);
                                LogUtil.e("newCookie2" + (newCookie != null));
                                if (newCookie != null) {
                                    if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP) {
                                        addJavascriptInterface(new LogOutJs(context), "homepage");
                                    }
                                    mSetCookieBack.success();
                                } else {
                                    // The toast is posted to the main looper, while failure is
                                    // invoked directly without waiting for it.
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomToast.showToast(context, R.string.can_not_set_cookie);
                                        }
                                    });
                                    mSetCookieBack.failure();
                                }
                            }
                        }, 1000);

                    }
                }
            }, 1000);
        }
    }

    /**
     * 初始化WebView网络设置（初始化，cookie前调用）
     */
    private void initWebViewSettings() {
        // Applied again on every setCookie call; the app cache path and the database path both
        // point at MyConstant.WEB_CAHCE.
        getSettings().setJavaScriptEnabled(true);//开启网页js脚本执行
        getSettings().setAllowFileAccess(true);//设置可以访问文件
        getSettings().setAppCacheEnabled(true);//开启缓存功能
        getSettings().setDomStorageEnabled(true);//开启DomStorage
        getSettings().setDatabaseEnabled(true);//开启database storage 缓存
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);//渲染优先级
        getSettings().setAppCachePath(MyConstant.WEB_CAHCE);//设置缓存位置路径
        getSettings().setDatabasePath(MyConstant.WEB_CAHCE);//设置数据库路径
        getSettings().setAppCacheEnabled(true);// 开启 application Cache功能
        getSettings().setDefaultTextEncodingName("UTF-8");
        //网络设置
        if (NetRequestTool.isNetworkAvailable(mContext)) {//有网情况
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//优先使用缓存:但是如果缓存过期，仍然重新请求
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

    }

    /**
     * 退出登录后，移除cookie
     */
    public void removeCoookie() {
        // Only session cookies are removed, so persistent ones remain. The value in shared
        // preferences is left as it is, so the next setCookie call writes it again.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    @Override
    public void destroy() {
        super.destroy();
        LogUtil.e("webview destroy");

    }
}
