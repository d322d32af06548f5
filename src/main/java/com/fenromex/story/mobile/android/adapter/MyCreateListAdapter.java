/*
 * Binds each user-created story into a list row and wires the row's buttons to the rest of the
 * app. getView fills the title, times, type label, tags and picture, then decides by play type
 * which of the details and play buttons get click handlers. The details and plan buttons share one
 * path: look up a story-table row keyed by the local id, insert it after compositing the recording
 * or refresh it when the recording is newer, then play it or hand it to DateTimePickDialogUtil.
 * Deleting removes rows from two tables and reports to the handler, and setSelectItem picks the
 * row that getView draws expanded.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.ChangePAUPointAcitvity;
import com.fenromex.story.mobile.android.activity.DetailsActivity;
import com.fenromex.story.mobile.android.activity.RecordActivity;
import com.fenromex.story.mobile.android.activity.RepeatRecordActivity;
import com.fenromex.story.mobile.android.activity.SingleRecordActivity;
import com.fenromex.story.mobile.android.activity.StoryFollowRecordActivity;
import com.fenromex.story.mobile.android.activity.TextReadActivity;
import com.fenromex.story.mobile.android.activity.WriteStoryActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**自建故事列表的适配器,包括重新录制,添加计划,重新编辑文本
 * @see {@link BaseAdapter}
 * */
public class MyCreateListAdapter extends BaseAdapter{
	/**
	 * Rows as given by the caller, not copied, so later changes by the caller are seen by getCount
	 * and getItem; getView casts every element to UserOwnStory.
	 */
	private ArrayList<Object> arrayList;
	private Context context;
	/**
	 * Receives what=1 with flag as obj after a confirmed delete, and what=2 after a cancelled one.
	 */
	private Handler handler;
	/**
	 * Reassigned on every getView call to the holder of the row being bound; the click listeners
	 * read their row's story through final locals, not through this field.
	 */
	private ViewHolder viewHolder = null;
	/** true 选择的  flase没有选择的*/
	boolean[] istrue = null;
	/**
	 * Index of the selected row, or -1 for none; while it is -1 getView leaves row backgrounds and
	 * the second part's visibility as they are.
	 */
	private int setSelectItem = -1;
	/** Whether the selected row is drawn expanded; selecting the same row again flips it. */
	private boolean expanded;

	/**
	 * Passed back unchanged as message.obj of the what=1 message sent after a delete.
	 */
	private int flag = 0;
	
