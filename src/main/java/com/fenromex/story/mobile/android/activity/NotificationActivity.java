/*
 * Shows a web page handed over in a launch intent inside a WebView. onCreate sets up the status
 * bar, the toolbar and the WebView once. onResume then reads the current intent's extras and loads
 * the value under "webview" if it is an http or https URL. onNewIntent stores the new intent, so a
 * reused instance loads the newest URL when it next resumes.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;

import java.util.Set;

public class NotificationActivity extends CompatStatusBarActivity{
	private WebView mWebView;
	private Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		
		//设置手机状态栏颜色
		Toolbar toolbarStatus = (Toolbar) findViewById(R.id.toolbar_main);
		// On KitKat and newer, the toolbar_main strip and the status bar share the
		// commandColorActvity color; on older versions the strip and the base-class bar are
		// hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int color = ContextCompat.getColor(this, R.color.commandColorActvity);
			toolbarStatus.setBackgroundColor(color);
			this.setImmersiveStatusBar(true, color);
			toolbarStatus.setVisibility(View.VISIBLE);
			this.setBarVisiable(View.VISIBLE);
		}else{
			toolbarStatus.setVisibility(View.GONE);
			this.setBarVisiable(View.GONE);
		}
		
		setTheme(R.style.AppTheme_Base);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.btn_back_false);
		// Back navigation opens MainActivity and then finishes, so this screen does not stay on
		// the back stack below it.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(NotificationActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		toolbar.setTitle("webview通知测试");

		mWebView = (WebView) findViewById(R.id.webview);
		// The cache mode is chosen once, at creation; LOAD_CACHE_ELSE_NETWORK serves cached pages
		// even when they have expired, so a page seen before can still show offline.
		if (NetRequestTool.isNetworkAvailable(this)) {
			//有网络时使用默认缓存策略
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			//没有网络的情况下
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
		//声明WebSettings子类
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 支持js 
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());

	}


	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.e("------------");
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			Set<String> keySet = bun.keySet();
			for (String str : keySet) {
				
				
				LogUtil.e("key:"+str);
				
				
				
				// Bundle.getString returns null for a value that is not a String, and isWebUrl
				// rejects null.
				String string = bun.getString(str);
				LogUtil.e("value:" + string);
				if("webview".equals(str) && isWebUrl(string)){
					mWebView.loadUrl(string);
				}
			}
		}
	}
	

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so without this a reused activity would keep loading the URL
        // from its first intent.
        setIntent(intent);
    }


}
