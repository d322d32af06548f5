/*
 * Handles two broadcasts. A screen-on broadcast opens LockScreenActivity in a new task kept out of
 * recents. A user-present broadcast stops ChildModelService, whose onDestroy then unregisters this
 * receiver.
 */
package com.fenromex.story.mobile.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.activity.LockScreenActivity;
import com.fenromex.story.mobile.android.util.LogUtil;

/**
 * @类说明：广播接收器
 */
public class LockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is read with no null check, and the comparisons below call equals on it.
        LogUtil.e("---------接受到广播：" + intent.getAction());
        //收到激活屏幕的广播，将密码锁界面显示。
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            LogUtil.e("---------屏幕亮的广播为：android.intent.action.SCREEN_ON");
            LogUtil.e("---------特定广播");

            Intent mLockIntent = new Intent(context, LockScreenActivity.class);
            //FLAG_ACTIVITY_NEW_TASK   必要，否则提示，addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)报错
            //Calling startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?
            //FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS  不显示在最近任务列表中
            mLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(mLockIntent);

        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            //解锁后，停止锁屏服务。
            LogUtil.e("---------屏幕亮的广播为：android.intent.action.USER_PRESENT");
            // Stopping the service runs its onDestroy, which unregisters the registered
            // LockBroadcastReceiver.
            context.stopService(new Intent(context, ChildModelService.class));
        }

    }
}