	/**
	 * Stores all four arguments as given; nothing is drawn until the list view asks getView.
	 */
	public MyCreateListAdapter(Context context, ArrayList<Object> objects, Handler handler, int flag){
		this.arrayList = objects;
		this.context = context;
		this.handler = handler;
		this.flag = flag;
	}
	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is built only when a row is inflated and kept as the view's tag, so the
		// findViewById lookups run once per inflated row.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fragment_create_list_item, null);
			viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.fragment_create_list_btn);
			viewHolder.titleTV = (TextView) convertView.findViewById(R.id.fragment_create_list_storyName);

			viewHolder.btnDelete = (Button) convertView.findViewById(R.id.fragment_create_list_delete);
			viewHolder.btnPlan = (Button) convertView.findViewById(R.id.fragment_create_list_plan);
			viewHolder.btnplay = (Button) convertView.findViewById(R.id.fragment_create_list_play);
			// Captures the layout's label once per inflated row, so a recycled row can be reset
			// from the play label back to this text further down.
			viewHolder.playText = viewHolder.btnplay.getText();
			viewHolder.btnChange = (Button) convertView.findViewById(R.id.fragment_create_list_change);
			viewHolder.btnDetails = (Button) convertView.findViewById(R.id.fragment_create_list_details);

			viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_title);
			viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.rl_title_2);
			viewHolder.createTimeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_createtime);
			viewHolder.publishTimeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_publishtime);
			viewHolder.createTimeTVName = (TextView) convertView.findViewById(R.id.fragment_create_list_createtime_name);
			viewHolder.publishTimeTVName= (TextView) convertView.findViewById(R.id.fragment_create_list_publishtime_name);

			viewHolder.threeName = (TextView) convertView.findViewById(R.id.fragment_create_list_storyIntr_name);

			viewHolder.tagTV = (TextView) convertView.findViewById(R.id.fragment_create_list_tag);
			viewHolder.typeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_storyIntr);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.fragment_create_list_image);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every element is cast here; an element of another class throws ClassCastException.
		final UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(position);
		
		/** 标题*/
		viewHolder.titleTV.setText(userOwnStory.getStoryName());
		/** 创建时间*/
		LogUtil.e(Common.parseTime(userOwnStory.getChangeTime()));
		// A zero change time clears the text.
		if (userOwnStory.getChangeTime() != 0) {
			viewHolder.createTimeTV.setText(Common.parseTime(userOwnStory
					.getChangeTime()));
		} else {
			viewHolder.createTimeTV.setText("");
		}

		/** 发布时间状态 */
		LogUtil.e(Common.parseTime(userOwnStory.getChangeTime()));
		// A nonzero publish time shows the stored state string, or the pending-review label when
		// the state is null or empty; a zero publish time shows the unpublished label.
		if (userOwnStory.getPublishTime()!=0) {
			if (userOwnStory.getState() != null
					&& !userOwnStory.getState().equals("")) {
				viewHolder.publishTimeTV.setText(userOwnStory.getState());
			} else {
				 viewHolder.publishTimeTV.setText("发布待审核");
			}
		} else {
			 viewHolder.publishTimeTV.setText("未发布");
		}

		/** 三种状态的按钮默认都可点击 可以播放 可以添加计划 可以详情*/
		boolean[] canClickAble = {true, true, true};

		/**
		 * 0 按钮添加
		 * 1 播放
		 * 2 计划操作
		 */

		/** 播放类型 例如 "MYTX",简单文本*/
		final String storyType = userOwnStory.getServerType();
		LogUtil.e(storyType);
		String typeStr = "";

		/** 自建故事的播放类型->简单文本*/
		if(storyType.equals("MYTX")){
			typeStr = "简单文本";
			canClickAble[0] = false;
			viewHolder.btnDetails.setClickable(false);
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.black));
		}else if (storyType.equals("MYSR")){

			/** 自建故事的播放类型->简单录音*/
			typeStr = "简单录音";
			canClickAble[1] = false;
			viewHolder.btnplay.setClickable(false);
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.black));
		}else if (storyType.equals("MYTR")){

			/** 自建故事的播放类型->文本录音*/
			typeStr = "文本录音";
			canClickAble[1] = false;
			viewHolder.btnplay.setClickable(false);
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.black));
		}else if ("MYGT".equals(storyType)){

			/** 跟读故事的播放类型->导读文本*/
			typeStr = "导读文本";
			canClickAble[0] = false;
			viewHolder.btnDetails.setClickable(false);
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.black));
		}else if ("MYGR".equals(storyType)){
			/** 跟读故事的播放类型->导读录音*/
			typeStr = "导读录音";
			canClickAble[1] = false;
			viewHolder.btnplay.setClickable(false);
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.black));
		}else if ("MYFR".equals(storyType)){

			/** 跟读故事的播放类型->跟读录音*/
			typeStr = "跟读录音";
			canClickAble[1] = false;
			viewHolder.btnplay.setClickable(false);
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.black));
		}else if (storyType.equals("MYSE")){

			/** 同步故事的播放类型->故事分句*/
			typeStr = "故事分句";
			canClickAble[0] = false;
			viewHolder.btnDetails.setClickable(false);
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.black));
		}else {
			// An unknown type keeps both entries true and paints both buttons black; typeStr stays
			// empty.
			LogUtil.e("换成黑色");
			viewHolder.btnplay.setTextColor(context.getResources().getColor(R.color.black));
			viewHolder.btnDetails.setTextColor(context.getResources().getColor(R.color.black));
		}

		viewHolder.typeTV.setText(typeStr);

		LogUtil.e("file name:" + userOwnStory.getFileName());
		LogUtil.e("name:" + userOwnStory.getStoryName());
		LogUtil.e("create time :" + userOwnStory.getChangeTime());
		LogUtil.e("change time :" + userOwnStory.getChangeTime());
		LogUtil.e("tag:" + userOwnStory.getTag());
		LogUtil.e("type:" + userOwnStory.getType());

		/** 标签*/

		if (!"".equals(userOwnStory.getTag()) && userOwnStory.getTag() != null){

			/** 故事标签*/
			String tempStr = userOwnStory.getTag();
			StringBuffer stringBuffer = new StringBuffer();
			while (tempStr.indexOf(":") != -1){
				String tagName = new String();
				tagName = tempStr.substring(tempStr.substring(0, tempStr.indexOf(":")).indexOf("|") + 1, tempStr.indexOf(":"));
				stringBuffer.append(tagName + " ");
				tempStr = tempStr.substring(tempStr.indexOf(":") + 1,
						tempStr.length());
			}
			viewHolder.tagTV.setText(stringBuffer.toString());
			stringBuffer.setLength(0);
		} else{
			viewHolder.tagTV.setText("未指定");
		}

		/** 删除按钮*/
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 对话框*/
				dialog(userOwnStory, position);
			}
		});

		/** 添加按钮*/
		if (canClickAble[0]){
			viewHolder.btnDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					/** 简单文本不可播放 MYTX*/
					if (storyType.equals("MYTX") || storyType.equals("MYGT")
							|| storyType.equals("MYSE")) {
						CustomToast.showToast(context,
								R.string.create_type_2_play_error);
						return;
					}
					// A missing or empty recording path, or a path whose file is gone, stops with
					// a toast before the database is opened.
					if (userOwnStory.getRecording() == null
							|| userOwnStory.getRecording().equals("")) {
						CustomToast.showToast(context,
								R.string.repeat_record_activity_no_record);
						return;
					}
					File file = new File(userOwnStory.getRecording());
					if (!file.exists()) {
						CustomToast.showToast(context,
								R.string.can_not_find_record_file);
						return;
					}
					DBManager dbManager = new DBManager(context, DBHelper
							.getDBName(context));
					// Own stories are linked to story-table rows by a story_url of "local:" plus
					// the own story's id, e.g. id 42 gives "local:42"; the plan button and the
					// delete dialog use the same key.
					String key = "local:" + userOwnStory.getId();
					@SuppressWarnings("unchecked")
					ArrayList<Object> tempArray = (ArrayList<Object>) dbManager
							.query(DBHelper.DB_STORY_TABLE, null,
									"story_url = ?", new String[] { key }, null,
									null, null);
					LogUtil.e(tempArray.size() + "");
					// With no row yet, the story is added only after the user confirms and is then
					// played; with a row, it is refreshed if needed and played with no prompt.
					if (tempArray == null || tempArray.size() == 0) {

						/** 可以播放 没有添加计划 */
						new MyAlertDialog(context,
								R.string.my_alert_dialog_prompt,
								R.string.create_finish_to_play)
								.setAlertDialog(
										context.getString(R.string.btn_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												/** nothing */
											}
										},
										context.getString(R.string.my_alert_dialog_sure),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												/** 先插入数据库再播放*/
												StoryInformation sInformation = new StoryInformation();
												sInformation.setStoryUrl(key);
												sInformation
														.setStoryIntrodution(userOwnStory
																.getIntro());
												// Only the MYGR type stores the source story's nid
												// and random id, both as strings.
												if (storyType.equals("MYGR")) {
													sInformation
															.setSourceStoryNid(""
																	+ userOwnStory
																	.getStorySourceID());
													sInformation
															.setSourceStoryRandomId(""
																	+ userOwnStory
																	.getStorySourceRandomID());
												}
												sInformation
														.setStoryName(userOwnStory
																.getStoryName());
												sInformation
														.setStoryState("FROM_CREATE");
												sInformation
														.setStoryAddedReason("FROM_CREATE");
												sInformation
														.setStoryNid(userOwnStory
																.getNid());
												sInformation
														.setStoryRandomID(userOwnStory
																.getRandomID());
												sInformation
														.setStoryDownloadState("DOWNLOAD_DOWNLADED");
										/** 标签*/
												String temp = userOwnStory
														.getTag();
												if (temp != null
														&& !temp.equals("")) {
													StringBuffer stringBuffer = new StringBuffer();
													while (temp.indexOf(":") != -1) {
														LogUtil.e(temp.substring(
																temp.substring(0, temp.indexOf(":")).indexOf("|") + 1,
																temp.indexOf(":")));
														stringBuffer
																.append(temp.substring(
																		temp.substring(0, temp.indexOf(":")).indexOf("|") + 1,
																		temp.indexOf(":")));
														stringBuffer.append(" ");
														temp = temp
																.substring(temp
																		.indexOf(":") + 1,
																		temp.length());
													}
													LogUtil.e(stringBuffer.toString());
													sInformation
															.setStoryTage(stringBuffer
																	.toString());
												}
										/** 类型*/
												String typeString = userOwnStory
														.getType();
												if (typeString != null
														&& !typeString.equals("")) {
													StringBuffer stringBuffer = new StringBuffer();
													while (typeString.indexOf(":") != -1) {
														LogUtil.e(typeString.substring(
																typeString.indexOf("|") + 1,
																typeString.indexOf(":")));
														stringBuffer
																.append(typeString.substring(
																		typeString.indexOf("|") + 1,
																		typeString.indexOf(":")));
														stringBuffer.append(" ");
														typeString = typeString
																.substring(
																		typeString.indexOf(":") + 1,
																		typeString.length());
													}
													LogUtil.e(stringBuffer.toString());
													sInformation
															.setStoryType(stringBuffer
																	.toString());
												}
												sInformation
														.setStoryLocalPicture(userOwnStory
																.getPicture());
												String recordingUrl = "";
												try {
													PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(
															context);
													// The recording is composited into a new file and
													// that path is stored. If an IOException occurs,
													// nothing is inserted or played.
													recordingUrl = publishMyOwnStory
															.parseFileAndCompositeFile(
																	userOwnStory
																			.getRecording());
												} catch (IOException e) {
													e.printStackTrace();
													CustomToast.showToast(context,
															R.string.can_not_find_record_file);
													return;
												}
												LogUtil.e(recordingUrl);
												sInformation
														.setStoryLocalRecording(recordingUrl);
												// The row is read back by its key after the insert
												// and the first match is played, so this step
												// expects the insert to have produced a row.
												dbManager
														.insertStoryInformation(
																DBHelper.DB_STORY_TABLE,
																sInformation);
												@SuppressWarnings("unchecked")
												ArrayList<StoryInformation> storys = (ArrayList<StoryInformation>) dbManager
														.query(DBHelper.DB_STORY_TABLE,
																null,
																"story_url = ? ",
																new String[] { key },
																null, null, null);
												StoryInformation storyInformation = storys
														.get(0);
										/** 播放*/
												playStory(storyInformation);
											}
										}).create().show();
					} else {

										// An existing row is reused; only the age of its
										// composited recording is checked against the user's
										// recording file.
										StoryInformation information = (StoryInformation) tempArray
												.get(0);

										LogUtil.e("数据库有local:" + information.getStoryLocalRecording());
										File file1 = new File(information
												.getStoryLocalRecording());
										// The stored copy is rebuilt when it is missing or older
										// than the recording: a stored time of 1000 against a
										// recording time of 2000 triggers updateStoryDB, while
										// equal times do not.
										if (file1.exists()) {
											long time = file1.lastModified();
											if (time < file.lastModified()) {
												updateStoryDB(information,
														userOwnStory, dbManager);
											}
										} else {
											updateStoryDB(information,
													userOwnStory, dbManager);
										}
										// The row is read again so that any update is what gets
										// played; if this query returns nothing, the row found
										// earlier is used.
										@SuppressWarnings("unchecked")
										ArrayList<StoryInformation> storys = (ArrayList<StoryInformation>) dbManager
												.query(DBHelper.DB_STORY_TABLE, null,
														"story_url = ?", new String[] { key },
														null, null, null);
										if (storys != null && storys.size() > 0) {
											information = storys.get(0);
										}
                    /** 播放*/
										playStory(information);
									}
				}
			});
		}

		// Reached only after setSelectItem has been given an index, which also allocates istrue.
		// The selected index is set true on every call and no other entry is ever set, so the loop
		// acts on that index alone; clearing it when the selected row is drawn does not carry
		// over, since it is set again here. The length check stops the loop once the list has
		// grown past istrue's size.
		if (setSelectItem != -1) {
			istrue[setSelectItem] = true;
			for (int i = 0; i < arrayList.size(); i++) {
				if (i >= istrue.length) {
					break;
				}
				if (istrue[i]) {
					// The selected row is drawn from the stored expanded flag: collapsed, or its
					// second row expanded with the select colour. Every other row is drawn white
					// with its second row hidden.
					if (setSelectItem == position) {
						if (!expanded) {
							viewHolder.relativeLayout
									.setBackgroundColor(Color
											.parseColor("#ffffff"));
							viewHolder.relativeLayout2
									.setVisibility(View.GONE);
							istrue[i] = false;
						} else {
							int color = context.getResources().getColor(
									R.color.list_adapter_select);
							viewHolder.relativeLayout
									.setBackgroundColor(color);
							viewHolder.relativeLayout2
									.setBackgroundColor(color);
							viewHolder.relativeLayout2
									.setVisibility(View.VISIBLE);
							istrue[i] = false;
						}
					} else {
						viewHolder.relativeLayout.setBackgroundColor(Color
								.parseColor("#ffffff"));
						viewHolder.relativeLayout2
								.setVisibility(View.GONE);
					}
				}
			}

		}
		
		// The image button opens DetailsActivity with the whole story as a serializable extra
		// under "myStory".
		viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/** 跳转详细页面*/
				Intent intent = new Intent(context,DetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		// Restores the layout label first, then swaps in the play label when the recording ends in
		// .mp3 or .mp4; the play handler branches on this text.
		viewHolder.btnplay.setText(viewHolder.playText);
		/** 可以播放的*/
		if (userOwnStory.getRecording() != null) {
			String pathString = userOwnStory.getRecording();
			// The suffix starts at the last '.', so "/a/tale.mp3" gives ".mp3"; a path whose only
			// '.' is in a folder name, such as "/a.b/tale", gives ".b/tale" and keeps the layout
			// label.
			if (pathString.length() > 0 && pathString.contains(".")) {
				String tailStr = pathString.substring(pathString
						.lastIndexOf("."), pathString.length());
				if (!"".equals(pathString)
						&& (tailStr.equals(".mp3") || tailStr.equals(".mp4"))) {

					/**就可以播放*/
					viewHolder.btnplay.setText("播放");

				}
			}
		}

		/**播放按钮*/
		if (canClickAble[1]) {
			// Set only for MYTX, MYGT, MYSE and unknown types, since the other types cleared
			// canClickAble[1] above.
			viewHolder.btnplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Branches first on the label set during binding, then on the server type to
					// pick the activity and its extras.
					if (((Button) v).getText().toString().equals("播放")) {

						/**就可以播放*/
						File file = new File(userOwnStory.getRecording());
						if (!file.exists()) {
							CustomToast.showToast(context, "文件已丢失");
						}

						CustomToast.showToast(context, "开发中");

					} else if (userOwnStory.getServerType().equals("MYTX")) {

						/** 简单文本*/
						Intent intent = new Intent(context,
								RecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("myStory", userOwnStory);
						bundle.putSerializable("isCreate", true);
						intent.putExtras(bundle);
						context.startActivity(intent);

					} else if (userOwnStory.getServerType().equals("MYSR")) {

						/** 简单录音*/
						Intent intent = new Intent(context,
								SingleRecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("myStory", userOwnStory);
						intent.putExtras(bundle);
						context.startActivity(intent);

					} else if (userOwnStory.getServerType().equals("MYTR")) {

						/**文本录音*/
						Intent intent = new Intent(context, RecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("myStory", userOwnStory);
						bundle.putSerializable("isCreate", false);
						intent.putExtras(bundle);
						context.startActivity(intent);

					} else if ("MYGR".equals(userOwnStory.getServerType())) {

						/**导读录音*/
						Intent intent = new Intent(context,
								StoryFollowRecordActivity.class);
						intent.putExtra("iscreate", false);
						intent.putExtra("userOwnStory", userOwnStory);
						context.startActivity(intent);
					} else if ("MYGT".equals(userOwnStory.getServerType())) {

						/** 导读文本*/
						Intent intent = new Intent(context,
								StoryFollowRecordActivity.class);
						intent.putExtra("iscreate", true);
						intent.putExtra("userOwnStory", userOwnStory);
						context.startActivity(intent);
					} else if (userOwnStory.getServerType().equals("MYSE")) {

						/**同步录音*/
						Intent intent = new Intent(context,
								RepeatRecordActivity.class);
						// MYSE passes the recording path, the story, the source id as a string and
						// iscreate true; MYFR below passes the same without a path and with
						// iscreate false.
						Bundle bundle = new Bundle();
						bundle.putSerializable("path",
								userOwnStory.getRecording());
						bundle.putSerializable("userOwnStory", userOwnStory);
						bundle.putSerializable("nid", ""
								+ userOwnStory.getStorySourceID());
						bundle.putSerializable("iscreate", true);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else if (userOwnStory.getServerType().equals("MYFR")) {

						/**跟读录音*/
						Intent intent = new Intent(context,
								RepeatRecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("userOwnStory", userOwnStory);
						bundle.putSerializable("nid", ""
								+ userOwnStory.getStorySourceID());
						bundle.putSerializable("iscreate", false);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
			});
		}

		/** 重新编辑*/
		viewHolder.btnChange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Re-editing dispatches on the server type alone, not on the button label or
				// canClickAble, so each of the seven known types opens a screen and an unknown
				// type does nothing.
				if(userOwnStory.getServerType().equals("MYTX")){

					/**跳转到自建故事 再次编辑**/
					Intent intent = new Intent(context, WriteStoryActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myStory", userOwnStory);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (userOwnStory.getServerType().equals("MYSR")) {

					/**跳转到简单录音*/
					Intent intent = new Intent(context,
							SingleRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myStory", userOwnStory);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (userOwnStory.getServerType().equals("MYTR")) {

					/**跳转到文本录音*/
					Intent intent = new Intent(context, RecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myStory", userOwnStory);
					bundle.putSerializable("isCreate", false);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (userOwnStory.getServerType() != null && userOwnStory
						.getServerType().equals("MYGT")) {

					/**跟读故事开始*/

					DBManager dbManager = new DBManager(context,
							DBHelper.getDBName(context));
					@SuppressWarnings("unchecked")
					ArrayList<StoryInformation> story = (ArrayList<StoryInformation>) dbManager
							.query(DBHelper.DB_STORY_TABLE, null,
									"story_nid = ?", new String[] { ""
											+ userOwnStory.getStorySourceID() },
									null, null, null);
					if (story == null || story.size() == 0) {
						CustomToast.showToast(context, "数据源无法找到");
						return;
					}
					Intent intent = new Intent(context, TextReadActivity.class);
					intent.putExtra("iscreate", false);
					intent.putExtra("from", "createList");
					StoryInformation storyInformation = story.get(0);
					intent.putExtra("myStory", storyInformation);
					// The path is the storage root, the logged-in name from shared preferences,
					// "/story/", the story name and ".pau"; root R, name n and story S give R +
					// "n/story/S.pau". The activity starts only if that file exists.
					File file = new File(MyConstant.SDSTORAGE
							+ SharedPreferenceUtils.getSPInformation(context,
									"uesrIsLogin", "name") + "/story/"
							+ storyInformation.getStoryName() + ".pau");
					if (file.exists()) {
						intent.putExtra("path", MyConstant.SDSTORAGE
								+ SharedPreferenceUtils.getSPInformation(
										context, "uesrIsLogin", "name")
								+ "/story/" + storyInformation.getStoryName()
								+ ".pau");
						intent.putExtra("userOwnStory", userOwnStory);
						context.startActivity(intent);
					} else {
						/**跟读文件不存在*/
						CustomToast.showToast(context,
								"跟读文件无法找到");
					}

				} else if (userOwnStory.getServerType() != null && userOwnStory
						.getServerType().equals("MYGR")) {

					/**导读录音*/
					Intent intent = new Intent(context,
							StoryFollowRecordActivity.class);
					intent.putExtra("iscreate", false);
					intent.putExtra("userOwnStory", userOwnStory);
					context.startActivity(intent);
				} else if (userOwnStory.getServerType().equals("MYSE")) {

					/**同步录音*/
					Intent intent = new Intent(context,
							ChangePAUPointAcitvity.class);
					intent.putExtra("path", userOwnStory.getRecording());
					intent.putExtra("userOwnStory", userOwnStory);
					intent.putExtra("nid", ""
							+ userOwnStory.getStorySourceID());
					intent.putExtra("iscreate", false);
					intent.putExtra("from", "list");
					context.startActivity(intent);
				} else if (userOwnStory.getServerType().equals("MYFR")) {

					/**跟读录音*/
					Intent intent = new Intent(context,
							RepeatRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("userOwnStory", userOwnStory);
					bundle.putSerializable("nid", ""
							+ userOwnStory.getStorySourceID());
					bundle.putSerializable("iscreate", false);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}

			}
		});

		/** 显示图片*/
		if (userOwnStory.getPicture() == null || "".equals(userOwnStory.getPicture())) {
			ImageLoader.getInstance().displayImage("",viewHolder.imageView,ImageLoadOptions.getImageLoadOptions());
		} else {
			if (userOwnStory.getPicture().contains("http")) {
				ImageLoader.getInstance().displayImage(userOwnStory.getPicture(),viewHolder.imageView,ImageLoadOptions.getImageLoadOptions());
			} else {
				String imageUri = ImageDownloader.Scheme.FILE.wrap(userOwnStory.getPicture());
				ImageLoader.getInstance().displayImage(imageUri, viewHolder.imageView,ImageLoadOptions.getImageLoadOptions());
			}
		}

		/** 计划的时候首先判断下是否具有播放文件，只有有了播放文件才可以显示*/
		viewHolder.btnPlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userOwnStory.getRecording() == null) {
					CustomToast.showToast(context,
							R.string.my_create_list_adapter_cannnot_2_plan);
					return;
				} else {
					File file = new File(userOwnStory.getRecording());
					if(file.isFile()&&file.exists()){

						/** 文件存在的时候判断历史数据计划是否存在,如果存在就更新*/
						if (userOwnStory.getServerType() != null
								&& userOwnStory.getServerType().equals("MYTX")) {
							CustomToast.showToast(context,
									R.string.my_create_list_adapter_cannnot_2_plan);
							return;
						}

						if (userOwnStory.getServerType() != null
								&& userOwnStory.getServerType().equals("MYGT")) {
							CustomToast.showToast(context,
									R.string.my_create_list_adapter_cannnot_2_plan);
							return;
						}
						if (userOwnStory.getServerType() != null
								&& userOwnStory.getServerType().equals("MYSE")) {
							CustomToast.showToast(context,
									R.string.my_create_list_adapter_cannnot_2_plan);
							return;
						}

						/** 简单文本不可播放 MYTX*/
						if (storyType.equals("MYTX")
								|| storyType.equals("MYGT")
								|| storyType.equals("MYSE")) {
							CustomToast.showToast(context,
									R.string.create_type_2_play_error);
							return;
						}

						if ("".equals((userOwnStory.getRecording()))
								|| userOwnStory.getRecording() == null) {
							CustomToast.showToast(context,
									R.string.my_create_list_adapter_cannnot_record);
							return;
						}
						// The user's recording file, whose modification time decides below whether
						// the stored copy is refreshed.
						File file1 = new File(userOwnStory.getRecording());
						if (!file1.exists()) {
							CustomToast.showToast(context,
									R.string.can_not_find_record_file);
							return;
						}
						DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));

						/** 看数据库是否有 如果有就更新，没有就插入*/
						final String key = "local:" + userOwnStory.getId();
						@SuppressWarnings("unchecked")
						ArrayList<Object> tempArray = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{key}, null, null, null);
						if (tempArray == null || tempArray.size() == 0) {
							new MyAlertDialog(context, R.string.my_alert_dialog_prompt, R.string.create_finish_to_plan).setAlertDialog(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									/** nothing */
								}
							}, context.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StoryInformation sInformation = new StoryInformation();
									sInformation.setStoryUrl(key);
									sInformation.setStoryIntrodution(userOwnStory.getIntro());
									sInformation.setStoryName(userOwnStory.getStoryName());
									sInformation.setStoryState("FROM_CREATE");
									sInformation.setStoryAddedReason("FROM_CREATE");
									sInformation.setStoryNid(userOwnStory.getNid());
									sInformation.setStoryRandomID(userOwnStory.getRandomID());
									sInformation.setStoryDownloadState("DOWNLOAD_DOWNLADED");
									if(storyType.equals("MYGR")){

										sInformation.setSourceStoryNid(""+ userOwnStory.getStorySourceID());
										sInformation.setSourceStoryRandomId(""
												+ userOwnStory.getStorySourceRandomID());
									}

									/** 标签*/
									String tag = userOwnStory.getTag();
									if (tag != null && !tag.equals("")) {
										StringBuffer stringBuffer = new StringBuffer();
										while (tag.indexOf(":") != -1) {
											LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
											stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
											stringBuffer.append(" ");
											tag = tag.substring(tag.indexOf(":") + 1, tag.length());
										}
										LogUtil.e(stringBuffer.toString());
										sInformation.setStoryTage(stringBuffer.toString());
									}

									/** 类型*/
									String type = userOwnStory.getType();
									if (type != null && !type.equals("")) {
										StringBuffer stringBuffer = new StringBuffer();
										while (type.indexOf(":") != -1) {
											LogUtil.e(type.substring(type.indexOf("|") + 1, type.indexOf(":")));
											stringBuffer.append(type.substring(type.indexOf("|") + 1, type.indexOf(":")));
											stringBuffer.append(" ");
											type = type.substring(type.indexOf(":") + 1, type.length());
										}
										LogUtil.e(stringBuffer.toString());
										sInformation.setStoryType(stringBuffer.toString());
									}

									/** 资源图片*/
									sInformation.setStoryLocalPicture(userOwnStory.getPicture());

									/** 资源音频*/
									String recordingUrl = "";
									// Here a failed composite is only printed: the row is still
									// inserted, with an empty local recording, unlike the details
									// path, which returns.
									try {
										PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(context);
										recordingUrl = publishMyOwnStory.parseFileAndCompositeFile(userOwnStory.getRecording());
									} catch (IOException e) {
										e.printStackTrace();
									}
									sInformation.setStoryLocalRecording(recordingUrl);
									/** 插入数据库*/
									dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, sInformation);
									@SuppressWarnings("unchecked")
									ArrayList<StoryInformation> storys = (ArrayList<StoryInformation>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{key}, null, null, null);
									// If the read-back finds nothing, no dialog is opened.
									if (storys == null || storys.size() == 0) {
										return;
									}
									StoryInformation storyInformation = storys.get(0);
									/** 更新完之后就可以进行计划添加操作了*/
									DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation);
									dateTimePicKDialog.dateTimePicKDialog();
								}
							}).create().show();
						} else {
							// The refresh rule matches the details button: rebuild when the stored
							// copy is missing or older than the recording.
							StoryInformation information = (StoryInformation) tempArray.get(0);
							File file2 = new File(information.getStoryLocalRecording());
							if (file2.exists()) {
								long time = file2.lastModified();
								if (time < file1.lastModified()) {
									/** 说明做过修改 要更新*/
									updateStoryDB(information, userOwnStory, dbManager);
								}
							} else {
								/** 找不到了 更新*/
								updateStoryDB(information, userOwnStory, dbManager);
							}
							@SuppressWarnings("unchecked")
							ArrayList<StoryInformation> storys = (ArrayList<StoryInformation>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{key}, null, null, null);
							if (storys == null || storys.size() == 0) {
								return;
							}
							StoryInformation storyInformation1 = storys.get(0);
							/** 更新完之后就可以进行计划添加操作了*/
							DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation1);
							dateTimePicKDialog.dateTimePicKDialog();
						}
					}else {
						CustomToast.showToast(context,R.string.my_create_list_adapter_cannot_find_file);
						return;
					}
				}
			}
		});
		return convertView;
	}

	/** 播放*/
	private void playStory(StoryInformation s) {
		MyApplication msc = MyApplication.getInstance();
		msc.getMediaPlayerManager().playWithView(context,0, s);
	}

	/**
	 * 更新数据库
	 */
	private void updateStoryDB(StoryInformation s, UserOwnStory own,DBManager dbManager) {
		String recordingUrl = "";
		ContentValues values = new ContentValues();
		try {
			PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(
					context);
			recordingUrl = publishMyOwnStory
					.parseFileAndCompositeFile(own.getRecording());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			values.put("story_name", own.getStoryName());
			values.put("story_introduction", own.getIntro());
			values.put("story_tag", parseNames(own.getTag()));
			values.put("story_type", parseNames(own.getType()));
			values.put("story_local_picture", own.getPicture());
			LogUtil.e(recordingUrl);
			values.put("story_local_recording", recordingUrl);
			values.put("story_downloaded_state",
					"DOWNLOAD_DOWNLADED");
		}
		dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?",
				new String[] { s.getStoryUrl() });
	}

	/**
	 * Applies the tag rule to both tags and types; null or empty input is returned unchanged, so a
	 * null tag is stored as null. For "x|a:b:" the first segment gives "a", the second has no '|'
	 * and is kept whole as "b", so the result is "a b ".
	 */
	private String parseNames(String s) {
		if (s == null || s.equals("")) {
			return s;
		}
		StringBuffer stringBuffer = new StringBuffer();
		while (s.indexOf(":") != -1) {
			stringBuffer.append(s.substring(s.substring(0, s.indexOf(":")).indexOf("|") + 1, s.indexOf(":")));
			stringBuffer.append(" ");
			s = s.substring(s.indexOf(":") + 1, s.length());
		}
		return stringBuffer.toString();
	}

	@SuppressWarnings("unused")
	private boolean createStoryInformationFile() {
		return true;
	}

	@SuppressWarnings("unused")
	private StoryInformation changeEntity(UserOwnStory own) {
		StoryInformation knowledge = new StoryInformation();
		knowledge.setStoryName(own.getFileName());
		knowledge.setStoryRecordingUrl(own.getRecording());
		knowledge.setStoryState("wrrecor");
		knowledge.setStoryUrl(System.currentTimeMillis() + "");
		return knowledge;
	}


	/** 删除数据*/
	protected void dialog(final UserOwnStory myCollect, final int position) {

		MyAlertDialog myAlertDialog = new MyAlertDialog(context,
				context.getString(R.string.my_alert_dialog_warn),
				context.getString(R.string.plan_custom_details_delete));
		myAlertDialog
				.setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								DBManager dbManager = new DBManager(context,
										DBHelper.getDBName(context));
								// Removes the played or planned copy made by the details or plan
								// button, found by the same "local:" key.
								dbManager.deleteData(
										DBHelper.DB_STORY_TABLE,
										"story_url = ?",
										new String[] { "local:"
												+ myCollect.getId() });
								/**通知下载listener数据库更改*/
								context.sendBroadcast(new Intent(
										"com.fenromex.story.mobile.download.brocast").putExtra(
										"state", DownLoadManager.UPDATE_LIST));

								dbManager
										.deleteData(
												DBHelper.DB_USE_WRITE_STORY_TABLE,
												DBHelper.ID + " = ?",
												new String[] { myCollect
														.getId() + "" });
								dialog.dismiss();
								// what=1 marks a completed delete and carries flag as obj.
								Message message = new Message();
								message.what = 1;
								message.obj = flag;
								handler.sendMessage(message);
							}
						},
						context.getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								Message message = new Message();
								message.what = 2;
								handler.sendMessage(message);
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Caches one inflated row's views; relativeLayout takes the row colour and relativeLayout2 is
	 * the part shown or hidden by selection.
	 */
	class ViewHolder {
		private TextView titleTV,tagTV,typeTV;
		private Button btnChange,btnplay,btnDelete,btnPlan,btnDetails;
		private ImageButton imageButton;
		private CharSequence playText;
		private TextView publishTimeTV,createTimeTV,publishTimeTVName,createTimeTVName,threeName;
		private ImageView imageView;
		private LinearLayout relativeLayout2;
		private RelativeLayout relativeLayout;
	}
	
	/**
	 * Selecting the expanded row again collapses it; any other call expands the given row. From
	 * the start state of -1: setSelectItem(3) expands, a second setSelectItem(3) collapses, a
	 * third expands, and setSelectItem(5) then expands row 5. istrue is reallocated at the list's
	 * current size on every call, and no redraw happens here.
	 */
	public void setSelectItem(int setSelectItem){
		expanded = !(setSelectItem == this.setSelectItem && expanded);
		this.setSelectItem = setSelectItem;
		istrue = new boolean[arrayList.size()];
	}
}
