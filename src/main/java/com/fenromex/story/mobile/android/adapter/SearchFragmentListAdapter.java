/*
 * Binds search results to list rows through a view holder, showing each story's title, duration,
 * counts, type and tag (with fallbacks), a paid or free badge, a guide badge and a cover image.
 * One row at a time can be selected with setSelectItem, which toggles the expanded state and
 * reallocates the istrue flags. getView then draws that row either highlighted with its action bar
 * shown, or collapsed on white. setData and myNotifyDataSetChanged(true) clear the selection, and
 * every button on a row shares one SearchButtonClick built from that row's entity.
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
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.SearchButtonClick;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索listview适配器
 *
 */
public class SearchFragmentListAdapter extends BaseAdapter {

    private Context context;
    private List<SearchResultEntity> searchResultEntities;
    private LayoutInflater layoutInflater;
    private MyApplication app;


    /**
     * The value -1 means no row is selected. Any other value is used by getView as an index into
     * istrue, so it must be below istrue.length.
     */
    private int setSelectItem = -1;// 设置选中某一项status
    /**
     * Holds one flag per row and is rebuilt with the current list size on each setSelectItem call.
     * getView raises the selected index and lowers it once that row has been drawn.
     */
    private boolean[] istrue = null;// 判断是否选中了item
    /**
     * Flipped by setSelectItem and read only for the selected row; true shows the highlight and
     * the action bar.
     */
    private boolean expanded;// 选中项是否展开，再次选中同一项时取反


    /**
     * A null list is replaced by an empty ArrayList, so getCount returns 0 instead of throwing.
     */
    public SearchFragmentListAdapter(Context context, List<SearchResultEntity> searchResultEntities, MyApplication app) {
        if (searchResultEntities == null) {
            searchResultEntities = new ArrayList<>();
        }
        this.app = app;
        this.context = context;
        this.searchResultEntities = searchResultEntities;
        this.layoutInflater = LayoutInflater.from(context);
        this.setSelectItem = -1;
        // istrue is still null at this point, so this branch always runs and allocates one flag
        // per row (zero for an empty list).
        if (istrue == null || istrue.length != searchResultEntities.size()) {
            istrue = new boolean[searchResultEntities.size()];
        }
    }

