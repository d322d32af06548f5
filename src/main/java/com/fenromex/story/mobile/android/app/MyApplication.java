/*
 * Serves as the process-wide Application object and holds state shared across screens. onCreate
 * sets up xUtils, the image loader, a crash handler, the app directory, a connectivity receiver,
 * push and analytics, and WeChat and Weibo sharing. The instance and the application context are
 * kept in static fields assigned early in onCreate, so getInstance and getContext depend on
 * onCreate having run. Account values such as points, balance and expiry are stored here with
 * getters and setters, and clearAll resets them together. getResources is overridden to hold the
 * font scale at 1 whatever the system setting.
 */
package com.fenromex.story.mobile.android.app;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fenromex.story.mobile.android.entity.SharedEntity;
import com.fenromex.story.mobile.android.pushInformation.MyUmengNotificationClickHandler;
import com.fenromex.story.mobile.android.pushInformation.UmengInformationHandler;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.service.NetWorkChangedReceiver;
import com.fenromex.story.mobile.android.util.DeBugHandler;
import com.fenromex.story.mobile.android.util.FileHandler;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NotificationSendDeviceID2Server;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.xutils.x;

public class MyApplication extends MultiDexApplication {
    /**
     * Static handle for the WeChat API; it is null until regToWx runs during onCreate.
     */
    public static IWXAPI WX_api;

    public static final int NO_CREATE = 0;
    public static final int IS_CREATE = 2;
    private String isModifyActivity = "";
    /**
     * Ten values read and replaced whole through getPoint and setPoint. getPoint returns this same
     * array, so a caller writing into it changes the value every other caller sees.
     */
    int[] point = new int[]{3000, 800, 2, 40, 35, 0, 0, 0, 0, 0};
    private MediaPlayerManager mediaPlayerManager;
    private DownLoadManager downLoadManager;
    private Vibrator vibrator;

    private static Context context;
    private int sec;

    private boolean isStart;
    private boolean isWifi;
    private boolean isSend;
    private boolean isUpdate;
    private boolean changeNight; //是否切换夜间模式
    private SharedEntity sharedType;

    private String[] typeItems;
    private int[] typeCodes;
    private String[] tagItems;
    private int[] tagCodes;
    /**
     * The "-1" strings and the zero numbers in these fields are initial values, and clearAll puts
     * all of them back.
     */
    private String integral = "-1";
    private String yuan = "-1";
    private int balance = 0;
    private int giftBalance = 0;
    private long expires = 0L;//有效期

    /**
     * Push device token; it stays null until the registration callback in umengSet succeeds.
     */
    private String uMessiageToken;
    private NetWorkChangedReceiver myNetReceiver;
    private static MyApplication mMyApplication;
    private String havPushInformation = "";
    private boolean toSendRecommend = false;
    /**
     * Returns the object onCreate stores; the null branch runs only if this is called before
     * onCreate has assigned mMyApplication.
     */
    public static MyApplication getInstance(){
        if (mMyApplication == null){
            mMyApplication = new MyApplication();
        }
        return mMyApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LogUtil.e("application_attach_time:" + System.currentTimeMillis());
    }

    public String getIsModifyActivity() {
        return isModifyActivity;
    }

    public void setIsModifyActivity(String isModifyActivity) {
        this.isModifyActivity = isModifyActivity;
    }

    public String getYuan() {
        return yuan;
    }

    public void setYuan(String yuan) {
        this.yuan = yuan;
    }

