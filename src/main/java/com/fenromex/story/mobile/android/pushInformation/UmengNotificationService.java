/*
 * Service subclass that receives Umeng push messages; onMessage only writes a log line and reads
 * neither the context nor the intent.
 */
package com.fenromex.story.mobile.android.pushInformation;

import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.util.LogUtil;
import com.umeng.message.UmengMessageService;

public class UmengNotificationService extends UmengMessageService {

    @Override
    public void onMessage(final Context context, final Intent intent) {
        LogUtil.e("UmengNotificationService");
    }
}
