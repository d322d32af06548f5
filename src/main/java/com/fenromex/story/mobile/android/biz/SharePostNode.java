/*
 * Reports a shared story to the server as a userreferral node. referralPublish builds form fields
 * from the referral type, title and nid plus the user's stored random ID, and sends them
 * asynchronously to ss/node_data/. The outcome is only logged.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;

import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.util.HashMap;

/**
 * 分享一个故事 记录故事ID 访问接口
 */
public class SharePostNode {
    /**
     *
     * @param context
     * @param type 推荐类型
     * @param title
     * @param nid
     */
    public void referralPublish(final Context context, String type,String title,String nid) {
        RequestManager requestManager = RequestManager.getInstance(context);
        HashMap<String,String> map = new HashMap<>();
        map.put("type","userreferral");
        // The node title is the user random ID read from the uesrIsLogin preferences, not the
        // title argument.
        map.put("title",SharedPreferenceUtils.getSPInformation(context,"uesrIsLogin","userRandom"));
        // Each field uses the [und][0][value] key form, so type, title and nid each fill the first
        // value slot.
        map.put("field_referral_type[und][" + "0" + "][value]", type);
        map.put("field_referral_title[und][" + "0" + "][value]", title);
        map.put("field_referral_nid[und][" + "0" + "][value]", nid);
        requestManager.requestAsyn("ss/node_data/", 3, map
                , new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
            }
            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }
}
