/*
 * Shows the stories recorded as downloaded in the local story table, newest download first, and
 * reloads the list whenever a download broadcast arrives. On first creation, onCreateView injects
 * the list and hint views, and init fills storyInformations and hands that same list to the
 * adapter. It also registers the receiver on the application context and wires item clicks.
 * updateData refills the shared list in place and rebinds the adapter, and hintTextView shows
 * either the list or the hint text, depending on whether the list is empty. The receiver is
 * unregistered in onDestroy.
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
import com.fenromex.story.mobile.android.adapter.AllFragmentListAdapter;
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

public class DownloadAllFragment extends Fragment {

    /**
     * Filled by x.view().inject in onCreateView; both views are null until then.
     */
    @ViewInject(R.id.fragment_all_listView)
    private ListView listView;
    @ViewInject(R.id.fragment_all_hint)
    private TextView tvHint;

    private WeakReference<View> mRootView;

    private AllFragmentListAdapter adapter;
    /**
     * The same list object is given to the adapter, and updateData clears and refills it instead
     * of replacing it.
     */
    private ArrayList<StoryInformation> storyInformations;

    /**
     * Kept so onDestroy can unregister it; the null check in onCreateView stops a second
     * registration.
     */
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    private MyApplication app;

    private List<Object> storyInformationsSQL;

    private DBManager dbManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reuse path skips init, registration and listener setup, since they already ran for
        // this view.
        if (mRootView != null && mRootView.get() != null) {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        } else {
            View v = inflater.inflate(R.layout.fragment_all, null);
            mRootView = new WeakReference<View>(v);
            x.view().inject(this, v);

            init();
            if (downLoadBroadcastRecevier == null) {
                registerBroast();
            }
            initListener();
        }

        return mRootView.get();
    }

    @Override
    public void onStart() {
        // Resyncs the list and hint visibility each time the fragment starts; it depends on init
        // having created storyInformations.
        hintTextView();
        super.onStart();
    }

    void hintTextView() {
        LogUtil.e("size :" + storyInformations.size());
        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectItem(position);
                LogUtil.e("onItemClick: " + position);
                adapter.notifyDataSetChanged();
                // If the tapped row is at or past the last visible one, the list scrolls one row
                // further. With the last visible position at 7 and a tap on 7, it scrolls to 8.
                if (listView.getLastVisiblePosition() <= position) {
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });
    }

    private void registerBroast() {
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        // Registered on the application context, so it keeps receiving while the fragment exists
        // even when off screen, and it must be unregistered on that same context.
        MyApplication.getContext().registerReceiver(downLoadBroadcastRecevier, new IntentFilter("com.fenromex.story.mobile.download.brocast"));
    }

    private void init() {
        app = (MyApplication) getActivity().getApplication();
        storyInformations = new ArrayList<StoryInformation>();
        storyInformationsSQL = new ArrayList<>();
        dbManager = new DBManager(getContext(), DBHelper.getDBName(getContext()));
        // Ordered by story_downloaded_time, descending, so the newest download is at the top.
        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_downloaded_time desc");

        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);

            LogUtil.e("arr:" + storyInformation.getStoryUrl() + ":" + storyInformation.getStoryDownloadState());
            LogUtil.e("arr:" + storyInformation.getStoryUrl() + " sql del:" + storyInformation.getStoryState());

            // A row is kept only if it has a url, a non-zero download time, a download state equal
            // to DOWNLOAD_DOWNLADED and a story state other than "DEL". The equality test alone
            // already excludes DOWNLOAD_DELETE.
            if (storyInformation.getStoryUrl() != null && storyInformation.getStoryDownloadedTime() != 0
                    && "DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    && !"DOWNLOAD_DELETE".equals(storyInformation.getStoryDownloadState())
                    && !"DEL".equals(storyInformation.getStoryState())
                ) {
                storyInformations.add(storyInformation);
            }
        }
        // Only the non-empty case is set here; for an empty list, onStart calls hintTextView to
        // show the hint.
        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        }

        adapter = new AllFragmentListAdapter(getActivity(), storyInformations, app);

        listView.setAdapter(adapter);
    }


    private void updateData() {
        // Cleared in place so the adapter still refers to the list being refilled.
        storyInformations.clear();

        storyInformationsSQL = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_downloaded_time desc");

        for (int i = 0; i < storyInformationsSQL.size(); i++) {
            StoryInformation storyInformation = (StoryInformation) storyInformationsSQL.get(i);

            // Keeps rows with a url, a non-zero download time, state DOWNLOAD_DOWNLADED and story
            // state other than "DEL".
            if (storyInformation.getStoryUrl() != null && storyInformation.getStoryDownloadedTime() != 0
                    && "DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState())
                    && !"DEL".equals(storyInformation.getStoryState())) {

                if (storyInformation.getStoryDownloadedTime() != 0) {
                    storyInformations.add(storyInformation);
                }
            }
        }

        if (storyInformations.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
        }
        // The adapter is given the refilled list and reattached, then told to redraw.
        adapter.setData(storyInformations);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        hintTextView();
    }

    private class DownLoadBroadcastRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listed state, and the completed flag, triggers a full reload from the
            // database. A broadcast that carries both a matching state and the completed flag
            // reloads twice.
            String state = intent.getStringExtra("state");
            if ("DOWNLOAD_DOWNLADED".equals(state)) {
                updateData();
            } else if (DownLoadManager.STATE_DELETE.equals(state)) {
                updateData();
            } else if (DownLoadManager.UPDATE_LIST.equals(state)) {
                updateData();
            }
            if (intent.getIntExtra("flag", -1) == DownLoadManager.FLAG_COMPLETED) {
                updateData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downLoadBroadcastRecevier != null) {
            // Unregisters on the application context it was registered with; the null check covers
            // an instance whose view was never inflated.
            MyApplication.getContext().unregisterReceiver(downLoadBroadcastRecevier);
        }
    }
}
