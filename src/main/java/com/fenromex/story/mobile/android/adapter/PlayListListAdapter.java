/*
 * Shows the stories of a play list in a RecyclerView and keeps that list, the story table and the
 * shared MediaPlayerManager in step. Tapping a row reaches the listener through the position
 * stored as the row's tag. setSelectItem records the chosen row and sizes the istrue flags, and
 * the next bind expands or collapses that row's action panel. Drag moves reorder the in-memory
 * list through adjacent swaps and mark it dirty. clearView drops the selection on release, and
 * changed writes the new order to the database. Deleting from the panel edits the player queue,
 * clears the story's list name and broadcasts the change.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.MyItemTouchCallback;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the click listener of every row view it inflates, so one instance handles taps for all
 * rows.
 */
public class PlayListListAdapter extends RecyclerView.Adapter<PlayListListAdapter.MyViewHolder> implements MyItemTouchCallback.ItemTouchAdapter, View.OnClickListener {
    private static final String TAG = PlayListListAdapter.class.getSimpleName();
    private Context context;
    private List<StoryInformation> results;
    private DBManager dbManager;
    private MediaPlayerManager mediaPlayerManager = null;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    /**
     * Index of the row whose panel the next bind toggles; -1 means no selection, and every bound
     * row is then drawn collapsed.
     */
    private int setSelectItem = -1;
    /**
     * Per-row flags, allocated only by setSelectItem with one slot per story at that moment; null
     * until the first selection, so binds guard against null and against indexes past its end.
     */
    private boolean[] istrue;
    /**
     * Set to 1 by onMove to mark the order as changed; changed writes to the database only when it
     * is 1.
     */
    private int flag = 0;
    private int toMove;
    private MyViewHolder mMyViewHolder;

    /**
     * Keeps the caller's list by reference, so onMove and onSwiped reorder and shrink that same
     * list; the context is taken later from the parent in onCreateViewHolder.
     */
    public PlayListListAdapter(List<StoryInformation> results, DBManager dbManager, MediaPlayerManager mediaPlayerManager) {
        this.results = results;
        this.dbManager = dbManager;
        this.mediaPlayerManager = mediaPlayerManager;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Used by bind-time listeners and resource lookups, so it is null until the first view
        // holder has been created.
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.popwindow_list_playerlist, parent, false);
        // The row itself clicks through onClick below, which reads the position from the tag set
        // in onBindViewHolder.
        itemView.setOnClickListener(this);
        MyViewHolder myViewHolder = new MyViewHolder(itemView);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

