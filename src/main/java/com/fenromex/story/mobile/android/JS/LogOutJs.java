/*
 * Clears login state: clear2Logout removes every WebView cookie and persists the removal, and
 * logout, callable from page script, also empties the uesrIsLogin preferences and the application
 * state, then opens LoginActivity in a new task.
 */
package com.fenromex.story.mobile.android.JS;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.util.LogUtil;

/**
 * 注销：清除 WebView 的 cookie；网页里(名为 homepage 的 js 接口)调用 logout 时同时清除登录信息并去登录界面
 */
public class LogOutJs {
    private Context context;

    public LogOutJs(Context context) {
        this.context = context;
    }

    /**
     * 清除 WebView 保存的全部 cookie
     */
    @SuppressWarnings("deprecation")
    public void clear2Logout() {
        // CookieSyncManager must be created before its getInstance() in the pre-Lollipop branch,
        // which would otherwise throw.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // From Lollipop, flush() persists the removal; older releases persist cookies only through
        // the sync manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @JavascriptInterface
    public void logout() {
        LogUtil.e("网页注销");
        clear2Logout();
        SharedPreferences.Editor editor = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        MyApplication.getInstance().clearAll();
        Intent intent = new Intent(context, LoginActivity.class);
        // context need not be an Activity, and starting an activity from a non-activity context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
