/*
 * Shows the locally stored push messages, newest first, and opens the one the user taps or the one
 * named by the launching intent. Its init method loads rows from the push table into mArrayList,
 * which the inner adapter shares and renders. Opening an item marks it "done" both in memory and
 * in the database, then acts by its type: it shows the text in a dialog, fetches a story list and
 * starts downloads, or opens a web page. The inner receiver reloads the list when the main-change
 * broadcast arrives. On destroy the activity records whether any "new" rows remain, then sends
 * that broadcast itself.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullListActivity extends CompatStatusBarActivity implements View.OnClickListener {
    private DBManager mDBManager;
    private ListView mListView;
    private TextView messageText;
    private MessageAdapter mMessageAdapter;
    /**
     * The adapter is given this same list instance, so every reload must clear and refill it in
     * place rather than assign a new list, or the adapter would keep showing stale rows.
     */
    private ArrayList<TablePushInformation> mArrayList;
    private ImageView goBack;
    /**
     * Registered in init and unregistered in onDestroy, so it only lives while this activity
     * exists.
     */
    private ChangeMainViewBroadcastReceiver mChangeMainViewBroadcastReceiver;
    /**
     * Decides what finishAll does: true just closes this screen, false also starts MainActivity
     * first. It defaults to true and only a "文本" launch intent can change it.
     */
    private boolean isRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_list);
        // init runs before the toolbar setup, and it may already open an item dialog when the
        // launch intent names a message.
        init();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // The toolbar is coloured and the immersive status bar applied only on API 19 and above;
        // older versions hide both bars.
        if (Build.VERSION.SDK_INT >= 19) {
            int commandColor = ContextCompat.getColor(this, R.color.colorAccent);
            mToolbar.setBackgroundColor(commandColor);
            setImmersiveStatusBar(false, commandColor);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("mArrayList:" + mArrayList.size());
        // This only toggles which view is visible; the rows themselves are loaded in init and by
        // the broadcast receiver. Because init runs in onCreate, messageText is already bound by
        // the time onResume runs.
        if (mArrayList == null || mArrayList.size() == 0) {
            messageText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        mListView = (ListView) findViewById(R.id.message_list);
        mArrayList = new ArrayList<TablePushInformation>();
        mDBManager = new DBManager(this, DBHelper.getDBName(this));
        goBack = (ImageView) findViewById(R.id.activity_about_back);
        goBack.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position);
            }
        });

        if (mArrayList != null) {
            mArrayList.clear();
        }
        // Loads every row with no filter, sorted by notice time descending, so index 0 is the most
        // recent message; each element is cast to TablePushInformation.
        ArrayList<Object> arrayList = (ArrayList<Object>) mDBManager.query(TablePushInformation.tableName, null, null, null, null, null, TablePushInformation.NOTICE_TIME + " desc");
        if (arrayList != null && arrayList.size() != 0) {
            for (int x = 0; x < arrayList.size(); x++) {
                TablePushInformation tablePushInformation = (TablePushInformation) arrayList.get(x);
                mArrayList.add(tablePushInformation);
            }
        }

        mMessageAdapter = new MessageAdapter(mArrayList);
        mListView.setAdapter(mMessageAdapter);

        // messageText is looked up before any early return below, so onResume can always use it.
        messageText = (TextView) findViewById(R.id.message_text);


        Intent intent = getIntent();
        mChangeMainViewBroadcastReceiver = new ChangeMainViewBroadcastReceiver();
        // The receiver is registered before the intent checks because both return statements below
        // skip the rest of init.
        registerReceiver(mChangeMainViewBroadcastReceiver, new IntentFilter("com.fenromex.story.mobile.android.main.change"));
        if (intent != null) {
            LogUtil.e("不是空");
            String type = intent.getStringExtra("information");
            if (type != null) {
                LogUtil.e("type 不是空");
                // Only text notifications are matched automatically; any other non-null type ends
                // init without opening anything.
                if (type.equals("文本")) {
                    LogUtil.e("是文本");
                    String title = intent.getStringExtra("title");
                    String text = intent.getStringExtra("text");
                    // A launch that sets isRun to false makes leaving this screen go to
                    // MainActivity instead of just closing.
                    isRun = intent.getBooleanExtra("isRun", true);
                    for (int i = 0; i < mArrayList.size(); i++) {
                        TablePushInformation information = mArrayList.get(i);
                        // Rows are newest first, so when several rows share the same title and
                        // text, the most recent one is opened.
                        if (information.getNoticeText() != null && information.getNoticeTitle() != null && information.getNoticeText().equals(text) && information.getNoticeTitle().equals(title)) {
                            itemClick(i);
                            return;
                        }
                    }
                } else {
                    return;
                }


            } else {
                LogUtil.e("type 是空");
            }
        } else {
            LogUtil.e("空");
        }

    }

    private void itemClick(int position) {
        final TablePushInformation tablePushInformation = mArrayList.get(position);
        // The object is marked done and stored back at the same index, so the list entry and the
        // row's icon reflect the new state once the adapter is notified.
        tablePushInformation.setNoticeState("done");
        mArrayList.remove(position);
        mArrayList.add(position, tablePushInformation);
        ContentValues values = new ContentValues();
        values.put(TablePushInformation.NOTICE_STATE, "done");
        // Persists the state by row id, so the message stays read the next time the list is loaded
        // or counted in onDestroy.
        mDBManager.update(TablePushInformation.tableName, values, "id = ?", new String[]{tablePushInformation.getId()});
        mMessageAdapter.notifyDataSetChanged();
        String type = tablePushInformation.getNoticeType();
        final String data = tablePushInformation.getNoticeData();
        // Dispatches on the stored type string. A type other than "文本", "数据" or "链接" is still
        // marked done but triggers nothing else.
        if (type.equals("文本")) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(PullListActivity.this, tablePushInformation.getNoticeTitle(), tablePushInformation.getNoticeText());
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).create().show();
        } else if (type.equals("数据")) {
            // The data dialog only asks for confirmation; nothing is requested until the positive
            // button is pressed.
            MyAlertDialog myAlertDialog = new MyAlertDialog(PullListActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.pull_list_activity_data_text);
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (data == null) {
                        LogUtil.e("数据异常");
                        return;
                    }
                    // The last path segment is kept and the two before it are replaced by the
                    // last-segment parent plus the user's random id. For example "a/b/c/d" gives
                    // stringRandom "d", parentUrl "a/b/c", okUlr "a/b", and the request goes to
                    // "a/b/<userRandom>/d". A data value with no "/" makes lastIndexOf return -1
                    // and substring throw.
                    String url = data;
                    String stringRandom = url.substring(url.lastIndexOf("/") + 1, url.length());
                    LogUtil.e(stringRandom);
                    String parentUrl = url.substring(0, url.lastIndexOf("/"));
                    LogUtil.e(parentUrl);
                    String okUlr = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
                    LogUtil.e(okUlr);
                    // The user's random id is read from the "uesrIsLogin" preferences under
                    // "userRandom", then spliced into the URL as described above.
                    String uidRandom = SharedPreferenceUtils.getSPInformation(PullListActivity.this, "uesrIsLogin", "userRandom");
                    String finallyUlr = okUlr + "/" + uidRandom + "/" + stringRandom;
                    LogUtil.e(finallyUlr);
                    RequestManager mRequestManager = RequestManager.getInstance(PullListActivity.this);
                    mRequestManager.requestAsyn(finallyUlr, 0, null, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                CallService2DownLoad downLoad = new CallService2DownLoad(PullListActivity.this);
                                JSONObject jsonObject = new JSONObject(result);
                                // The response must hold a "nodes" array whose elements each wrap
                                // a "node" object. getString throws when any of the four keys is
                                // missing.
                                JSONArray array = jsonObject.getJSONArray("nodes");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject data = array.getJSONObject(i);
                                    LogUtil.e(data.toString());
                                    JSONObject data1 = data.getJSONObject("node");
                                    String mStoryName = data1.getString("title");
                                    String mStoryId = data1.getString("mstory_nid");
                                    String mOwnerId = data1.getString("mstory_rid");
                                    String mStroyReason = data1.getString("mstory_reason");
                                    // The download URL is built from the server constant plus
                                    // "ss/node_data/" and the node's mstory_nid. For example,
                                    // mstory_nid "42" gives COMPANY_SERVER + "ss/node_data/42".
                                    String file = MyConstant.COMPANY_SERVER + "ss/node_data/" + mStoryId;
                                    LogUtil.e(file);
                                    // Each node starts its own download with the "CUSTOM_MADE"
                                    // tag. A JSONException on a later node stops the loop, but
                                    // downloads already started for earlier nodes are not undone.
                                    downLoad.downloadStory(file, mStoryName, mOwnerId, mStroyReason, "CUSTOM_MADE", true);

                                }
                            } catch (JSONException e) {
                                // Parse errors are only printed; the user sees no message.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {

                        }
                    });
                }
            }).create().show();

        } else if (type.equals("链接")) {
            // Link messages are handed to the web view screen with the stored data and the type,
            // and with isRun set to true.
            Intent intent = new Intent(PullListActivity.this, WebViewForAllActivity.class);
            intent.putExtra("title", "我的信息");
            intent.putExtra("isRun", true);
            intent.putExtra("information", type);
            intent.putExtra("data", tablePushInformation.getNoticeData());
            startActivity(intent);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counts rows still in state "new" and stores "true" or "false" as a string flag on the
        // application, so other screens can tell whether unread pushes remain.
        ArrayList<Object> arrayList = (ArrayList<Object>) mDBManager.query(TablePushInformation.tableName, null, TablePushInformation.NOTICE_STATE + " = ?", new String[]{"new"}, null, null, null);
        if (arrayList != null && arrayList.size() != 0) {
            MyApplication.getInstance().setHavPushInformation("true");
        } else {
            MyApplication.getInstance().setHavPushInformation("false");
        }
        LogUtil.e(MyApplication.getInstance().getHavPushInformation());
        // Notifies listeners of the main-change action with CHANGE_MAIN_USER_VIEW so they can
        // refresh. This is the same action this activity's own receiver listens for.
        sendBroadcast(new Intent("com.fenromex.story.mobile.android.main.change").putExtra("flag", MainActivity.CHANGE_MAIN_USER_VIEW));
        if (mChangeMainViewBroadcastReceiver != null) {
            unregisterReceiver(mChangeMainViewBroadcastReceiver);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.activity_about_back) {
            // The on-screen back button follows the same path as the hardware back key.
            finishAll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so holding the key does not repeat
        // finishAll. The event is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishAll();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishAll() {

        if (isRun) {
            finish();
        } else {
            startActivity(new Intent(PullListActivity.this, MainActivity.class));
            finish();
        }

    }

    /**
     * Renders the shared list of TablePushInformation; all changes to the list come from the outer
     * activity, followed by notifyDataSetChanged.
     */
    private class MessageAdapter extends BaseAdapter {
        private ArrayList<TablePushInformation> arrayList;

        public MessageAdapter(ArrayList<TablePushInformation> arrayList) {
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public TablePushInformation getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoder viewHoder = null;
            // Standard holder reuse: views are looked up once when a row is inflated and cached in
            // its tag for recycled rows.
            if (convertView == null) {
                viewHoder = new ViewHoder();
                convertView = LayoutInflater.from(PullListActivity.this).inflate(R.layout.item_pull_list, null);

                viewHoder.title = (TextView) convertView.findViewById(R.id.title);
                viewHoder.type = (TextView) convertView.findViewById(R.id.type);
                viewHoder.time = (TextView) convertView.findViewById(R.id.time);
                viewHoder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bg_rl_all);
                viewHoder.mImageView = (ImageView) convertView.findViewById(R.id.image);
                viewHoder.redImage = (ImageView) convertView.findViewById(R.id.red_image);
                convertView.setTag(viewHoder);
            } else {
                viewHoder = (ViewHoder) convertView.getTag();
            }

            TablePushInformation tablePushInformation = arrayList.get(position);
            // The title view shows the notice text, not the notice title.
            viewHoder.title.setText(tablePushInformation.getNoticeText());
            LogUtil.e("title:" + tablePushInformation.getNoticeText());
            LogUtil.e("tostring:" + tablePushInformation.toString());
                /*
                * 显示类型
                * */
            String type = tablePushInformation.getNoticeType();
            viewHoder.type.setText(type);
            /*
            * 显示时间
            * */
            SimpleDateFormat simpleDayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The notice time is passed to Date as epoch milliseconds and shown to the minute, for
            // example "2000-01-02 03:04".
            String nowTime = simpleDayFormat.format(new Date(tablePushInformation.getNoticeTime()));
            viewHoder.time.setText(nowTime);
            /*
            * 背景均为白色，done 与 new 使用不同的类型图标
            * */
            if (tablePushInformation.getNoticeState().equals("done")) {
                viewHoder.mRelativeLayout.setBackgroundResource(R.color.white);
                viewHoder.redImage.setVisibility(View.GONE);
                if (type.equals("文本")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_text);
                } else if (type.equals("链接")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_link);
                } else if (type.equals("数据")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_data);
                } else {
                    // Unknown types fall back to the text icon.
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_text);
                }
            } else {
                viewHoder.redImage.setVisibility(View.GONE);
                viewHoder.mRelativeLayout.setBackgroundResource(R.color.white);
                if (type.equals("文本")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_text_new);
                } else if (type.equals("链接")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_link_new);
                } else if (type.equals("数据")) {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_data_new);
                } else {
                    viewHoder.mImageView.setBackgroundResource(R.drawable.pull_information_text_new);
                }
            }
            return convertView;
        }

        private class ViewHoder {

            RelativeLayout mRelativeLayout;
            ImageView mImageView;
            ImageView redImage;
            TextView title;
            TextView type;
            TextView time;
        }
    }

    /**
     * Reloads the list in place when the main-change broadcast carries CHANGE_MAIN_USER_VIEW, so
     * rows added or updated elsewhere appear while this screen is open.
     */
    private class ChangeMainViewBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a flag read as -1 and match no case, so they are ignored.
            int flag = intent.getIntExtra("flag", -1);
            LogUtil.e("接受到更换主界面通知");
            switch (flag) {
                case MainActivity.CHANGE_MAIN_USER_VIEW:
                    LogUtil.e("准备更换");
                    if (mArrayList != null) {
                        mArrayList.clear();
                    }
                    // Uses the same query and newest-first order as init, keeping row positions
                    // consistent with the launch-time matching.
                    ArrayList<Object> arrayList = (ArrayList<Object>) mDBManager.query(TablePushInformation.tableName, null, null, null, null, null, TablePushInformation.NOTICE_TIME + " desc");
                    if (arrayList != null && arrayList.size() != 0) {
                        for (int x = 0; x < arrayList.size(); x++) {
                            TablePushInformation tablePushInformation = (TablePushInformation) arrayList.get(x);
                            mArrayList.add(tablePushInformation);
                        }
                    }
                    mMessageAdapter.notifyDataSetChanged();
                    break;

            }
        }
    }
}
