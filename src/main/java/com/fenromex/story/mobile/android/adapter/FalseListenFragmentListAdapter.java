/*
 * Backs a list of stories with one row per story, filling in name, download time, type, tag,
 * picture and one click handler for the row's buttons. setSelectItem records a chosen index, flips
 * its open state when the same index is chosen twice, and sizes the istrue flags to the list.
 * While a choice is set, getView draws that row open or closed and collapses every other row it
 * binds. setData swaps the list and clears the choice before asking for a redraw.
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
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FalseListenFragmentListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private MyApplication app;
	private Context context;
	private List<StoryInformation> storyInformations;

	/**
	 * A null list becomes an empty one, so the other methods never see null from here; the list is
	 * kept by reference, not copied.
	 */
	public FalseListenFragmentListAdapter(Context context, List<StoryInformation> lists, MyApplication app) {
		if (lists == null) {
			lists = new ArrayList<StoryInformation>();
		}
		
		this.app = app;
		this.context = context;
		this.storyInformations = lists;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return storyInformations.size();
	}

	public Object getItem(int position) {
		return storyInformations.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * Index of the chosen row, or -1 for none; at -1 getView skips all open/close drawing, so a
	 * recycled row keeps its earlier look.
	 */
	private int setSelectItem = -1;
	/**
	 * Allocated by setSelectItem with the list's size at that moment. getView sets the chosen flag
	 * on each call and clears it once that row is drawn.
	 */
	private boolean[] istrue;
	/**
	 * Whether the chosen row is drawn open; choosing the same row again flips it.
	 */
	private boolean expanded;
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		StoryInformation storyInformation = storyInformations.get(position);
		
		// Views are looked up once per inflated row and kept in the holder stored as its tag, so a
		// reused row skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = layoutInflater.inflate(R.layout.item_fragment_all_list, null);
	
			holder.storyName = (TextView) convertView.findViewById(R.id.fragment_all_list_storyName);
			holder.storyPlayDate = (TextView) convertView.findViewById(R.id.fragment_all_list_playtime);
			holder.storyDownloaded = (TextView) convertView.findViewById(R.id.fragment_all_list_downloadedtime);
			holder.storyTag = (TextView) convertView.findViewById(R.id.fragment_all_list_tag);
			holder.storyType = (TextView) convertView.findViewById(R.id.fragment_all_list_storytype);
			holder.storyImage=(ImageView)convertView.findViewById(R.id.fragment_all_list_storyImage);
			holder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_all_list_btnplay);
			holder.storyDelete = (Button) convertView.findViewById(R.id.fragment_all_list_delete);
			holder.storyShare = (Button) convertView.findViewById(R.id.fragment_all_list_share);
			holder.storyContent = (Button) convertView.findViewById(R.id.fragment_all_list_content);
			holder.storyPlan = (Button) convertView.findViewById(R.id.fragment_all_list_plan);
			holder.storyTextRead=(ImageView)convertView.findViewById(R.id.tv_text_read);
			holder.storyPlay = (Button) convertView.findViewById(R.id.fragment_all_list_play);
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_all_rl);
			holder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_all_rl1);
			holder.mLinearLayout=(LinearLayout)convertView.findViewById(R.id.below_content);

			convertView.setTag(holder);
		}else{
			
			holder = (ViewHolder) convertView.getTag();
		
		}

		//展开或收起选中项的操作栏
		if(setSelectItem!=-1){
			
			// Setting the chosen flag first lets the loop reach the chosen index on every call, so
			// each bound row is drawn either as the chosen one or collapsed.
			istrue[setSelectItem]=true;
		for(int i=0;i<storyInformations.size(); i++){
			// The flags were sized when the choice was made, so a list that has grown since stops
			// the loop at the old length.
			if(i>=istrue.length)
				break;//ArrayIndexOutOfBoundsException
			 if( istrue[i]){
				// The chosen row is drawn from the stored flag: closed on white, or open with the
				// highlight colour. Other rows are collapsed and reset to white.
				if(setSelectItem==position){
					if(!expanded){
			    		holder.relativeLayout.setBackgroundColor(Color
			    				.parseColor("#ffffff"));
			    		holder.relativeLayout2.setVisibility(View.GONE);
			    		istrue[i]=false;
			    		holder.mLinearLayout.setVisibility(View.GONE);
			    	}else{
			    		holder.relativeLayout.setBackgroundColor(Color
			    				.parseColor("#DBF3FB"));
			    		holder.relativeLayout2.setVisibility(View.VISIBLE);
			    		istrue[i]=false;
			    		// The bottom panel opens only for the last row of a list with at least
			    		// five rows: with 6 rows, choosing 5 shows it; with 4 rows, choosing 3
			    		// does not, since 3 is not above 3.
			    		if(setSelectItem==storyInformations.size()-1 && setSelectItem>3){
			    			LogUtil.e("最后一个");
			    			holder.mLinearLayout.setVisibility(View.VISIBLE);
			    		}else{
			    			holder.mLinearLayout.setVisibility(View.GONE);
			    		}
			    	}
				}else{
					holder.relativeLayout.setBackgroundColor(Color
		    			.parseColor("#ffffff"));
		    		holder.relativeLayout2.setVisibility(View.GONE);
		    		holder.mLinearLayout.setVisibility(View.GONE);
				}
			}
		}}
		if (storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")) {
			holder.storyTextRead.setVisibility(View.VISIBLE);
		}else{
			holder.storyTextRead.setVisibility(View.GONE);
		}
		// A new handler on each bind serves all six buttons and carries this row's story.
		ButtonClick click = new ButtonClick(storyInformation, context, app);
		
		holder.storyName.setText(storyInformation.getStoryName());
		holder.storyDownloaded.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
		holder.storyPlayDate.setText("未播放");
		if (!TextUtils.isEmpty(storyInformation.getStoryType())) {
			holder.storyType.setText(storyInformation.getStoryType());
		}else {
			holder.storyType.setText(R.string.no_type);
		}
		
		if (!TextUtils.isEmpty(storyInformation.getStoryTage())) {
			holder.storyTag.setText(storyInformation.getStoryTage());
		}else {
			holder.storyTag.setText(R.string.no_tag);
		}
		
		holder.storyContent.setOnClickListener(click);
		holder.storyDelete.setOnClickListener(click);
		holder.storyPlay.setOnClickListener(click);
		holder.storyBtnPlay.setOnClickListener(click);
		holder.storyShare.setOnClickListener(click);
		holder.storyPlan.setOnClickListener(click);
		String url = "";
		// A local picture path wins and is wrapped as a file URI for the image loader; otherwise
		// the remote URL is used as is.
		if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
			url = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
		}else {
			url = storyInformation.getStoryPictureUrl();
		}
		ImageLoader.getInstance().displayImage(url, holder.storyImage, ImageLoadOptions.getImageLoadOptions());
		return convertView;
	}

	public void setSelectItem(int selectItem){
		// Open unless the same row is chosen while already open: choosing 2 opens, 2 again closes,
		// a third 2 opens, and any other index opens.
		expanded = !(selectItem == setSelectItem && expanded);
		setSelectItem = selectItem;
		// Nothing is redrawn here; the choice shows when the list next calls getView.
		istrue = new boolean[storyInformations.size()];
	}

	public void setData(List<StoryInformation> list) {

		// Unlike the constructor, no null check is made; clearing the choice keeps an old index
		// from pointing into the new data.
		storyInformations = list;
		setSelectItem = -1;
		this.notifyDataSetChanged();

	}

	static class ViewHolder {
		private ImageView storyImage;
		private TextView storyName;
		private TextView storyPlayDate;
		private TextView storyDownloaded;
		private TextView storyType;
		private TextView storyTag;
		private ImageView storyBtnPlay;
		private Button storyContent;
		private Button storyShare;
		private Button storyDelete;
		private Button storyPlay;
		private Button storyPlan;
		private LinearLayout relativeLayout2;
		private RelativeLayout relativeLayout;
		private ImageView storyTextRead;
		private LinearLayout mLinearLayout;

	}
}
