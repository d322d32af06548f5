/*
 * Lets a signed-in user upload the app's SQLite database as a zip to one of five server-side
 * backup slots, and restore a chosen slot back into the live database. onCreate checks the local
 * TableUserBackUp table. With a stored row it takes the server node id and calls getBcakLoaclId,
 * which fills backTimeBool and downloadUrl and then posts to MyHandler to redraw the list. Without
 * one, the first backup press runs getBackUri, which either signs in through a third-party SDK or
 * looks up the user's backup node directly. Every route ends in getUserInformation, which stores
 * the node id locally or asks BackUpData2Services to create it, and ModifyBroadcastReceiver picks
 * up the BACKUP broadcasts that finish those flows. BackUpAdapter holds the same backTimeBool
 * array, so slot times written by the activity appear after notifyDataSetChanged.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.api.AccessTokenManager;
import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.AccessTokenKeeper;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBBackUpManager;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.dao.TableUserBackUp;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.util.BackUpData2Services;
import com.fenromex.story.mobile.android.util.CheckUserType;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.ZipUtil;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份设置
 */
public class BackUpActivity extends CompatStatusBarActivity implements View.OnClickListener {
    /**
     * Number of server backup slots. Slot n (1-based) is stored under the node field
     * field_backup<n>, and backTimeBool, downloadUrl and the list rows each have exactly this many
     * entries.
     */
    private static final int BACK_UP_COUNT = 5;
    private static final boolean isForceLogin = true;
    /**
     * ImageViews
     */
    private ImageView gobackRL;

    /**
     * Listview
     */
    private ListView mListView;

    /**
     * rewuest
     */
    private RequestManager mRequestManager;

    /**
     * adapter
     */
    private BackUpAdapter mBackUpAdapter;

    /**
     * mHandler
     */
    private MyHandler mHandler;

    /**
     * Buttons
     */
    private Button btnBackUp;
    private Button btnRestore;

    /**
     * True until a server backup node is known. While it is true, the backup button starts the
     * account lookup instead of an upload.
     */
    private boolean isFirst = true;


    /**
     * 1-based slot written when backing up with no row selected. getBcakLoaclId sets it to the
     * lowest empty slot, or to the oldest slot when all five hold a backup.
     */
    private int backLocaId = 1;//最小备份位置（listview）
    /**
     * Backup time in milliseconds for each slot, by 0-based index, with 0 meaning empty. The
     * adapter holds this same array, so it is only ever filled in place and never replaced.
     */
    private long[] backTimeBool = new long[BACK_UP_COUNT];//各备份位置的时间（listview）
    /**
     * Set to 1 after an upload has been confirmed by a returned fid.
     */
    private int state = 0;//是否备份完成

    /**
     * 基本数据获取
     */
    private DBManager mDBManager;
    /**
     * Server node id that holds this user's backup slots. It is used in the node_data, attach_file
     * and local TableUserBackUp update requests.
     */
    private int nid;

    /**
     * 1-based slot holding the newest backup, restored when no row is selected. It stays -1 while
     * no slot has a time, which recoverDB treats as nothing to restore.
     */
    private int lastNowTimeMin = -1;//last backup posistion

    /**
     * Download URL per slot, by 0-based index, written by getLongByeStr. A null entry means that
     * slot cannot be restored.
     */
    private String[] downloadUrl = new String[BACK_UP_COUNT];

    private MyProgressDialog myProgressDialog;//等待框

    private TextView mTextView;

    /**
     * 退回数据
     */
    private DBBackUpManager dbTest;
    private SQLiteDatabase db;
    /**
     * Path of the zip built by the latest backup call; onDestroy deletes it.
     */
    private String backupath = "";

    /**
     * SSO 授权, ALL IN ONE   如果需要使用SSO授权，则须要下列对象
     */
    private SsoHandler mSsoHandler;

    /**
     * 登陆使用数据
     */
    ArrayList<Object> tableUserBackUps;
    private String userName;
    private String userRandom;
    private String accessToken;
    private String uri;
    private String unBackupath;
    private ModifyBroadcastReceiver modifyBroadcastReceiver;

