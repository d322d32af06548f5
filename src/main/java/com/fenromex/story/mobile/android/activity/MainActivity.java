/*
 * Runs the home screen: a four-page pager, a bottom button bar and a mini-player play/pause
 * button, with the shared player and download managers wired to broadcasts. onCreate sends a user
 * whose name reads as "-1" to login. Otherwise it loads per-user settings into the application
 * object, starts network jobs on worker threads, builds the pager, creates both managers,
 * registers four receivers and may open referral, phone and baby prompts. The receivers turn
 * intents from services and other screens into icon changes, playback calls, toasts, page switches
 * or shutdown. Resume positions use played time modulo 100 as a percentage of duration, minus ten
 * seconds, clamped at zero.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.MainFragmentViewPageAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.biz.LikedHandler;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.SearchFragment;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.util.BackUpData2Services;
import com.fenromex.story.mobile.android.util.CheckServiceIsRun;
import com.fenromex.story.mobile.android.util.CheckUserType;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileHandler;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SendEmail2Server;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.UrlParse;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;
import com.fenromex.story.mobile.android.widget.NoScrollViewPager;

import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 主页主界面activity
 */
public class MainActivity extends CompatStatusBarActivity {

    /**
     * Action heard by FinishSysBroadcastReceiver; its "IsFinishSys" extra chooses between an exit
     * dialog, an immediate stop, a page reset or alarm playback, and onNewIntent also sends it for
     * alarms.
     */
    public static final String FINISH_SYS = "finish_sys";
    /**
     * Action heard by ChangeMainViewBroadcastReceiver; the int extra "flag" must equal
     * CHANGE_MAIN_VIEW or CHANGE_MAIN_USER_VIEW, and any other value is ignored.
     */
    public static final String BROADCASTRECEVIER_FLAG_CHANGE_VIEW = "com.fenromex.story.mobile.android.main.change";
    /**
     * Flag asking to switch to pager page "page" (0 to 3) and then to inner fragment "item" (1 to
     * 5) on that page.
     */
    public static final int CHANGE_MAIN_VIEW = 545;
    /**
     * Flag asking to re-read the push table and redraw the fourth bottom button with or without
     * its red dot.
     */
    public static final int CHANGE_MAIN_USER_VIEW = 546;

    String a;

    /**
     * Bottom buttons in pager order: index 0 story, 1 plan, 2 download, 3 my; changePage and
     * changeUserBottomView rely on index matching page number.
     */
    private MyButton[] btnArray = new MyButton[4];

    private MainFragmentViewPageAdapter mainFragmentViewPageAdapter;

    /**
     * Assigned to this activity inside the setup try block of onCreate and reachable statically;
     * it stays unset when the login redirect runs.
     */
    public static Activity mActivity;

    /**
     * Created in init(); it stays null when the user is sent to login, so every query below
     * assumes init() has already run.
     */
    private DBManager dbManager = null;
    private MediaPlayerManager mediaPlayerManager;
    private DownLoadManager downLoadManager;

    /**
     * Result of the latest story query ordered by play time, overwritten by initPlayer and
     * readPlayerTime.
     */
    private ArrayList<Object> objects;

    /**
     * A new SearchFragment is made on each onCreate and published through this static field.
     */
    public static SearchFragment searchFragment;

    /**
     * Fallback story for the mini-player: set by initPlayer to the last-played row, by a tap to
     * the guide story, or by long press and fling to the player's current story.
     */
    StoryInformation defalutStory = null;

    private ChangeMainViewBroadcastReceiver mChangeMainViewBroadcastReceiver;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    /**
     * Non-null only once goToToastBabySet has started its delay; onDestroy cancels it so the
     * dialog does not open after the screen is gone.
     */
    CountDownTimer countDownTimer = null;

    private MediaPlayerBroadcastReceiver mediaPlayerBroadcastReceiver;

    GestureDetector gestureDetector;

    private float startX = 0;
    /**
     * First vertical scroll distance of the current gesture; 0 means not yet recorded, and onFling
     * resets it to 0 after using it.
     */
    private float startY = 0;
    private boolean isDownTouch = false;

    private LinearLayout mLinearLayout;
    /**
     * Holds the activity weakly; MediaPlayerBroadcastReceiver calls its handleMessage directly
     * rather than posting a message.
     */
    private MyHandler mHandler;

    private MyApplication app;
    private FinishSysBroadcastReceiver finishSysBroadcastReceiver;
    /**
     * Filled by x.view().inject(this) in onCreate, so these views are null before that call.
     */
    @ViewInject(R.id.main_viewpage)
    private NoScrollViewPager viewPager;
    @ViewInject(R.id.ib_play_pause)
    private ImageButton ib_play_pause;
    @ViewInject(R.id.rl_all_guide)
    private RelativeLayout bgRelativeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获取屏幕密度（方法1）
        //分辨率
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        int densityDpi = dm.densityDpi; // 屏幕密度（每寸像素：120/160/240/320）
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;

        // The screen metrics read above are only written to the log; nothing later uses them.
        LogUtil.e("density= " + density);
        LogUtil.e("densityDpi= " + densityDpi);
        LogUtil.e("Screenresolution = " + screenWidth + "×" + screenHeight);
        LogUtil.e("xdpi= " + xdpi);
        LogUtil.e("ydpi= " + ydpi);

