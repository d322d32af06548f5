/*
 * Shows a story that has a planned listening time and lets the user cancel or reschedule that
 * plan, share, or play it. onCreate sets up the toolbar by API level, injects views, opens the
 * database, fills the screen from the "myStory" extra, wires the buttons and registers a receiver
 * that finishes the screen on an UPDATE_LIST broadcast. Cancelling writes a zero plan time to the
 * story's row, broadcasts UPDATE_LIST, cancels the alarm keyed by the story's SQL id and closes
 * the screen. Sharing is switched off for stories that were created locally and not yet given a
 * server id.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 播种详情页面
 */
public class PlanListenDetailsActivity extends CompatStatusBarActivity implements View.OnClickListener {
    private static final String TAG = "planlistenActivity";
    private MyApplication app;
    private MediaPlayerManager mediaPlayerManager;

    @ViewInject(R.id.tv_planlistendetails_title)
    private TextView storyName;
    @ViewInject(R.id.tv_planlistendetails_plantime)
    private TextView storyPlanTime;

    @ViewInject(R.id.tv_planlistendetails_duration)
    private TextView storyDuration;
    @ViewInject(R.id.tv_planlistendetails_type)
    private TextView storyType;
    @ViewInject(R.id.tv_planlistendetails_tag)
    private TextView storyTag;
    @ViewInject(R.id.rt_planlistendetails_intro)
    private TextView storyDetails;
    @ViewInject(R.id.tv_planlistendetails_planscence)
    private TextView storyPlanScence;

    @ViewInject(R.id.imv_details_pic)
    private ImageView imageView;
    @ViewInject(R.id.btn_planlistendetails_cancelplan)
    private Button storyCancelPlan;
    @ViewInject(R.id.btn_planlistendetails_plan)
    private Button storyPlan;
    @ViewInject(R.id.btn_planlistendetails_play)
    private Button storyPlay;
    @ViewInject(R.id.btn_planlistendetails_share)
    private Button storyShare;
    @ViewInject(R.id.btn_planlistendetails_back)
    private Button storyBack;

