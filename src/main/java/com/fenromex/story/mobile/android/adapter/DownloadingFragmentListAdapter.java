/*
 * Backs a list of story downloads that are in progress. Each row shows the story's name, download
 * time and cover image, a percentage progress bar, optional error text, and pause/resume and
 * delete buttons. Rows come from a List<Object> whose elements are cast to StoryInformation.
 * setData replaces that list; updateProgress and the button handlers change its items in place.
 * The handlers drive downloads through broadcasts on one action string, by starting
 * DownloadService and by updating database rows. The state strings DOWNLOAD_DOWNLOADING,
 * DOWNLOAD_WAITE and DOWNLOAD_SPECIAL decide which button icon a row shows and what pause and
 * delete do.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.biz.DownLoadUtil;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.ThreadDao;
import com.fenromex.story.mobile.android.dao.ThreadDaoImp;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.util.CheckServiceIsRun;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every list element must be a StoryInformation, because getView, stopDownload, startDownService
 * and updateProgress all cast without checking.
 */
public class DownloadingFragmentListAdapter extends BaseAdapter {
    private Context context;
    private List<Object> storyInformations;
    private LayoutInflater layoutInflater;

    /**
     * Maps a story URL to the error message shown on that row. Entries are only added or
     * overwritten, so a message stays on that URL's row on every later redraw.
     */
    private HashMap<String, String> errorMap;


