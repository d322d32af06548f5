/*
 * Device-admin receiver that logs on each broadcast and on enable and disable, then defers to
 * DeviceAdminReceiver. Its onReceive dispatches to the callbacks, so one enable broadcast logs
 * twice.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.util.LogUtil;

public class LockReceiver extends DeviceAdminReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e("接收");
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        LogUtil.e("激活");
        super.onEnabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        LogUtil.e("取消");
        super.onDisabled(context, intent);
    }
}
