// Stand-in for the Weibo SDK's entry point: keeps the app key that sign-in needs (there is no Weibo app to register with here).
package com.sina.weibo.sdk;

import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
        Log.i("WbSdk", "installed for app key " + authInfo.getAppKey());
    }

    public static AuthInfo getAuthInfo() {
        return sAuthInfo;
    }
}