        // Injection must precede init() and initListener(), which dereference viewPager and
        // ib_play_pause.
        x.view().inject(this);
        app = MyApplication.getInstance();
        mHandler = new MyHandler(this);
        final String userName = MyConstant.getUserName(this);
        LogUtil.e(userName);
        // A name of "-1" is handled as no usable login: the login preferences are wiped and
        // LoginActivity replaces this screen.
        if (userName.equals("-1")) {
            LogUtil.e("获取用户名错误");
            try {
                // Clearing the whole "uesrIsLogin" file drops every stored login field; a failure
                // is only logged so the redirect below still happens.
                SharedPreferences sharedPreferences = getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
                SharedPreferences.Editor se = sharedPreferences.edit();
                se.clear();
                se.commit();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("注销重要异常 清空SP");
            }
            LogUtil.e("去登录界面");
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            // After finish() the rest of onCreate is skipped, so managers, database and receivers
            // stay null, which is why onDestroy checks each receiver before unregistering it.
            finish();
        } else {
            //********************************这里处理，写入tag
            LogUtil.point("测试：", "写入本地");
            //1.tag写入本地
            final ArrayList<String> arrayListTag = new ArrayList<>();
            // The three fixed tag strings are sent by NetUtils on a separate thread so the network
            // call stays off the main thread.
            arrayListTag.add("勇敢");
            arrayListTag.add("勇气");
            arrayListTag.add("仇恨");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new NetUtils().changeTagFromServer(MainActivity.this, arrayListTag);
                }
            }).start();
            //**************************读取配置文件******************************************************
            SharedPreferences preferences = getSharedPreferences(userName + SharedPreferenceUtils.User_Config, MODE_PRIVATE);
            // The settings file name is the user name plus User_Config, so each account keeps its
            // own values; missing keys default to wifi, send, start and update true, night mode
            // false and sec 5.
            app.setIsWifi(preferences.getBoolean("wifi", true));
            app.setIsSend(preferences.getBoolean("send", true));
            app.setIsStart(preferences.getBoolean("start", true));
            app.setIsUpdate(preferences.getBoolean("update", true));
            app.setChangeNight(preferences.getBoolean("changeNight", false));
            app.setSec(preferences.getInt("sec", 5));


            //*******************************************进入就检测是否有日志文件****************************
            //SD卡地址
            File file = new File(MyConstant.SDSTORAGE + "log.txt");
            // When a log file exists on storage its whole text is read in 2048-char chunks and
            // handed to SendEmail2Server; any read or send error is printed and startup continues.
            if (file.exists()) {
                LogUtil.e("有日志文件");
                try {
                    FileReader fileReader = new FileReader(file);
                    char[] chars = new char[2048];
                    StringBuffer stringBuffer = new StringBuffer();
                    int len;
                    while ((len = fileReader.read(chars)) != -1) {
                        // Only len chars are appended because the last chunk is usually shorter
                        // than the buffer.
                        stringBuffer.append(chars, 0, len);
                    }
                    fileReader.close();
                    SendEmail2Server.getInstance().send(this, stringBuffer.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.e("没有有日志文件");
            }

            //对活动退出进行处理
            finishSysBroadcastReceiver = new FinishSysBroadcastReceiver();
            // Registered before the guarded setup block, so exit and alarm broadcasts still arrive
            // if later setup throws.
            registerAppReceiver(finishSysBroadcastReceiver, new IntentFilter(FINISH_SYS));


            LogUtil.e("-------------------------------- ");

            LogUtil.e("onCreate:isWifi " + app.isWifi());
            LogUtil.e("onCreate: isSend" + app.isSend());
            LogUtil.e("onCreate: isStart" + app.isStart());
            LogUtil.e("onCreate: isUpdate" + app.isUpdate());
            LogUtil.e("onCreate: change night :" + app.isChangeNight());
            LogUtil.e("onCreate: sec" + app.getSec());

            //***********************************获得tag和type**************************************************************************
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //获取tag
                    new NetUtils().getTag(MainActivity.this, new NetUtils.UtilCallBack() {
                        @Override
                        public void isSuccess(String[] zeTag, int[] ze) {
                            //成功
                        }

                        @Override
                        public void isFailure() {
                        }

                    });
                    //获取type
                    new NetUtils().getType(MainActivity.this, new NetUtils.UtilCallBack() {
                        @Override
                        public void isSuccess(String[] zeType, int[] ze) {
                            //成功
                        }

                        @Override
                        public void isFailure() {
                        }
                    });
                    //备份
                    new BackUpData2Services().aotuBackup(MainActivity.this);


                    //获取服务配置文件
                    new ServicesConfig().getWebDataForConfig(MainActivity.this);

                }
            }).start();


            try {
                mActivity = this;
                searchFragment = new SearchFragment();

                // init() has to run first: it creates dbManager, which initPlayer, the phone and
                // baby checks and changeUserBottomView all need.
                init();

                //**********************************初始化Listener****************************
                initListener();

                // Below API 21 the guide overlay gets a plain background color resource instead of
                // its layout background.
                if (Build.VERSION.SDK_INT < 21) {
                    bgRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.below_lollipop_bg_color));
                }

                //沉浸式状态栏
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
                // From KitKat the toolbar, status bar and, from Lollipop, the navigation bar take
                // mainColor; on older versions the toolbar and bar are hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int color = ContextCompat.getColor(this, R.color.mainColor);
                    toolbar.setBackgroundColor(color);
                    LogUtil.e("color:" + color);
                    LogUtil.e("color:" + 0x00ffffff);
                    setImmersiveStatusBar(false, color);
                    toolbar.setVisibility(View.VISIBLE);
                    setBarVisiable(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setNavigationBarColor(color);
                    }
                } else {
                    toolbar.setVisibility(View.GONE);
                    setBarVisiable(View.GONE);
                }

                /********************************活动注册回调服务初始化***************************************************************************/
                //播放器类
                mediaPlayerManager = new MediaPlayerManager(this);
                mediaPlayerManager.setConnectionListener(mConnectionListener);//服务代理模式

                // Stored on the application object so other screens reuse this same player and
                // download manager.
                app.setMediaPlayerManager(mediaPlayerManager);

                //下载类
                downLoadManager = new DownLoadManager(this);
                app.setDownLoadManager(downLoadManager);

                //播放器广播初始化
                mediaPlayerBroadcastReceiver = new MediaPlayerBroadcastReceiver();
                //控制面板注册广播接收者
                registerAppReceiver(mediaPlayerBroadcastReceiver, new IntentFilter("com.fenromex.story.mobile.music.brocast"));
                // The player receiver is registered just before the service is started and bound,
                // so broadcasts sent after the service starts can already be received.
                mediaPlayerManager.startAndBindService();

                //下载广播初始化
                downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
                //控制面板注册广播接收者
                registerAppReceiver(downLoadBroadcastRecevier, new IntentFilter("com.fenromex.story.mobile.download.brocast"));


                // Runs right away with the database, while the service connection callback arrives
                // later; it only hands the last-played story to the manager.
                initPlayer();

                //接受改变用户主页面的广播并改变
                mChangeMainViewBroadcastReceiver = new ChangeMainViewBroadcastReceiver();
                registerAppReceiver(mChangeMainViewBroadcastReceiver, new IntentFilter(BROADCASTRECEVIER_FLAG_CHANGE_VIEW));

            } catch (Exception e) {
                // Any setup exception is printed and swallowed; the activity stays open with
                // whatever was initialised up to that point.
                e.printStackTrace();
            }

            if (app.isToSendRecommend()) {
                // The flag is cleared before the dialog is shown, so the referral prompt appears
                // at most once per setting of the flag.
                app.setToSendRecommend(false);
                // Both dialog buttons do nothing themselves; the typed code reaches the
                // GetEditText callback below.
                new MyAlertDialog(MainActivity.this, R.string.write_recommend_code, "")
                        .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setView(new CustomAlertDialog.Builder.GetEditText() {
                            @Override
                            public void gettext(String text) {
                                LogUtil.e("text:" + text);
                                // An empty entry sends nothing; otherwise the code is posted as
                                // the title of a new "userreferral" node with request mode 3, and
                                // the reply is only logged.
                                if (!text.equals("")) {
                                    RequestManager requestManager = RequestManager.getInstance(MainActivity.this);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("title", text);
                                    hashMap.put("field_referral_type[und][0][value]", "RSHAR");
                                    hashMap.put("type","userreferral");
                                    requestManager.requestAsyn("ss/node_data/", 3, hashMap,
                                            new RequestManager.ReqCallBack<String>() {
                                                @Override
                                                public void onReqSuccess(String result) {
                                                    LogUtil.e(result);
                                                }

                                                @Override
                                                public void onReqFailed(String errorMsg) {
                                                    LogUtil.e(errorMsg);
                                                }
                                            });
                                }
                            }
                        }, new CustomAlertDialog.DialogOnKeyDownListener() {
                            @Override
                            public void onKeyDownListener(int keyCode, KeyEvent event) {

                            }
                        }, 34918).show();
            }


            // The phone and baby checks run only when a network is available.
            if (NetRequestTool.isNetworkAvailable(MainActivity.this)) {
                //*********************************第三方判断是否有手机号码*********************************
                String phone = SharedPreferenceUtils.getSPInformation(MainActivity.this, "uesrIsLogin", "phone","");
                LogUtil.e(phone);
                // With no stored phone, a login name at least as long as the five-char literal has
                // its first five chars checked by CheckUserType; a non-empty result opens
                // ModifyActivity to add a phone for that type.
                if (TextUtils.isEmpty(phone)){
                    String myName = SharedPreferenceUtils.getSPInformation(MainActivity.this, "uesrIsLogin", "name");
                    // length > 4 guarantees substring(0, 5) below cannot go out of range; for
                    // "abcdefg" the prefix checked is "abcde".
                    if (myName.length() > "uuubd".length() - 1) {
                        String verName = myName.substring(0, "uuubd".length());
                        String threeType = CheckUserType.check(MainActivity.this, verName);
                        if (!threeType.equals("")) {
                            Intent intent = new Intent(MainActivity.this, ModifyActivity.class);
                            intent.putExtra("action", "2");
                            intent.putExtra("isThree", true);
                            intent.putExtra("title", getString(R.string.third_set_phone));
                            intent.putExtra("threeType", threeType);
                            startActivity(intent);
                        }
                    }
                }

                //***************************baby是否为空*********************************************
                ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
                        DBHelper.DB_USER_BABY_INFORMATION,
                        null,
                        null,
                        null, null, null, null);
                LogUtil.e("baby 弹窗");
                if ((arrayList == null) || (arrayList.size() == 0)) {
                    goToToastBabySet(userName);
                } else {
                    // Only the first row is examined, so later baby rows never trigger or suppress
                    // the prompt.
                    BabyInformation babyInformation = (BabyInformation) arrayList.get(0);
                    LogUtil.e("babyInformation.getSex():" + babyInformation.getSex());
                    if (babyInformation.getSex()==null || babyInformation.getSex().equals("")){
                        goToToastBabySet(userName);
                    }
                }

            }
        }



    }


    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 registering for non-system broadcasts needs an export flag;
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app, while older
        // versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void goToToastBabySet(String userName) {
        // Shows the baby prompt at most once per user: IS_SHOW_BABY_SET is committed as true
        // before the timer starts, so the prompt counts as shown even if the screen closes during
        // the wait.
        SharedPreferences preferences = getSharedPreferences(userName + SharedPreferenceUtils.User_Config, MODE_PRIVATE);

        boolean isShowBabySet = preferences.getBoolean(SharedPreferenceUtils.IS_SHOW_BABY_SET,false);
        if (!isShowBabySet){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SharedPreferenceUtils.IS_SHOW_BABY_SET,true);
            editor.commit();
            LogUtil.e("baby设置时间");
            // 20 000 ms delay; with interval equal to duration, onTick does nothing and only
            // onFinish acts.
            int alertTime = 20 * 1000;

            countDownTimer = new CountDownTimer(alertTime, alertTime) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    LogUtil.e("baby时间到了");

                    // Cancel leaves things as they are; confirm sends guests to registration and
                    // other users to BabyInformationActivity.
                    new MyAlertDialog(MainActivity.this,
                            MainActivity.this.getString(R.string.my_alert_dialog_prompt),
                            MainActivity.this.getString(R.string.Alerm_dialog_main_go_to_baby_activity)
                    ).setAlertDialog(MainActivity.this.getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            MainActivity.this.getString(R.string.my_alert_dialog_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean isGust = false;
                                    //判断是否是游客登录
                                    //游客登录判断：is_set_pass == 0 && 用户名与游客登录的用户名一致
                                    String mark = SharedPreferenceUtils.getSPInformation(MainActivity.this, "guestIsLogin", "is_set_pass");
                                    LogUtil.e("UserFrament" + mark);
                                    String gusName = SharedPreferenceUtils.getSPInformation(MainActivity.this, "guestIsLogin", "name");

                                    // Guest means the guest file's "is_set_pass" is "0" and its
                                    // stored name equals the current user name; either mismatch
                                    // treats the user as registered.
                                    if ("0".equals(mark) && userName.equals(gusName)){
                                        isGust = true;
                                    }
                                    if (isGust){
                                        Intent intent = new Intent(MainActivity.this, RegisterAcitivity.class);
                                        intent.putExtra("UserFragment","UserFragment");
                                        // Registration is started with request code 1 and the
                                        // "UserFragment" extra.
                                        startActivityForResult(intent,1);

                                    }else {
                                        MainActivity.this.startActivity(new Intent(MainActivity.this,
                                                BabyInformationActivity.class));
                                    }

                                }
                            }).show();

                }
            };
            countDownTimer.start();
        }
    }

    @Override
    protected void onResume() {
        // Handles a pending link stored under "html_config_key" in "html_config_name" (default
        // "-1"); branches test substrings in order, so a link containing both "download" and
        // "plan" is treated only as a download.
        super.onResume();
        LogUtil.e("onResume");
        SharedPreferences preferences = getSharedPreferences("html_config_name", MODE_PRIVATE);
        //路径
        final String url = preferences.getString("html_config_key", "-1");
        LogUtil.e(url);
        //分割url
        if (url.contains("download")) {
            //下载
            new Thread(() -> new CallService2DownLoad(this, dbManager).parseStoryUrlDownload(url)).start();
            //删除副本
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        } else if (url.contains("favorite")) {

            //收藏
            new Thread(() -> {
                StoryInformation storyInformation = new StoryInformation();
                // A blank StoryInformation is passed to UrlParse, which works on it together with
                // the database and this URL.
                new UrlParse().parseStoryUrlFavorite(dbManager, url, storyInformation, this);
            }).start();
            //删除副本
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        } else if (url.contains("plan")) {
            //计划
            StoryInformation storyInformation = new StoryInformation();
            // Plan parsing runs on the main thread here, unlike the download and favorite cases;
            // any URL matching no branch stays stored for the next resume.
            new UrlParse().parseStoryUrlPlan(dbManager, url, storyInformation, this);
            //删除副本
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }


    }

    /**
     * Story picked by the "alarm" branch of FinishSysBroadcastReceiver for playback.
     */
    private StoryInformation alermStoryInformation;

    /**
     * 服务代理模式建立连接后回调接口
     */
    private MediaPlayerManager.ServiceConnectionListener mConnectionListener = new MediaPlayerManager.ServiceConnectionListener() {
        @Override
        public void onServiceDisconnected() {
            LogUtil.e("onServiceDisconnected: ");
        }

        @Override
        public void onServiceConnected() {
            LogUtil.e("onServiceConnected: ");
            getAlerm();
            mediaPlayerManager.initPlayerMain_SongInfo();
            updateSongItemList();
        }
    };

    private void getAlerm() {
        // getIntent returns the intent that started this screen; onNewIntent does not replace it,
        // so later alarm intents go through the FINISH_SYS broadcast instead.
        Intent intent = getIntent();
        int id = intent.getIntExtra(DBHelper.ID, -1);
        // -1 is the default when the extra is missing; any other id is looked up and that story
        // plays from position 0 with the folder flag.
        if (id != -1) {
            LogUtil.e("getAlerm:id " + id);
            List<Object> storyInformationsSQL = dbManager.query(
                    DBHelper.DB_STORY_TABLE,
                    null,
                    DBHelper.ID + " = ?",
                    new String[]{"" + id},
                    null, null, null);
            // The sleep alarm's id (-1515) has no row, so nothing is played for it.
            if (storyInformationsSQL.size() != 0) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(0);
            LogUtil.e("getAlerm: " + storyInformation.toString());
            mediaPlayerManager.player(storyInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, storyInformation);
            }
        } else {
            // Without an alarm id the most recently played story may be offered for resuming.
            readPlayerTime();
        }
    }

    private void initPlayer() {
        //通过播放时间降序获得最后播放的Story
        objects = (ArrayList<Object>) dbManager.query(
                DBHelper.DB_STORY_TABLE,
                null,
                "story_play_time != 0",
                null,
                null, null,
                "story_play_time desc"
        );
        if (objects.size() != 0) {
            LogUtil.e("objects size :" + objects.size());
            // This loop only logs each candidate's name and play time.
            for (Object ob : objects) {
                LogUtil.e("object name" + ((StoryInformation) ob).getStoryName());
                LogUtil.e("object getStoryPlayTime" + ((StoryInformation) ob).getStoryPlayTime());
            }
            StoryInformation storyInformation = (StoryInformation) objects.get(0);
            LogUtil.e("最后播放的故事是：" + storyInformation.getStoryName());
            //默认故事
            defalutStory = storyInformation;
            //将值传到playermenager
            mediaPlayerManager.setStoryInformation(storyInformation);
            mediaPlayerManager.setStoryInformations(storyInformation);
        }
    }


    private void readPlayerTime() {
        // The empty list is replaced by the query result immediately; unlike initPlayer this query
        // has no play-time filter.
        objects = new ArrayList<>();
        //通过播放时间降序获得最后播放的Story
        objects = (ArrayList<Object>) dbManager.query(
                DBHelper.DB_STORY_TABLE,
                null,
                null,
                null,
                null, null,
                "story_play_time desc"
        );

        if (objects.size() != 0) {
            final StoryInformation storyInformation = (StoryInformation) objects.get(0);
            // The resume dialog appears only when the newest row has a nonzero played time and is
            // not in test-listening state.
            if (storyInformation.getStoryPlayedTime() != 0 && !storyInformation.getStoryState().equals(DownLoadManager.STATE_TESTLISTENING)) {
                new MyAlertDialog(MainActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.main_activity_continue_play_story)
                        .setAlertDialog(
                                getString(R.string.my_alert_dialog_sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Example: played time 1234 gives 34, so 0.34; with a 200
                                        // 000 ms duration that is 68 000 − 10 000 = 58 000 ms,
                                        // starting ten seconds before the saved point.
                                        double progress = (storyInformation.getStoryPlayedTime() % 100) * 0.01;
                                        LogUtil.e("getStoryPlayedTime:" + storyInformation.getStoryPlayedTime());
                                        LogUtil.e("progress:" + progress);
                                        int currentDuration = (int) (storyInformation.getStoryDurationTime() * progress) - 10 * 1000;
                                        LogUtil.e("currentDuration:" + currentDuration);
                                        // Stories saved within their first ten seconds give a
                                        // negative value, which is clamped to the start.
                                        if (currentDuration < 0) {
                                            currentDuration = 0;
                                        }

                                        mediaPlayerManager.player(
                                                storyInformation.getStorySQLId(),
                                                MediaPlayerManager.PLAYERFLAG_FOLDER,
                                                currentDuration,
                                                storyInformation);
                                        // The pause icon is set right away, before the player
                                        // reports its new state.
                                        ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                                        dialog.dismiss();
                                    }
                                },
                                getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        }
    }

    private void init() {

        //准备文件夹
        new FileHandler().createUserDir(SharedPreferenceUtils.getSPInformation(MainActivity.this,
                "uesrIsLogin", "name"));

        dbManager = new DBManager(this, DBHelper.getDBName(this));

        // Array order must match pager page order, since changePage indexes both with the same
        // number.
        btnArray[0] = (MyButton) findViewById(R.id.btn_mainactivity_story);
        btnArray[1] = (MyButton) findViewById(R.id.btn_mainactivity_plan);
        btnArray[2] = (MyButton) findViewById(R.id.btn_mainactivity_download);
        btnArray[3] = (MyButton) findViewById(R.id.btn_mainactivity_my);

        mainFragmentViewPageAdapter = new MainFragmentViewPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainFragmentViewPageAdapter);

        MyListener myListener = new MyListener();
        for (int i = 0; i < btnArray.length; i++) {
            btnArray[i].setOnClickListener(myListener);
        }

        mLinearLayout = (LinearLayout) findViewById(R.id.ll_main_bottom);
        // Last, because it queries the push table through the dbManager created above.
        changeUserBottomView();
    }

    @Override
    protected void onStart() {
        // Re-syncs the play icon on every start; states other than playing, preparing or paused
        // leave the icon unchanged.
        super.onStart();
        if (mediaPlayerManager != null) {
            int state = mediaPlayerManager.getPlayerState();
            if ((state == MediaPlayerManager.STATE_PLAYER) || (state == MediaPlayerManager.STATE_PREPARE)) {
                ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
            } else if (state == MediaPlayerManager.STATE_PAUSE) {
                ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
            }

            LogUtil.e("onStart: ");
        }

        LogUtil.e("是否是wifi：" + NetRequestTool.isWiFiActive(this));
        // The download service starts only when Wi-Fi is active and the user's wifi setting,
        // loaded in onCreate, is true.
        if (NetRequestTool.isWiFiActive(this)) {
            //是否要开启
            LogUtil.e("是否开启wifi自动下载：" + app.isWifi());
            if (app.isWifi()) {
                startDownloadService();
            }
        }
        // A non-null vibrator on the application object marks a running alarm vibration; the
        // dialog's confirm button stops it and clears the reference.
        Vibrator vibrator = app.getVibrator();
        if (vibrator != null) {
            new MyAlertDialog(MainActivity.this, getString(R.string.my_alert_dialog_prompt),
                    getString(R.string.Alerm_Activity_start_plan_text_content_create)
            ).setAlertDialog(
                    getString(R.string.my_alert_dialog_sure),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read again when clicked, because the reference may have been cleared
                            // between showing the dialog and pressing the button.
                            if (app.getVibrator() != null) {
                                app.getVibrator().cancel();
                                app.setVibrator(null);
                            }

                        }

                    }).show();
        }
    }

    private void changeUserBottomView() {
        //来自推荐管理的信息
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TablePushInformation.tableName, null,
                TablePushInformation.NOTICE_STATE + " = ?",
                new String[]{"new"},
                null, null, null);
        if ((arrayList == null) || (arrayList.size() == 0)) {
            MyApplication.getInstance().setHavPushInformation("false");
        } else {
            MyApplication.getInstance().setHavPushInformation("true");
        }

        if (app.getHavPushInformation().equals("true")) {
            LogUtil.e("更换成有红点的");
            btnArray[3].setTopBack(R.drawable.btn_my_true, "我的");
        } else {
            LogUtil.e("更换成没红点的");
            btnArray[3].setTopBack(R.drawable.btn_my_false, "我的");
        }
    }


    private void startDownloadService() {
        // The running check is by service class name, so a second start is skipped; from API 26
        // startForegroundService is used, which obliges the service to call startForeground soon
        // after it starts.
        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(this, "com.fenromex.story.mobile.android.service.DownloadService");
        LogUtil.e("" + isDownloadServiceRunning);
        if (!isDownloadServiceRunning) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("START_SERCICE");
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }


    private void initListener() {
        gestureDetector = new GestureDetector(this, new MyOnGestureListener());
        // Every touch on the play button goes to the gesture detector, and its return value
        // becomes the touch listener's consumed result.
        ib_play_pause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


    }


    /**
     * 切换指定页面
     */
    private void changePage(int page) {
        // Pages outside 0 to 3 are ignored; pressing the button of the page already shown also
        // resets that page to inner fragment 1.
        if ((page > -1) && (page < 4)) {
            LogUtil.e("" + page);
            int oldPage = viewPager.getCurrentItem();
            if (oldPage == page) {
                changeAdapter(page, 1);
            }
            // Switches without animation, then gives only the selected button its active drawable
            // and the other three their inactive ones.
            viewPager.setCurrentItem(page, false);
            switch (page) {
                case 0:
                    btnArray[0].setTopBack(R.drawable.btn_story_true);
                    btnArray[1].setTopBack(R.drawable.btn_plan_main_false);
                    btnArray[2].setTopBack(R.drawable.btn_download_false);
                    btnArray[3].setTopBack(R.drawable.btn_my_false);
                    break;
                case 1:
                    btnArray[0].setTopBack(R.drawable.btn_story_false);
                    btnArray[1].setTopBack(R.drawable.btn_plan_main_true);
                    btnArray[2].setTopBack(R.drawable.btn_download_false);
                    btnArray[3].setTopBack(R.drawable.btn_my_false);
                    break;
                case 2:
                    btnArray[0].setTopBack(R.drawable.btn_story_false);
                    btnArray[1].setTopBack(R.drawable.btn_plan_main_false);
                    btnArray[2].setTopBack(R.drawable.btn_download_true);
                    btnArray[3].setTopBack(R.drawable.btn_my_false);
                    break;
                case 3:
                    btnArray[0].setTopBack(R.drawable.btn_story_false);
                    btnArray[1].setTopBack(R.drawable.btn_plan_main_false);
                    btnArray[2].setTopBack(R.drawable.btn_download_false);
                    btnArray[3].setTopBack(R.drawable.btn_my_true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 某个页面切换某个fragment
     */
    private void changeAdapter(int viewPosition, int fragmentPosition) {

        // Only view positions 0 to 3 and fragment positions 1 to 5 reach the adapter; anything
        // else, such as the -1 defaults from a broadcast, is silently dropped.
        if ((viewPosition > -1) && (viewPosition < 4)
                && (fragmentPosition > 0) && (fragmentPosition < 6)) {
            mainFragmentViewPageAdapter.changeView(viewPosition, fragmentPosition);
        }

    }

    /**
     * 通过服务端 增加一个听 用户
     */
    private void addCountByNetListen(String changeNID) {
        // Reports a "listen" action for this node id through LikedHandler; success and failure
        // replies are only logged.
        LikedHandler linkedHander = new LikedHandler(this);
        LogUtil.e("增加服务端试听：" + changeNID);
        linkedHander.selectLikedByType(changeNID, "listen", new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: on page 0 it opens the exit dialog, on any other page it
        // returns to page 0; other keys go to the default handling.
        boolean flag = true;
        //判断用户是不是按下了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.e("activity,BACK被点击了:" + viewPager.getCurrentItem());
            if (viewPager.getCurrentItem() == 0) {
                finishSys(false);
            } else {
                changePage(0);
            }

        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void finishSys(boolean mustFinish) {
        int state;
        // A missing manager counts as STATE_NULL, which leads to the simple exit confirmation.
        if (mediaPlayerManager == null) {
            state = MediaPlayerManager.STATE_NULL;
        } else {
            state = mediaPlayerManager.getPlayerState();
        }
        // mustFinish skips every dialog: player and downloader are stopped if present and the
        // screen finishes.
        if (mustFinish) {
            if (mediaPlayerManager != null) {
                mediaPlayerManager.stop();
            }
            if (downLoadManager != null) {
                downLoadManager.stop();
            }
            finish();
        } else {

            // Any state other than null, over, paused or stopped counts as active and gets three
            // choices: cancel, minimise with moveTaskToBack, or stop everything and finish.
            if (!((state == MediaPlayerManager.STATE_NULL)
                    || (state == MediaPlayerManager.STATE_OVER)
                    || (state == MediaPlayerManager.STATE_PAUSE)
                    || (state == MediaPlayerManager.STATE_STOP))) {
                //是不是要移动至后台
                new MyAlertDialog(MainActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.main_activity_go_back_with_play).set3btnAlertDialog(
                        getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        },
                        getString(R.string.main_activity_minimize),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                moveTaskToBack(false);
                            }
                        },
                        getString(R.string.finish_no_save),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mediaPlayerManager is non-null here because the active state was
                                // read from it.
                                mediaPlayerManager.stop();
                                downLoadManager.stop();
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();

            } else {
                //退出
                new MyAlertDialog(MainActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.main_activity_go_back).setAlertDialog(
                        getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mediaPlayerManager != null) {
                                    mediaPlayerManager.stop();
                                }
                                if (downLoadManager != null) {
                                    downLoadManager.stop();
                                }
                                dialog.dismiss();
                                finish();
                            }
                        },
                        getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }).create().show();

            }
        }
    }


    private void updateSongItemList() {
        // Same icon rule as onStart; states other than playing, preparing or paused leave the icon
        // as it is.
        int state = mediaPlayerManager.getPlayerState();
        if ((state == MediaPlayerManager.STATE_PLAYER) || (state == MediaPlayerManager.STATE_PREPARE)) {
            ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
        } else if (state == MediaPlayerManager.STATE_PAUSE) {
            ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.e("onDestroy: ");
        //关闭睡眠模式
        String userName = MyConstant.getUserName(this);
        SharedPreferences sharedPreferences = getSharedPreferences(userName + SharedPreferenceUtils.User_Config, MODE_PRIVATE);
        // When sleep mode is on for this user: the fading sound stops, the SLEEP_MODE alarm is
        // cancelled, the flag is cleared and music volume is set back to the saved
        // "currentVolume", or 0 if none was saved.
        boolean isStart = sharedPreferences.getBoolean("isSleepModeStart", false);
        if (isStart) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            mediaPlayerManager.stopDownSound();

            //关闭
            new MyAlarmUtil(this).cancelAlarm(MyAlarmUtil.SLEEP_MODE);
            //关闭sharedpref
            editor.putBoolean("isSleepModeStart", false);
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = sharedPreferences.getInt("currentVolume", 0);
            // FLAG_REMOVE_SOUND_AND_VIBRATE changes the volume without the click sound or
            // vibration.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            editor.apply();
            editor.commit();
        }

        // If the download service runs, a pause-state broadcast with an empty StoryInformation is
        // sent first, then the service is stopped.
        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(this, "com.fenromex.story.mobile.android.service.DownloadService");
        LogUtil.e("" + isDownloadServiceRunning);
        if (isDownloadServiceRunning) {

            Intent finishIntent = new Intent("com.fenromex.story.mobile.download.brocast");
            StoryInformation storyInformation = new StoryInformation();
            finishIntent.putExtra("state", DownLoadManager.STATE_PAUSE);
            finishIntent.putExtra("fileInfo", storyInformation);
            sendBroadcast(finishIntent);

            stopService(new Intent(this, DownloadService.class));
        }
        // Cancels a pending baby prompt so its dialog does not open for a destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Each receiver is non-null only once created; in the login redirect branch none were, so
        // unregistering is skipped.
        if (mediaPlayerBroadcastReceiver != null) {
            unregisterReceiver(mediaPlayerBroadcastReceiver);
        }
        if (mChangeMainViewBroadcastReceiver != null) {
            unregisterReceiver(mChangeMainViewBroadcastReceiver);
        }
        if (downLoadBroadcastRecevier != null) {
            unregisterReceiver(downLoadBroadcastRecevier);
        }

        if (finishSysBroadcastReceiver != null) {
            unregisterReceiver(finishSysBroadcastReceiver);
        }

        if (mediaPlayerManager != null) {
            // The player service is unbound after the receivers are removed, and the database is
            // closed last among these steps.
            mediaPlayerManager.unbindService();
        }
        if (dbManager != null) {
            dbManager.closeDB();
        }
        //取消掉图标
        MusicNotification.getInstance(this).cancelMusicNotification(5445818);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.e("onNewIntent");
        // An alarm (MyAlarmUtil) reaching the running screen goes to the "alarm" branch of
        // FinishSysBroadcastReceiver, which pauses what plays and plays the alarm's story.
        if ("com.story.alarm.action".equals(intent.getAction())) {
            // The alarm's story id is copied along; -1 when the intent carries none, which the
            // receiver then skips.
            sendBroadcast(new Intent(FINISH_SYS).putExtra("IsFinishSys", "alarm").putExtra(DBHelper.ID, intent.getIntExtra(DBHelper.ID, -1)));
        }
    }

    /**
     * 底部按钮点击监听
     */
    class MyListener implements View.OnClickListener {

        /**
         * Maps each bottom button id to its page index; other ids do nothing, and an exception
         * from a page change is printed instead of thrown.
         */
        @Override
        public  void onClick(View v)
        {
            try {
                switch (v.getId()) {
                    case R.id.btn_mainactivity_story:
                        changePage(0);
                        break;
                    case R.id.btn_mainactivity_plan:
                        changePage(1);
                        break;
                    case R.id.btn_mainactivity_download:
                        changePage(2);
                        break;
                    case R.id.btn_mainactivity_my:
                        changePage(3);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放器广播接受者
     */
    private class MediaPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the int "flag"; -1 when missing, which falls into the final branch and
            // only refreshes the icon.
            int flag = intent.getIntExtra("flag", -1);
            LogUtil.e("接收到主界面 播放器广播  " + flag);
            if (flag == MediaPlayerManager.ACTION_MUSIC_START_URL) {
                StoryInformation storyInformation = (StoryInformation) intent.getSerializableExtra("storyInfo");
                Message message = new Message();
                message.obj = storyInformation;
                // handleMessage is called directly, so the database lookup and playback run
                // synchronously on this receiver's thread instead of being queued.
                mHandler.handleMessage(message);
            } else if (flag == MediaPlayerManager.FLAG_LIST) {
                // These branches use the manager without a null check; it exists because this
                // receiver is registered only after the manager is created.
                int state = mediaPlayerManager.getPlayerState();
                if ((state == MediaPlayerManager.STATE_PLAYER) || (state == MediaPlayerManager.STATE_PREPARE)) {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                } else {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
                }
            } else if (flag == MediaPlayerManager.FLAG_INIT) {
                // FLAG_INIT takes the state from the intent's "playerState" extra, defaulting to
                // STATE_NULL and the play icon, instead of asking the manager.
                int playerState = intent.getIntExtra("playerState", MediaPlayerManager.STATE_NULL);
                if ((playerState == MediaPlayerManager.STATE_PLAYER) || (playerState == MediaPlayerManager.STATE_PREPARE)) {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);

                } else {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
                }
            } else if (flag == MediaPlayerManager.FLAG_PAUSE) {

                LogUtil.e("准备更换状态");
                // The state check means a pause request on an already paused player makes no call
                // and leaves the icon as it is.
                if (mediaPlayerManager.getPlayerState() != MediaPlayerManager.STATE_PAUSE) {
                    mediaPlayerManager.pauseOrPlayer();//停正在放的歌曲
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
                }
            } else if (flag == MediaPlayerManager.FLAG_NEXT) {
                LogUtil.e("下一首");
                // A playing story is paused before moving on, then the manager advances to the
                // next item.
                if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {//向后移動首時候暫停當前播放
                    mediaPlayerManager.pauseOrPlayer();//停正在放的歌曲
                }
                mediaPlayerManager.nextPlayer();//放下一首
                LogUtil.e("main activity next");

            } else if (flag == MediaPlayerManager.FLAG_START) {
                // Mirror of the pause case: no call is made when the player is already playing.
                if (mediaPlayerManager.getPlayerState() != MediaPlayerManager.STATE_PLAYER) {
                    mediaPlayerManager.pauseOrPlayer();
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                }
            } else if (flag == MediaPlayerManager.FLAG_RESET) {
                int state = mediaPlayerManager.getPlayerState();
                if ((state == MediaPlayerManager.STATE_PLAYER) || (state == MediaPlayerManager.STATE_PREPARE)) {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                } else {
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
                }
            } else {
                if (mediaPlayerManager != null) {
                    int state = mediaPlayerManager.getPlayerState();
                    if ((state == MediaPlayerManager.STATE_PLAYER) || (state == MediaPlayerManager.STATE_PREPARE)) {
                        ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                    } else {
                        ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);
                    }
                }
            }
        }
    }

    /**
     * 다운로드 broadcast 수신
     */
    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The string "state" extra and the int "flag" extra are checked independently, so one
            // intent can produce both a state action and a flag action.
            String state = intent.getStringExtra("state");

            if (DownLoadManager.STATE_ADD.equals(state)) {
                String name = intent.getStringExtra("storyname");
                String toastMessage = String.format(
                        context.getString(R.string.downloading_toast),
                        name);
                // STATE_ADD shows the downloading toast with the "storyname" extra filled into the
                // format string.
                CustomToast.showToast(MainActivity.this, toastMessage);
            } else if (DownLoadManager.STATE_DELETE.equals(state)) {
                StoryInformation storyInformation = (StoryInformation) intent.getSerializableExtra("fileInfo");
                String toastMessage = String.format(
                        context.getString(R.string.delete_toast),
                        storyInformation.getStoryName());
                CustomToast.showToast(MainActivity.this, toastMessage);
            } else if (DownLoadManager.STATE_FAVORITE.equals(state)) {
                String name = intent.getStringExtra("storyname");
                // Favorite toasts appear unless the sender sets "showToast" to false.
                boolean showToast = intent.getBooleanExtra("showToast", true);
                if (showToast) {
                    String toastMessage = String.format(
                            getString(R.string.favorite_toast),
                            name);
                    CustomToast.showToast(MainActivity.this, toastMessage);
                }
            } else if (DownLoadManager.STATE_SENDPLAN.equals(state)) {
                StoryInformation storyInformation = (StoryInformation) intent.getSerializableExtra("planstory");
                // STATE_SENDPLAN opens a date-time picker for the story under "planstory";
                // STATE_SENDSHARE opens ShareActivity with the same story stored as "myStory".
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(MainActivity.this, null, storyInformation);
                dateTimePicKDialog.dateTimePicKDialog();
            } else if (DownLoadManager.STATE_SENDSHARE.equals(state)) {

                StoryInformation storyInformation = (StoryInformation) intent.getSerializableExtra("planstory");
                Intent intent1 = new Intent(context, ShareActivity.class);
                //把返回数据存入Intent
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", storyInformation);
                intent1.putExtras(bundle);
                context.startActivity(intent1);
            }


            int flag = intent.getIntExtra("flag", -1);
            if (flag == DownLoadManager.FLAG_COMPLETED) {
                StoryInformation mStoryInformation = (StoryInformation) intent.getSerializableExtra("fileInfo");

                //更新本地数据库
                mStoryInformation.setStoryDownloadState("DOWNLOAD_DOWNLADED");
                mStoryInformation.setStoryDownloadedTime(System.currentTimeMillis());
                mStoryInformation.setStoryPosition(mStoryInformation.getStorySQLId() - 1);

                ContentValues contentValues = new ContentValues();
                contentValues.put("story_downloaded_time", mStoryInformation.getStoryDownloadedTime());
                contentValues.put("story_downloaded_state", mStoryInformation.getStoryDownloadState());
                contentValues.put("story_list_order", mStoryInformation.getStoryPosition());
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url=?",
                        new String[]{mStoryInformation.getStoryUrl()});//更新值
                LogUtil.e("main-------------------finish");
                String toastMessage = String.format(
                        context.getString(R.string.downloaded_toast),
                        mStoryInformation.getStoryName());
                CustomToast.showToast(MainActivity.this, toastMessage);
            } else if (flag == DownLoadManager.FLAG_ERROR) {//網絡請求完數據後，播放器可能處理中斷
                String name = intent.getStringExtra("storyname");
                String toastString = String.format(MainActivity.this.getResources().getString(R.string.main_activity_net_error_play_next), name);
                // On error a 4000 ms toast names the story and says playback moves on.
                CustomToast.showToast(context, toastString, 4000);
            }

        }
    }

    /**
     * 后台finish sys
     */
    private class FinishSysBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //判断是否关闭
            String finishSys = intent.getStringExtra("IsFinishSys");
            LogUtil.e("viewPager.getCurrentItem():" + finishSys);
            // "true" with tag 0 runs finishSys, using "mustFinish" defaulting to false; any
            // nonzero tag returns to page 0 and inner fragment 1.
            if ("true".equals(finishSys)) {
                int tag = intent.getIntExtra("tag", 0);
                if (tag == 0) {
                    //true mustFinish
                    boolean mustFinish = intent.getBooleanExtra("mustFinish", false);
                    finishSys(mustFinish);
                } else {
                    changePage(0);
                    mainFragmentViewPageAdapter.changeView(0, 1);
                }
            } else if ("finish".equals(finishSys)) {
                if (mediaPlayerManager != null) {
                    mediaPlayerManager.stop();
                }
                if (downLoadManager != null) {
                    downLoadManager.stop();
                }
                finish();
            } else if ("stop".equals(finishSys)) {
                if (mediaPlayerManager != null) {
                    mediaPlayerManager.stop();
                }
                if (downLoadManager != null) {
                    downLoadManager.stop();
                }
                finish();
            } else if ("alarm".equals(finishSys)) {

                if (mediaPlayerManager != null) {
                    //播放音频
                    if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
                        mediaPlayerManager.pauseOrPlayer();
                        sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast")
                                .putExtra("flag", MediaPlayerManager.FLAG_LIST));
                    }
                    int id = intent.getIntExtra(DBHelper.ID, -1);
                    if (id != -1) {
                        LogUtil.e("getAlerm:id " + id);
                        List<Object> storyInformationsSQL = dbManager.query(
                                DBHelper.DB_STORY_TABLE,
                                null,
                                DBHelper.ID + " = ?",
                                new String[]{"" + id},
                                null, null, null);
                        // Kept in a field; plays from position 0 like the alarm start in getAlerm.
                        // The sleep alarm's id (-1515) has no row: playback only stops.
                        if (storyInformationsSQL.size() != 0) {
                        alermStoryInformation = (StoryInformation) storyInformationsSQL.get(0);
                        LogUtil.e("getAlerm: " + alermStoryInformation.toString());
                        LogUtil.e("mediaPlayerRunnable:alarm 播放");
                        mediaPlayerManager.player(
                                alermStoryInformation.getStorySQLId(),
                                MediaPlayerManager.PLAYERFLAG_FOLDER,
                                0,
                                alermStoryInformation);
                        }
                    }

                }

            }
        }
    }

    /**
     * 改变主界面显示
     */
    private class ChangeMainViewBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "flag" is -1 and matches neither case; page and item default to -1, which
            // changePage and changeAdapter both ignore by their range checks.
            int flag = intent.getIntExtra("flag", -1);
            LogUtil.e("接受到更换主界面通知");
            if (flag == CHANGE_MAIN_VIEW) {
                int page = intent.getIntExtra("page", -1);
                int item = intent.getIntExtra("item", -1);
                LogUtil.e("change view:" + page);
                // When page equals the current page, changePage first resets it to fragment 1 and
                // changeAdapter then switches to the requested item.
                changePage(page);
                changeAdapter(page, item);
            }
            if (flag == CHANGE_MAIN_USER_VIEW) {
                LogUtil.e("准备更换");
                // Re-reads the push table so the fourth button's red dot matches the current "new"
                // rows.
                changeUserBottomView();
            }

        }
    }

    private class MyOnGestureListener implements GestureDetector.OnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            LogUtil.e("onDown");
            // Returning false is passed back as the touch listener's result for the down event.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            LogUtil.e("onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LogUtil.e("onSingleTapUp");
            // With a story in the player, the tap toggles it; a resulting paused or preparing
            // state shows the play icon and any other shows the pause icon.
            if (mediaPlayerManager.getStoryInformation() != null) {
                //暂停
                mediaPlayerManager.pauseOrPlayer();

                if ((mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PAUSE)
                        || (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PREPARE)) {

                    //播放器播放按钮切换
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_play);

                } else {
                    //播放器播放按钮切换
                    ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                }
            } else if (defalutStory == null) {
                // No story anywhere: the guide ids come from ServicesConfig; if either is null or
                // empty a toast asks the user to add a story.
                String currentStrID = new ServicesConfig().changeServicesUrl(MainActivity.this, ServicesConfig.GUIDENID);
                String recommendStrID = new ServicesConfig().changeServicesUrl(MainActivity.this, ServicesConfig.GUIDERID);
               if ((currentStrID == null) || (recommendStrID == null) || (currentStrID.equals("")) || (recommendStrID.equals(""))) {
                   CustomToast.showToast(MainActivity.this, R.string.main_activity_please_add_story);
                } else {
                    // The guide story is looked up by its full server URL; with no matching local
                    // row the tap does nothing, otherwise it becomes the default and plays from 0.
                    String url = MyConstant.COMPANY_SERVER + "ss/node_data/" + currentStrID;
                    ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
                            DBHelper.DB_STORY_TABLE, null,
                            "story_url = ? ", new String[]{url}, null, null, null);
                    if ((arrayList == null) || (arrayList.size() == 0)) {
                    } else {
                        defalutStory = (StoryInformation) arrayList.get(0);
                        mediaPlayerManager.player(
                                defalutStory.getStorySQLId(),
                                MediaPlayerManager.PLAYERFLAG_FOLDER,
                                0,
                                defalutStory);
                    }
                }

            } else {
                //播放器播放按钮切换
                ib_play_pause.setBackgroundResource(R.drawable.btn_player_pause);
                //当前故事状态
                if (!DownLoadManager.STATE_TESTLISTENING.equals(defalutStory.getStoryState())) {
                    defalutStory.setStoryState(DownLoadManager.STATE_LOCALLISTENING);
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("story_state", defalutStory.getStoryState());
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{defalutStory.getStorySQLId() + ""});
                // Same resume rule as elsewhere: played time 4537 gives 0.37, and with 300 000 ms
                // duration play starts at 111 000 − 10 000 = 101 000 ms.
                double progress = (defalutStory.getStoryPlayedTime() % 100) * 0.01;
                int currentDuration = (int) (defalutStory.getStoryDurationTime() * progress) - 10 * 1000;
                if (currentDuration < 0) {
                    currentDuration = 0;
                }

                mediaPlayerManager.player(
                        defalutStory.getStorySQLId(),
                        MediaPlayerManager.PLAYERFLAG_FOLDER,
                        currentDuration,
                        defalutStory);
            }
            // Returning true marks the single tap as handled.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Records only the first scroll distance of a gesture; a first distance of exactly 0
            // counts as not recorded and is overwritten by the next one.
            if (startY == 0) {
                startY = distanceY;
                LogUtil.e("onScroll--distanceY" + startY);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LogUtil.e("onLongPress");
            // Opens PlayerActivity, preferring the player's current story and storing it as the
            // default; with no story at all the screen opens without the "defalutStory" extra.
            Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
            if ((mediaPlayerManager != null)
                    && (mediaPlayerManager.getStoryInformation() != null)) {
                defalutStory = mediaPlayerManager.getStoryInformation();
                LogUtil.e("onLongPress:" + defalutStory.getStoryName());
            }
            if (defalutStory != null) {
                intent.putExtra("defalutStory", defalutStory);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LogUtil.e("onFling");

            LogUtil.e("onFling--velocityX:" + velocityX);
            LogUtil.e("onFling--velocityY:" + velocityY);

            //上滑打开全屏
            if (startY != 0) {

                // Upward flings have negative velocityY; example velocityY −3000 and startY 15
                // give −3015, below −2800, so the full player opens; startY is reset first so the
                // next gesture records afresh.
                float cha = velocityY - startY;
                LogUtil.e("cha:" + cha);
                startY = 0;
                if (cha < -2800) {
                    //打开全屏界面
                    Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                    if ((mediaPlayerManager != null)
                            && (mediaPlayerManager.getStoryInformation() != null)) {
                        defalutStory = mediaPlayerManager.getStoryInformation();
                    }
                    if (defalutStory != null) {
                        intent.putExtra("defalutStory", defalutStory);
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                }
            }


            // A fling with no recorded scroll is ignored, and false is returned in every case.
            return false;
        }
    }

    /**
     * Holds the activity only through a WeakReference; when it has been collected the message is
     * dropped, otherwise the story is reloaded from the database by URL and played from its resume
     * point.
     */
    private static class MyHandler extends Handler {
        WeakReference<MainActivity> mWeekReference;

        public MyHandler(MainActivity mMainActivity) {
            mWeekReference = new WeakReference<MainActivity>(mMainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity mMainActivity = mWeekReference.get();
            if (mMainActivity != null) {
                StoryInformation storyInformation = (StoryInformation) msg.obj;

                LogUtil.e(storyInformation.toString());
                List<Object> storyInformations = mMainActivity.dbManager.query(
                        DBHelper.DB_STORY_TABLE,
                        null,
                        "story_url = ?",
                        new String[]{storyInformation.getStoryUrl()},
                        null, null, null);
                // Requires that a row with this URL already exists, since only the first result is
                // read.
                StoryInformation storyInformation1 = (StoryInformation) storyInformations.get(0);
                LogUtil.e(storyInformation1.toString());
                LogUtil.e("state:" + storyInformation1.getStoryState());
                // Test-listening stories also report a "listen" count to the server before
                // playing; both branches compute the same resume offset and use playWithView.
                if (storyInformation1.getStoryState().equals(DownLoadManager.STATE_TESTLISTENING)) {
                    //设置播放器的调度
                    double progress = (storyInformation1.getStoryPlayedTime() % 100) * 0.01;
                    int currentDuration = (int) (storyInformation1.getStoryDurationTime() * progress) - 10 * 1000;
                    if (currentDuration < 0) {
                        currentDuration = 0;
                    }
                    LogUtil.e("播放网络数据");
                    LogUtil.e("try listen" + System.currentTimeMillis());

                    // The node id is passed as a string for the server listen count.
                    mMainActivity.addCountByNetListen("" + storyInformation1.getStoryNid());

                    mMainActivity.mediaPlayerManager.playWithView(
                            mMainActivity,
                            currentDuration,
                            storyInformation1);


                } else {

                    // Local stories resume by the same rule: played time 1250 gives 0.5, and a 60
                    // 000 ms story starts at 30 000 − 10 000 = 20 000 ms.
                    double progress = (storyInformation1.getStoryPlayedTime() % 100) * 0.01;
                    int currentDuration = (int) (storyInformation1.getStoryDurationTime() * progress) - 10 * 1000;
                    if (currentDuration < 0) {
                        currentDuration = 0;
                    }
                    mMainActivity.mediaPlayerManager.playWithView(
                            mMainActivity,
                            currentDuration,
                            storyInformation1);
                }
            }
        }
    }


}
