/*
 * Lists downloaded stories not yet fully listened to, and reloads that list whenever the download
 * broadcast reports a finish, delete or list update. init and updateData both read every story
 * row, newest download first, into storyInformationsSQL and copy into storyInformations only the
 * rows passing the same filter. storyInformations is the list the adapter shows and is cleared and
 * refilled in place. Tapping a row selects it in the adapter and scrolls so the next row comes
 * into view.
 */
package com.fenromex.story.mobile.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.FalseListenFragmentListAdapter;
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

public class DownloadFalseListenFragment extends Fragment {

    private static final String TAG = "FalseListenFragment";

    @ViewInject(R.id.fragment_flaselisten_listView)
    private ListView listView;

    private FalseListenFragmentListAdapter adapter;

    /**
     * Filtered subset of storyInformationsSQL; the same list object is given to the adapter in
     * init.
     */
    private ArrayList<StoryInformation> storyInformations;//更新Fragment 显示

    private List<Object> storyInformationsSQL;//数据库读取出来的

    private MyApplication app;

    private WeakReference<View> mRootView;

    private DBManager dbManager = null;

    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    @ViewInject(R.id.fragment_listen_hint)
    private TextView tvHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached root, detaching it from its old parent first; init, the receiver and
        // listeners are set up only when a new view is inflated.
        if(mRootView!=null && mRootView.get()!=null){
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }else {
            View view = inflater.inflate(R.layout.fragment_falselisten, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(this,view);
            init();
            registerBroast();
            initListener();
        }
        return mRootView.get();
    }

    @Override
    public void onStart() {
        hintTextView();
        super.onStart();
    }


    void hintTextView(){
        if (storyInformations.size()!=0){
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        }else {
            listView.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
        }
    }

    //初始化监听 Event
    private void initListener(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is kept by the adapter; notifyDataSetChanged redraws rows to reflect
                // it.
                adapter.setSelectItem(position);
                LogUtil.e(TAG+"onItemClick: "+position);
                adapter.notifyDataSetChanged();
                // When the tapped row is the last visible one, scrolls one further: last visible
                // 7, tap 7, scroll to 8.
                if (listView.getLastVisiblePosition() <= position) {
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });
    }


    /**
     * 广播接收器
     */
    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String state = intent.getStringExtra("state");
            // Each of these three states triggers a full reload.
            if ("DOWNLOAD_DOWNLADED".equals(state)){
                updateData();
            }else if (DownLoadManager.STATE_DELETE.equals(state)){
                updateData();
            }else if (DownLoadManager.UPDATE_LIST.equals(state)){
                updateData();
            }

            // Checked independently of the state, so a broadcast carrying a handled state and
            // FLAG_COMPLETED reloads twice.
            int flag = intent.getIntExtra("flag", -1);//找不到就返回-1
            if (flag == DownLoadManager.FLAG_COMPLETED) {//下载完成
                updateData();
            }
        }

    }
    /**
     *注册广播
     */
    private void registerBroast(){
        if (downLoadBroadcastRecevier != null) {
            return;
        }
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    /**
     * 初始化列表和适配器，
     * 过滤数据并收集
     */
    private void init(){
        // Application instance handed to the adapter.
        app = (MyApplication)getActivity().getApplication();
        storyInformations = new ArrayList<StoryInformation>();
        storyInformationsSQL = new ArrayList<Object>();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));
        // No selection, so every row is read, ordered by story_downloaded_time descending.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,null,null,
                null,null,null,"story_downloaded_time desc");

        for (int i =0 ;i<storyInformationsSQL.size(); i++){
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            // Keep a row only if it has a URL, played time below 98, download state
            // "DOWNLOAD_DOWNLADED", story state other than "DEL", and nonzero download time:
            // played time 50 is listed, 98 is dropped.
            if (storyInformation.getStoryUrl()!=null  && storyInformation.getStoryPlayedTime() < 98
                    && "DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    && !"DEL".equals(storyInformation.getStoryState())
                    &&storyInformation.getStoryDownloadedTime()!=0) {
                storyInformations.add(storyInformation);
            }
        }

        adapter = new FalseListenFragmentListAdapter(getActivity(),storyInformations,app);
        listView.setAdapter(adapter);

    }
    private void  updateData(){

        // Cleared in place so the list object shared with the adapter stays the same before it is
        // refilled.
        storyInformations.clear();
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,null,null,
                null,null,null,"story_downloaded_time desc");

        for (int i =0 ;i<storyInformationsSQL.size(); i++){
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            if (storyInformation.getStoryUrl()!=null  && storyInformation.getStoryPlayedTime() < 98
                    && "DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    && !"DEL".equals(storyInformation.getStoryState())
                    &&storyInformation.getStoryDownloadedTime()!=0) {
                storyInformations.add(storyInformation);
            }
        }
        // Hands the refilled list to the adapter, then shows the hint if nothing passed the
        // filter.
        adapter.setData(storyInformations);
        hintTextView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver lives on the application context, so it is removed when the fragment is
        // destroyed.
        if (null != downLoadBroadcastRecevier) {
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }
    }
}
