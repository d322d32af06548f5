/*
 * Lists favorite stories from the local database, most recently played first, and toggles between
 * the list and a no-content text. Stories added from creation and those whose URL contains
 * "local:" are left out. init loads, filters and attaches the adapter, and a receiver on the
 * application context calls updateData when a download broadcast carries the UPDATE_LIST state.
 * updateData clears and refills the same list object the adapter was built with, then notifies the
 * adapter. onDestroy unregisters the receiver, logging instead of failing if it is not registered.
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
import com.fenromex.story.mobile.android.adapter.PlanFavoriteFragmentListAdapter;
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

public class PlanFavoriteFragment extends Fragment {
    @ViewInject(R.id.fragment_favorite_listView)
    private ListView listView;
    @ViewInject(R.id.tv_fragment_favorite_yindao)
    private TextView noContentText;
    private MyApplication app;
    private WeakReference<View> mRootView;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    /**
     * The list object the adapter is created with; updateData changes its contents but never
     * replaces it.
     */
    private ArrayList<StoryInformation> storyInformations;
    private List<Object> storyInformationsSQL;
    private PlanFavoriteFragmentListAdapter adapter;
    private DBManager dbManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view while it is reachable. Only a fresh inflate loads data; the
        // receiver is registered once per fragment.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_planfavorite, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(PlanFavoriteFragment.this, view);
            init();
            // Registering after init means a broadcast can never reach updateData before dbManager
            // and the lists exist.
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
        // Runs on every start, including when the cached view is reused, so visibility follows the
        // filtered list.
        hintTextView();
        super.onStart();
    }

    /**
     * for 控制提示文字和listview 显示，隐藏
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

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                adapter.setSelectItem(position);
                adapter.notifyDataSetChanged();
                if (listView.getLastVisiblePosition() <= position) {
                    // Scrolls one row past a clicked row that is the last visible one or lower.
                    // For example, with rows 0 to 5 visible, clicking 5 scrolls to 6.
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });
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

    private void registerBroast() {
        // Guard so that repeated calls never register a second receiver.
        if (downLoadBroadcastRecevier != null) {
            return;
        }
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    private void init() {
        // Needs an attached activity; init is only reached from onCreateView, where one exists.
        app = (MyApplication) getActivity().getApplication();
        storyInformations = new ArrayList<StoryInformation>();
        storyInformationsSQL = new ArrayList<Object>();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));

        // Whole story table, most recently played first, with no filtering in the query itself.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation si = (StoryInformation) storyInformationsSQL
                    .get(i);
            // A row is kept only when all three tests pass: the favorite state is exactly "TRUE",
            // the added reason is not "FROM_CREATE", and the URL does not contain "local:". For
            // example, a favorite with reason "FROM_CREATE" is dropped, and so is one whose URL
            // contains "local:".
            if ("TRUE".equals(si.getStoryFavoriteState())
                    && !si.getStoryAddedReason().equals("FROM_CREATE")
                    && !si.getStoryUrl().contains("local:")) {
                storyInformations.add(si);
            }
        }

        adapter = new PlanFavoriteFragmentListAdapter(getActivity(), storyInformations, app);
        listView.setAdapter(adapter);
    }

    private void updateData() {
        storyInformations.clear();
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,
                null, null, null, null, null, "story_play_time desc");
        // Runs on the fresh query before filtering, so it reacts only to whether the table has any
        // rows. hintTextView at the end then applies the result for the filtered list.
        setListViewAndTextVisibility();
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation si = (StoryInformation) storyInformationsSQL
                    .get(i);
            if ("TRUE".equals(si.getStoryFavoriteState())
                    && !si.getStoryAddedReason().equals("FROM_CREATE")
                    && !si.getStoryUrl().contains("local:")) {
                storyInformations.add(si);
            }
        }
        // The adapter is only notified here; the refilled storyInformations is not passed to it
        // again.
        adapter.notifyDataSetChanged();
        hintTextView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is caught here so that destruction still completes.
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        } catch (IllegalArgumentException e) {
            LogUtil.e("注销广播异常");
            e.printStackTrace();
        }

    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Broadcasts with any other state value are ignored.
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
                LogUtil.e("更新收藏界面");
                updateData();
            }
        }
    }
}
