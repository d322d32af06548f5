package com.fenromex.story.mobile.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenromex.story.mobile.android.R;

/**
 * Shows the password-reset layout, with the toolbar tinted commandColorActvity.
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
            // Unlike the feedback screen, this passes true here. Below KITKAT, the toolbar and bar
            // are hidden.
            setImmersiveStatusBar(true, statusColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
    }
}
