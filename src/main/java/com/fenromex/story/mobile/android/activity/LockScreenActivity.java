/*
 * Shows a full-screen playback control panel over the keyguard, and from it sends the user either
 * to the player or to a device-admin lock. onCreate sets the window flags and registers a
 * HomeWatcherReceiver for system-dialog closes. It then builds a SlideLayout that is given a
 * MyLockScreenActivityHandler. When that handler gets a message whose what is 1, it either locks
 * the device through DevicePolicyManager and restarts ChildModelService with flag "1", or asks for
 * admin rights, and then finishes the activity. Home, recent-apps and assist presses instead open
 * PlayerActivity and send the lock broadcast with flag "1". The receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.service.ChildModelService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ScreenUtils;
import com.fenromex.story.mobile.android.widget.SlideLayout;

import java.lang.ref.WeakReference;

public class LockScreenActivity extends Activity{
    /**
     * Registered in onCreate and unregistered in onDestroy, which relies on it being set before
     * the activity can be destroyed.
     */
    private HomeWatcherReceiver mHomeWatcherReceiver;
    private SlideLayout mSlideLayout;

    //定义DevicePolicyManager管理设备的相关属性
    private DevicePolicyManager mDevicePolicyManager;
    /**
     * This field and mDevicePolicyManager are only filled inside the handler's what == 1 branch,
     * and activeManager reads mComponentName, so activeManager must run after that assignment.
     */
    private ComponentName mComponentName;

    /**
     * Taken from the application in onCreate; it may be null, which initView and the play button
     * check before each use.
     */
    private MediaPlayerManager mediaPlayerManager;
    private MyApplication mMyApplication;

    /**
     * Created before initView so that setHandler receives a non-null handler.
     */
    private MyLockScreenActivityHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView adds content; the framework
        // throws if they come later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏通知栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the window appear on top of the keyguard, ask to dismiss a non-secure
        // keyguard, and turn the screen on when the activity starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        //注册监听home 事件
        mMyApplication = MyApplication.getInstance();
        mediaPlayerManager = mMyApplication.getMediaPlayerManager();
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra, and HomeWatcherReceiver uses that
        // extra to tell a Home press from recent apps, assist or lock.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeWatcherReceiver, filter);

        // Must come before initView, which looks up slidelayout by id in this layout.
        setContentView(R.layout.activity_lockscreen);

        //一键锁屏 ，承用手机自带device manager 实现
        mHandler = new MyLockScreenActivityHandler(this);
        initView();
    }


    /**
     * Holds the activity only through a WeakReference so a queued message does not keep a finished
     * activity alive; if the reference has been cleared, the message does nothing.
     */
    private static class MyLockScreenActivityHandler extends Handler {
        WeakReference<LockScreenActivity> mWeekReference;

        public MyLockScreenActivityHandler(LockScreenActivity mLockScreenActivity) {
            mWeekReference = new WeakReference<LockScreenActivity>(mLockScreenActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LockScreenActivity mLockScreenActivity = mWeekReference.get();
            if (mLockScreenActivity == null) {
                return;
            }

            // Only what == 1 is acted on; every other message code is ignored.
            if (msg.what == 1) {
                LogUtil.e("---------开启解锁，结束界面");
                KeyguardManager mKeyguardManager = (KeyguardManager) mLockScreenActivity.getSystemService(KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("CustomLockScreen");
                mKeyguardLock.reenableKeyguard();
                //1.利用mDevicePolicyManager获取设备管理服务
                mLockScreenActivity.mDevicePolicyManager = (DevicePolicyManager) mLockScreenActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                //2.利用mComponentName获得广播接受者
                mLockScreenActivity.mComponentName = new ComponentName(mLockScreenActivity.getBaseContext(), LockReceiver.class);

                // lockNow needs LockReceiver to be an active device admin and throws
                // SecurityException otherwise, so without the grant the code falls through to the
                // admin request.
                if (mLockScreenActivity.mDevicePolicyManager.isAdminActive(mLockScreenActivity.mComponentName)) {
                    //3.使用mDevicePolicyManager的lockNow方法来锁屏
                    mLockScreenActivity.stopService(new Intent(mLockScreenActivity.getBaseContext(), ChildModelService.class));
                    KeyguardManager mKeyguardManager2 = (KeyguardManager) mLockScreenActivity.getSystemService(KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock mKeyguardLock2 = mKeyguardManager2.newKeyguardLock("CustomLockScreen");
                    mKeyguardLock2.reenableKeyguard();
                    mLockScreenActivity.mDevicePolicyManager.lockNow();

                    // The dim wake lock with ACQUIRE_CAUSES_WAKEUP is acquired and released at
                    // once, so it only wakes the screen briefly right after lockNow has turned it
                    // off.
                    PowerManager manager = (PowerManager) mLockScreenActivity.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
                    wl.acquire();
                    wl.release();
                    LogUtil.e("准备启动服务");
                    Intent intent1 = new Intent(mLockScreenActivity.getBaseContext(), ChildModelService.class);
                    intent1.putExtra("flag", "1");
                    // From Android O, background service starts are restricted, so
                    // startForegroundService is used; the service then has to call startForeground
                    // within a few seconds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mLockScreenActivity.startForegroundService(intent1);
                    } else {
                        mLockScreenActivity.startService(intent1);
                    }
                    Intent intent = new Intent(mLockScreenActivity.getBaseContext(), PlayerActivity.class);
                    mLockScreenActivity.startActivity(intent);
                    // Same action and flag "1" as the broadcasts that HomeWatcherReceiver sends.
                    Intent intent3 = new Intent("com.fenromex.story.mobile.brocast.lock");
                    intent3.putExtra("flag", "1");
                    mLockScreenActivity.sendBroadcast(intent3);

                } else {
                    //如果没有权限,获取权限
                    mLockScreenActivity.activeManager();
                }
                // Runs on both branches, so the activity closes whether it locked the device or
                // opened the admin request.
                mLockScreenActivity.finish();
            }
        }
    }

    /**
     * 获取权限
     */
    private void activeManager() {
        // Opens the system screen asking the user to enable LockReceiver as a device admin. The
        // activity finishes straight after, so the grant only takes effect on a later what == 1
        // message.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        //权限列表
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "一键锁屏");
        startActivity(intent);
    }

    /**
     * 屏蔽返回键和菜单键
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back fall to the shared return true, which consumes them so neither one closes
        // the lock screen; every other key goes to the default handling.
        int action = event.getKeyCode();
        switch (action) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    /**
     * 相当于监听器
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
        private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.e("---------onReceive: action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                LogUtil.e("-------reason: " + reason);

                // Home, recent apps and assist all open PlayerActivity and send the lock
                // broadcast; "lock" only logs, and a missing or unknown reason does nothing.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {  // 短按    "Home"键
                    LogUtil.e("-----------homekey");
                    Intent intent2 = new Intent(LockScreenActivity.this, PlayerActivity.class);
                    startActivity(intent2);
                    Intent intent3 = new Intent("com.fenromex.story.mobile.brocast.lock");
                    intent3.putExtra("flag", "1");
                    sendBroadcast(intent3);
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {  // 长按"Home"键   或者 activity切换键
                    LogUtil.e("---------long press home key or activity switch");
                    Intent intent2 = new Intent(LockScreenActivity.this, PlayerActivity.class);
                    startActivity(intent2);
                    Intent intent3 = new Intent("com.fenromex.story.mobile.brocast.lock");
                    intent3.putExtra("flag", "1");
                    sendBroadcast(intent3);
                } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {  // 锁屏
                    LogUtil.e("lock");
                } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {  // 长按Home键
                    LogUtil.e("----------assist");
                    Intent intent2 = new Intent(LockScreenActivity.this, PlayerActivity.class);
                    startActivity(intent2);
                    Intent intent3 = new Intent("com.fenromex.story.mobile.brocast.lock");
                    intent3.putExtra("flag", "1");
                    sendBroadcast(intent3);
                }
            }
        }
    }

    /**
     * Fills the SlideLayout with lock_layout and wires in the handler and the play button. It then
     * syncs the layout to the current player state, so the button matches playback when the screen
     * opens.
     */
    private void initView() {
        mSlideLayout = (SlideLayout) findViewById(R.id.slidelayout);
        mSlideLayout.setLayout(this, R.layout.lock_layout);
        mSlideLayout.setHandler(mHandler);
        mSlideLayout.setButtonClickListener(R.id.play_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayerManager != null) {
                    // 2、3 为播放中或暂停中
                    if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PAUSE
                            || mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
                        mediaPlayerManager.pauseOrPlayer();
                        // The state is read again after the toggle so the layout shows the new
                        // state rather than the old one.
                        mSlideLayout.changeView(mediaPlayerManager.getPlayerState());
                    } else {
                        CustomToast.showToast(LockScreenActivity.this, getString(R.string.lock_screen_acvitity_cannot_find_story_2_play));
                    }
                } else {
                    CustomToast.showToast(LockScreenActivity.this, getString(R.string.lock_screen_acvitity_cannot_find_story_playing));
                }
            }
        });
        if (mediaPlayerManager != null)
            mSlideLayout.changeView(mediaPlayerManager.getPlayerState());

        mSlideLayout.setOnTouchListener(new View.OnTouchListener() {
            // Keeps the ACTION_DOWN position until the matching ACTION_UP; it belongs to this one
            // listener instance.
            float y = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float yUp = event.getY();
                        float diff = yUp - y;
                        LogUtil.e(diff + "");
                        int height = ScreenUtils.getWindowHeight(LockScreenActivity.this);
                        // Only a long downward drag reveals the layout. For example, with a window
                        // height of 1920 and dip2px returning 720, the drag must exceed 1200; an
                        // upward drag gives a negative diff and never qualifies.
                        if(diff > height - ScreenUtils.dip2px(LockScreenActivity.this, 240f)){
                            mSlideLayout.show();
                        }
                        break;
                }
                // Returning false lets the layout's own touch handling still run.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; skipping it would leak the receiver past the
        // activity.
        unregisterReceiver(mHomeWatcherReceiver);
    }

    /**
     * Blocks the calling thread for about 30 seconds. It requests a secure keyguard exit, sleeps
     * ten one-second steps, disables the keyguard through its own lock, sleeps twenty more, then
     * re-enables it and logs how long that took.
     */
    void test() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        String TAG = getLocalClassName();
        KeyguardManager.OnKeyguardExitResult onKeyguardExitResult = new KeyguardManager.OnKeyguardExitResult() {
            @Override
            public void onKeyguardExitResult(boolean b) {
                if(b) {
                    Log.i("---", "successfull to do Keyguard exit");
                }
                else {
                    Log.i("---", "fail to do Keyguard exit");
                }
            }
        };
        keyguardManager.exitKeyguardSecurely(onKeyguardExitResult);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(TAG);
        int i = 10;
        while (i > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("---", "We will unlock the screen in " + i + " seconds");
            i--;
        }
        keyguardLock.disableKeyguard();
        i = 20;
        while (i > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("---", "We will roll back the state of Keyguard in " + i + " seconds");
            i--;
        }
        long t = System.currentTimeMillis();
        keyguardLock.reenableKeyguard();
        Log.i("---", "time:" + (System.currentTimeMillis() - t));
    }
}
