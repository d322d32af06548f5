/*
 * Shows the details of a story handed over by intent and offers back, share, download or buy, plan
 * and trial-listen actions on it. onCreate binds the views, styles the toolbar by API level and
 * opens the database manager. init fills the labels from the intent's story, and initListener
 * routes all five buttons to onClick, which dispatches by view id. The listen and plan actions
 * each send an asynchronous request, parse the reply and write to the story table before handing
 * the story on. The current story entity, the database manager and the application object are
 * shared by these handlers and callbacks.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.PaymentBuyProduct;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

// 搜索
public class SearchDetailsActivity extends CompatStatusBarActivity implements View.OnClickListener {

    /**
     * 分享、返回
     **/
    @ViewInject(R.id.btn_searchdetails_share)
    private ImageView storyShare;

    /**
     * Both image buttons are wired by initListener; back only finishes the activity, while share
     * opens ShareActivity with the current story.
     */
    @ViewInject(R.id.btn_searchdetails_back)
    private ImageView storyBack;


    /**
     * 下载、计划、试听
     **/
    @ViewInject(R.id.btn_searchdetails_download)
    private Button storyDownload;

    /**
     * Starts the trial-listen request in onClick; the parsed reply is written to the database
     * before any playback hand-off.
     */
    @ViewInject(R.id.btn_searchdetails_play)
    private Button storyPlay;

    /**
     * Calls date(), which marks the story as a favorite, saves it and then opens the plan time
     * picker.
     */
    @ViewInject(R.id.btn_searchdetails_plan)
    private Button storyPlan;

    /**
     * 图片
     **/
    @ViewInject(R.id.imv_details_pic)
    private ImageView imageView;
    /**
     * 故事信息
     **/

    @ViewInject(R.id.tv_searchdetails_title)
    private TextView storyName;

    /**
     * Every info label is filled once in init from the intent's story and is never refreshed
     * afterwards.
     */
    @ViewInject(R.id.tv_searchdetails_listened)
    private TextView storyListened;

    @ViewInject(R.id.tv_searchdetails_like)
    private TextView storyLike;

    @ViewInject(R.id.tv_searchdetails_publishtime)
    private TextView storyPublishtimeTime;

    @ViewInject(R.id.tv_searchdetails_duration)
    private TextView storyDuration;

    @ViewInject(R.id.tv_searchdetails_type)
    private TextView storyType;

    @ViewInject(R.id.tv_searchdetails_tag)
    private TextView storyTag;

    @ViewInject(R.id.rt_searchdetails_intro)
    private TextView storyDetails;

    /***bean**/
    private StoryInformation storyInformation = null;//故事实体
    private DownLoadManager downLoadManager;
    /**
     * Opened in onCreate on the database named by DBHelper.getDBName; the listen callback rebuilds
     * it if it is null.
     */
    private DBManager dbManager = null;
    private MediaPlayerManager mediaPlayerManager;
    /**
     * Application singleton, fetched in onCreate and fetched again by the listen callback if it is
     * null, before it is passed to ItemOfListDo.
     */
    private MyApplication app;
    /**
     * Picture URL from the "picture" extra; it keeps this empty default only when that lookup
     * throws, and a missing extra leaves it null.
     */
    private String pic = "";

    /**
     * Order matters: the layout must be set before injection, and views must be bound before init
     * writes to them or initListener attaches handlers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_details);
        //初始化view
        x.view().inject(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // On KitKat and later the toolbar and the immersive status bar share the colorAccent
        // color; older versions hide both the toolbar and the bar.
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
        //初始化
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        app = MyApplication.getInstance();
        mediaPlayerManager = app.getMediaPlayerManager();
        init();
        initListener();
    }

    /**
     * All five buttons share this activity as their listener; onClick tells them apart by view id.
     */
    private void initListener() {
        storyDownload.setOnClickListener(this);
        storyShare.setOnClickListener(this);
        storyBack.setOnClickListener(this);
        storyPlan.setOnClickListener(this);
        storyPlay.setOnClickListener(this);
    }

    /**
     * 获取故事实体
     */
    private void init() {
        //获取intent数据
        Intent intent = getIntent();
        // The "myStory" extra is required: if it is null, the setText calls below throw.
        storyInformation = (StoryInformation) intent.getSerializableExtra("myStory");
        try {
            pic = intent.getStringExtra("picture");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        //展示数据
        storyName.setText(storyInformation.getStoryName());
        storyListened.setText(storyInformation.getListened());
        storyLike.setText(storyInformation.getLiked());
        storyPublishtimeTime.setText(storyInformation.getPublishTime());
        // A zero duration hides the label; any other value is cast to int and formatted by
        // Common.formatDetailTime.
        if (storyInformation.getStoryDurationTime() != 0)
            storyDuration.setText(Common.formatDetailTime((int) storyInformation.getStoryDurationTime()));
        else
            storyDuration.setVisibility(View.GONE);
        storyType.setText(storyInformation.getStoryType());

        storyTag.setText(storyInformation.getStoryTage());
        storyDetails.setText(storyInformation.getStoryIntrodution());

        // The image comes from the separate intent extra, not from the story entity.
        String imageUrl = pic;
        ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getImageLoadOptions());


    }

    @Override
    public void onClick(View v) {
        // Each case reads the storyInformation set in init, so a click before init has run would
        // fail.
        switch (v.getId()) {
            case R.id.btn_searchdetails_back:
                finish();
                break;
            case R.id.btn_searchdetails_download:
                // A null or empty product ID marks the story as free, and it is downloaded
                // straight from COMPANY_SERVER + "ss/node_data/" + nid; for example, nid 42 gives
                // ".../ss/node_data/42".
                if (storyInformation.getStoryProductID() == null || storyInformation.getStoryProductID().equals("")) {
                    String downloadUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getStoryNid();
                    CallService2DownLoad callService2DownLoad = new CallService2DownLoad(this);
                    callService2DownLoad.downloadStory(downloadUrl, storyInformation.getStoryName(), storyInformation.getStoryRandomID(), true);
                } else {
                    // For a paid story, the "roles" value read with the "uesrIsLogin" key decides
                    // the path: anything other than "-1" calls PaymentBuyProduct directly with
                    // "members_pay", right after the toast; "-1" shows a confirm dialog that leads
                    // to PaymentActivity.
                    if (!SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "roles").equals("-1")) {
                        CustomToast.showToast(this, getString(R.string.search_details_activity_payment_success));
                        new PaymentBuyProduct(SearchDetailsActivity.this).buy("" + storyInformation.getStoryNid(), "members_pay", storyInformation.getStoryProductID(), storyInformation.getStoryRandomID(), storyInformation.getStoryUrl());
                    } else {
                        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.search_details_activity_payment));
                        com.fenromex.story.mobile.android.widget.CustomAlertDialog.Builder dialog = myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // PaymentActivity receives the product ID, product random ID,
                                // story random ID, the nid as a string, and the story URL under
                                // "buy".
                                Intent intent = new Intent(SearchDetailsActivity.this, PaymentActivity.class);
                                intent.putExtra("product_id", storyInformation.getStoryProductID());
                                intent.putExtra("product_random_id", storyInformation.getStoryProductRandomID());
                                intent.putExtra("random_id", storyInformation.getStoryRandomID());
                                intent.putExtra("story_id", "" + storyInformation.getStoryNid());
                                intent.putExtra("buy", storyInformation.getStoryUrl());
                                // The dialog is dismissed before the payment screen starts, so it
                                // is not left showing when the user comes back.
                                dialogInterface.dismiss();
                                SearchDetailsActivity.this.startActivity(intent);
                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                }
                break;
            case R.id.btn_searchdetails_plan:
                date();
                break;
            case R.id.btn_searchdetails_play:
                LogUtil.e("onClick: " + storyInformation.getStoryName());
                final String nid = storyInformation.getStoryRandomID();
                String url = storyInformation.getStoryUrl();

                LogUtil.e(nid);
                LogUtil.e(url);
                if (!"".equals(nid)) {
                    url = url + "/" + nid;
                }

                RequestManager requestManager = RequestManager.getInstance(SearchDetailsActivity.this);
                // The request is sent with 0, no parameters and the LISTEN access type; both
                // callbacks show toasts through this activity.
                requestManager.requestAsyn
                        (url,
                                0, null,
                                AccessControl.ACCESSTYPE_LISTEN,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {

                                        LogUtil.e(result);

                                        ParseJson parseJson = new ParseJson(SearchDetailsActivity.this);
                                        // Builds a new entity from the reply alone; null means the
                                        // parse failed, so the user gets a toast and nothing is
                                        // stored.
                                        StoryInformation story = parseJson.analyticalData(result);
                                        if (story == null) {
                                            CustomToast.showToast(SearchDetailsActivity.this, getString(R.string.parse_error));
                                        } else {
                                            // The parsed story is tagged as a trial listen, and it
                                            // takes its name and URL from the displayed story,
                                            // because the database row is found by that URL.
                                            story.setStoryAddedReason("LISTEN");
                                            story.setStoryState(DownLoadManager.STATE_TESTLISTENING);
                                            story.setStoryName(storyInformation.getStoryName());
                                            story.setStoryUrl(storyInformation.getStoryUrl());
                                            LogUtil.e(story.getStoryUrl());
                                            // The row is saved or updated here, before the
                                            // source-story check below, so it stays in the table
                                            // even when listening is then refused.
                                            parseStoryUrlTest(story);
                                            if (story != null) {
                                                // 引用的源故事须已下载到本地才能试听
                                                if (story.getSourceStoryNid() != null && !story.getSourceStoryNid().equals("")) {
                                                    List<Object> storyList = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{MyConstant.COMPANY_SERVER + "ss/node_data/" + story.getSourceStoryNid()}, null, null, null);
                                                    if (storyList != null && storyList.size() != 0) {
                                                        StoryInformation myStory = (StoryInformation) storyList.get(0);
                                                        if (myStory.getStoryDownloadState() != null) {
                                                            if (myStory.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                                                                // An empty local-recording path passes this check;
                                                                // only a non-empty path to a missing file blocks
                                                                // playback.
                                                                if (!TextUtils.isEmpty(myStory.getStoryLocalRecording()) && !new File(myStory.getStoryLocalRecording()).exists()) {
                                                                    CustomToast.showToast(SearchDetailsActivity.this, R.string.search_guide_listen);
                                                                    return;
                                                                }

                                                            } else {
                                                                CustomToast.showToast(SearchDetailsActivity.this, R.string.search_guide_listen);
                                                                return;
                                                            }
                                                        } else {
                                                            CustomToast.showToast(SearchDetailsActivity.this, R.string.search_guide_listen);
                                                            return;
                                                        }
                                                    } else {
                                                        CustomToast.showToast(SearchDetailsActivity.this, R.string.search_guide_listen);
                                                        return;
                                                    }
                                                }
                                            }
                                            LogUtil.e("搜索播放的故事：" + story.getStoryName());
                                            LogUtil.e("搜索播放的url：" + story.getStoryUrl());
                                            LogUtil.e("发送广播试听：6");
                                            // These guards reuse the fields from onCreate when
                                            // they are set and rebuild them only if they are null.
                                            if (app == null) {
                                                app = MyApplication.getInstance();
                                            }
                                            if (dbManager == null) {
                                                dbManager = new DBManager(SearchDetailsActivity.this, DBHelper.getDBName(SearchDetailsActivity.this));
                                            }
                                            // The stored story is handed to ItemOfListDo.update
                                            // together with the application, this activity and the
                                            // database manager.
                                            ItemOfListDo itemOfListDo = new ItemOfListDo();
                                            itemOfListDo.update(app, SearchDetailsActivity.this, dbManager, story);
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        // Any request failure shows the same fixed network
                                        // message; errorMsg is not shown.
                                        CustomToast.showToast(SearchDetailsActivity.this, "网络有点问题");
                                    }
                                });
                break;
            case R.id.btn_searchdetails_share:
                // The share screen gets the same entity, under the same "myStory" key that this
                // activity reads in init.
                Intent intent2 = new Intent(this, ShareActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("myStory", storyInformation);
                intent2.putExtras(bundle1);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * 保存试听故事到数据库
     */
    private void parseStoryUrlTest(StoryInformation story) {
        //创建ContentValues对象
        ContentValues values;
        // The row is looked up by story URL. If there is none, the whole parsed entity is
        // inserted; otherwise only story_recording_url is rewritten on each matching row, and the
        // stored state and added reason are left as they were. The query result must be a list,
        // not null.
        List<Object> storyList = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{story.getStoryUrl()}, null, null, null);
        if (storyList.size() == 0) {
            LogUtil.e("试听插入到数据库:" + story.getStoryState());
            LogUtil.e("试听产品id：" + story.getStoryProductID());
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, story);
        } else {
            // The existing row is only logged; its values do not affect the update.
            StoryInformation story_5 = (StoryInformation) storyList.get(0);
            LogUtil.e(story_5.toString());
            values = new ContentValues();
            values.put("story_recording_url", story.getStoryRecordingUrl());
            dbManager.update(DBHelper.DB_STORY_TABLE, values,
                    "story_url = ?", new String[]{story.getStoryUrl() + ""});
        }
    }

    /**
     * 收藏故事并选择计划时间
     */
    private void date() {
        // The database is checked before the request, and the result is passed to the callback as
        // the final local finalDbHas.
        boolean isContainLocal = false;
        //数据库中查找
        List<Object> storyList = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{storyInformation.getStoryUrl()}, null, null, null);
        if (storyList.size() == 0) {
            LogUtil.e("试听插入到数据库:" + storyInformation.getStoryState());
            LogUtil.e("试听产品id：" + storyInformation.getStoryProductID());
        } else {
            isContainLocal = true;
        }

        RequestManager requestManager = RequestManager.getInstance(SearchDetailsActivity.this);
        final boolean finalDbHas = isContainLocal;
        // Here the random ID is always appended after "/", unlike the listen path, and no access
        // type is passed.
        requestManager.requestAsyn
                (storyInformation.getStoryUrl() + "/" + storyInformation.getStoryRandomID(),
                        0, null,
                        new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {

                                LogUtil.e(result);
                                StoryInformation story = null;

                                ParseJson parseJson = new ParseJson(SearchDetailsActivity.this);
                                // This overload takes the displayed entity as well as the reply;
                                // of the returned story, only its recording URL and URL are used
                                // below.
                                story = parseJson.analyticalData(storyInformation, result);
                                if (story == null) {
                                    CustomToast.showToast(SearchDetailsActivity.this, getString(R.string.parse_error));
                                } else {
                                    //创建ContentValues对象
                                    LogUtil.e("插入数据库");
                                    ContentValues values = new ContentValues();
                                    values.put("story_recording_url", story.getStoryRecordingUrl());
                                    // The favorite time, in milliseconds, and the "TRUE" state are
                                    // set on the displayed entity before either branch, so an
                                    // insert carries them too.
                                    long favoriteTimeL = System.currentTimeMillis();
                                    storyInformation.setStoryFavoriteState("TRUE");
                                    storyInformation.setStoryFavoriteTime(favoriteTimeL);
                                    // An existing row gets the new recording URL, favorite time
                                    // and state, matched by the parsed story's URL. A new row is
                                    // inserted from the displayed entity, so the values built
                                    // above are not used in that case.
                                    if (finalDbHas) {
                                        values.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                                        values.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                                        dbManager.update(DBHelper.DB_STORY_TABLE, values,
                                                "story_url = ?", new String[]{story.getStoryUrl() + ""});
                                    } else {
                                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
                                    }
                                    //发送广播
                                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_PLAN).putExtra("storyname", storyInformation.getStoryName()));
                                    LogUtil.e("计划url:" + storyInformation.getStoryUrl());
                                    LogUtil.e("计划record:" + storyInformation.getStoryRecordingUrl());
                                    LogUtil.e("计划 local record:" + storyInformation.getStoryLocalRecording());
                                    LogUtil.e("搜索 收藏 图片 -》" + story.getStoryPictureUrl());
                                    //显示选择时间
                                    DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(SearchDetailsActivity.this, null, storyInformation);
                                    dateTimePicKDialog.dateTimePicKDialog();
                                }
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                LogUtil.e(errorMsg);
                                // The raw error is only logged; the user sees the
                                // cannot-find-server message.
                                CustomToast.showToast(SearchDetailsActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                            }
                        });
    }

}
