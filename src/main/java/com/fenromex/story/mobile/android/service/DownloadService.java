/*
 * Downloads story recordings queued in the local story table, running as a foreground service. A
 * start intent either resumes one serialized story or picks the first row whose
 * story_downloaded_state is DOWNLOAD_WAITE. startServiceThread2Down checks the download quota and,
 * when the recording URL is missing, fetches the story details first. An InitThread then probes
 * the recording URL, preallocates the local file and posts MSG_INIT to MyHandler, which starts a
 * DownloadTask on the main looper and stores it in the tasks map. The broadcast receiver shares
 * that map and the lazily built dbManager: it pauses or deletes tasks by setting their flags, and
 * it refreshes favorite, plan and share rows from the network.
 */
package com.fenromex.story.mobile.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.DownLoadUtil;
import com.fenromex.story.mobile.android.biz.DownloadTask;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.ThreadInfo;
import com.fenromex.story.mobile.android.fragment.DownloadDownloadingFragment;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {
    /**
     * Action read by onStartCommand. When the extra "continue" equals "continue", the serialized
     * story in "information" is resumed. Otherwise the first waiting row in the database is
     * started.
     */
    public final static String START_SERCICE = "START_SERCICE";//初始化下载服务
    /**
     * onStartCommand only logs this action and starts no download.
     */
    public final static String START_COTINUE = "START_CONTINUE";
    private static final String TAG = "DownloadService";
    /**
     * With this code, msg.obj must hold the StoryInformation to start. It is posted by InitThread
     * once the file is prepared, by start(), and for DOWNLOAD_SPECIAL rows straight from
     * startServiceThread2Down.
     */
    public static final int MSG_INIT = 0;//初始化下载
    /**
     * With this code, the handler calls findWaitDownload, which starts the next DOWNLOAD_WAITE row
     * or stops the service when none is left.
     */
    public static final int CONTINUE = 2;
    /**
     * Created in onCreate, so it runs on the main thread. Messages that InitThread posts from its
     * worker thread are therefore handled there, including task creation and writes to tasks.
     */
    private MyHandler handler;
    /**
     * Running tasks keyed by getStorySQLId. The pause and delete paths find their task through
     * this key, so an id with no entry cannot be paused or deleted. A second MSG_INIT for the same
     * id replaces the earlier entry.
     */
    private Map<Integer, DownloadTask> tasks = new LinkedHashMap<Integer, DownloadTask>();
    /**
     * Built lazily by whichever path needs it first. The paths shown check it for null and create
     * it before use.
     */
    private DBManager dbManager = null;
    /**
     * Holds the rows found by the receiver's favorite, plan and share queries. findWaitDownload
     * uses a local variable with the same name instead.
     */
    private List<Object> storyInformations;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;

    /**
     * Builds the folder as SDSTORAGE, then the "name" value stored under "uesrIsLogin", then
     * "/story/". A name "u1" gives SDSTORAGE + "u1/story/". InitThread writes files into this
     * folder but builds story_local_recording from MyConstant.getUserName. Both must resolve to
     * the same folder for the stored path to find the file.
     */
    public static String getDownloadPath() {
        return MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(MyApplication.getContext(), "uesrIsLogin", "name")
                + "/story/";
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        // The handler is created before anything in the service can post to it.
        handler = new MyHandler(this);
        String CHANNEL_ID = "myDownload_channel_id";
        String CHANNEL_NAME = "myDownload_channel_name";
        NotificationManager notificationManager;
        Notification notification = null;
        // From API 26 a notification needs a channel. The channel uses IMPORTANCE_NONE, so the
        // notification is not shown to the user. On older APIs a bare Notification is used
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(getApplicationContext(),CHANNEL_ID).build();
        }

        if (notification == null) {
            notification = new Notification();
        }
        // Runs the service in the foreground with notification id 1, so the system is less likely
        // to stop it during long downloads.
        startForeground(1, notification);

        // The receiver listens on the same action the service uses for its own broadcasts. It acts
        // only on the "state" values it checks; broadcasts carrying just "flag" match none of
        // them.
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        IntentFilter downloadFilter = new IntentFilter("com.fenromex.story.mobile.download.brocast");
        // From API 33 the exported flag can be passed. RECEIVER_NOT_EXPORTED limits delivery to
        // this app's own broadcasts. Below 33 the app's signature permission does the same.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downLoadBroadcastRecevier, downloadFilter, Context.RECEIVER_NOT_EXPORTED);//注册广播接收器
        } else {
            registerReceiver(downLoadBroadcastRecevier, downloadFilter, getPackageName() + ".permission.DOWNLOAD_BROADCAST", null);//注册广播接收器
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent with no action is ignored. The result comes from the default
        // Service implementation.
        if (intent != null && intent.getAction() != null) {
            if (START_SERCICE.equals(intent.getAction()))
            {
                // Calling equals on the literal keeps a missing extra, which gives null, from
                // throwing.
                if ("continue".equals(intent.getStringExtra("continue"))) {
                    LogUtil.e("continue");
                    StoryInformation MyStoryInformation = (StoryInformation) intent.getSerializableExtra("information");
                    if (MyStoryInformation != null) {
                        startServiceThread2Down(MyStoryInformation);
                    }
                } else//下载第一项任务
                {
                    LogUtil.e("服务启动");
                    findWaitDownload();
                }
            } else if (START_COTINUE.equals(intent.getAction())) {
                LogUtil.e("START_CONTINUE");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the first row in DOWNLOAD_WAITE. The query passes no ORDER BY, so "first" is whatever
     * order the query returns. With no waiting rows, the service stops itself, so a finished queue
     * ends the service.
     */
    public void findWaitDownload() {
        if (dbManager == null) {
            dbManager = new DBManager(this, DBHelper.getDBName(this));
        }
        ArrayList<Object> storyInformations = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state = ?", new String[]{"DOWNLOAD_WAITE"}, null, null, null);
        if (storyInformations == null || storyInformations.size() == 0) {
            this.stopService(new Intent(this, DownloadService.class));
        } else {
            StoryInformation storyInformation = (StoryInformation) storyInformations.get(0);
            startServiceThread2Down(storyInformation);
        }
    }

    /**
     * Entry point for one story. If the quota check fails, the service stops and nothing is
     * broadcast. A story with no recording URL fetches its details first and then starts an
     * InitThread. A DOWNLOAD_SPECIAL row goes straight to task creation. Any other row starts an
     * InitThread directly.
     */
    private void startServiceThread2Down(final StoryInformation storyInformation) {
        LogUtil.e("访问控制");
        // Only the result AccessControl.canGoNet lets the download continue.
        if (!AccessControl.getInstance(this).checkAccessCount(this, AccessControl.ACCESSTYPE_DOWNLOAD).equals(AccessControl.canGoNet)) {
            this.stopService(new Intent(this, DownloadService.class));
        } else {

            // An empty or null recording URL means the story details have not been fetched yet.
            if ("".equals(storyInformation.getStoryRecordingUrl()) || storyInformation.getStoryRecordingUrl() == null) {
                RequestManager requestManager = RequestManager.getInstance(this);
                LogUtil.e("网路请求");
                LogUtil.e(storyInformation.getStoryUrl());
                String postUrl = storyInformation.getStoryUrl();
                // A random ID is appended as a path segment. For example, story URL ".../s/9" with
                // random ID "ab" posts to ".../s/9/ab".
                if (!"".equals(storyInformation.getStoryRandomID()) && storyInformation.getStoryRandomID() != null) {
                    postUrl = storyInformation.getStoryUrl() + "/" + storyInformation.getStoryRandomID();
                }
                requestManager.requestAsyn(postUrl, 0,
                        null, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                LogUtil.e("" + result.length());
                                // Math.min keeps substring in range for short replies. A
                                // 40-character reply gives substring(40, 40), which is an empty
                                // string.
                                LogUtil.e(result.substring(Math.min(100, result.length()), result.length()));
                                StoryInformation newStoryInfo = new ParseJson(DownloadService.this).analyticalData(result);//解析返回的网络数据
                                if (newStoryInfo == null) {
                                    CustomToast.showToast(DownloadService.this, getString(R.string.parse_error));
                                } else {
                                    // The row is written back as DOWNLOAD_WAITE together with the
                                    // fetched details. It stays in that state until MyHandler
                                    // marks it DOWNLOAD_DOWNLOADING.
                                    newStoryInfo.setStoryDownloadState("DOWNLOAD_WAITE");
                                    ContentValues values = new ContentValues();
                                    values.put("story_downloaded_state", newStoryInfo.getStoryDownloadState());
                                    values.put("story_length ", newStoryInfo.getStoryLenth());
                                    values.put("story_tag", newStoryInfo.getStoryTage());
                                    values.put("story_type", newStoryInfo.getStoryType());
                                    values.put("story_introduction", newStoryInfo.getStoryIntrodution());
                                    values.put("story_recording_url", newStoryInfo.getStoryRecordingUrl());
                                    values.put("story_picture_url", newStoryInfo.getStoryPictureUrl());
                                    values.put("story_id", newStoryInfo.getStoryId());
                                    // These setters run after values is filled, so they do not go
                                    // into the update. They tie the new object to the queued row,
                                    // and later code relies on that: story_url matches the row,
                                    // and the SQL id is the key in tasks.
                                    newStoryInfo.setStoryName(storyInformation.getStoryName());//赋值防止被覆盖
                                    newStoryInfo.setStoryUrl(storyInformation.getStoryUrl());
                                    newStoryInfo.setStorySQLId(storyInformation.getStorySQLId());
                                    LogUtil.e("onReqSuccess: " + newStoryInfo.getStoryPictureUrl());
                                    if (newStoryInfo.getStoryPictureUrl() != null && !newStoryInfo.getStoryPictureUrl().equals("")) {//下载图片
                                        // The picture download is started before the row update
                                        // below.
                                        new FileUtil().downloadfile(DownloadService.this, newStoryInfo, dbManager);
                                    }

                                    if (dbManager == null) {
                                        dbManager = new DBManager(DownloadService.this, DBHelper.getDBName(DownloadService.this));
                                    }
                                    // The row is matched by story_url, the key every update in
                                    // this class uses.
                                    dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{storyInformation.getStoryUrl()});//更新本次看的数据库

                                    LogUtil.e(newStoryInfo.getStoryRecordingUrl());
                                    LogUtil.e("启动线程");
                                    // The new object carries the fetched recording URL, so
                                    // InitThread can probe it.
                                    new InitThread(newStoryInfo).start();
                                }
                            }


                            @Override
                            public void onReqFailed(String errorMsg) {
                                // A failed detail request is reported with the time-out text and
                                // the original story, so listeners can tell which item failed.
                                sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", getString(R.string.download_time_out)).putExtra("fileInfo", storyInformation));
                            }
                        });
            } else {
                LogUtil.e("检索数据库要下载信息");
                // A DOWNLOAD_SPECIAL row (written by the receiver's pause branch) already has its
                // file and size from an earlier InitThread run. It skips the probe and goes
                // straight to MSG_INIT.
                if ("DOWNLOAD_SPECIAL".equals(storyInformation.getStoryDownloadState())) {
                    LogUtil.e("startSize:" + storyInformation.getStoryDownloadedSize());
                    Message message = new Message();
                    message.what = MSG_INIT;
                    message.obj = storyInformation;
                    handler.sendMessage(message);

                } else if (storyInformation != null) {
                    LogUtil.e("启动线程--------下载：" + storyInformation.getStoryRecordingUrl());
                    new InitThread(storyInformation).start();

                }
            }
        }



    }

    /**
     * Reloads the row by story URL and starts it, so the stored state decides the route in
     * startServiceThread2Down. The code reads element 0 without checking, so it assumes the URL
     * matches a row.
     */
    public void findWaitDownloadByStoryInfo(StoryInformation storyInformation) {
        if (dbManager == null) {
            dbManager = new DBManager(this, DBHelper.getDBName(this));
        }
        ArrayList<Object> storyInformations = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{storyInformation.getStoryUrl()}, null, null, null);
        StoryInformation newStoryInformation = (StoryInformation) storyInformations.get(0);
        startServiceThread2Down(newStoryInformation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy: ");
        if (downLoadBroadcastRecevier != null) {
            // Unregisters the receiver so it stops receiving broadcasts after the service is
            // destroyed.
            unregisterReceiver(downLoadBroadcastRecevier);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only by start intents and broadcasts.
        return null;
    }

    public void start(StoryInformation storyInformation) {
        // Same route InitThread uses once the file is ready. The story must already have its
        // recording URL and a prepared file.
        handler.obtainMessage(MSG_INIT, storyInformation).sendToTarget();
    }

    public void add(StoryInformation storyInformation) {
    }

    public void delete(String url) {
    }

    public void stop() {
    }

    public void pause(StoryInformation storyInformation) {
        // Sets only the task's isPause flag and leaves the row's state unchanged, unlike the
        // receiver's pause branch, which also writes DOWNLOAD_SPECIAL.
        Log.i(TAG, "onStartCommand:stop " + storyInformation.toString());
        DownloadTask task = tasks.get(storyInformation.getStorySQLId());
        if (task != null) {
            task.isPause = true;
        }
    }

    public List<ThreadInfo> getDownLoadData() {
        // Always returns null.
        return null;
    }

    /**
     * Dispatches on the "state" extra. STATE_START is checked on its own. The other states share
     * one if/else chain, and dbManager is guaranteed to exist before that chain.
     */
    private class DownLoadBroadcastRecevier extends BroadcastReceiver {//广播接收器
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Restart of a paused item. fileInfo must be present and its URL must match a stored
            // row.
            if (DownLoadManager.STATE_START.equals(state)) {
                LogUtil.e("重启暂停任务");
                StoryInformation fileInfo = (StoryInformation) intent.getSerializableExtra("fileInfo");

                // findWaitDownloadByStoryInfo first re-reads the row by URL, so the restart uses
                // the stored row rather than the broadcast copy. The row is then set to
                // DOWNLOAD_DOWNLOADING.
                if (dbManager == null) dbManager = new DBManager(DownloadService.this, DBHelper.getDBName(DownloadService.this));
                findWaitDownloadByStoryInfo(fileInfo);
                ContentValues contentValues = new ContentValues();
                contentValues.put("story_downloaded_state", "DOWNLOAD_DOWNLOADING");
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{fileInfo.getStoryUrl()});
            }
            if (dbManager == null) dbManager = new DBManager(DownloadService.this, DBHelper.getDBName(DownloadService.this));
            if (DownLoadManager.STATE_PAUSE.equals(state)) {
                // Pause does not read fileInfo. It pauses the first row in DOWNLOAD_DOWNLOADING,
                // so when several rows are in that state only one is paused.
                ArrayList<Object> storyInformations = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state = ?", new String[]{"DOWNLOAD_DOWNLOADING"}, null, null, null);//查询数据库，获取当前下载的story信息
                if (storyInformations != null && storyInformations.size() != 0) {
                    LogUtil.e("有任务在下载");
                    StoryInformation storyInformation = (StoryInformation) storyInformations.get(0);
                    DownloadTask task = tasks.get(storyInformation.getStorySQLId());
                    if (task != null) {
                        LogUtil.e("暂停");
                        // The row is written as DOWNLOAD_SPECIAL before the flag is set. A later
                        // restart of this row then skips InitThread and goes straight to MSG_INIT.
                        storyInformation.setStoryDownloadState("DOWNLOAD_SPECIAL");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("story_downloaded_state", "DOWNLOAD_SPECIAL");
                        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                        task.isPause = true;
                    }
                } else {
                    LogUtil.e("没有下载中的");
                }
            } else if (DownLoadManager.STATE_DELETE.equals(state)) {
                StoryInformation fileInfo = (StoryInformation) intent.getSerializableExtra("fileInfo");
                if (fileInfo != null) {
                    // The row is reset only when a task for it is in tasks. A row with no recorded
                    // task is left as it is.
                    DownloadTask task = tasks.get(fileInfo.getStorySQLId());
                    if (task != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("story_downloaded_state", "DOWNLOAD_DELETE");
                        // The downloaded size is reset to 0. UPDATE_SQL then makes listeners
                        // reload the rows.
                        contentValues.put("story_downloaded_size", 0);
                        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{fileInfo.getStoryUrl()});
                        context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));
                        LogUtil.e("DownloadServiceonReceive: task");
                        task.isDelete = true;
                    }
                }
            } else if (DownLoadManager.STATE_FAVORITE.equals(state)) {
                // Refreshes the details of every favorite row. Unlike the download path, it does
                // not touch story_downloaded_state.
                storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_favorite_state = ?", new String[]{"TRUE"}, null, null, null);
                RequestManager requestManager = RequestManager.getInstance(DownloadService.this);
                for (int i = 0; i < storyInformations.size(); i++) {
                    final StoryInformation storyInfo = (StoryInformation) storyInformations.get(i);
                    if (storyInfo.getStoryFavoriteState().equals("TRUE")) {
                        // Each refresh is a separate asynchronous request. The results may arrive
                        // in any order and each updates only its own row.
                        requestManager.requestAsyn(storyInfo.getStoryUrl(), 0, null,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        StoryInformation newStoryInfo = new ParseJson(context).analyticalData(result);//解析返回的网络数据
                                        if (newStoryInfo == null) {
                                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("story_length ", newStoryInfo.getStoryLenth());
                                            values.put("story_tag", newStoryInfo.getStoryTage());
                                            values.put("story_type", newStoryInfo.getStoryType());
                                            values.put("story_introduction", newStoryInfo.getStoryIntrodution());
                                            values.put("story_recording_url", newStoryInfo.getStoryRecordingUrl());
                                            values.put("story_picture_url", newStoryInfo.getStoryPictureUrl());
                                            values.put("story_id", newStoryInfo.getStoryId());
                                            newStoryInfo.setStoryName(storyInfo.getStoryName());//赋值防止被覆盖
                                            newStoryInfo.setStoryUrl(storyInfo.getStoryUrl());
                                            newStoryInfo.setStorySQLId(storyInfo.getStorySQLId());
                                            if (newStoryInfo.getStoryPictureUrl() != null && !newStoryInfo.getStoryPictureUrl().equals("")) {
                                                new FileUtil().downloadfile(context, newStoryInfo, dbManager);
                                            }
                                            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{storyInfo.getStoryUrl()});//更新本次看的数据库
                                        }
                                    }


                                    // A failed favorite refresh is ignored: no broadcast and no
                                    // change to the row.
                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                    }
                }
            } else if (DownLoadManager.STATE_DOWNLOADPIC.equals(state)) {
                // Downloads only the picture of the given story. fileInfo is dereferenced
                // directly, so it must be present.
                StoryInformation fileInfo = (StoryInformation) intent.getSerializableExtra("fileInfo");
                if (fileInfo.getStoryPictureUrl() != null && !fileInfo.getStoryPictureUrl().equals("")) {
                    new FileUtil().downloadfile(context, fileInfo, dbManager);
                }
            } else if (DownLoadManager.STATE_PLAN.equals(state)) {
                // Refreshes only those favorite rows whose story state is "plan". Each refreshed
                // item is sent back with STATE_SENDPLAN under the key "planstory".
                storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_favorite_state = ?", new String[]{"TRUE"}, null, null, null);
                RequestManager requestManager = RequestManager.getInstance(DownloadService.this);
                for (int i = 0; i < storyInformations.size(); i++) {
                    final StoryInformation storyInfo = (StoryInformation) storyInformations.get(i);
                    // equals is called on getStoryState(), so every favorite row must have a
                    // non-null story state here.
                    if (storyInfo.getStoryState().equals("plan")) {
                        requestManager.requestAsyn(storyInfo.getStoryUrl(), 0, null,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        StoryInformation newStoryInfo = new ParseJson(context).analyticalData(result);//解析返回的网络数据
                                        if (newStoryInfo == null) {
                                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("story_length ", newStoryInfo.getStoryLenth());
                                            values.put("story_tag", newStoryInfo.getStoryTage());
                                            values.put("story_type", newStoryInfo.getStoryType());
                                            values.put("story_introduction", newStoryInfo.getStoryIntrodution());
                                            values.put("story_recording_url", newStoryInfo.getStoryRecordingUrl());
                                            values.put("story_picture_url", newStoryInfo.getStoryPictureUrl());
                                            values.put("story_id", newStoryInfo.getStoryId());
                                            newStoryInfo.setStoryName(storyInfo.getStoryName());//赋值,防止被覆盖
                                            newStoryInfo.setStoryUrl(storyInfo.getStoryUrl());
                                            newStoryInfo.setStorySQLId(storyInfo.getStorySQLId());
                                            if (newStoryInfo.getStoryPictureUrl() != null && !newStoryInfo.getStoryPictureUrl().equals("")) {
                                                new FileUtil().downloadfile(context, newStoryInfo, dbManager);
                                            }
                                            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{storyInfo.getStoryUrl()});//更新本次看的数据库

                                            // The broadcast is sent through the application
                                            // context, after the row update, so listeners read a
                                            // row that is already updated.
                                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("planstory", newStoryInfo).putExtra("state", DownLoadManager.STATE_SENDPLAN));
                                        }
                                    }


                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                    }
                }


            } else if (DownLoadManager.STATE_SHARE.equals(state)) {
                // Same as the plan branch, but for rows in state "share". The result goes out with
                // STATE_SENDSHARE, still under the key "planstory".
                storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_favorite_state = ?", new String[]{"TRUE"}, null, null, null);
                LogUtil.e("onReceive: " + storyInformations.size());
                RequestManager requestManager = RequestManager.getInstance(DownloadService.this);
                for (int i = 0; i < storyInformations.size(); i++) {
                    final StoryInformation storyInfo = (StoryInformation) storyInformations.get(i);
                    if (storyInfo.getStoryState().equals("share")) {
                        requestManager.requestAsyn(storyInfo.getStoryUrl(), 0, null,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        StoryInformation newStoryInfo = new ParseJson(context).analyticalData(result);//解析返回的网络数据
                                        if (newStoryInfo == null) {
                                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("story_length ", newStoryInfo.getStoryLenth());
                                            values.put("story_tag", newStoryInfo.getStoryTage());
                                            values.put("story_type", newStoryInfo.getStoryType());
                                            values.put("story_introduction", newStoryInfo.getStoryIntrodution());
                                            values.put("story_recording_url", newStoryInfo.getStoryRecordingUrl());
                                            values.put("story_picture_url", newStoryInfo.getStoryPictureUrl());
                                            values.put("story_id", newStoryInfo.getStoryId());
                                            newStoryInfo.setStoryName(storyInfo.getStoryName());//赋值,防止被覆盖
                                            newStoryInfo.setStoryUrl(storyInfo.getStoryUrl());
                                            newStoryInfo.setStorySQLId(storyInfo.getStorySQLId());
                                            if (newStoryInfo.getStoryPictureUrl() != null && !newStoryInfo.getStoryPictureUrl().equals("")) {
                                                new FileUtil().downloadfile(context, newStoryInfo, dbManager);
                                            }
                                            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{storyInfo.getStoryUrl()});//更新本次看的数据库

                                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("planstory", newStoryInfo).putExtra("state", DownLoadManager.STATE_SENDSHARE));
                                        }
                                    }


                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Holds the service only through a WeakReference, so queued messages do not keep a destroyed
     * service alive. Messages that arrive after the service is collected are dropped.
     */
    static class MyHandler extends android.os.Handler {
        WeakReference<DownloadService> mWeekReference;

        public MyHandler(DownloadService mService) {
            mWeekReference = new WeakReference<DownloadService>(mService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadService mService = mWeekReference.get();
            if (mService != null) {
                switch (msg.what) {
                    case MSG_INIT:
                        final StoryInformation storyInfo = (StoryInformation) msg.obj;
                        LogUtil.e("启动下载任务");
                        // The task gets the service's own handler, so it can post messages back
                        // here.
                        DownloadTask task = new DownloadTask(mService, storyInfo, 3, mService.handler);//创建任务
                        task.download();//启动
                        ContentValues contentValues = new ContentValues();
                        // The row is marked DOWNLOAD_DOWNLOADING only after download() is called.
                        // The receiver's pause branch looks for running work by this state.
                        contentValues.put("story_downloaded_state", "DOWNLOAD_DOWNLOADING");
                        if (mService.dbManager == null) {
                            mService.dbManager = new DBManager(mService, DBHelper.getDBName(mService));
                        }
                        mService.dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{storyInfo.getStoryUrl()});
                        // The lists reload the row, so its pause and delete buttons act on a running download.
                        mService.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));
                        // The task is registered under the same SQL id that the pause and delete
                        // paths look up.
                        mService.tasks.put(storyInfo.getStorySQLId(), task);
                        break;
                    case CONTINUE:
                        // Starts the next queued row, or stops the service if none is waiting.
                        mService.findWaitDownload();
                        break;
                }
            }


        }
    }


    /**
     * Does the blocking work off the main thread: the HTTP probe and the file allocation. It then
     * passes the story back to the main thread through MSG_INIT.
     */
    class InitThread extends Thread {
        private static final String TAG = "InitThread";
        private StoryInformation storyInformation = null;

        public InitThread(StoryInformation storyInformation) {
            this.storyInformation = storyInformation;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try {
                LogUtil.e("连接网路地址");
                LogUtil.e(storyInformation.getStoryRecordingUrl());
                // With no recording URL there is nothing to probe, so the thread broadcasts the
                // download-error text and makes no state change.
                if (storyInformation.getStoryRecordingUrl() == null || storyInformation.getStoryRecordingUrl().equals("")) {
                    sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", getString(R.string.download_error)).putExtra("fileInfo", storyInformation));
                } else {
                    URL url;
                    // With a product ID the recording URL is used as it is. Without one it is
                    // first passed through Common.parseEncodeByZZ.
                    if (!"".equals(storyInformation.getStoryProductID()) && storyInformation.getStoryProductID() != null) {
                        LogUtil.e("会员下载地址");
                        url = new URL(storyInformation.getStoryRecordingUrl());
                    } else {
                        LogUtil.e("" + Common.parseEncodeByZZ(storyInformation.getStoryRecordingUrl()));
                        url = new URL(Common.parseEncodeByZZ(storyInformation.getStoryRecordingUrl()));
                    }
                    conn = (HttpURLConnection) url.openConnection();

                    // The CSRF token and cookie come from the "uesrIsLogin" preferences, the same
                    // file getDownloadPath reads.
                    SharedPreferences sharedPreferences = DownloadService.this.getSharedPreferences("uesrIsLogin", MODE_PRIVATE);
                    conn.setRequestProperty("X-CSRF-Token", sharedPreferences.getString("X-CSRF-Token", null));
                    conn.setRequestProperty("Cookie", sharedPreferences.getString("Cookie", null));
                    conn.setRequestProperty("connection", "keep-alive");
                    conn.setRequestProperty("Charsert", "UTF-8");
                    // The connect timeout is 5000 ms; no read timeout is set. A timeout throws and
                    // ends in the catch below, which reports the time-out text.
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    // The first getResponseCode opens the request. The call below returns the same
                    // stored code without sending a second request.
                    LogUtil.e("获取状态码:" + conn.getResponseCode());
                    // -1 stays the value unless the reply is 200.
                    long length = -1;

                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_NOT_FOUND)//判断是否存在Url404错误
                    {
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", getString(R.string.download_error)).putExtra("fileInfo", storyInformation));
                        return;
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        LogUtil.e("获取文件长度");
                        length = conn.getContentLength();
                    }
                    // Only a 200 reply sets the length. Any other code, or a 200 with unknown
                    // length (getContentLength gives -1, also for bodies over Integer.MAX_VALUE
                    // bytes), reports the download-error text with flag 213 and stops with no
                    // state change.
                    if (length <= 0) {
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", getString(R.string.download_error)).putExtra("fileInfo", storyInformation));
                        return;
                    }
                    File dir = new File(getDownloadPath());
                    // The folder is created on demand, including any missing parent folders.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    LogUtil.e("conn.getResponseMessage:" + conn.getResponseMessage());
                    String url1 = storyInformation.getStoryRecordingUrl();
                    // The file name comes from the raw recording URL, not from the parsed URL used
                    // for the connection.
                    String name = new DownLoadUtil().getName(url1);
                    LogUtil.e(name);
                    File file = new File(dir, name);
                    LogUtil.e(name);
                    // "rwd" mode writes file content to storage synchronously. setLength then
                    // reserves the full size, for example 3145728 bytes for a 3 MB recording.
                    raf = new RandomAccessFile(file, "rwd");
                    LogUtil.e(name);
                    raf.setLength(length);
                    LogUtil.e(name);
                    // Saving the file size here lets a later DOWNLOAD_SPECIAL restart skip this
                    // probe.
                    storyInformation.setStoryFileSize(length);
                    LogUtil.e(name);
                    // The state stays DOWNLOAD_WAITE until MyHandler starts the task and writes
                    // DOWNLOAD_DOWNLOADING.
                    storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("story_downloaded_state", "DOWNLOAD_WAITE");
                    contentValues.put("story_local_recording", MyConstant.SDSTORAGE + MyConstant.getUserName(DownloadService.this) + "story/" + name);
                    contentValues.put("story_file_size", storyInformation.getStoryFileSize());
                    LogUtil.e(name);
                    if (dbManager == null) {
                        dbManager = new DBManager(DownloadService.this, DBHelper.getDBName(DownloadService.this));
                    }
                    LogUtil.e(name);
                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                    // Hands the prepared story to the main thread, where the DownloadTask is
                    // created.
                    handler.obtainMessage(MSG_INIT, storyInformation).sendToTarget();
                }
            } catch (Exception e) {
                LogUtil.e(e.toString());
                sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownloadDownloadingFragment.DOWNLOAD_ERROR).putExtra("error", getString(R.string.download_time_out)).putExtra("fileInfo", storyInformation));
                e.printStackTrace();
            } finally {
                // Closes the file and releases the connection on every exit, including the early
                // returns above.
                try {
                    if (raf != null) raf.close();
                    if (conn != null) conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
