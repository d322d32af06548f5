/*
 * Links a user account to a backup node on the server and moves the app's SQLite database to and
 * from that node. When the account has no backup field, create posts a new node to ss/node_data/
 * and then writes its nid into the user record: by OAuth token for third-party logins, or by
 * current password otherwise. The returned nid is then stored in the local TableUserBackUp table
 * and a "backup" broadcast is sent. When a backup field exists, recovery records the nid,
 * downloads the zip attached as field_backup0, unzips it and merges its rows into the local
 * database through doDBext. aotuBackup later zips the live database and uploads it to the same
 * node, at most once per 24 hours when it is called. The local database manager is created lazily
 * and shared by these paths; send2Server, recovery and backUp each set the request manager before
 * using it.
 */
package com.fenromex.story.mobile.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBBackUpManager;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.dao.TableUserBackUp;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives on the instance between calls. doDBext and the upload callback in backUp use
 * mDBManager without creating it, so one instance must carry a restore or backup from start to
 * end.
 */
public class BackUpData2Services {

    /**
     * Size of the downloadUrl and backTimeBool arrays, so any slot index passed to getLongByeStr
     * or derived from backLocaId must be 0 to 4.
     */
    private static final int BACK_UP_COUNT = 5;
    private String[] downloadUrl = new String[BACK_UP_COUNT];
    private long[] backTimeBool = new long[BACK_UP_COUNT];
    /**
     * Slot number counted from 1. backUp sets it to 0 only while building the field name, then
     * back to 1, so its callback writes backTimeBool[0].
     */
    private int backLocaId = 1;
    private int lastNowTimeMin = -1;
    /**
     * Folder prefix where recovery saves the downloaded zip and extracts it. Names are appended by
     * plain concatenation, so any separator must already end the constant.
     */
    private String unBackupath = MyConstant.SDSTORAGE;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in an int before widening; aotuBackup
     * compares the time since the last backup with it.
     */
    private static final long UPDATA_DB_TIME = 24 * 60 * 60 * 1000;//自动备份间隔


    /**
     * Built on first use by whichever path needs it.
     */
    private DBManager mDBManager;
    /**
     * 所使用的SQLiteDatabase
     */
    private SQLiteDatabase db;

    /**
     * Wraps the extracted backup database in doDBext, so rows are read from the backup file and
     * never from the live database.
     */
    private DBBackUpManager dbTest;

    RequestManager requestManager;

    /**
     * Always starts a new third-party node without checking whether the account already has one.
     */
    public void threeInfo(Context context, String uid, String accessToken, String oauth_consumer_key, String openId, String field_content_rid) {
        create(context, uid, accessToken, oauth_consumer_key, openId, field_content_rid);
    }

    /**
     * Password variant: it only restores an existing backup, and when field_user_backup is empty
     * it does nothing, so no node is created on this path.
     */
    public void info(String field_user_backup, Context context, String uid, String psw, String field_content_rid) {
        if (hasBackUp(field_user_backup)) {
            recovery(field_user_backup, context, field_content_rid);
        }
    }

    /**
     * Third-party variant: it creates and links a new node when the account has no backup, and
     * otherwise restores the one it points to.
     */
    public void info(String field_user_backup, Context context, String uid, String access_token, String oauth_consumer_key, String openid, String field_content_rid) {
        if (!hasBackUp(field_user_backup)) {
            LogUtil.e("backUp：" + field_user_backup);
            LogUtil.e("备份  创建新node");
            create(context, uid, access_token, oauth_consumer_key, openid, field_content_rid);

        } else {
            LogUtil.e("backUp：" + field_user_backup);
            LogUtil.e("备份  找到备份数据");
            recovery(field_user_backup, context, field_content_rid);
        }
    }


    /**
     * Returns false for null, the empty string or the empty JSON array text "[]"; any other text
     * counts as a backup field for recovery to parse. Testing "".equals first keeps the null case
     * from throwing.
     */
    public boolean hasBackUp(String backup) {
        return !("".equals(backup) || backup == null || "[]".equals(backup));
    }

