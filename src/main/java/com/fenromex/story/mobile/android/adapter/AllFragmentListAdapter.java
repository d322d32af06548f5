/*
 * Binds a list of StoryInformation to rows showing name, download and play times, type, tag, a
 * picture and six action buttons. At most one row is selected: setSelectItem records its index and
 * whether it is expanded, and getView uses that to draw the selected row open or closed and every
 * other bound row closed. Each bind creates one ButtonClick for the row's story and attaches it to
 * all six buttons. Pictures load through the Universal Image Loader, from a local file when one is
 * stored and otherwise from the story's URL. setData swaps the list and clears the selection.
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

public class AllFragmentListAdapter extends BaseAdapter {
    /**
     * Marks the selected index for the next getView pass; only the entry at setSelectItem is ever
     * set true, and the array is reallocated at the list's size on each setSelectItem call.
     */
    private boolean[] istrue;
    // Whether the selected row is drawn expanded; selecting the same row again flips it.
    private boolean expanded;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Index of the selected row, or -1 for none; with -1 getView skips the expand logic
     * altogether.
     */
    private int setSelectItem = -1;
    private List<StoryInformation> storyInformations;
    private MyApplication app;

    public AllFragmentListAdapter(Context context, List<StoryInformation> array_list, MyApplication app) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (array_list == null) {
            array_list = new ArrayList<>();
        }
        this.app = app;
        this.context = context;
        this.storyInformations = array_list;
        this.layoutInflater = LayoutInflater.from(context);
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
        // The id is just the position, so it changes when rows shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StoryInformation storyInformation = storyInformations.get(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is given; the holder stored in the tag lets
        // recycled rows skip the view lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_fragment_all_list, null);
            holder.storyName = (TextView) convertView.findViewById(R.id.fragment_all_list_storyName);
            holder.storyPlayDate = (TextView) convertView.findViewById(R.id.fragment_all_list_playtime);
            holder.storyDownloaded = (TextView) convertView.findViewById(R.id.fragment_all_list_downloadedtime);
            holder.storyTag = (TextView) convertView.findViewById(R.id.fragment_all_list_tag);
            holder.storyTextRead = (ImageView) convertView.findViewById(R.id.tv_text_read);
            holder.storyType = (TextView) convertView.findViewById(R.id.fragment_all_list_storytype);
            holder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_all_list_storyImage);
            holder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_all_list_btnplay);
            holder.storyDelete = (Button) convertView.findViewById(R.id.fragment_all_list_delete);
            holder.storyShare = (Button) convertView.findViewById(R.id.fragment_all_list_share);
            holder.storyContent = (Button) convertView.findViewById(R.id.fragment_all_list_content);
            holder.storyPlan = (Button) convertView.findViewById(R.id.fragment_all_list_plan);
            holder.storyPlay = (Button) convertView.findViewById(R.id.fragment_all_list_play);
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_all_rl);
            holder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_all_rl1);
            holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.below_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // istrue is sized in setSelectItem for the list at that moment. The selected row is drawn
        // expanded (light blue background, action bar shown) or collapsed from the stored flag, so
        // a rebind keeps its state. Every other row is drawn collapsed.
        if (setSelectItem != -1) {
            // Set again on every bind, because the selected branch below clears it.
            istrue[setSelectItem] = true;
            for (int i = 0; i < storyInformations.size(); i++) {
                // Stops once the list has grown past the size istrue had at the last setSelectItem
                // call.
                if (i>=istrue.length){
                    break;
                }
                if (istrue[i]) {
                    if (setSelectItem == position) {
                        if (!expanded) {
                            holder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            holder.relativeLayout2.setVisibility(View.GONE);
                            istrue[i] = false;
                            holder.mLinearLayout.setVisibility(View.GONE);
                        } else {
                            holder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                            holder.relativeLayout2.setVisibility(View.VISIBLE);
                            istrue[i] = false;
                            
                            // The below_content block shows only for an expanded last row whose
                            // index is above 3: with 6 stories, selecting index 5 shows it; with 4
                            // stories, index 3 is last but not above 3, so it stays hidden.
                            if (setSelectItem == storyInformations.size()-1&& setSelectItem>3){
                                holder.mLinearLayout.setVisibility(View.VISIBLE);
                            }else {
                                holder.mLinearLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.relativeLayout2.setVisibility(View.GONE);
                        holder.mLinearLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        LogUtil.e("" + storyInformation.getSourceStoryNid());
        // The text-read icon shows only when a non-empty source story nid is set.
        if (storyInformation.getSourceStoryNid() != null&&!storyInformation.getSourceStoryNid().equals("")){
            holder.storyTextRead.setVisibility(View.VISIBLE);
        }else {
            holder.storyTextRead.setVisibility(View.GONE);
        }
        LogUtil.e("StoryDownloadState:"+storyInformation.getStoryDownloadState());
        // A fresh ButtonClick is bound on every call, since a recycled row would otherwise keep
        // the listener, and so the story, of the item it showed before.
        ButtonClick buttonClick = new ButtonClick(storyInformation, context,app);

        holder.storyName.setText(storyInformation.getStoryName());
        // A played-time value above 98 shows the last play time. Any other value shows the row as
        // not played.
        if (storyInformation.getStoryPlayedTime()>98) {
            // Both branches set the download time the same way; only the play-date text differs.
            holder.storyDownloaded.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
            holder.storyPlayDate.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
        }else {
            holder.storyDownloaded.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
            holder.storyPlayDate.setText("未播放");
        }
        if (!TextUtils.isEmpty(storyInformation.getStoryType())){
            holder.storyType.setText(storyInformation.getStoryType());
        }else {
            holder.storyType.setText(R.string.no_type);
        }
        if (!TextUtils.isEmpty(storyInformation.getStoryTage())){
            holder.storyTag.setText(storyInformation.getStoryTage());
        }else {
            holder.storyTag.setText(R.string.no_tag);
        }

        holder.storyDelete.setOnClickListener(buttonClick);
        holder.storyPlay.setOnClickListener(buttonClick);
        holder.storyPlan.setOnClickListener(buttonClick);
        holder.storyBtnPlay.setOnClickListener(buttonClick);
        holder.storyContent.setOnClickListener(buttonClick);
        holder.storyShare.setOnClickListener(buttonClick);
        String imageUrl ;
        // A stored local path wins and is wrapped in the file scheme so the loader reads it from
        // disk; otherwise the remote URL is used.
        if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
            imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        }else {
            imageUrl = storyInformation.getStoryPictureUrl();
        }
        ImageLoader.getInstance().displayImage(imageUrl, holder.storyImage, ImageLoadOptions.getImageLoadOptions());
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        private ImageView storyTextRead;
        private RelativeLayout relativeLayout;
        private LinearLayout relativeLayout2;
        private TextView storyName;
        private TextView storyDownloaded;
        private TextView storyPlayDate;
        private TextView storyTag;
        private TextView storyType;
        private LinearLayout mLinearLayout;
        private ImageView storyImage;
        private ImageView storyBtnPlay;
        private Button storyDelete;
        private Button storyShare;
        private Button storyContent;
        private Button storyPlan;
        private Button storyPlay;
    }

    /**
     * Choosing the row that is already selected and expanded collapses it; any other call expands.
     * Starting with no selection: select 2 expands it, select 2 again collapses it, once more
     * expands it, then select 5 expands 5. Nothing is redrawn here, so the change shows only after
     * the list is refreshed, for example by notifyDataSetChanged.
     */
    public void setSelectItem(int ii) {
        expanded = !(ii == setSelectItem && expanded);
        this.setSelectItem = ii;
        istrue = new boolean[storyInformations.size()];
    }

    /**
     * Resetting the selection to -1 means the next setSelectItem with a real index always expands,
     * whatever value expanded was left at; the list is then redrawn with the new data.
     */
    public void setData(List<StoryInformation> array_list) {
        this.storyInformations = array_list;
        setSelectItem = -1;
        notifyDataSetChanged();
    }
}