    /**
     * Registered in registerBroast() and unregistered in onDestroy, so both calls must see this
     * same instance.
     */
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    /**
     * Filled by init() from the intent extra and shared by all click handlers and the share check
     * in onCreate.
     */
    private StoryInformation storyInformation = null;
    private DBManager dbManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planlisten_details);
        //设置 toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From KitKat (API 19) up, the toolbar and status bar get the same activity color with an
        // immersive bar; below that both bars are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int statusBarColor = ContextCompat.getColor(this, R.color.commandColorActvity);// statusBarColour
                toolbar.setBackgroundColor(statusBarColor);
                setImmersiveStatusBar(true, statusBarColor);
                toolbar.setVisibility(View.VISIBLE);
                setBarVisiable(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
                setBarVisiable(View.GONE);
            }
        //设置 toolbar 结束

        x.view().inject(this);
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        // Takes the application through the MyApplication singleton accessor; the media player
        // manager comes from it.
        app = MyApplication.getInstance();
        mediaPlayerManager = app.getMediaPlayerManager();
        // Relies on the view injection just above; init() writes to the injected text views and
        // image view.
        init();
        initListener();
        registerBroast();
        //本地创建且未上传的故事 禁用分享
        if(storyInformation!=null&& storyInformation.getStoryUrl().contains("local:")) {
            // Logs the fields that the share decision below depends on.
            LogUtil.e("state:" + storyInformation.getStoryState());
            LogUtil.e("id:" + storyInformation.getStoryNid());
            LogUtil.e("id:" + storyInformation.getStoryRandomID());
            if (storyInformation.getStoryAddedReason().equals("FROM_CREATE")) {
                if (storyInformation.getStoryNid() == 0 && TextUtils.isEmpty(storyInformation.getStoryRandomID())) {
                    // Must run after initListener(), because Android's setOnClickListener makes a
                    // view clickable again; the gray color only marks the disabled state.
                    storyShare.setClickable(false);
                    storyShare.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
                }
            }
        }
    }

    private void initListener() {
        storyCancelPlan.setOnClickListener(this);
        storyShare.setOnClickListener(this);
        storyBack.setOnClickListener(this);
        storyPlan.setOnClickListener(this);
        storyPlay.setOnClickListener(this);
    }

    private void init() {
        // The launching intent must carry a StoryInformation under "myStory"; it is dereferenced
        // straight away.
        storyInformation = (StoryInformation) getIntent().getSerializableExtra("myStory");
        storyName.setText(storyInformation.getStoryName());
        // Plan time is always shown, formatted by Common.parseTime, because this screen is reached
        // for planned stories.
        storyPlanTime.setText(Common.parseTime(storyInformation.getStoryPlanTime()));
        // A zero duration hides the duration view; other values are cast to int and formatted by
        // Common.formatDetailTime.
        if (storyInformation.getStoryDurationTime() != 0) {
            storyDuration.setText(Common.formatDetailTime((int) storyInformation.getStoryDurationTime()));
        } else {
            storyDuration.setVisibility(View.GONE);
        }

        storyType.setText(storyInformation.getStoryType());
        storyTag.setText(storyInformation.getStoryTage());
        storyDetails.setText(storyInformation.getStoryIntrodution());
        // The scenario text is set only when it is neither empty nor null; for null,
        // "".equals(null) is false, the null check then fails, and the layout's default text
        // stays.
        if(!"".equals(storyInformation.getStoryPlanScenarios())&&storyInformation.getStoryPlanScenarios()!=null)
        storyPlanScence.setText(storyInformation.getStoryPlanScenarios());
        String path = null;
        // A non-empty local picture path is preferred and wrapped with the file scheme for the
        // image loader; otherwise the remote picture URL is used.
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
            case R.id.btn_planlistendetails_back:
                finish();
                break;
            case R.id.btn_planlistendetails_cancelplan:
                // Confirmation dialog for cancelling the plan; the message comes from a resource
                // id rather than a resolved string.
                MyAlertDialog myAlertDialog2 = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
                        R.string.plan_listen_details_activity_cancel_plan);
                myAlertDialog2.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //取消播种
                        storyInformation.setStoryPlanTime(0);
                        //修改入数据库
                        ContentValues cv = new ContentValues();
                        // A plan time of 0 is what this handler writes to mark the story as no
                        // longer planned; only that column of the matching row changes.
                        cv.put("story_plan_time", storyInformation.getStoryPlanTime());
                        dbManager.update(DBHelper.DB_STORY_TABLE, cv, DBHelper.ID + "=?",
                                new String[]{storyInformation.getStorySQLId() + ""});
                        // Broadcast first so that list screens reload, then cancel the alarm keyed
                        // by the same SQL id used for the database row.
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        MyAlarmUtil myAlarmUtil = new MyAlarmUtil(PlanListenDetailsActivity.this);
                        myAlarmUtil.cancelAlarm(storyInformation.getStorySQLId());
                        // Closes the screen after the update; the receiver would also finish it
                        // when the broadcast arrives.
                        finish();
                        dialog.dismiss();
                    }
                }, getString(R.string.btn_give_up), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
            case R.id.btn_planlistendetails_share:
                // Forwards the same story object under the same "myStory" key that this screen was
                // started with.
                Intent intent = new Intent(this, ShareActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("myStory", storyInformation);
                intent.putExtras(data);
                startActivity(intent);
                break;
            case R.id.btn_planlistendetails_plan:
                // Rescheduling goes through the same date-time picker used for creating a plan.
                date();
                break;
            case R.id.btn_planlistendetails_play:
                // Playback is delegated to ItemOfListDo.update with the application, this
                // activity, the database manager and the story.
                new ItemOfListDo().update(app,PlanListenDetailsActivity.this, dbManager,storyInformation);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the picker with null as the second constructor argument and the current story, then
     * shows it.
     */
    private void date() {
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, null, storyInformation);
        dateTimePicKDialog.dateTimePicKDialog();
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Comparing from the constant side means a broadcast without a "state" extra does
            // nothing.
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
             finish();
            }
        }
    }

    /**
     * Filters on the action string that the cancel handler itself broadcasts.
     */
    private void registerBroast() {
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate so the receiver does not outlive the activity.
        unregisterReceiver(downLoadBroadcastRecevier);
    }
}
