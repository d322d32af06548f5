/*
 * Lets a logged-in user change their email, login password or phone, or set a first password for a
 * guest account, with the mode taken from the "action" extra ("0" email, "1" password, "2" phone,
 * "3" guest password). In the normal path, onClick validates the fields and calls changeEmail,
 * changePass, changePhone or setGusPass. Each of these posts to "ss/user/<uid>" through
 * RequestManager, updates the "uesrIsLogin" preferences on success and finishes. When the
 * "isThree" extra is true, the user instead re-authorizes with QQ, WeChat, Sina Weibo or Baidu,
 * chosen by the "threeType" extra. Every provider path ends in doChangeUser, which posts the new
 * email or phone with the provider token and openid. QQ and Sina results return through
 * onActivityResult, and WeChat results return through a broadcast registered in onCreate and
 * unregistered in onDestroy.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.api.AccessTokenManager;
import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.AccessTokenKeeper;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.util.CheckFormat;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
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
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：修改密码，邮箱，电话页面
 */
public class ModifyActivity extends CompatStatusBarActivity implements View.OnClickListener {

    /**
     * Serves as the broadcast action that ModifyBroadcastReceiver filters on, and as the marker
     * loginWX stores on the application object before the WeChat request.
     */
    public static final String MODIFY = "modify_activity";
    private ImageView goBackBtn;//返回按钮
    private Button sureBtn;//确定按钮
    private MyProgressDialog myProgressDialog;//加载对话框
    private EditText changeEditText;//修改的内容
    private LinearLayout mLinearLayout;//密码布局
    private EditText passEditText;//密码
    private String userNumber;//用户编号
    private TextView passTextView;
    /**
     * Overwritten in onCreate by the "action" extra; init, onClick and doChangeUser all branch on
     * its value.
     */
    private String action = "-1";
    private TextView titleTextView;//标题
    private TextView oldTextview;
    private LinearLayout modifylyout;//原内容布局
    private TextView textContent, textContent2;//原内容
    private RelativeLayout relativeLayout;//没有用
    private RelativeLayout passRL;
    private EditText secPas;//二次密码
    private RelativeLayout passRl2, passRl3;
    private ImageView eyes1, eyes2, eyes3;//眼睛
    private LinearLayout modifyLayout;//修改布局
    /**
     * Created only in third-party mode, so it stays null otherwise; onDestroy relies on that null
     * to skip unregistering.
     */
    private ModifyBroadcastReceiver modifyBroadcastReceiver;//接收第三方登录结果

