/*
 * Serves as a shared base activity that applies a theme, reports app start and page resume and
 * pause to Umeng, and closes itself when a "finish_sys" broadcast carries IsFinishSys set to
 * "finish". Its permission chain walks a fixed permission array one entry at a time. checkAllUtil
 * checks the entry at permissionIndex and requests it if missing, and onRequestPermissionsResult
 * resumes the walk after the user answers; both share the index and the stored listener. On
 * destroy it unregisters the receiver and may send an error report.
 */
package com.fenromex.story.mobile.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SendEmail2Server;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate and removed in onDestroy; the null check there covers a destroy that
     * happens before onCreate registered it.
     */
    private FinishSysBroadcastReceiver finishSysBroadcastReceiver;
    /**
     * Kept so the asynchronous permission result can reach the caller; each checkAllUtil call
     * replaces it.
     */
    private OnBooleanListener onPermissionListener;
    /**
     * Walked in array order from index 0 to the last index, which is 9 for these ten entries.
     */
    private String[] permissions={Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.SET_WALLPAPER,Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,Manifest.permission.WAKE_LOCK};
    /**
     * Set to true only for the duration of the success-path finishPermis call, then reset to
     * false.
     */
    private boolean isLast=false;
    /**
     * Reset to 0 whenever the chain ends, by success or denial, so the next checkAllUtil starts
     * over from the first entry.
     */
    private int permissionIndex=0;
    /**
     * onClick reports each single request's answer; finishPermis reports the end of the chain and
     * receives true only when every entry ended up granted.
     */
    public interface OnBooleanListener{
        void onClick(boolean ok);
        void finishPermis(boolean isLast);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityBaseTheme);
        LogUtil.e("BaseActivity_oncreate");

        //友盟推送,应用启动
        PushAgent.getInstance(this).onAppStart();

        finishSysBroadcastReceiver = new FinishSysBroadcastReceiver();
        // Registered here and removed only in onDestroy, so the receiver also runs while the
        // activity is stopped.
        registerReceiver(finishSysBroadcastReceiver, new IntentFilter("finish_sys"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计页面打开,在onResume中调用
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("BaseActivity_onStop");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.e("BaseActivity_onKeyDown:"+event.toString());
        return super.onKeyDown(keyCode,event);
    }
    /**
     * Already granted entries advance the index and recurse at once, so runs of granted entries
     * are skipped in one call. For example, with entries 0 to 3 granted and 4 missing, recursion
     * reaches 4, requests it and returns, leaving onRequestPermissionsResult to continue. The
     * context is cast to Activity, so it must be one.
     */
    public void checkAllUtil(Context context,OnBooleanListener onBooleanListener){
        this.onPermissionListener=onBooleanListener;
        if (ActivityCompat.checkSelfPermission(context, permissions[permissionIndex])!= PackageManager.PERMISSION_GRANTED){
            LogUtil.e("没有权限");
            //如果返回false说明是第一次开始，或者拒绝后，不让再并提示的情况
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permissions[permissionIndex])){
                LogUtil.e("--------");
                LogUtil.e("BaseActivity_shouldShowRequestPermissionRationale");
                ActivityCompat.requestPermissions((Activity)context, new String[]{permissions[permissionIndex]}, 1);
            }else {
                LogUtil.e("没有权限，申请一下"+permissions[permissionIndex]);
                LogUtil.e("BaseActivity_no_PermissionRationale");
                ActivityCompat.requestPermissions((Activity)context, new String[]{permissions[permissionIndex]}, 1);
            }
        }else{
            LogUtil.e(permissions[permissionIndex]+"有权限");
            // At the last index the walk is complete.
            if (permissionIndex!=permissions.length-1){
                permissionIndex++;
                LogUtil.e("BaseActivity_checkAllUtil");
                checkAllUtil(this,onPermissionListener);
            }else{
                LogUtil.e("BaseActivity_finishPermis");
                permissionIndex=0;
                isLast=true;
                onPermissionListener.finishPermis(isLast);
                isLast=false;
            }
        }
    }

    /**
     * grantResults[0] is enough because each request carries a single permission. An empty result
     * array does nothing and leaves the index unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.e("BaseActivity_onRequestPermissionsResult"+requestCode);
        switch (requestCode) {
            case  1: {
                if (grantResults.length >= 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { //判断是否已授权
                        LogUtil.e("BaseActivity_onRequestPermissionsResult-yes");
                        if (null!=onPermissionListener)
                            onPermissionListener.onClick(true);

                        LogUtil.e("权限通过");
                        // this.permissions is needed here because the parameter of the same name
                        // shadows the field.
                        if (permissionIndex< this.permissions.length-1){
                            LogUtil.e(permissionIndex+"：继续检测");
                            permissionIndex++;
                            checkAllUtil(this,onPermissionListener);
                        }else{
                            LogUtil.e(permissionIndex+"：检测完成");
                            permissionIndex=0;
                            isLast=true;
                            onPermissionListener.finishPermis(isLast);
                            isLast=false;
                        }

                    } else {
                        LogUtil.e("BaseActivity_onRequestPermissionsResult-no");
                        if (null!=onPermissionListener)
                            onPermissionListener.onClick(false);

                        // A denial stops the chain: the remaining entries are not checked, and the
                        // next checkAllUtil starts from the first.
                        permissionIndex=0;
                        isLast=false;
                        onPermissionListener.finishPermis(isLast);
                    }
                }
                break;
            }
            default:
                // Other request codes go to the framework's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishSysBroadcastReceiver != null)
            unregisterReceiver(finishSysBroadcastReceiver);

        // Only the user flag decides the report below; the guest flag is only logged.
        SharedPreferences userSP = getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
        SharedPreferences gstSp = getSharedPreferences("guestIsLogin", MODE_PRIVATE);

        LogUtil.e("isLogin:"+userSP.getString("isLogin","0"));
        LogUtil.e("isgst:"+gstSp.getString("isLogin","0"));
        // The report goes out whenever the stored value is missing or anything other than "1",
        // since the default is "0".
        if (!"1".equals(userSP.getString("isLogin","0"))){
            LogUtil.e("准备发送邮件");
            SendEmail2Server.getInstance().send(this,"story-error");
        }
        LogUtil.e("BaseActivity_onDestroy");
    }

    /**
     * Non-static, so onReceive can call the enclosing activity's finish().
     */
    private class FinishSysBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e("BaseActivity_FinishSysBroadcastReceiver");
            String finishSys = intent.getStringExtra("IsFinishSys");
            // Any other value, or a missing extra, is ignored.
            if ("finish".equals(finishSys)) {
                finish();
            }
        }
    }
}
