/*
 * Fills a list with story rows, casting each Object in arrayList to UserOwnStory and caching row
 * views in a ViewHolder kept as the view's tag. getView writes the file name, change time, a label
 * chosen by server type and the parsed tag and type strings. It also wires buttons that open
 * detail or recording screens and loads the picture through ImageLoader. setSelectItem picks one
 * row to open or close, and later getView calls draw that state. The delete button opens a confirm
 * dialog that removes the story's database row and reports the choice to the Handler passed to the
 * constructor.
 */
package com.fenromex.story.mobile.android.adapter;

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
import com.fenromex.story.mobile.android.activity.RecordActivity;
import com.fenromex.story.mobile.android.activity.ReferenceDetailsActivity;
import com.fenromex.story.mobile.android.activity.StoryFollowRecordActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.util.ArrayList;

public class CreateReferenceAdapter extends BaseAdapter {
	private ArrayList<Object> arrayList;
	private Context context;
	/**
	 * A single holder slot shared across rows, reassigned at the top of every getView call, so it
	 * refers to the current row only during that call.
	 */
	private ViewHolder viewHolder = null;
	private Handler handler;
	// 删除后随消息一起发回给handler
	private int flag;

	/**
	 * arrayList must hold only UserOwnStory objects, because getView casts every element it binds.
	 */
	public CreateReferenceAdapter(Context context, ArrayList<Object> arrayList, Handler handler, int statu) {
		this.flag = statu;
		this.arrayList = arrayList;
		this.context = context;
		this.handler = handler;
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
		// The row index serves as the id, so a row's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row inflates the layout, looks up its views once and stores the holder as the tag;
		// a recycled row reads the holder back from getTag.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_create_referrence, null);
			viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.fragment_create_list_btn);
			viewHolder.titleTV = (TextView) convertView.findViewById(R.id.fragment_create_list_storyName);
			viewHolder.btnDelete = (Button) convertView.findViewById(R.id.fragment_create_list_delete);
			viewHolder.btnPlan = (Button) convertView.findViewById(R.id.fragment_create_list_plan);
			viewHolder.btnplay = (Button) convertView.findViewById(R.id.fragment_create_list_play);
			viewHolder.btnChange = (Button) convertView.findViewById(R.id.fragment_create_list_change);
			viewHolder.btnDetails = (Button) convertView.findViewById(R.id.fragment_create_list_details);
			viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_title);
			viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.rl_title_2);
			viewHolder.createTimeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_createtime);
			viewHolder.publishTimeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_publishtime);

			viewHolder.createTimeTVName = (TextView) convertView.findViewById(R.id.fragment_create_list_createtime_name);
			viewHolder.publishTimeTVName = (TextView) convertView.findViewById(R.id.fragment_create_list_publishtime_name);
			viewHolder.threeName = (TextView) convertView.findViewById(R.id.fragment_create_list_storyIntr_name);
			viewHolder.tagTV = (TextView) convertView.findViewById(R.id.fragment_create_list_tag);
			viewHolder.typeTV = (TextView) convertView.findViewById(R.id.fragment_create_list_storyIntr);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.fragment_create_list_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(position);
		viewHolder.titleTV.setText(userOwnStory.getFileName());

		LogUtil.e(Common.parseTime(userOwnStory.getChangeTime()));
		// A zero change time skips setText, so the time field is not written for that row.
		if (userOwnStory.getChangeTime() != 0) {
			viewHolder.createTimeTV.setText(Common.parseTime(userOwnStory.getChangeTime()));
		}
		LogUtil.e(Common.parseTime(userOwnStory.getChangeTime()));

		// getServerType is dereferenced directly, so it must be non-null here; RETX and REGT pick
		// their labels, and any other value leaves publishTimeTV unchanged.
		if (userOwnStory.getServerType().equals("RETX")) {
			viewHolder.publishTimeTV.setText("故事文本");
		} else if (userOwnStory.getServerType().equals("REGT")) {
			viewHolder.publishTimeTV.setText("故事导读文本");
		}

		LogUtil.e("tag:" + userOwnStory.getFileName());
		LogUtil.e("tag:" + userOwnStory.getTag());
		LogUtil.e("type:" + userOwnStory.getType());

		// tag标签
		if (!"".equals(userOwnStory.getTag()) && null != userOwnStory.getTag()) {
			String tagString = userOwnStory.getTag();
			StringBuffer tagSb = new StringBuffer();
			// Each pass takes the text between the first '|' and the first ':' and then drops
			// everything up to that ':'. For example, "1|Fun:2|Sad:" yields "Fun " and then "Sad "
			// and ends on an empty rest. With no '|', indexOf gives -1, so the slice starts at
			// index 0. Text after the last ':' is never shown.
			while (tagString.indexOf(":") != -1) {
				String string = new String();
				string = tagString.substring(tagString.indexOf("|") + 1, tagString.indexOf(":"));
				tagSb.append(string + " ");
				tagString = tagString.substring(tagString.indexOf(":") + 1, tagString.length());
			}
			viewHolder.tagTV.setText(tagSb.toString());
			tagSb.setLength(0);
		} else {
			viewHolder.tagTV.setText(R.string.no_tag);
		}

		// type标签
		if (!"".equals(userOwnStory.getType()) && null != userOwnStory.getType()) {
			String typeString = userOwnStory.getType();
			StringBuffer tpyeSb = new StringBuffer();
			// Parsed in the same '|' and ':' format as the tag string; a null or empty type shows
			// the no_type string instead.
			while (typeString.indexOf(":") != -1) {
				String string = new String();
				string = typeString.substring(typeString.indexOf("|") + 1, typeString.indexOf(":"));
				tpyeSb.append(string + " ");
				typeString = typeString.substring(typeString.indexOf(":") + 1, typeString.length());
			}
			viewHolder.typeTV.setText(tpyeSb.toString());
			tpyeSb.setLength(0);
		} else {
			viewHolder.typeTV.setText(R.string.no_type);
		}

		// Deleting goes through the confirm dialog, which captures this row's story.
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog(userOwnStory, position);
			}
		});
		// The details button and imageButton both open ReferenceDetailsActivity with the story
		// under the "myStory" key.
		viewHolder.btnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ReferenceDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		// 记录哪一项被点击，没被点击的默认是隐藏起来的。
		if (setSelectItem != -1) {
			// The selected position is drawn open or closed from the stored expanded flag, so a
			// rebind keeps its state. All other rows are collapsed and painted white.
			istrue[setSelectItem] = true;
			// Only the selected index is set true above, so the loop acts on at most that one
			// entry. The length check stops it when arrayList has grown past the array built by
			// the last setSelectItem call.
			for (int i = 0; i < arrayList.size(); i++) {
				if (i >= istrue.length)
					break;
				if (istrue[i]) {
					if (setSelectItem == position) {
						// Closed is drawn white; open is drawn tinted.
						if (!expanded) {
							viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
							viewHolder.relativeLayout2.setVisibility(View.GONE);
							// Clearing the entry matters only within this pass, because the line
							// above sets it true again on every bind.
							istrue[i] = false;
						} else {
							int color = context.getResources().getColor(R.color.list_adapter_select);
							viewHolder.relativeLayout.setBackgroundColor(color);
							viewHolder.relativeLayout2.setBackgroundColor(color);
							viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
							istrue[i] = false;
						}
					} else {
						viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
						viewHolder.relativeLayout2.setVisibility(View.GONE);
					}
				}
			}
		}
		viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ReferenceDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		// RETX stories open RecordActivity with "myStory" and "isCreate" in a Bundle, while REGT
		// stories open StoryFollowRecordActivity with "iscreate" and "userOwnStory" extras. Each
		// screen gets its own key names, so a change here has to match the activity that reads
		// them. Other server types do nothing.
		viewHolder.btnplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userOwnStory.getServerType().equals("RETX")) {
					Intent intent = new Intent(context, RecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myStory", userOwnStory);
					bundle.putSerializable("isCreate", true);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if ("REGT".equals(userOwnStory.getServerType())) {
					Intent intent = new Intent(context, StoryFollowRecordActivity.class);
					intent.putExtra("iscreate", true);
					intent.putExtra("userOwnStory", userOwnStory);
					context.startActivity(intent);
				}
			}
		});

		// A null or empty picture still goes through displayImage with an empty URI, so the loader
		// handles this ImageView for the row instead of leaving it untouched.
		if (userOwnStory.getPicture() == null || "".equals(userOwnStory.getPicture())) {
			ImageLoader.getInstance().displayImage("", viewHolder.imageView, ImageLoadOptions.getImageLoadOptions());
		} else {
			if (!userOwnStory.getPicture().contains("http")) {
				String imageUrl = ImageDownloader.Scheme.FILE.wrap(userOwnStory.getPicture());
				ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageView, ImageLoadOptions.getImageLoadOptions());
			} else {
				ImageLoader.getInstance().displayImage(userOwnStory.getPicture(), viewHolder.imageView, ImageLoadOptions.getImageLoadOptions());
			}
		}

		return convertView;
	}

	/**
	 * Confirm deletes the row whose ID matches the story's id from DB_USE_WRITE_STORY_TABLE,
	 * dismisses the dialog and sends what = 1 with flag as obj; cancel sends what = 2 with no obj.
	 * arrayList is not changed here, so refreshing the list is left to the handler.
	 */
	protected void dialog(final UserOwnStory userOwnStory, final int pos) {
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, context.getString(R.string.my_alert_dialog_warn), context.getString(R.string.plan_custom_details_delete));
		myAlertDialog.setAlertDialog(context.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
				dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, DBHelper.ID + " = ?", new String[]{userOwnStory.getId() + ""});
				dialog.dismiss();
				Message message = new Message();
				message.what = 1;
				message.obj = flag;
				handler.sendMessage(message);
			}
		}, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
				dialog.dismiss();
			}
		}).create().show();
	}

	class ViewHolder {
		private ImageButton imageButton;
		private ImageView imageView;
		private Button btnDelete;
		private Button btnPlan;
		private Button btnplay;
		private Button btnDetails;
		private Button btnChange;
		private TextView createTimeTV;
		private TextView createTimeTVName;
		private TextView publishTimeTV;
		private TextView publishTimeTVName;
		private TextView tagTV;
		private TextView threeName;
		private TextView titleTV;
		private TextView typeTV;
		private RelativeLayout relativeLayout;
		private LinearLayout relativeLayout2;
	}

	/**
	 * Starts at -1, which makes getView skip all open and close drawing until setSelectItem is
	 * called.
	 */
	private int setSelectItem = -1;
	/**
	 * Allocated by setSelectItem with arrayList's size at that moment; getView reads it only when
	 * setSelectItem is not -1, and any such value comes from a setSelectItem call.
	 */
	boolean[] istrue = null;
	/**
	 * Whether the selected row is drawn open; selecting the same row again flips it.
	 */
	private boolean expanded;

	/**
	 * Selecting the open row again closes it, and any other call opens the given row: 3 opens, 3
	 * again closes, 3 again opens, then 5 opens. The array is rebuilt all false each time. The
	 * adapter is not notified here, so the new state appears on the next getView calls.
	 */
	public void setSelectItem(int selectItem) {
		// 用来记录是哪项被点击了
		expanded = !(selectItem == setSelectItem && expanded);
		this.setSelectItem = selectItem;
		istrue = new boolean[arrayList.size()];
	}
}
