/*
 * Shows a profile screen. It first draws a default round icon, then shows a progress dialog while
 * RequestManager fetches "getprofile" asynchronously, and on success fills the picture, name and
 * intro from the first node of the reply. The dialog is closed on both success and failure before
 * anything else in the callback runs. The click handlers either close the screen or open
 * StoryHomeActivity or WebViewForAllActivity.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SprofileManagerActivity extends CompatStatusBarActivity {
    RequestManager requestManager;
    @Bind(R.id.sprofile)
    ImageView mImageView;
    @Bind(R.id.name)
    TextView mTextViewName;
    @Bind(R.id.intro)
    TextView mTextViewIntro;

    @OnClick(R.id.go_back)
    public void goBackClick() {
        finish();
    }

    /**
     * This handler and modifyInformationLLClick both open StoryHomeActivity with create set to
     * false, so two different views lead to the same screen.
     */
    @OnClick(R.id.modify_story_home_information)
    public void modifyInformationClick() {
        Intent intent = new Intent(SprofileManagerActivity.this, StoryHomeActivity.class);
        intent.putExtra("create", false);
        startActivity(intent);
    }

    @OnClick(R.id.ll_modify_inf)
    public void modifyInformationLLClick(){
        Intent intent = new Intent(SprofileManagerActivity.this, StoryHomeActivity.class);
        intent.putExtra("create", false);
        startActivity(intent);
    }

    /**
     * Despite its name, this opens WebViewForAllActivity with a title extra instead of leaving the
     * screen; goBackClick is the handler that finishes.
     */
    @OnClick(R.id.check_my_publish_story)
    public void goBack() {
        Intent intent = new Intent(SprofileManagerActivity.this, WebViewForAllActivity.class);
        intent.putExtra("title", "故事家故事列表");
        startActivity(intent);
    }

    /**
     * Holds the dialog made by the most recent dialogShow call, since each call replaces it.
     * dialogDismiss checks for null in case the dialog was never shown.
     */
    private MyProgressDialog myProgressDialog;
    private void dialogShow(){
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }
    private void dialogDismiss(){
        if(myProgressDialog!= null){
            myProgressDialog.dismiss();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sprofile_manager);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar is tinted with the accent color and the immersive status
        // bar is set up; on older releases the toolbar and bar are hidden instead.
        if (Build.VERSION.SDK_INT >= 19){
            int color = ContextCompat.getColor(this,R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false,color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // The default icon is drawn before the request, so the image view is not blank while
        // waiting. It stays in place when the reply has no sp_photo.
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_default,mImageView,
                ImageLoadOptions.getCircleOptions());
        dialogShow();
        requestManager = RequestManager.getInstance(this);
        requestManager.requestAsyn("getprofile", 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // Dismissing first means the dialog closes even when the JSON below fails to
                // parse.
                dialogDismiss();
                try {
                    // Expected shape is
                    // {"nodes":[{"node":{"sp_nickname":…,"sp_intro":…,"sp_photo":{"src":…}}}]}.
                    // Only the first node is read, and an empty nodes array leaves all views as
                    // they are.
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("nodes");
                    LogUtil.e("json array:" + jsonArray.length());
                    if (jsonArray.length() > 0) {
                        JSONObject nodeJson = jsonArray.getJSONObject(0).getJSONObject("node");
                        // getString throws JSONException when sp_nickname or sp_intro is missing,
                        // which happens before any view is updated. sp_photo is optional because
                        // it is read with optJSONObject.
                        String name = nodeJson.getString("sp_nickname");
                        LogUtil.e(name);
                        String intro = nodeJson.getString("sp_intro");
                        JSONObject photoJson = nodeJson.optJSONObject("sp_photo");
                        if (photoJson != null) {
                            String pic = photoJson.getString("src");
                            LogUtil.e(pic);
                            ImageLoader.getInstance().displayImage(pic,mImageView, ImageLoadOptions.getImageLoadOptions());
                        }
                        mTextViewName.setText(name);
                        mTextViewIntro.setText(intro);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                dialogDismiss();
            }
        });
    }
}
