/*
 * Settings screen for the signed-in user. On first creation it inflates and caches the view
 * weakly, injects fields, then runs init, initListeners and caculateCacheSize in that order. init
 * opens a per-user SharedPreferences file and seeds each switch from MyApplication. Every switch
 * change or seek-time entry is then written both to MyApplication and to that file. Row clicks go
 * through onClick(View) or their own listeners: share, notification settings, cache clearing,
 * feedback, about and rating. Clearing wipes the WebView cache, the app files and cache
 * directories (on a worker thread) and the log files, then shows "0KB".
 */
package com.fenromex.story.mobile.android.fragment;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AboutActivity;
import com.fenromex.story.mobile.android.activity.FeedBackActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ScoreUtils;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyWebView;
import com.fenromex.story.mobile.android.widget.SlideSwitchView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * A simple {@link Fragment} subclass.
 */
public class CommandFragment extends Fragment implements SlideSwitchView.OnSwitchChangedListener, View.OnClickListener {

    /**
     * Name of the hidden AppOpsManager field that isNotificationEnabled reads by reflection.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    /**
     * Name of the hidden AppOpsManager method that isNotificationEnabled calls by reflection.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    /**
     * Outcome codes written into msg.what by the worker thread in clearAppCache.
     */
    private static final int CLEAN_SUC = 123;
    private static final int CLEAN_FAIL = 456;
    /**
     * Package name looked up among the installed apps when the rating row is clicked.
     */
    private static final String APP_FROM_STORE = "com.tencent.android.qqdownloader";
    private static final String APP_FROM_YINGYONGBAO = "com.tencent.android.qqdownloader";
    private static final String APP_FROM_GOOGLE_PAY = "com.android.vending";

    private MyApplication app;
    private RelativeLayout mRelativeLayout, mNotifyRelativeLayout, mClearRelativeLayout;
    private SlideSwitchView nightMode;
    @ViewInject(R.id.fragment_command_rl_sec)
    private TextView rlSec;
    /**
     * Lets onCreateView reuse the built view across calls while it is still alive, as in the other
     * fragments.
     */
    private WeakReference<View> mRootView;
    @ViewInject(R.id.fragment_command_rl_ssv_start)
    private SlideSwitchView ssvStart;
    @ViewInject(R.id.fragment_command_rl_ssv_wifi)
    private SlideSwitchView ssvWifi;
    @ViewInject(R.id.fragment_command_rl_ssv_send)
    private SlideSwitchView ssvSend;
    @ViewInject(R.id.fragment_command_rl_ssv_update)
    private SlideSwitchView ssvUpdate;
    @ViewInject(R.id.fragment_command_rl_gogo)
    private RelativeLayout rlGoGo;
    @ViewInject(R.id.fragment_command_rl_about)
    private RelativeLayout about;
    /**
     * Both are set only in init, and only when a user name was found; they point at that user's
     * own settings file.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private TextView fileSizeTV;
    private RelativeLayout mFeedBackRelatativeLayout;
    @ViewInject(R.id.activity_about_grade)
    private RelativeLayout grade;
    private TextView qqgroup;
    /**
     * The inflated root, kept in a field so that init can look up rows that are not injected.
     */
    private View view = null;
    private RelativeLayout mSharedRelativeLayout;

    public CommandFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds and wires the view only when no live cached view exists; init must run before
        // initListeners because it looks up mSharedRelativeLayout.
        if (mRootView == null || mRootView.get() == null) {
            view = inflater.inflate(R.layout.fragment_command, null);
            mRootView = new WeakReference<>(view);

            x.view().inject(this, view);

            init();
            initListeners();

            caculateCacheSize();
        } else {
            // A reused view may still belong to its previous container, so it is detached before
            // being handed back.
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        return mRootView.get();
    }

