/*
 * Handles clicks from one row of the listened plan list for a single StoryInformation. Play ids go
 * through ItemOfListDo.update. Share opens ShareActivity, and details open AllDetailsActivity
 * tagged with the action listened. Download depends on the product ID: a non-empty one shows a
 * confirmation dialog that leads to PaymentActivity, and otherwise CallService2DownLoad starts the
 * download. The plan button opens a date-time picker. The DBManager opened in the constructor
 * serves the play and download paths.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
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
 * 该类实现单击事件 1:播放单击事件 2:下载单击事件 3:计划播放单击事件 列表式，包含音频，播放，下载，计划
 */
public class PlanListenedButtonClick implements View.OnClickListener {
	private static final String TAG = "ButtonClick";
	private StoryInformation storyInformation;
	private Context context;
	private MyApplication app;
	private DBManager dbManager = null;
	private DownLoadManager downLoadManager = null;
	private MediaPlayerManager mediaPlayerManager = null;

	public PlanListenedButtonClick(StoryInformation storyInformation, Context context, MyApplication app) {
		this.storyInformation = storyInformation;
		this.context = context;
		this.app = app;
		// Opened once here so every click on this row reuses the same database handle.
		dbManager = new DBManager(context, DBHelper.getDBName(context));// 打开数据库
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		// One listener serves every button of the row, distinguished by the clicked view's id.
		switch (v.getId()) {
			// 播放事件
			case R.id.fragment_planlistened_list_btnplay:
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			case R.id.fragment_planlistened_list_play:
				// The play icon does the same update as the play button.
				new ItemOfListDo().update(app, context, dbManager, storyInformation);
				break;
			case R.id.fragment_planlistened_list_share://分享
				intent = new Intent(context, ShareActivity.class);
				bundle = new Bundle();
				// Receivers read the story under the key myStory, so StoryInformation must stay
				// Serializable.
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;
			case R.id.fragment_planlistened_list_content://详细
				intent = new Intent(context, AllDetailsActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				// The action listened travels with the story; the custom list sends customMake
				// under the same key.
				bundle.putSerializable("action","listened");
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;
			// 下载事件
			case R.id.fragment_planlistened_list_download:

				// Purchase is offered only for a non-null, non-empty product ID; null or empty
				// goes to the plain download branch.
				if(!"".equals(storyInformation.getStoryProductID()) && storyInformation.getStoryProductID() != null){

					// The dialog title comes from a string resource, while the message is an
					// inline escaped literal.
					new MyAlertDialog(context,
							context.getString(R.string.my_alert_dialog_prompt),
							"\u786e\u5b9a\u8981\u8d2d\u4e70\u5417\uff1f")
							// 设置确定按钮监听
							.setAlertDialog(
									context.getString(R.string.my_alert_dialog_sure),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(context, PaymentActivity.class);
											// Each value is turned into a String extra by
											// appending an empty string; a null getter result
											// becomes the text null.
											intent.putExtra("product_id", storyInformation.getStoryProductID() + "");
											intent.putExtra("product_random_id", storyInformation.getStoryProductRandomID() + "");
											intent.putExtra("random_id", storyInformation.getStoryRandomID() + "");
											intent.putExtra("story_id", storyInformation.getStoryNid() + "");
											// The story URL goes to PaymentActivity under the key
											// buy.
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

					// A fresh helper per click receives the database plus the story's URL and name
					// to parse and download.
					new CallService2DownLoad(context, dbManager)
							.parseStoryUrlDownload(storyInformation.getStoryUrl(), storyInformation.getStoryName());
				}
				break;
			case R.id.fragment_planlistened_list_plan:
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
		// The picker is tied to this story, with null as its second argument, and appears when
		// dateTimePicKDialog is called.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				context, null, storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();// 弹出对话框
	}
}
