/*
 * Shows the details of one story, which arrives as the serializable "myStory" extra, and adapts
 * two label rows and the delete button to the "action" extra naming the list that opened it.
 * onCreate injects the views with xUtils, opens a DBManager and takes the application's shared
 * MediaPlayerManager. It then lets init fill the common fields before the action branches
 * overwrite some of them. Clicks go through onClick, where delete asks for confirmation, updates
 * the story table and broadcasts so other screens refresh. Plan opens a date-time picker, play
 * hands the story to ItemOfListDo, and share opens ShareActivity.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.fenromex.story.mobile.android.biz.DownLoadUtil;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AllDetailsActivity extends CompatStatusBarActivity implements View.OnClickListener {
	public static final String PLAY_HISTORY_DETAIL_FOR_DELETE = "play_history_detail_for_delete";
	public static final String PLAY_HISTORY_DETAIL_FOR_LIST = "play_history_detail_for_list";

	@ViewInject(R.id.tv_alldetails_title)
	// 标题的TextView
	private TextView storyName;
	@ViewInject(R.id.btn_alldetails_back)
	// 返回按钮
	private ImageView storyBack;
	@ViewInject(R.id.tv_alldetails_downloadedtime)
	// 故事下载时间的TextView
	private TextView storyDownloadedTime;
	@ViewInject(R.id.tv_alldetails_playtime)
	// 播放时间的TextView
	private TextView storyPlayTime;
	@ViewInject(R.id.imv_details_pic)
	// 故事图片
	private ImageView imageView;
	@ViewInject(R.id.tv_alldetails_type)
	// 故事类型的TextView
	private TextView storyType;
	@ViewInject(R.id.tv_alldetails_tag)
	// 故事标签的TextView
	private TextView storyTag;
	@ViewInject(R.id.tv_can_changed_one)
	// 根据不同的页面变化的标签, 这个是1
	private TextView changedOne;
	@ViewInject(R.id.tv_can_changed_two)
	// 根据不同的页面变化的标签, 这个是2
	private TextView changedTwo;

	@ViewInject(R.id.rt_alldetails_intro)
	// 故事详情的TextView
	private TextView storyDetails;

	@ViewInject(R.id.tv_alldetails_duration)
	// 故事总时长的TextView
	private TextView storyDuration;

	@ViewInject(R.id.btn_alldetails_delete)
	// 故事删除按钮
	private Button storyDelete;

	@ViewInject(R.id.btn_alldetails_play)
	// 故事播放按钮
	private Button storyPlay;

	@ViewInject(R.id.btn_alldetails_plan)
	// 故事计划听按钮
	private Button storyPlan;

	@ViewInject(R.id.btn_alldetails_share)
	// 故事分享按钮
	private ImageView storyShare;

	@ViewInject(R.id.tag_detial)
	// 标签的标题
	private TextView tagDetail;

	/**
	 * Set by init from the intent, and the action branches in onCreate and every click handler
	 * read it without a null check.
	 */
	private StoryInformation storyInformation = null;

	private DBManager dbManager = null;

	/**
	 * Stays -1 until onCreate maps the action. The delete click uses it: 4 clears the favorite, 6
	 * resets the play record, 7 removes the story from the play list, and any other value
	 * (including -1, 0, 1, 2, 3 and 5) deletes the downloaded file.
	 */
	private int fragmentType = -1;

	/**
	 * Shared player state from MyApplication. It is consulted only when a story is removed from
	 * the play list, so the current playback can be adjusted first.
	 */
	private MediaPlayerManager mediaPlayerManager;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_details);
		// Injection has to come before init and initListener, because every @ViewInject field
		// stays null until this call fills it.
		x.view().inject(this);
		dbManager = new DBManager(this, DBHelper.getDBName(this));
		app = MyApplication.getInstance();
		mediaPlayerManager = app.getMediaPlayerManager();
		// init must precede the action branches below, since they read storyInformation, which
		// init assigns, and they overwrite the rows init filled.
		init();
		initListener();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
		// On KitKat and later the toolbar takes the accent color and the status bar is made
		// immersive in that color. Older versions hide both the toolbar and the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int color = ContextCompat.getColor(this, R.color.colorAccent);
			toolbar.setBackgroundColor(color);
			AllDetailsActivity.this.setImmersiveStatusBar(false, color);
			toolbar.setVisibility(View.VISIBLE);
			AllDetailsActivity.this.setBarVisiable(View.VISIBLE);
		} else {
			toolbar.setVisibility(View.GONE);
			AllDetailsActivity.this.setBarVisiable(View.GONE);

		}

		Intent intent = getIntent();
		// A missing action extra leaves this null, and the first equals call then throws, so every
		// caller must supply it.
		String detailAction = intent.getStringExtra("action");
		// Both play-history actions only relabel the delete button and keep the rows init filled.
		// They differ only in the fragmentType that the delete click acts on.
		if (detailAction.equals(PLAY_HISTORY_DETAIL_FOR_LIST)) {
			fragmentType = 7;
			storyDelete.setText(R.string.all_details_activity_move);
		} else if (detailAction.equals(PLAY_HISTORY_DETAIL_FOR_DELETE)) {
			fragmentType = 6;
			storyDelete.setText(R.string.all_details_activity_move);
		} else if (detailAction.equals("downLoad")) {
			LogUtil.e("这是下载");
			fragmentType = 0;
			// This early return also skips the "local:" check at the end, so delete and share keep
			// their listeners and stay clickable for local stories opened from the download list.
			return;
		} else if (detailAction.equals("waitListen")) {
			LogUtil.e("这是待听");
			fragmentType = 1;

			changedOne.setText("计划时间:");
			changedTwo.setText("计划场景:");

			// Replaces the download time that init wrote into this row with the plan time, under
			// the new label.
			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryPlanTime()));

			LogUtil.e("计划场景" + storyInformation.getStoryPlanScenarios());
			// A null scenario fails the second test and an empty one fails the first, so only a
			// non-empty scenario replaces the play time init wrote.
			if (!"".equals(storyInformation.getStoryPlanScenarios()) && storyInformation.getStoryPlanScenarios() != null) {
				storyPlayTime.setText(storyInformation.getStoryPlanScenarios());
			}
		} else if (detailAction.equals("custom")) {
			LogUtil.e("这是推荐");
			fragmentType = 2;
			changedOne.setText("推荐时间:");
			changedTwo.setText("推荐理由:");

			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryRecommendedTime()));
			LogUtil.e("推荐时间:" + storyInformation.getStoryRecommendedTime());
			LogUtil.e("推荐时间:" + Common.parseTime(storyInformation.getStoryRecommendedTime()));
			storyPlayTime.setText(storyInformation.getStoryRecommendedReason());
		} else if (detailAction.equals("listened")) {
			LogUtil.e("这是已听");
			fragmentType = 3;

			changedOne.setText("播放时间:");
			changedTwo.setText("播放场景:");

			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));

			// The scenario row shows the plan scenario field, and deleting is turned off for
			// listened stories.
			storyPlayTime.setText(storyInformation.getStoryPlanScenarios());

			storyDelete.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
			storyDelete.setEnabled(false);

		} else if (detailAction.equals("favorite")) {
			LogUtil.e("这是收藏");
			fragmentType = 4;
			changedOne.setText("收藏时间:");
			changedTwo.setText("下载时间:");
			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryFavoriteTime()));
			storyPlayTime.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
		} else if (detailAction.equals("customMake")) {
			LogUtil.e("这是定制");
			fragmentType = 5;
			changedOne.setText("推荐时间:");
			changedTwo.setText("下载时间:");
			// The first row takes the favorite time and the second the download time, as in the
			// favorite branch. The tag row is relabelled and shows the recommended reason with
			// each "|" turned into a space, so "a|b" becomes "a b".
			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryFavoriteTime()));
			storyPlayTime.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
			tagDetail.setText("推荐理由");
			String recommendStr = storyInformation.getStoryRecommendedReason().replace("|", " ");
			storyTag.setText(recommendStr);

		}

		// Runs after initListener, which matters because setOnClickListener makes a view clickable
		// again. Disabling here sticks: a story whose URL contains "local:" gets a greyed,
		// unclickable delete button. Share is also disabled when the story was added FROM_CREATE
		// with nid 0 and no random id.
		if (storyInformation != null) {
			if (storyInformation.getStoryUrl().contains("local:")) {
				LogUtil.e("state:" + storyInformation.getStoryState());
				LogUtil.e("id:" + storyInformation.getStoryNid());
				LogUtil.e("id:" + storyInformation.getStoryRandomID());
				if (storyInformation.getStoryAddedReason().equals("FROM_CREATE") && storyInformation.getStoryNid() == 0
						&& TextUtils.isEmpty(storyInformation.getStoryRandomID())) {
					storyShare.setClickable(false);
				}
				storyDelete.setClickable(false);
				storyDelete.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
			}
		}
	}

	private void initListener() {
		storyDelete.setOnClickListener(this);
		storyShare.setOnClickListener(this);
		storyBack.setOnClickListener(this);
		storyPlan.setOnClickListener(this);
		storyPlay.setOnClickListener(this);
	}

	private void init() {
		// If the extra is missing this is null, and the next line throws.
		storyInformation = (StoryInformation) getIntent().getSerializableExtra("myStory");
		storyName.setText(storyInformation.getStoryName());

		if (storyInformation.getStoryDownloadTime() != 0) {
			storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
		} else {
			storyDownloadedTime.setText("未下载");
		}

		// A played time above 98 shows the play time and anything up to 98 shows "未播放". For
		// example, 99 prints the time while 98 or 0 does not.
		if (storyInformation.getStoryPlayedTime() > 98) {
			storyPlayTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
		} else {
			storyPlayTime.setText("未播放");
		}

		String imageUrl = "";
		if (storyInformation.getStoryLocalPicture() != null && !("").equals(storyInformation.getStoryLocalPicture())) {
			imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
		} else {
			imageUrl = storyInformation.getStoryPictureUrl();
		}

		ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getImageLoadOptions());
		storyType.setText(storyInformation.getStoryType());
		storyTag.setText(storyInformation.getStoryTage());
		storyDetails.setText(storyInformation.getStoryIntrodution());
		// A zero duration hides the row instead of printing zero. The long is cast to int before
		// formatting.
		if (storyInformation.getStoryDurationTime() != 0) {
			storyDuration.setText(Common.formatDetailTime((int) storyInformation.getStoryDurationTime()));
		} else {
			storyDuration.setVisibility(View.GONE);
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alldetails_back:
			finish();
			break;
		case R.id.btn_alldetails_delete:
			// Favorite: on confirmation, state becomes "DEL" and time 0, written to the row
			// matched by story_url, and the activity closes. The list-refresh broadcast is sent
			// before the database update.
			if (4 == fragmentType) {
				MyAlertDialog deleteDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
						R.string.all_details_activity_delete_favorite);
				deleteDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								LogUtil.e("--------delete");

								MyApplication.getContext()
										.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
								storyInformation.setStoryFavoriteTime(0L);
								storyInformation.setStoryFavoriteState("DEL");
								ContentValues cv = new ContentValues();
								cv.put("story_favorite_state", storyInformation.getStoryFavoriteState());
								cv.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
								dbManager.update(DBHelper.DB_STORY_TABLE, cv, "story_url = ?",
										new String[] { "" + storyInformation.getStoryUrl() });
								dialog.dismiss();
								finish();
							}
						}, getString(R.string.btn_give_up), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();

			} else if (6 == fragmentType) {
				// Play history: confirmation writes 0 into story_played_time for the row matched
				// by story_url. Since init shows a play time only above 98, the story then reads
				// as not played, and a lock broadcast with flag "2" is sent.
				MyAlertDialog deleteDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
						getString(R.string.all_details_activity_delete_play_the_record));
				deleteDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								ContentValues cv = new ContentValues();
								cv.put("story_played_time", 0);
								dbManager.update(DBHelper.DB_STORY_TABLE, cv, "story_url = ?",
										new String[] { "" + storyInformation.getStoryUrl() });
								MyApplication.getContext().sendBroadcast(
										new Intent("com.fenromex.story.mobile.brocast.lock").putExtra("flag", "2"));
								dialog.dismiss();
								finish();
							}
						}, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else if (7 == fragmentType) {
				
				// Play list removal: playback is adjusted first, then the row's list name is
				// cleared and a STATE_DELETEINDEXLIST broadcast carries the story.
				MyAlertDialog deleteDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
						getString(R.string.all_details_activity_move_data_from_list));
				deleteDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								//如果当前有正在播放的故事
								if(null != mediaPlayerManager && null!= mediaPlayerManager.getStoryInformation()) {
									List<Object> storyInformationsList = mediaPlayerManager.getStoryInformations();
									int num = storyInformationsList.size();
									if(num == 1) {
										//当前播放的列表只有一个元素
										if(mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
											mediaPlayerManager.pauseOrPlayer();
											sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_RESET));
										}
									}else {
										//当前播放的列表不是只有一个元素
										if(mediaPlayerManager.getStoryInformation().getStoryUrl().equals(storyInformation.getStoryUrl())) {
											//正在播放的数据正好是要删除的
											LogUtil.e("删除的正在播放的");
											mediaPlayerManager.setStoryInformations();
											mediaPlayerManager.nextPlayer();
										}else {
											//删除的不是正在播放中的
											LogUtil.e("删除的不是正在播放的");
											mediaPlayerManager.setStoryInformations();
										}
									}
								}
								
								// Unlike the other branches, this update matches the row by
								// DBHelper.ID with the story's SQL id, not by story_url.
								storyInformation.setStoryPlayerList("");
								ContentValues cv = new ContentValues();
								cv.put("story_list_name", storyInformation.getStoryPlayerList());
								dbManager.update(DBHelper.DB_STORY_TABLE, cv, DBHelper.ID + "=?",
										new String[] { "" + storyInformation.getStorySQLId() });
								sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_DELETEINDEXLIST).putExtra(
										"fileInfo", storyInformation));
								// Called again once the row's list name has been cleared. This
								// call has no null guard, unlike the check above.
								mediaPlayerManager.setStoryInformations();
								dialog.dismiss();
								finish();
							}
						}, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				// Every other fragmentType deletes the downloaded file.
				MyAlertDialog deleteDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn),
						getString(R.string.all_details_activity_delete_file));
				deleteDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								LogUtil.e("--------delete");

								// The database row is reset first. After that, the file in the
								// download directory named by DownLoadUtil from the story's
								// recording URL is deleted.
								storyInformation.setStoryDownloadState("DOWNLOAD_DELETE");
								storyInformation.setStoryDownloadTime(0L);
								storyInformation.setStoryDownloadedSize(0L);
								ContentValues cv = new ContentValues();
								cv.put("story_downloaded_state", storyInformation.getStoryDownloadState());
								cv.put("story_downloaded_time", storyInformation.getStoryDownloadedTime());
								cv.put("story_downloaded_size", storyInformation.getStoryDownloadedSize());
								dbManager.update(DBHelper.DB_STORY_TABLE, cv, "story_url = ?",
										new String[] { "" + storyInformation.getStoryUrl() });
								File f = new File(DownloadService.getDownloadPath());
								File[] f1 = f.listFiles();
								// listFiles returns null when the download path is missing or is
								// not a directory. Both that and an empty folder take the else
								// branch, which still broadcasts STATE_DELETE and UPDATE_LIST and
								// closes without calling dismiss.
								if (f1 != null && f1.length != 0) {
									// Names in one directory are unique, so at most one file can
									// match. STATE_DELETE is broadcast only when it was found and
									// deleted, while UPDATE_LIST is sent either way.
									boolean deleteOne = false;
									for (int i = 0; i < f1.length; i++) {
										if (f1[i].isFile() && storyInformation.getStoryRecordingUrl() != null
												&& f1[i].getName().equals(new DownLoadUtil().getName(storyInformation.getStoryRecordingUrl()))) {
											f1[i].delete();
											deleteOne = true;
										}
									}

									if (deleteOne) {
										sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_DELETE)
												.putExtra("fileInfo", storyInformation));
									}

									MyApplication.getContext()
											.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));

									dialog.dismiss();
									finish();
								} else {
									sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_DELETE).putExtra(
											"fileInfo", storyInformation));
									sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
									finish();

								}
							}
						}, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
			break;
		case R.id.btn_alldetails_plan:
			date();
			break;
		case R.id.btn_alldetails_play:
			// Hands the app, this activity, the open DBManager and the story to ItemOfListDo, and
			// this screen stays open.
			new ItemOfListDo().update(app, this, dbManager, storyInformation);
			break;
		case R.id.btn_alldetails_share:
			// The story goes under the same "myStory" key that init reads.
			Intent intent = new Intent(this, ShareActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putSerializable("myStory", storyInformation);
			intent.putExtras(bundle1);
			startActivity(intent);
			break;
		}
	}

	private void date() {

		// The picker receives this activity and the story, with null as the second argument.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, null, storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();

	}

	
}
