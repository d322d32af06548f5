/*
 * Binds favorited StoryInformation items to list rows, keeping each row's child views in a
 * ViewHolder stored in the view tag. getView fills the name, favorite time, type, tag, bought or
 * download state and picture. It hands the row's six controls one FavoriteButtonClick for that
 * item, then draws the row expanded or collapsed. Three fields share that state, set, istrue and
 * expanded: setSelectItem records the tapped row and toggles it on a repeat tap, and setData swaps
 * the list and clears the selection.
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
import com.fenromex.story.mobile.android.biz.FavoriteButtonClick;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PlanFavoriteFragmentListAdapter extends BaseAdapter {

    private Context context;

    private List<StoryInformation> storyInformations;

    private LayoutInflater layoutInflater;

    private MyApplication app;

    public PlanFavoriteFragmentListAdapter(Context context, List<StoryInformation> storyInformations, MyApplication app) {
        // An adapter built with a null list gets an empty ArrayList, so getCount reports 0 instead
        // of failing.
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

    /**
     * Ids are positions, not item keys, so they change meaning when setData replaces the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        //查找控件
        StoryInformation storyInformation = storyInformations.get(position);
        // Views are looked up only when a row is first inflated; later binds reuse the holder from
        // the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            //绑定布局
            convertView = layoutInflater.inflate(R.layout.item_fragment_planfavorite_list, null);
            viewHolder.storyName = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_storyName);
            viewHolder.storyFavoriteDate = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_favorite);
            viewHolder.storyDownloadState = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_downloadstate);
            viewHolder.storyTag = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_tag);
            viewHolder.storyType = (TextView) convertView.findViewById(R.id.fragment_planfavorite_list_storytype);
            viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_planfavorite_list_storyImage);
            viewHolder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_planfavorite_list_btnplay);
            viewHolder.storyPlan = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_plan);
            viewHolder.storyShare = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_share);
            viewHolder.storyContent = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_content);
            viewHolder.storyDownload = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_download);
            viewHolder.storyPlay = (Button) convertView.findViewById(R.id.fragment_planfavorite_list_play);
            viewHolder.storyTextRead = (ImageView) convertView.findViewById(R.id.tv_text_read);
            viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_planfavorite_rl);
            viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_planfavorite_rl1);
            viewHolder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.below_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //设置图书是否是电子书

        if(storyInformation.getSourceStoryNid()==null ||storyInformation.getSourceStoryNid().equals("")){
            viewHolder.storyTextRead.setVisibility(View.GONE);
        }else{
            viewHolder.storyTextRead.setVisibility(View.VISIBLE);
        }

        LogUtil.e("productId:"+storyInformation.getStoryProductID());
        // A non-empty product id means the story is bought: the state label reads bought and the
        // buy button is disabled and greyed while the story is downloaded or downloading,
        // otherwise it reads not bought with the button enabled. A null id passes the empty-string
        // check, fails the null test and lands in the download branch.
        if (!"".equals(storyInformation.getStoryProductID()) && storyInformation.getStoryProductID() != null) {

            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    ||"DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())) {
                viewHolder.storyDownloadState.setText("已购买");
                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
            } else {
                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownloadState.setText("未购买");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));

            }
        } else {
            // Without a product id only the downloaded state disables the button; a story still
            // downloading falls into the else branch and shows not downloaded with the button
            // enabled.
            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
                viewHolder.storyDownloadState.setText("已下载");
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
            } else {
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownloadState.setText("未下载");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
            }
        }
        viewHolder.storyName.setText(storyInformation.getStoryName());
        viewHolder.storyFavoriteDate.setText(Common.parseTime(storyInformation.getStoryFavoriteTime()));

        // Null or empty type and tag fall back to the no_type and no_tag resources; the tag text
        // is shown as stored.
        if (!TextUtils.isEmpty(storyInformation.getStoryType())) {
            viewHolder.storyType.setText(storyInformation.getStoryType());
        } else {
            viewHolder.storyType.setText(R.string.no_type);
        }

        //标签
        if (!TextUtils.isEmpty(storyInformation.getStoryTage())) {
            viewHolder.storyTag.setText(storyInformation.getStoryTage());
        } else {
            viewHolder.storyTag.setText(R.string.no_tag);
        }


        // Built anew on each bind so its clicks act on this row's item, not on the story a
        // recycled view showed before; the same instance serves all six controls.
        FavoriteButtonClick favoriteButtonClick = new FavoriteButtonClick(storyInformation, context, app);
        viewHolder.storyPlan.setOnClickListener(favoriteButtonClick);
        viewHolder.storyShare.setOnClickListener(favoriteButtonClick);
        viewHolder.storyContent.setOnClickListener(favoriteButtonClick);
        viewHolder.storyDownload.setOnClickListener(favoriteButtonClick);
        viewHolder.storyPlay.setOnClickListener(favoriteButtonClick);
        viewHolder.storyBtnPlay.setOnClickListener(favoriteButtonClick);
        // With a selection, istrue[set] is raised on every bind so the loop can find it; a row
        // whose position differs from set is drawn collapsed on white. Example: with set 1, rows 0
        // and 2 are collapsed and row 1 follows expanded.
        if (set != -1) {
            istrue[set] = true;
            for (int j = 0; j < storyInformations.size(); j++) {
                // If the list grew after the flags were sized, the loop stops after the last flag.
                if(j>=istrue.length){
                    break;
                }
                if (istrue[j] == true) {
                    if (!(set == position)) {
                        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                        viewHolder.relativeLayout2.setVisibility(View.GONE);
                        viewHolder.mLinearLayout.setVisibility(View.GONE);

                    } else {
                        // The stored expanded flag decides, so a rebind keeps the row's state.
                        if (expanded) {

                            // below_content opens only for a selected last row past index 3: 8
                            // items and set 7 show it, 8 items and set 6 do not.
                            if(set==storyInformations.size()-1&&set>3){
                                viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
                            }else{
                                viewHolder.mLinearLayout.setVisibility(View.GONE);
                            }

                            // An expanded row gets the light blue background and shows
                            // relativeLayout2.
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                            viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
                            // Clearing the flag marks this row as drawn for this pass.
                            istrue[j] = false;
                        } else {
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            istrue[j] = false;
                            viewHolder.mLinearLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // No selection: reset to the collapsed look so a recycled row does not keep an old
            // expansion.
            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.relativeLayout2.setVisibility(View.GONE);
            viewHolder.mLinearLayout.setVisibility(View.GONE);
        }
        // The remote URL is the default and a non-empty local path replaces it, wrapped in the
        // loader's file scheme so the picture is read from disk.
        String imageUrl = storyInformation.getStoryPictureUrl();
        LogUtil.e("locpic:" + storyInformation.getStoryLocalPicture());
        LogUtil.e("urlpic:" + storyInformation.getStoryPictureUrl());
        if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
            imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        }
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());
        return convertView;
    }

    /**
     * Selected position, -1 when none; setData puts it back to -1.
     */
    private int set = -1;
    /**
     * One flag per item as of the last selection; only the flag at set is ever raised, and getView
     * clears it after drawing that row.
     */
    private boolean[] istrue;
    /**
     * Whether the row at set is drawn expanded; selecting the same row again flips it.
     */
    private boolean expanded;

    /**
     * Tapping a different row opens it; tapping the same row toggles it: with set 3 open,
     * selecting 3 gives expanded false, and selecting 3 again gives true. The flags are rebuilt
     * all false for the current list size, and no redraw happens here.
     */
    public void setSelectItem(int setSelect) {
        expanded = !(setSelect == set && expanded);
        set = setSelect;
        istrue = new boolean[storyInformations.size()];
    }

    /**
     * 更新数据
     *
     * @param storyInformations
     */

    public void setData(List<StoryInformation> storyInformations) {
        // The new list replaces the old and the selection is cleared before notifyDataSetChanged,
        // so every row rebinds collapsed.
        this.storyInformations = storyInformations;
        set = -1;
        notifyDataSetChanged();

    }

    /**
     * Per-row cache of child views, filled once on inflation.
     */
    static class ViewHolder {
        private TextView storyName;
        private TextView storyFavoriteDate;
        private TextView storyDownloadState;
        private TextView storyTag;
        private TextView storyType;
        private ImageView storyImage;
        private ImageView storyBtnPlay;
        private Button storyPlan;
        private Button storyShare;
        private Button storyContent;
        private Button storyDownload;
        private Button storyPlay;
        private ImageView storyTextRead;
        private RelativeLayout relativeLayout;
        private LinearLayout relativeLayout2;
        private LinearLayout mLinearLayout;
    }

}
