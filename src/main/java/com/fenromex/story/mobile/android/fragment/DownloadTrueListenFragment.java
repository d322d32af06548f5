/*
 * Lists downloaded stories that have been played past a threshold, newest play time first, and
 * shows a hint text in place of the list when it is empty. The list comes from a full query of the
 * story table through DBManager, is filtered in memory, and is handed to
 * TrueListenFragmentListAdapter. A broadcast receiver registered on the application context reruns
 * the same query when the download manager reports a list update or a deletion. The root view is
 * cached as in DownloadFragment, so the query, adapter and receiver are set up only when a new
 * view is inflated.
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
import com.fenromex.story.mobile.android.adapter.TrueListenFragmentListAdapter;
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

public class DownloadTrueListenFragment extends Fragment {
    @ViewInject(R.id.fragment_truelisten_listView)
    private ListView listView;
    @ViewInject(R.id.fragment_true_listen_hint)
    private TextView tvHint;
    /**
     * Filtered rows currently shown; the same list instance is cleared and refilled by updateData
     * and passed to the adapter.
     */
    private ArrayList<StoryInformation> storyInformations;
    private TrueListenFragmentListAdapter adapter;
    private MyApplication app;

    private List<Object> storyInformationsSQL;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    private WeakReference<View> mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 判断是否是第一次启动，view 是否为空，是的话 进行创建
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_truelisten, null);
            mRootView = new WeakReference<>(view);
            x.view().inject(this, view);
            init();
            // The receiver outlives recreated views, so it is registered once per fragment
            // instance and not again on later inflations.
            if (downLoadBroadcastRecevier == null) {
                registerBroast();
            }
            initListener();
        } else {

            //把  mRootView当前的父节点.removeView() 从父节点中删除
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }

        return mRootView.get();
    }

    @Override
    public void onStart() {
        // Runs before super.onStart; storyInformations is set by init during onCreateView, which
        // precedes onStart, so it is non-null here.
        hintTextView();
        super.onStart();
    }

    void hintTextView() {
        LogUtil.e("true size:" + storyInformations.size());
        // An empty list shows only the hint; otherwise only the list is shown.
        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
        }
    }

    private void registerBroast() {
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        // Registered on the application context with this action, so it stays active until
        // onDestroy unregisters it, even while the view is not shown.
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    /**
     * Created in init and reused by updateData for every refresh.
     */
    private DBManager dbManager = null;

    private void init() {
        app = (MyApplication) getActivity().getApplication();
        storyInformations = new ArrayList<>();
        storyInformationsSQL = new ArrayList<>();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));

        // Reads all rows of the story table, newest story_play_time first; filtering happens in
        // the loop below.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,
                null,
                null,
                null,
                null,
                null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            // Assumes every row returned for this table is a StoryInformation; any other type
            // would throw a ClassCastException.
            StoryInformation story = (StoryInformation)storyInformationsSQL.get(i);
            // A row is kept only if it has a URL, a played time above 98 (98 is dropped, 99 is
            // kept), download state DOWNLOAD_DOWNLADED, a state other than DEL and a nonzero
            // downloaded time.
            if (story.getStoryUrl() != null && story.getStoryPlayedTime() > 98 &&
                    "DOWNLOAD_DOWNLADED"
                            .equals(story.getStoryDownloadState()) && !"DEL"
                    .equals(story.getStoryState()) && story.getStoryDownloadedTime() != 0) {
                storyInformations.add(story);
            }
        }
        adapter = new TrueListenFragmentListAdapter(getActivity(), storyInformations, app);
        listView.setAdapter(adapter);
    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.setSelectItem(position);
                adapter.notifyDataSetChanged();
                // When the tapped row is the last visible one or lower, the list scrolls toward
                // the next position so the row below comes into view.
                if (listView.getLastVisiblePosition() <= position) {
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });
    }

    /**
     * Rebuilds the list with the same query and filter as init, then refreshes the adapter and the
     * list-or-hint visibility.
     */
    private void updateData() {
        storyInformations.clear();
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,
                null,
                null,
                null,
                null,
                null,"story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation story = (StoryInformation) storyInformationsSQL.get(i);
            if (story.getStoryUrl() != null && story.getStoryPlayedTime() > 98 &&
                    "DOWNLOAD_DOWNLADED"
                            .equals(story.getStoryDownloadState()) && !"DEL"
                    .equals(story.getStoryState()) && story.getStoryDownloadedTime() != 0) {
                storyInformations.add(story);
            }
        }
        adapter.setData(storyInformations);
        hintTextView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downLoadBroadcastRecevier != null) {
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // The list-update and delete states both trigger the same full reload; all other
            // states are ignored.
            if (DownLoadManager.UPDATE_LIST.equals(state)) {

                updateData();

            } else if (DownLoadManager.STATE_DELETE.equals(state)) {
                updateData();
            }
        }
    }
}
