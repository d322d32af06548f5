// Stand-in for the Weibo SDK's sign-in handler: with no Weibo app to hand over to, authorize() signs in at once and reports a token through the listener.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.util.UUID;

public class SsoHandler {
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(final WbAuthListener listener) {
        final AuthInfo info = WbSdk.getAuthInfo();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    listener.onFailure(new WbConnectErrorMessage("-1", "WbSdk.install was not called"));
                    return;
                }
                // The same app on the same device signs in as the same user; each sign-in gets a new token.
                UUID user = UUID.nameUUIDFromBytes((info.getAppKey() + ":" + activity.getPackageName()).getBytes());
                String uid = String.valueOf((user.getMostSignificantBits() & Long.MAX_VALUE) % 10000000000L);
                String token = UUID.randomUUID().toString().replace("-", "");
                String refresh = UUID.randomUUID().toString().replace("-", "");
                Log.i("SsoHandler", "signed in uid " + uid);
                listener.onSuccess(new Oauth2AccessToken(uid, token, refresh, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            }
        });
    }

    /** Nothing was handed over to another app, so there is no result to read here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.i("SsoHandler", "authorizeCallBack " + requestCode + "/" + resultCode);
    }
}
