/*
 * Handles clicks from one row of the plan-listen list, bound to a single StoryInformation. The two
 * play ids go through ItemOfListDo.update. Share and details open activities with the story as a
 * serializable extra. The download button either asks the user to buy through PaymentActivity,
 * when the story has a product ID, or starts a download through CallService2DownLoad. The plan
 * button opens a date-time picker for the story. The DBManager opened in the constructor is shared
 * by the play and download paths.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.PlanListenDetailsActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

/**
 * 该类实现单击事件 1:播放单击事件 2:下载单击事件 3:计划播放单击事件
 * 列表式，包含音频，播放，下载，计划
 */
public class PlanButtonClick implements View.OnClickListener {
	private StoryInformation storyInformation;
	private Context context;
	private MyApplication app;
	private DBManager dbManager = null;
	private MediaPlayerManager mediaPlayerManager = null;
	private DownLoadManager downLoadManager = null;

	public PlanButtonClick(StoryInformation storyInformation, Context context, MyApplication app) {
		this.storyInformation = storyInformation;
		this.context = context;
		this.app = app;
		// The database is opened once per listener so that both play cases and the download branch
		// can reuse it.
		dbManager = new DBManager(context, DBHelper.getDBName(context));//数据库

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		// Dispatching on the clicked view id lets one instance be set as the listener on every
		// button of the row.
		switch (v.getId()) {
			// 播放事件
			case R.id.fragment_planlisten_list_btnplay://播放按钮
				// The play button and the play icon do the same thing: ItemOfListDo.update
				// receives the app, context, open database and this row's story.
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			case R.id.fragment_planlisten_list_play://播放的图标
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			case R.id.fragment_planlisten_list_share://分享
				intent = new Intent(context, ShareActivity.class);
				bundle = new Bundle();
				// The target activity must read the story back under the key myStory, which
				// requires StoryInformation to be Serializable.
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;
			case R.id.fragment_planlisten_list_content://详细
				intent = new Intent(context, PlanListenDetailsActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;

			// 下载事件
			case R.id.fragment_planlisten_list_download:

				// True only when the product ID is non-null and non-empty; that story is sent to
				// purchase instead of download. A null ID fails the second test and an empty ID
				// fails the first, so both fall to the download branch.
				if(!"".equals(storyInformation.getStoryProductID()) && storyInformation.getStoryProductID() != null){
					new MyAlertDialog(context,
							context.getString(R.string.my_alert_dialog_prompt),
							context.getString(R.string.search_details_activity_payment))
							// 设置确定按钮监听
							.setAlertDialog(
									context.getString(R.string.my_alert_dialog_sure),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(context, PaymentActivity.class);
											// Appending an empty string makes each extra a String;
											// a null value would arrive as the text null.
											intent.putExtra("product_id", storyInformation.getStoryProductID() + "");
											intent.putExtra("product_random_id", storyInformation.getStoryProductRandomID() + "");
											intent.putExtra("random_id", storyInformation.getStoryRandomID() + "");
											intent.putExtra("story_id", storyInformation.getStoryNid() + "");
											// The story URL is passed to PaymentActivity under the
											// key buy, next to the product and story ids.
											intent.putExtra("buy", storyInformation.getStoryUrl());
											context.startActivity(intent);
										}
									},
									// 设置取消按钮监听
									context.getString(R.string.btn_cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();

				}else {
					LogUtil.e(storyInformation.getStoryName());
					LogUtil.e(storyInformation.getStoryUrl());
					// The constructor already sets dbManager, so this reopen only runs if the
					// field is null.
					if (dbManager == null) {
						dbManager = new DBManager(context,
								DBHelper.getDBName(context));// 打开数据库
					}

					// A new helper is created on each click and given the open database, the story
					// URL and the story name to start the download.
					new CallService2DownLoad(context, dbManager)
							.parseStoryUrlDownload(storyInformation.getStoryUrl(), storyInformation.getStoryName());
				}
				break;

			case R.id.fragment_planlisten_list_plan:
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

		// The picker is built with null as its second argument and this row's story; nothing shows
		// until dateTimePicKDialog is called.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				context, null, storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();// 弹出对话框
	}

}
