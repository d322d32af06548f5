/*
 * Splash screen that shows a full-screen portrait image and stores an incoming link, then decides
 * which screen comes next. A link URI with a path is rebuilt as an http URL and saved to
 * preferences. On Android M and later, routing waits for the permission check. If permission is
 * refused, a dialog sends the user to the app settings page and closes the splash. The routing
 * runs on a background thread after a short sleep and reads stored preferences. It picks
 * StartConverActivity, LoginActivity or MainActivity, then finishes the splash.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

public class LoadingActivity extends BaseActivity {
    /**
     * Static handle to the "Y_Setting" preferences. It is assigned from the background routing
     * thread on each launch.
     */
    public static SharedPreferences sp;
    /**
     * Compared with the stored "VERSION" int. Any mismatch, including a missing value read as 0,
     * routes to StartConverActivity.
     */
    public static final int VERSION = 1;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.e("activity_attach_time" + System.currentTimeMillis());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flags are requested before super.onCreate and
        // setContentView, because Android rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // The whole content is one ImageView that fills the screen and is stretched with FIT_XY.
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.welcome_picture_wait);
        setContentView(imageView);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            LogUtil.e("uri-Path:" + uri.getPath());
            LogUtil.e("uri-EncodedPath:" + uri.getEncodedPath());
            if (!TextUtils.isEmpty(uri.getPath())) {
                String eUri = "http://" + uri.getHost() + uri.getPath();
                SharedPreferences sharedPreferencesHtml = getSharedPreferences("html_config_name", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferencesHtml.edit();
                editor.putString("html_config_key", eUri);
                editor.commit();
            }
        }
        // From M on, routing waits for checkAllUtil's listener. Below M there is no runtime
        // permission check, and routing starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.e("LoadingActivity_Authority>=M");
            LogUtil.e("7.0以上 开始检查权限");
            checkAllUtil(this, new OnBooleanListener() {
                @Override
                public void onClick(boolean onClick) {
                    LogUtil.e("权限：" + onClick);
                    LogUtil.e("LoadingActivity_checkAllUtil-onClick");
                }

                @Override
                public void finishPermis(final boolean bln) {
                    LogUtil.e("权限：finishPermis    :" + bln);
                    LogUtil.e("LoadingActivity_finishPermis-bln");
                    // Granted permissions start the routing after a one-second sleep on a new
                    // thread. startActivity and finish are called from that thread.
                    if (bln) {
                        //表示已经赋予了权限
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    LogUtil.e("LoadingActivity_ready_go");
                                    sp = getSharedPreferences("Y_Setting", MODE_PRIVATE);
                                    // Routing rules: a logged-in user ("1") goes to LoginActivity
                                    // with is_gst = 1 only when the guest flag is also "1" and
                                    // both names match, and otherwise to MainActivity. A user who
                                    // is not logged in goes to LoginActivity. The different name
                                    // defaults, "user" and "gst", mean missing names never match.
                                    if (sp.getInt("VERSION", 0) != VERSION) {
                                        LogUtil.e("LoadingActivity_go_StartConverActivity");
                                        startActivity(new Intent(LoadingActivity.this,
                                                StartConverActivity.class));
                                        finish();
                                    } else {
                                        SharedPreferences userSP = getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
                                        SharedPreferences gstSp = getSharedPreferences("guestIsLogin", MODE_PRIVATE);
                                        LogUtil.e("isLogin:" + userSP.getString("isLogin", "0"));
                                        if ("1".equals(userSP.getString("isLogin", "0"))) {
                                            if ("1".equals(gstSp.getString("isLogin", "0")) && userSP.getString("name", "user").equals(gstSp.getString("name", "gst"))) {
                                                LogUtil.e("LoadingActivity_go_LoginActivity");
                                                Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                                                LogUtil.e("去登陆界面");
                                                intent.putExtra("is_gst", 1);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                LogUtil.e("去主界面");
                                                LogUtil.e("LoadingActivity_go_MainActivity");
                                                startActivity(new Intent(LoadingActivity.this,
                                                        MainActivity.class));
                                                finish();
                                            }
                                        } else {
                                            LogUtil.e("去登陆界面");
                                            LogUtil.e("LoadingActivity_go_LoginActivity");
                                            startActivity(new Intent(LoadingActivity.this,
                                                    LoginActivity.class));
                                            finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        // When permission is refused, confirming the dialog opens the app's system
                        // settings page and closes the splash.
                        new MyAlertDialog(LoadingActivity.this, R.string.my_alert_dialog_warn, R.string.no_permiss)
                                .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        LogUtil.e("LoadingActivity_go_goAppDetailSettingIntent");
                                        OsUtil.goAppDetailSettingIntent(LoadingActivity.this);
                                        finish();
                                    }
                                })
                                .create().show();
                    }
                }
            });
        } else {
            LogUtil.e("LoadingActivity-Authority<M");
            // Same decision tree as the M branch but after two seconds, so a change to the routing
            // rules must be made in both places.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                        LogUtil.e("LoadingActivity_ready_startactivity");
                        sp = getSharedPreferences("Y_Setting", MODE_PRIVATE);
                        if (sp.getInt("VERSION", 0) != VERSION) {
                            LogUtil.e("LoadingActivity_go_StartConverActivity");
                            startActivity(new Intent(LoadingActivity.this,
                                    StartConverActivity.class));
                            finish();
                        } else {
                            SharedPreferences userSP = getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
                            SharedPreferences gstSp = getSharedPreferences("guestIsLogin", MODE_PRIVATE);
                            LogUtil.e("isLogin:" + userSP.getString("isLogin", "0"));
                            LogUtil.e("isgst:" + gstSp.getString("isLogin", "0"));
                            if ("1".equals(userSP.getString("isLogin","0"))){
                                if("1".equals(gstSp.getString("isLogin", "0")) && userSP.getString("name","user").equals(gstSp.getString("name","gst"))){
                                    LogUtil.e("LoadingActivity_go_LoginActivity");
                                    Intent intent = new Intent(LoadingActivity.this,LoginActivity.class);
                                    LogUtil.e("去登陆界面");
                                    intent.putExtra("is_gst",1);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    LogUtil.e("LoadingActivity_go_MainActivity");
                                    LogUtil.e("去主界面");
                                    startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                                    finish();
                                }
                            }else {
                                LogUtil.e("LoadingActivity_go_LoginActivity");
                                LogUtil.e("去登陆界面");
                                startActivity(new Intent(LoadingActivity.this,LoginActivity.class));
                                finish();
                            }
                        }
                    } catch (InterruptedException e) {
                        LogUtil.e("异常异常");
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.e("StartConverActivity-onKeyDown:" + event.getKeyCode() + "---keycode:" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // onStop and onDestroy only log after the superclass call.
        super.onStop();
        LogUtil.e("LoadingActivity_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("LoadingActivity_onDestroy");
        LogUtil.e("onDestroy");
    }

}