    //非第三方
    public void create(final Context context, final String uid, final String psw, String field_content_rid) {
        // Password login: the node title is the uid, and the password is passed on so that
        // changUserByPass can authorise the account update.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "userbackup");
        params.put("title", uid);
        send2Server(context, uid, psw, params, false, "", "", "", field_content_rid);
    }

//    第三方
    public void create(final Context context, final String uid, final String accessToken, final String oauth_consumer_key, final String openId, String field_content_rid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "userbackup");
        params.put("title", uid);
        send2Server(context, uid, "", params, true, accessToken, oauth_consumer_key, openId, field_content_rid);
    }


    /**
     * Chains two async requests. The first creates the node and yields its nid; the second stores
     * that nid on the user record. If the first fails or returns no nid, nothing further runs and
     * no local row is written.
     */
    private void send2Server(final Context context, final String uid, final String psw, HashMap<String, String> params, final boolean isthree, final String accessToken, final String oauth_consumer_key, final String openId, final String field_content_rid) {
        // Kept in the field because changUserByPass reuses it for the second request.
        requestManager = RequestManager.getInstance(context);
        requestManager.requestAsyn("ss/node_data/", 3, params, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                // If the reply has no "nid", the linking request is not sent.
                String nid = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    nid = jsonObject.getString("nid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (isthree) {//是第三方

                    LogUtil.e("是第三方");
                    HashMap<String, String> params2 = new HashMap<>();
                    params2.put("access_token", accessToken);
                    params2.put("oauth_consumer_key", oauth_consumer_key);
                    params2.put("field_content_rid[und][0][value]", field_content_rid);
                    params2.put("openid", openId);
                    // Read from the "uesrIsLogin" preference file; the key must match the one it
                    // was stored under.
                    String username = SharedPreferenceUtils.getSPInformation(context, "uesrIsLogin", "name");
                    LogUtil.e("用户名：" + username);
                    params2.put("name", username);
                    String putString = "backup";
                    LogUtil.e(putString);
                    // Sends the nid under data[backup]. The reply echoes it in
                    // values.field_user_backup.und[0].value, which is read below.
                    params2.put("data[" + putString + "]", nid);

                    RequestManager.getInstance(context).requestAsyn("ss/change_user_information/" + uid, 4, params2, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e(result);
                            try {
                                // Expected reply shape:
                                // {"values":{"field_user_backup":{"und":[{"value":"<nid>"}]}}}. A
                                // missing level throws JSONException, which skips both the insert
                                // and the broadcast.
                                JSONArray jsonArray = new JSONObject(result).getJSONObject("values").getJSONObject("field_user_backup").getJSONArray("und");
                                JSONObject jsonObjectNode = jsonArray.getJSONObject(0);

                                final String nid = jsonObjectNode.getString("value");
                                TableUserBackUp tableUserBackUp = new TableUserBackUp();
                                tableUserBackUp.setNid((Integer.parseInt(nid)));
                                tableUserBackUp.setUrl("ss/user/" + uid);
                                // A last-backup time of 0 makes the next aotuBackup call see more
                                // than a day elapsed, so the new node gets its first upload at
                                // once. Example: now = 1,000,000,000 gives dtime 1,000,000,000 >
                                // 86,400,000.
                                tableUserBackUp.setLastBackUp(0);

                                // Created here because this callback may be the first code in this
                                // instance to touch the database.
                                if (mDBManager == null) {
                                    mDBManager = new DBManager(context, DBHelper.getDBName(context));
                                }
                                mDBManager.insertStoryInformation(TableUserBackUp.tableName, tableUserBackUp);
                                LogUtil.e("插入数据库成功");

                                // 备份成功  发送广播
                                context.sendBroadcast(new Intent("backup").putExtra("update", true).putExtra("nid", nid));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.e("解析错误");
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.e(errorMsg);
                        }
                    });

                } else {
                    // Password accounts use a different endpoint, which needs the current
                    // password.
                    changUserByPass(nid, psw, uid, context);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Writes the nid into field_user_backup of ss/user/<uid>, authorised by current_pass, then
     * records it locally the same way as the third-party path. It uses the requestManager set by
     * send2Server, so it must only run after that call.
     */
    private void changUserByPass(final String nid, final String psw, final String uid, final Context context) {
        HashMap<String, String> params2 = new HashMap<String, String>();
        params2.put("current_pass", psw);
        params2.put("field_user_backup[und][0][value]", nid);
        requestManager.requestAsyn("ss/user/" + uid, 4, params2, new RequestManager.ReqCallBack<String>() {
            //插入数据库
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    // Unlike the third-party reply, field_user_backup sits at the top level here,
                    // not under values.
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("field_user_backup");
                    JSONArray jsonArray = jsonObject.getJSONArray("und");
                    JSONObject jsonObjectNode = jsonArray.getJSONObject(0);

                    final String nid = jsonObjectNode.getString("value");
                    TableUserBackUp tableUserBackUp = new TableUserBackUp();
                    tableUserBackUp.setNid((Integer.parseInt(nid)));
                    tableUserBackUp.setUrl("ss/user/" + uid);
                    tableUserBackUp.setLastBackUp(0);

                    if (mDBManager == null) {
                        mDBManager = new DBManager(context, DBHelper.getDBName(context));
                    }
                    mDBManager.insertStoryInformation(TableUserBackUp.tableName, tableUserBackUp);
                    LogUtil.e("非第三方数据库插入成功");

                    // 备份成功  发送广播
                    context.sendBroadcast(new Intent("backup").putExtra("update", true).putExtra("nid", nid));
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e("非第三方数据库插入失败");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }


    /**
     * Expects field_user_backup as {"und":[{"value":"<nid>"}]}; if that does not parse, nothing is
     * written. The local row is stored before the download starts, so a failed download still
     * leaves the nid in place for later automatic backups.
     */
    public void recovery(String field_user_backup, Context context, String field_content_rid) {
        LogUtil.e(field_user_backup);
        try {
            JSONObject jsonObject = new JSONObject(field_user_backup);
            JSONArray jsonArray = jsonObject.getJSONArray("und");
            JSONObject jsonObjectNode = jsonArray.getJSONObject(0);
            final String nid = jsonObjectNode.getString("value");

            // The uid comes from preferences, not from the caller, so login must have stored it
            // first.
            final String uid = SharedPreferenceUtils.getSPInformation(context, "uesrIsLogin", "uid");

            // 存入本地数据库
            TableUserBackUp tableUserBackUp = new TableUserBackUp();
            tableUserBackUp.setNid((Integer.parseInt(nid)));
            tableUserBackUp.setUrl("ss/user/" + uid);
            // The restore counts as the last backup: a start before the download is merged must not
            // upload this database over the backup being restored.
            tableUserBackUp.setLastBackUp(System.currentTimeMillis());

            if (mDBManager == null) {
                mDBManager = new DBManager(context, DBHelper.getDBName(context));
            }
            mDBManager.insertStoryInformation(TableUserBackUp.tableName, tableUserBackUp);

            //加载备份的node
            requestManager = RequestManager.getInstance(context);
            LogUtil.e(nid);
            // Fetches the backup node to find the zip attached in field_backup0, the same field
            // that backUp uploads to.
            requestManager.requestAsyn("ss/node/" + nid, 0, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String field_backup0 = jsonObject.getString("field_backup0");
                        LogUtil.e(field_backup0);

                        // Same emptiness test as hasBackUp. A field missing entirely already made
                        // getString throw, which lands in the catch below.
                        if ("".equals(field_backup0) || field_backup0 == null || "[]".equals(field_backup0)) {
                            LogUtil.e("没有备份数据");
                        } else {
                            jsonObject = new JSONObject(field_backup0);
                            JSONArray jsonArray = jsonObject.getJSONArray("und");
                            JSONObject jsonObjectNode = jsonArray.getJSONObject(0);
                            String uri = jsonObjectNode.getString("uri");
                            LogUtil.e(uri);
                            // Example: a uri ending ".../d/u_1.zip" gives name "u_1.zip", which
                            // becomes the local zip file name.
                            String name = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
                            String sp = ServicesConfig.getWebPrivate();
                            // If the uri contains the private-files marker P from ServicesConfig,
                            // everything up to and including P is replaced by "system/files/", so
                            // "xPd/u_1.zip" becomes "system/files/d/u_1.zip". Without the marker
                            // the uri is used unchanged.
                            if (uri.contains(sp)) {
                                uri = uri.substring(uri.indexOf(sp) + sp.length(), uri.length());
                                uri = "system/files/" + uri;
                                LogUtil.e("uri:" + uri);
                            }
                            LogUtil.e(uri);
                            final String localUri = unBackupath + name;
                            LogUtil.e(name);
                            LogUtil.e(localUri);
                            // 下载备份，解压并合并到本地数据库
                            requestManager.downLoadFile(uri, localUri, new RequestManager.ReqCallBack<File>() {
                                @Override
                                public void onReqSuccess(File result) {
                                    // unZip returns the path of the extracted file, which doDBext
                                    // opens as a database. Afterwards both the extracted file and
                                    // the downloaded zip are deleted, whether or not doDBext found
                                    // the file.
                                    String dbFile = new ZipUtil().unZip(localUri, unBackupath);
                                    doDBext(dbFile);
                                    new File(dbFile).delete();
                                    result.delete();
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first row of TableUserBackUp and does nothing when the table is empty.
     * Example: lastBackUp 1,000 and now 86,402,000 give dtime 86,401,000 > 86,400,000, so backUp
     * runs. A restore stores its own time, so the next upload waits a full day.
     */
    public void aotuBackup(Context context) {
        if (mDBManager == null) {
            mDBManager = new DBManager(context, DBHelper.getDBName(context));
        }
        ArrayList<Object> infos = (ArrayList) mDBManager.query(TableUserBackUp.tableName, null, null, null, null, null, null);
        if (infos != null && infos.size() != 0) {
            TableUserBackUp info = (TableUserBackUp) infos.get(0);
            long time = System.currentTimeMillis();
            long lastBackUp = info.getLastBackUp();
            long dtime = time - lastBackUp;
            if (dtime > UPDATA_DB_TIME) {
                int nid = info.getNid();
                backUp(context, nid);
            }
        }
    }

    /**
     * Continues only if the node request succeeds and its reply parses as a JSON object. It then
     * zips the live database into shared storage and uploads it. The stored last-backup time
     * advances only when the server returns a file id.
     */
    private void backUp(final Context context, final int nid) {
        requestManager = RequestManager.getInstance(context);
        requestManager.requestAsyn("ss/node/" + nid, 0, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    //1.找到本地数据库文件
                    //2.压缩
                    //3.上传到服务器
                    //4.成功后 更新本地的最后备份时间
                    String sp = File.separator;
                    String absPath = Environment.getDataDirectory().getAbsolutePath();
                    String pakName = context.getPackageName();
                    // The database file where the context keeps it (<data dir>/data/<package>/databases/<db name> on a device).
                    String dbPath = context.getDatabasePath(DBHelper.getDBName(context)).getPath();

                    File dbfile = new File(dbPath);
                    // One timestamp serves both the zip name and the stored last-backup time, so
                    // the two always match.
                    final long time = System.currentTimeMillis();

                    String userName = SharedPreferenceUtils.getSPInformation(context, "uesrIsLogin", "name");

                    // Example: user name "u1" at time 1,700,000 gives "u1_1700000.zip".
                    final String backupName = userName + "_" + time + ".zip";
                    final String backupath = MyConstant.SDSTORAGE + backupName;
                    ZipUtil zipUtil = new ZipUtil();

                    // If the database file is missing, nothing is uploaded and the old time stays,
                    // so the next aotuBackup call tries again.
                    if (dbfile.exists()) {
                        LogUtil.e("压缩----找到文件：" + dbfile.getPath());
                        zipUtil.doZipForOneFile(dbPath, backupath);

                        HashMap<String, String> params = new HashMap<>();
                        //添加备份内容
                        backLocaId = 0;
                        // Always "field_backup0", the field recovery reads the download uri from;
                        // changing one side without the other breaks restores.
                        String value = "field_backup" + backLocaId;
                        params.put("field_name", value);
                        params.put("attach", "0");
                        params.put("type", "userbackup");
                        params.put("title", userName);
                        LogUtil.e("backLocaId:" + backLocaId);

                        // Reset before the async upload completes, so the callback's
                        // backTimeBool[backLocaId - 1] is backTimeBool[0].
                        backLocaId = 1;

                        requestManager.requestFileAsyn("ss/node/" + nid + "/attach_file", backupath, backupName, 9, "application/zip", params, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                // -1 marks a reply with no usable file id; in that case the zip is
                                // still deleted but no time is recorded.
                                String fid = "-1";
                                LogUtil.e(result);
                                try {
                                    JSONArray jsonArrayfid = new JSONArray(result);
                                    JSONObject jsonObjectfid = jsonArrayfid.getJSONObject(0);
                                    fid = jsonObjectfid.getString("fid");
                                    LogUtil.e(fid + "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The temporary zip is deleted on every outcome, here and in
                                    // onReqFailed.
                                    new File(backupath).delete();
                                    if (!fid.equals("-1")) {
                                        backTimeBool[backLocaId - 1] = time;
                                        //更新最后一次备份时间
                                        ContentValues values = new ContentValues();
                                        values.put(TableUserBackUp.USER_LAST_BACKUP, time);
                                        // Matches the row by nid. mDBManager was set by
                                        // aotuBackup, the only caller of backUp.
                                        mDBManager.update(TableUserBackUp.tableName, values, TableUserBackUp.USER_BACKUP_NID + " = ?", new String[]{nid + ""});
                                        lastNowTimeMin = backLocaId;
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                // A failed upload leaves the stored time unchanged, so the next
                                // check retries.
                                new File(backupath).delete();
                            }
                        });

                    } else {
                        LogUtil.e("压缩----找不到文件");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Reads the first und entry of a file field and returns its timestamp converted from seconds
     * to milliseconds, e.g. 1,500 becomes 1,500,000. When the uri holds the private-files marker,
     * the rewritten system/files/ path goes into downloadUrl[i], which needs i from 0 to 4;
     * without the marker, downloadUrl[i] keeps its old value.
     */
    private long getLongByeStr(String str, int i) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        JSONArray jsonArray = jsonObject.getJSONArray("und");
        JSONObject jsonObjectNode = jsonArray.getJSONObject(0);
        long time = jsonObjectNode.getLong("timestamp") * 1000;

        String url = jsonObjectNode.getString("uri");
        LogUtil.e(url);
        String sp = ServicesConfig.getWebPrivate();
        if (url.contains(sp)) {
            String uri = url.substring(url.indexOf(sp) + sp.length(), url.length());
            uri = "system/files/" + uri;
            LogUtil.e("uri:" + uri);
            downloadUrl[i] = uri;
        }
        return time;
    }

    /**
     * The parameter shadows the field of the same name and holds the extracted database path.
     * Copies every row of six tables from the backup into the live database through mDBManager,
     * which recovery sets first. Returns 0 after the merge, or -1 when the file does not exist and
     * nothing is touched.
     */
    private int doDBext(String unBackupath) {
        LogUtil.e(unBackupath);
        int bool = -1;

        File file = new File(unBackupath);
        if (file.exists()) {

            // Opened as a separate database; the live database is written only through mDBManager.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            dbTest = new DBBackUpManager(db);
            LogUtil.e("" + dbTest);
            ArrayList<Object> userBackUps = (ArrayList) dbTest.query(TableUserBackUp.tableName, null, null, null, null, null, null);
            int n = 0;
            while (n < userBackUps.size()) {
                mDBManager.insertStoryInformation(TableUserBackUp.tableName, userBackUps.get(n));
                n++;
            }
            ArrayList<Object> accessss = (ArrayList) dbTest.query(TableAccesss.tableName, null, null, null, null, null, null);
            n = 0;
            while (n < accessss.size()) {
                mDBManager.insertStoryInformation(TableAccesss.tableName, accessss.get(n));
                n++;
            }
            ArrayList<Object> informations = (ArrayList) dbTest.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
            n = 0;
            while (n < informations.size()) {
                mDBManager.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, informations.get(n));
                n++;
            }
            ArrayList<Object> keywords = (ArrayList) dbTest.query(DBHelper.DB_SEARCH_KEY_WORD, null, null, null, null, null, null);
            n = 0;
            while (n < keywords.size()) {
                mDBManager.insertStoryInformation(DBHelper.DB_SEARCH_KEY_WORD, keywords.get(n));
                n++;
            }
            ArrayList<Object> ownStories = (ArrayList) dbTest.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, null, null, null, null, null);
            n = 0;
            while (n < ownStories.size()) {
                // Own stories lose their recording and picture paths before insert, so merged rows
                // carry no file paths from the backup.
                UserOwnStory story = (UserOwnStory) ownStories.get(n);
                story.setRecording("");
                story.setPicture("");
                mDBManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, story);
                n++;
            }
            ArrayList<Object> storyInformations = (ArrayList) dbTest.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
            n = 0;
            while (n < storyInformations.size()) {
                // Each story is reset to a not-downloaded state: local recording and picture
                // cleared, downloaded size and played time set to 0, and state set to
                // "DOWNLOAD_WAITE".
                StoryInformation info = (StoryInformation) storyInformations.get(n);
                info.setStoryLocalRecording("");
                info.setStoryDownloadedSize(0);
                info.setStoryDownloadState("DOWNLOAD_WAITE");
                info.setStoryLocalPicture("");
                info.setStoryPlayedTime(0);
                info.setStoryDownloadedSize(0);
                mDBManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, info);
                n++;
            }

            bool = 0;
            // Closed only after all six tables are copied; the download callback deletes the file
            // afterwards.
            db.close();
        }
        return bool;
    }
}
