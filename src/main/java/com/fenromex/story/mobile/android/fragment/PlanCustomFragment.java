/*
 * Shows the stories stored in the local database whose recommended state is "TRUE", most recently
 * played first, and switches between the list and a no-content text. init loads and filters the
 * rows and attaches the adapter. A receiver registered on the application context reloads through
 * updateData whenever a download broadcast carries the UPDATE_LIST state, and onDestroy
 * unregisters it. Two visibility checks exist: setListViewAndTextVisibility looks at every queried
 * row, while hintTextView looks only at the filtered list. hintTextView runs later, in onStart and
 * at the end of updateData, so its result is the one left on screen.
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
import com.fenromex.story.mobile.android.adapter.PlanCustomFragmentListAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlanCustomFragment extends Fragment {
    @ViewInject(R.id.fragment_custom_listView)
    private ListView listView;
    @ViewInject(R.id.tv_fragment_custom_yindao)
    private TextView noContentText;
    private MyApplication app;
    private WeakReference<View> mRootView;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    /**
     * Filtered rows the adapter shows; updateData clears and refills this list in place.
     */
    private ArrayList<StoryInformation> storyInformations;
    /**
     * Every row of the story table from the last query, before filtering.
     */
    private List<Object> storyInformationsSQL;
    private PlanCustomFragmentListAdapter adapter;
    private static final String TAG = "PlanCustomFragment";
    private DBManager dbManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view while it is reachable. Only a fresh inflate loads data; the
        // receiver is registered once per fragment.
        if (mRootView == null || mRootView.get() == null) {
            View view = inflater.inflate(R.layout.fragment_plancustom, null);
            mRootView = new WeakReference<View>(view);
            x.view().inject(PlanCustomFragment.this, view);
            // init must run first because it creates storyInformations and storyInformationsSQL,
            // which initListener and onStart read.
            init();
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
        // current list.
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
                // Marks the clicked row as selected and redraws the list so the adapter can show
                // the selection.
                adapter.setSelectItem(position);
                adapter.notifyDataSetChanged();

                //--------------- 以下是控制滑动到item末尾
                if (listView.getLastVisiblePosition() <= position) {
                    // When the clicked row is the last visible one or below it, scrolls one row
                    // further so the next row comes into view. For example, with rows 0 to 5
                    // visible, clicking 5 scrolls to 6.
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
        // Guard so that a second call never registers a second receiver for this fragment.
        if (downLoadBroadcastRecevier != null) {
            return;
        }
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier,
                new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    private void init() {

        app = MyApplication.getInstance();
        storyInformations = new ArrayList<StoryInformation>();
        storyInformationsSQL = new ArrayList<Object>();
        dbManager = new DBManager(getContext(),
                DBHelper.getDBName(getContext()));
        // No selection or grouping, only ordering by story_play_time descending. Each returned
        // element is cast to StoryInformation below.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,
                null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation si = (StoryInformation) storyInformationsSQL
                    .get(i);
            // The constant-first comparison means a null state is simply excluded rather than
            // throwing.
            if ("TRUE".equals(si.getStoryRecommendedState())) {
                storyInformations.add(si);
            }

        }

        adapter = new PlanCustomFragmentListAdapter(getActivity(),
                storyInformations, app);
        listView.setAdapter(adapter);
    }

    private void updateData() {
        storyInformations.clear();
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE,
                null, null, null, null, null, "story_play_time desc");
        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation si = (StoryInformation) storyInformationsSQL
                    .get(i);
            if ("TRUE".equals(si.getStoryRecommendedState())) {
                storyInformations.add(si);
            }
        }
        setListViewAndTextVisibility();
        // Hands the rebuilt list to the adapter before notifying it.
        adapter.setData(storyInformations);
        adapter.notifyDataSetChanged();
        hintTextView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroast. The receiver stays active from the first view creation until
        // the fragment is destroyed, across view recreation.
        MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Broadcasts with any other state value are ignored.
            if (DownLoadManager.UPDATE_LIST.equals(state)) {
                updateData();
            }
        }
    }
}
