/*
 * Runs a welcome screen in which a ViewPager pages through five full-screen pictures while a row
 * of dots marks the current page. Alongside it, a bundled audio clip plays and a background thread
 * posts device details to the server. Page swipes and dot taps both go through setCurDot, which
 * keeps exactly one dot disabled as the current marker and reveals the start button on the last
 * page. The start button commits a VERSION value to shared preferences and moves on to
 * LoginActivity, and the audio player is released in onDestroy.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.StartConverViewPageAdapter;
import com.fenromex.story.mobile.android.util.GetDeviceInformation;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StartConverActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private ArrayList<View> views;
    private ImageView[] points;
    private int currentIndex;
    /**
     * Sets both the number of pages and the number of dots read from the llConver layout. Adding a
     * picture therefore also needs another ImageView child in that layout.
     */
    private static final int[] pics = {
            R.drawable.welcome_picture_1,
            R.drawable.welcome_picture_2,
            R.drawable.welcome_picture_3,
            R.drawable.welcome_picture_4,
            R.drawable.welcome_picture_5};
    private Button startBtn;
    private StartConverViewPageAdapter viewPageAdapter;
    private MediaPlayer mMediaPlayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_conver);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LogUtil.e("startProgram");
        // initView must run before initData. It creates the empty views list and the adapter over
        // it, and initData fills that list and only then sets the adapter on the pager.
        initView();
        initData();
        // If MediaPlayer.create or start fails, the error is logged and the screen carries on
        // without sound. mMediaPlayer may then be null, which onDestroy checks.
        try {
            mMediaPlayer = MediaPlayer.create(this, R.raw.storyapp);
            mMediaPlayer.start();
            LogUtil.e("startRawStory");
        }catch (Exception e){
            LogUtil.e("音频初始化失败");
            e.printStackTrace();
        }
        // Device details are gathered and the request built off the UI thread. The call itself is
        // enqueued on OkHttp's own threads, so this thread ends right after enqueue.
        new Thread(() -> {
            // If makeDeviceGetJson returns null or the put fails, the body is sent as an empty
            // JSON object, "{}".
            JSONObject jsonObjectPost = new JSONObject();
            try {
                JSONObject deviceJson = GetDeviceInformation.makeDeviceGetJson(StartConverActivity.this);
                if (deviceJson != null) {
                    jsonObjectPost.put("device", deviceJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String loginJson = jsonObjectPost.toString();
            LogUtil.e("loginJson:" + loginJson);
            RequestBody requestBody = RequestBody.create(RequestManager.JSON, loginJson);
            OkHttpClient okHttpClient = new OkHttpClient();
            // Posts to MyConstant.COMPANY_SERVER plus "ss/setUserDevice/" using RequestManager's
            // JSON media type.
            Request request = new Request.Builder()
                    .url(MyConstant.COMPANY_SERVER + "ss/setUserDevice/").post(requestBody).build();
            // Success and failure are only logged, and nothing on screen depends on the reply.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.e(e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtil.e(response.body().string());
                }
            });
            // Logged as soon as the call is queued, not when it completes.
            LogUtil.e("startSendDevice");
        }).start();
    }

    private void initView() {
        LogUtil.e("startInit");
        views = new ArrayList<View>();
        // 实例化ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // 实例化ViewPager适配器
        viewPageAdapter = new StartConverViewPageAdapter(views);
        startBtn = (Button) findViewById(R.id.startBtn);
        LogUtil.e("overInit");
    }

    // 加载数据
    private void initData() {
        LogUtil.e("startInitData");
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(mParams);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage("drawable://"+ pics[i], iv);
            views.add(iv);
        }
        viewPager.setAdapter(viewPageAdapter);// 设置适配器数据
        viewPager.setOnPageChangeListener(this);// 设置页面滑动监听器

        initPoint();// 初始化底部小点
        LogUtil.e("overInitData");
    }

    // 实例化底部点点
    private void initPoint() {
        LogUtil.e("initPoint");
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llConver);
        points = new ImageView[pics.length];
        // Dot i is the i-th child of llConver, tagged with its index so onClick can read the page
        // back. All dots start enabled, and then dot 0 is disabled to mark the first page.
        for (int i = 0; i < pics.length; i++) {
            points[i] = (ImageView) linearLayout.getChildAt(i);
            points[i].setEnabled(true);
            points[i].setOnClickListener(this);
            points[i].setTag(i);
        }
        currentIndex = 0;
        points[currentIndex].setEnabled(false);
        LogUtil.e("endPoint");
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        setCurDot(arg0);
    }

    /**
     * The tag read here is the Integer index set in initPoint. setCurView moves the pager; if the
     * pager also reports the change through onPageSelected, whichever setCurDot call runs second
     * returns early because currentIndex already equals position.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 设置当前页
    private void setCurView(int position) {
        if (position < 0 || position >= pics.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    // 设置当前点
    private void setCurDot(int positon) {
        // Example: moving from page 1 to page 4 (the last index of five pictures) enables dot 1,
        // disables dot 4, sets currentIndex to 4 and shows the start button. A repeated call for
        // page 4 then stops at this check.
        if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
            return;
        }

        points[positon].setEnabled(false);
        points[currentIndex].setEnabled(true);
        currentIndex = positon;
        if (currentIndex == pics.length - 1) { // 如果是最后一页
            startBtn.setVisibility(View.VISIBLE);
            // The listener is set again each time the last page is reached, replacing the earlier
            // one, so the button has a single handler.
            startBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LogUtil.e("goto-LoginActivity");
                    // Opens the "Y_Setting" preferences when the static LoadingActivity.sp is
                    // still null. commit writes synchronously, so the VERSION value is stored
                    // before LoginActivity starts.
                    if (LoadingActivity.sp == null) {
                        LoadingActivity.sp = StartConverActivity.this.getSharedPreferences("Y_Setting", MODE_PRIVATE);
                    }
                    // 保存版本信息
                    LoadingActivity.sp.edit().putInt("VERSION", 1).commit();
                    LogUtil.e("去登录界面");
                    startActivity(new Intent(StartConverActivity.this, LoginActivity.class));
                    // Finishing removes the welcome screen, so going back from LoginActivity does
                    // not return here.
                    StartConverActivity.this.finish();
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("StartConverActivity-onstop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("StartConverActivity-onDestroy");
        LogUtil.e("onDestroy");
        // mMediaPlayer is null when player creation failed in onCreate; otherwise playback is
        // stopped and the player's resources are released.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

}
