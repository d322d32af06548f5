/*
 * Sends a password-reset request for the typed account and reports the result. The sure button
 * trims the text and passes it to requestNewPassword, which refuses empty input with a toast and
 * otherwise posts it; the back button only finishes the screen.
 */
package com.fenromex.story.mobile.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.util.HashMap;

/**
 * Password reset, with the toolbar tinted commandColorActvity: the sure button sends the entered user name or
 * e-mail to SERVER_FORGET_PASSWORD, which mails a reset link, and shows the reply.
 */
public class ForgetPasswordActivity extends CompatStatusBarActivity {
    private EditText mEditText;
    private RelativeLayout sureBtn,gobackBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusColor = ContextCompat.getColor(this, R.color.commandColorActvity);// 状态栏颜色
            toolbar.setBackgroundColor(statusColor);
            setImmersiveStatusBar(true, statusColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        mEditText = (EditText) findViewById(R.id.et_forget_account);
        sureBtn = (RelativeLayout) findViewById(R.id.rl_forget_sure);
        gobackBtn = (RelativeLayout) findViewById(R.id.rl_forget_goback);
        gobackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, input made only of spaces counts as empty and is refused
                // before any request is sent.
                requestNewPassword(mEditText.getText().toString().trim());
            }
        });
    }

    private void requestNewPassword(String account) {
        if (TextUtils.isEmpty(account)) {
            CustomToast.showToast(this, R.string.login_activity_no_null);
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", account);
        // The text is sent unchanged in the single name parameter. No format check tells a user
        // name from an e-mail address.
        RequestManager.getInstance(this).requestAsyn(MyConstant.SERVER_FORGET_PASSWORD, 3, params, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                CustomToast.showToast(ForgetPasswordActivity.this, R.string.forget_password_sent);
                // On success the screen closes after the toast and returns to the previous
                // activity.
                finish();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                // On failure the error text is inserted into the forget_password_failed string,
                // and the screen stays open for another try.
                CustomToast.showToast(ForgetPasswordActivity.this, getString(R.string.forget_password_failed, errorMsg));
            }
        });
    }
}
