/*
 * Turns a list of StoryInformation entries into rows that show each story's name, formatted play
 * time, type, tag, scene and cover image, with action buttons whose clicks go to one
 * PlanListenedButtonClick built for that row. Rows are inflated once and reused through a
 * ViewHolder stored in the row's tag, so every bind resets what it may have changed on an earlier
 * story. The download button's label, color and enabled or clickable state come from the product
 * ID, the download state and whether the story URL is local. setSelectItem records one selected
 * row and flips an expanded flag that getView reads on each bind, and setData replaces the list
 * and clears the selection.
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
import com.fenromex.story.mobile.android.biz.PlanListenedButtonClick;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PlanListenedFragmentListAdapter extends BaseAdapter {
    /**
     * Held by reference rather than copied, so changes the caller makes to this list show up when
     * the list next redraws.
     */
    private List<StoryInformation> storyInformations;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Only handed on to each row's PlanListenedButtonClick; nothing else in the adapter uses it.
     */
    private MyApplication app;

    /**
     * Holds one inflated row's child views so that a reused row skips the findViewById lookups; it
     * is stored as the row's tag.
     */
    static class ViewHolder {
        private TextView storyName;//名字
        private TextView storyPlayDate;//播放日期
        private TextView storyScence;//场景
        private TextView storyType;//类型
        private TextView storyTag;//标签
        private ImageView storyImage;//图片显示
        private ImageView storyBtnPlay;//播放按钮
        private Button storyPlan;//设为计划
        private Button storyShare;//分享
        private Button storyContent;//内容
        private Button storyDownload;//下载
        private Button storyPlay;//播放
        /**
         * Background of the row, tinted only while the selected row is expanded; relativeLayout2
         * is the action panel visible only on that row, and mLinearLayout an extra block visible
         * only when the expanded row is the last one and its index is above 3.
         */
        private RelativeLayout relativeLayout;
        private LinearLayout relativeLayout2;
        private ImageView storyTextRead;
        private LinearLayout mLinearLayout;
    }

    public PlanListenedFragmentListAdapter(Context context, List<StoryInformation> storyInformations, MyApplication app) {
        // A null argument is swapped for an empty list, so the adapter starts with zero rows
        // instead of failing in getCount.
        if (storyInformations == null) {
            storyInformations = new ArrayList<StoryInformation>();
        }
        this.app = app;
        this.context = context;
        this.storyInformations = storyInformations;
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
        // IDs are just positions, so they are not stable per story and move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        StoryInformation storyInformation = storyInformations.get(position);
        // First use of this row view: inflate it and resolve every child once; a reused view
        // instead brings its holder back through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_fragment_planlistened_list, null);
            viewHolder.storyName = (TextView) convertView.findViewById(R.id.fragment_planlistened_list_storyName);
            viewHolder.storyPlayDate = (TextView) convertView.findViewById(R.id.fragment_planlistened_list_playertime);
            viewHolder.storyScence = (TextView) convertView.findViewById(R.id.fragment_planlistened_list_playerscence);
            viewHolder.storyTag = (TextView) convertView.findViewById(R.id.fragment_planlistened_list_tag);
            viewHolder.storyType = (TextView) convertView.findViewById(R.id.fragment_planlistened_list_storytype);
            viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_planlistened_list_storyImage);
            viewHolder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_planlistened_list_btnplay);
            viewHolder.storyPlan = (Button) convertView.findViewById(R.id.fragment_planlistened_list_plan);
            viewHolder.storyShare = (Button) convertView.findViewById(R.id.fragment_planlistened_list_share);
            viewHolder.storyTextRead = (ImageView) convertView.findViewById(R.id.tv_text_read);
            viewHolder.storyContent = (Button) convertView.findViewById(R.id.fragment_planlistened_list_content);
            viewHolder.storyDownload = (Button) convertView.findViewById(R.id.fragment_planlistened_list_download);
            viewHolder.storyPlay = (Button) convertView.findViewById(R.id.fragment_planlistened_list_play);
            viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_planlistened_rl);
            viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_planlistened_rl1);
            viewHolder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.below_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
            viewHolder.storyDownload.setEnabled(false);
        } else {
            viewHolder.storyDownload.setEnabled(true);
        }
        viewHolder.storyName.setText(storyInformation.getStoryName());
        // Logs the raw play time and its parsed form before the parsed form is shown.
        LogUtil.e("播放时间:"+storyInformation.getStoryPlayTime());
        LogUtil.e("播放时间:"+Common.parseTime(storyInformation.getStoryPlayTime()));
        // This list shows the play time, where the plan-listen list shows the plan time.
        viewHolder.storyPlayDate.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
        // A null or empty type or tag shows a string resource instead, as TextUtils.isEmpty is
        // true for both.
        if (!TextUtils.isEmpty(storyInformation.getStoryType())) {
            viewHolder.storyType.setText(storyInformation.getStoryType());
        } else {
            viewHolder.storyType.setText(R.string.no_type);
        }
        if (!TextUtils.isEmpty(storyInformation.getStoryTage())) {
            viewHolder.storyTag.setText(storyInformation.getStoryTage());
        } else {
            viewHolder.storyTag.setText(R.string.no_tag);
        }
        if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
            viewHolder.storyDownload.setEnabled(false);
        } else {
            viewHolder.storyDownload.setEnabled(true);
        }
        // One listener per bind, set on six controls, replaces any listener a reused row had, so
        // every click reaches the story currently in the row. Because setting a listener makes a
        // view clickable, the later local-story check that makes share or download non-clickable
        // has to run after this.
        PlanListenedButtonClick buttonClick = new PlanListenedButtonClick(storyInformation, context,app);
        viewHolder.storyPlan.setOnClickListener(buttonClick);
        viewHolder.storyShare.setOnClickListener(buttonClick);
        viewHolder.storyContent.setOnClickListener(buttonClick);
        viewHolder.storyDownload.setOnClickListener(buttonClick);
        viewHolder.storyPlay.setOnClickListener(buttonClick);
        viewHolder.storyBtnPlay.setOnClickListener(buttonClick);
        // The read icon appears only for a non-null, non-empty source story ID.
        if (storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")) {
            viewHolder.storyTextRead.setVisibility(View.VISIBLE);
        } else {
            viewHolder.storyTextRead.setVisibility(View.GONE);
        }

        // Calling equals on the "" literal lets a null product ID fall through to the null check
        // safely. A product ID selects the 购买 label, none the 下载 label; downloaded or downloading
        // means disabled and greyed, any other state means enabled and black.
        if (!"".equals(storyInformation.getStoryProductID())&&storyInformation.getStoryProductID()!=null) {

            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())||"DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())) {
                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
            }else {
                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
            }
        } else {
            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())||"DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())) {
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
            }else {
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
            }
        }

        // Selection toggle. The selected index is re-armed on every bind. The selected row is drawn
        // expanded or collapsed from the stored expanded flag, which setSelectItem flips when the
        // same row is selected again, and every other row bound meanwhile is collapsed.
        if (setSelectItem != -1) {
            istrue[setSelectItem] = true;
            // Only the selected index has just been set true, so this loop effectively handles
            // that single entry; the length check guards istrue when the list has grown since the
            // array was sized.
            for (int i = 0; i < storyInformations.size(); i++) {
                if (i >= istrue.length) {
                    break;//否则数组越界
                }
                if (istrue[i]) {
                    // The choice rests on the position being bound, not on i: the selected row
                    // takes the look given by expanded, and any other row is collapsed.
                    if (setSelectItem == position) {
                        if (!expanded) {
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            istrue[i] = false;
                            viewHolder.mLinearLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                            viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
                            istrue[i] = false;
                            // Example: 7 items with row 6 expanded shows the extra block, since 6
                            // is the last index and above 3; 3 items with row 2 expanded hides it,
                            // since 2 is not above 3.
                            if (setSelectItem == storyInformations.size()-1&&setSelectItem>3) {
                                viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
                            }else {
                                viewHolder.mLinearLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        viewHolder.relativeLayout2.setVisibility(View.GONE);
                        viewHolder.mLinearLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // With nothing selected each row is collapsed, clearing any expanded look left on a
            // reused row.
            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.relativeLayout2.setVisibility(View.GONE);
            viewHolder.mLinearLayout.setVisibility(View.GONE);
        }

        // A row with no scene shows the 未指定 text rather than leaving the previous story's scene on
        // a reused row.
        if (!"".equals(storyInformation.getStoryPlanScenarios())&&storyInformation.getStoryPlanScenarios()!=null) {
            viewHolder.storyScence.setText(storyInformation.getStoryPlanScenarios());
        }else {
            viewHolder.storyScence.setText("未指定");
        }
        String imageUrl;
        // A stored local picture takes priority and is wrapped in the loader's file scheme to be
        // read from disk; otherwise the remote picture URL is loaded.
        if(storyInformation.getStoryLocalPicture()!=null && !"".equals(storyInformation.getStoryLocalPicture())){
            imageUrl= ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        }else{
            imageUrl = storyInformation.getStoryPictureUrl();
        }
        LogUtil.e("图片本地："+storyInformation.getStoryLocalPicture());
        LogUtil.e("图片网络："+storyInformation.getStoryPictureUrl());
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());

        // A story URL containing local: marks a local story, whose download button is always made
        // non-clickable and greyed here. Share is blocked only when the story was created with ID
        // 0 and no random ID. getStoryUrl and getStoryAddedReason are dereferenced directly, so
        // neither may be null.
        if (storyInformation != null && storyInformation.getStoryUrl().contains("local:")) {
            LogUtil.e("state:"+storyInformation.getStoryState());
            LogUtil.e("id:"+storyInformation.getStoryNid());
            LogUtil.e("id:"+storyInformation.getStoryRandomID());
            if (storyInformation.getStoryAddedReason().equals("FROM_CREATE")&&storyInformation.getStoryNid()==0&& TextUtils.isEmpty(storyInformation.getStoryRandomID())) {
                viewHolder.storyShare.setClickable(false);
                viewHolder.storyShare.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
            }else {
                viewHolder.storyShare.setClickable(true);
                viewHolder.storyShare.setTextColor(context.getResources().getColor(R.color.black));
            }
            viewHolder.storyDownload.setClickable(false);
            viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
        }else {
            // Non-local stories always get share back as clickable and black, undoing a greyed
            // state from a reused row.
            viewHolder.storyShare.setClickable(true);
            viewHolder.storyShare.setTextColor(context.getResources().getColor(R.color.black));
        }
        return convertView;
    }



    /**
     * Reallocated to the list size by every setSelectItem call; getView marks only the selected
     * index true.
     */
    private boolean[] istrue;// 判断是否被点击
    private int setSelectItem = -1;//被点击的item位置，-1表示没有
    private boolean expanded;// 选中项是否展开，再次点击同一项时取反

    /**
     * 设置某个item被点击了
     *
     * @param position
     */
    public void setSelectItem(int position) {//最后点击的哪一个
        // Flips to false only on a repeat pick of an already expanded row. Trace: from no
        // selection, picking 1 gives true, picking 1 again gives false, picking 1 once more gives
        // true, and picking 4 gives true.
        expanded = !(position == setSelectItem && expanded);
        setSelectItem = position;
        // A new all-false array matching the list size. The method does not redraw anything; rows
        // show the change when the caller next refreshes the list.
        istrue = new boolean[storyInformations.size()];
    }

    public void setData(List<StoryInformation> storyInformations){
        this.storyInformations=storyInformations;
        // Dropping the selection stops an index from the old list being applied to a new list of a
        // different size.
        setSelectItem=-1;
        notifyDataSetChanged();
    }
}
