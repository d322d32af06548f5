/*
 * Feeds a list of previously played stories into an Android list view, inflating one row per story
 * and filling in its name, cover image, play mode, last play time, progress and play count. Each
 * bind also gives the row's buttons click handlers for that row's story: open the detail screen,
 * play it again through ItemOfListDo, or schedule it through DateTimePickDialogUtil. setSelectItem
 * records the tapped row and toggles whether it is expanded, and getView reads that state to show
 * or hide the row's lower panel. setData swaps in a new list and clears the selection before
 * asking the view to redraw.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class PlayHistoryListAdapter extends BaseAdapter {

    private List<StoryInformation> storyInformations;
    private Context context;
    private LayoutInflater layoutInflater;
    private MediaPlayerManager mediaPlayerManager = null;
    /**
     * Position of the row last passed to setSelectItem, or -1 when no row is selected.
     */
    private int setSelectItem = -1;
    /**
     * Per-row flags that setSelectItem reallocates to all false; getView only ever sets and clears
     * the entry at the selected position.
     */
    private boolean[] istrue;
    /**
     * Whether the selected row should be drawn with its lower panel open; setSelectItem toggles
     * it.
     */
    private boolean expanded;
    private DBManager dbManager;

    public PlayHistoryListAdapter(Context context, List<StoryInformation> storyInformations, DBManager dbManager, MediaPlayerManager mediaPlayerManager) {
        // A null list is swapped for an empty one, so getCount returns 0 instead of throwing.
        if (storyInformations == null) {
            storyInformations = new ArrayList<StoryInformation>();
        }
        this.dbManager = dbManager;
        this.mediaPlayerManager = mediaPlayerManager;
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
        // The position is the id, so ids do not follow a story when setData replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        final StoryInformation storyInformation = storyInformations.get(position);

        // Rows are recycled: a new row is inflated and its views looked up once, and reused rows
        // get the cached holder back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.popwindow_list_playhistory, null);

            viewHolder.storyName = (TextView) convertView.findViewById(R.id.popwindow_list_playhistory_stroyname);
            viewHolder.playMode = (TextView) convertView.findViewById(R.id.popwindow_list_playhistory_mode);
            viewHolder.playTime = (TextView) convertView.findViewById(R.id.popwindow_list_playhistory_playtime);
            viewHolder.storyProgress = (TextView) convertView.findViewById(R.id.popwindow_list_playhistory_playprogress);
            viewHolder.storyNumber = (TextView) convertView.findViewById(R.id.popwindow_list_playhistory_number);
            viewHolder.storyImage = (ImageView) convertView.findViewById(R.id.popwindow_list_playhistory_imageview);
            viewHolder.storyContent = (Button) convertView.findViewById(R.id.popwindow_list_playhistory_content);
            viewHolder.storyPlan = (Button) convertView.findViewById(R.id.popwindow_list_playhistory_plan);
            viewHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.popwindow_list_playhistory_rl);
            viewHolder.relativeLayout2 = (RelativeLayout) convertView.findViewById(R.id.popwindow_list_playhistory_rl1);
            viewHolder.storyPlaySingle = (ImageButton) convertView.findViewById(R.id.fragment_planlistened_list_btnplay);
            viewHolder.storyPlay = (Button) convertView.findViewById(R.id.popwindow_list_playhistory_play);
            viewHolder.guideImage=(ImageView) convertView.findViewById(R.id.guide_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind, so a recycled row's buttons act on the story it
        // shows now rather than the one it showed before.
        viewHolder.storyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AllDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The story goes to AllDetailsActivity serialized under "myStory", together with
                // an action string under "action".
                bundle.putSerializable("myStory", storyInformation);
                bundle.putString("action","play_history_detail_for_delete");
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        viewHolder.storyName.setText(storyInformation.getStoryName());

        // Played time holds the play count in hundreds and the progress percentage in the remainder
        int progress = 0;
        // For example, a stored 250 gives 50% and count 2, and 300 leaves a remainder of 0, which
        // is shown as 100% with count 3. A stored 0 stays at 0%.
        if (storyInformation.getStoryPlayedTime() != 0) {
            progress = storyInformation.getStoryPlayedTime() % 100;
            if (progress == 0) {
                progress = 100;
            }
        }
        int number = storyInformation.getStoryPlayedTime() / 100;
        // The count is floored at 1, so stored values from 0 to 99 all show a count of 1.
        if (number < 1)
            number = 1;

        // The guide marker appears only when the story has a non-null, non-empty source story nid.
        if(storyInformation.getSourceStoryNid()!=null && !storyInformation.getSourceStoryNid().equals("")){
            viewHolder.guideImage.setVisibility(View.VISIBLE);
        }else{
            viewHolder.guideImage.setVisibility(View.GONE);
        }

        String imageUrl;
        // A local picture path takes precedence and is wrapped as a file-scheme URI for
        // ImageLoader; otherwise the remote URL is loaded.
        if (storyInformation.getStoryLocalPicture() == null ||  "".equals(storyInformation.getStoryLocalPicture())) {
            imageUrl = storyInformation.getStoryPictureUrl();
        }
        else{
            imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
        }
        ImageLoader.getInstance().displayImage(imageUrl, viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());

        // Only the exact state "DOWNLOAD_DOWNLADED" labels the row as local (本地). Any other value,
        // including null or empty, labels it as a preview (试听). The time, progress and count are
        // filled in the same way in all three branches.
        if (storyInformation.getStoryDownloadState() != null && !storyInformation.getStoryDownloadState().equals("")) {
            if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                viewHolder.playMode.setText("本地");
                viewHolder.playTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
                viewHolder.storyProgress.setText(progress + "%");
                viewHolder.storyNumber.setText(number + "");

            } else {
                viewHolder.playMode.setText("试听");
                viewHolder.playTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
                viewHolder.storyProgress.setText(progress + "%");
                viewHolder.storyNumber.setText(number + "");
            }
        } else {
            viewHolder.playMode.setText("试听");
            viewHolder.playTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
            viewHolder.storyProgress.setText(progress + "%");
            viewHolder.storyNumber.setText(number + "");
        }

        View.OnClickListener storyPlayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        viewHolder.storyPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The text play button and the image play button make the same call, each creating
                // a new ItemOfListDo for this row's story.
                new ItemOfListDo().update(MyApplication.getInstance(), context, dbManager, storyInformation);
            }
        });

        viewHolder.storyPlaySingle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new ItemOfListDo().update(MyApplication.getInstance(), context, dbManager, storyInformation);
            }
        });

        viewHolder.storyPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a date-time picker for this row's story, with null passed as the second
                // argument.
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation);
                dateTimePicKDialog.dateTimePicKDialog();
            }
        });

        // The selected row is drawn from the stored expanded flag, which setSelectItem flips when
        // the same row is selected again, so a rebind keeps its state. Any other row bound while a
        // flag is set, or while none is, is collapsed to a white background.
        if (setSelectItem != -1) {
            // The flag is set again on every bind, so clearing it below only affects the rest of
            // this loop. This write needs setSelectItem to be below the length of istrue.
            istrue[setSelectItem] = true;
            for (int i = 0; i < getCount(); i++) {
                // Stops the scan when the list has grown since setSelectItem sized istrue, so no
                // index past the array is read.
                if (i >= istrue.length)
                    break;
                if (istrue[i]) {
                    // Only the selected index can be flagged. The selected row follows expanded,
                    // opening or closing its panel, and every other row is drawn white with the
                    // panel hidden.
                    if (setSelectItem == position) {
                        if (!expanded) {
                            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHolder.relativeLayout2.setVisibility(View.GONE);
                            istrue[i] = false;
                        } else {
                            // The selection color is applied to both layouts, so the open panel
                            // matches the row above it.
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
        } else {
            viewHolder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.relativeLayout2.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the row's views so findViewById runs only when a row is inflated, not on every rebind.
     */
    static class ViewHolder {
        private TextView storyName;
        private TextView playMode;
        private TextView playTime;
        private TextView storyProgress;
        private ImageView storyImage;
        private Button storyContent;
        private Button storyPlan;
        private TextView storyNumber;
        private RelativeLayout relativeLayout;
        private RelativeLayout relativeLayout2;
        private ImageButton storyPlaySingle;
        private Button storyPlay;
        private ImageView guideImage;
    }

    public void setSelectItem(int setSelectItem) {
        // Selecting the same row twice flips expanded, and any other row always opens. Starting
        // from -1, selecting 3 gives true, selecting 3 again gives false, selecting 3 once more
        // gives true, and then selecting 5 gives true.
        expanded = !(setSelectItem == this.setSelectItem && expanded);
        this.setSelectItem = setSelectItem;
        // The flags are sized to the current count, so the position passed in must be below
        // getCount or getView's write fails.
        istrue = new boolean[getCount()];
    }

    public void setData(List<StoryInformation> storyInformations) {
        // Resetting the selection to -1 makes getView draw every row collapsed and stop reading
        // the old istrue. It also means the next setSelectItem call always opens its row.
        this.storyInformations=storyInformations;
        setSelectItem=-1;
        this.notifyDataSetChanged();
    }
}
