/*
 * Signs the user in and hands off to MainActivity. Username and guest logins go through
 * NetRequestTool, whose outcomes return as LoginHandler messages; loginMark records the mode a
 * timeout retry reuses. QQ, Weibo and Baidu authorize through their SDKs, and WeChat through a
 * relaunch of this screen; each yields a token and open id for login3rd. login3rd posts them to
 * the server, and on success save3rdLogin stores the session before the task is cleared and
 * MainActivity started. All paths share one progress dialog reference, which dialogShow replaces.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.AccessTokenKeeper;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.entity.Guest;
import com.fenromex.story.mobile.android.util.BackUpData2Services;
import com.fenromex.story.mobile.android.util.CheckUserType;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileHandler;
import com.fenromex.story.mobile.android.util.GetDeviceInformation;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NotificationSendDeviceID2Server;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面：用户名密码登录、游客试用、注册、找回密码，以及 QQ、微信、微博、百度第三方登录。
 * 打开时的 is_gst：1 游客会话（启动时转来），2 网页 403 强制注销，3 微信授权返回（isOk、accessToken、openid、error）。
 */
public class LoginActivity extends CompatStatusBarActivity implements View.OnClickListener {

    /**
     * Used both to create the Tencent instance and as the oauth_consumer_key sent for QQ logins.
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Sent as the oauth_consumer_key when a WeChat relaunch carries a successful authorization.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String BAIDU_CLIENT_ID = "YOUR_BAIDU_CLIENT_ID";

    private EditText nameET;
    private EditText passwordET;
    /**
     * Holds this activity only weakly, so NetRequestTool replies that arrive after the screen
     * closes are dropped instead of touching it.
     */
    private LoginHandler mHandler;
    /**
     * At most one dialog at a time; null whenever none is showing.
     */
    private MyProgressDialog myProgressDialog;
    /**
     * 最近一次 NetRequestTool.login 的 mark（1 游客，2 用户），超时后“继续登录”沿用它。
     */
    private int loginMark = 2;

