/*
 * Fills in the app label and version, colours the toolbar and immersive status bar on API 19 and
 * up while hiding both below it, and routes each clickable entry: back finishes, business opens
 * TeamWorkActivity, and the four document entries hand their web address to TeamActivity through
 * openTeam.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.LogUtil;

/**
 * 关于：应用名称、版本，以及版权、商务合作、用户协议、开发团队、许可协议页面的入口。
 */
public class AboutActivity extends CompatStatusBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // 19 is KITKAT, below which setImmersiveStatusBar does nothing, so the toolbar and
        // placeholder are hidden instead.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);
            // lightBar is true, so from API 23 the icons are drawn dark; on 19 to 22 the colour is
            // scaled to 4/5 per channel, e.g. a channel of 200 becomes 160.
            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            // Shifts the content down by the status bar height so the toolbar is not hidden under
            // the transparent bar.
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        TextView appName = (TextView) findViewById(R.id.tv_about_app_name);
        TextView version = (TextView) findViewById(R.id.tv_about_version);
        appName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName and versionCode fill the format string in that order; if the lookup
            // fails the version view keeps its layout text.
            version.setText(getString(R.string.screens_about_version, info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("获取版本失败" + e.toString());
        }
        findViewById(R.id.tv_about_back).setOnClickListener(this);
        findViewById(R.id.tv_about_copyright).setOnClickListener(this);
        findViewById(R.id.tv_about_business).setOnClickListener(this);
        findViewById(R.id.tv_about_agreement).setOnClickListener(this);
        findViewById(R.id.tv_about_development).setOnClickListener(this);
        findViewById(R.id.tv_about_license).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids matched by no branch are ignored.
        int id = v.getId();
        if (id == R.id.tv_about_back) {
            finish();
        } else if (id == R.id.tv_about_business) {
            startActivity(new Intent(this, TeamWorkActivity.class));
        } else if (id == R.id.tv_about_copyright) {
            openTeam(MyConstant.WEBVIEW_COPYRIGHT_URL);
        } else if (id == R.id.tv_about_agreement) {
            openTeam(MyConstant.WEBVIEW_AGREEMENT_URL);
        } else if (id == R.id.tv_about_development) {
            openTeam(MyConstant.WEBVIEW_DEVELOPMENT_URL);
        } else if (id == R.id.tv_about_license) {
            openTeam(MyConstant.WEBVIEW_LICENSE_URL);
        }
    }

    /**
     * TeamActivity 按 activity_type（完整地址）显示标题和页面，离线时改用 assets 中的同名页面。
     */
    private void openTeam(String url) {
        Intent intent = new Intent(this, TeamActivity.class);
        intent.putExtra("activity_type", url);
        startActivity(intent);
    }
}
