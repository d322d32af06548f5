/*
 * Handles clicks from one row of the custom plan list for a single StoryInformation. Play ids go
 * through ItemOfListDo.update. Share opens ShareActivity, and details open AllDetailsActivity
 * tagged with the action customMake. Download has no purchase check: it queues the story on the
 * application's DownLoadManager, saves the click time to the story's database row and shows a
 * toast. The plan button opens a date-time picker.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

/**
 * 该类实现单击事件 1:播放单击事件 2:下载单击事件 3:计划播放单击事件 列表式，包含音频，播放，下载，计划
 */
public class PlanCustomButtonClick implements View.OnClickListener {
	private static final String TAG = "ButtonClick";
	private StoryInformation storyInformation;
	private Context context;
	private MyApplication app;
	private DBManager dbManager = null;
	private MediaPlayerManager mediaPlayerManager = null;
	private DownLoadManager downLoadManager = null;

	public PlanCustomButtonClick(StoryInformation storyInformation, Context context, MyApplication app) {
		this.storyInformation = storyInformation;
		this.context = context;
		this.app = app;
		// Opened here because play and download both need it, and the download case uses it
		// without a null check.
		dbManager = new DBManager(context, DBHelper.getDBName(context));// 打开数据库
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
			// 播放事件
			case R.id.fragment_plancustom_list_btnplay:
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			// The play icon repeats the play button's action.
			case R.id.fragment_plancustom_list_play:
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			case R.id.fragment_plancustom_list_share://分享
				intent = new Intent(context, ShareActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;
			case R.id.fragment_plancustom_list_content://详细
				intent = new Intent(context, AllDetailsActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				// The action value customMake goes with the story; the listened list sends
				// listened under the same key.
				bundle.putSerializable("action","customMake");
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;

			// 下载事件
			case R.id.fragment_plancustom_list_download:
				// Every download click queues the story on the application-wide manager, whatever
				// its product ID.
				downLoadManager = app.getDownLoadManager();
				downLoadManager.start(storyInformation);
				// 设置下载时间，时间戳形式存放
				long downloadTime = System.currentTimeMillis();
				// The time is set on the object before the database write, so the in-memory story
				// and its row hold the same epoch-millisecond value.
				storyInformation.setStoryDownloadTime(downloadTime);
				ContentValues values = new ContentValues();
				values.put("story_download_time",
						Long.valueOf(storyInformation.getStoryDownloadTime()));
				// Only the row whose DBHelper.ID equals the story's SQL id, passed as a string
				// bind argument, is updated; if no row matches, nothing changes.
				dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?",
						new String[] { storyInformation.getStorySQLId() + "" });
				// 弹出toast提示
				CustomToast.showToast(context,
						("\u300a" + storyInformation.getStoryName() + "\u300b"
								+ "\u5df2\u6dfb\u52a0"));
				break;

			case R.id.fragment_plancustom_list_plan:
				// 弹出日期和时间选择器
				date();
				break;

			default:
				break;
		}
	}

	/**
	 * description 日期和时间选择器
	 */
	private void date() {
		// The picker gets null as its second argument and this story; calling dateTimePicKDialog
		// displays it.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				context, null, storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();// 弹出对话框
	}
}