    private Tencent mTencent;
    /**
     * Kept so onActivityResult can pass the QQ result to the same listener that started the login.
     */
    private IUiListener qqLoginListener;
    /**
     * Created lazily by loginSina and reused; onActivityResult forwards the Weibo result only once
     * it exists.
     */
    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            // lightBar false keeps colorAccent unchanged and sets no light-status-bar flag.
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // Created before any button works, since every NetRequestTool call and the timeout retry
        // report to it.
        mHandler = new LoginHandler(this);
        nameET = (EditText) findViewById(R.id.et_login_name);
        passwordET = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login_login).setOnClickListener(this);
        findViewById(R.id.btn_login_try).setOnClickListener(this);
        findViewById(R.id.tv_login_register).setOnClickListener(this);
        findViewById(R.id.tv_login_forget).setOnClickListener(this);
        findViewById(R.id.btn_login_qq).setOnClickListener(this);
        findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        findViewById(R.id.btn_login_weibo).setOnClickListener(this);
        findViewById(R.id.btn_login_baidu).setOnClickListener(this);

        Intent intent = getIntent();
        // 0 when absent: a normal launch matches none of the branches and just shows the form.
        int isGst = intent.getIntExtra("is_gst", 0);
        LogUtil.e("LoginActivity is_gst:" + isGst);
        if (isGst == 1) {
            //游客身份，可继续试用
            CustomToast.showToast(this, R.string.screens_login_guest_again);
        } else if (isGst == 2) {
            //网页返回403，注销当前用户
            SharedPreferences.Editor se = getSharedPreferences("uesrIsLogin", MODE_PRIVATE).edit();
            se.clear();
            se.commit();
            // Clears preferences and application state like LogOutJs.logout, without the cookie
            // step; the broadcast then carries IsFinishSys "stop", whereas the back key sends
            // "finish".
            MyApplication.getInstance().clearAll();
            sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys", "stop"));
            CustomToast.showToast(this, R.string.screens_login_relogin);
        } else if (isGst == 3) {
            //微信授权返回
            if (intent.getBooleanExtra("isOk", false)) {
                // Empty accessToken or openid extras are rejected inside login3rd with a failure
                // toast.
                login3rd(CheckUserType.WX_USER_NAME, intent.getStringExtra("accessToken"), WECHAT_APP_ID,
                        intent.getStringExtra("openid"));
            } else {
                LogUtil.e("微信登录失败：" + intent.getStringExtra("error"));
                CustomToast.showToast(this, R.string.login_activity_failure);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Register and forgot-password return before the network check, so they open even offline.
        if (id == R.id.tv_login_register) {
            startActivity(new Intent(this, RegisterAcitivity.class));
            return;
        }
        if (id == R.id.tv_login_forget) {
            startActivity(new Intent(this, ForgetPasswordActivity.class));
            return;
        }
        // Every other button needs the network; without it only a toast is shown and nothing else
        // starts.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        if (id == R.id.btn_login_login) {
            // The name is trimmed but the password is used as typed, so spaces in it count.
            String username = nameET.getText().toString().trim();
            String password = passwordET.getText().toString();
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                CustomToast.showToast(this, R.string.login_activity_no_null);
                return;
            }
            // Set before the request so a timeout retry in LoginHandler uses user mode 2; this
            // path opens no progress dialog, and the retry likewise shows one only for guests.
            loginMark = 2;
            new NetRequestTool().login(mHandler, this, username, password, 2);
        } else if (id == R.id.btn_login_try) {
            tryAsGuest();
        } else if (id == R.id.btn_login_qq) {
            loginQQ();
        } else if (id == R.id.btn_login_wechat) {
            // Authorization needs the WeChat app, so its absence stops here with a toast.
            if (!MyApplication.WX_api.isWXAppInstalled()) {
                CustomToast.showToast(this, getString(R.string.login_activity_please_insert_wechat));
                return;
            }
            loginWX();
        } else if (id == R.id.btn_login_weibo) {
            loginSina();
        } else if (id == R.id.btn_login_baidu) {
            loginBaidu();
        }
    }

    /**
     * 游客试用：本机已有游客账号时用它登录（游客密码即游客名），否则注册一个新的 uuv 游客账号。
     */
    private void tryAsGuest() {
        String gstLogin = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "isLogin");
        String gstName = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name");
        dialogShow();
        // Reuse requires isLogin "1" and a stored name that is neither "-1" nor empty; otherwise a
        // new guest account is registered.
        if ("1".equals(gstLogin) && !"-1".equals(gstName) && !TextUtils.isEmpty(gstName)) {
            LogUtil.e("游客登录：" + gstName);
            loginMark = 1;
            new NetRequestTool().login(mHandler, this, gstName, gstName, 1);
        } else {
            // Prefix plus current milliseconds, e.g. USER_GST followed by 1500000000000; the same
            // string serves as name and password, and with GST_MAIL appended as mail.
            final String newName = CheckUserType.USER_GST + System.currentTimeMillis();
            LogUtil.e("游客注册：" + newName);
            loginMark = 1;
            new NetRequestTool().regist(mHandler, this, newName, newName, "",
                    newName + MyConstant.GST_MAIL, 1, "", "");
        }
    }

    // 以下为第三方登录

    private void loginQQ() {
        // Opens the progress dialog before the QQ login so it covers the authorization; each
        // listener callback and the QQ branch of onActivityResult dismiss it.
        dialogShow();
        mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
        qqLoginListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                dialogDismiss();
                // A non-JSON or empty JSON response counts as a failed login.
                if (!(response instanceof JSONObject) || ((JSONObject) response).length() == 0) {
                    CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
                    return;
                }
                JSONObject values = (JSONObject) response;
                try {
                    // getString throws if either key is missing, which lands in the catch with a
                    // failure toast.
                    String openid = values.getString("openid");
                    String accessToken = values.getString("access_token");
                    LogUtil.e("qq openid :" + openid);
                    login3rd(CheckUserType.QQ_USER_NAME, accessToken, QQ_APP_ID, openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
                }
            }

            @Override
            public void onError(UiError e) {
                dialogDismiss();
                LogUtil.e("qq onError :" + e.errorMessage);
                CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
            }

            @Override
            public void onCancel() {
                dialogDismiss();
                LogUtil.e("qq onCancel");
            }
        };
        // A still-valid session is logged out first so the login below starts a new authorization
        // and yields fresh credentials.
        if (mTencent.isSessionValid()) {
            mTencent.logout(this);
        }
        // The return value is only logged; the outcome arrives through qqLoginListener.
        int i = mTencent.login(this, "all", qqLoginListener);
        LogUtil.e("qq login:" + i);
    }

    /**
     * Sends an authorization request with scope snsapi_userinfo and state login; no dialog or
     * result handling happens here, because the outcome comes back through a relaunch of this
     * screen.
     */
    private void loginWX() {
        LogUtil.e("准备登陆微信");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        //WXEntryActivity 据此把结果送回登录界面
        MyApplication.getInstance().setIsModifyActivity("");
        // The returned flag is only logged.
        boolean sent = MyApplication.WX_api.sendReq(req);
        LogUtil.e("微信授权" + sent);
    }

    private void loginSina() {
        LogUtil.e("新浪微博登陆");
        dialogShow();
        // One SsoHandler is kept for the activity so onActivityResult can route the Weibo result
        // to it.
        if (mSsoHandler == null) {
            mSsoHandler = new SsoHandler(this);
        }
        mSsoHandler.authorize(new WbAuthListener() {
            @Override
            public void onSuccess(final Oauth2AccessToken token) {
                // runOnUiThread keeps the dialog and toast work on the UI thread whichever thread
                // the SDK calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogDismiss();
                        if (token.isSessionValid()) {
                            // The token is saved with AccessTokenKeeper; Weibo sends an empty
                            // consumer key and the uid as openid.
                            AccessTokenKeeper.writeAccessToken(LoginActivity.this, token);
                            login3rd(CheckUserType.XL_USER_NAME, token.getToken(), "", token.getUid());
                        } else {
                            CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
                        }
                    }
                });
            }

            @Override
            public void cancel() {
                dialogDismiss();
                LogUtil.e("新浪error:cancel()");
            }

            @Override
            public void onFailure(WbConnectErrorMessage errorMessage) {
                dialogDismiss();
                LogUtil.e("新浪error:" + errorMessage.getErrorMessage());
                CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
            }
        });
    }

    private void loginBaidu() {
        // Baidu opens its own authorization dialog, so no progress dialog is shown until it
        // completes.
        final Baidu baidu = new Baidu(BAIDU_CLIENT_ID, this);
        baidu.authorize(this, true, false, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The progress dialog covers only the user-info request below; each outcome of it
                // dismisses the dialog on the UI thread.
                dialogShow();
                final String accessToken = baidu.getAccessTokenManager().getAccessToken();
                // Asks the Baidu API for the logged-in user to obtain the uid used as openid; the
                // token comes from the SDK's token manager.
                new AsyncBaiduRunner(baidu).request(MyConstant.BAIDU_API + "rest/2.0/passport/users/getLoggedInUser",
                        null, "POST", new AsyncBaiduRunner.RequestListener() {
                            @Override
                            public void onComplete(String response) {
                                LogUtil.e("百度：" + response);
                                try {
                                    // A response without uid throws and goes to showFailure, which
                                    // dismisses the dialog on the UI thread.
                                    final String openid = new JSONObject(response).getString("uid");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogDismiss();
                                            login3rd(CheckUserType.BD_USER_NAME, accessToken, "", openid);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showFailure();
                                }
                            }

                            @Override
                            public void onIOException(IOException e) {
                                LogUtil.e("百度：" + e);
                                showFailure();
                            }

                            @Override
                            public void onBaiduException(BaiduException e) {
                                LogUtil.e("百度：" + e);
                                showFailure();
                            }
                        });
            }

            @Override
            public void onBaiduException(BaiduException e) {
                // No progress dialog is open at this stage, so a toast is enough.
                LogUtil.e(e.toString());
                CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
            }

            @Override
            public void onError(BaiduDialogError e) {
                LogUtil.e(e.toString());
                CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
            }

            @Override
            public void onCancel() {
                LogUtil.e("cancle: I am back");
            }
        });
    }

    /**
     * 第三方账号登录服务器：POST ss/user/login_3rd {type(qq|wx|xl|bd), access_token, oauth_consumer_key, openid,
     * name(uuuqq… 前缀加 openid), device}。回复与 ss/user/login 相同，保存方式同 NetRequestTool.login；
     * 首次登录新建账号时回复带 new_user=true，主界面据此提示填写推荐码。
     */
    private void login3rd(String namePrefix, final String accessToken, final String oauthConsumerKey,
                          final String openid) {
        // Strips the UUU part from the prefix to get the server type, e.g. a prefix of UUU
        // followed by "qq" gives "qq"; the whole prefix plus openid becomes the account name.
        String type = namePrefix.substring(CheckUserType.UUU.length());
        // Checked before dialogShow, so an empty value fails without a network call or a new
        // dialog.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openid)) {
            CustomToast.showToast(this, R.string.login_activity_failure);
            return;
        }
        dialogShow();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("access_token", accessToken);
            jsonObject.put("oauth_consumer_key", oauthConsumerKey);
            jsonObject.put("openid", openid);
            jsonObject.put("name", namePrefix + openid);
            JSONObject deviceJson = GetDeviceInformation.makeDeviceGetJson(this);
            // Device details are optional; null leaves the key out of the body.
            if (deviceJson != null) {
                jsonObject.put("device", deviceJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.e("第三方登录：" + type);
        Request request = new Request.Builder()
                .url(MyConstant.COMPANY_SERVER + MyConstant.THREE_LOGIN)
                .post(RequestBody.create(RequestManager.JSON, jsonObject.toString()))
                .build();
        // A new client per call; its callbacks run on an OkHttp background thread, which is why
        // failures go through showFailure.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("第三方登录超时" + e.toString());
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so a rejection's text can be logged;
                // string() may be consumed only once.
                String res = response.body().string();
                if (!response.isSuccessful()) {
                    LogUtil.e("第三方登录失败：" + res);
                    showFailure();
                    return;
                }
                try {
                    // save3rdLogin reads every required field before writing, so a missing one
                    // aborts without touching the stored session.
                    save3rdLogin(new JSONObject(res), accessToken, oauthConsumerKey, openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showFailure();
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK removes this screen and everything beneath it, so back
                // from MainActivity does not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                dialogDismiss();
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 保存第三方登录的会话，键同 NetRequestTool.login；未绑定手机时 phone 留空，主界面据此提示第三方用户绑定手机。
     */
    private void save3rdLogin(JSONObject jsonObject, String accessToken, String oauthConsumerKey, String openid)
            throws JSONException {
        Context context = LoginActivity.this;
        // getString and getJSONObject throw when a key is missing, so sessid, session_name, token,
        // user, uid and name are required; later fields use opt reads with defaults.
        String sessid = jsonObject.getString("sessid");
        String sessionName = jsonObject.getString("session_name");
        String token = jsonObject.getString("token");
        JSONObject jsonUser = jsonObject.getJSONObject("user");
        String uid = jsonUser.getString("uid");
        String name = jsonUser.getString("name");
        String mail = jsonUser.optString("mail");
        JSONObject roles = jsonUser.optJSONObject("roles");
        // Role key "2" marks a member: e.g. roles {"2":"x"} stores "x", while no roles object or
        // no key "2" gives "-1" and roles keeps whatever value was stored before.
        String rol = roles == null ? "-1" : roles.optString("2", "-1");
        String mobile = undValue(jsonUser, "field_user_mobile");
        String userRandom = undValue(jsonUser, "field_user_rid");
        String backUp = jsonUser.optString("field_user_backup");
        // Only a true new_user sets the recommend prompt; a missing flag reads as false.
        if (jsonObject.optBoolean("new_user")) {
            MyApplication.getInstance().setToSendRecommend(true);
        }

        SharedPreferences.Editor se = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).edit();
        se.putString("isLogin", "1");
        se.putString("sessid", sessid);
        se.putString("session_name", sessionName);
        se.putString("token", token);
        se.putString("uid", uid);
        se.putString("name", name);
        // Header-ready values built from the reply, e.g. session_name S and sessid 7 give Cookie
        // "S=7"; the token is also kept as X-CSRF-Token.
        se.putString("Cookie", sessionName + "=" + sessid);
        se.putString("X-CSRF-Token", token);
        se.putString("mail", mail);
        if (!rol.equals("-1")) {
            LogUtil.e("记录当前用户为会员");
            se.putString("roles", "" + rol);
        }
        // phone is "true" when a mobile number is bound and "" otherwise.
        se.putString("phone", TextUtils.isEmpty(mobile) ? "" : "true");
        se.putString("mobile", mobile);
        se.putString("userRandom", userRandom);
        // commit() writes synchronously, so the session is stored before MainActivity is started.
        se.commit();

        //存入宝贝信息,覆盖原数据
        String sex = undValue(jsonUser, "field_user_child1_sex");
        String yearSchool = undValue(jsonUser, "field_user_child1_school_year");
        // Stays 0 when the birth field is empty or does not parse.
        long birth = 0;
        String birthString = undValue(jsonUser, "field_user_child1_birth");
        if (!TextUtils.isEmpty(birthString)) {
            try {
                // Parsed in the device's default time zone into epoch milliseconds.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(birthString);
                birth = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
        List<Object> list = dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
        // Only the first stored baby row is updated; when the table is empty nothing is written.
        if (list != null && list.size() != 0) {
            BabyInformation babyInformation = (BabyInformation) list.get(0);
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_child1_sex", sex);
            // An empty school year is stored as 0.
            contentValues.put("user_child1_school_year", TextUtils.isEmpty(yearSchool) ? 0 : Integer.parseInt(yearSchool));
            contentValues.put("user_child1_birth", birth);
            dbManager.update(DBHelper.DB_USER_BABY_INFORMATION, contentValues, DBHelper.ID + " = ?",
                    new String[]{babyInformation.getId() + ""});
        }
        //记录 备份数据（第三方）
        new BackUpData2Services().info(backUp, context, uid, accessToken, oauthConsumerKey, openid, userRandom);
        //提交设备id
        String uMengToken = SharedPreferenceUtils.getSPInformation(context, "Device_information", "UMengToken");
        // A token value of "-1" skips sending the device id.
        if (!"-1".equals(uMengToken)) {
            new NotificationSendDeviceID2Server().send(context, uMengToken);
        }
        new FileHandler().createUserDir(name);
    }

    /**
     * Drupal 字段 {"und":[{"value":…}]} 的第一个值；没有时为 ""。
     */
    private static String undValue(JSONObject jsonUser, String field) {
        // Only the first entry is read; later values in und are ignored.
        JSONObject fieldJson = jsonUser.optJSONObject(field);
        if (fieldJson == null) {
            return "";
        }
        JSONArray und = fieldJson.optJSONArray("und");
        if (und == null || und.length() == 0 || und.optJSONObject(0) == null) {
            return "";
        }
        return und.optJSONObject(0).optString("value");
    }

    /**
     * Callable from background callbacks: it moves to the UI thread before dismissing the dialog
     * and showing the failure toast.
     */
    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogDismiss();
                CustomToast.showToast(LoginActivity.this, R.string.login_activity_failure);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("回调 requestCode:" + requestCode + " resultCode:" + resultCode);
        // QQ login result: the dialog is dismissed and the data handed to qqLoginListener, which
        // then calls back as set up in loginQQ.
        if (requestCode == 11101) {
            dialogDismiss();
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
        // Weibo SSO result; the null check covers results arriving when loginSina never ran.
        if (requestCode == 32973 && mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 reacts to the first press only, ignoring auto-repeat of a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //未登录时返回即退出应用
            sendBroadcast(new Intent("finish_sys").putExtra("IsFinishSys", "finish"));
            // Returning true consumes the key so the default back handling does not also run.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog window when the screen closes with it open.
        dialogDismiss();
        super.onDestroy();
    }

    private void dialogShow() {
        // Dismissing first keeps only one dialog and one reference alive.
        dialogDismiss();
        myProgressDialog = new MyProgressDialog.Builder(this)
                .setTitle(getString(R.string.screens_login_waiting))
                .show();
    }

    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
            // Clearing the reference makes repeated dismiss calls harmless.
            myProgressDialog = null;
        }
    }

    /**
     * 接收 NetRequestTool 的登录、注册结果（成功时它自己打开主界面并关闭本界面）。
     * 3 解析失败或注册超时，4 登录超时（obj 为 Guest）或被拒（obj 为回复），2 注册失败，5/8904 注册成功正在登录。
     */
    private static class LoginHandler extends Handler {
        /**
         * Lets the handler outlive the activity without keeping it in memory.
         */
        private final WeakReference<LoginActivity> mWeakReference;

        LoginHandler(LoginActivity activity) {
            mWeakReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                //新建了试用账号（注册成功后本界面可能已关闭），主界面据此提示填写推荐码
                MyApplication.getInstance().setToSendRecommend(true);
            }
            // Replies for a collected or finishing activity stop here; only the what-5 flag above
            // survives.
            final LoginActivity activity = mWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            LogUtil.e("LoginHandler:" + msg.what);
            if (msg.what == 3) {
                activity.dialogDismiss();
                CustomToast.showToast(activity, R.string.login_activity_failure);
            } else if (msg.what == 4) {
                activity.dialogDismiss();
                if (msg.obj instanceof Guest) {
                    //超时，询问是否继续登录
                    final Guest guest = (Guest) msg.obj;
                    // Timeout: a dialog offers to repeat the same login instead of failing
                    // outright.
                    new MyAlertDialog(activity, activity.getString(R.string.my_alert_dialog_prompt), R.string.register_2_login_activity_time_out)
                            .setAlertDialog(activity.getString(R.string.my_alert_dialog_continue_login), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only guests get the progress dialog again, matching
                                    // tryAsGuest which showed one; the user path never did.
                                    if (activity.loginMark == 1) {
                                        activity.dialogShow();
                                    }
                                    // Retries with the saved credentials and the last loginMark,
                                    // reporting back to this handler.
                                    new NetRequestTool().login(activity.mHandler, activity, guest.getUsername(), guest.getPassword(), activity.loginMark);
                                }
                            }).create().show();
                } else {
                    LogUtil.e("登录失败：" + msg.obj);
                    CustomToast.showToast(activity, R.string.screens_login_password_error);
                }
            } else if (msg.what == 2) {
                activity.dialogDismiss();
                CustomToast.showToast(activity, R.string.screens_login_try_failed);
            } else if (msg.what == 5) {
                // No dismiss here, so the progress dialog from tryAsGuest stays up while the
                // follow-up login runs.
                CustomToast.showToast(activity, R.string.register_ok_is_login);
            }
        }
    }
}
