/*
 * Lists stories from the local database that have a nonzero plan time, with the most recently
 * played first, and lets the user select a row. A broadcast receiver on the application context
 * listens for the download action and reloads the list when the intent's state extra equals
 * DownLoadManager.UPDATE_LIST. Two methods decide whether the list or the empty-hint text is
 * shown: one checks the unfiltered query result and the other checks the filtered list. The one
 * called last wins.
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
import com.fenromex.story.mobile.android.adapter.PlanListenFragmentListAdapter;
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
 * 计划-收听
 */
public class PlanListenFragment extends Fragment{
    @ViewInject(R.id.fragment_listen_listView)
    private ListView listView;
    @ViewInject(R.id.tv_fragment_listen_listView_yindao)
    private TextView noContentText;
    /**
     * The filtered stories handed to the adapter. The same list instance is cleared and refilled
     * by updateData.
     */
    private ArrayList<StoryInformation> storyInformations;
    /**
     * The raw query result, holding every row of the story table, before the plan-time filter.
     */
    private List<Object> storyInformationsSQL;
    private PlanListenFragmentListAdapter adapter;
    private MyApplication app;
    private WeakReference<View> mRootView;
    private DBManager dbManager = null;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, injection, data load, receiver registration and listeners happen only when no
        // cached root view survives. A reused view is detached from its old parent before being
        // returned.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_planlisten, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(this, view);
            init();
            // The receiver is registered on the application context once per inflation, replacing
            // any earlier one, and unregistered in onDestroy.
            registerBroast();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
         // Runs on every onCreateView, including reuse, and judges by the unfiltered rows. onStart
         // runs afterwards and re-decides from the filtered list.
         setListViewAndTextVisibility();
        return mRootView.get();
    }

    @Override
    public void onStart() {
        // Because onStart follows onCreateView, this filtered check sets the final visibility when
        // the fragment starts.
        hintTextView();
        super.onStart();
    }

    /**
     * Shows the list when at least one filtered story exists, otherwise the hint text. Example:
     * with 4 rows but all plan times 0, the list is hidden.
     */
    void hintTextView() {
        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            noContentText.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noContentText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Decides visibility from the unfiltered query, so rows that the plan-time filter drops still
     * count as content here.
     */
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
                // When the tapped row is the last visible one or below it, the list scrolls to the
                // next position so the selection and the row after it come into view. Example:
                // last visible 7, tap 7, scroll to 8.
                if (listView.getLastVisiblePosition()<=i) {
                    listView.smoothScrollToPosition(i+1);
                }

            }
        });
    }

    //注册下载广播
    private void registerBroast() {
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
        // DBManager returns List<Object>. Each element is cast to StoryInformation below, so this
        // table must yield that type or the cast throws.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            // Only stories with a plan time other than 0 are kept, in the query's play-time order.
            if (storyInformation.getStoryPlanTime() == 0) {
            } else {
                storyInformations.add(storyInformation);
            }

        }
        setListViewAndTextVisibility();
        // The adapter is given the same list instance that updateData later clears and refills.
        adapter = new PlanListenFragmentListAdapter(getActivity(), storyInformations, app);
        listView.setAdapter(adapter);
    }
    private void updateData(){
        // Clearing and refilling the list in place keeps the adapter and this fragment pointing at
        // one list.
        storyInformations.clear();
        // Same ordering as init: newest play time first.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);
            if (storyInformation.getStoryPlanTime() == 0) {
            } else {
                storyInformations.add(storyInformation);
            }
        }
        adapter.setData(storyInformations);
        adapter.notifyDataSetChanged();
        // Re-evaluates visibility from the refreshed filtered list after every broadcast-driven
        // update.
        hintTextView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; here that case is only logged.
        try{
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }catch (IllegalArgumentException e){
            LogUtil.e("广播注册异常");
            e.printStackTrace();
        }
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other state values on the same action are ignored; only UPDATE_LIST triggers a
            // reload.
            String state = intent.getStringExtra("state");
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
               updateData();
            }
        }

    }

}
