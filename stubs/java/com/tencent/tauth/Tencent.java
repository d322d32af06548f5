// Stand-in for the QQ SDK: with no QQ app to hand over to, login and shares complete at once and report through the caller's IUiListener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final long EXPIRES_IN_S = 90L * 24 * 3600;
    private final String appId;
    private final Context context;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    /**
     * Unlike the QQ SDK, which keeps one instance per app id, this stub builds a new Tencent on
     * every call, so a login on one instance is not seen by another.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context.getApplicationContext());
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    /**
     * Unlike the QQ SDK, which opens QQ or a web page, this stub signs in at once, always returns
     * 0 and posts the reply on the main thread.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        // The same app on the same device signs in as the same user; each login gets a new token.
        String openid = UUID.nameUUIDFromBytes((appId + ":" + context.getPackageName()).getBytes())
                .toString().replace("-", "").toUpperCase();
        accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        expiresAt = System.currentTimeMillis() + EXPIRES_IN_S * 1000;
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0).put("openid", openid).put("access_token", accessToken)
                    .put("expires_in", EXPIRES_IN_S).put("scope", scope);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i("Tencent", "login openid " + openid);
        complete(listener, json);
        return 0;
    }

    public void logout(Context context) {
        accessToken = null;
        expiresAt = 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, final IUiListener listener) {
        if (TextUtils.isEmpty(params.getString("targetUrl")) || TextUtils.isEmpty(params.getString("title"))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-6, "title and targetUrl are required", null));
                }
            });
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, json);
    }

    private static void complete(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** Reads a result handed back in an activity result ("key_response" JSON), if any. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (response == null) {
            listener.onError(new UiError(-1, "no response", null));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }
}
