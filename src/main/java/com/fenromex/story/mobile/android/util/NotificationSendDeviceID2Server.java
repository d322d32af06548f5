/*
 * Handles a push device token. If the user is logged in and the token has not yet been uploaded
 * for that user, it posts the token to the server and sets a per-user is_upload flag. If the user
 * is logged out, it caches the token in the "Device_information" preferences under "UMengToken". A
 * failed upload removes that cached token.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenromex.story.mobile.android.constant.MyConstant;

import java.util.HashMap;

public class NotificationSendDeviceID2Server {
    public void send(Context context,String s){
        LogUtil.e("友盟：" + s);
        String isLogin = SharedPreferenceUtils.getSPInformation(context,
                "uesrIsLogin", "isLogin");
        LogUtil.e("友盟isLogin:" + isLogin);
        // The constant-first equals does not throw when the value is null, and any value other
        // than "1" is treated as logged out.
        if ("1".equals(isLogin)) {
            String userName = MyConstant.getUserName(context);
            // A user name of "-1" is treated as an error, so the token is neither uploaded nor
            // cached.
            if (userName.equals("-1")) {
                LogUtil.e("获取用户名错误");

            } else {
                // The flag lives in the user's own preference file named userName + User_Config
                // and defaults to false, so each user uploads at most until one upload succeeds.
                boolean isUpload = SharedPreferenceUtils.getSPInformationBool(context, userName + SharedPreferenceUtils.User_Config, "is_upload", false);
                LogUtil.e("友盟isUpload:" + isUpload);
                LogUtil.e("友盟userName:" + userName);
                if (!isUpload) {
                    RequestManager requestManager = RequestManager.getInstance(context);
                    final HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("device_id", s);
                    // The path and the code 3 are passed through as they stand. The callbacks
                    // capture context and userName, which are effectively final here.
                    requestManager.requestAsyn("ss/umeng_setDeviceID/", 3, hashMap, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e("友盟token_id上传成功:" + result);
                            // The flag is written only on success, so after a failed upload the
                            // next send for this user tries again.
                            SharedPreferences sharedPreferences = context.getSharedPreferences(userName + SharedPreferenceUtils.User_Config, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor1 = sharedPreferences.edit();
                            editor1.putBoolean("is_upload", true);
                            editor1.commit();
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.e("友盟:" + errorMsg);
                            // On failure, only the logged-out cached token is removed, and
                            // is_upload stays false.
                            SharedPreferences sp = context.getSharedPreferences("Device_information", Context.MODE_PRIVATE);
                            if (sp != null){
                                SharedPreferences.Editor editor1 = sp.edit();
                                editor1.remove("UMengToken");
                                editor1.commit();
                            }
                        }
                    });
                }
            }
        } else {
            // The latest token overwrites any earlier cached one, and commit writes it
            // synchronously.
            SharedPreferences sharedPreferences = context.getSharedPreferences("Device_information", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("UMengToken", s);
            edit.commit();
        }
    }
}
