/*
 * Lists the matches stored in the local match table, newest first, and routes each one by owner:
 * the user's own matches go to the editor, and others open a web page where a work can be entered.
 * A joined match that is not the user's can be left through a confirm dialog and an asynchronous
 * request; on success the local join flag is cleared and the list is reloaded. The adapter, the
 * row click handler and loadMatches all share matchList, and loadMatches is the only place that
 * refills it. A local broadcast with MATCH_LIST_BROCAST also triggers a reload while the activity
 * exists. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableMatch;
import com.fenromex.story.mobile.android.entity.MatchEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的比赛：match 表中的比赛。自己组织的比赛进入 OrganizeActivity 编辑；关注或参加的网络比赛打开
 * 比赛作品页面（mywork-match，带 mid）参加，已参加的可离开（ss/quit_match/）。
 */
public class MatchListActivity extends CompatStatusBarActivity {
    /**
     * Other screens send a LocalBroadcastManager broadcast with this action to make a live
     * instance re-read the match table.
     */
    public static final String MATCH_LIST_BROCAST = "com.fenromex.story.mobile.matchlist.brocast";

    private ListView mListView;
    private TextView emptyTV;
    /**
     * Backing list for the adapter. A list position equals a row position because getCount and
     * getItem read this list directly.
     */
    private final ArrayList<MatchEntity> matchList = new ArrayList<MatchEntity>();
    private MatchAdapter mAdapter;
    private DBManager dbManager;
    /**
     * Read once in onCreate from the "uesrIsLogin" preferences. isMine compares it as a string
     * against each match's uid.
     */
    private String myUid;
    private MatchListBroadcastReceiver matchListBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From API 19 the toolbar is tinted and shown with an immersive status bar. Older devices
        // hide both the toolbar and the bar.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        myUid = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid");
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        mListView = (ListView) findViewById(R.id.lv_match_list);
        emptyTV = (TextView) findViewById(R.id.tv_match_list_empty);
        mAdapter = new MatchAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can index matchList directly because the adapter adds no headers
                // and getItem uses the same index.
                MatchEntity matchEntity = matchList.get(position);
                // A row tap never leaves a match. Leaving is only offered through the row button.
                if (isMine(matchEntity)) {
                    editMatch(matchEntity);
                } else {
                    openMatchPage(matchEntity);
                }
            }
        });
        findViewById(R.id.tv_match_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_match_list_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MatchListActivity.this, OrganizeActivity.class));
            }
        });
        // The receiver is registered before the first load so that a broadcast arriving later
        // still refreshes the list. onDestroy unregisters it.
        matchListBroadcastReceiver = new MatchListBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(matchListBroadcastReceiver,
                new IntentFilter(MATCH_LIST_BROCAST));
        loadMatches();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(matchListBroadcastReceiver);
        super.onDestroy();
    }

    private void loadMatches() {
        // The list is cleared first, so a reload replaces the rows instead of appending
        // duplicates.
        matchList.clear();
        // The query has no selection, so it returns every match row, ordered by ID descending so
        // that the highest ID comes first. A null result leaves the list empty.
        List<Object> list = dbManager.query(TableMatch.TABLENAME, null, null, null, null, null,
                TableMatch.ID + " desc");
        if (list != null) {
            for (Object o : list) {
                matchList.add((MatchEntity) o);
            }
        }
        LogUtil.e("match size:" + matchList.size());
        mAdapter.notifyDataSetChanged();
        // The empty-state text is shown only when no rows were loaded.
        emptyTV.setVisibility(matchList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 本人组织的比赛（本地新建的，或本人发布的）。
     */
    private boolean isMine(MatchEntity matchEntity) {
        // The uid is concatenated with "" so a numeric uid compares as text. For example, uid 42
        // becomes "42" and matches a stored myUid of "42".
        return myUid.equals(matchEntity.getUid() + "");
    }

    private void editMatch(MatchEntity matchEntity) {
        Intent intent = new Intent(this, OrganizeActivity.class);
        // Both the local id and the whole entity are passed to OrganizeActivity.
        intent.putExtra("id", matchEntity.getId());
        intent.putExtra("match", matchEntity);
        startActivity(intent);
    }

    /**
     * 同网页 [join_match]：打开比赛作品页面，在其中选择作品参加。
     */
    private void openMatchPage(MatchEntity matchEntity) {
        Intent intent = new Intent(this, WebViewForAllActivity.class);
        intent.putExtra("url", MyConstant.WEBVIEW_MATCH_SELECT);
        intent.putExtra("title", getString(R.string.add_story_to_match));
        // The entity's nid, not its local id, is sent to the page as "mid".
        intent.putExtra("mid", matchEntity.getNid());
        startActivity(intent);
    }

    /**
     * Cancel does nothing. Only the confirm button calls leaveMatch.
     */
    private void askLeaveMatch(final MatchEntity matchEntity) {
        new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.screens_match_leave_ask))
                .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveMatch(matchEntity);
                    }
                }).create().show();
    }

    /**
     * 离开比赛：POST ss/quit_match/ {mid}，成功后本地标记为未参加。
     */
    private void leaveMatch(final MatchEntity matchEntity) {
        // Without a network a toast is shown and no request is sent, so the local join flag stays
        // unchanged.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The nid is sent as text under the key "mid", the same value used to find the row after
        // success.
        params.put("mid", matchEntity.getNid() + "");
        RequestManager.getInstance(this).requestAsyn(MyConstant.LEAVE_MATCH, 3, params,
                new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e("quit match:" + result);
                        ContentValues values = new ContentValues();
                        // Only on success is the join column set to "0` for every row with this
                        // nid. The reload then renders that match as watched with a join button.
                        // On failure the local data is left untouched.
                        values.put(TableMatch.MATCH_JOIN, "0");
                        dbManager.update(TableMatch.TABLENAME, values, TableMatch.NID + " = ?",
                                new String[]{matchEntity.getNid() + ""});
                        CustomToast.showToast(MatchListActivity.this, R.string.screens_match_leave_ok);
                        loadMatches();
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LogUtil.e("quit match:" + errorMsg);
                        CustomToast.showToast(MatchListActivity.this, R.string.screens_match_leave_failed);
                    }
                });
    }

    private class MatchListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMatches();
        }
    }

    private class MatchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return matchList.size();
        }

        @Override
        public Object getItem(int position) {
            return matchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position and is not tied to the database ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused. Every text and the click listener are set again
            // below, so no value from the previous row remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(MatchListActivity.this).inflate(R.layout.item_match_list, parent, false);
            }
            final MatchEntity matchEntity = matchList.get(position);
            TextView nameTV = (TextView) convertView.findViewById(R.id.tv_item_match_name);
            TextView hostTV = (TextView) convertView.findViewById(R.id.tv_item_match_host);
            TextView stateTV = (TextView) convertView.findViewById(R.id.tv_item_match_state);
            Button actionBtn = (Button) convertView.findViewById(R.id.btn_item_match_action);
            nameTV.setText(matchEntity.getName());
            hostTV.setText(getString(R.string.screens_match_host,
                    matchEntity.getHost() == null ? "" : matchEntity.getHost()));
            // A match counts as joined only when its join value is exactly "1"; null, "0" or any
            // other value counts as not joined.
            final boolean joined = "1".equals(matchEntity.getJoin());
            String state;
            // Ownership is checked before the join state, so an own match always shows edit,
            // whatever its join flag.
            if (isMine(matchEntity)) {
                // An own match shows its stored state, or the local label when that state is null
                // or empty.
                state = TextUtils.isEmpty(matchEntity.getState()) ? getString(R.string.screens_match_local) : matchEntity.getState();
                actionBtn.setText(R.string.screens_match_edit);
            } else {
                state = getString(joined ? R.string.screens_match_joined : R.string.screens_match_watched);
                actionBtn.setText(joined ? R.string.screens_match_leave : R.string.screens_match_join);
            }
            stateTV.setText(getString(R.string.screens_match_state, state));
            // A new listener is attached on each bind. It captures this row's entity and joined
            // flag, so it acts on the row currently shown. The branch order matches the labels:
            // edit for own, leave for joined, join otherwise.
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMine(matchEntity)) {
                        editMatch(matchEntity);
                    } else if (joined) {
                        askLeaveMatch(matchEntity);
                    } else {
                        openMatchPage(matchEntity);
                    }
                }
            });
            return convertView;
        }
    }
}
