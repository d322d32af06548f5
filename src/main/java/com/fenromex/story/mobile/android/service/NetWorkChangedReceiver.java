/*
 * Reacts to connectivity broadcasts by starting or stopping the download service. On Wi-Fi, if the
 * current user's "wifi" setting is true, it starts DownloadService when it is not already running.
 * When no network is available, it tells a running download service to pause through a broadcast,
 * then stops it. Ethernet and mobile connections are only logged.
 */
package com.fenromex.story.mobile.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CheckServiceIsRun;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

public class NetWorkChangedReceiver extends BroadcastReceiver {
    /**
     * Both fields are reassigned on every broadcast and hold no state between calls.
     */
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;


    @Override
    public void onReceive(Context context, Intent intent) {
        String mAction = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(mAction)) {

            //获取手机的连接服务管理器，这里是连接管理器类
            mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            netInfo = mConnectivityManager.getActiveNetworkInfo();
            // A null result means there is no active network, which falls to the disconnect branch
            // below.
            if (netInfo != null && netInfo.isAvailable()) {
                String name = netInfo.getTypeName();
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // WiFi网络
                    LogUtil.e("WiFi网络");
                    // The "wifi" setting in the user's config (written by Settings) defaults to true when never saved.
                    boolean wifi = context.getSharedPreferences(MyConstant.getUserName(context) + SharedPreferenceUtils.User_Config, Context.MODE_PRIVATE).getBoolean("wifi", true);
                    LogUtil.e(wifi+"");
                    if (wifi) {
                        startServiceForDownload(context);
                    }
                } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    // 有线网络
                    LogUtil.e("有线网络");
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // 3g网络
                    LogUtil.e("3g网络");
                }
            } else {
                //1 通知下载服务，已经断网,下载数据项为和暂停的效果是一样的
                //2 停止下载服务
                // 没有任何网络
                LogUtil.e("网络断开");
                // The service is found by its class name as a string, so renaming DownloadService
                // would silently break this check.
                boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(context, "com.fenromex.story.mobile.android.service.DownloadService");
                LogUtil.e(isDownloadServiceRunning+"");
                if (isDownloadServiceRunning) {
                    //下载服务正在运行,发送出去自定义广播
                    StoryInformation storyInfor = new StoryInformation();
                    //设置为停止服务
                    Intent intent1 = new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_PAUSE).putExtra("fileInfo", storyInfor);
                    // The pause broadcast goes out before the stop request, so listeners hear of
                    // the pause first.
                    context.sendBroadcast(intent1);
                    context.stopService(new Intent(context, DownloadService.class));
                }

            }
        }
    }

    /**
     * Skips starting when the service already runs. From API 26 the start must be a foreground
     * start, which obliges the service to call startForeground soon after.
     */
    private void startServiceForDownload(Context context) {
        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(context, "com.fenromex.story.mobile.android.service.DownloadService");
        LogUtil.e(isDownloadServiceRunning+"");
        if (!isDownloadServiceRunning) {
            Intent intent = new Intent(context, DownloadService.class).setAction(DownloadService.START_SERCICE);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