    //判断第三方登陆
    String pastext = "";
    /**
     * Server user id read from preferences in getBackUri. The value "-1" aborts the flow.
     */
    String uid = "";
    /**
     * Set once getBackUri sees a third-party account, so getUserInformation hands that SDK's token
     * to threeInfo instead of asking for a password.
     */
    boolean isThree = false;
    /**
     * Static, so the instance created by loginQQ is shared by every instance of this activity.
     */
    private static Tencent mTencent;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and later the toolbar is tinted with colorAccent and drawn as the immersive
        // status bar; older versions hide both.
        if (Build.VERSION.SDK_INT >= 19) {
            int statusBarcolor = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(statusBarcolor);
            setImmersiveStatusBar(false, statusBarcolor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        mTextView = (TextView) findViewById(R.id.title);
        mRequestManager = RequestManager.getInstance(this);
        mDBManager = new DBManager(this, DBHelper.getDBName(this));
        // Constructed on the main thread, so messages posted from the request callbacks are
        // handled on the thread that owns the views.
        mHandler = new MyHandler(this);

        userName = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name");
        userRandom = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "userRandom");

        // init must run before the query below, because both branches change the visibility of
        // mListView, which init looks up.
        init();

        //初始化时从数据库获取数据---若数据库无数据，界面显示，立即备份/从备份中恢复
        tableUserBackUps = (ArrayList) mDBManager.query(TableUserBackUp.tableName, null, null, null, null, null, null);
        // A stored row means a backup node already exists. The wait dialog is shown here and later
        // dismissed by MyHandler or by the error paths of getBcakLoaclId.
        if (tableUserBackUps != null && tableUserBackUps.size() != 0) {
            isFirst = false;
            dialogShow();
            LogUtil.e(tableUserBackUps.size() + "");
            TableUserBackUp temp = (TableUserBackUp) tableUserBackUps.get(0);
            nid = temp.getNid();
            LogUtil.e("nid" + nid);
            getBcakLoaclId();//获取要备份的位置id ----  backLocaId
            mTextView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            //以下代码用于三方登陆
            mSsoHandler = new SsoHandler(this);
            LogUtil.e("没有查到数据库信息");
            isFirst = true;
            modifyBroadcastReceiver = new ModifyBroadcastReceiver();
            registerReceiver(modifyBroadcastReceiver, new IntentFilter(BACKUP));
            mTextView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

    }
    //=======================================登陆
    //   登录分：QQ，微信，新浪，百度
    IUiListener loginListener;




    //==============================================

    /**
     * 根据nid获取服务器上的backlocalId和五个backlocal的实际时间
     */
    private void getBcakLoaclId() {
        // Asks for the node's data. On success the five slot times and URLs are parsed and
        // MyHandler is told to redraw; on failure or a parse error the wait dialog is closed and
        // an error toast is shown.
        mRequestManager.requestAsyn("ss/node_data/" + nid + "/" + userRandom, 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e("" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing field makes getString throw, which lands in the catch below and
                    // shows the fetch-error toast.
                    String backLocalOne = object.getString("field_backup1");
                    String backLocalTwo = object.getString("field_backup2");
                    String backLocalThree = object.getString("field_backup3");
                    String backLocalFour = object.getString("field_backup4");
                    String backLocalFIve = object.getString("field_backup5");
                    int count = 0;

                    // Slots are checked from 5 down to 1, and each empty one overwrites
                    // backLocaId. After slot 1 it therefore holds the lowest-numbered empty slot;
                    // for example, slots 2, 4 and 5 empty leave backLocaId = 2.
                    if (!"".equals(backLocalFIve) && backLocalFIve != null && !"[]".equals(backLocalFIve)) {
                        backTimeBool[BACK_UP_COUNT - 1] = getLongByeStr(backLocalFIve, BACK_UP_COUNT - 1);
                    } else {
                        backLocaId = BACK_UP_COUNT;
                        backTimeBool[BACK_UP_COUNT - 1] = 0;
                    }
                    if (!"".equals(backLocalFour) && backLocalFour != null && !"[]".equals(backLocalFour)) {
                        backTimeBool[BACK_UP_COUNT - 2] = getLongByeStr(backLocalFour, BACK_UP_COUNT - 2);
                    } else {
                        backLocaId = BACK_UP_COUNT - 1;
                        backTimeBool[BACK_UP_COUNT - 2] = 0;
                    }
                    if (!"".equals(backLocalThree) && backLocalThree != null && !"[]".equals(backLocalThree)) {
                        backTimeBool[BACK_UP_COUNT - 3] = getLongByeStr(backLocalThree, BACK_UP_COUNT - 3);
                    } else {
                        backTimeBool[BACK_UP_COUNT - 3] = 0;
                        backLocaId = BACK_UP_COUNT - 2;
                    }
                    if (!"".equals(backLocalTwo) && backLocalTwo != null && !"[]".equals(backLocalTwo)) {
                        backTimeBool[BACK_UP_COUNT - 4] = getLongByeStr(backLocalTwo, BACK_UP_COUNT - 4);
                    } else {
                        backTimeBool[BACK_UP_COUNT - 4] = 0;
                        backLocaId = BACK_UP_COUNT - 3;
                    }
                    if (!"".equals(backLocalOne) && backLocalOne != null && !"[]".equals(backLocalOne)) {
                        backTimeBool[BACK_UP_COUNT - 5] = getLongByeStr(backLocalOne, BACK_UP_COUNT - 5);
                    } else {
                        backTimeBool[BACK_UP_COUNT - 5] = 0;
                        backLocaId = BACK_UP_COUNT - 4;
                    }
                    // Scans for the oldest time and the newest one. The comparison is strict, so
                    // the first of several equal times wins. With times [100, 50, 300, 200, 400],
                    // count becomes 2 and lastNowTimeMin 5; with [t, 0, t, 0, 0] the minimum is 0
                    // at slot 2.
                    long temps = System.currentTimeMillis();
                    long recent = 0;

                    for (int i = 0; i < backTimeBool.length; i++) {
                        if (temps > backTimeBool[i]) {
                            temps = backTimeBool[i];
                            count = i + 1;
                            LogUtil.e(count + "");

                        }
                        if (backTimeBool[i] > recent) {
                            recent = backTimeBool[i];
                            lastNowTimeMin = i + 1;
                        }
                    }
                    LogUtil.e(lastNowTimeMin + "");
                    // A nonzero minimum means every slot is filled, so the oldest slot is reused.
                    // Otherwise the lowest empty slot found above is kept.
                    if (temps != 0) {
                        backLocaId = count;
                    }
                    LogUtil.e("backLocaId" + backLocaId);
                    // arg1 0 asks MyHandler to show the list, dismiss the wait dialog and redraw
                    // the rows from backTimeBool.
                    Message message = new Message();
                    message.arg1 = 0;
                    mHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e("解析错误");
                    dialogDismiss();
                    CustomToast.showToast(BackUpActivity.this, getString(R.string.back_up_acitivity_getinformation_error));
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                dialogDismiss();
                //获取信息失败
                CustomToast.showToast(BackUpActivity.this, getString(R.string.back_up_acitivity_getinformation_error));
            }
        });

    }

