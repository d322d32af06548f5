/*
 * Fetches the user's points and money balance from the server and parses them into fields on
 * MyApplication. After that it either sends a message to the caller's Handler or, when there is no
 * Handler, broadcasts a refresh for the profile page. Both requests run asynchronously through
 * RequestManager, and their callbacks arrive on the main thread. The broadcast in flashView goes
 * out only once neither cached string is "-1", so a single reply is not enough to trigger it.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 获取用户的总积分(ss/userpoints/)和余额(ss/getBalance)，存到 MyApplication，
 * 然后给 handler 发消息：积分 what=1，余额 what=2；没有 handler 时(如支付之后)广播 UserFragment.FLASH_VIEW 刷新我的页面
 * <p>
 * 余额的返回：{"balance":分, "gift_balance":分, "expires":会员到期时间(秒或毫秒)}
 */
public class GetUserPoints {
    /**
     * These are the message codes sent to the caller's Handler: one for points loaded and one for
     * balance loaded.
     */
    private static final int POINTS_OK = 1;
    private static final int YUAN_OK = 2;

    public static void getTotalPoints(final FragmentActivity activity, final Handler handler) {
        // Request type 5 is a GET with query parameters, and no parameters are passed here.
        RequestManager.getInstance(activity).requestAsyn("ss/userpoints/", 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                // The points endpoint may answer with a bare number, an object holding "points",
                // or an array whose first item is the value. All three are reduced to one numeric
                // string; for example, "[12.0]" becomes "12.0".
                String points = result == null ? "" : result.trim();
                try {
                    if (points.startsWith("{")) {
                        points = new JSONObject(points).optString("points", "0");
                    } else if (points.startsWith("[")) {
                        points = new JSONArray(points).optString(0, "0");
                    }
                    // Parsing as a double and casting to long drops any fraction, so "12.7" is
                    // stored as "12". An empty or non-numeric string throws, and that is only
                    // logged. The old value then stays and no message or broadcast is sent.
                    MyApplication.getInstance().setIntegral("" + (long) Double.parseDouble(points));
                    if (handler != null) {
                        handler.sendEmptyMessage(POINTS_OK);
                    } else {
                        flashView(activity);
                    }
                } catch (Exception e) {
                    LogUtil.e("积分解析失败:" + e);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    public static void getTotalYuan(FragmentActivity activity, Handler handler) {
        getBalance(activity, handler);
    }

    public void getTotalYuan(Context context) {
        getBalance(context, null);
    }

    private static void getBalance(final Context context, final Handler handler) {
        // Type 3 is a form POST, and the empty map gives an empty form body.
        RequestManager.getInstance(context).requestAsyn("ss/getBalance", 3, new HashMap<String, String>(), new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    JSONObject json = new JSONObject(result);
                    int balance = json.optInt("balance", 0);
                    int giftBalance = json.optInt("gift_balance", 0);
                    long expires = json.optLong("expires", 0);
                    // 秒转毫秒
                    if (expires > 0 && expires < 100000000000L) {
                        expires = expires * 1000;
                    }
                    // Both balances are in cents, and their sum is formatted with two decimals.
                    // For example, balance 1234 plus gift 50 gives 1284, which is shown as
                    // "12.84"; a total of 5 is shown as "0.05".
                    int total = balance + giftBalance;
                    MyApplication app = MyApplication.getInstance();
                    app.setBalance(balance);
                    app.setGiftBalance(giftBalance);
                    app.setExpires(expires);
                    app.setYuan(total / 100 + "." + String.format("%02d", total % 100));
                    if (handler != null) {
                        handler.sendEmptyMessage(YUAN_OK);
                    } else {
                        flashView(context);
                    }
                } catch (Exception e) {
                    LogUtil.e("余额解析失败:" + e);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    /** 我的页面一次刷新积分、余额和会员到期，所以两者都取到过才发 */
    private static void flashView(Context context) {
        // A "-1" in either cached string holds back the broadcast, so the page is refreshed only
        // when both points and balance have values.
        MyApplication app = MyApplication.getInstance();
        if (!"-1".equals(app.getIntegral()) && !"-1".equals(app.getYuan())) {
            context.getApplicationContext().sendBroadcast(new Intent("com.fenromex.story.mobile.android.main.change").putExtra("flag", UserFragment.FLASH_VIEW));
        }
    }
}