    /**
     * A null list becomes an empty one, so getCount returns 0 instead of throwing. A non-null list
     * is kept by reference, so the caller's later edits appear after notifyDataSetChanged.
     */
    public DownloadingFragmentListAdapter(Context context, List<Object> storyInformations) {
        if (storyInformations == null) {
            storyInformations = new ArrayList<>();
        }
        errorMap = new HashMap<>();
        this.context = context;
        this.storyInformations = storyInformations;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /***
     * 收集下载错误信息
     * @param url
     * @param errorInfor
     */
    public void setError(String url, String errorInfor) {
        if (errorMap == null) {
            errorMap = new HashMap<>();
        }
        errorMap.put(url, errorInfor);
        notifyDataSetChanged();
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
        // The item ID is simply the row position, so it does not follow an item if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StoryInformation storyInformation = (StoryInformation) storyInformations.get(position);
        final ViewHolder viewHolder;
        // Rows are recycled: the holder is built once per inflated view and kept in its tag. Every
        // bind must therefore set each widget's state in all branches, which is why error text and
        // footer visibility are reset below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.fragment_downloading_list, null);
            viewHolder.storyName = convertView.findViewById(R.id.fragment_downloading_list_storyName);
            viewHolder.storyDownloadDate = convertView.findViewById(R.id.fragment_downloading_list_downloadDate);
            viewHolder.storyImage = convertView.findViewById(R.id.fragment_downloading_list_stroyImage);
            viewHolder.storyProgressBar = convertView.findViewById(R.id.fragment_downloading_list_ProgressBar);
            viewHolder.storyPause = convertView.findViewById(R.id.fragment_downloading_list_btn_pause);
            viewHolder.storyDelete = convertView.findViewById(R.id.fragment_downloading_list_btn_delete);
            viewHolder.errorInfor = convertView.findViewById(R.id.fragment_downloading_error_infor);

            viewHolder.mLinearLayout = convertView.findViewById(R.id.fragment_downloing_below_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String storyUrl = storyInformation.getStoryUrl();
        LogUtil.e("下载错误信息收集storyUrl:" + storyUrl);
        // key stays empty unless this row's URL has a recorded error, and iserror is true only in
        // that case.
        boolean iserror = false;
        String key = "";
        // This row's URL is looked up among the keys. The text shown is the message stored under
        // that key.
        if (errorMap.size() != 0) {
            if (errorMap.containsKey(storyUrl)) {
                key = storyUrl;
                LogUtil.e("下载错误信息收集 key:" + key);
                iserror = true;
            }

        }

        LogUtil.e("position" + position);
        LogUtil.e("storyInformations.size()" + storyInformations.size());
        // The extra bottom layout shows only on the last row, and only when the list has more than
        // three rows. For example, with 5 rows position 4 shows it; with 3 rows position 2 fails
        // position > 2, so no row shows it.
        if (position == storyInformations.size() - 1 && position > 2) {
            LogUtil.e("最后一个");
            viewHolder.mLinearLayout.setVisibility(View.VISIBLE);
        } else {

            LogUtil.e("不是最后一个");
            viewHolder.mLinearLayout.setVisibility(View.GONE);
        }
        if (iserror) {
            if (!key.equals("")) {
                try {
                    LogUtil.e("下载错误信息收集 :" + errorMap.get(key));
                    // INVISIBLE rather than GONE is used when hiding, so the error line keeps its
                    // space and row height does not jump when an error arrives.
                    viewHolder.errorInfor.setVisibility(View.VISIBLE);
                    viewHolder.errorInfor.setText(errorMap.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                viewHolder.errorInfor.setText("");
                viewHolder.errorInfor.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.errorInfor.setText("");
            viewHolder.errorInfor.setVisibility(View.INVISIBLE);

        }


        // A running download shows the stop icon. A waiting or paused (DOWNLOAD_SPECIAL) download
        // shows the start icon. Any other state leaves the icon unchanged.
        if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLOADING")) {
            viewHolder.storyPause.setBackgroundResource(R.drawable.downloading_stop);
        }
        LogUtil.e(storyInformation.getStoryDownloadState());
        if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_WAITE") ||
                storyInformation.getStoryDownloadState().equals("DOWNLOAD_SPECIAL")) {
            viewHolder.storyPause.setBackgroundResource(R.drawable.downloading_start);
        }
        viewHolder.storyName.setText(storyInformation.getStoryName());
        viewHolder.storyDownloadDate.setText("下载于:" + Common.parseTime(storyInformation.getStoryDownloadTime()));
        viewHolder.storyProgressBar.setMax(100);
        long progressBarLength;
        // The zero check avoids dividing by zero. Multiplying before dividing keeps integer
        // precision: 3,500,000 of 10,000,000 gives 350,000,000 / 10,000,000 = 35 percent. long
        // arithmetic keeps the product from overflowing int.
        if (storyInformation.getStoryFileSize() == 0
                || storyInformation.getStoryDownloadedSize() == 0) {
            viewHolder.storyProgressBar.setProgress(0);
        } else {
            LogUtil.e("progressBarLength:down:"
                    + storyInformation.getStoryDownloadedSize());
            LogUtil.e("progressBarLength:file:"
                    + storyInformation.getStoryFileSize());
            progressBarLength = (storyInformation.getStoryDownloadedSize() * 100)
                    / storyInformation.getStoryFileSize();
            viewHolder.storyProgressBar.setProgress((int) progressBarLength);
        }
        // A new listener is made on each bind, so it refers to this row's current item and
        // position, and each one opens its own DBManager.
        ButtonClick buttonClick = new ButtonClick(storyInformation,
                viewHolder.storyPause, viewHolder.storyDelete, position);
        viewHolder.storyPause.setOnClickListener(buttonClick);
        viewHolder.storyDelete.setOnClickListener(buttonClick);
        String name = "";
        // A saved local picture is preferred and wrapped as a file URI for ImageLoader; otherwise
        // the remote picture URL is loaded.
        if (storyInformation.getStoryLocalPicture() != null
                && !"".equals(storyInformation.getStoryLocalPicture())) {
            name = ImageDownloader.Scheme.FILE
                    .wrap(storyInformation.getStoryLocalPicture());
        } else {
            name = storyInformation.getStoryPictureUrl();
            LogUtil.e(name);
        }

        ImageLoader.getInstance().displayImage(name,
                viewHolder.storyImage, ImageLoadOptions.getImageLoadOptions());

        // A non-empty product ID hides the pause button. A null ID fails the first test only if ""
        // equals it, which it never does, so null falls through to the null check and the button
        // stays visible.
        if (!"".equals(storyInformation.getStoryProductID()) &&
                storyInformation.getStoryProductID() != null) {
            viewHolder.storyPause.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.storyPause.setVisibility(View.VISIBLE);
        }

        // The delete icon goes through ImageLoader using the drawable scheme with the resource ID,
        // rather than being set directly.
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.btn_delete,
                viewHolder.storyDelete, ImageLoadOptions.getImageLoadOptions());
        return convertView;
    }

    /**
     * Holds the row's widgets, so recycled views skip repeated findViewById lookups.
     */
    static class ViewHolder {
        private TextView storyName;
        private TextView storyDownloadDate;
        private ImageView storyImage;
        private ProgressBar storyProgressBar;
        private ImageView storyPause;
        private ImageView storyDelete;
        private TextView errorInfor;
        private LinearLayout mLinearLayout;
    }

    /**
     * 点击事件类
     *
     */
    private class ButtonClick implements View.OnClickListener {

        /**
         * The item this row was bound to. startDownService updates this object's state, while
         * stopDownload updates the object it reads from the list.
         */
        private StoryInformation storyInformation;
        private ImageView pause, delete;
        /**
         * Created only when a paused (DOWNLOAD_SPECIAL) item is deleted, to remove its thread
         * record.
         */
        private ThreadDao mDao = null;
        private DBManager dbManager;
        /**
         * The position at bind time. stopDownload and startDownService read the list at this
         * index, so the list must not shrink or reorder between binding and the click.
         */
        private int pozition;

        public ButtonClick(StoryInformation storyInformation, ImageView pause,
                           ImageView delete, int pozition) {
            this.storyInformation = storyInformation;
            this.pause = pause;
            this.delete = delete;
            this.dbManager = new DBManager(context,
                    DBHelper.getDBName(context));
            this.pozition = pozition;

        }

        @Override
        public void onClick(View v) {
            // Both buttons share one listener and are told apart by view ID.
            switch (v.getId()) {
                case R.id.fragment_downloading_list_btn_delete:
                    MyAlertDialog deleteDialog = new MyAlertDialog(context, context.getString(R.string.my_alert_dialog_warn),
                            context.getString(R.string.downloading_fragement_list_adapter_delete));
                    deleteDialog.setAlertDialog(context.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.e(storyInformation.getStoryDownloadState());
                            // Deletion depends on the current state. For DOWNLOADING, a pause
                            // broadcast goes out first, then a STATE_DELETE broadcast carrying the
                            // item, then the row is marked DOWNLOAD_DELETE. For SPECIAL, the
                            // thread record for the recording URL is deleted, the row is marked
                            // and UPDATE_SQL is broadcast. For WAITE, the row is marked and
                            // UPDATE_SQL is broadcast. Any other state changes nothing in the
                            // database, but the file deletion below still runs.
                            if ("DOWNLOAD_DOWNLOADING".equals(storyInformation.getStoryDownloadState())) {
                                stopDownload(pozition);
                                ContentValues values2 = new ContentValues();
                                context.sendBroadcast(new Intent(
                                        "com.fenromex.story.mobile.download.brocast")
                                        .putExtra("state", DownLoadManager.STATE_DELETE)
                                        .putExtra("fileInfo", storyInformation));
                                // Rows are matched by story_url, so every row with that URL is
                                // marked, not just one.
                                values2.put("story_downloaded_state", "DOWNLOAD_DELETE");
                                dbManager.update(DBHelper.DB_STORY_TABLE,
                                        values2, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                            } else if ("DOWNLOAD_SPECIAL".equals(storyInformation.getStoryDownloadState())) {
                                ContentValues values2 = new ContentValues();
                                values2.put("story_downloaded_state", "DOWNLOAD_DELETE");
                                mDao = new ThreadDaoImp(context);
                                mDao.deleteThread(storyInformation.getStoryRecordingUrl());
                                dbManager.update(DBHelper.DB_STORY_TABLE,
                                        values2, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                                LogUtil.e("201");
                                context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));
                            } else if ("DOWNLOAD_WAITE".equals(storyInformation.getStoryDownloadState())) {
                                ContentValues values2 = new ContentValues();
                                values2.put("story_downloaded_state", "DOWNLOAD_DELETE");
                                dbManager.update(DBHelper.DB_STORY_TABLE,
                                        values2, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                                LogUtil.e("208");
                                context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));
                            }

                            //删除文件
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The file scan runs on a background thread after any of the
                                    // branches above. It deletes plain files in the download
                                    // folder whose name equals the name DownLoadUtil derives from
                                    // the recording URL, and skips the scan when that URL is null.
                                    File downloadFileFolder = new File(DownloadService.getDownloadPath());
                                    File[] files = downloadFileFolder.listFiles();
                                    // listFiles returns null when the folder is missing or is not
                                    // a directory, so both the null and empty cases skip the loop.
                                    if (files != null && files.length != 0) {
                                        for (int i = 0; i < files.length; i++) {
                                            if (files[i].isFile() && storyInformation.getStoryRecordingUrl() != null
                                                    && files[i].getName().equals(new DownLoadUtil().getName(storyInformation.getStoryRecordingUrl()))) {
                                                files[i].delete();
                                            }
                                        }
                                    }
                                }
                            }).start();
                            // The dialog closes at once, without waiting for the background
                            // deletion to finish.
                            dialog.dismiss();
                        }
                    }, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                    break;
                case R.id.fragment_downloading_list_btn_pause:
                    LogUtil.e("下载状态：" + storyInformation.getStoryDownloadState());
                    // The button toggles: a running download is paused, a waiting or paused one is
                    // started, and any other state does nothing.
                    if (storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLOADING")) {
                        LogUtil.e("下载状态 stop ：" + pozition);
                        stopDownload(pozition);
                    } else if (storyInformation.getStoryDownloadState()
                            .equals("DOWNLOAD_WAITE") || storyInformation.getStoryDownloadState().equals("DOWNLOAD_SPECIAL")) {
                        startDownService(pozition);
                    }
                    break;
            }
        }

        private void deleteDownloadFile() {
        }

        /**
         * Sends a STATE_PAUSE broadcast with the item, then marks it DOWNLOAD_SPECIAL only in
         * memory. No database row is written here. Only this button's icon is swapped, because the
         * list is not redrawn.
         */
        private void stopDownload(int pozition) {

            StoryInformation storyInformation = (StoryInformation) storyInformations
                    .get(pozition);
            context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast")
                    .putExtra("state", DownLoadManager.STATE_PAUSE)
                    .putExtra("fileInfo", storyInformation));
            LogUtil.e("change");
            storyInformation
                    .setStoryDownloadState("DOWNLOAD_SPECIAL");
            pause.setBackgroundResource(R.drawable.downloading_start);
        }

        /**
         * Without a network it shows a toast and returns before changing any state or icon.
         * Otherwise it either starts the service or signals the one already running.
         */
        private void startDownService(int pozition) {
            StoryInformation storyInformation = (StoryInformation) storyInformations
                    .get(pozition);
            if (!NetRequestTool.isNetworkAvailable(context)) {
                CustomToast.showToast(context, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                return;
            }
            // The running check uses the service's fully qualified class name as a string, so it
            // must match the real name of DownloadService.
            boolean isStartService = CheckServiceIsRun.isServiceWork(
                    context, "com.fenromex.story.mobile.android.service.DownloadService");
            LogUtil.e(""
                    + storyInformation.getStoryDownloadState());
            LogUtil.e(isStartService + "");
            if (!isStartService) {
                LogUtil.e("准备启动服务");
                // A fresh service gets the item and a continue flag in its start intent. A service
                // that is already running gets the item through a STATE_START broadcast.
                Intent intent = new Intent(context,
                        DownloadService.class);
                intent.setAction("START_SERCICE");
                intent.putExtra("continue", "continue");
                intent.putExtra("information", storyInformation);
                // Android 8.0 及以上需以前台服务方式启动
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 on, a background start must go through startForegroundService.
                    // The service then has to call startForeground soon after, or the system stops
                    // it.
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

            } else {
                context.sendBroadcast(new Intent(
                        "com.fenromex.story.mobile.download.brocast")
                        .putExtra("state", DownLoadManager.STATE_START)
                        .putExtra("fileInfo", storyInformation));
            }
            // The state is changed optimistically, whether the start succeeds or not, so the next
            // tap on pause sends a stop.
            this.storyInformation
                    .setStoryDownloadState("DOWNLOAD_DOWNLOADING");
            pause.setBackgroundResource(R.drawable.downloading_stop);
        }

    }

    /**
     * 在内存中更新下载列表 adapter
     *
     * @param storyInformations
     */
    public void setData(List<Object> storyInformations) {
        // The new list replaces the old one by reference and is not copied.
        this.storyInformations = storyInformations;
        notifyDataSetChanged();
    }

    /**
     * 给下载列表 ProgressBar 设置进度
     *
     * @param upStoryInfo
     * @param downloadedLength 已下载的长度
     */
    public void updateProgress(StoryInformation upStoryInfo,
                               long downloadedLength) {
        // Items are matched by story URL, and every match gets the new downloaded length. The
        // whole list redraws once per match, and getView then recomputes the percentage from this
        // length and the file size.
        for (int i = 0; i < storyInformations.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformations
                    .get(i);
            if (storyInformation.getStoryUrl().equals(upStoryInfo.getStoryUrl())) {
                storyInformation.setStoryDownloadedSize(downloadedLength);
                notifyDataSetChanged();
            }
        }
    }
}