    private void initListeners() {
        rlGoGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the seek step in seconds through a numeric dialog; both buttons just
                // dismiss it, and the typed text arrives through the gettext callback below.
                final EditText etSec = new EditText(getActivity());
                etSec.setInputType(InputType.TYPE_CLASS_NUMBER);
                MyAlertDialog myAlertDialog = new MyAlertDialog(getContext(), "请输入快退/快进时间(2秒-60秒)", "");
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setView(new CustomAlertDialog.Builder.GetEditText() {//设置EditText框，可从中获取输入的文本
                    @Override
                    public void gettext(String text) {
                        // Empty input leaves the current setting untouched.
                        if (!"".equals(text)) {

                            int sec;
                            // Text that does not parse as an int, such as "12a" or "99999999999",
                            // which overflows, falls back to 60.
                            try {
                                sec = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                sec = 60;
                            }
                            // Clamps to 2 through 60: "90" becomes 60, "1" or "-5" becomes 2, and
                            // "15" stays 15.
                            if (sec >= 60) {
                                sec = 60;
                            } else if (sec <= 2) {
                                sec = 2;
                            }
                            app.setSec(sec);
                            editor.putInt("sec", sec);
                            // commit writes synchronously, so the value is on disk before the
                            // label is refreshed from the application object.
                            editor.commit();
                            rlSec.setText(app.getSec() + "秒");
                        }
                    }
                }, new CustomAlertDialog.DialogOnKeyDownListener() {
                    @Override
                    public void onKeyDownListener(int keyCode, KeyEvent event) {

                    }
                }, InputType.TYPE_CLASS_NUMBER
                ).create().show();


            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);

            }
        });
        // The share row goes through onClick(View); mSharedRelativeLayout was found in init, which
        // has already run.
        mSharedRelativeLayout.setOnClickListener(this);
    }

    /**
     * 缓存是当前用户的个人数据
     */
    private void init() {
        fileSizeTV = (TextView) view.findViewById(R.id.file_size);
        mSharedRelativeLayout = (RelativeLayout) view.findViewById(R.id.shared);
        // A user name of "-1" means it could not be read. In that case only the log line runs:
        // preferences, editor and app stay unset, and the switches and rows below are neither
        // seeded nor wired.
        String userName = MyConstant.getUserName(getActivity());
        if (userName.equals("-1")) {
            LogUtil.e("获取用户名错误");
        } else {
            // The file name is the user name plus User_Config, so each user keeps a separate set
            // of settings.
            preferences = getActivity().getSharedPreferences(userName + SharedPreferenceUtils.User_Config, Context.MODE_PRIVATE);
            editor = preferences.edit();

            app = MyApplication.getInstance();
            // Switches are seeded from the application's in-memory values before this fragment
            // registers itself as their listener a few lines below.
            ssvStart.setChecked(app.isStart());

            ssvWifi.setChecked(app.isWifi());

            ssvSend.setChecked(app.isSend());

            ssvUpdate.setChecked(app.isUpdate());

            rlSec.setText(app.getSec() + "秒");

            //添加点击事件
            ssvStart.setOnChangeListener(this);
            ssvWifi.setOnChangeListener(this);
            ssvSend.setOnChangeListener(this);
            ssvUpdate.setOnChangeListener(this);
            //设置了夜间模式
            if (Build.VERSION.SDK_INT >= 21) {
                mRelativeLayout = (RelativeLayout) view.findViewById(R.id.night_rl);
                mRelativeLayout.setVisibility(View.GONE);
                nightMode = (SlideSwitchView) view.findViewById(R.id.fragment_command_rl_night_mode);
                nightMode.setChecked(app.isChangeNight());
                nightMode.setOnChangeListener(this);
            }
            //设置了通知的判断
            mNotifyRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl_notify);
            mNotifyRelativeLayout.setOnClickListener(this);
            //设置了缓存清除
            mClearRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl_clear);
            mClearRelativeLayout.setOnClickListener(this);

            mFeedBackRelatativeLayout = (RelativeLayout) view.findViewById(R.id.feedback);
            mFeedBackRelatativeLayout.setOnClickListener(this);

            grade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scans the installed packages for APP_FROM_STORE. On a match it opens this
                    // app's page in that store and returns at once; with no match, or an empty
                    // list, it falls back to goMark.
                    ArrayList<String> arrayList = ScoreUtils.InstalledAPPs(getContext());
                    String pkn = getActivity().getPackageName();
                    if (arrayList.size() != 0) {
                        for (String str :
                                arrayList) {
                            LogUtil.e(str);
                            if (APP_FROM_STORE.equals(str)) {

                                ScoreUtils.launchAppDetail(pkn, str);
                                return;
                            }
                        }
                        goMark();
                    } else {
                        goMark();
                    }

                }
            });

        }
    }

    private void goMark() {

        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToMarket);
        } catch (Exception e) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), "抱歉，没有找到您手机上的应用商城");

            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                }
            }).create().show();
            e.printStackTrace();
        }
    }

    /**
     * 监听开关发生改变的回调
     *
     * @param switchView
     * @param isChecked
     */
    @Override
    public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
        // Each switch id maps to one application setter and one preference key: start, wifi, send,
        // update or changeNight. Every change is committed at once; ids it does not know are
        // ignored.
        switch (switchView.getId()) {
            case R.id.fragment_command_rl_ssv_start://记住上次播放状态

                LogUtil.e(switchView.getId() + "onSwitchChange: " + isChecked);
                app.setIsStart(isChecked);
                editor.putBoolean("start", isChecked);
                editor.commit();
                break;
            case R.id.fragment_command_rl_ssv_wifi://仅wifi联网

                LogUtil.e(switchView.getId() + "onSwitchChange: " + isChecked);
                app.setIsWifi(isChecked);
                editor.putBoolean("wifi", isChecked);
                editor.commit();

                break;
            case R.id.fragment_command_rl_ssv_send://允许上传日记

                LogUtil.e(switchView.getId() + "onSwitchChange: " + isChecked);
                app.setIsSend(isChecked);
                editor.putBoolean("send", isChecked);
                editor.commit();
                break;
            case R.id.fragment_command_rl_ssv_update:

                LogUtil.e(switchView.getId() + "onSwitchChange: " + isChecked);
                app.setIsUpdate(isChecked);
                editor.putBoolean("update", isChecked);
                editor.commit();
                break;
            case R.id.fragment_command_rl_night_mode:
                LogUtil.e(switchView.getId() + "onSwitchChange: " + isChecked);

                // Sets the process-wide AppCompat default night mode, which AppCompat activities
                // apply when they are created or recreated.
                if (isChecked) {
                    LogUtil.e("" + isChecked);

                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    LogUtil.e("" + isChecked);

                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                app.setChangeNight(isChecked);
                editor.putBoolean("changeNight", isChecked);
                editor.commit();
                break;
            default:
                break;

        }
    }

    /**
     * 判断通知是否开启
     *
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {
        // Calls the hidden AppOpsManager.checkOpNoThrow by reflection for the notification-posting
        // op, with this app's uid and package name. It returns true only when the result equals
        // MODE_ALLOWED; any of the caught reflection failures makes it return false.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // OP_POST_NOTIFICATION is static, so the object passed to get is ignored and the
            // field's op code is read.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The id checks are separate ifs rather than else-ifs; since a view has one id, at most
        // one of them matches.
        int id = view.getId();
        if (id == R.id.shared) {

            Intent intent = new Intent(getContext(), ShareActivity.class);
            intent.putExtra("qr", "true");
            startActivity(intent);
        }
        if (id == R.id.rl_notify) {
            // VERSION_CODES.BASE is API level 1, so the first branch holds on every device; either
            // way the general system Settings screen opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {

                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);

            } else if (Build.VERSION.SDK_INT >= 21) {


                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);

            }
        }
        if (id == R.id.rl_clear) {
            // Cancel does nothing. Confirm clears the WebView cache, starts deleting the app files
            // on a background thread and deletes the log files, then shows "0KB" without waiting
            // for that thread.
            new MyAlertDialog(getContext(), getString(R.string.my_alert_dialog_prompt), "是否清空缓存？").setAlertDialog(
                    getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            clearWebView(getActivity());
                            clearAppCache();
                            clearLogFile();
                            fileSizeTV.setText("0KB");

                        }
                    }).create().show();

        }
        if (id == R.id.feedback) {
            LogUtil.e("我要反馈");

            Intent intent = new Intent(getContext(), FeedBackActivity.class);
            intent.putExtra("title", "我要反馈");
            startActivity(intent);
        }
    }

    /**
     * 清除webview缓存
     *
     * @param context
     */
    private void clearWebView(Context context) {
        // A throwaway web view serves only to call clearCache(true). The WebView cache is shared
        // across the app, so this clears it for every web view, including the disk files. The
        // instance is then destroyed.
        MyWebView webView = new MyWebView(context, "");
        webView.clearCache(true);
        webView.destroy();

    }

    /**
     * 获取log文件大小
     *
     * @return
     */
    private long getLogSize() {
        // Log size as reported by LogUtil.getAllPath; caculateCacheSize adds it to the total.
        return LogUtil.getAllPath();
    }

    /**
     * 清理log文件
     */
    private void clearLogFile() {

        LogUtil.deleteLogFile();
    }

    /**
     * 清理app文件下的所有数据
     */
    private void clearAppCache() {

        // Deletion runs off the main thread, and the outcome is recorded in msg.what: CLEAN_SUC
        // when myclearaAppCache returns, CLEAN_FAIL after any exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.e("准备删除");

                Message msg = new Message();
                try {
                    myclearaAppCache();
                    msg.what = CLEAN_SUC;
                } catch (Exception e) {
                    LogUtil.e("删除异常");
                    e.printStackTrace();
                    msg.what = CLEAN_FAIL;
                }
            }
        }).start();


    }

    /**
     * Empties the app's internal files and cache directories through FileUtil. On the worker
     * thread, if the fragment has been detached, getActivity() returns null and the exception ends
     * up in the caller's catch as CLEAN_FAIL.
     */
    public void myclearaAppCache() {
        File file = null;
        File cache = null;
        file = getActivity().getFilesDir();
        cache = getActivity().getCacheDir();
        LogUtil.e(file.getAbsolutePath());
        LogUtil.e(cache.getAbsolutePath());

        FileUtil.deleteFolderFile(file.getAbsolutePath(), true);
        FileUtil.deleteFolderFile(cache.getAbsolutePath(), true);
    }


    /**
     * 记算缓存大小
     */
    private void caculateCacheSize() {
        // Runs only when the view is first built, so the size shown is not refreshed on later
        // visits except by the clear action.
        long fileSize = 0;
        String cacheSize = "0KB";
        File file = null;
        File cache = null;

        file = getActivity().getFilesDir();

        cache = getActivity().getCacheDir();

        fileSize += FileUtil.getDirSize(file);

        fileSize += FileUtil.getDirSize(cache);

        LogUtil.e("log file size:" + getLogSize());
        LogUtil.e("cathe file size:" + fileSize);

        // Log size is added only when the two directories hold something. Files 0 and cache 0 with
        // 5000 bytes of logs shows "0KB"; files 1024 plus logs 2048 shows formatFileSize(3072).
        if (fileSize > 0)
            cacheSize = FileUtil.formatFileSize(fileSize + getLogSize());

        fileSizeTV.setText(cacheSize);

    }
}
