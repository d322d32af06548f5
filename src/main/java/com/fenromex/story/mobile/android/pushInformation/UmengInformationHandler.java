/*
 * Processes incoming push messages as the app's Umeng message handler. getNotification records
 * each message before the notification is built. Types 文本, 链接 and 数据 are stored as new rows in the
 * push table and announced by a broadcast and an application flag, while type publ updates the
 * publish state of the matching story in the written-story table. The notification itself always
 * comes from the base class, and custom pass-through messages are logged on the main thread and
 * tracked as clicks.
 */
package com.fenromex.story.mobile.android.pushInformation;

import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UmengInformationHandler extends UmengMessageHandler {
    /**
     * Context given at construction; database access, broadcasts and tracking use it rather than
     * the context passed to each callback.
     */
    private Context mContext;

    /**
     * Values from the latest publ message, overwritten by each one; mCode ends up holding the
     * displayed state text rather than the raw code.
     */
    private String mCode;
    private String mNid;
    private String mRid;
    private String mReason;

    public UmengInformationHandler(Context context) {
        mContext = context;
    }

    @Override
    public void handleMessage(Context context, UMessage uMessage) {
        super.handleMessage(context, uMessage);
        LogUtil.e("handleMessage");
    }

    @Override
    public Notification getNotification(Context context, UMessage msg) {
        LogUtil.e("getNotification");
        LogUtil.e(msg.toString());
        LogUtil.e(msg.title);
        LogUtil.e(msg.text);
        LogUtil.e(msg.custom);
        LogUtil.e("uMessage.builder_id :" + msg.builder_id);
        HashMap<String, String> dataHashMap = new HashMap<>();
        Iterator<Map.Entry<String, String>> it = msg.extra.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            LogUtil.e("getNotification key:" + key);
            LogUtil.e("getNotification value:" + value);
            dataHashMap.put(key, value);
        }

        TablePushInformation tablePushInformation = new TablePushInformation();
        tablePushInformation.setNoticeState("new");
        tablePushInformation.setNoticeTitle(msg.title);
        tablePushInformation.setNoticeText(msg.text);
        // Receive time in milliseconds, taken when the notification is built.
        tablePushInformation.setNoticeTime(System.currentTimeMillis());


        // data is stored only when that extra exists; otherwise the row has no notice data.
        if (dataHashMap.size() != 0) {
            String data = dataHashMap.get("data");
            if (data != null) {
                tablePushInformation.setNoticeData(data);
            }
        }

        String information = dataHashMap.get("type");
        LogUtil.e("type:" + information);

        DBManager dbManager = new DBManager(mContext, DBHelper.getDBName(mContext));

        // A message with no type, or with a type not handled below, is not stored at all.
        if (information != null) {
            if (information.equals("文本") ||
                    information.equals("链接") ||
                    information.equals("数据")) {
                tablePushInformation.setNoticeType(information);
                dbManager.insertStoryInformation(TablePushInformation.tableName, tablePushInformation);
                LogUtil.e("插入数据库");
                // The global broadcast with the main-screen flag and the application flag together
                // let other screens show the unread marker.
                mContext.sendBroadcast(new Intent("com.fenromex.story.mobile.android.main.change").putExtra("flag", MainActivity.CHANGE_MAIN_USER_VIEW));
                MyApplication.getInstance().setHavPushInformation("true");
                LogUtil.e("推送发送广播->显示小红点");
            } else if (information.equals("publ")) {

                mCode = dataHashMap.get("code");
                LogUtil.e("code:" + mCode);
                mNid = dataHashMap.get("nid");
                LogUtil.e("nid:" + mNid);
                mRid = dataHashMap.get("rid");
                LogUtil.e("rid:" + mRid);
                //此处将返回数据分为两类
                int PUBLISH_FAIL = 1;//发布失败

                // Only code 1 counts as a failure and brings a reason; any other code is recorded
                // as success with an empty reason.
                if (mCode.equals(PUBLISH_FAIL + "")) {
                    mReason = dataHashMap.get("reason");
                    mCode = "发布失败";
                    LogUtil.e("reason:" + mReason);
                } else {
                    mCode = "发布成功";
                    mReason = "";
                }

                // The story row is found by the URL built from nid, in either form the publishers
                // store (ss/node/ or ss/node_data/). If no row matches, nothing is updated.
                String myStoryId = MyConstant.COMPANY_SERVER + "ss/node/" + mNid;
                String myStoryDataUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + mNid;

                //然后根据URL拼接，查询出状态存入数据库
                ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_url = ? or my_story_url = ?", new String[]{myStoryId, myStoryDataUrl}, null, null, null);

                LogUtil.e("arrayList.size:" + arrayList.size());
                if (arrayList == null || arrayList.size() == 0) {
                } else {
                    LogUtil.e("更新数据库");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("my_story_state",  mCode);
                    contentValues.put("my_story_reason", mReason);
                    // The same two-URL condition is reused here, so every matching row, not just
                    // the first, gets the new state and reason.
                    dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_url = ? or my_story_url = ?", new String[]{myStoryId, myStoryDataUrl});
                }

            }
        }
        LogUtil.e("uMessage.builder_id:" + msg.builder_id);
        // Every builder_id, including 1, falls through to the base notification.
        switch (msg.builder_id) {
            case 1:
            default:
                //默认为0，若填写的builder_id并不存在，也使用默认。
                return super.getNotification(context, msg);
        }
    }

    @Override
    public void dealWithCustomMessage(Context context, final UMessage msg) {
        // Work is posted to the main looper of the stored context, so it runs on the UI thread
        // after this call returns.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtil.e("dealWithCustomMessage");
                LogUtil.e(msg.toString());
                LogUtil.e(msg.title);
                LogUtil.e(msg.custom);
                if (msg.extra.size() > 0) {
                    Iterator<Map.Entry<String, String>> it = msg.extra.entrySet()
                            .iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        LogUtil.e("dealWithCustomMessage key:" + key);
                        LogUtil.e("dealWithCustomMessage value:" + value);
                    }
                }
                LogUtil.e("透明传输");
                // The flag is fixed at true, so each custom message is tracked as a click.
                boolean isClickOrDismissed = true;
                if(isClickOrDismissed) {
                    //透传消息的点击统计
                    UTrack.getInstance(mContext.getApplicationContext()).trackMsgClick(msg);
                } else {
                    //透传消息的忽略（删除）统计
                    UTrack.getInstance(mContext.getApplicationContext()).trackMsgDismissed(msg);
                }
            }
        });
    }

    @Override
    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
        //调用super，会展示通知，不调用super，则不展示通知。
        super.dealWithNotificationMessage(context, uMessage);
        LogUtil.e("dealWithNotificationMessage");
    }
}