    @Override
    public int getCount() {
        return searchResultEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResultEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating without a parent means the root element's XML layout attributes are not
            // turned into LayoutParams.
            convertView = layoutInflater.inflate(R.layout.item_fragment_search_list, null);
            viewHolder.storyName = (TextView) convertView.findViewById(R.id.fragment_search_list_storyName);
            viewHolder.storyLike = (TextView) convertView.findViewById(R.id.fragment_search_list_like);
            viewHolder.storyDuration = (TextView) convertView.findViewById(R.id.fragment_search_list_duration);
            viewHolder.storyListened = (TextView) convertView.findViewById(R.id.fragment_search_list_listened);
            viewHolder.storyTag = (TextView) convertView.findViewById(R.id.fragment_search_list_tag);
            viewHolder.storyType = (TextView) convertView.findViewById(R.id.fragment_search_list_storytype);
            viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.fragment_search_list_storyImage);
            viewHolder.storyBtnPlay = (ImageView) convertView.findViewById(R.id.fragment_search_list_btnplay);// 选中后出现的播放显示
            viewHolder.storyDownload = (Button) convertView.findViewById(R.id.fragment_search_list_downlaod);
            viewHolder.storyFavorite = (Button) convertView.findViewById(R.id.fragment_search_list_favorite);
            viewHolder.storyContent = (Button) convertView.findViewById(R.id.fragment_search_list_content);
            viewHolder.storyPlan = (Button) convertView.findViewById(R.id.fragment_search_list_plan);
            viewHolder.storyPlay = (Button) convertView.findViewById(R.id.fragment_search_list_play);
            viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fragment_all_rl);
            viewHolder.relativeLayout2 = (LinearLayout) convertView.findViewById(R.id.fragment_all_rl1);
            viewHolder.payImage = (ImageView) convertView.findViewById(R.id.pay_image);
            viewHolder.mImageView2 = (ImageView) convertView.findViewById(R.id.pay_image_2);
            viewHolder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.below_content);
            // The holder is stored in the tag so that recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SearchResultEntity searchResultEntity;
        // If the position is past the list's end, the error is logged and the view is returned as
        // it is: a freshly inflated view is left unfilled, and a recycled one keeps the previous
        // row's content.
        try {
            searchResultEntity = searchResultEntities.get(position);
        } catch (Exception e) {
            LogUtil.e("搜索searchResultEntities异常");
            return convertView;
        }

        // 控制点击哪一个item就显示相应点击控件,改变背景颜色
        if (setSelectItem != -1) {
            // setSelectItem must be below istrue.length, the list size at the last setSelectItem
            // call. Each bind sets this flag again; the selected row is drawn from the stored
            // expanded flag, so a rebind keeps its state.
            istrue[setSelectItem] = true;
            // The loop body reads only istrue[p] and the current row's holder. Its effect is to
            // draw the selected row once and to collapse every other row that gets bound.
            for (int i = 0; i < searchResultEntities.size(); i++) {
                int p = i;
                // When the list has grown since istrue was allocated, indexes past its end read
                // the last flag instead. For example, with 5 flags and 7 rows, i = 5 and i = 6
                // both read istrue[4].
                if (i >= istrue.length) {
                    p = istrue.length - 1;
                }
                if (istrue[p]) {
                    // Only the row whose position equals the selection is drawn here. Its flag is
                    // then cleared, so later iterations of the loop find no raised flag.
                    if (setSelectItem == position) {
                        // A collapsed row is drawn on white.
                        if (!expanded){
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            istrue[p] = false;
                            viewHolder.mLinearLayout.setVisibility(View.GONE);
                        }else {
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                            viewHolder.relativeLayout2.setVisibility(View.VISIBLE);
                            istrue[p] = false;
                            // The extra bottom block appears only when the last row is selected
                            // and its index is above 3. With 10 rows, selecting row 9 shows it;
                            // with 3 rows, selecting row 2 keeps it hidden.
                            if (setSelectItem == searchResultEntities.size()-1 && setSelectItem > 3){
                                viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
                            }else {
                                viewHolder.mLinearLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Reached for rows other than the selection while the selected flag is
                        // still raised, which resets any highlight left on a recycled view.
                        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));// 如果不是点击的该空间则控件都隐藏
                        viewHolder.relativeLayout2.setVisibility(View.GONE);
                        viewHolder.mLinearLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // With no selection, every row is reset to the collapsed white look, so recycled views
            // never keep an old highlight.
            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.relativeLayout2.setVisibility(View.GONE);
            viewHolder.mLinearLayout.setVisibility(View.GONE);
        }

        // 一级页面
        viewHolder.storyName.setText(searchResultEntity.getTitle());
        // The raw numeric values are shown with unit text appended, and no formatting is applied.
        viewHolder.storyDuration.setText(searchResultEntity.getTime() + "分钟");
        viewHolder.storyLike.setText(searchResultEntity.getLiked() + "次");
        viewHolder.storyListened.setText(searchResultEntity.getListened() + "次");
        // TextUtils.isEmpty treats null as empty, so both a missing and a blank type fall back to
        // the no_type string.
        if (!TextUtils.isEmpty(searchResultEntity.getType())) {
            viewHolder.storyType.setText(searchResultEntity.getType());
        } else {
            viewHolder.storyType.setText(R.string.no_type);
        }
        if (!TextUtils.isEmpty(searchResultEntity.getTag())) {
            viewHolder.storyTag.setText(searchResultEntity.getTag());
        } else {
            viewHolder.storyTag.setText(R.string.no_tag);
        }

        // 是否收费
        if (searchResultEntity.getProductID() != null && !searchResultEntity.getProductID().equals("")) {
            viewHolder.payImage.setImageResource(R.drawable.search_image_pay);
            viewHolder.storyDownload.setText("购买");
        } else {
            viewHolder.payImage.setImageResource(R.drawable.search_image_free);
            viewHolder.storyDownload.setText("下载");
        }

        // 二级页面
        SearchButtonClick searchButtonClick = new SearchButtonClick(searchResultEntity, context, app);
        viewHolder.storyFavorite.setOnClickListener(searchButtonClick);
        viewHolder.storyPlay.setOnClickListener(searchButtonClick);
        viewHolder.storyPlan.setOnClickListener(searchButtonClick);
        viewHolder.storyBtnPlay.setOnClickListener(searchButtonClick);
        viewHolder.storyContent.setOnClickListener(searchButtonClick);
        viewHolder.storyDownload.setOnClickListener(searchButtonClick);

        // 判断是否有导读
        if (searchResultEntity.getFileType().equals("1")) {
            viewHolder.mImageView2.setVisibility(View.VISIBLE);
            viewHolder.mImageView2.setImageResource(R.drawable.search_image_guidance);
        } else {
            viewHolder.mImageView2.setVisibility(View.GONE);
        }

        String imageUrl = searchResultEntity.getPicSrc();
        // The image loader loads asynchronously into the view, so a recycled row is redirected to
        // the new URL on each bind.
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());
        return convertView;
    }

    // 选中某一项
    public void setSelectItem(int selectItem) {
        // Picking the same row while it is expanded collapses it, and any other pick expands. For
        // example, selecting 3 gives true, selecting 3 again gives false, a third time gives true,
        // and then selecting 5 gives true.
        expanded = !(selectItem == setSelectItem && expanded);
        this.setSelectItem = selectItem;
        // This method does not notify the list, so the caller must call notifyDataSetChanged for
        // the new selection to be drawn.
        istrue = new boolean[searchResultEntities.size()];
    }

    // 设置ListView显示的数据
    public void setData(List<SearchResultEntity> searchResultEntities) {
        // istrue is not resized here. It is not read again until the next setSelectItem call,
        // which reallocates it, because the selection is reset to -1. Unlike the constructor, a
        // null list is stored as it is, and getCount then throws.
        this.searchResultEntities = searchResultEntities;
        setSelectItem = -1;
        notifyDataSetChanged();
    }

    // 刷新列表, isNew为true时清除选中项
    public void myNotifyDataSetChanged(boolean isNew) {
        // Passing false keeps both the selection and the expanded state across the refresh.
        if (isNew) {
            this.setSelectItem = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView storyName;
        private TextView storyLike;
        private TextView storyListened;
        private TextView storyDuration;
        private TextView storyTag;
        private TextView storyType;
        private ImageView storyImage;
        private ImageView storyBtnPlay;
        private Button storyDownload;
        private Button storyFavorite;
        private Button storyContent;
        private Button storyPlan;
        private Button storyPlay;
        private RelativeLayout relativeLayout;
        private LinearLayout relativeLayout2;
        private LinearLayout mLinearLayout;
        private ImageView payImage;
        private ImageView mImageView2;
    }
}
