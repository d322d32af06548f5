/*
 * Binds a list of StoryInformation items to list rows, inflating a row layout only for new views
 * and recycling rows through a ViewHolder kept in the view tag. getView fills the name, recommend
 * time, type, tag, purchase or download state and picture. It attaches one click handler for the
 * item to the row's six controls, then draws the row expanded or collapsed. Three fields share
 * that selection state: setSelectItem records the tapped row in set, sizes the istrue flags and
 * flips expanded on a repeat tap, while setData swaps the list and clears the selection.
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
import com.fenromex.story.mobile.android.biz.PlanCustomButtonClick;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PlanCustomFragmentListAdapter extends BaseAdapter {

    private List<StoryInformation> storyInformations;

    private Context context;
    private LayoutInflater layoutInflater;

    private  MyApplication app;

    public PlanCustomFragmentListAdapter(Context context, List<StoryInformation> storyInformations,MyApplication app) {

        // A null list becomes an empty ArrayList, so an adapter built without data reports zero
        // rows instead of failing in getCount.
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
    public Object getItem(int i) {

        return storyInformations.get(i);

    }

    /**
     * Ids are plain positions, so an id does not stay with an item when setData replaces or
     * reorders the list.
     */
    @Override
    public long getItemId(int i) {

        return i;

    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        //查找控件
        StoryInformation storyInformation = storyInformations.get(i);
        // Only a freshly inflated row looks up its child views; the holder goes into the tag so a
        // recycled row skips findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();
            //绑定布局
            view = layoutInflater.inflate(R.layout.item_fragment_plancustom_list, null);
            viewHolder.storyName = (TextView) view.findViewById(R.id.fragment_plancustom_list_storyName);
            viewHolder.storyRecommendDate = (TextView) view.findViewById(R.id.fragment_plancustom_list_recommendtime);
            viewHolder.storyRecommendreason = (TextView) view.findViewById(R.id.fragment_plancustom_list_recommendreason);
            viewHolder.storyTag = (TextView) view.findViewById(R.id.fragment_plancustom_list_tag);
            viewHolder.storyType = (TextView) view.findViewById(R.id.fragment_plancustom_list_storytype);
            viewHolder.storyImage = (ImageView) view.findViewById(R.id.fragment_plancustom_list_storyImage);
            viewHolder.storyBtnPlay = (ImageView) view.findViewById(R.id.fragment_plancustom_list_btnplay);
            viewHolder.storyPlan  = (Button) view.findViewById(R.id.fragment_plancustom_list_plan);
            viewHolder.storyShare  = (Button) view.findViewById(R.id.fragment_plancustom_list_share);
            viewHolder.storyTextRead = (ImageView) view.findViewById(R.id.tv_text_read);
            viewHolder.storyContent = (Button) view.findViewById(R.id.fragment_plancustom_list_content);
            viewHolder.storyDownload = (Button) view.findViewById(R.id.fragment_plancustom_list_download);
            viewHolder.storyPlay = (Button) view.findViewById(R.id.fragment_plancustom_list_play);
            viewHolder.relativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_plancustom_rl);
            viewHolder.relativeLayout2 = (LinearLayout) view.findViewById(R.id.fragment_plancustom_rl1);
            viewHolder.mLinearLayout = (LinearLayout) view.findViewById(R.id.below_content);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }




        viewHolder.storyName.setText(storyInformation.getStoryName());
        viewHolder.storyRecommendDate.setText(Common.parseTime(storyInformation.getStoryRecommendedTime()));

        if(!TextUtils.isEmpty(storyInformation.getStoryType())){
            viewHolder.storyType.setText(storyInformation.getStoryType());
        }else {
            viewHolder.storyType.setText(R.string.no_type);
        }
        // Pipe characters in the reason become spaces, so a|b|c shows as a b c; an empty result
        // falls back to the no_tag resource.
        String reason = storyInformation.getStoryRecommendedReason().replace("|"," ");
        if(!TextUtils.isEmpty(reason)){
            viewHolder.storyTag.setText(reason);
        }else {
            viewHolder.storyTag.setText(R.string.no_tag);
        }
        if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())) {
            viewHolder.storyDownload.setEnabled(false);
        } else {
            viewHolder.storyDownload.setEnabled(true);
        }

        // A null or empty source nid hides the text-read icon; any other value shows it.
        if(storyInformation.getSourceStoryNid()==null ||storyInformation.getSourceStoryNid().equals("")){
            viewHolder.storyTextRead.setVisibility(View.GONE);
        }else{
            viewHolder.storyTextRead.setVisibility(View.VISIBLE);
        }

        // A new handler is built on every bind because it holds this row's item; the listener left
        // on a recycled row would still hold the story that row showed before. All six controls
        // share it.
        PlanCustomButtonClick planCustomButtonClick = new
                PlanCustomButtonClick(storyInformation,context,app);
        viewHolder.storyPlan.setOnClickListener(planCustomButtonClick);
        viewHolder.storyShare.setOnClickListener(planCustomButtonClick);
        viewHolder.storyContent.setOnClickListener(planCustomButtonClick);
        viewHolder.storyDownload.setOnClickListener(planCustomButtonClick);
        viewHolder.storyPlay.setOnClickListener(planCustomButtonClick);
        viewHolder.storyBtnPlay.setOnClickListener(planCustomButtonClick);
        // set is -1 when nothing is selected. Otherwise istrue[set] is raised on each bind so the
        // loop reaches the selected index: with set 2, row 2 is drawn from expanded and every
        // other row is drawn collapsed on white.
        if (set != -1) {
            istrue[set] = true;
            for (int j = 0; j < storyInformations.size(); j++) {
                // If the list has grown since setSelectItem sized istrue, the loop stops after the
                // last flag.
                if(j>=istrue.length){
                    break;
                }
                if (istrue[j] == true) {
                    if (!(set == i)) {
//                        不同行
                        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        viewHolder.relativeLayout2.setVisibility(View.GONE);
                        viewHolder.mLinearLayout.setVisibility(View.GONE);

                    } else {
                        // The selected row is drawn from the stored expanded flag, which
                        // setSelectItem flips when the same row is selected again.
                        if (expanded) {
//                         同一行，展开
                            if(set==storyInformations.size()-1&&set>3){
                                LogUtil.e("最后一个");
                                viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
                            }else{
                                viewHolder.mLinearLayout.setVisibility(View.GONE);
                            }
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                            viewHolder.relativeLayout2.setVisibility(View.VISIBLE);

                            // Clearing the flag marks this row as drawn for this pass.
                            istrue[j] = false;

                        } else {
//                           该行收起
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            istrue[j] = false;
                            viewHolder.mLinearLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // With no selection each row is reset to the collapsed look, undoing whatever a
            // recycled view last showed.
            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.relativeLayout2.setVisibility(View.GONE);
            viewHolder.mLinearLayout.setVisibility(View.GONE);
        }


        // A non-empty product id marks a story that is bought rather than downloaded: the button
        // reads buy and is disabled and greyed once the story is downloaded or downloading. A null
        // id also takes the else branch: the empty-string equals check lets it through, and the
        // null test then fails.
        if (!"".equals(storyInformation.getStoryProductID())&&storyInformation.getStoryProductID()!=null) {

            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    ||"DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())){

                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));

            }else{
                viewHolder.storyDownload.setText("购买");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));

            }
        }else{
            // For a story without a product id the recommend-reason view is reused to show the
            // download state, and the download button is disabled and greyed while the file is
            // downloaded or downloading.
            if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())){

                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                viewHolder.storyRecommendreason.setText("下载完成");

            }else if("DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())){
                viewHolder.storyDownload.setEnabled(false);
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setTextColor(context.getResources().getColor(R.color.have_download_or_have_buy));
                viewHolder.storyRecommendreason.setText("下载中");
            }else{
                viewHolder.storyRecommendreason.setText("未下载");
                viewHolder.storyDownload.setText("下载");
                viewHolder.storyDownload.setEnabled(true);
                viewHolder.storyDownload.setTextColor(Color.parseColor("#000000"));
            }
        }


        // A stored local picture path wins over the remote URL; wrapping it in the loader's file
        // scheme makes ImageLoader read it from disk.
        String imageUrl = null;
        if (storyInformation.getStoryLocalPicture() == null || "".equals(storyInformation.getStoryLocalPicture())) {
            imageUrl = storyInformation.getStoryPictureUrl();
        } else {
            imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        }

        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());

        return view;

    }

    /**
     * Selected position, or -1 for none.
     */
    private int set = -1;
    /**
     * Flags sized to the list at selection time; getView raises the one at set and clears it once
     * that row is drawn.
     */
    private boolean[] istrue;
    /**
     * Whether the row at set is drawn expanded; selecting the same row again flips it.
     */
    private boolean expanded;

    /**
     * Records the tapped row and whether it is open: from set -1, selecting 2 gives expanded true,
     * selecting 2 again gives false, and a third time true again; selecting another row always
     * opens it. Nothing is redrawn here, so the change shows on the next getView pass.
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

        // Clearing set makes every row draw collapsed; expanded keeps its value, but the next
        // setSelectItem with any index other than -1 turns it back to true.
        this.storyInformations = storyInformations;

        set = -1;

        notifyDataSetChanged();

    }

    /**
     * Child views of one row, found once when the row is inflated and kept in the view tag.
     */
    static class ViewHolder {
        private TextView storyName;
        private TextView storyRecommendDate;
        private TextView storyRecommendreason;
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
