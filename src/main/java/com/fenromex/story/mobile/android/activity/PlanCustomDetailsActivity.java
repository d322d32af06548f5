/*
 * Shows the details of a story scheduled outside the plan and lets the user remove it from that
 * list, share it, reschedule it or play it. The story arrives as a serializable extra under
 * "myStory". onCreate injects the views, opens the database, fills the card, attaches click
 * handling and registers a broadcast receiver. Removal is a soft delete: the row's recommended
 * state becomes "DEL", and an UPDATE_LIST broadcast goes out on the download action. The receiver
 * listens on that same action and finishes this screen on UPDATE_LIST; onDestroy unregisters it.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
 * 计划外详情页面
 */
public class PlanCustomDetailsActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "plancustom";
	private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
	private StoryInformation storyInformation = null;
	private DBManager dbManager = null;
	private MediaPlayerManager mediaPlayerManager;
	private MyApplication app;
	@ViewInject(R.id.btn_plancustomdetails_back) private Button storyBack;
	@ViewInject(R.id.tv_plancustomdetails_title) private TextView storyName;
	@ViewInject(R.id.tv_plancustomdetails_customtime) private TextView storyCustomTime;
	@ViewInject(R.id.tv_plancustomdetails_customreason) private TextView storyCustomReason;
	@ViewInject(R.id.tv_plancustomdetails_duration) private TextView storyDuration;
	@ViewInject(R.id.tv_plancustomdetails_type) private TextView storyType;
	@ViewInject(R.id.tv_plancustomdetails_tag) private TextView storyTag;
	@ViewInject(R.id.rt_plancustomdetails_intro) private TextView storyDetails;
	@ViewInject(R.id.imv_details_pic) private ImageView imageView;
	@ViewInject(R.id.btn_plancustomdetails_plan) private Button storyPlan;
	@ViewInject(R.id.btn_plancustomdetails_play) private Button storyPlay;
	@ViewInject(R.id.btn_plancustomdetails_delete) private Button storyDelete;
	@ViewInject(R.id.btn_plancustomdetails_share) private Button storyShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plancustom_details);
		// Injection must run before init and initListener, because the @ViewInject fields stay
		// null until it fills them.
		x.view().inject(this);

		dbManager = new DBManager(this, DBHelper.getDBName(this));
		app = (MyApplication) getApplication();
		mediaPlayerManager = app.getMediaPlayerManager();

		init();
		initListener();
		// Registered here and released in onDestroy, so each instance holds exactly one
		// registration for its lifetime.
		registerBroast();
	}

	private void initListener(){
		storyDelete.setOnClickListener(this);
		storyShare.setOnClickListener(this);
		storyBack.setOnClickListener(this);
		storyPlan.setOnClickListener(this);
		storyPlay.setOnClickListener(this);
	}

	private void init() {
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rl_details_0);
		WindowManager wm = this.getWindowManager();
		// The card takes 90% of the display width and 63% of its height, truncated by the int
		// cast; a 1080x1920 display gives 972x1209.
		int width = (int) (wm.getDefaultDisplay().getWidth()*0.9);  
		int height =  (int) (wm.getDefaultDisplay().getHeight()*0.63);
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();  
		para.height = height;  
		para.width = width;  
		relativeLayout.setLayoutParams(para);//重新设置layout的大小
		// 获取数据赋值
		storyInformation = (StoryInformation) getIntent().getSerializableExtra("myStory");
		storyName.setText(storyInformation.getStoryName());
		// The custom time shown is the story's recommended time, formatted by Common.parseTime.
		storyCustomTime.setText(Common.parseTime(storyInformation.getStoryRecommendedTime()));
		storyType.setText(storyInformation.getStoryType());
		storyTag.setText(storyInformation.getStoryTage());
		storyDetails.setText(storyInformation.getStoryIntrodution());
		// A zero duration hides the row; any other value is cast to int seconds before formatting.
		if(storyInformation.getStoryDurationTime() != 0){
			storyDuration.setText(Common.formatSecondTime((int)storyInformation.getStoryDurationTime()));
		}else {
			storyDuration.setVisibility(View.GONE);
		}
		String imageUrl = "";
		// A non-empty local picture path is wrapped in the loader's file scheme and preferred over
		// the remote picture URL.
		if(storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
			imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
		}else {
			imageUrl = storyInformation.getStoryPictureUrl();
		}
		ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getImageLoadOptions());
	}

	//设置按钮点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_plancustomdetails_back:
				finish();
				break;
			case R.id.btn_plancustomdetails_delete:
				MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), getString(R.string.plan_custom_details_delete));
				myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the story_recommended_state column of the row with this SQL id is
						// rewritten, and the row and its files stay in place. The in-memory object
						// is updated first so that the written value matches it.
						storyInformation.setStoryRecommendedState("DEL");
						ContentValues values = new ContentValues();
						values.put("story_recommended_state", storyInformation.getStoryRecommendedState());
						dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?",
								new String[]{storyInformation.getStorySQLId() + ""});
						// Listeners on the download action are told to refresh their lists; this
						// screen's own receiver hears the same broadcast.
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
			case R.id.btn_plancustomdetails_share:
				// 分享功能
				Intent intent = new Intent(this, ShareActivity.class);
				Bundle bundle = new Bundle();
				// The share screen receives the same story object under the same "myStory" key
				// that this screen reads.
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.btn_plancustomdetails_plan:
				// 安排计划
				date();
				break;
			// Play passes the application, this activity, the open database manager and the story
			// to ItemOfListDo.update.
			case R.id.btn_plancustomdetails_play:
				// 播放
				new ItemOfListDo().update(app, this, dbManager, storyInformation);
				break;
			default:
				break;
		}
	}
	
	private void date(){
		// The scheduling dialog is built for the current story, with null as its second argument,
		// and shown at once.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this,null,storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();
	}

	/**
	 * 注册广播
	 */
	private void registerBroast(){
		downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
		registerReceiver(downLoadBroadcastRecevier, new IntentFilter(
				"com.fenromex.story.mobile.download.brocast"));
	}
	/**
	 * 广播接收器
	 */
	private class DownLoadBroadcastRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "state" extra gives null, and the constant-first equals below then returns
			// false, so such broadcasts are ignored.
			String state = intent.getStringExtra("state");
			
			// Any UPDATE_LIST broadcast on this action closes the screen, whoever sent it.
			if (DownLoadManager.UPDATE_LIST.equals(state)) {
				finish();
			}
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// This pairs with registerBroast in onCreate and must run exactly once for each
		// registration.
		unregisterReceiver(downLoadBroadcastRecevier);// 动态注册的广播等到不用的时候记得释放

	}

}
