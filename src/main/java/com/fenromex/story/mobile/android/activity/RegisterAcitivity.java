/*
 * Runs the sign-up screen. Five watched fields decide whether the register button looks enabled.
 * The code button requests an SMS verification code through SMSSDK and starts a 60-second
 * cooldown. The register button runs a chain of local checks, then submits in one of two ways
 * chosen by the "UserFragment" intent extra. With that extra, a RequestManager call sends the form
 * to ss/user/ plus the stored uid and, on success, copies the guest session preferences into the
 * logged-in user preferences. Without it, a worker thread calls NetRequestTool.regist with
 * mHandler, and MyRegisterAcitivityHandler turns the returned what codes into toasts and dialog
 * changes; the submit path and that handler share one progress dialog field.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import com.mob.MobSDK;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.Guest;
import com.fenromex.story.mobile.android.util.CheckFormat;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SendEmail2Server;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAcitivity extends CompatStatusBarActivity implements View.OnClickListener {

    //注册用的用户名
    private String username;
    //注册用的密码
    private String password;
    //注册用的邮箱
    private String mail;
    //注册用的手机
    private String phone;
    /**
     * Verification code typed by the user; read on each register click and sent as the code
     * parameter in both submit paths.
     */
    private String phoneCode;
    //提交用的用户名密码输入框
    private EditText usernameEt, passwordEt, passwordSecEt;
    //输入邮箱或手机的输入框
    private EditText phoneOrEmailEt;
    //专门输入手机的输入框
    private EditText phoneET;
    //注册按钮
    private Button registerBtn;
    //阅读协议同意协议的选择框
    private CheckBox agreementCb;
    //用户协议
    private TextView userProtocol;
    // 获取手机验证码
    private Button btnVertificationCode;
    //输入手机验证码
    private EditText phoneCodeET;

    /**
     * Optional recommendation code; when left empty, register passes an empty string to regist
     * instead of its text.
     */
    private EditText recommendCodeET;

    //验证手机
    private String verificationCodePhone = "";

    /**
     * Holds the "UserFragment" extra, which may be null. Only an exact "UserFragment" value
     * selects the account-update request and the cancel-on-back behaviour; null or any other value
     * takes the regist path and returns to LoginActivity on back.
     */
    private String comeWhere = "";
    /**
     * Passed to NetRequestTool.regist and login so their results come back as messages on the main
     * thread; the handler's continue-login dialog reuses it.
     */
    public MyRegisterAcitivityHandler mHandler;

    /**
     * Set from msg.obj when the handler gets code 4 and read when the user picks continue-login in
     * that dialog.
     */
    private Guest guest = null;
    /**
     * Only the most recently shown progress dialog is kept here, so dialogDismiss can reach just
     * that one.
     */
    private MyProgressDialog myProgressDialog;
    /**
     * The SMSSDK callback currently registered. It is kept so that a new code request can
     * unregister the old one first and onDestroy can unregister the last one.
     */
    private EventHandler smsEventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Created before init and before any click, so mHandler is never null when a submit starts
        // a worker thread.
        mHandler = new MyRegisterAcitivityHandler(this);
        comeWhere = getIntent().getStringExtra("UserFragment");
        LogUtil.e("comeWhere:" + comeWhere);
        init();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar, status bar and (from API 21) navigation bar share the
        // register_bg colour; below 19 the toolbar and bar are hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            //4.4以上改变状态栏颜色
            int color = ContextCompat.getColor(this, R.color.register_bg);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(color);//改变底部导航栏颜色
            }
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //初始化控件
    private void init() {
        //初始化控件
        usernameEt = (EditText) findViewById(R.id.et_regist_name);
        passwordEt = (EditText) findViewById(R.id.et_regist_psd);
        passwordSecEt = (EditText) findViewById(R.id.et_regist_psd_scd);
        phoneOrEmailEt = (EditText) findViewById(R.id.et_regist_phoneromail);
        phoneET = (EditText) findViewById(R.id.et_regist_phone_only);
        registerBtn = (Button) findViewById(R.id.btn_register_register);
        agreementCb = (CheckBox) findViewById(R.id.cb_regiset_checkAgree);
        registerBtn.setOnClickListener(this);
        // One listener serves all five watched fields. The phone-code and recommendation fields
        // are not watched, so they never change the button state; the code is checked on submit
        // instead.
        EdChangedListener listener = new EdChangedListener();
        //对各个输入框设置监听器
        usernameEt.addTextChangedListener(listener);
        passwordEt.addTextChangedListener(listener);
        passwordSecEt.addTextChangedListener(listener);
        phoneOrEmailEt.addTextChangedListener(listener);
        phoneET.addTextChangedListener(listener);

        userProtocol = (TextView) findViewById(R.id.tv_user_protocol);
        userProtocol.setOnClickListener(this);

        btnVertificationCode = (Button) findViewById(R.id.btn_regist_phone_code);
        btnVertificationCode.setOnClickListener(this);

        recommendCodeET = (EditText) findViewById(R.id.et_regist_recommend_code);

        phoneCodeET = (EditText) findViewById(R.id.et_regist_phone_code);
    }

    class EdChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Recomputes the button state on every edit, so clearing any one field greys it out at
            // once.
            setBtnClickable();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    //设置注册按键是否可被点击
    private void setBtnClickable() {
        // Enabled styling only when all five fields are non-empty. For example, filling everything
        // except the phone field keeps the black text and the clickable_false shape.
        if (!usernameEt.getText().toString().equals("")
                && !passwordEt.getText().toString().equals("")
                && !passwordSecEt.getText().toString().equals("")
                && !phoneOrEmailEt.getText().toString().equals("")
                && !phoneET.getText().toString().equals("")) {
            registerBtn.setClickable(true);
            registerBtn.setTextColor(Color.parseColor("#ffffff"));
            registerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_btn_clickable_true));
        } else {
            registerBtn.setClickable(false);
            registerBtn.setTextColor(Color.parseColor("#000000"));
            registerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_btn_clickable_false));
        }
    }

    @Override
    public void onClick(View view) {
        // The switch only handles the protocol link. The code button and the register button are
        // handled by the separate if blocks below; their ids differ, so at most one block runs per
        // click.
        int id = view.getId();
        //用户协议点击事件
        switch (id) {
            case R.id.tv_user_protocol:
                Intent intent = new Intent(RegisterAcitivity.this, TermsActivity.class);
                startActivity(intent);
                break;
        }
        if (id == R.id.btn_regist_phone_code) {
            // The only phone check here is a length of exactly 11 characters; the number is sent
            // with a fixed "+86" prefix.
            if ("".equals(phoneET.getText().toString()) || phoneET.getText().toString().length() != 11) {
                CustomToast.showToast(RegisterAcitivity.this, getString(R.string.register_activity_check_your_phone));
                return;
            }
            // On a completed submit-verification event, reads "phone" from the data JSON and stops
            // if it is missing or differs from the number stored for this request. On a
            // non-complete result, data is cast to Throwable and printed.
            EventHandler eh = new EventHandler() {

                @Override
                public void afterEvent(int event, int result, Object data) {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        LogUtil.e("回调完成");
                        if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                            LogUtil.e("提交验证码成功");
                            String verPhone = null;
                            try {
                                verPhone = new JSONObject(data.toString()).getString("phone");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (verPhone == null || !verificationCodePhone.equals(verPhone)) {
                                return;
                            }

                        }
                    } else {
                        ((Throwable) data).printStackTrace();
                    }
                }
            };


            // Stored before the request so the callback can compare the returned phone with the
            // one that was asked for.
            verificationCodePhone = phoneET.getText().toString();
            // Unregisters the previous callback so repeated taps leave only one callback
            // registered.
            if (smsEventHandler != null) {
                SMSSDK.unregisterEventHandler(smsEventHandler);
            }
            smsEventHandler = eh;
            SMSSDK.registerEventHandler(eh); //注册短信回调
            SMSSDK.getSupportedCountries();
            SMSSDK.getVerificationCode("+86", verificationCodePhone, new OnSendMessageHandler() {
                @Override
                public boolean onSendMessage(String s, String s1) {
                    return false;
                }
            });
            // Disables the button for the cooldown; only onFinish makes it clickable again.
            btnVertificationCode.setClickable(false);
            btnVertificationCode.setTextColor(Color.parseColor("#888888"));

            // Sixty-second countdown that ticks once per second.
            CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                int time = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // The label comes from the tick counter, not from millisUntilFinished. After
                    // the third tick, for example, (60000 - 3000) / 1000 gives "57 秒后重试".
                    time++;
                    btnVertificationCode.setText((60 * 1000 - time * 1000) / 1000 + " 秒后重试");
                }

                @Override
                public void onFinish() {
                    // Restores the button's clickability, accent colour and original label when
                    // the countdown ends.
                    btnVertificationCode.setClickable(true);
                    btnVertificationCode.setTextColor(getResources().getColor(R.color.colorAccent));
                    btnVertificationCode.setText(getString(R.string.register_activity_btn_phone_code));
                    time = 0;
                }
            };
            countDownTimer.start();
        }
        // The checks run in order and each failure shows its own toast and stops: network, code
        // present, agreement ticked, passwords equal, CheckFormat, first letter, username length 6
        // to 16, password length 6 to 32, then the allowed characters for username and password.
        if (id == R.id.btn_register_register) {
            //获取各个的输入框的内容
            username = usernameEt.getText().toString();
            password = passwordEt.getText().toString();
            String passwordSec = passwordSecEt.getText().toString();
            mail = phoneOrEmailEt.getText().toString();
            phone = phoneET.getText().toString();
            phoneCode = phoneCodeET.getText().toString();
            if (!NetRequestTool.isNetworkAvailable(RegisterAcitivity.this)) {
                CustomToast.showToast(RegisterAcitivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            } else if (phoneCode.equals("")) {
                CustomToast.showToast(RegisterAcitivity.this, R.string.register_activity_string_phone_code_not_null);
            } else if (!agreementCb.isChecked()) {
                CustomToast.showToast(RegisterAcitivity.this, getString(R.string.register_activity_please_agree_agreement));
            } else if (!password.equals(passwordSec)) {
                CustomToast.showToast(RegisterAcitivity.this, getString(R.string.register_activity_two_pass_inconsistent));
                //如果输入错误
            } else if (!CheckFormat.CheckInfomation(username, password, passwordSec, phoneCode)) {
                CustomToast.showToast(RegisterAcitivity.this, getString(R.string.register_activity_format_incorret));
            } else {
                // The username must start with an ASCII letter; "1abcdef" fails here before any
                // length check.
                String firstOne = username.substring(0, 1);
                if (!Pattern.matches("[a-zA-Z]", firstOne)) {
                    //username格式不正确
                    CustomToast.showToast(RegisterAcitivity.this, R.string.username_illegal_first);
                } else if (username.length() < 6) {
                    CustomToast.showToast(RegisterAcitivity.this, R.string.username_to_short);
                } else if (username.length() > 16) {
                    CustomToast.showToast(RegisterAcitivity.this, R.string.username_to_long);
                } else if (password.length() < 6) {
                    CustomToast.showToast(RegisterAcitivity.this, R.string.password_to_short);
                } else if (password.length() > 32) {
                    CustomToast.showToast(RegisterAcitivity.this, R.string.password_to_long);
                } else if (!Pattern.matches(String.format("%s%s%s", "[a-zA-Z0-9]{", username.length(), "}"), username)) {
                    //username格式不正确
                    CustomToast.showToast(RegisterAcitivity.this, R.string.username_illegal);
                } else if (!Pattern.matches(String.format("%s%s%s", "[a-zA-Z0-9.,/?'\":!@#$%^&*()-=\\_+|]{", password.length(), "}"), password)) {
                    //属于错误的密码
                    CustomToast.showToast(RegisterAcitivity.this, R.string.password_illegal);
                } else {
                    //如果没有输入邮箱，则设置为用户名加默认邮箱后缀
                    if (mail.equals("")) {
                        // An empty mail field becomes the username plus a suffix from a string
                        // resource; that generated address still has to pass checkEmail below.
                        mail = username + getString(R.string.register_activitiy_user_no_mail);
                    }
                    if (!CheckFormat.checkEmail(mail)) {
                        CustomToast.showToast(RegisterAcitivity.this, getString(R.string.register_acitivity_check_mail));
                    } else {
                        //执行网络请求
                        String checkUsername = usernameEt.getText().toString();
                        // "uuu".length() - 1 is 2, so names of three or more characters are
                        // checked. Any name whose first three characters are "uuu" or "uuv", such
                        // as "uuvabc", is rejected before a dialog is shown.
                        if (checkUsername.length() > "uuu".length() - 1) {
                            String checkString = checkUsername.substring(0, "uuu".length());
                            if (checkString.equals("uuu") || checkString.equals("uuv")) {
                                CustomToast.showToast(this, R.string.username_error_3rd);
                                return;
                            }
                        }
                        // In the "UserFragment" path register calls dialogShow again; that call
                        // dismisses this dialog first, so only one stays on screen.
                        dialogShow();

                        register( username, password, mail, phone, phoneCode);

                    }
                }
            }
        }
    }

    /**
     *  注册
     *
     * @param username
     * @param password
     * @param mail
     * @param phone
     * @param code
     */
    private void register(final String username, final String password, final String mail, final String phone, final String code) {
        // "UserFragment" path: sends name, pass, mail and code, plus current_pass taken from the
        // stored "name" value, to ss/user/ plus the uid from "uesrIsLogin", as request type 4.
        // Otherwise a new thread calls regist, and its outcome arrives through mHandler.
        if ("UserFragment".equals(comeWhere)) {
            dialogShow();
            RequestManager instance = RequestManager.getInstance(this);
            HashMap<String, String> params = new HashMap<>();
            String userId = SharedPreferenceUtils.getSPInformation(RegisterAcitivity.this, "uesrIsLogin", "uid");
            params.put("current_pass", SharedPreferenceUtils.getSPInformation(RegisterAcitivity.this, "uesrIsLogin", "name"));
            params.put("name", username);
            params.put("pass", password);
            params.put("mail", mail);
            params.put("code", code);
            instance.requestAsyn("ss/user/" + userId, 4, params, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String s) {
                    LogUtil.e(s);
                    // Defaults to an empty string, so a response without "roles" still leads to
                    // setResult, finish and changeShared, with empty roles stored.
                    String rolesJSO = "";
                    try {
                        rolesJSO = new JSONObject(s).getString("roles");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The caller receives RESULT_OK only when the request succeeds. On failure the
                    // screen stays open with a toast.
                    setResult(RESULT_OK);
                    finish();
                    changeShared(username, mail, phone, rolesJSO);
                    dialogDismiss();
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    dialogDismiss();
                    CustomToast.showToast(RegisterAcitivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                }
            });
        } else {
            // The two regist calls differ only in the recommendation argument: an empty string
            // when the field is empty, otherwise the field text.
            if ("".equals(recommendCodeET.getText().toString())) {
                LogUtil.e("没有推荐码");
                new Thread(() -> {
                    NetRequestTool net = new NetRequestTool();
                    net.regist(mHandler, RegisterAcitivity.this, username, password, phone, mail, 0, "",code);
                }).start();
            } else {
                LogUtil.e("有推荐码");
                new Thread(() -> {
                    NetRequestTool net = new NetRequestTool();
                    net.regist(mHandler, RegisterAcitivity.this, username, password, phone, mail, 0, recommendCodeET.getText().toString(),code);
                }).start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing and unregisters the SMS callback, so neither outlives
        // the activity.
        dialogDismiss();
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        // Both files are read, but only the user file's "isLogin" flag, defaulting to "0", decides
        // whether the "story-login" send runs; the guest flag is only logged.
        SharedPreferences userSP = RegisterAcitivity.this.getSharedPreferences("uesrIsLogin", RegisterAcitivity.this.MODE_PRIVATE);
        SharedPreferences gstSp = RegisterAcitivity.this.getSharedPreferences("guestIsLogin", RegisterAcitivity.this.MODE_PRIVATE);
        LogUtil.e("isLogin:" + userSP.getString("isLogin", "0"));
        LogUtil.e("isgst:" + gstSp.getString("isLogin", "0"));
        if ("1".equals(userSP.getString("isLogin", "0"))) {
            LogUtil.e("准备发送邮件");
            SendEmail2Server.getInstance().send(RegisterAcitivity.this, "story-login");
        }
    }

    /**
     * Marks the user preferences as logged in and copies session, token, uid, cookie and
     * userRandom from the guest preferences. It overwrites name, mail and mobile with the form
     * values and sets phone to "true". Then it clears the guest file and turns off the main guide
     * for this username.
     */
    private void changeShared(String username, String mail, String mobile, String roles) {
        SharedPreferences uesrIsLoginP = getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
        SharedPreferences guestIsLoginP = getSharedPreferences("guestIsLogin", MODE_PRIVATE);
        SharedPreferences.Editor editor = uesrIsLoginP.edit();
        editor.putString("isLogin", "1");
        //。。。。。。。。。。。。。。。。。重新改值，不需要在注册login了
        editor.putString("sessid", guestIsLoginP.getString("sessid", ""));
        editor.putString("session_name", guestIsLoginP.getString("session_name", ""));
        editor.putString("token", guestIsLoginP.getString("token", ""));
        editor.putString("uid", guestIsLoginP.getString("uid", ""));
        editor.putString("name", username);
        editor.putString("X-CSRF-Token", guestIsLoginP.getString("X-CSRF-Token", ""));
        editor.putString("mail", mail);
        editor.putString("Cookie", guestIsLoginP.getString("Cookie", ""));
        editor.putString("roles", guestIsLoginP.getString("roles", ""));
        editor.putString("phone", "true");
        editor.putString("userRandom", guestIsLoginP.getString("userRandom", ""));
        editor.putString("mobile", mobile);
        // Two puts for the same key happen before commit, so the roles from the server response
        // replace the guest roles copied just above.
        editor.putString("roles", roles);
        editor.commit();

        SharedPreferences.Editor editor2 = guestIsLoginP.edit();
        editor2.clear();
        editor2.commit();
        //存储是否展示引导图
        SharedPreferences mySP = getSharedPreferences(username + SharedPreferenceUtils.User_Config, MODE_PRIVATE);
        SharedPreferences.Editor edit = mySP.edit();
        edit.putString(SharedPreferenceUtils.Guide_Main, "false");
        edit.commit();
    }

    /**
     * Static, with only a weak reference, so queued messages do not keep the activity alive;
     * messages that arrive after it has been collected are ignored.
     */
    private static class MyRegisterAcitivityHandler extends Handler {
        WeakReference<RegisterAcitivity> mWeekReference;

        public MyRegisterAcitivityHandler(RegisterAcitivity mRegisterAcitivity) {
            mWeekReference = new WeakReference<RegisterAcitivity>(mRegisterAcitivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.e(msg.what + "");
            RegisterAcitivity mRegisterAcitivity = mWeekReference.get();
            if (mRegisterAcitivity != null) {
                // Each what code shows its own message. Codes 1 to 4 and 8904 also change the
                // progress dialog.
                if (msg.what == 1) {
                    mRegisterAcitivity.dialogDismiss();
                    CustomToast.showToast(mRegisterAcitivity.getBaseContext(), mRegisterAcitivity.getString(R.string.register_acitivity_verification_failed));
                } else if (msg.what == 2) {
                    mRegisterAcitivity.dialogDismiss();
                    CustomToast.showToast(mRegisterAcitivity.getBaseContext(), mRegisterAcitivity.getString(R.string.register_acitivity_account_mail_had_registered));
                }
                // 超时
                else if (msg.what == 3) {
                    mRegisterAcitivity.dialogDismiss();
                    CustomToast.showToast(mRegisterAcitivity.getBaseContext(), mRegisterAcitivity.getString(R.string.register_acitivity_register_time_out));
                } else if (msg.what == 4) {
                    mRegisterAcitivity.dialogDismiss();
                    // 创建一个对话框
                    if (msg.obj != null) {
                        // The guest is replaced only when the message carries one. The dialog is
                        // shown anyway, and its continue button does nothing while guest is null.
                        mRegisterAcitivity.guest = (Guest) msg.obj;
                    }
                    new MyAlertDialog(mRegisterAcitivity, mRegisterAcitivity.getString(R.string.my_alert_dialog_prompt), R.string.register_2_login_activity_time_out)
                            .setAlertDialog(mRegisterAcitivity.getString(R.string.my_alert_dialog_continue_login), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (mRegisterAcitivity.guest != null) {
                                        NetRequestTool net = new NetRequestTool();
                                        // Passes mHandler so the login result also comes back
                                        // through this handler.
                                        net.login(mRegisterAcitivity.mHandler, mRegisterAcitivity.getBaseContext(), mRegisterAcitivity.guest.getUsername(), mRegisterAcitivity.guest.getPassword(), 2);
                                    }
                                }
                            }).create().show();
                } else if (msg.what == 5) {
                    // Code 5 shows a toast only and leaves any progress dialog as it is.
                    CustomToast.showToast(mRegisterAcitivity.getBaseContext(), mRegisterAcitivity.getString(R.string.register_ok_is_login));
                } else if (msg.what == 8904) {
                    mRegisterAcitivity.dialogDismiss();
                    // dialogShow(String) does not dismiss the old dialog itself, so the dismiss on
                    // the line above is what stops two dialogs from stacking.
                    mRegisterAcitivity.dialogShow("注册成功，正在登录");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.e(event.toString());
        // Back from "UserFragment" ends with RESULT_CANCELED. Any other entry opens LoginActivity
        // with FLAG_ACTIVITY_CLEAR_TOP and then finishes. Every key, back included, is still
        // passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.e("comeWhere:" + comeWhere);
            if ("UserFragment".equals(comeWhere)) {
                finish();
                setResult(RESULT_CANCELED);
            } else {
                Intent intent = new Intent(RegisterAcitivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call closes the stored dialog before replacing it, so dialogDismiss closes the latest one.
     */
    private void dialogShow() {
        dialogDismiss();
        myProgressDialog = new MyProgressDialog.Builder(this)
                .setContent("请输入你要输入的信息")
                .show();
    }

    /**
     * Unlike the no-argument form, this one does not dismiss the current dialog before replacing
     * the field.
     */
    private void dialogShow(String str) {
        LogUtil.e(str);
        myProgressDialog = new MyProgressDialog.Builder(this)
                .setTitle(str)
                .show();
    }

    /**
     * The field stays set after dismiss, so a later call dismisses the same dialog again rather
     * than finding null.
     */
    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }
}
