/*
 * Shows the details of one planned story in a window sized relative to the screen, and lets the
 * user go back, share it, reschedule it or play it. onCreate injects the annotated views, opens
 * the database, takes the player manager from the application, fills the views from the
 * StoryInformation passed in the starting intent, wires the buttons and registers a receiver for
 * download broadcasts. The story read in init is shared by the share, plan and play handlers. The
 * receiver closes the screen when a download broadcast reports DownLoadManager.UPDATE_LIST, and
 * onDestroy unregisters it.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Activity_查看计划详情
 */

public class PlanListenedDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.tv_planlisteneddetails_title)
	private TextView storyName;
	@ViewInject(R.id.tv_planlisteneddetails_playertime)
	private TextView storyPlanTime;
	@ViewInject(R.id.tv_planlisteneddetails_duration)
	private TextView storyDuration;
	@ViewInject(R.id.tv_planlisteneddetails_playerscence)
	private TextView storyPlanScence;
	@ViewInject(R.id.tv_planlisteneddetails_tag)
	private TextView storyTag;
	@ViewInject(R.id.tv_planlisteneddetails_type)
	private TextView storyType;
	@ViewInject(R.id.imv_details_pic)
	private ImageView imageView;
	@ViewInject(R.id.rt_planlisteneddetails_intro)
	private TextView storyDetails;

	@ViewInject(R.id.btn_planlisteneddetails_share)
	private Button storyShare;
	@ViewInject(R.id.btn_planlisteneddetails_back)
	private Button storyBack;
	@ViewInject(R.id.btn_planlisteneddetails_plan)
	private Button storyPlan;
	@ViewInject(R.id.btn_planlisteneddetails_play)
	private Button storyPlay;
	@ViewInject(R.id.btn_planlisteneddetails_delete)
	private Button storyDelete;

	private MediaPlayerManager mediaPlayerManager;

	private StoryInformation storyInformation = null;
	private DBManager dbManager = null;
	private MyApplication app;

	private static final String TAG = "planlistenededActivity";

	private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planlistened_details);
		// Injection must come before init and initListener, because every @ViewInject field stays
		// null until it runs.
		x.view().inject(this);

		// 连接数据库
		dbManager = new DBManager(this, DBHelper.getDBName(this));

		app = (MyApplication) getApplication();
		mediaPlayerManager = app.getMediaPlayerManager();

		// dbManager and app are assigned first, so they already exist when any click handler can
		// use them.
		init();
		initListener();
		// 注册广播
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
	 * 初始化页面
	 */
	private void init() {
		// 设置弹出框的大小
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_details_0);
		WindowManager wm = this.getWindowManager();
		// Sizes the card to 90% of the display width and 63% of its height, truncated to whole
		// pixels: a 1080 by 1920 display gives 972 by 1209, with 1209.6 dropped to 1209. The cast
		// of getLayoutParams only holds while rl_details_0 sits inside a RelativeLayout.
		int width = (int) (wm.getDefaultDisplay().getWidth() * 0.9);
		int height = (int) (wm.getDefaultDisplay().getHeight() * 0.63);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout
				.getLayoutParams();
		params.height = height;
		params.width = width;
		relativeLayout.setLayoutParams(params);

		// The starting activity must put a StoryInformation under "myStory". If the extra is
		// absent, the value is null and the first getter below throws a NullPointerException.
		storyInformation = (StoryInformation) getIntent().getSerializableExtra(
				"myStory");

		storyName.setText(storyInformation.getStoryName());
		storyPlanTime.setText(Common.parseTime(storyInformation
				.getStoryPlayTime()));
		// A duration of 0 counts as unknown, so the duration view is removed from the layout
		// instead of showing a zero time. Any other value is cast to int seconds before
		// formatting.
		if (storyInformation.getStoryDurationTime() != 0) {
			storyDuration.setText(Common.formatSecondTime((int) storyInformation
					.getStoryDurationTime()));
		} else {
			storyDuration.setVisibility(View.GONE);
		}
		storyType.setText(storyInformation.getStoryType());
		storyTag.setText(storyInformation.getStoryTage());
		storyDetails.setText(storyInformation.getStoryIntrodution());

		// 判断故事图片本地是否有
		String imageUrl;
		if (storyInformation.getStoryLocalPicture() != null
				&& !"".equals(storyInformation.getStoryLocalPicture())) {
			imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation
					.getStoryLocalPicture());
		} else {
			imageUrl = storyInformation.getStoryPictureUrl();
		}

		ImageLoader.getInstance().displayImage(imageUrl, imageView,
				ImageLoadOptions.getImageLoadOptions());// 显示图片
	}

	@Override
	public void onClick(View v) {
		// Only four ids are handled here; any other clicked view falls through to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_planlisteneddetails_back:
			finish();
			break;
		case R.id.btn_planlisteneddetails_plan:
			date();
			break;
		case R.id.btn_planlisteneddetails_share:
			// Passes the same story object under the same "myStory" key this screen was started
			// with, so ShareActivity can read it the same way.
			Intent intent1 = new Intent(PlanListenedDetailsActivity.this,
					ShareActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putSerializable("myStory", storyInformation);
			intent1.putExtras(bundle1);
			startActivity(intent1);

			break;
		case R.id.btn_planlisteneddetails_play:
			// A fresh ItemOfListDo is built on each press and given the application, this
			// activity, the open database manager and the story.
			ItemOfListDo item_play = new ItemOfListDo();
			item_play.update(app, this, dbManager, storyInformation);
			break;
		default:
			break;
		}
	}

	private void date() {
		// The dialog gets this activity as its context, null for its second argument, and the
		// story being shown.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, null, storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();
	}

	/**
	 * The receiver is kept in a field so onDestroy can unregister the same instance.
	 */
	private void registerBroast() {
		downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
		// 只匹配下载状态的广播
		registerReceiver(downLoadBroadcastRecevier, new IntentFilter(
				"com.fenromex.story.mobile.download.brocast"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with registerBroast in onCreate; a receiver left registered
		// would leak past the activity's life.
		unregisterReceiver(downLoadBroadcastRecevier);
	}

	/**
	 * 接收下载状态广播
	 */
	private class DownLoadBroadcastRecevier extends BroadcastReceiver {

		/**
		 * A broadcast without a "state" extra yields null, which never equals UPDATE_LIST, so the
		 * screen stays open. Every other state is ignored as well.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取下载状态
			String state = intent.getStringExtra("state");

			// 状态为15时关闭页面
			if (DownLoadManager.UPDATE_LIST.equals(state)) {
				finish();
			}

		}
	}
}