    /**
     * 时间转换
     */
    private long getLongByeStr(String json, int i) throws JSONException {
        // Each backup field is itself a JSON string shaped like {"und":[{"timestamp":…,"uri":…}]},
        // and only the first entry is read. The timestamp is in seconds and is returned in
        // milliseconds, e.g. 1234 becomes 1234000. As a side effect, the uri is rewritten by
        // changeServicesUrl and stored in downloadUrl at the same 0-based index i.
        JSONArray ja = new JSONObject(json).getJSONArray("und");
        JSONObject jo = ja.getJSONObject(0);
        long temp = jo.getLong("timestamp") * 1000;
        String uri = jo.getString("uri");

        LogUtil.e(uri);
        ServicesConfig servicesConfig = new ServicesConfig();
        String dowmlaodNewURL = servicesConfig.changeServicesUrl(BackUpActivity.this, uri);
        LogUtil.e("new url :" + dowmlaodNewURL);

        downloadUrl[i] = dowmlaodNewURL;
        return temp;
    }

    /**
     * 获取服务器备份uri
     */
    private void getBackUri() {
        uid = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid");
        // A uid of "-1" means there is no usable user id, so the dialog is closed, an error toast
        // is shown and the screen finishes.
        if (uid.equals("-1")) {
            LogUtil.e(uid + " -----uid获取错误");
            dialogDismiss();
            CustomToast.showToast(BackUpActivity.this, getString(R.string.back_up_acitivity_getinformation_error));
            this.finish();
        } else {
            //先判断是否是第三方登陆 并判断是哪一登陆
            String type = userName.substring(0, Math.min("uuubd".length(), userName.length()));//截取用户名前五个字母，判断是哪一个第三方
            String user = CheckUserType.check(this, type);
            // Each third-party branch finishes asynchronously in doChangeUser, which calls
            // getUserInformation with that SDK's token and ids.
            if (!user.equals("")) {
                //如果是第三方微博，触发服务器登陆接口
                isThree = true;
                if (user.equals(getString(R.string.qq_user))) {
                    loginQQ();
                }
                if (user.equals(getString(R.string.wx_user))) {
                    // This path returns before any request when the WX app is not installed; only
                    // a toast is shown.
                    if (!MyApplication.WX_api.isWXAppInstalled()) {
                        CustomToast.showToast(BackUpActivity.this, getString(R.string.login_activity_please_insert_wechat));
                        return;
                    }
                    loginWX();
                }
                if (user.equals(getString(R.string.xl_user))) {
                    sinaLogin();
                }
                if (user.equals(getString(R.string.bd_user))) {
                    baiduLogin();
                }
            } else {
                //否则从服务器获取用户信息，此时要拿到 uri
                getUserInformation("", "", "", "");
            }

        }
    }

