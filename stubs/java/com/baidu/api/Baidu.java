// Stand-in for the Baidu OAuth SDK: with no sign-in page to show, authorize() signs in at once and reports the token through the caller's listener.
package com.baidu.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Baidu {
    private static final long EXPIRES_IN_S = 30L * 24 * 3600;
    private final String clientId;
    private final String packageName;
    private final AccessTokenManager accessTokenManager = new AccessTokenManager();

    public Baidu(String clientId, Context context) {
        this.clientId = clientId;
        this.packageName = context.getPackageName();
    }

    public void authorize(Activity activity, boolean isForceLogin, boolean isConfirmLogin,
                          final BaiduDialog.BaiduDialogListener listener) {
        if (isForceLogin || !accessTokenManager.isSessionValid()) {
            // The same app on the same device signs in as the same user; like Baidu's, the token ends in that user's id.
            long user = UUID.nameUUIDFromBytes((clientId + ":" + packageName).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
            accessTokenManager.store(UUID.randomUUID().toString().replace("-", "") + "." + user % 10000000000L, EXPIRES_IN_S);
        }
        final Bundle values = new Bundle();
        values.putString("access_token", accessTokenManager.getAccessToken());
        values.putString("expires_in", String.valueOf(EXPIRES_IN_S));
        Log.i("Baidu", "authorized client " + clientId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public AccessTokenManager getAccessTokenManager() {
        return accessTokenManager;
    }
}