    /**
     * Resets the account values and the pending-push marker to their initial values. The device
     * token, the type and tag tables and the boolean flags are left as they are.
     */
    public void clearAll() {
        this.integral = "-1";
        havPushInformation = "";
        this.yuan = "-1";
        this.balance = 0;
        this.giftBalance = 0;
        this.expires = 0;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getGiftBalance() {
        return giftBalance;
    }

    public void setGiftBalance(int giftBalance) {
        this.giftBalance = giftBalance;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public Vibrator getVibrator() {
        return vibrator;
    }


    private int activityWhere = 0;

    public boolean isToSendRecommend() {
        return toSendRecommend;
    }

    public void setToSendRecommend(boolean toSendRecommend) {
        this.toSendRecommend = toSendRecommend;
    }

    public void setVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    public int getActivityWhere() {
        return activityWhere;
    }

    public void setActivityWhere(int activityWhere) {
        this.activityWhere = activityWhere;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // getResources is called only for its side effect: its override resets a non-default font
        // scale before the framework handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Runs on every resources lookup. If the font scale differs from 1, say 1.3 after the user
        // enlarges system text, the configuration is replaced by a default one built by
        // setToDefaults, whose scale is 1. Layouts therefore keep their designed text sizes.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the rest of the setup, so getInstance returns this object from here on.
        mMyApplication = this;
        x.Ext.init(this);
        myNetReceiver = new NetWorkChangedReceiver();
        // Must be assigned before the next line, which passes getContext() to build the image
        // loader configuration and would otherwise get null.
        context = getApplicationContext();
        ImageLoaderConfiguration configuration = ImageLoadOptions.getImageConfiguration(getContext());
        // The image loader is initialised here, before any list adapter calls displayImage on it.
        ImageLoader.getInstance().init(configuration);

        DeBugHandler crashHandler = DeBugHandler.getInstance();
        crashHandler.init(getApplicationContext());

        FileHandler fileUtils = new FileHandler();
        fileUtils.createAPPDir();
        // The receiver object is created above, so getNetWorkChangedReceiver returns the same
        // instance registered here for the platform's connectivity-change broadcast.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myNetReceiver, mFilter);
        //友盟Push
        umengSet();
        regToWx();
        regSina();
    }

    private void regSina() {
        // Installs the Weibo SDK with the app key, the OAuth redirect address and a
        // comma-separated permission scope list.
        WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,"));
    }

    /**
     * Creates the WeChat API object with signature checking off (the false argument) and registers
     * the app id. The registration result is only logged, so a failure does not stop startup.
     */
    private void regToWx() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        WX_api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        //将应用的appId注册到微信
        boolean wechatIsOk = WX_api.registerApp("YOUR_WECHAT_APP_ID");
        LogUtil.e("微信注册：" + wechatIsOk);
    }

    private void umengSet() {
        // Logging is turned off before init. Registration then runs asynchronously and reports
        // back through the callback below.
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", null, UMConfigure.DEVICE_TYPE_PHONE,
                "YOUR_UMENG_MESSAGE_SECRET");
        //获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(this);
        //注册推送服务
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // On success the token is kept for getuMessiageToken and sent to the server, with
                // this application as the context.
                LogUtil.e("友盟onSuccess" + deviceToken);
                setuMessiageToken(deviceToken);
                new NotificationSendDeviceID2Server().send(MyApplication.this, deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                // Failure only logs both strings; no retry is made and the token stays null.
                LogUtil.e("友盟onFailure：" + s);
                LogUtil.e("友盟onFailure：" + s1);
            }
        });
        // Adds the Xiaomi and Huawei push channels to the same push agent.
        MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        //华为
        HuaWeiRegister.register(this);
        // Notification taps and custom messages are routed to these two handlers, and the message
        // handler is given this application. The session-continue setting that follows is 4 × 60 ×
        // 1000 = 240,000 ms.
        MyUmengNotificationClickHandler umengNotificationClickHandler = new MyUmengNotificationClickHandler();
        UmengInformationHandler messageHandler = new UmengInformationHandler(this);
        mPushAgent.setNotificationClickHandler(umengNotificationClickHandler);
        mPushAgent.setMessageHandler(messageHandler);
        //设置场景类型
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        //设置每次启动应用的间隔时长（4分钟）
        MobclickAgent.setSessionContinueMillis(4 * 60 * 1000);

    }

    /**
     * Returns the receiver registered in onCreate; it is null before onCreate runs.
     */
    public NetWorkChangedReceiver getNetWorkChangedReceiver() {
        return myNetReceiver;
    }

    public String getHavPushInformation() {
        return havPushInformation;
    }

    public void setHavPushInformation(String havPushInformation) {
        this.havPushInformation = havPushInformation;
    }

    /**
     * These three lifecycle hooks only log and then defer to the framework.
     */
    @Override
    public void onTerminate() {
        LogUtil.e("onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        LogUtil.e("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.e("onTrimMemory");
        super.onTrimMemory(level);
    }

    public int[] getPoint() {
        return point;
    }

    public void setPoint(int[] point) {
        this.point = point;
    }


    /**
     * Application context captured in onCreate; it is null if read before then.
     */
    public static Context getContext() {
        return context;
    }


    /**
     * When no manager has been set through setMediaPlayerManager, this only logs and still returns
     * null, so callers must check the result.
     */
    public MediaPlayerManager getMediaPlayerManager() {
        if (mediaPlayerManager == null) {
            LogUtil.e("拿到播放器为null");
        }
        return mediaPlayerManager;
    }

    public String getuMessiageToken() {
        return uMessiageToken;
    }

    public void setuMessiageToken(String uMessiageToken) {
        this.uMessiageToken = uMessiageToken;
    }

    public void setMediaPlayerManager(MediaPlayerManager mediaPlayerManager) {
        this.mediaPlayerManager = mediaPlayerManager;
    }

    public DownLoadManager getDownLoadManager() {
        return downLoadManager;
    }

    public void setDownLoadManager(DownLoadManager downLoadManager) {
        this.downLoadManager = downLoadManager;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public void setIsWifi(boolean isWifi) {
        this.isWifi = isWifi;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String[] getTypeItems() {
        return typeItems;
    }

    public void setTypeItems(String[] typeItems) {
        this.typeItems = typeItems;
    }

    public int[] getTypeCodes() {
        return typeCodes;
    }

    public void setTypeCodes(int[] typeCodes) {
        this.typeCodes = typeCodes;
    }

    public String[] getTagItems() {
        return tagItems;
    }

    public void setTagItems(String[] tagItems) {
        this.tagItems = tagItems;
    }

    public int[] getTagCodes() {
        return tagCodes;
    }

    public void setTagCodes(int[] tagCodes) {
        this.tagCodes = tagCodes;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public boolean isChangeNight() {
        return changeNight;
    }

    public void setChangeNight(boolean changeNight) {
        this.changeNight = changeNight;
    }

    /**
     * Writes the same isStart field as setIsStart.
     */
    public void setStart(boolean start) {
        isStart = start;
    }

    public SharedEntity getSharedType() {
        return sharedType;
    }

    public void setSharedType(SharedEntity sharedType) {
        this.sharedType = sharedType;
    }
}
