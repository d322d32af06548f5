/*
 * Shows one stored story's details from the serializable "myStory" extra and offers delete, share,
 * schedule and play actions. onCreate injects the views, opens the database, fills the screen in
 * init(), wires the buttons to onClick and registers a receiver that onDestroy unregisters.
 * Deleting only marks the row's favorite state in the database, then broadcasts an UPDATE_LIST
 * message and closes the screen. That same broadcast, from here or elsewhere, makes the receiver
 * finish this activity.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Acts as the click listener for all five buttons, so onClick tells them apart by view id.
 */
public class PlanFavoriteDetailsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "PlanFavorite";
    private MyApplication app;

    private MediaPlayerManager mediaPlayerManager;
    @ViewInject(R.id.tv_planfavoritedetails_title)
    private TextView storyName;
    @ViewInject(R.id.tv_planfavoritedetails_downloadtime)
    private TextView storyDownloadTime;
    @ViewInject(R.id.tv_planfavoritedetails_favoritetime)
    private TextView storyFavoriteTime;
    @ViewInject(R.id.tv_planfavoritedetails_duration)
    private TextView storyDuration;
    @ViewInject(R.id.tv_planfavoritedetails_type)
    private TextView storyType;
    @ViewInject(R.id.tv_planfavoritedetails_tag)
    private TextView storyTag;
    @ViewInject(R.id.rt_planfavoritedetails_intro)
    private TextView storyDetails;
    @ViewInject(R.id.imv_details_pic)
    private ImageView imageView;
    @ViewInject(R.id.btn_planfavoritedetails_delete)
    private Button storyDelete;
    @ViewInject(R.id.btn_planfavoritedetails_share)
    private Button storyShare;
    @ViewInject(R.id.btn_planfavoritedetails_back)
    private Button storyBack;

    @ViewInject(R.id.btn_planfavoritedetails_plan)
    private Button storyPlan;
    @ViewInject(R.id.btn_planfavoritedetails_play)
    private Button storyPlay;
    /**
     * Created and registered in registerBroast(); onDestroy unregisters this same instance, so the
     * field must not be replaced while the activity lives.
     */
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    /**
     * Set once in init() from the launching intent; every click handler and the share intent reuse
     * this object.
     */
    private StoryInformation storyInformation = null;
    private DBManager dbManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planfavorite_details);

        // Must run before init() and initListener(), since both dereference the injected views and
        // would otherwise hit null fields.
        x.view().inject(this);
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        app = (MyApplication) getApplication();
        mediaPlayerManager = app.getMediaPlayerManager();
        // init() has to come first because it sets storyInformation, which every handler wired by
        // initListener() reads.
        init();
        initListener();
        registerBroast();
    }

    private void initListener() {
        storyDelete.setOnClickListener(this);
        storyShare.setOnClickListener(this);
        storyBack.setOnClickListener(this);
        storyPlan.setOnClickListener(this);
        storyPlay.setOnClickListener(this);
    }

    /**
     * Sizes the container to 90% of the display width and 63% of its height, truncated by the int
     * casts; on a 1080x1920 display that is 972 wide and 1209 high (1209.6 truncated).
     */
    private void init() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_details_0);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int width = (int) (display.getWidth() * 0.9);    //设置宽度
        int height = (int) (display.getHeight() * 0.63);  //设置高度
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.height = height;
        params.width = width;
        layout.setLayoutParams(params);
        // The launching intent must carry a StoryInformation under "myStory"; the lines below
        // dereference it without a null check.
        storyInformation = (StoryInformation) getIntent().getSerializableExtra("myStory");
        storyName.setText(storyInformation.getStoryName());
        storyFavoriteTime.setText(Common.parseTime(storyInformation.getStoryFavoriteTime()));

        // Only the exact state string "DOWNLOAD_DOWNLADED" shows a download time; any other value,
        // null included, shows the fixed placeholder text.
        if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())){

            storyDownloadTime.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
        }else{
            storyDownloadTime.setText("未下载");
        }
        // A zero duration hides the view entirely instead of showing a formatted zero; nonzero
        // values are cast to int seconds for formatting.
        if (storyInformation.getStoryDurationTime() != 0) {
            storyDuration.setText(Common.formatSecondTime((int) storyInformation.getStoryDurationTime()));
        } else {
            storyDuration.setVisibility(View.GONE);
        }
        storyType.setText(storyInformation.getStoryType());
        storyTag.setText(storyInformation.getStoryTage());
        storyDetails.setText(storyInformation.getStoryIntrodution());
        String path = null;
        if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
            path = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        } else {
            path = storyInformation.getStoryPictureUrl();
        }
        ImageLoader.getInstance().displayImage(path, imageView, ImageLoadOptions.getImageLoadOptions());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_planfavoritedetails_back:
                finish();
                break;
            case R.id.btn_planfavoritedetails_delete:
                // Deletion waits for the user to confirm in this dialog; cancelling only dismisses
                // it.
                MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
                        getString(R.string.plan_custom_details_delete));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                        //标记为删除
                        storyInformation.setStoryFavoriteState("DEL");
                        //修改数据库
                        ContentValues cv = new ContentValues();
                        // Only the favorite-state column changes; the row is matched by the
                        // story's SQL id turned into a string for the selection argument.
                        cv.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                        dbManager.update(DBHelper.DB_STORY_TABLE, cv, DBHelper.ID + "=?",
                                new String[]{storyInformation.getStorySQLId() + ""});
                        // Tells listening screens to reload their lists; this activity's own
                        // receiver also matches the action and state.
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        finish();
                      dialog.dismiss();
                  }
              }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                  }
              }).create().show();

                break;
            case R.id.btn_planfavoritedetails_share:
                Intent intent = new Intent(this, ShareActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("myStory", storyInformation);
                intent.putExtras(data);
                startActivity(intent);
                break;
            case R.id.btn_planfavoritedetails_plan:
                date();
                break;
            case R.id.btn_planfavoritedetails_play:
                // Playback is delegated to ItemOfListDo.update with the application, this
                // activity, the shared database manager and the current story.
                new ItemOfListDo().update(app,PlanFavoriteDetailsActivity.this, dbManager,storyInformation);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the date-time picker for the current story, passing null as the second constructor
     * argument.
     */
    private void date() {
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, null, storyInformation);
        dateTimePicKDialog.dateTimePicKDialog();
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Comparing from the constant side means a broadcast without a "state" extra is
            // ignored instead of throwing.
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
             finish();
            }
        }
    }

    /**
     * Listens for the same action string that the delete handler sends.
     */
    private void registerBroast() {
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver after the
        // activity is destroyed.
        unregisterReceiver(downLoadBroadcastRecevier);
    }
}
