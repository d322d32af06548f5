/*
 * Saves the uid and access token of an OAuth token into a private preferences file, replacing any
 * earlier pair.
 */
package com.fenromex.story.mobile.android.biz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权得到的 uid 和 access_token
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_access_token";

    public static void writeAccessToken(Activity activity, Oauth2AccessToken token) {
        // With nothing to write or nowhere to write it, the stored values are left untouched.
        if (activity == null || token == null) {
            return;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("uid", token.getUid());
        editor.putString("access_token", token.getToken());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
