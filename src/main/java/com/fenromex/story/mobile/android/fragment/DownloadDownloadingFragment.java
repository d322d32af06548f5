/*
 * Shows the stories whose download is in progress, waiting or marked special, read from the story
 * table through DBManager, and keeps that list current from the app-wide download broadcast.
 * onCreateView inflates and injects the layout once, then init builds the adapter from the
 * three-state query and registerBroast starts listening; later calls reuse the cached root. The
 * receiver reruns the same query on each handled event, writes progress back to the table, and
 * after a completion sends a downloaded-state broadcast on the same action. onStart and the
 * receiver switch between the list and the hint text by list size.
 */
package com.fenromex.story.mobile.android.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.DownloadingFragmentListAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DownloadDownloadingFragment extends Fragment {

    /**
     * Held weakly, so a collected view sends onCreateView back through inflation, injection and
     * init.
     */
    private WeakReference<View> mRootView;

    /**
     * Whatever the last query returned, replaced wholesale on each refresh and handed to the
     * adapter through setData.
     */
    private List<Object> storyInformations;

    private  DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    private ListView listView;

    private DownloadingFragmentListAdapter adapter;

    private DBManager dbManager = null;
    /**
     * Flag value the receiver treats as a download error; public so senders can put it in the
     * "flag" extra.
     */
    public static final int DOWNLOAD_ERROR = 213;

    @ViewInject(R.id.fragment_ing_hint)
    private TextView tvHint;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {

        // A cached root may still be attached to the previous container, and a view can have only
        // one parent, so it is detached before being returned again.
        if(mRootView!=null && mRootView.get()!=null){
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }else {
            // Inflated without a parent; the fragment host attaches the returned view.
            View view = inflater.inflate(R.layout.fragment_downloading, null);
            mRootView = new WeakReference<View>(view);
            // Injection must run before hintTextView, which uses tvHint.
            x.view().inject(this,view);
            listView = ((ListView)view.findViewById(R.id.fragment_downloading_listView));
            init();
            registerBroast();

        }
        return  mRootView.get();
    }

    @Override
    public void onStart() {
        hintTextView();
        super.onStart();
    }

    /**
     * Empty list shows only the hint text; any rows show only the list.
     */
    void hintTextView(){
        if (storyInformations.size()!=0){
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        }else {
            listView.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
        }
    }
    /**
     *注册广播
     */
    private void registerBroast(){

        // Guard against registering a second receiver on the application context if this path runs
        // again.
        if (downLoadBroadcastRecevier != null) {
            return;
        }
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }


    /**
     * 广播接收器
     */
    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String state = intent.getStringExtra("state");
            if ("UPDATE_SQL".equals(state)){

                // Every refresh uses this selection: rows whose story_downloaded_state equals any
                // of the three bound strings, with no ordering.
                storyInformations =  dbManager.query(DBHelper.DB_STORY_TABLE,null,"story_downloaded_state = ? or " +
                                "story_downloaded_state = ? or story_downloaded_state = ?",
                        new String[]{"DOWNLOAD_DOWNLOADING","DOWNLOAD_WAITE","DOWNLOAD_SPECIAL"},null,null,null);
                if (storyInformations != null && storyInformations.size() != 0) {
                    LogUtil.e("" + storyInformations.size());
                    adapter.setData(storyInformations);//更新界面
                    // Setting the adapter again makes the ListView rebuild its rows from the new
                    // data.
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    hintTextView();
                } else {
                    hintTextView();
                    // Replaces a null or empty result with a fresh empty list, so the adapter is
                    // never given null.
                    storyInformations = new ArrayList<Object>();
                    LogUtil.e("" + storyInformations.size());
                    adapter.setData(storyInformations);//更新界面
                    listView.setAdapter(adapter);
                }

            }else {

                // Reached for any state other than "UPDATE_SQL"; a missing flag gives -1, which
                // matches none of the branches below.
                int flag = intent.getIntExtra("flag", -1);//找不到就返回-1
                if (flag == DownLoadManager.FLAG_CHANGED) {//开始更新界面
                    hintTextView();
                    storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state = ? or " +
                                    "story_downloaded_state = ? or story_downloaded_state = ?",
                            new String[]{"DOWNLOAD_DOWNLOADING", "DOWNLOAD_WAITE", "DOWNLOAD_SPECIAL"}, null, null, null);
                    adapter.setData(storyInformations);//更新界面

                    // Bytes reported so far; -1 when the extra is absent, and that value is stored
                    // and shown as-is.
                    long finished = intent.getLongExtra("finished", -1);
                    intent.getIntExtra(DBHelper.ID, -1);

                    StoryInformation downloaderFile = (StoryInformation) intent.getSerializableExtra("fileInfo");
                    downloaderFile.setStoryDownloadedSize(finished);
                    ContentValues values = new ContentValues();
                    values.put("story_downloaded_size", downloaderFile.getStoryDownloadedSize());
                    // Matches by story_url, so every row with that URL gets the new downloaded
                    // size.
                    dbManager.update(DBHelper.DB_STORY_TABLE, values,
                            "story_url=?", new String[]{
                                    downloaderFile.getStoryUrl()});
                    // Progress is pushed to the row for this file after setData has replaced the
                    // list.
                    adapter.updateProgress(downloaderFile, finished);

                } else if (flag == DownLoadManager.FLAG_COMPLETED) {//下载完成

                    StoryInformation downloaderFile = (StoryInformation) intent.getSerializableExtra("fileInfo");
                    storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state = ? or " +
                                    "story_downloaded_state = ? or story_downloaded_state = ?",
                            new String[]{"DOWNLOAD_DOWNLOADING", "DOWNLOAD_WAITE", "DOWNLOAD_SPECIAL"}, null, null, null);
                    adapter.setData(storyInformations);//更新界面
                    hintTextView();

                    // Sent on the same action this receiver listens to; with state
                    // "DOWNLOAD_DOWNLADED" and no flag it matches nothing here, but
                    // DownloadFalseListenFragment reloads its downloaded list on it.
                    MyApplication.getContext().sendBroadcast(
                            new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",
                                    "DOWNLOAD_DOWNLADED"));
                }else if (DownLoadManager.STATE_DELETE.equals(state)){

                    hintTextView();
                    StoryInformation downloaderFile = (StoryInformation) intent.getSerializableExtra("fileInfo");
                    storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state = ? or " +
                                    "story_downloaded_state = ? or story_downloaded_state = ?",
                            new String[]{"DOWNLOAD_DOWNLOADING", "DOWNLOAD_WAITE", "DOWNLOAD_SPECIAL"}, null, null, null);
                    adapter.setData(storyInformations);//更新界面
                }else if (DOWNLOAD_ERROR == flag){//下载错误
                    StoryInformation downloaderFile = (StoryInformation) intent.getSerializableExtra("fileInfo");
                    LogUtil.e("下载错误信息收集：" + (downloaderFile != null ? downloaderFile.getStoryName() : null));
                    String errorMessage = intent.getStringExtra("error");
                    LogUtil.e("下载错误信息收集：" + errorMessage);
                    if (downloaderFile != null) {
                        adapter.setError(downloaderFile.getStoryUrl(), errorMessage);
                    }

                }

            }
        }
    }

    /**
     * 初始化【storyInformations】和列表适配器
     */
    private void init(){

        storyInformations = new ArrayList<Object>();

        // Needs an attached context, so init may only run from onCreateView.
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));

        storyInformations =  dbManager.query(DBHelper.DB_STORY_TABLE,null,"story_downloaded_state = ? or " +
                        "story_downloaded_state = ? or story_downloaded_state = ?",
                new String[]{"DOWNLOAD_DOWNLOADING","DOWNLOAD_WAITE","DOWNLOAD_SPECIAL"},null,null,null);
        adapter = new DownloadingFragmentListAdapter(getActivity(),storyInformations);
        listView.setAdapter(adapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered on the application context, so it must be removed here or it would keep
        // delivering to this fragment after destruction.
        if (null != downLoadBroadcastRecevier) {
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }
    }
}
