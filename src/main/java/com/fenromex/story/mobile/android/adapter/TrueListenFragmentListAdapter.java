/*
 * Binds a list of StoryInformation items to recycled row views and lets one row at a time be
 * expanded to show its action buttons. The list, the selected index and the expanded flag are kept
 * between calls. setSelectItem records a tap and allocates the per-row istrue array, setData swaps
 * the list and clears the selection, and getView reads both on every bind. Each bind also fills
 * the text and image views and attaches a fresh ButtonClick for the row's item to all six action
 * controls.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ButtonClick;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;

import java.util.ArrayList;
import java.util.List;

public class TrueListenFragmentListAdapter extends BaseAdapter {
	private Context context;
	private List<StoryInformation> storyInformations;
	private LayoutInflater layoutInflater;
	private MyApplication app;
	/**
	 * -1 means no row is selected, and getView then shows every row collapsed.
	 */
	private int setSelectItem=-1;
	/**
	 * Per-row flags sized to the list by setSelectItem; the array stays null until the first
	 * selection, and getView reads it only while setSelectItem is not -1.
	 */
	private boolean []istrue;
	/**
	 * Whether the selected row is drawn expanded; selecting the same row again flips it.
	 */
	private boolean expanded;

	public TrueListenFragmentListAdapter(Context context,
										 List<StoryInformation> storyInformations, MyApplication app) {
		// A null list is replaced by an empty one, so getCount returns 0 instead of calling size
		// on null.
		if (storyInformations == null) {
			storyInformations = new ArrayList<>();
		} 
		this.app = app;
		this.context = context;
		this.storyInformations = storyInformations;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return storyInformations.size();
	}

	@Override
	public Object getItem(int position) {
		return storyInformations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row slot, not a particular story, and
		// changes meaning when setData replaces the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		StoryInformation storyInformation = storyInformations.get(position);
		ViewHolder viewHolder;
		// Rows are inflated once and their child views are cached in a ViewHolder stored as the
		// tag. A recycled convertView reuses that holder, so every visible state below must be set
		// again on each bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = layoutInflater.inflate(R.layout.item_fragment_all_list, null);
			viewHolder.storyName = (TextView) convertView.findViewById(R.id.fragment_all_list_storyName);
			viewHolder.storyPlayDate = (TextView) convertView.findViewById(R.id.fragment_all_list_playtime);
			viewHolder.storyDownloaded = (TextView) convertView.findViewById(R.id.fragment_all_list_downloadedtime);
			viewHolder.storyTag = (TextView) convertView.findViewById(R.id.fragment_all_list_tag);
			viewHolder.storyType = (TextView) convertView.findViewById(R.id.fragment_all_list_storytype);
			viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_all_list_storyImage);
			viewHolder.storyBtnPlay = (ImageView)convertView.findViewById(R.id.fragment_all_list_btnplay);
			viewHolder.storyDelete = (Button) convertView.findViewById(R.id.fragment_all_list_delete);
			viewHolder.storyShare = (Button) convertView.findViewById(R.id.fragment_all_list_share);
			viewHolder.storyContent = (Button) convertView.findViewById(R.id.fragment_all_list_content);
			viewHolder.storyPlan = (Button) convertView.findViewById(R.id.fragment_all_list_plan);
			viewHolder.storyTextRead = (ImageView)convertView.findViewById(R.id.tv_text_read);
			viewHolder.storyPlay = (Button) convertView.findViewById(R.id.fragment_all_list_play);
			viewHolder.relativeLayout=(RelativeLayout)convertView.findViewById(R.id.fragment_all_rl);
			viewHolder.relativeLayout2=(LinearLayout) convertView.findViewById(R.id.fragment_all_rl1);
			viewHolder.mLinearLayout=(LinearLayout)convertView.findViewById(R.id.below_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Toggle the expanded state of the selected row; collapse the others
		if(setSelectItem!=-1){
			// Only the selected index is set true here, so the loop acts on that one entry. If the
			// row being bound is at that index, it is drawn from the expanded flag; every other
			// row is collapsed. The entry is cleared again on the selected row, and the next bind
			// sets it once more.
			istrue[setSelectItem]=true;
			for(int i=0;i<storyInformations.size();i++){
			// Stops at the array length, because istrue is sized when setSelectItem runs and the
			// list may have changed size since.
			if(i>=istrue.length){
				break;
			}
				if(istrue[i]){
					// The selected row is drawn from the stored expanded flag, so a rebind keeps its
					// state; clicking the same row again flips the flag in setSelectItem.
					if(setSelectItem==position){
						if(!expanded){
							viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
							viewHolder.relativeLayout2.setVisibility(View.GONE);
							istrue[i]=false;
							viewHolder.mLinearLayout.setVisibility(View.GONE);

						}else{
							viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
							viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
							istrue[i]=false;
							// The extra bottom content is shown only when the selected row is the
							// last one and its index is above 3. With 6 items, selecting index 5
							// shows it; with 4 items, selecting index 3 does not.
							if(setSelectItem==storyInformations.size()-1&&setSelectItem>3){
								viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
							}else{
								viewHolder.mLinearLayout.setVisibility(View.GONE);
							}

						}
					}else{
						viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
						viewHolder.relativeLayout2.setVisibility(View.GONE);
						viewHolder.mLinearLayout.setVisibility(View.GONE);
					}
				}


			}
		}else{
			// With no selection, which setData also restores, every row is drawn collapsed.
			viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			viewHolder.relativeLayout2.setVisibility(View.GONE);
			viewHolder.mLinearLayout.setVisibility(View.GONE);
		}
		// A new listener per bind keeps a recycled row from acting on the item it showed before.
		ButtonClick buttonClick = new ButtonClick(storyInformation, context,
				app);
		//如果有原创文字,显示TEXT文字图标
		if(storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")){
			viewHolder.storyTextRead.setVisibility(View.VISIBLE);
		}else {
			viewHolder.storyTextRead.setVisibility(View.GONE);
		}
		viewHolder.storyName.setText(storyInformation.getStoryName());
		viewHolder.storyDownloaded.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
		viewHolder.storyPlayDate.setText(Common.parseTime(storyInformation.getStoryPlayTime()));

		if(!TextUtils.isEmpty(storyInformation.getStoryType())){
			viewHolder.storyType.setText(storyInformation.getStoryType());
		}else{
			viewHolder.storyType.setText(R.string.no_type);
		}
		if(!TextUtils.isEmpty(storyInformation.getStoryTage())){
			viewHolder.storyTag.setText(storyInformation.getStoryTage());
		}else{
			viewHolder.storyTag.setText(R.string.no_tag);
		}
		viewHolder.storyPlan.setOnClickListener(buttonClick);
		viewHolder.storyDelete.setOnClickListener(buttonClick);
		viewHolder.storyPlay.setOnClickListener(buttonClick);
		viewHolder.storyBtnPlay.setOnClickListener(buttonClick);
		viewHolder.storyContent.setOnClickListener(buttonClick);
		viewHolder.storyShare.setOnClickListener(buttonClick);

		String imageUrl;
		// A local picture path is turned into a file-scheme URI through the image loader's FILE
		// scheme wrap; otherwise the remote picture URL is used as is.
		if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
			imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
		} else {
			imageUrl = storyInformation.getStoryPictureUrl();
		}

		ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage,
				ImageLoadOptions.getImageLoadOptions());
		
		
		return convertView;
	}

	static class ViewHolder {
		private TextView storyName, storyPlayDate, storyDownloaded, storyTag,
				storyType;
		private ImageView storyImage, storyBtnPlay,storyTextRead;
		private Button storyDelete, storyShare, storyContent, storyPlan,
				storyPlay;
		private RelativeLayout relativeLayout;
		private LinearLayout relativeLayout2,mLinearLayout;
	}

	/**
	 * Marks the row at the given position as selected.
	 * @param setSelectItem
	 */
	public void setSelectItem(int setSelectItem) {
		// Tapping the row that is already expanded collapses it; any other tap expands. Starting
		// from -1: tapping 2 gives expanded true, tapping 2 again gives false, once more gives
		// true, and tapping 4 then gives true.
		expanded = !(setSelectItem == this.setSelectItem && expanded);
		this.setSelectItem = setSelectItem;
		// Allocates a fresh all-false array sized to the current list; getView then sets the
		// selected entry itself. No notifyDataSetChanged is made here, so the list redraws only
		// when the caller triggers it.
		istrue=new boolean[storyInformations.size()];
	}

	/**
	 * update
	 * 
	 * @param storyInformations
	 */
	public void setData(List<StoryInformation> storyInformations) {
		this.storyInformations = storyInformations;
		// Clearing the selection makes getView collapse every row of the new list, and
		// notifyDataSetChanged then rebinds the visible rows.
		setSelectItem=-1;
		notifyDataSetChanged();
	}
	
}