    /**
     * Sets up the toolbar, reads the mode from the launching intent, builds the views through
     * init, and in third-party mode prepares the Sina handler and the WeChat result receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar is tinted with colorAccent and an immersive status bar
        // is used; on older versions both the toolbar and the bar are hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { // 版本号大于等于19时
            int toolbarColor = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(toolbarColor);
            setImmersiveStatusBar(false, toolbarColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // Kept in a field because onClick later reads the "threeType" extra from the same intent.
        intent = getIntent();
        action = intent.getStringExtra("action");//信息在详细设置的点击
        isThree = intent.getBooleanExtra("isThree", false);
        // The uid stored at login becomes the last segment of every request path, for example
        // "ss/user/<uid>".
        userNumber = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid");//获取用户ID
        LogUtil.e(userNumber);
        // Must run after action is read, because init branches on it. It must also run before the
        // isThree block, which uses titleTextView, sureBtn and modifyLayout that init looks up.
        init();
        // In third-party mode an optional "title" extra replaces the title, and the confirm button
        // text is changed only when that title is present.
        if (isThree) {
            String tempTitle = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(tempTitle)) {
                titleTextView.setText(tempTitle);
                sureBtn.setText("确  定");
            }
            // Identity in third-party mode is proven by provider authorization in onClick rather
            // than by a typed password, and the layout looked up as modify_lyout_1 is hidden here.
            modifyLayout.setVisibility(View.GONE);
            // Created here so onActivityResult can forward the Sina authorization result to it;
            // onActivityResult checks it for null because it exists only in this mode.
            mSsoHandler = new SsoHandler(this);
            modifyBroadcastReceiver = new ModifyBroadcastReceiver();
            IntentFilter modifyFilter = new IntentFilter(MODIFY);
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
            // broadcasts from this app reach it; older versions use the two-argument overload
            // without the flag.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(modifyBroadcastReceiver, modifyFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(modifyBroadcastReceiver, modifyFilter);
            }
        }
    }

    /**
     * Looks up all views, wires the show/hide toggles for the password fields, and sets labels,
     * hints and input types according to action; the confirm button is bound last, whatever the
     * action.
     */
    private void init() {
        //修改布局（内容）
        modifyLayout = (LinearLayout) findViewById(R.id.modify_lyout_1);
        //新邮箱
        passTextView = (TextView) findViewById(R.id.tv_modify_new_email);
        //输入新邮箱
        changeEditText = (EditText) findViewById(R.id.edt_modify_new_email);
        //标题
        titleTextView = (TextView) findViewById(R.id.tv_modify_title);
        //原邮箱
        oldTextview = (TextView) findViewById(R.id.tv_modify_old_email);
        //密码
        passEditText = (EditText) findViewById(R.id.edt_modify_new_psd);
        //获取焦点
        passEditText.requestFocus();
        // Starts the field in the 0x00000080 input type, which the toggle below treats as the
        // hidden state. The toggles only switch between 0x00000080 and 0x00000090, so a field in
        // any other input type ignores the click.
        passEditText.setInputType(0x00000080);
        //设置输入框内容为foHiddenPassword
        passEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        //返回
        goBackBtn = (ImageView) findViewById(R.id.btn_modify_goback);
        goBackBtn.setOnClickListener(this);
        //密码布局
        mLinearLayout = (LinearLayout) findViewById(R.id.ll_modify_lyout);
        //第二次密码
        secPas = (EditText) findViewById(R.id.edt_modify_password_sec);
        //眼睛
        eyes1 = (ImageView) findViewById(R.id.me_display_password);
        eyes2 = (ImageView) findViewById(R.id.me_display_password_2);
        eyes3 = (ImageView) findViewById(R.id.me_display_password_3);
        //原内容标签
        textContent = (TextView) findViewById(R.id.edt_modify_content);
        //原内容布局
        modifylyout = (LinearLayout) findViewById(R.id.modify_lyout_0_1);
        //原内容
        textContent2 = (TextView) findViewById(R.id.edt_modify_content_2);
        //显示密码点击区域
        passRL = (RelativeLayout) findViewById(R.id.no_use_rl);
        //切换密码显示
        passRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between hidden (0x00000080 with PasswordTransformationMethod and the
                // shadow eye icon) and shown (0x00000090 with HideReturnsTransformationMethod and
                // the open eye icon). Afterwards it moves the cursor to the end, because changing
                // the input type otherwise leaves it at a different position.
                if (passEditText.getInputType() == 0x00000090) {
                    //隐藏密码
                    passEditText.setInputType(0x00000080);
                    //设置输入框内容为foHiddenPassword
                    passEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    //设置眼睛控件背景
                    eyes1.setBackgroundResource(R.drawable.me_shadow_passwords);
                    //将光标移到输入框尾部
                    passEditText.setSelection(passEditText.getText().toString().length());
                } else if (passEditText.getInputType() == 0x00000080) {
                    //显示密码输入框
                    passEditText.setInputType(0x00000090);
                    //设置眼睛控件背景
                    eyes1.setBackgroundResource(R.drawable.me_display_password);
                    //设置输入框内容为可显示
                    passEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    //将光标移到输入框尾部
                    passEditText.setSelection(passEditText.getText().toString().length());
                }
            }
        });
        //获取用户邮箱
        String mail = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "mail");
        //获取用户电话号码
        String phoneIsSet = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "mobile");
        // Email mode shows the masked current address only when one is stored and it is not the
        // service's placeholder address.
        if (action.equals("0")) {//邮箱
            titleTextView.setText("修改邮箱");
            if (mail.equals("")) {
                modifylyout.setVisibility(View.GONE);
            } else {
                // The NOEMAIL value from ServicesConfig marks accounts without a real email. When
                // that value is empty, or when the stored mail contains it, the original-email row
                // is hidden instead of masked.
                String noMail = new ServicesConfig().changeServicesUrl(this, ServicesConfig.NOEMAIL);
                if (noMail.equals("") || mail.contains(noMail)) {
                    modifylyout.setVisibility(View.GONE);
                } else {
                    mail = (mail.substring(0, 2) + "***" + mail.substring(mail.lastIndexOf("@"), mail.length()));
                    textContent.setText("原邮箱：");
                    passTextView.setText("新邮箱：");
                    oldTextview.setText("密   码：");
                    textContent2.setText(mail);
                }
            }
        } else if (action.equals("1")) {//密码
            // Password mode has no original value to show. It puts the new-password and
            // confirmation fields into the hidden state and adds one eye toggle for each of them,
            // mirroring the one on passEditText.
            modifylyout.setVisibility(View.GONE);
            passRl2 = (RelativeLayout) findViewById(R.id.no_use_rl_2);
            passRl3 = (RelativeLayout) findViewById(R.id.no_use_rl_3);
            changeEditText.setInputType(0x00000080);
            secPas.setInputType(0x00000080);
            changeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            secPas.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passRl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (changeEditText.getInputType() == 0x00000090) {
                        //隐藏密码
                        changeEditText.setInputType(0x00000080);
                        //设置输入框内容为foHiddenPassword
                        changeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        //设置眼睛控件背景
                        eyes2.setBackgroundResource(R.drawable.me_shadow_passwords);
                        //将光标移到输入框尾部
                        changeEditText.setSelection(changeEditText.getText().length());
                    } else if (changeEditText.getInputType() == 0x00000080) {
                        //显示密码输入框
                        changeEditText.setInputType(0x00000090);
                        //设置眼睛控件背景
                        eyes2.setBackgroundResource(R.drawable.me_display_password);
                        //设置输入框内容为可显示
                        changeEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        //将光标移到输入框尾部
                        changeEditText.setSelection(changeEditText.getText().length());
                    }
                }
            });
            // The toggle for the confirmation field secPas follows the same two-state switch as
            // the other password toggles.
            passRl3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (secPas.getInputType() == 0x00000090) {
                        //隐藏密码
                        secPas.setInputType(0x00000080);
                        // 设置输入框内容为foHiddenPassword
                        secPas.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        //设置眼睛控件背景
                        eyes3.setBackgroundResource(R.drawable.me_shadow_passwords);
                        //将光标移到输入框尾部
                        secPas.setSelection(secPas.getText().length());
                    } else if (secPas.getInputType() == 0x00000080) {
                        //显示密码输入框
                        secPas.setInputType(0x00000090);
                        //设置眼睛控件背景
                        eyes3.setBackgroundResource(R.drawable.me_display_password);
                        //设置输入框内容为可显示
                        secPas.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        //将光标移到输入框尾部
                        secPas.setSelection(secPas.getText().length());

                    }
                }
            });
            changeEditText.setHint("请输入新的密码");
            changeEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passTextView.setText("输入新密码:");
            titleTextView.setText("修改登录密码");
            oldTextview.setText("输入原密码:");
            // Makes the password block visible, which holds the confirmation field that changePass
            // compares against changeEditText.
            mLinearLayout.setVisibility(View.VISIBLE);
            passEditText.setHint("请输入原密码");
            passRl2.setVisibility(View.VISIBLE);
        } else if (action.equals("2")) {//电话
            // An empty number, or one shorter than 10 characters, hides the original-phone row.
            // Otherwise it keeps the first 3 and the last 4 characters, so "13812345678" becomes
            // "138****5678".
            if (phoneIsSet.equals("") || phoneIsSet.length() < 10) {
                modifylyout.setVisibility(View.GONE);
            } else {
                phoneIsSet = (phoneIsSet.substring(0, 3) + "****" + phoneIsSet.substring((phoneIsSet.length() - 4), phoneIsSet.length()));
                textContent.setText("原电话：");
                textContent2.setText(phoneIsSet);
            }
            changeEditText.setHint("请输入新的电话");

            passTextView.setText("新电话：");
            titleTextView.setText("修改电话");
            oldTextview.setText("密   码：");
        } else if (action.equals("3")) {//密码
            // Guest mode asks for the new password twice. passEditText is the second entry, not an
            // old password, and onClick requires both entries to be equal before calling
            // setGusPass.
            modifylyout.setVisibility(View.GONE);
            changeEditText.setHint("请输入新的密码");
            passTextView.setText("新密码：");
            passEditText.setHint("请输入新的密码");
            titleTextView.setText("设置密码");
            oldTextview.setText("新密码：");
            changeEditText.setInputType(0x00000080);
            passEditText.setInputType(0x00000080);
        }
        sureBtn = (Button) findViewById(R.id.btn_modify_sure);
        sureBtn.setOnClickListener(this);

    }

    /**
     * 描述：修改邮箱
     */
    private void changeEmail() {
        // Sends the typed current password as "current_pass" and the new address as "mail". On
        // success the new address is written back to the "uesrIsLogin" preferences, so init masks
        // the new value the next time this screen opens.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("current_pass", passEditText.getText().toString());
        params.put("mail", changeEditText.getText().toString());
        RequestManager.getInstance(this).requestAsyn("ss/user/" + userNumber, 4, params, new RequestManager.ReqCallBack<String>() {

            @Override
            public void onReqSuccess(String result) {
                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_success));
                // Reads the field again inside the callback, so the value stored is whatever the
                // field holds when the response arrives.
                String mail = changeEditText.getText().toString();
                SharedPreferences sp = getSharedPreferences("uesrIsLogin",
                        MODE_PRIVATE);
                SharedPreferences.Editor se = sp.edit();
                se.putString("mail", mail);
                se.commit();
                finish();
                LogUtil.e("user" + result.toString());
            }

            @Override
            public void onReqFailed(String errorMsg) {
                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_failure));
                LogUtil.e("user" + errorMsg.toString());
            }
        });
    }

    /**
     * 描述：修改密码
     */
    private void changePass() {
        // The checks run in this order: confirmation present, both entries equal, length at least
        // 6, length at most 32, then the allowed-character pattern. Only the first failing check
        // shows its toast, and no request is sent.
        if (secPas.getText().toString().equals("")) {
            CustomToast.showToast(this, getString(R.string.login_activity_no_null));
        } else if (!secPas.getText().toString().equals(changeEditText.getText().toString())) {
            CustomToast.showToast(this, getString(R.string.modity_activity_two_data_inconsistent));//两次输入密码不一致
        //判断输入密码是否小于6位
        } else if (changeEditText.getText().toString().length() < 6) {
            CustomToast.showToast(this, R.string.password_to_short);
        //判断输入密码是否大于32位
        } else if (changeEditText.getText().toString().length() > 32) {
            CustomToast.showToast(this, R.string.password_to_long);
        } else {
            // The quantifier equals the input length, so the whole password must consist of
            // characters from the class. For "abc123" the pattern ends in "{6}", and one character
            // outside the class makes it fail.
            String str = String.format("%s%s%s", "[a-zA-Z0-9.,/?'\":!@#$%^&*()-=\\_+|]{",
                    changeEditText.getText().toString().length(), "}");
            //判断密码是否非法
            if (!Pattern.matches(str, changeEditText.getText().toString())) {
                CustomToast.showToast(this, R.string.password_illegal);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                // The old password comes from passEditText. The stored mail is sent with the new
                // password, and it is read from preferences rather than typed.
                params.put("current_pass", passEditText.getText().toString());
                params.put("pass", changeEditText.getText().toString());
                //获取邮箱
                String mail = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "mail");
                params.put("mail", mail);
                RequestManager.getInstance(this).requestAsyn("ss/user/" + userNumber, 4, params, new RequestManager.ReqCallBack<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_success));
                        LogUtil.e("user" + result.toString());
                        finish();
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_failure));
                        LogUtil.e("user" + errorMsg.toString());
                    }
                });
            }
        }
    }

    /**
     * 描述：设置游客密码
     */
    private void setGusPass() {
        // The guest's current password is not typed; it is taken from the "name" key of the
        // "guestIsLogin" preferences. onClick has already checked that the two new-password
        // entries match.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("current_pass", SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"));
        params.put("pass", changeEditText.getText().toString());
        String mail = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "mail");
        params.put("mail", mail);
        RequestManager.getInstance(this).requestAsyn("ss/user/" + userNumber, 4, params, new RequestManager.ReqCallBack<String>() {

            @Override
            public void onReqSuccess(String result) {
                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_success));
                LogUtil.e("user" + result.toString());

                // Clears the whole "guestIsLogin" file and commits, then writes "is_set_pass" =
                // "1" in a second commit. Because the clear is committed first, only that flag
                // remains in the file afterwards.
                SharedPreferences sharedPreferences5 = getSharedPreferences(
                        "guestIsLogin", MODE_PRIVATE);
                SharedPreferences.Editor se5 = sharedPreferences5.edit();
                se5.clear();
                se5.commit();
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "guestIsLogin", MODE_PRIVATE);
                SharedPreferences.Editor se = sharedPreferences.edit();
                se.putString("is_set_pass", "1");
                se.commit();
                finish();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_failure));
                LogUtil.e("user" + errorMsg.toString());
            }
        });
    }

    /**
     * 描述：修改电话
     */
    private void changePhone() {
        // The new number goes under the form key "field_user_mobile[und][0][value]" together with
        // the typed current password.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("current_pass", passEditText.getText().toString());
        params.put("field_user_mobile[und][0][value]", changeEditText.getText().toString());
        RequestManager.getInstance(this).requestAsyn("ss/user/" + userNumber, 4, params, new RequestManager.ReqCallBack<String>() {

            @Override
            public void onReqSuccess(String result) {
                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_success));
                // On success the number is stored as "mobile" and "phone" is set to "true"; init
                // reads "mobile" to show the masked current number.
                String mail = changeEditText.getText().toString();
                SharedPreferences sp = getSharedPreferences("uesrIsLogin",
                        MODE_PRIVATE);
                SharedPreferences.Editor se = sp.edit();
                se.putString("mobile", mail);
                se.putString("phone", "true");
                se.commit();

                finish();
                LogUtil.e("user" + result.toString());
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e("user" + errorMsg.toString());
                // Unlike the other update calls, a failure here shows the cannot-find-server
                // message rather than the generic modify-failure text.
                CustomToast.showToast(ModifyActivity.this, getString(R.string.complaint_acitvity_onreq_failed_cannot_find_server));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two ids are tested independently. The back button only finishes, and the confirm
        // button dispatches on isThree and action.
        int id = v.getId();
        if (id == R.id.btn_modify_goback) {
            finish();
        }
        if (id == R.id.btn_modify_sure) {
            if (isThree) {
                // Third-party mode needs only a non-empty new value. Action "0" must pass
                // CheckFormat.checkEmail, and action "2" must be 11 characters starting with "1",
                // so "13812345678" passes while "23812345678" or "1381234567" fail.
                if (!"".equals(changeEditText.getText().toString())) {
                    if (action.equals("0")) {
                        if (!CheckFormat.checkEmail(changeEditText.getText().toString())) {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_please_enter_true_email));
                            return;
                        }

                    } else if (action.equals("2")) {
                        int i = changeEditText.getText().toString().length();
                        if (i != 11) {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_incorrect));
                            return;
                        }
                        String one = changeEditText.getText().toString().substring(0, 1);
                        LogUtil.e(one);
                        if (!one.equals("1")) {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_incorrect));
                            return;
                        }
                    }
                    // The provider is picked by comparing the "threeType" extra with string
                    // resources. The checks are separate ifs, and each matching one starts its own
                    // authorization.
                    String userType = intent.getStringExtra("threeType");
                    if (userType.equals(getString(R.string.qq_user))) {
                        loginQQ();
                    }
                    if (userType.equals(getString(R.string.wx_user))) {
                        // WeChat authorization is attempted only when the WeChat app is installed;
                        // otherwise a toast is shown and nothing is sent.
                        if (!MyApplication.WX_api.isWXAppInstalled()) {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.login_activity_please_insert_wechat));
                            return;
                        }
                        loginWX();
                    }
                    if (userType.equals(getString(R.string.xl_user))) {
                        sinaLogin();
                    }
                    if (userType.equals(getString(R.string.bd_user))) {
                        baiduLogin();
                    }
                } else {
                    CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_content));
                }
            } else { //非第三方用户
                // Normal mode requires both fields. In action "3" passEditText holds the repeated
                // new password, so it is required there as well.
                if ("".equals(passEditText.getText().toString()) || "".equals(changeEditText.getText().toString())) {
                    CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_no_content));
                } else {
                    if (action.equals("0")) {
                        if (CheckFormat.checkEmail(changeEditText.getText().toString())) {
                            changeEmail();
                        } else {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_please_enter_true_email));
                        }
                    } else if (action.equals("1")) {
                        changePass();
                    } else if (action.equals("2")) {
                        // Applies the same rule of 11 characters with a leading "1" as the
                        // third-party branch before changePhone is called.
                        int i = changeEditText.getText().toString().length();
                        if (i != 11) {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_incorrect));
                        } else {
                            String one = changeEditText.getText().toString().substring(0, 1);
                            LogUtil.e(one);
                            if (!one.equals("1")) {
                                CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_incorrect));
                            } else {
                                changePhone();
                            }
                        }
                    } else if (action.equals("3")) {
                        // CheckFormat.CheckInfomation must accept both entries first; the equality
                        // test then decides between setGusPass and the mismatch toast.
                        if (CheckFormat.CheckInfomation(changeEditText.getText().toString(), passEditText.getText().toString())) {
                            if (changeEditText.getText().toString().equals(passEditText.getText().toString())) {
                                setGusPass();
                            } else {
                                CustomToast.showToast(ModifyActivity.this, getString(R.string.modity_activity_two_data_inconsistent));
                            }
                        } else {
                            CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_incorrect));
                        }
                    }
                }
            }
        }
    }

    private static final boolean isForceLogin = true;
    /**
     * Set in onCreate only in third-party mode and read by sinaLogin and onActivityResult.
     */
    private SsoHandler mSsoHandler;
    private Intent intent;
    /**
     * Read from the "isThree" extra in onCreate; it decides whether onClick goes to provider
     * authorization or to a password-based request.
     */
    private boolean isThree = false;

    /**
     * 新浪微博登录
     */
    private void sinaLogin() {
        // Shows the progress dialog before authorize. The result arrives through onActivityResult,
        // which hands it to mSsoHandler, and then through SelfWbAuthListener, which dismisses the
        // dialog.
        LogUtil.e("新浪微博登陆");
        //显示加载对话框
        dialogShow();
        mSsoHandler.authorize(new SelfWbAuthListener());
    }

    /**
     * 微信登录
     */
    private void loginWX() {
        dialogShow();
        LogUtil.e("准备登陆微博");
        // Requests the "snsapi_userinfo" scope with state "modify". It records MODIFY on the
        // application object, and ModifyBroadcastReceiver resets that value to "" when a
        // successful result arrives.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "modify";
        MyApplication.getInstance().setIsModifyActivity(MODIFY);
        final boolean sent = MyApplication.WX_api.sendReq(req);
        LogUtil.e("微信授权" + sent);
        if (sent) {
            MyApplication.WX_api.unregisterApp();
        }
    }

    private Baidu baidu = null;
    private String accessToken;
    private String clientId = "YOUR_BAIDU_CLIENT_ID";
    private boolean isConfirmLogin = false;

    /**
     * 描述：百度账号登录
     */
    private void baiduLogin() {
        // The client is built on every call. isConfirmLogin stays false and is passed to authorize
        // alongside true.
        baidu = new Baidu(clientId, this);
        baidu.authorize(this, true, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {

            @Override
            public void onComplete(Bundle values) {
                // The progress dialog is shown only after authorization completes. The token kept
                // is the one read from the AccessTokenManager, which replaces the value read from
                // the bundle just before.
                dialogShow();
                accessToken = values.getString("access_token");

                AccessTokenManager atm = baidu.getAccessTokenManager();
                accessToken = atm.getAccessToken();
                AsyncBaiduRunner abr = new AsyncBaiduRunner(baidu);
                // Fetches the logged-in Baidu user; DefaultRequstListener parses "uid" from the
                // reply and passes it on to doChangeUser.
                abr.request(MyConstant.BAIDU_API + "rest/2.0/passport/users/getLoggedInUser", null, "POST", new DefaultRequstListener());
            }

            @Override
            public void onBaiduException(BaiduException e) {
                LogUtil.e(e.toString());
            }

            @Override
            public void onError(BaiduDialogError e) {
                LogUtil.e(e.toString());
            }

            @Override
            public void onCancel() {
                LogUtil.e("cancle: I am back");
            }
        });
    }

    /**
     * Receives the Baidu user request. Both failure callbacks go through requestFailed, while a
     * successful JSON reply passes its "uid" and the stored accessToken to doChangeUser with an
     * empty app id.
     */
    public class DefaultRequstListener implements com.baidu.api.AsyncBaiduRunner.RequestListener {

        @Override
        public void onBaiduException(BaiduException e) {
            LogUtil.e("百度：" + e);
            requestFailed();
        }

        private void requestFailed() {
            // Posts to the UI thread before dismissing the dialog and showing the toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDismiss();
                    CustomToast.showToast(ModifyActivity.this, R.string.login_activity_failure);
                }
            });
        }

        @Override
        public void onComplete(String response) {
            LogUtil.e("百度：" + response);
            try {
                JSONObject jsdata = new JSONObject(response);
                String openID = jsdata.getString("uid");
                LogUtil.e(openID);
                String userOpenID = "bd" + openID;
                doChangeUser("baidu", accessToken, "", openID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIOException(IOException e) {
            LogUtil.e("百度：" + e);
            requestFailed();
        }

    }

    //显示加载对话框
    private void dialogShow() {
        //显示加载对话框
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    //取消加载对话框
    private void dialogDismiss() {
        // The dialog can be dismissed before any was shown, for example from onActivityResult or
        // an SDK callback, so the null check comes first.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }

    }

    // 以下为QQ第三方登录
    //QQ登录的实例对象
    private static Tencent mTencent;
    IUiListener loginListener;

    /**
     * 描述：qq登录
     */
    private void loginQQ() {
        LogUtil.e("准备登录:");
        dialogShow();
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Each override dismisses the dialog and then calls the base behaviour. On success,
        // BaseUiListener.onComplete validates the response and calls back into doComplete, which
        // reads "openid" and "access_token" and calls doChangeUser with the QQ app id.
        loginListener = new BaseUiListener() {

            @Override
            public void onError(UiError e) {
                LogUtil.e("qq onError :" + e.errorMessage);
                dialogDismiss();
                super.onError(e);
            }

            @Override
            public void onComplete(Object response) {
                dialogDismiss();
                LogUtil.e("qq onComplete");
                super.onComplete(response);
            }

            @Override
            public void onCancel() {
                dialogDismiss();
                LogUtil.e("qq onCancel :");
                super.onCancel();
            }

            @Override
            protected void doComplete(JSONObject values) {
                dialogDismiss();
                LogUtil.e("qq doComplete");
                try {
                    String QQID = values.getString("openid");
                    LogUtil.e("qq openid :" + QQID);
                    accessToken = values.getString("access_token");
                    String openID = "qq" + QQID;
                    doChangeUser("qq", accessToken, "YOUR_QQ_APP_ID", QQID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        String scope = "all";
        // A session that is still valid is logged out first, so both branches end in the same
        // login call with loginListener.
        if (!mTencent.isSessionValid()) {
            LogUtil.e("没有登录过:");
            int i = mTencent.login(this, scope, loginListener);
            LogUtil.e("1:" + i);
        } else {
            LogUtil.e("发现已经的登录过:");
            mTencent.logout(this);
            int i = mTencent.login(this, scope, loginListener);
            LogUtil.e("2:" + i);
        }
    }

    /**
     * QQ登录回调
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            LogUtil.e("获取token和openid");
            if (null == response) {
                CustomToast.showToast(ModifyActivity.this, R.string.login_activity_failure);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                CustomToast.showToast(ModifyActivity.this, R.string.login_activity_failure);
                return;
            }
            LogUtil.e("QQ登录成功返回结果");
            doComplete((JSONObject) response);
            //关闭加载对话框
            dialogDismiss();
        }

        /**
         * Does nothing in the base class; the anonymous listener in loginQQ overrides it to start
         * the update.
         */
        protected void doComplete(JSONObject values) {
            LogUtil.e("doComplete");
        }

        @Override
        public void onError(UiError e) {
            dialogDismiss();
            LogUtil.e("onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            dialogDismiss();
            LogUtil.e("onCancel: onCancel: ");

        }
    }

    /**
     * 描述：修改用户信息
     */
    private void doChangeUser(String type, String accessToken, final String appId, String openId) {
        // Every provider path ends here. The app id is empty for Baidu and Sina. Only action "0"
        // (key "data[mail]") and action "2" (key "data[phone]") produce a request; any other
        // action returns before sending. For example, action "2" with "13812345678" sends
        // data[phone]=13812345678 together with the token, openid and stored user name.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        params.put("oauth_consumer_key", appId);
        params.put("openid", openId);
        String userName = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name");
        LogUtil.e("用户名：" + userName);
        params.put("name", userName);
        String types = null;
        if (action.equals("0")) {
            types = "mail";
        } else if (action.equals("2")) {
            types = "phone";
        } else {
            return;
        }
        LogUtil.e(types);
        params.put("data[" + types + "]",
                changeEditText.getText().toString());

        RequestManager.getInstance(ModifyActivity.this).requestAsyn("ss/change_user_information/" + userNumber, 4, params,
                new RequestManager.ReqCallBack<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e(result);
                        CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_success));
                        // On success the same preference keys are written as in changeEmail and
                        // changePhone, so the rest of the app sees the new value whichever path
                        // was used.
                        if (action.equals("0")) {
                            String mail = changeEditText.getText().toString();
                            SharedPreferences sp = getSharedPreferences(
                                    "uesrIsLogin", MODE_PRIVATE);
                            SharedPreferences.Editor se = sp.edit();
                            se.putString("mail", mail);
                            se.commit();
                        } else if (action.equals("2")) {
                            String mail = changeEditText.getText().toString();
                            SharedPreferences sp = getSharedPreferences(
                                    "uesrIsLogin", MODE_PRIVATE);
                            SharedPreferences.Editor se = sp.edit();
                            se.putString("mobile", mail);
                            se.putString("phone", "true");
                            se.commit();

                        }
                        finish();
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LogUtil.e(errorMsg);
                        CustomToast.showToast(ModifyActivity.this, getString(R.string.modify_activity_modify_failure));

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("回调 requestCode:" + requestCode);
        LogUtil.e("resultCode:" + resultCode);
        if (data != null) {
            LogUtil.e("data:" + data.toString());
            if (data.getExtras() != null) {
                LogUtil.e("data:" + data.getExtras().toString());
            }
        }
        // Results with request code 11101 are passed to the QQ SDK together with loginListener,
        // which leads to the BaseUiListener callbacks.
        if (requestCode == 11101) {
            dialogDismiss();
            LogUtil.e("内容低，被回收");
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

        // Results with request code 32973 are forwarded to the Sina handler, but only when it was
        // created in third-party mode.
        if (requestCode == 32973) {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }

        // The base class receives the result only after the SDK forwarding above has run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registration happens only in third-party mode. unregisterReceiver throws for a receiver
        // that was never registered, so the null check keeps other modes from reaching that call.
        if (modifyBroadcastReceiver != null) {
            unregisterReceiver(modifyBroadcastReceiver);
        }
    }

    /**
     * 接收登录成功的消息
     *
     */
    private class ModifyBroadcastReceiver extends BroadcastReceiver {

        /**
         * Acts only when the broadcast carries isOk true, and ignores it otherwise. It clears the
         * application-level marker set by loginWX and sends the received token and openid to
         * doChangeUser with the WeChat app id.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOk = intent.getBooleanExtra("isOk", false);
            if (isOk) {
                MyApplication.getInstance().setIsModifyActivity("");
                String accessToken = intent.getStringExtra("accessToken");
                String openid = intent.getStringExtra("openid");
                LogUtil.e("openid:" + openid);
                doChangeUser("wechat", accessToken, "YOUR_WECHAT_APP_ID", openid);
            }

        }
    }

    private class SelfWbAuthListener implements WbAuthListener {

        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            ModifyActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialogDismiss();
                    if (token.isSessionValid()) {
                        AccessTokenKeeper.writeAccessToken(ModifyActivity.this, token);
                        accessToken = token.getToken();
                        String openid = token.getUid();
                        doChangeUser("sina", accessToken, "", openid);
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
        }
    }


}