            StoryInformation storyInformation = results.get(position);
            // Stored as an Integer so the shared onClick can report which row was tapped.
            holder.itemView.setTag(position);
            LogUtil.e("setTag:" + position);
            if (setSelectItem != -1) {

                LogUtil.e("setSelectItem:" + setSelectItem);
                // Set again on every bind so the loop below finds the selected slot; the branch
                // for the selected row clears it after toggling.
                istrue[setSelectItem] = true;
                for (int i = 0; i < results.size(); i++) {
                    if (i >= istrue.length) {
                        break;
                    }
                    if (istrue[i]) {
                        // Only the selected row toggles, and it does so from the holder's current
                        // panel state: a visible panel is hidden on white, a hidden one is shown
                        // in the selection color. Any other row bound while the flag is set is
                        // drawn collapsed.
                        if (setSelectItem == position) {
                            if (holder.llLayout2.getVisibility()==View.VISIBLE) {
                                holder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                                holder.llLayout2.setVisibility(View.GONE);
                                istrue[i] = false;
                            } else {
                                int color= context.getResources().getColor(R.color.list_adapter_select);
                                holder.relativeLayout.setBackgroundColor(color);
                                holder.llLayout2.setBackgroundColor(color);
                                holder.llLayout2.setVisibility(View.VISIBLE);
                                istrue[i] = false;
                            }
                        } else {
                            holder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            holder.llLayout2.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // With no selection every row is drawn collapsed on white, and its flag is cleared
                // if the array still covers that position.
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.llLayout2.setVisibility(View.GONE);
                if (istrue != null) {
                    if (position<istrue.length)
                    istrue[position] = false;
                }
            }

            //设置界面元素
            holder.storyName.setText(storyInformation.getStoryName());
            // The guide icon shows only for stories with a non-null, non-empty source story id.
            if (storyInformation.getSourceStoryNid() != null &&
                    !storyInformation.getSourceStoryNid().equals("")) {
                holder.guideImage.setVisibility(View.VISIBLE);
            } else {
                holder.guideImage.setVisibility(View.GONE);
            }
            // A stored duration of 0 means none is known, so the length is read from the local
            // recording if there is one; with no recording the field is left blank.
            if (storyInformation.getStoryDurationTime() == 0) {
                if (storyInformation.getStoryLocalRecording() == null ||
                        storyInformation.getStoryLocalRecording().equals("")) {
                    holder.storyDuration.setText("");
                } else {
                    File file = new File(storyInformation.getStoryLocalRecording());
                    // A path that no longer exists on disk also leaves the field blank.
                    if (!file.exists()) {
                        holder.storyDuration.setText("");
                    } else {
                        // prepare() runs synchronously on the bind thread, and the finally block
                        // releases the player whether reading succeeds or fails.
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(storyInformation.getStoryLocalRecording());
                            mp.prepare();
                            holder.storyDuration.setText(Common.formatSecondTime(mp.getDuration()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            holder.storyDuration.setText("");
                        } finally {
                            mp.release();
                        }
                    }
                }
            } else {
                holder.storyDuration.setText(Common.formatSecondTime((int) storyInformation.getStoryDurationTime()));
            }
            // The percentage is the played value modulo 100, with a nonzero exact multiple of 100
            // shown as 100: 250 gives 50%, 200 gives 100%, and 0 gives 0%.
            int tempPlayedTime = 0;
            if (storyInformation.getStoryPlayedTime() != 0) {
                tempPlayedTime = storyInformation.getStoryPlayedTime() % 100;
                if (tempPlayedTime == 0) {
                    tempPlayedTime = 100;
                }
            }
            holder.storyProgress.setText(tempPlayedTime + "%");
            if (!TextUtils.isEmpty(storyInformation.getStoryTage())) {
                holder.storyTag.setText(storyInformation.getStoryTage());
            } else {
                holder.storyTag.setText(R.string.no_tag);
            }
            String tempPic = "";
            if (storyInformation.getStoryLocalPicture() == null || "".equals(storyInformation.getStoryLocalPicture())) {
                tempPic = storyInformation.getStoryPictureUrl();
            } else {
                tempPic = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
            }
            ImageLoader.getInstance().displayImage(tempPic, holder.storyImage, ImageLoadOptions.getImageLoadOptions());
            //设置按钮
            holder.storyContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity receives the whole story serialized, plus a fixed action
                    // string.
                    Intent goAllDetail = new Intent(context, AllDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("myStory", storyInformation);
                    bundle.putString("action", "play_history_detail_for_list");
                    goAllDetail.putExtras(bundle);
                    context.startActivity(goAllDetail);
                }
            });
            // The image button and the panel's play button run the same action.
            holder.storyBtnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ItemOfListDo().update(MyApplication.getInstance(), context, dbManager, storyInformation);
                }
            });
            holder.storyPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ItemOfListDo().update(MyApplication.getInstance(), context, dbManager, storyInformation);
                }
            });
            holder.storyDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing changes until the user confirms; cancel only dismisses the dialog.
                    MyAlertDialog myAlertDialog = new MyAlertDialog(context,
                            context.getString(R.string.my_alert_dialog_warn),
                            context.getString(R.string.play_list_list_remove_story));
                    myAlertDialog.setAlertDialog(
                            context.getString(R.string.my_alert_dialog_sure),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();

                                    // The queue is adjusted only when a story is loaded. With a
                                    // single queued story, a playing player is paused and the play
                                    // screen is told to reset. Otherwise the queue is refreshed,
                                    // and if the deleted story is the one loaded (matched by URL),
                                    // playback moves to the next story.
                                    if (mediaPlayerManager != null
                                            && mediaPlayerManager.getStoryInformation() != null) {
                                        List<Object> storyInformations = mediaPlayerManager.getStoryInformations();
                                        if (storyInformations.size() == 1) {
                                            if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
                                                mediaPlayerManager.pauseOrPlayer();
                                                //更新播放界面播放按钮
                                                context.sendBroadcast(new Intent(
                                                        "com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_RESET));
                                            }
                                        } else {
                                            if (mediaPlayerManager.getStoryInformation()
                                                    .getStoryUrl()
                                                    .equals(storyInformation.getStoryUrl())) {
                                                LogUtil.e("删除的正在播放的");
                                                mediaPlayerManager.setStoryInformations();
                                                mediaPlayerManager.nextPlayer();


                                            } else {

                                                LogUtil.e("删除的不是正在播放的");
                                                mediaPlayerManager.setStoryInformations();


                                            }
                                        }
                                    }
                                    //设置播放列表为空
                                    storyInformation.setStoryPlayerList("");
                                    // The story stays in the table; only its play-list name is
                                    // cleared, on the row matched by its SQL id.
                                    ContentValues cv = new ContentValues();
                                    cv.put("story_list_name",storyInformation.getStoryPlayerList());
                                    dbManager.update(DBHelper.DB_STORY_TABLE, cv, DBHelper.ID + "=?", new String[]{storyInformation.getStorySQLId() + ""});
                                    //更新侧边栏播放列表
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast")
                                            .putExtra("state", DownLoadManager.STATE_DELETEINDEXLIST)
                                            .putExtra("fileInfo", storyInformation));
                                    //更两个播放列表
                                    context.sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_INIT));
                               // This second queue refresh runs after the database row has been
                               // changed, unlike the refreshes above.
                               mediaPlayerManager.setStoryInformations();
                                }
                            },
                            context.getString(R.string.btn_cancel),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
            holder.storyPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a date-time picker dialog for this story, with null as its second
                    // argument.
                    DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                            context, null, storyInformation);
                    dateTimePicKDialog.dateTimePicKDialog();
                }
            });



    }

    /**
     * Returns its argument unchanged and reads no adapter state.
     */
    public StoryInformation getStory(StoryInformation storyInformation) {
        return storyInformation;
    }

    /**
     * Replaces the list and rebinds every row. istrue keeps its old length; binds guard against
     * the mismatch, and the next setSelectItem reallocates it.
     */
    public void setData(List<StoryInformation> lists) {
        this.results = lists;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onMove(final int fromPosition, final int toPosition) {
        // The flag lets changed persist the new order later; toMove keeps the last target
        // position.
        toMove = toPosition;
        flag = 1;

        //交换数据源
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(results, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(results, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(int position) {
        //滑动
        results.remove(position);
        // The swiped story leaves only the in-memory list; nothing here touches the database or
        // the player.
        notifyItemRemoved(position);
    }

    @Override
    public void clearView() {
        //松开滑动
        if (istrue != null) {
            // On release every flag is cleared and the selection dropped, so the full rebind draws
            // all rows collapsed.
            for (int i = 0; i < istrue.length; i++) {
                istrue[i] = false;
            }
        }
        setSelectItem = -1;
        notifyDataSetChanged();
    }

    @Override
    public int onSelectedChanged(int position) {
        // Always returns 0, whatever the position.
        return 0;
    }

    public void changed() {
        //放开后更新数据库
        if (flag == 1) {
            // Runs only after at least one onMove. Each story's position becomes its list index
            // and is written as story_list_order to its row. One ContentValues is reused, with its
            // single key overwritten on each pass. flag stays 1 afterwards, so every later call
            // rewrites all rows.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < results.size(); i++) {
                StoryInformation bean = results.get(i);
                //如果更改listview就需要在数据库中更改
                bean.setStoryPosition(i);
                cv.put("story_list_order", bean.getStoryPosition());
                dbManager.update(DBHelper.DB_STORY_TABLE, cv, DBHelper.ID + "=?", new String[]{bean.getStorySQLId() + ""});
            }
        }
    }

    /**
     * Holds one row's views: llLayout2 is the panel that bind shows or hides for the selected row,
     * and relativeLayout is the row whose background marks the selection.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView storyName;
        TextView storyDuration;
        TextView storyProgress;
        TextView storyTag;
        ImageView storyImage;
        Button storyContent;
        Button storyPlan;
        Button storyDelete;
        Button storyPlay;
        ImageButton storyBtnPlay;
        ImageView guideImage;
        private LinearLayout llLayout2;
        private RelativeLayout relativeLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.popwindow_list_playlist_rl);
            llLayout2 = (LinearLayout) itemView.findViewById(R.id.popwindow_list_playlist_rl1);
            storyName = (TextView) itemView.findViewById(R.id.popwindow_list_playerlist_storyname);
            storyDuration = (TextView) itemView.findViewById(R.id.popwindow_list_playerlist_storyduration);
            storyProgress = (TextView) itemView.findViewById(R.id.popwindow_list_playerlist_progress);
            storyTag = (TextView) itemView.findViewById(R.id.popwindow_list_playerlist_type);
            storyImage = (ImageView) itemView.findViewById(R.id.popwindow_list_playerlist_imageview);
            storyContent = (Button) itemView.findViewById(R.id.popwindow_list_playerlist_content);
            storyPlan = (Button) itemView.findViewById(R.id.popwindow_list_playerlist_plan);
            storyDelete = (Button) itemView.findViewById(R.id.popwindow_list_playerlist_delete);
            storyPlay = (Button) itemView.findViewById(R.id.popwindow_list_playerlist_play);
            storyBtnPlay = (ImageButton) itemView.findViewById(R.id.popwindow_list_playerlist_btnplay);
            guideImage = (ImageView) itemView.findViewById(R.id.guide_image);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, row taps do nothing. The position is the one stored at the last
        // bind of this view.
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
            LogUtil.e("getTag:" + v.getTag());
        }
    }

    /**
     * Records the selection and makes istrue match the current list size: an array of the same
     * size is cleared in place, while a null or differently sized one is replaced by a new
     * all-false array. It doesn't notify the adapter, so the change shows at the next bind.
     */
    public void setSelectItem(int selectItem) {
        this.setSelectItem = selectItem;
        if (istrue!=null) {
            if (istrue.length==results.size()) {

                for (int i = 0; i < istrue.length; i++) {
                    istrue[i] = false;
                }
            } else {

                istrue=null;
                istrue = new boolean[results.size()];
            }
        } else {
            istrue = new boolean[results.size()];
        }
    }

    //define interface
    public static interface OnRecyclerViewItemClickListener {
        /**
         * Receives the tapped row view and the position taken from its tag.
         */
        void onItemClick(View view, int position);
    }

    //为外部设置监听器
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