    /**
     * 获取用户信息中的备份节点
     */
    private void getUserInformation(final String qq, final String accessToken, final String qqAppId, final String qqOpenId) {
        // Reads the backup node id from field_user_backup.und[0].value in the user record. A
        // missing field or a parse error leaves backId empty and falls through to the create paths
        // in finally.
        mRequestManager.requestAsyn("ss/user/" + uid, 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                String backId = "";
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject obj2 = obj.getJSONObject("field_user_backup");
                    JSONArray array = obj2.getJSONArray("und");
                    JSONObject obj3 = array.getJSONObject(0);
                    backId = obj3.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The node was found. It is stored in the local table so later launches skip
                    // this lookup, and the slot data is loaded for it.
                    if (!"".equals(backId)) {
                        TableUserBackUp tableUserBackUp = new TableUserBackUp();
                        tableUserBackUp.setNid(Integer.parseInt(backId));
                        tableUserBackUp.setUrl("ss/node_data/" + backId);
                        tableUserBackUp.setLastBackUp(System.currentTimeMillis());
                        mDBManager.insertStoryInformation(TableUserBackUp.tableName, tableUserBackUp);
                        nid = Integer.parseInt(backId);

                        isFirst = false;
                        getBcakLoaclId();//获取要备份的位置id
                    } else {
                        //如果是第三方微博，触发服务器登陆接口
                        if (isThree) {
                            LogUtil.e("是第三方");
                            BackUpData2Services backUpData2Services = new BackUpData2Services();
                            LogUtil.e("uid:" + uid);
                            backUpData2Services.threeInfo(BackUpActivity.this, uid, accessToken, qqAppId, qqOpenId, userRandom);
                        } else {
                            MyAlertDialog alertDialog = new MyAlertDialog(BackUpActivity.this, getString(R.string.back_up_activity_input_pass), "");
                            alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogUtil.e("确定");
                                        }
                                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogUtil.e("取消");
                                            // Cancel closes the screen, so no node is created.
                                            finish();
                                        }
                                    }).setView(new CustomAlertDialog.Builder.GetEditText() {
                                @Override
                                public void gettext(String getext) {
                                    pastext = getext;
                                    // 确定 hands the password on after its own listener has run
                                    BackUpData2Services backUpData2Services = new BackUpData2Services();
                                    //用户没有服务器备份
                                    LogUtil.e("uid:" + uid);
                                    backUpData2Services.create(BackUpActivity.this, uid, pastext, userRandom);
                                }
                            }, new CustomAlertDialog.DialogOnKeyDownListener() {
                                @Override
                                public void onKeyDownListener(int keyCode, KeyEvent event) {

                                }
                            }, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD).create().show();
                        }
                    }
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // A failed user lookup is only logged; no toast is shown.
                LogUtil.e(errorMsg);
            }
        });
    }


    /**
     * Inite
     */
    private void init() {
        gobackRL = (ImageView) findViewById(R.id.backup_bottom_relative);
        gobackRL.setOnClickListener(this);

        btnBackUp = (Button) findViewById(R.id.back_up);
        btnBackUp.setOnClickListener(this);
        btnRestore = (Button) findViewById(R.id.restore);
        btnRestore.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);

        // The adapter receives backTimeBool itself, so later writes to the array show up on the
        // next notifyDataSetChanged without building a new adapter.
        mBackUpAdapter = new BackUpAdapter(BACK_UP_COUNT, this, backTimeBool);
        mListView.setAdapter(mBackUpAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // A click toggles the row's expanded panel. When the clicked row is the last
                // visible one or below it, scrolling one row further keeps the panel in view.
                mBackUpAdapter.setSelectItem(position);
                mBackUpAdapter.notifyDataSetChanged();
                if (mListView.getLastVisiblePosition() <= position) {
                    mListView.smoothScrollToPosition(position + 1);
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the zip left by backup. The receiver is unregistered only if onCreate registered
        // it, because unregistering an unregistered receiver throws IllegalArgumentException.
        File file = new File(backupath);
        if (file.exists()) {
            file.delete();
        }
        if (modifyBroadcastReceiver != null) {
            unregisterReceiver(modifyBroadcastReceiver);
        }

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.backup_bottom_relative) {
            this.finish();

        }
        if (i == R.id.back_up) {//备份
            // No node is known yet, so this press only starts the lookup or creation of one;
            // nothing is uploaded.
            if (isFirst) {
                getBackUri();
            } else {
                // The raw selected index is used here, so an empty slot can be chosen as a backup
                // target. -1 means no row is selected; after confirmation the backup goes to
                // backLocaId.
                int back = mBackUpAdapter.getSelectItemForBackUp();
                LogUtil.e("back:" + back);

                if (back == -1) {
                    MyAlertDialog alertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.back_up_activity_back_up);
                    alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backup(-1);
                                }
                            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                } else {
                    LogUtil.e("back:" + back);

                    // Row index back is mapped to slot back + 1 inside backup.
                    backup(back);
                }

            }

        }
        if (i == R.id.restore) {
            // getSelectItem returns -1 when no row is selected (restore the newest slot after
            // confirming), -2 for a selected empty slot (only an info dialog), or the selected
            // 0-based index.
            final int item = mBackUpAdapter.getSelectItem();
            if (item == -1) {
                MyAlertDialog alertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.back_up_activity_recover);
                alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recoverDB(-1);
                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            } else if (item == -2) {
                MyAlertDialog alertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.back_up_activity_recover_no_content);
                alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            } else {
                MyAlertDialog alertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.back_up_activity_recover_this);
                alertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.e("item:" + item);
                                recoverDB(item);
                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        }
    }

    /**
     * 恢复数据
     */
    private void recoverDB(final int item) {
        unBackupath = MyConstant.SDSTORAGE;
        final ZipUtil zipUtil = new ZipUtil();
        // -1 restores the newest slot, and a row index maps to its 1-based slot. Example: item 2
        // gives num 3 and downloads downloadUrl[2].
        int num = (item == -1) ? lastNowTimeMin : item + 1;
        // num < 1 covers lastNowTimeMin still being -1; a null URL means that slot was never
        // parsed.
        if (num < 1 || downloadUrl[num - 1] == null) {
            CustomToast.showToast(this, R.string.back_up_activity_recover_no_content);
            return;
        }
        // The local file name is the text after the last '/', e.g. …/files/a_1.zip gives a_1.zip,
        // saved under SDSTORAGE.
        String temp = downloadUrl[num - 1].substring(downloadUrl[num - 1].lastIndexOf("/") + 1, downloadUrl[num - 1].length());
        final String localUri = unBackupath + temp;
        mRequestManager.downLoadFile(downloadUrl[num - 1], localUri, new RequestManager.ReqCallBack<File>() {
            @Override
            public void onReqSuccess(File result) {
                LogUtil.e(result.getPath());
                File file = new File(localUri);
                if (file.exists()) {
                    // The archive is expected to hold a database file with the same name as the
                    // live one. doDBext merges that file and deletes it, and the downloaded zip is
                    // deleted afterwards.
                    zipUtil.unZip(localUri, unBackupath);
                    doDBext(MyConstant.SDSTORAGE + DBHelper.getDBName(BackUpActivity.this));
                    if (file.exists()) {
                        boolean delete = file.delete();
                        LogUtil.e("back path: delete" + delete);
                    }
                } else {
                    LogUtil.e("解压----找不到文件");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // A failed download is only logged, with no toast.
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * 备份方法
     */
    private void backup(final int item) {
        String sp = File.separator;
        String rootPath = Environment.getDataDirectory()
                .getAbsolutePath();
        String packageName = this.getPackageName();
        String databasename = DBHelper.getDBName(this);

        // getDatabasePath gives the file behind the live database. It is zipped into SDSTORAGE as
        // <userName>_<millis>.zip; for example, user u1 at time 1000 gives u1_1000.zip.
        String databasePath = getDatabasePath(databasename).getPath();

        File source = new File(databasePath);
        final long time = System.currentTimeMillis();
        final String backName = userName + "_" + time + ".zip";
        backupath = MyConstant.SDSTORAGE + backName;
        final ZipUtil zipUtil = new ZipUtil();
        if (source.exists()) {
            LogUtil.e("压缩----找到文件：" + source.getPath());
            zipUtil.doZipForOneFile(databasePath, backupath);
            //将文件传到服务器

            HashMap<String, String> maps = new HashMap<String, String>();
            // item -1 uses backLocaId; otherwise row item becomes slot item + 1. The slot selects
            // the node field, e.g. slot 3 becomes field_backup3.
            int backId = backLocaId;
            if (item != -1) {
                backId = item + 1;
                LogUtil.e("back:" + backId);
            }
            String backup = "field_backup" + backId;
            maps.put("field_name", backup);
            maps.put("attach", "0");
            maps.put("type", "userbackup");
            maps.put("title", userName);
            LogUtil.e("backLocaId:" + backId);
            // Copied into a final local because the upload callback reads the slot after this
            // method has returned.
            final int finalBackId = backId;
            mRequestManager.requestFileAsyn("ss/node/" + nid + "/attach_file", backupath, backName, 9, "application/zip", maps, new RequestManager.ReqCallBack<String>() {

                @Override
                public void onReqSuccess(String result) {
                    // The response must be a JSON array whose first entry has a fid. Any parse
                    // failure leaves "-1", and the error toast is shown.
                    String fid = "-1";
                    LogUtil.e(result + "");
                    try {
                        JSONArray array = new JSONArray(result);
                        JSONObject obj = array.getJSONObject(0);
                        fid = obj.getString("fid");
                        LogUtil.e(fid + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        if (!fid.equals("-1")) {
                            CustomToast.showToast(BackUpActivity.this, getString(R.string.backup_activity_backup_ok));
                            // Updates the shared slot time and the newest-slot index, so a later
                            // restore with no selection picks this backup. It then records the
                            // time locally and redraws through MyHandler.
                            backTimeBool[finalBackId - 1] = time;
                            ContentValues values = new ContentValues();
                            values.put(TableUserBackUp.USER_LAST_BACKUP, time);
                            mDBManager.update(TableUserBackUp.tableName, values, TableUserBackUp.USER_BACKUP_NID + " = ?", new String[]{nid + ""});
                            lastNowTimeMin = finalBackId;
                            Message message = new Message();
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                            state = 1;

                        } else {
                            CustomToast.showToast(BackUpActivity.this, getString(R.string.backup_activity_backup_error));
                        }
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                    CustomToast.showToast(BackUpActivity.this, getString(R.string.backup_activity_backup_error));
                }
            });

        } else {
            // Without a local database file nothing is uploaded; only a log line is written.
            LogUtil.e("压缩----找不到文件");
        }
    }


    /**
     * Opens the restored file as a separate SQLite database and copies its rows into the live
     * database through mDBManager. Returns 0 after merging and -1 when the file is absent.
     */
    private int doDBext(String path) {
        LogUtil.e(path);
        File file = new File(path);
        if (file.exists()) {
            LogUtil.e("文件存在");
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            dbTest = new DBBackUpManager(db);
            // Access, baby-information and search-keyword rows are inserted exactly as read from
            // the restored file.
            ArrayList<Object> tableAccesses = (ArrayList<Object>) dbTest.query(TableAccesss.tableName, null, null, null, null, null, null);
            for (int i = 0; i < tableAccesses.size(); i++) {
                mDBManager.insertStoryInformation(TableAccesss.tableName, tableAccesses.get(i));
            }
            ArrayList<Object> users = (ArrayList<Object>) dbTest.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
            for (int i = 0; i < users.size(); i++) {
                mDBManager.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, users.get(i));
            }
            ArrayList<Object> keyWords = (ArrayList<Object>) dbTest.query(DBHelper.DB_SEARCH_KEY_WORD, null, null, null, null, null, null);
            for (int i = 0; i < keyWords.size(); i++) {
                mDBManager.insertStoryInformation(DBHelper.DB_SEARCH_KEY_WORD, keyWords.get(i));
            }
            ArrayList<Object> stroys = (ArrayList<Object>) dbTest.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
            for (int i = 0; i < stroys.size(); i++) {

                StoryInformation temp = (StoryInformation) stroys.get(i);
                // A story is copied only when its URL has no "local:" marker and its download
                // state is set and is not DOWNLOAD_DELETE. Copied stories have their local files,
                // sizes and played time cleared and are marked DOWNLOAD_WAITE, because the backup
                // zip holds only the database and not the downloaded media.
                if (!temp.getStoryUrl().contains("local:") && !TextUtils.isEmpty(temp.getStoryDownloadState()) && !temp.getStoryDownloadState().equals("DOWNLOAD_DELETE")) {
                    temp.setStoryLocalRecording("");
                    temp.setStoryDownloadedSize(0);
                    temp.setStoryDownloadState("DOWNLOAD_WAITE");
                    temp.setStoryLocalPicture("");
                    temp.setStoryPlayedTime(0);
                    temp.setStoryDownloadedSize(0);
                    mDBManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, temp);
                }
            }
            // The restored database is closed before its file is deleted below.
            db.close();
            // Two broadcasts on the download action carry the states UPDATE_SQL and
            // DownLoadManager.UPDATE_LIST. They are sent only after every table has been merged.
            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));
            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));


            LogUtil.e("back path:" + file.getPath());
            if (file.exists()) {
                file.delete();
            }
            CustomToast.showToast(this, "恢复成功");
            return 0;
        } else {
            LogUtil.e("文件不存在");

        }
        return -1;
    }


    //显示
    private void dialogShow() {
        // Each call builds a new dialog and replaces the field, so dialogDismiss closes only the
        // most recent one.
        myProgressDialog = new MyProgressDialog.Builder(this)
                .setContent(getString(R.string.backup_activity_progress_wait))
                .show();
    }

    //隐藏
    private void dialogDismiss() {
        // The null check covers error paths that run before any dialog was shown.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    /**
     * Intent action that ModifyBroadcastReceiver is registered for, and the marker loginWX stores
     * in MyApplication.
     */
    public static final String BACKUP = "backup";

    private void loginQQ() {
        LogUtil.e("准备登录:");
        dialogShow();
        // The same app id is passed on to getUserInformation and, from there, to threeInfo.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        // Each override closes the dialog and logs first, then calls the base handling.
        // BaseUiListener.onComplete checks the response and calls doComplete, which reads openid
        // and access_token and continues to doChangeUser.
        loginListener = new BaseUiListener() {
            @Override
            public void onError(UiError e) {
                LogUtil.e("qq onError :" + e.errorMessage);
                dialogDismiss();
                super.onError(e);
            }

            @Override
            public void onComplete(Object response) {
                dialogDismiss();
                LogUtil.e("qq onComplete :" + response.toString());
                super.onComplete(response);
            }

            @Override
            public void onCancel() {
                dialogDismiss();
                LogUtil.e("qq onCancel :");
                super.onCancel();
            }

            @Override
            protected void doComplete(JSONObject values) {
                dialogDismiss();
                LogUtil.e("qq doComplete :" + values);
                try {
                    String qqOpenId = values.getString("openid");
                    LogUtil.e("qq openid :" + qqOpenId);
                    accessToken = values.getString("access_token");
                    String qqName = "qq" + qqOpenId;
                    doChangeUser("qq", accessToken, "YOUR_QQ_APP_ID", qqOpenId);

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        };
        String scope = "all";
        // An existing session is logged out first, so login always opens a fresh authorization and
        // doComplete receives current values.
        if (!mTencent.isSessionValid()) {
            LogUtil.e("没有登录过:");
            int i = mTencent.login(this, scope, loginListener);
            LogUtil.e("1:" + i);
        } else {
            LogUtil.e("发现已经的登录过:");
            mTencent.logout(this);
            int i = mTencent.login(this, scope, loginListener);
            LogUtil.e("2:" + i);
        }
    }

    private String clientId = "YOUR_BAIDU_CLIENT_ID";


    private void baiduLogin() {
        baidu = new Baidu(clientId, this);
        // isConfirmLogin is passed as false. On success the token is taken from the SDK's
        // AccessTokenManager, replacing the one read from the bundle, and the logged-in user is
        // requested; DefaultRequstListener turns that reply into a doChangeUser call.
        baidu.authorize(this, true, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
            public void onComplete(Bundle values) {

                dialogShow();
                accessToken = values.getString("access_token");

                AccessTokenManager atm = baidu.getAccessTokenManager();
                accessToken = atm.getAccessToken();
                AsyncBaiduRunner api = new AsyncBaiduRunner(baidu);
                api.request(MyConstant.BAIDU_API + "rest/2.0/passport/users/getLoggedInUser", null, "POST", new DefaultRequstListener());


            }


            @Override
            public void onBaiduException(BaiduException e) {

                // Authorization errors and cancel are only logged. No wait dialog is open at this
                // point, because dialogShow runs only in onComplete.
                LogUtil.e(e.toString());

            }

            public void onError(BaiduDialogError e) {
                LogUtil.e(e.toString());
            }

            @Override
            public void onCancel() {
                LogUtil.e("cancle: I am back");
            }
        });
    }

    private boolean isConfirmLogin = false;

    //微博登陆
    private void sinaLogin() {

        LogUtil.e("新浪微博登陆");
        // The result arrives in SelfWbAuthListener; onActivityResult forwards the SSO request code
        // to mSsoHandler.
        dialogShow();
        mSsoHandler.authorize(new SelfWbAuthListener());

    }

    /**
     * 微信登录
     * 结果在广播回调里拿
     */
    private void loginWX() {
        dialogShow();
        LogUtil.e("准备登陆微博");
        // The request carries state "modify", and the application flag is set to BACKUP before
        // sending. The token and openid come back through the BACKUP broadcast that
        // ModifyBroadcastReceiver handles.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "modify";
        MyApplication.getInstance().setIsModifyActivity(BACKUP);
        boolean b = MyApplication.WX_api.sendReq(req);
        LogUtil.e("微信授权" + b);
        // The app is unregistered from WX_api only after a send that returned true.
        if (b) {
            MyApplication.WX_api.unregisterApp();
        }
    }

    /**
     * 三方微博更改用户调用
     *
     * @param qq
     */
    private void doChangeUser(final String qq, String accessToken, String qqAppId, String qqOpenId) {
        // Single entry point for every third-party result. The qq label is passed in but is not
        // used by getUserInformation.
        getUserInformation(qq, accessToken, qqAppId, qqOpenId);
    }


    //===============================  百度
    private Baidu baidu = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("回调 requestCode:" + requestCode);
        LogUtil.e("resultCode:" + resultCode);
        if (data != null) {
            LogUtil.e("data:" + data.toString());
            if (data.getExtras() != null) {
                LogUtil.e("data:" + data.getExtras().toString());
            }

        }
        // QQ 登录回调
        if (requestCode == 11101) {
            // Results for request code 11101 are handed to the Tencent SDK together with
            // loginListener, which then drives the callbacks built in loginQQ.
            dialogDismiss();
            LogUtil.e("内容低，被回收");
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

        // SSO 授权回调
        if (requestCode == 32973) {
            // mSsoHandler is null when onCreate took the stored-node branch, hence the check.
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }


        }
    }

    /**
     * QQ登录
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            LogUtil.e("获取token和openid");
            // A null response or an empty JSON object counts as a failed login. Otherwise the
            // object goes to doComplete, which loginQQ overrides.
            if (null == response) {
                CustomToast.showToast(BackUpActivity.this, R.string.login_activity_failure);

            } else {
                JSONObject jsonResponse = (JSONObject) response;
                if (null != jsonResponse && jsonResponse.length() == 0) {
                    CustomToast.showToast(BackUpActivity.this, R.string.login_activity_failure);

                } else {
                    LogUtil.e("QQ登录成功返回结果-" + response.toString());
                    doComplete((JSONObject) response);
                    dialogDismiss();


                }
            }
        }

        /**
         * The base version only logs; the listener built in loginQQ overrides it to continue the
         * sign-in.
         */
        protected void doComplete(JSONObject values) {
            LogUtil.e("doComplete: " + values.toString());
        }

        @Override
        public void onError(UiError e) {
            dialogDismiss();
            LogUtil.e("onError: " + e.errorDetail);

        }

        @Override
        public void onCancel() {
            dialogDismiss();
            LogUtil.e("onCancel: " + "onCancel: ");

        }
    }


    /**
     * 百度登陆
     */
    public class DefaultRequstListener implements AsyncBaiduRunner.RequestListener {

        @Override
        public void onBaiduException(BaiduException arg0) {
            LogUtil.e("百度：" + arg0);
            requestFailed();
        }

        private void requestFailed() {
            // Posted with runOnUiThread because it closes the dialog and shows a toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDismiss();
                    CustomToast.showToast(BackUpActivity.this, R.string.login_activity_failure);
                }
            });
        }

        @Override
        public void onComplete(String arg0) {
            LogUtil.e("百度：" + arg0);
            try {
                // The reply's uid becomes the open id passed to doChangeUser, together with the
                // token stored in baiduLogin. A parse error is only logged.
                JSONObject object = new JSONObject(arg0);
                String uid = object.getString("uid");
                LogUtil.e(uid);
                String unionid = "bd" + uid;
                doChangeUser("baidu", accessToken, "", uid);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIOException(IOException arg0) {
            LogUtil.e("百度：" + arg0);
            requestFailed();
        }

    }

    //=====================================================sina
    private class SelfWbAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // Posted to the UI thread because it closes the dialog. Only a valid token is saved
            // and passed on; an invalid one just closes the dialog.
            BackUpActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDismiss();
                    if (token.isSessionValid()) {
                        // 保存 Token 到 SharedPreferences
                        AccessTokenKeeper.writeAccessToken(BackUpActivity.this, token);
                        accessToken = token.getToken();
                        String unionId = token.getUid();
                        //请求服务器
                        doChangeUser("sina", accessToken, "", unionId);


                    }
                }
            });
        }

        @Override
        public void cancel() {
            dialogDismiss();
            LogUtil.e("新浪error:cancel()");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            dialogDismiss();
            LogUtil.e("新浪error:" + errorMessage.getErrorMessage());
        }
    }

    /**
     * ListView  Acater
     */
    private class BackUpAdapter extends BaseAdapter {

        private int count;
        private Context mContext;
        private long[] bool;
        /**
         * Selected 0-based row, or -1 when no row is selected.
         */
        private int setSelectItem = -1;
        /**
         * Flags rebuilt on each selection; getView marks the selected index every time it runs.
         */
        private boolean[] istrue;
        /**
         * Whether the selected row's panel is open.
         */
        private boolean expanded;

        public BackUpAdapter(int count, Context context, long[] bool) {
            this.count = count;
            this.mContext = context;
            this.bool = bool;
        }

        public void setSelectItem(int select) {
            // Trace: the first click on row 2 gives expanded true, a second click on row 2 gives
            // false, and a third gives true again. A click on any other row always gives true.
            expanded = !(select == setSelectItem && expanded);
            setSelectItem = select;
            LogUtil.e("setSelectItem:" + setSelectItem);
            // Allocated here, so istrue exists whenever getView sees a selection other than -1.
            istrue = new boolean[count];
        }

        public int getSelectItem() {
            LogUtil.e("setSelectItem:" + setSelectItem);

            if (setSelectItem != -1) {
                // A selected slot whose time is 0 returns -2, so restore can tell an empty slot
                // from no selection.
                if (bool[setSelectItem] == 0) {
                    return -2;
                } else {
                    return setSelectItem;
                }
            }
            return setSelectItem;
        }

        /**
         * Backup accepts any row, including an empty one, so the raw index is returned.
         */
        public int getSelectItemForBackUp() {
            LogUtil.e("setSelectItem:" + setSelectItem);
            return setSelectItem;
        }

        @Override
        public int getCount() {
            // The row count follows the shared time array, which has BACK_UP_COUNT entries.
            return bool.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int thisPosition = position;
            ViewHoder viewHoder;
            // Recycled rows reuse the holder stored in the view's tag, so the finds run only once
            // per inflated row.
            if (convertView == null) {
                viewHoder = new ViewHoder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_backup, null);
                viewHoder.timeTV = (TextView) convertView.findViewById(R.id.time);
                viewHoder.isBackUpIV = (ImageView) convertView.findViewById(R.id.image);
                viewHoder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.view_2_gone);
                viewHoder.bgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bg_rl);
                convertView.setTag(viewHoder);
            } else {
                viewHoder = (ViewHoder) convertView.getTag();
            }
            // A time of 0 shows the not-backed-up text and error icon. Otherwise the millisecond
            // time is formatted with the default time zone and locale.
            if (bool[position] == 0) {
                viewHoder.timeTV.setText("未备份");
                viewHoder.isBackUpIV.setBackgroundResource(R.drawable.backup_image_erro);
            } else {

                long diff = bool[position];
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String temp = formatter.format(new Date(diff));
                viewHoder.timeTV.setText(temp);
                viewHoder.isBackUpIV.setBackgroundResource(R.drawable.image_right);
            }

            // Every call marks the selected index again, so the loop always reaches it. The
            // selected row shows its panel in the highlight colour when expanded, or resets to
            // white when collapsed. Any other row, including recycled views, is reset to white
            // with its panel hidden.
            if (setSelectItem != -1) {
                istrue[setSelectItem] = true;
                for (int i = 0; i < count; i++) {
                    if (i >= istrue.length) {
                        i = istrue.length - 1;
                    }
                    if (istrue[i]) {
                        if (setSelectItem == thisPosition) {
                            if (!expanded) {

                                viewHoder.bgRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                                viewHoder.mRelativeLayout.setVisibility(View.GONE);
                                istrue[i] = false;

                            } else {

                                int color = getResources().getColor(R.color.list_adapter_select);
                                viewHoder.bgRelativeLayout.setBackgroundColor(color);
                                viewHoder.mRelativeLayout.setBackgroundColor(color);
                                viewHoder.mRelativeLayout.setVisibility(View.VISIBLE);
                                istrue[i] = false;
                            }

                        } else {
                            viewHoder.bgRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            viewHoder.mRelativeLayout.setVisibility(View.GONE);
                        }
                    }

                }
            }

            return convertView;
        }

        class ViewHoder {
            TextView timeTV;
            ImageView isBackUpIV;
            RelativeLayout mRelativeLayout;
            RelativeLayout bgRelativeLayout;
        }

    }

    /**
     * handler
     */
    private static class MyHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a finished activity alive; a message that
         * arrives after the activity is collected is dropped.
         */
        WeakReference<BackUpActivity> mWeekReference;

        public MyHandler(BackUpActivity backUpActivity) {
            mWeekReference = new WeakReference<BackUpActivity>(backUpActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BackUpActivity activity = mWeekReference.get();
            if (activity != null) {
                // arg1 0 is sent both after the slot data loads and after a successful upload.
                if (msg.arg1 == 0) {
                    activity.mListView.setVisibility(View.VISIBLE);
                    activity.mTextView.setVisibility(View.GONE);
                    activity.dialogDismiss();
                    for (int i = 0; i < activity.backTimeBool.length; i++) {
                        LogUtil.e(i + ":" + activity.backTimeBool[i]);
                    }
                    activity.mBackUpAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 第三方登陆广播接收
     */
    // 自定义广播接收器
    private class ModifyBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOk = intent.getBooleanExtra("isOk", false);
            boolean update = intent.getBooleanExtra("update", false);
            // update with a nid extra means a backup node now exists. It is stored, first-run mode
            // ends, and a backup starts at once into backLocaId, which keeps its initial value 1
            // unless getBcakLoaclId has already run.
            if (update){
                String uid = intent.getStringExtra("nid");
                mTextView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(uid)){
                    nid = Integer.parseInt(uid);
                    isFirst = false;
                    backup(-1);
                }

            }
            // isOk carries the WX token and openid requested in loginWX. The application flag is
            // cleared before continuing to getUserInformation.
            if (isOk) {
                MyApplication.getInstance().setIsModifyActivity("");
                String accessToken = intent.getStringExtra("accessToken");
                String openid = intent.getStringExtra("openid");
                LogUtil.e("openid:"+openid);
                doChangeUser("wechat", accessToken, "YOUR_WECHAT_APP_ID", openid);
            }

        }

    }
}
