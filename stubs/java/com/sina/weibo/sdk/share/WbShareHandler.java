// Stand-in for the Weibo SDK's share handler: with no Weibo app to hand over to, a share completes at once and its result intent goes through doResultIntent to the sharing activity.
package com.sina.weibo.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public static final String EXTRA_RESULT = "_weibo_resp_errcode";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Context context;
    private boolean registered;

    public WbShareHandler(Context context) {
        this.context = context;
    }

    public void registerApp() {
        registered = true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        boolean empty = message == null
                || (message.textObject == null && message.imageObject == null && message.mediaObject == null);
        // Unlike the Weibo SDK, which hands the share to the Weibo app or web page, this stub
        // ignores clientOnly and decides at once: OK after registerApp with any part set, else
        // FAIL.
        int result = registered && !empty ? RESULT_OK : RESULT_FAIL;
        Log.i("WbShareHandler", "share result " + result);
        final Intent resultIntent = new Intent().putExtra(EXTRA_RESULT, result);
        if (context instanceof WbShareCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doResultIntent(resultIntent, (WbShareCallback) context);
                }
            });
        }
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_RESULT)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_RESULT, RESULT_FAIL)) {
            case RESULT_OK:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
        }
    }
}
