/*
 * Runs as a foreground service that watches for the screen turning on, using a
 * LockBroadcastReceiver. Each start reads an optional "flag" extra. With no flag, the receiver is
 * registered at once. With flag "1", the service wakes the screen and registers the receiver on a
 * worker thread three seconds later. onDestroy unregisters whatever receiver the field holds.
 * Binding is not offered.
 */
package com.fenromex.story.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.fenromex.story.mobile.android.util.LogUtil;

public class ChildModelService extends Service {

    /**
     * 锁屏广播
     */
    private LockBroadcastReceiver mLockBroadcastReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is only driven through start requests.
        return null;
    }

    @Override
    public void onCreate() {


        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //设置service为前台服务
        // The id must be non-zero, and from API 26 the notification needs a channel.
        // IMPORTANCE_NONE keeps the channel from showing to the user.
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("childModel_channel_id", "childModel_channel_name", NotificationManager.IMPORTANCE_NONE);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(getApplicationContext(), notificationChannel.getId()).build();
        }
        // On API levels below 26 the empty Notification built above is passed unchanged; 2 is the
        // foreground notification id.
        startForeground(2, notification);
        try {
            // A restart by the system brings a null intent, which registers the receiver as a
            // start with no flag does. Any exception in this block is caught below and only
            // printed.
            String flag = intent == null ? null : intent.getStringExtra("flag");
            LogUtil.e("服务onStartCommand：" + flag);
            //初始化锁屏广播
            mLockBroadcastReceiver = new LockBroadcastReceiver();
            //判断是否需要开启广播
            if (flag == null) {
                //绑定广播
                IntentFilter mScreenOffFilter = new IntentFilter();
                mScreenOffFilter.addAction(Intent.ACTION_SCREEN_ON);
                // The filter holds only ACTION_SCREEN_ON, so the receiver's USER_PRESENT branch
                // gets nothing from this registration.
                registerReceiver(mLockBroadcastReceiver, mScreenOffFilter);
            }
            // A non-null flag other than "1" registers nothing, though a new receiver has already
            // replaced the field.
            if (flag != null && "1".equals(flag)) {

                // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on; the lock is
                // released straight away.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                //点亮屏幕
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
                // Acquire the lock
                wl.acquire();
                // Release the lock
                wl.release();

                //等待3秒后再绑定广播
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the sleep is interrupted, the stack trace is printed and the
                            // receiver is still registered.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtil.e("准备启动广播");
                        //绑定广播
                        IntentFilter mScreenOffFilter = new IntentFilter();
                        mScreenOffFilter.addAction(Intent.ACTION_SCREEN_ON);
                        registerReceiver(mLockBroadcastReceiver, mScreenOffFilter);

                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a plain Service the default result is START_STICKY, so the system may restart the
        // service with a null intent, which the null check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
        //取消绑定广播
        LogUtil.e("service 取消 广播");
        // The null check covers a destroy before any start. The IllegalArgumentException arises
        // when the current receiver was never registered, for example after a start with another
        // flag or before the delayed thread ran.
        if (mLockBroadcastReceiver != null) {
            try {
                unregisterReceiver(mLockBroadcastReceiver);

            } catch (IllegalArgumentException e) {
                LogUtil.e("----------异常");
            }
        }
    }
}
