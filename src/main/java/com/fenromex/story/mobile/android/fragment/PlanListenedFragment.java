/*
 * Lists stories from the local database that count as already listened to, with the most recently
 * played first. A story is shown only when its URL is not null, its played time is greater than 98
 * and its state is not "DEL". A broadcast receiver registered on the application context reloads
 * the list when a download intent's state extra equals DownLoadManager.UPDATE_LIST. The root view
 * is cached weakly, so loading and registration happen once per inflation.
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
import com.fenromex.story.mobile.android.adapter.PlanListenedFragmentListAdapter;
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

/**
 * 计划-已经听过的
 */
public class PlanListenedFragment extends Fragment{
    @ViewInject(R.id.fragment_listened_listView)
    private ListView listView;
    @ViewInject(R.id.tv_fragment_listened_yindao)
    private TextView noContentText;
    private DBManager dbManager = null;
    private ArrayList<StoryInformation> storyInformations;
    private List<Object> storyInformationsSQL;
    private PlanListenedFragmentListAdapter adapter;
    private MyApplication app;
    private WeakReference<View> mRootView;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Full setup only runs when there is no surviving cached root view. Otherwise the old view
        // is detached from its former parent and returned as it is.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_planlistened, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(this, view);
            init();
            // Registered on the application context, so updates keep arriving until onDestroy
            // unregisters the receiver.
            registerBroast();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        return mRootView.get();
    }

    @Override
    public void onStart() {
        // onStart follows onCreateView, so this filtered check decides visibility at start over
        // the unfiltered check run from init.
        hintTextView();
        super.onStart();
    }

    void hintTextView() {
        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            noContentText.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noContentText.setVisibility(View.VISIBLE);
        }
    }

    private void registerBroast() {
        // An earlier receiver from a previous inflation is unregistered first, so only one
        // instance receives each broadcast.
        if (downLoadBroadcastRecevier != null) {
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier, new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    private void init() {
        app = MyApplication.getInstance();
        storyInformations = new ArrayList<>();
        storyInformationsSQL = new ArrayList<>();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));

        // Rows come back ordered by story_play_time, newest first. Each element is cast to
        // StoryInformation, so the table must yield that type.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            // The played-time test is strict: a story with 99 is listed and one with 98 is not.
            // The "DEL" comparison is written constant-first, so a null state simply passes.
            if (storyInformation.getStoryUrl() != null && storyInformation.getStoryPlayedTime() > 98 && !"DEL".equals(storyInformation.getStoryState())) {
                storyInformations.add(storyInformation);
            }
        }
        // The adapter shares the storyInformations instance that updateData clears and refills in
        // place.
        adapter = new PlanListenedFragmentListAdapter(getActivity(), storyInformations, app);
        listView.setAdapter(adapter);
        // Judges by the unfiltered rows: any row in the table shows the list, even if none passed
        // the filter.
        setListViewAndTextVisibility();

    }
    private void setListViewAndTextVisibility() {
        if (storyInformationsSQL == null || storyInformationsSQL.size() == 0) {
            noContentText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noContentText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.setSelectItem(i);
                adapter.notifyDataSetChanged();
                // When the tapped row is at or below the last visible position, the list scrolls
                // one row further. Example: last visible 5, tap 5, scroll to 6.
                if (listView.getLastVisiblePosition() <= i) {
                    listView.smoothScrollToPosition(i + 1);
                }
            }
        });
    }
    private void updateData() {
        // The shared list is emptied first, so a refresh never keeps entries from the previous
        // load.
        storyInformations.clear();
        LogUtil.e("更新计划-已听列表");
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            if (storyInformation.getStoryUrl() != null && storyInformation.getStoryPlayedTime()>98&&!"DEL".equals(storyInformation.getStoryState())){

                storyInformations.add(storyInformation);
            }
        }
        // Visibility is set twice here: first from the raw rows, then by hintTextView from the
        // filtered list, which has the final say. Example: 3 rows with none qualifying first shows
        // the list, then hides it and shows the hint.
        setListViewAndTextVisibility();
        adapter.setData(storyInformations);
        hintTextView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver reacts only to the UPDATE_LIST state; other states on the same action
            // are ignored.
            String state = intent.getStringExtra("state");
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
               updateData();
            }
        }

    }
}
