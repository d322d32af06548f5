/*
 * Shows the user's tasks as a swipeable card stack above a horizontal strip, backed by a local
 * per-user database that is refreshed from the server. On create, task definitions are fetched and
 * merged into the task-detail table, then rank and check-in records are fetched into the task
 * table, and each stage reloads the screen through initTask. initTask rebuilds listH from the
 * database and initData copies it into list; the card list is then trimmed so its first card is
 * the task selected in the strip. Swipes, card taps and strip taps move that shared selection,
 * while check-ins and the management screen write to the database and reload.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.CardAdapter;
import com.fenromex.story.mobile.android.adapter.CardLayoutManager;
import com.fenromex.story.mobile.android.adapter.TaskHorizontalAdapter;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableTask;
import com.fenromex.story.mobile.android.dao.TableTaskDetail;
import com.fenromex.story.mobile.android.entity.TaskEntity;
import com.fenromex.story.mobile.android.entity.TaskEntityWithInfor;
import com.fenromex.story.mobile.android.entity.TaskJson;
import com.fenromex.story.mobile.android.presenter.CardItemTouchHelperCallback;
import com.fenromex.story.mobile.android.presenter.OnSwipeListener;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListActivity extends CompatStatusBarActivity {

    /**
     * Backs the card stack: initData refills it from listH, and the click, swipe and check-in
     * handlers then remove leading entries so the selected task becomes the top card.
     */
    private ArrayList<TaskEntityWithInfor> list = new ArrayList<>();//全部任务列表

    /**
     * One entry per task-detail row loaded by initTask, in query order; it backs the strip, and
     * index i here must line up with index i of the choices returned by the management screen.
     */
    private ArrayList<TaskEntityWithInfor> listH = new ArrayList<>();
    private int[] typeCodes;
    /**
     * Task names sent to the management screen, built in listH order.
     */
    private String[] mItems;
    /**
     * Checked states sent to the management screen and replaced by the array it returns.
     */
    private boolean[] isChooseType;
    RecyclerView mRecyclerView;
    RecyclerView hRecyclerView;

    CardAdapter mCardAdapter;
    CardItemTouchHelperCallback cardCallback;
    TaskHorizontalAdapter mTaskHorizontalAdapter;
    ImageView goBackRl;
    ImageView managRecyclerView;
    DBManager mDBManager = null;
    RequestManager requestManager = null;
    CardLayoutManager cardLayoutManager;
    /**
     * Sent as "child" with check-ins and used to scope task-table rows in initTask and
     * updateDBForSetTask.
     */
    private int child = 1;

    /**
     * Shown before the first network request and closed by getRank's callbacks or by the failure
     * of the task-definition request.
     */
    private MyProgressDialog myProgressDialog;

    private void dialogShow() {
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    /**
     * Does nothing when no dialog has been created.
     */
    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasklist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // The toolbar is tinted and shown only on KitKat (API 19) and above; older versions hide
        // both the toolbar and the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);

            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        child = 1;
        String currentUserName = DBHelper.getDBName(this);
        LogUtil.e("dbName:" + currentUserName);
        // mDBManager must be assigned before initData, init and any request callback, since every
        // load and write goes through it.
        mDBManager = new DBManager(this, currentUserName);
        // listH is still empty here, so initData copies nothing and init wires the views around
        // empty lists; the data arrive later through initTask.
        initData();
        init();

        requestManager = RequestManager.getInstance(TaskListActivity.this);
        // Online, the dialog is shown and task definitions are fetched; offline, the screen is
        // built only from what the database already holds.
        if (NetRequestTool.isNetworkAvailable(TaskListActivity.this)) {
            dialogShow();
            requestManager.requestAsyn("gettaskinfo", 5, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        org.json.JSONArray jsonArray = jsonObject.getJSONArray("nodes");

                        // Stored task-detail rows are read once, before the loop, and each
                        // incoming node is matched against this snapshot by nid.
                        ArrayList<TaskJson> arrayList1 = (ArrayList<TaskJson>) mDBManager.query(TableTaskDetail.tableName, null, null, null, null, null, null);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // Each array element wraps its task in a "node" object; a missing key
                            // makes these getters throw JSONException, which ends the loop and
                            // skips getRank.
                            JSONObject jsonObject2 = jsonObject1.getJSONObject("node");

                            String taskId = jsonObject2.getString("task_id");
                            String taskName = jsonObject2.getString("task_name");
                            String taskIntro = jsonObject2.getString("task_intro");
                            String taskType = jsonObject2.getString("task_type");
                            JSONObject jsonObject3 = jsonObject2.getJSONObject("task_pic");
                            String pic = jsonObject3.getString("src");

                            TaskJson taskJson = new TaskJson();
                            taskJson.setName(taskName);
                            taskJson.setIntro(taskIntro);
                            // task_id and task_type arrive as strings and are parsed to int before
                            // storing.
                            taskJson.setNid(Integer.parseInt(taskId));
                            taskJson.setType(Integer.parseInt(taskType));
                            taskJson.setPic(pic);
                            LogUtil.e("arrayList1.size():" + arrayList1.size());
                            // A node whose nid is already stored updates its name, intro, pic and
                            // type in place, leaving other columns such as active untouched;
                            // otherwise it is inserted. Example: stored nids {3, 7}, node 7 is
                            // updated and node 9 is inserted.
                            if(arrayList1!= null && arrayList1.size() > 0){
                                boolean findNid = false;
                                for (int j = 0; j < arrayList1.size(); j++) {
                                    if( arrayList1.get(j).getNid() == Integer.parseInt(taskId)){
                                        findNid = true;
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put(TableTaskDetail.TASK_NAME, taskName);
                                        contentValues.put(TableTaskDetail.TASK_INTRO, taskIntro);
                                        contentValues.put(TableTaskDetail.PIC, pic);
                                        contentValues.put(TableTaskDetail.TYPE, Integer.parseInt(taskType));
                                        mDBManager.update(TableTaskDetail.tableName, contentValues, "nid = ?", new String[]{taskId + ""});
                                    }
                                }
                                if (!findNid){
                                    LogUtil.e("把任务信息存入数据库" + taskJson.toString());
                                    mDBManager.insertStoryInformation(TableTaskDetail.tableName, taskJson);
                                }
                            }else {
                                LogUtil.e("把任务信息存入数据库" + taskJson.toString());
                                mDBManager.insertStoryInformation(TableTaskDetail.tableName, taskJson);
                            }
                        }
                        // Shows the merged definitions at once, before the rank data arrive.
                        initTask(1);//先执行一次，获取加载

                        // Today's local midnight in epoch seconds; the milliseconds left unset are
                        // dropped by the division, so 00:00:00.250 still yields the same whole
                        // second.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        long timeQury = calendar.getTimeInMillis() / 1000;
                        String date = timeQury + "";
                        ArrayList<TaskEntity> arrayList = (ArrayList<TaskEntity>) mDBManager.query(TableTask.tableName, null, TableTask.DATE + " = ?", new String[]{date}, null, null, null);

                        LogUtil.e("TableTask.tableName.size :" + arrayList.size());
                        // Both branches call getRank; the rows found only change what is logged.
                        if (arrayList != null && arrayList.size() != 0) {
                            LogUtil.e("arrayList.size():" + arrayList.size());
                            TaskEntity taskEntity = arrayList.get(0);
                            LogUtil.e("taskEntity.getTotalNumber():" + taskEntity.getTotalNumber());
                            LogUtil.e("taskEntity.getRankMax():" + taskEntity.getRankMax());
                            LogUtil.e("taskEntitygetNid:" + taskEntity.getNid());
                            getRank();
                        } else {
                            LogUtil.e("获取排名");
                            getRank();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    // No initTask runs on failure, so the lists stay as init left them.
                    LogUtil.e(errorMsg);
                    dialogDismiss();
                }
            });
        } else {
            initTask(1);
        }

    }

    /**
     * Fetches rank records and the user's own check-in records, writes them to the task table and
     * reloads the screen; it runs after the definitions are merged in onCreate.
     */
    private void getRank() {
        HashMap<String, String> hashMap = new HashMap<>();
        // The uid is read from shared preferences under the names given here.
        hashMap.put("uid", SharedPreferenceUtils.getSPInformation(TaskListActivity.this, "uesrIsLogin", "uid"));
        requestManager.requestAsyn("ss/getTaskRank", 3, hashMap, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);

                JSONObject jsonObjectTmp;
                try {
                    jsonObjectTmp = new JSONObject(result);
                    // The value is discarded; its only effect is that a missing key throws
                    // JSONException and skips every write below.
                    jsonObjectTmp.getString("rank_total");
                    org.json.JSONArray jsonArray = jsonObjectTmp.getJSONArray("rank");
                    org.json.JSONArray taskactionJSONarray = jsonObjectTmp.getJSONArray("taskaction");
                    // Each rank element is inserted as a new task-table row, with child taken from
                    // the response rather than from the field.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String childJS = jsonObject.getString("child");
                        String date = jsonObject.getString("date");
                        String tid = jsonObject.getString("task_id");
                        String rankTotal = jsonObject.getString("rank_total");
                        String rankNonstop = jsonObject.getString("rank_nonstop");
                        String rankMax = jsonObject.getString("rank_max");
                        String totlePerson = jsonObject.getString("totle_person");

                        TaskEntity tableEntity = new TaskEntity();//更新DB库
                        tableEntity.setChild(Integer.parseInt(childJS));
                        tableEntity.setDate(Integer.parseInt(date));
                        tableEntity.setNid(Integer.parseInt(tid));
                        tableEntity.setRankTotal(Integer.parseInt(rankTotal));
                        tableEntity.setRankNonstop(Integer.parseInt(rankNonstop));
                        tableEntity.setRankMax(Integer.parseInt(rankMax));
                        tableEntity.setTotalNumber(Integer.parseInt(totlePerson));
                        mDBManager.insertStoryInformation(TableTask.tableName, tableEntity);
                    }

                    //更新DB库，自己的打卡数据
                    updateDBForSetTask(taskactionJSONarray);
                    LogUtil.e("排名更新完毕");
                    // Reload only after both the rank rows and the check-in rows are written.
                    initTask(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Closes the dialog opened in onCreate, even when parsing failed. A failed rank
                // request closes it too.
                dialogDismiss();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                dialogDismiss();
            }
        });
    }

    /**
     * Rebuilds listH and list from the database. action -1 loads every task; any other value keeps
     * rows whose ACTIVE is not equal to it, so initTask(1) keeps the tasks stored as "0", which
     * are the ones checked in the management screen.
     */
    private void initTask(int action) {
        list.clear();
        listH.clear();
        ArrayList<TaskJson> arrayList;
        if (action == -1) {//指所有
            arrayList = (ArrayList<TaskJson>)
                    mDBManager.query(TableTaskDetail.tableName, null, null, null, null, null, null);
        } else {//指部分
            arrayList = (ArrayList<TaskJson>)
                    mDBManager.query(TableTaskDetail.tableName, null,
                            TableTaskDetail.ACTIVE + " != ?", new String[]{action + ""}, null, null, null);
        }
        // Every task-table row, for any child and any date.
        ArrayList<TaskEntity> arrayListTask = (ArrayList<TaskEntity>)
                mDBManager.query(TableTask.tableName, null, null, null, null, null, null);
        //判断是往期还是本周
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long time = calendar.getTimeInMillis() / 1000;
        // Only rows dated today's midnight for the current child.
        ArrayList<TaskEntity> arrayListTaskLastWeek = (ArrayList<TaskEntity>)
                mDBManager.query(TableTask.tableName, null, "date = ? and child = ?",
                        new String[]{time + "", child + ""}, null, null, null);
        if (arrayList != null && arrayList.size() != 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                TaskJson taskJson = arrayList.get(i);
                int nid = taskJson.getNid();
                TaskEntityWithInfor taskEntityWithInfor = new TaskEntityWithInfor();
                taskEntityWithInfor.setTaskJson(taskJson);
                // When several rows share the nid, the last one in query order becomes the task
                // entity.
                for (int j = 0; j < arrayListTask.size(); j++) {
                    TaskEntity taskEntity = arrayListTask.get(j);
                    if (nid == taskEntity.getNid()) {
                        taskEntityWithInfor.setTaskEntity(taskEntity);
                    }
                    if (nid == taskEntity.getNid() && arrayListTaskLastWeek != null) {
                        for (int k = 0; k < arrayListTaskLastWeek.size(); k++) {
                            TaskEntity taskEntityLast = arrayListTaskLastWeek.get(k);
                            if (nid == taskEntityLast.getNid()) {
                                // Each delta is the matching row's count minus today's row count:
                                // countTotal 12 against 10 gives goUpTotal 2; when the matching
                                // row is today's row itself, all three are 0. Without a row for
                                // today they stay unset.
                                taskEntityWithInfor.setGoUpTotal(taskEntity.getCountTotal() - taskEntityLast.getCountTotal());
                                taskEntityWithInfor.setGoUpMax(taskEntity.getCountMax() - taskEntityLast.getCountMax());
                                taskEntityWithInfor.setGoUpNonStop(taskEntity.getCountNonstop() - taskEntityLast.getCountNonstop());
                            }
                        }
                    }
                }
                listH.add(taskEntityWithInfor);
            }

            // Copy the new listH into the card list, then redraw both views.
            initData();
            mCardAdapter.notifyDataSetChanged();
            mTaskHorizontalAdapter.notifyDataSetChanged();
        } else {
            CustomToast.showToast(TaskListActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            finish();
        }
    }

    /**
     * Copies listH's elements into list, sharing the same objects; list is refilled in place,
     * never reassigned, because it is the object handed to CardAdapter and the swipe callback in
     * init.
     */
    private void initData() {
        list.clear();
        for (int i = 0; i < listH.size(); i++) {
            list.add(listH.get(i));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e(resultCode + "--resultCode");
        LogUtil.e(requestCode + "--requestCode");
        // 4736 matches the request code used when the manage button opens the management screen.
        if (requestCode == 4736) {
            if (resultCode == TagOrTypeActivity.OK) {
                // Index i of the returned array is paired with listH.get(i), which holds every
                // task from the initTask(-1) run before launch; checked stores active "0",
                // unchecked stores "1".
                isChooseType = data.getBooleanArrayExtra("return_position");
                for (int i = 0; i < isChooseType.length; i++) {//更新数据库
                    ContentValues contentValues = new ContentValues();
                    if (isChooseType[i]) {
                        contentValues.put("active", "0");
                    } else {
                        contentValues.put("active", "1");
                    }
                    mDBManager.update(TableTaskDetail.tableName, contentValues, "nid = ?",
                            new String[]{listH.get(i).getTaskJson().getNid() + ""});
                }
            }
            // Runs for any result code, so a cancelled screen still swaps the full list back to
            // the active-only one.
            initTask(1);
            mTaskHorizontalAdapter.notifyDataSetChanged();
            // Old card views are cleared before the adapter is notified, so the stack is laid out
            // from the new list.
            cardLayoutManager.removeAllViews();
            mCardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wires the buttons, both lists and the swipe handling; cardLayoutManager is created last,
     * which works because the listeners that use it run only on later user events.
     */
    private void init() {
        managRecyclerView = (ImageView) findViewById(R.id.backup_bottom_managment);
        managRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("管理");
                // Replaces listH with every task, inactive ones included, so the names and states
                // cover all of them.
                initTask(-1);//有所有有效、无效的任务
                if (listH != null && listH.size() > 0) {
                    mItems = new String[listH.size()];
                    isChooseType = new boolean[listH.size()];
                    for (int i = 0; i < listH.size(); i++) {
                        mItems[i] = listH.get(i).getTaskJson().getName();
                        // A getAction() of 1 starts unchecked and any other value starts checked,
                        // mirroring the "1" written for unchecked tasks on return.
                        if (listH.get(i).getTaskJson().getAction() == 1) {
                            isChooseType[i] = false;
                        } else {
                            isChooseType[i] = true;
                        }
                    }

                    Intent startTagIntent = new Intent(TaskListActivity.this, TagOrTypeActivity.class);
                    startTagIntent.putExtra("storyName", mItems);
                    startTagIntent.putExtra("item_select", isChooseType);
                    startTagIntent.putExtra("title", "管理您的任务列表");
                    startTagIntent.putExtra("max", 100);
                    startActivityForResult(startTagIntent, 4736);
                } else {
                    CustomToast.showToast(TaskListActivity.this, "页面正在加载，请您稍后再试");
                }
            }
        });
        goBackRl = (ImageView) findViewById(R.id.backup_bottom_relative);
        goBackRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        hRecyclerView = (RecyclerView) findViewById(R.id.h_recyclerView);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        LogUtil.e("" + list.size());
        mCardAdapter = new CardAdapter(list);
        // Card taps step the strip selection rather than using the tapped card.
        mCardAdapter.setOnItemClickListener(new CardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position is replaced by the strip selection plus one, wrapping past
                // the end. Example with 3 tasks: selection 2 gives 3, which exceeds 2, so it wraps
                // to 0.
                position = mTaskHorizontalAdapter.getSelectPosition() + 1;
                if (position > listH.size() - 1) {
                    position = 0;
                }

                LogUtil.e("size:" + listH.size());
                LogUtil.e("position:" + position);
                mTaskHorizontalAdapter.setSelectPosition(position);
                mTaskHorizontalAdapter.notifyDataSetChanged();
                cardLayoutManager.removeAllViews();
                if (position >= 0) {
                    initData();

                    // Dropping the first position entries makes the selected task the top card:
                    // with 5 tasks and position 2, list becomes listH[2..4].
                    for (int i = 0; i < position; i++) {
                        list.remove(0);
                    }
                    mCardAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemClickLeft(int position) {
                cardLayoutManager.removeAllViews();
                // Steps back one, wrapping to the last task; an empty strip gives -1, and the
                // guard below skips the rebuild.
                position = mTaskHorizontalAdapter.getSelectPosition() - 1;
                if (position < 0) {
                    position = mTaskHorizontalAdapter.getItemCount() - 1;
                }
                hRecyclerView.scrollToPosition(position);
                mTaskHorizontalAdapter.setSelectPosition(position);
                cardLayoutManager.removeAllViews();
                if (position >= 0) {
                    initData();

                    for (int i = 0; i < position; i++) {
                        list.remove(0);
                    }
                    mCardAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void setTask(int position, TaskJson task) {
                punch(position, task);
            }
        });
        mRecyclerView.setAdapter(mCardAdapter);

        // The strip is built over listH, and the swipe callback receives the card adapter, the
        // card list and the strip adapter.
        mTaskHorizontalAdapter = new TaskHorizontalAdapter(listH, this);
        cardCallback = new CardItemTouchHelperCallback<>(mCardAdapter, list, mTaskHorizontalAdapter);

        mTaskHorizontalAdapter.setOnItemClickListener(new TaskHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position is recorded in hPosition and used to trim the card list; the
                // strip selection itself is not changed here.
                hPosition = position;

                mTaskHorizontalAdapter.notifyDataSetChanged();
                cardLayoutManager.removeAllViews();
                if (hPosition >= 0) {
                    initData();
                    LogUtil.e("position:" + hPosition);
                    for (int i = 0; i < hPosition; i++) {
                        list.remove(0);
                    }
                    LogUtil.e("size:" + list.size());
                    mCardAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void doubleOnItemClick(int position, TaskJson task) {
                punch(position, task);
            }
        });
        hRecyclerView.setAdapter(mTaskHorizontalAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(TaskListActivity.this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hRecyclerView.setLayoutManager(manager);

        cardCallback.setOnSwipedListener(new OnSwipeListener<TaskEntityWithInfor>() {
            // Holds only the most recently computed selection; each swipe recomputes it from the
            // strip adapter.
            int select = 0;

            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
                // Fades the card as it moves: a ratio of 0.5 gives alpha 0.9 and a full swipe
                // gives 0.8.
                viewHolder.itemView.setAlpha(1 - Math.abs(ratio) * 0.2f);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, TaskEntityWithInfor o, int direction) {
                cardLayoutManager.removeAllViews();
                LogUtil.e("direction:" + direction);
                // 4 is the value of ItemTouchHelper.LEFT. A left swipe moves the selection back,
                // wrapping to the last task; any other direction moves it forward, wrapping to the
                // first.
                if (direction == 4) {//向左滑动结束
                    select = mTaskHorizontalAdapter.getSelectPosition() - 1;
                    if (select < 0) {
                        select = mTaskHorizontalAdapter.getItemCount() - 1;
                    }
                } else {//向右滑动结束
                    select = mTaskHorizontalAdapter.getSelectPosition() + 1;
                    if (select >= mTaskHorizontalAdapter.getItemCount()) {
                        select = 0;
                    }
                }

                LogUtil.e("select:" + select);
                hRecyclerView.scrollToPosition(select);

                // Restores the alpha that onSwiping lowered.
                viewHolder.itemView.setAlpha(1f);
                LogUtil.e("select:" + select);
                mTaskHorizontalAdapter.setSelectPosition(select);
            }

            @Override
            public void onSwipedClear() {
                // A zero-delay post queues the refill to run after the current message, which then
                // reloads all cards and resets the selection to the first task.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        mTaskHorizontalAdapter.setSelectPosition(0);
                        hRecyclerView.scrollToPosition(0);
                    }
                }, 0L);

            }
        });
        // The helper is built from the swipe callback and handed to CardLayoutManager, then
        // attached once the layout manager is set.
        ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        cardLayoutManager = new CardLayoutManager(mRecyclerView, touchHelper);
        mRecyclerView.setLayoutManager(cardLayoutManager);

        touchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Strip position last used to trim the card list, by strip taps and after a check-in.
     */
    int hPosition = 0;

    /**
     * Checks in the task selected in the strip; position and task are only logged, and the request
     * always uses the strip's current selection.
     */
    private void punch(int position, TaskJson task) {
        LogUtil.e("任务打卡:" + task.getName());
        //向服务器请求
        if (NetRequestTool.isNetworkAvailable(TaskListActivity.this)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("uid", SharedPreferenceUtils.getSPInformation(TaskListActivity.this, "uesrIsLogin", "uid"));       //child,type,task_id,
            hashMap.put("child", child + "");
            // Type and id come from the selected strip item, which must exist, so the strip must
            // be non-empty when this runs.
            int type = mTaskHorizontalAdapter.getItem(mTaskHorizontalAdapter.getSelectPosition()).getTaskJson().getType();
            hashMap.put("type", type + "");
            int taskId = mTaskHorizontalAdapter.getItem(mTaskHorizontalAdapter.getSelectPosition()).getTaskJson().getNid();
            hashMap.put("task_id", taskId + "");
            requestManager.requestAsyn("ss/taskCompleted", 3, hashMap, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    CustomToast.showToast(TaskListActivity.this, "打卡成功");
                    try {
                        // The response is a top-level array of check-in records with the same
                        // fields as the "taskaction" array in getRank.
                        org.json.JSONArray jsonArray = new org.json.JSONArray(result);
                        //更新DB库，自己的打卡数据
                        updateDBForSetTask(jsonArray);
                        // Reload from the database, then rebuild the card list from the same
                        // selection so the checked-in task stays on top.
                        initTask(1);
                        hPosition = mTaskHorizontalAdapter.getSelectPosition();
                        mTaskHorizontalAdapter.notifyDataSetChanged();
                        cardLayoutManager.removeAllViews();
                        if (hPosition >= 0) {
                            initData();
                            LogUtil.e("position:" + hPosition);
                            for (int i = 0; i < hPosition; i++) {
                                list.remove(0);
                            }
                            LogUtil.e("size:" + list.size());
                            mCardAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    // A failed check-in is only logged; the database and screen are left as they
                    // were.
                    LogUtil.e(errorMsg);
                }
            });
        } else {
            CustomToast.showToast(TaskListActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        }
    }

    /**
     * Writes the user's check-in counts for the current child, one task-table row per task_id:
     * existing rows are updated and missing ones inserted.
     */
    private void updateDBForSetTask(org.json.JSONArray jsonArray) throws JSONException {
        for (int k = 0; k < jsonArray.length(); k++) {
            LogUtil.e("taskaction:" + k);
            JSONObject jsonObject = jsonArray.getJSONObject(k);
            String tid = jsonObject.getString("task_id");
            String date = jsonObject.getString("date");//体验时间，戳
            String countTotal = jsonObject.getString("count_total");//总次数,
            String countNonstop = jsonObject.getString("count_nonstop");//连续打卡次数,
            String countMax = jsonObject.getString("count_max");//最高打卡次数

            TaskEntity tableEntity = new TaskEntity();//更新DB库
            tableEntity.setNid(Integer.parseInt(tid));
            tableEntity.setStatus(1);
            tableEntity.setChild(child);
            tableEntity.setDate(Integer.parseInt(date));
            tableEntity.setCountTotal(Integer.parseInt(countTotal));//总次数
            tableEntity.setCountNonstop(Integer.parseInt(countNonstop));//连续打卡次数
            tableEntity.setCountMax(Integer.parseInt(countMax));//最高打卡次数

            // An existing row is found by child and nid; the update below applies to every row
            // that matches both.
            ArrayList<TaskEntity> arrayList = (ArrayList<TaskEntity>)
                    mDBManager.query(TableTask.tableName, null, "child = ? and nid = ?", new String[]{child + "", tid}, null, null, null);
            if (arrayList != null && arrayList.size() != 0) {
                // The update writes nid, the three counts and the date, leaving status and the
                // rank columns as they were; only the insert path sets status 1.
                ContentValues contentValues = new ContentValues();
                contentValues.put(TableTask.NID, tid);
                contentValues.put(TableTask.COUNT_TOTAL, tableEntity.getCountTotal());
                contentValues.put(TableTask.COUNT_NONSTOP, tableEntity.getCountNonstop());
                contentValues.put(TableTask.COUNT_MAX, tableEntity.getCountMax());
                contentValues.put(TableTask.DATE, date);

                mDBManager.update(TableTask.tableName, contentValues, "child = ?  and nid = ?", new String[]{child + "", tid});
            } else {
                mDBManager.insertStoryInformation(TableTask.tableName, tableEntity);
            }
        }
    }
}
