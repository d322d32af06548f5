/*
 * Lists reference stories from the local write-story table, titled according to the "title" extra,
 * either "reference_recommended" or "reference_collection". onCreate binds the views and reads
 * that extra into type. onResume then rebuilds the database manager, queries rows of type RETX or
 * REGT and installs a CreateReferenceAdapter in mode 1 or 2. The adapter also receives a weakly
 * held handler, which reloads the shared list in place and refreshes the adapter when it receives
 * what 1 with obj 2.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.CreateReferenceAdapter;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReferenceListActivity extends CompatStatusBarActivity {

    /**
     * Expected value of the "title" extra; it selects adapter mode 1.
     */
    public static final String REFERENCE_RECOMMENDED = "reference_recommended";
    public static final String REFERENCE_COLLECTION = "reference_collection";
    private ListView listView;
    private DBManager dbManager;
    private CreateReferenceAdapter myCreateListAdapter;
    private RelativeLayout goBack;
    private TextView myContentTv;
    private String type;
    private TextView tile;
    /**
     * Held by both the adapter and the handler, so the handler's reload mutates this instance
     * instead of replacing it.
     */
    private ArrayList<Object> userOwnStorys;
    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_list);
        // The handler holds this activity only weakly, so a queued message does not keep a
        // finished activity alive.
        myHandler = new MyHandler(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19) {
            int commandColor = ContextCompat.getColor(this, R.color.commandColorActvity);
            mToolbar.setBackgroundColor(commandColor);
            setImmersiveStatusBar(true, commandColor);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        init();
        // initData must run in onCreate, before the first onResume, because onResume reads type.
        initData();

    }

    private void init() {
        listView = (ListView) findViewById(R.id.listView);
        goBack = (RelativeLayout) findViewById(R.id.rl_bottom);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tile = (TextView) findViewById(R.id.title_text);
        myContentTv = (TextView) findViewById(R.id.pro_tile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new DBManager is created on every resume and replaces the previous one.
        dbManager = new DBManager(ReferenceListActivity.this, DBHelper.getDBName(this));

        if (type.equals(REFERENCE_RECOMMENDED)) {
            tile.setText("参考推荐");
            userOwnStorys = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_type = ? or my_type = ?", new String[]{"RETX", "REGT"}, null, null, null);
            LogUtil.e("查询到故事的数量--" + userOwnStorys.size());

            myCreateListAdapter = new CreateReferenceAdapter(this, userOwnStorys, myHandler, 1);

        } else if (type.equals(REFERENCE_COLLECTION)) {
            tile.setText("参考收藏");
            userOwnStorys = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_type = ? or my_type = ?", new String[]{"RETX", "REGT"}, null, null, null);
            LogUtil.e("查询到故事的数量--" + userOwnStorys.size());

            myCreateListAdapter = new CreateReferenceAdapter(this, userOwnStorys, myHandler, 2);

            // The empty-list text is toggled only in collection mode; recommended mode leaves it
            // in its layout default state.
            if (userOwnStorys.size() == 0) {
                myContentTv.setVisibility(View.VISIBLE);
            } else {
                myContentTv.setVisibility(View.GONE);
            }

        }
        listView.setAdapter(myCreateListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myCreateListAdapter.setSelectItem(position);
                myCreateListAdapter.notifyDataSetChanged();
                // 选中项位于最后可见位置时，向下多滚动一项
                int first = listView.getLastVisiblePosition();
                if (first <= position) {
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });

    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra leaves type null, which matches neither mode in onResume.
        type = intent.getStringExtra("title");
    }

    private static class MyHandler extends Handler {
        WeakReference<ReferenceListActivity> mWeekReference;

        public MyHandler(ReferenceListActivity mReferenceListActivity) {
            mWeekReference = new WeakReference<ReferenceListActivity>(mReferenceListActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReferenceListActivity mReferenceListActivity = mWeekReference.get();

            if (mReferenceListActivity != null) {
                switch (msg.what) {
                    case 1:
                        LogUtil.e("msg -> 1");
                        // msg.obj is unboxed to int, so the sender must put an Integer there.
                        int what = (int) msg.obj;
                        LogUtil.e("msg obj -> " + what);
                        if (what == 2) {
                            mReferenceListActivity.userOwnStorys.clear();
                            LogUtil.e("clear");
                            // Repeats the onResume query and copies the rows into the existing
                            // list, then notifies the adapter. This keeps the adapter's reference
                            // valid.
                            ArrayList<Object> myUserOwnStorys = (ArrayList<Object>) mReferenceListActivity.dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_type = ? or my_type = ?", new String[]{"RETX", "REGT"}, null, null, null);
                            for (Object ob : myUserOwnStorys) {
                                mReferenceListActivity.userOwnStorys.add(ob);
                            }
                            LogUtil.e("query");
                            LogUtil.e("查询到故事的数量--" + mReferenceListActivity.userOwnStorys.size());
                            mReferenceListActivity.myCreateListAdapter.notifyDataSetChanged();
                            LogUtil.e("notifyDataSetChanged");

                        }
                        break;
                }
            }

        }
    }
}
