/*
 * Lists the user's saved stories from the local database, filtered by the category named in the
 * "title" extra: all stories, text stories, recordings or guide texts. onCreate reads that
 * category. Each onResume opens a DBManager, runs the matching query newest first, and binds a new
 * MyCreateListAdapter that also receives myHandler and a numeric flag for the category. When a
 * message with what 1 arrives, MyHandler reruns the query for the flag carried in the message,
 * refills userOwnStorys in place and refreshes the list. Whenever a result is empty, the
 * empty-state text is shown instead of the list.
 */
package com.fenromex.story.mobile.android.activity;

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
import com.fenromex.story.mobile.android.adapter.MyCreateListAdapter;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StoryListActivity extends CompatStatusBarActivity {
    private ListView listView;
    private DBManager dbManager;
    private String type;
    private ArrayList<Object> userOwnStorys;
    private MyCreateListAdapter myCreateListAdapter;
    private TextView textView;
    private RelativeLayout goBack;
    private TextView cenTextView;
    /**
     * These values are compared with the "title" extra in onResume. Each one maps to one query and
     * one adapter flag: all 0, text 1, record 2, guide text 3.
     */
    public static final String MYTEXTSTORY = "text";
    public static final String MYRECORDSTORY = "record";
    public static final String MYGUIDETEXTSTORY = "guidetext";
    public static final String MYALLSTORY = "all";
    /**
     * Created in onCreate and handed to each adapter built in onResume; messages it receives
     * trigger a reload of the list.
     */
    private MyHandler myHandler;

    private static class MyHandler extends Handler {
        /**
         * 解决内存泄漏问题，放置handler定义为static类两级
         * 使用弱引用
         */
        WeakReference<StoryListActivity> mWeekReference;
        public MyHandler(StoryListActivity mStoryListActivity) {
            mWeekReference = new WeakReference<StoryListActivity>(mStoryListActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StoryListActivity storyListActivity = mWeekReference.get();
            if(storyListActivity!= null){
                // Messages with any other what value are ignored. The Integer in obj selects which
                // of the four queries is rerun.
                if (msg.what == 1 ){
                    LogUtil.e("msg -> 1");
                    int flag = (int)msg.obj;//可能出现null pointer
                    LogUtil.e("msg obj -> " + flag);
                    // The list is cleared and refilled in place rather than replaced, so the same
                    // userOwnStorys object passed to the adapter in onResume ends up holding the
                    // new rows.
                    storyListActivity.userOwnStorys.clear();
                    LogUtil.e("clear");
                    ArrayList<Object> noUseArr = new ArrayList<>();
                    // A flag outside 0 to 3 leaves noUseArr empty, so the list shows no rows. Flag
                    // 2 and flag 3 reload the same rows as the matching branches in onResume.
                    if(flag== 0){
                        // Flag 0 is the all-stories case: every row except types REGT and RETX,
                        // newest my_story_create_time first.
                        noUseArr =  (ArrayList<Object>) storyListActivity.dbManager.
                                query(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                        null,
                                        "my_type != ? and my_type != ?", new String[]{"REGT", "RETX"},
                                        null,
                                        null,
                                        "my_story_create_time desc");
                    }
                    // Flag 1 keeps only MYTX rows. The text branch of onResume writes the same
                    // filter as "my_type = ? " with a trailing space, which selects the same rows.
                    if(flag== 1){
                        noUseArr =  (ArrayList<Object>) storyListActivity.dbManager.
                                query(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                        null,
                                        "my_type = ?", new String[]{"MYTX"},
                                        null,
                                        null,
                                        "my_story_create_time desc");
                    }
                    if(flag== 2){
                        noUseArr =  (ArrayList<Object>) storyListActivity.dbManager.
                                query(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                        null,
                                        "my_type = ? or my_type = ? or my_type = ? or my_type = ?",
                                        new String[]{"MYSR","MYTR","MYFR","MYGR"},
                                        null,
                                        null,
                                        "my_story_create_time desc");
                    }
                    if(flag== 3){
                        noUseArr =  (ArrayList<Object>) storyListActivity.dbManager.
                                query(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                        null,
                                        "my_type = ? or my_type = ?", new String[]{"MYGT","MYSE"},
                                        null,
                                        null,
                                        "my_story_create_time desc");
                    }
                    for (Object ob:noUseArr){
                        storyListActivity.userOwnStorys.add(ob);
                    }
                    LogUtil.e("query");
                    LogUtil.e("查询到故事的数量--" + storyListActivity.userOwnStorys.size());
                    storyListActivity.myCreateListAdapter.notifyDataSetChanged();
                    LogUtil.e("notifyDataSetChanged");
                    // Same empty-state switch as at the end of onResume, so a reload that leaves
                    // no rows hides the list and shows the message.
                    if (storyListActivity.userOwnStorys.size() == 0) {
                        storyListActivity.cenTextView.setVisibility(View.VISIBLE);
                        storyListActivity.listView.setVisibility(View.GONE);
                    } else {
                        storyListActivity.cenTextView.setVisibility(View.GONE);
                        storyListActivity.listView.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_list);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19){
            int color = ContextCompat.getColor(this,R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true,color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // The handler must exist before onResume builds the adapter with it, and onCreate always
        // completes before the first onResume.
        myHandler = new MyHandler(this);
        init();
        // initData sets type, which onResume reads. Because onCreate finishes before the first
        // onResume, type is already set when it is first compared.
        initData();
    }

    private void init() {
        listView = (ListView)findViewById(R.id.listView);
        goBack = (RelativeLayout)findViewById(R.id.rl_bottom);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryListActivity.this.finish();
            }
        });
        textView = (TextView)findViewById(R.id.title_text);
        cenTextView = (TextView)findViewById(R.id.pro_tile);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new DBManager is made on every resume, and the handler's reload queries use whichever
        // one was made most recently.
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        // Each branch sets the title text, runs its query ordered by my_story_create_time
        // descending, builds a new adapter with the matching flag, and picks that category's
        // empty-list message.
        if (type.equals(StoryListActivity.MYALLSTORY)){
            textView.setText("我的全部故事");
            userOwnStorys = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    "my_type != ? and my_type != ?", new String[]{"REGT", "RETX"},
                    null, null, "my_story_create_time desc");

            LogUtil.e("查询到故事的数量--" + userOwnStorys.size());
            myCreateListAdapter = new MyCreateListAdapter(StoryListActivity.this,
                    userOwnStorys, myHandler, 0);
            cenTextView.setText(R.string.no_list_1);
        } else if(type.equals(StoryListActivity.MYTEXTSTORY)){
            textView.setText("我的故事文本");
            userOwnStorys =  (ArrayList<Object>) dbManager.
                    query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                            "my_type = ? ", new String[]{"MYTX"}, null,
                            null, "my_story_create_time desc");
            myCreateListAdapter = new MyCreateListAdapter(StoryListActivity.this,
                    userOwnStorys, myHandler, 1);
            cenTextView.setText(R.string.no_list_2);
        } else if(type.equals(StoryListActivity.MYRECORDSTORY)) {
            textView.setText("我的故事录音");
            userOwnStorys =  (ArrayList<Object>) dbManager.
                    query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_type = ? or my_type = ? or my_type = ? or my_type = ?",
                            new String[]{"MYSR","MYTR","MYFR","MYGR"}, null,
                            null, "my_story_create_time desc");
            myCreateListAdapter = new MyCreateListAdapter(StoryListActivity.this,
                    userOwnStorys, myHandler, 2);
            cenTextView.setText(R.string.no_list_3);
        } else if(type.equals(StoryListActivity.MYGUIDETEXTSTORY)){
            textView.setText("我的导读文本");
            userOwnStorys =  (ArrayList<Object>) dbManager.
                    query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_type = ? or my_type = ?",
                            new String[]{"MYGT","MYSE"}, null,
                            null, "my_story_create_time desc");
            myCreateListAdapter = new MyCreateListAdapter(StoryListActivity.this,
                    userOwnStorys, myHandler, 3);
            cenTextView.setText(R.string.no_list_4);
        }
        // The adapter and item listener are replaced on every resume, so the list reflects
        // database changes made while the screen was in the background.
        listView.setAdapter(myCreateListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row as selected and redraws. When that row is the last visible
                // one or beyond, the list scrolls one row further; for example, with rows 0 to 5
                // visible, tapping row 5 scrolls toward row 6.
                myCreateListAdapter.setSelectItem(position);
                myCreateListAdapter.notifyDataSetChanged();
                if (listView.getLastVisiblePosition() <= position) {
                    listView.smoothScrollToPosition(position + 1);
                }
            }
        });
        // With no rows, the list is hidden and cenTextView shows the no_list message chosen by the
        // branch above.
        if (userOwnStorys.size() == 0) {
            cenTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            cenTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        // The category comes from the "title" extra and is matched against the four constants in
        // onResume.
        type = getIntent().getStringExtra("title");
    }
}
