/*
 * Turns one search result into a StoryInformation and handles the clicks on that result's row:
 * play, open details, favorite, plan and download. The constructor copies the search entity into
 * the shared storyInformation field and announces it with a picture-download broadcast, and each
 * click then reads or changes that same object. Most actions look the story up in the local story
 * table by story_url, then either update the row or fetch the node from the server, parse it with
 * ParseJson and insert it. Results reach the rest of the app through broadcasts on the download
 * and music channels and through toasts.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.SearchDetailsActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.PaymentBuyProduct;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 进行搜索按钮的功能 包括播放 下载 我的收藏点击监听器 跳转到详情页面 详细解释详情页面
 */
public class SearchButtonClick implements View.OnClickListener {
    /**
     * Used for the database, requests, toasts, dialogs, broadcasts and starting activities; the
     * request callbacks also read it when they run later.
     */
    private Context context;
    private SearchResultEntity searchResultEntity;
    /**
     * Built once by init from the search result and shared by every click; the favorite, plan and
     * download paths change it in place, so later clicks see those changes.
     */
    private StoryInformation storyInformation;
    /**
     * Opened in the constructor on the database named by DBHelper.getDBName; every lookup here
     * finds story rows by story_url or by row ID.
     */
    private DBManager dbManager = null; // 操作数据库

    private MediaPlayerManager mediaPlayerManager = null;

    private MyApplication app = null;

    private DownLoadManager downLoadManager = null;// 获取下载器

    /**
     * searchResultEntity and context must be assigned before init runs, because init reads the
     * entity and sends a broadcast through context.
     */
    public SearchButtonClick(SearchResultEntity searchResultEntity, Context context, MyApplication app) {
        this.searchResultEntity = searchResultEntity;
        this.context = context;
        this.app = app;
        dbManager = new DBManager(context, DBHelper.getDBName(context));
        init();
    }

    /**
     * Copies the search result field by field and marks it as a trial-listen story added for
     * SEARCH. The product IDs are copied only when present, so missing values do not overwrite
     * what StoryInformation starts with.
     */
    private void init() {
        storyInformation = new StoryInformation();
        storyInformation.setStoryName(searchResultEntity.getTitle());
        storyInformation.setStoryType(searchResultEntity.getType());
        storyInformation.setStoryTage(searchResultEntity.getTag());
        storyInformation.setStoryIntrodution(searchResultEntity.getIntro());
        storyInformation.setListened(searchResultEntity.getListened());
        storyInformation.setLiked(searchResultEntity.getLiked());
        storyInformation.setPublishTime(searchResultEntity.getCreated());
        LogUtil.e("图片地址：" + searchResultEntity.getPicSrc());
        LogUtil.e("搜索播放地址：" + searchResultEntity.getRecord());
        storyInformation.setStoryRecordingUrl(searchResultEntity.getRecord());
        LogUtil.e(searchResultEntity.getStoryUrl());
        storyInformation.setStoryUrl(searchResultEntity.getStoryUrl());
        storyInformation.setStoryDuration(searchResultEntity.getTime());
        storyInformation.setStoryState(DownLoadManager.STATE_TESTLISTENING);
        storyInformation.setStoryAddedReason("SEARCH");
        // Integer.parseInt throws NumberFormatException if the node ID is null or not a plain
        // integer, and the constructor then fails.
        storyInformation.setStoryNid(Integer.parseInt(searchResultEntity.getNodeID()));
        storyInformation.setStoryRandomID(searchResultEntity.getNodeRandomID());

        if (searchResultEntity.getProductID() != null) {
            storyInformation.setStoryProductID(searchResultEntity.getProductID());
        }
        // Unlike the product ID check above, an empty product random ID is also skipped.
        if (searchResultEntity.getProductRandomID() != null && !searchResultEntity.getProductRandomID().equals("")) {
            storyInformation.setStoryProductRandomID(searchResultEntity.getProductRandomID());
        }

        // Every construction sends this broadcast, carrying the new story with STATE_DOWNLOADPIC.
        context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",
                DownLoadManager.STATE_DOWNLOADPIC).putExtra("fileInfo", storyInformation));

    }

    /**
     * 播放
     */
    private void listen() {
        // Requests the story node and stores it through parseStoryUrlTest. Only then does it
        // broadcast a start-from-URL command to the music receiver. Each failure ends in a toast
        // instead.
        LogUtil.e("onClick: " + storyInformation.getStoryName());
        String random = storyInformation.getStoryRandomID();
        String postUrl = storyInformation.getStoryUrl();
        LogUtil.e(random);
        LogUtil.e(postUrl);
        // Only an empty random ID leaves the URL bare. Any other value, null included, is appended
        // after a slash, so URL "u" with random ID "x7" becomes "u/x7".
        if (!"".equals(random)) {
            postUrl = postUrl + "/" + random;
        }
        RequestManager requestManager = RequestManager.getInstance(context);
        // Unlike the plan and favorite fetches, this call also passes
        // AccessControl.ACCESSTYPE_LISTEN.
        requestManager.requestAsyn(postUrl, 0, null, AccessControl.ACCESSTYPE_LISTEN,
                new RequestManager.ReqCallBack<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e(result);
                        // This local shadows the field. It is a fresh object parsed from the
                        // response, while SearchButtonClick.this reaches the search-built story.
                        StoryInformation storyInformation = new ParseJson(context).analyticalData(result);
                        if (storyInformation == null) {
                            //没有东西
                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                        } else {
                            storyInformation.setStoryAddedReason("LISTEN");
                            storyInformation.setStoryState(DownLoadManager.STATE_TESTLISTENING);
                            // The name and URL are copied from the search-built story, so the
                            // story_url lookup in parseStoryUrlTest matches the search entry's
                            // row.
                            storyInformation.setStoryName(SearchButtonClick.this.storyInformation.getStoryName());
                            storyInformation.setStoryUrl(SearchButtonClick.this.storyInformation.getStoryUrl());
                            LogUtil.e(storyInformation.getStoryUrl());
                            // Runs before the source checks below, so the story row is written or
                            // its recording URL updated even when playback is then refused.
                            parseStoryUrlTest(storyInformation);


                            // A story with a source story nid plays only if that source story's
                            // row, found by the server URL built from the nid, exists and is
                            // marked DOWNLOAD_DOWNLADED. If that row has a local recording path,
                            // the file must also still exist. Each failed check shows the listen
                            // guide toast and returns without playing. An empty local path passes.
                            if (storyInformation != null && storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")) {
                                ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getSourceStoryNid()}, null, null, null);
                                if (arrayList == null || arrayList.size() == 0) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                // Only the first matching row is checked.
                                StoryInformation temp = (StoryInformation) arrayList.get(0);
                                if (temp.getStoryDownloadState() == null) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                if (!temp.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                if (!TextUtils.isEmpty(temp.getStoryLocalRecording())) {
                                    if (!(new File(temp.getStoryLocalRecording())).exists()) {
                                        CustomToast.showToast(context, R.string.search_guide_listen);
                                        return;
                                    }
                                }
                            }
                            LogUtil.e("搜索播放的故事：" + storyInformation.getStoryName());
                            LogUtil.e("搜索播放的url：" + storyInformation.getStoryUrl());
                            LogUtil.e("发送广播试听：" + 6);
                            // Sent through the application context with ACTION_MUSIC_START_URL;
                            // the receiver gets the parsed story, not the search-built one.
                            MyApplication.getContext().sendBroadcast(
                                    new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.ACTION_MUSIC_START_URL).putExtra("storyInfo", storyInformation));
                        }

                    }

                    // A failed request is logged and reported with a toast.
                    @Override
                    public void onReqFailed(String errorMsg) {
                        LogUtil.e(errorMsg);
                        CustomToast.showToast(context, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                    }
                });

    }

    /**
     * Upserts by story_url. An existing row gets only its story_recording_url replaced and keeps
     * all other columns; otherwise the whole story is inserted.
     */
    private void parseStoryUrlTest(StoryInformation storyInformation) {
        List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                new String[]{storyInformation.getStoryUrl()}, null, null, null);
        if (list.size() != 0) {
            // 数据库的一个数据
            StoryInformation storyInformation2 = (StoryInformation) list.get(0);
            LogUtil.e(storyInformation2.toString());
            ContentValues values = new ContentValues();
            values.put("story_recording_url", storyInformation.getStoryRecordingUrl());
            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?",
                    new String[]{storyInformation.getStoryUrl() + ""});
        } else {
            // 不存在数据库
            LogUtil.e("试听插入到数据库:" + storyInformation.getStoryState());
            LogUtil.e("试听产品id：" + storyInformation.getStoryProductID());
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
        }

    }

    /**
     * 列表 ； 计划 时让按钮变成 “已设定”
     *
     * @param storyInformation
     */
    private void parseStoryUrlPlan(StoryInformation storyInformation) {
        // Existence is checked before the request is sent, and the callback uses this earlier
        // answer to choose between update and insert.
        List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                new String[]{storyInformation.getStoryUrl()}, null, null, null);
        boolean dbHas;
        if (list.size() != 0) {
            // 数据库有
            dbHas = true;
        } else {
            dbHas = false;
            // 不存在数据库
            LogUtil.e("试听插入到数据库:" + storyInformation.getStoryState());
            LogUtil.e("试听产品id：" + storyInformation.getStoryProductID());
        }
        RequestManager requestManager = RequestManager.getInstance(context);
        // Unlike listen, the random ID is always appended after a slash, even when it is empty.
        requestManager.requestAsyn(storyInformation.getStoryUrl()
                + "/" + storyInformation.getStoryRandomID(), 0, null, new RequestManager.ReqCallBack<String>() {

            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                // analyticalData receives the passed-in story as well as the response. The update
                // key below comes from its result, while the insert and the broadcast use the
                // passed-in story.
                StoryInformation storyInformation2 = new ParseJson(context).analyticalData(storyInformation, result);
                if (storyInformation2 == null) {
                    //没有东西
                    CustomToast.showToast(context, context.getString(R.string.parse_error));

                } else {
                    LogUtil.e("插入数据库");

                    ContentValues values = new ContentValues();
                    values.put("story_recording_url", storyInformation2.getStoryRecordingUrl());
                    long time = System.currentTimeMillis();
                    // The favorite flag and current time are set on the passed-in story. An
                    // existing row receives them through the update, and a new row through the
                    // insert of that object.
                    storyInformation.setStoryFavoriteState("TRUE");
                    storyInformation.setStoryFavoriteTime(time);

                    if (dbHas) {
                        values.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                        values.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                        //修改
                        dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?",
                                new String[]{storyInformation2.getStoryUrl() + ""});
                    } else {
                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
                    }

                    // Broadcasts STATE_PLAN with the story name after the row is written.
                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state",
                            DownLoadManager.STATE_PLAN).putExtra("storyname", storyInformation.getStoryName()));

                    LogUtil.e("计划url:" + storyInformation.getStoryUrl());
                    LogUtil.e("计划record:" + storyInformation.getStoryRecordingUrl());
                    LogUtil.e("计划 local record:" + storyInformation.getStoryLocalRecording());

                    LogUtil.e("搜索 收藏 图片 -》" + storyInformation2.getStoryPictureUrl());


                    // The date-time picker opens only after a successful parse and database write;
                    // a failed request or parse shows a toast and no picker.
                    DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null, storyInformation);
                    dateTimePicKDialog.dateTimePicKDialog();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                CustomToast.showToast(context, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID. Both play IDs run listen, and unknown IDs do
        // nothing.
        int id = v.getId();
        switch (id) {

            case R.id.fragment_search_list_btnplay:// 播放
                listen();
                break;
            case R.id.fragment_search_list_content:// 点击title 进入详情页面
                Intent intent = new Intent(context, SearchDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The details screen receives the search-built story, and also its picture path
                // under "picture" when the picture source is non-empty.
                bundle.putSerializable("myStory", storyInformation);
                if (searchResultEntity.getPicSrc() != null && !searchResultEntity.getPicSrc().equals("")) {
                    bundle.putSerializable("picture", searchResultEntity.getPicSrc());
                }
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            case R.id.fragment_search_list_favorite:// 收藏
                // Captured once as final, so the favorite time set here and the one set in the
                // request callback are the same value.
                final long time = System.currentTimeMillis();
                // The search-built story is switched to STATE_ADD with reason FAVORITE before the
                // lookup, so these changes stay on the shared field even if no row is written.
                storyInformation.setStoryState(DownLoadManager.STATE_ADD);
                storyInformation.setStoryAddedReason("FAVORITE");
                storyInformation.setStoryFavoriteState("TRUE");
                storyInformation.setStoryFavoriteTime(time);
                List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                        new String[]{storyInformation.getStoryUrl()}, null, null, null);
                // With existing rows, only the first row whose URL matches is handled, and the
                // loop stops there. A row in state DEL is deleted by ID and the story is inserted
                // fresh. Any other row just gets its favorite time and state updated by ID. Both
                // paths broadcast UPDATE_LIST and show the favorite toast without any request.
                if (list != null && list.size() != 0) {
                    // 数据库有
                    for (int i = 0; i < list.size(); i++) {
                        StoryInformation storyInformation2 = (StoryInformation) list.get(i);
                        LogUtil.e("storyInformation2.url : " + storyInformation2.getStoryUrl());
                        LogUtil.e("storyInformation.url : " + storyInformation.getStoryUrl());
                        LogUtil.e("storyInformation2.state : " + storyInformation.getStoryState());
                        if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl()) && "DEL".equals(storyInformation2.getStoryState())) {
                            //删除该记录
                            dbManager.deleteData(DBHelper.DB_STORY_TABLE, DBHelper.ID + " = ?", new String[]{storyInformation2.getStorySQLId() + ""});
                            //插入
                            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            CustomToast.showToast(context, String.format(context.getString(R.string.favorite_toast), storyInformation.getStoryName()));
                            // This break leaves only the for loop; the switch case ends at the
                            // outer break.
                            break;
                        } else if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl())) {
                            // 数据库有改变收藏时间
                            ContentValues values = new ContentValues();
                            values.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                            values.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                            dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?", new String[]{storyInformation2.getStorySQLId() + ""});
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            CustomToast.showToast(context, String.format(context.getString(R.string.favorite_toast), storyInformation.getStoryName()));
                            break;
                        }
                    }
                } else {
                    // No local row: the node is fetched with its random ID appended and then
                    // parsed, and the parsed object is what gets inserted.
                    RequestManager requestManager = RequestManager.getInstance(context);
                    requestManager.requestAsyn(storyInformation.getStoryUrl()
                            + "/" + storyInformation.getStoryRandomID(), 0, null,
                            new RequestManager.ReqCallBack<String>() {

                                @Override
                                public void onReqSuccess(String result) {
                                    LogUtil.e(result);
                                    StoryInformation storyInformation2 = new ParseJson(context)
                                            .analyticalData(storyInformation, result);
                                    if (storyInformation2 == null) {
                                        //没有东西
                                        CustomToast.showToast(context, context.getString(R.string.parse_error));
                                    } else {
                                        // The FAVORITE reason goes on the parsed object, while
                                        // favorite state, time and STATE_ADD are set on the
                                        // search-built story; the insert below writes the parsed
                                        // object.
                                        storyInformation2.setStoryAddedReason("FAVORITE");
                                        storyInformation.setStoryFavoriteState("TRUE");
                                        storyInformation.setStoryFavoriteTime(time);
                                        storyInformation.setStoryState(DownLoadManager.STATE_ADD);
                                        LogUtil.e("插入数据库");
                                        LogUtil.e("计划url:" + storyInformation.getStoryUrl());
                                        LogUtil.e("计划record:" + storyInformation.getStoryRecordingUrl());
                                        LogUtil.e("计划 local record:" + storyInformation.getStoryLocalRecording());
                                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation2);
                                        MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                                        CustomToast.showToast(context, String.format(context.getString(R.string.favorite_toast), storyInformation.getStoryName()));
                                    }
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                    CustomToast.showToast(context, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                                }
                            });


                }


                break;
            case R.id.fragment_search_list_plan:// 计划 弹出时间框
                // 存数据库
                parseStoryUrlPlan(storyInformation);

                // parseStoryUrlPlan only starts an asynchronous request, so these logs run before
                // any database write or picker.
                LogUtil.e(storyInformation.getStoryName());
                LogUtil.e(storyInformation.getStoryUrl());

                break;


            case R.id.fragment_search_list_play:// 播放
                listen();
                break;
            case R.id.fragment_search_list_downlaod:// 下载按钮
                LogUtil.e(storyInformation.getStoryUrl());
                LogUtil.e(storyInformation.getStoryName());
                LogUtil.e("nid---------------------" + storyInformation.getStoryUrl());
                LogUtil.e("nid---------------------" + storyInformation.getStoryPictureUrl());
                // A non-empty product ID means the story must be bought. The stored role is
                // compared with the VIP role from ServicesConfig. A match buys directly through
                // members_pay, and any other role gets a confirmation dialog that leads to
                // PaymentActivity.
                if (storyInformation.getStoryProductID() != null && !storyInformation.getStoryProductID().equals("")) {
                    //有产品
                    String roles = SharedPreferenceUtils.getSPInformation(context, "uesrIsLogin"
                            , "roles", "-1");
                    LogUtil.e("roles:" + roles);
                    String vip = new ServicesConfig().changeServicesUrl(context, ServicesConfig.VIP_ROLE);
                    LogUtil.e("vip:" + vip);
                    if (vip.equals(roles)){
                        CustomToast.showToast(context,"会员支付成功");
                        PaymentBuyProduct paymentBuyProduct = new PaymentBuyProduct(context);
                        paymentBuyProduct.buy(storyInformation.getStoryNid() + "", "members_pay", storyInformation.getStoryProductID(),
                                storyInformation.getStoryRandomID(), storyInformation.getStoryUrl());
                    } else {
                        new MyAlertDialog(context, context.getString(R.string.my_alert_dialog_prompt),
                                "确定要购买吗？").setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // PaymentActivity receives the product and story IDs, both
                                        // random IDs and the story URL under "buy". They are read
                                        // from the shared story when the user confirms.
                                        Intent intent = new Intent(context, PaymentActivity.class);
                                        intent.putExtra("product_id", storyInformation.getStoryProductID());
                                        intent.putExtra("product_random_id", storyInformation.getStoryProductRandomID());
                                        intent.putExtra("random_id", storyInformation.getStoryRandomID());
                                        intent.putExtra("story_id", "" + storyInformation.getStoryNid());
                                        intent.putExtra("buy", storyInformation.getStoryUrl());
                                        dialog.dismiss();
                                        context.startActivity(intent);
                                    }
                                }, context.getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                } else {
                    // Free story: the favorite state and time are saved to any row with this
                    // story_url, and with no row the update changes nothing. The download then
                    // starts from the node URL built from the nid.
                    long time2 = System.currentTimeMillis();
                    storyInformation.setStoryFavoriteState("TRUE");
                    storyInformation.setStoryFavoriteTime(time2);
                    // download storyInformation
                    ContentValues values = new ContentValues();
                    values.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                    values.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                    dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?",
                            new String[]{storyInformation.getStoryUrl() + ""});
                    // For nid 42 this is MyConstant.COMPANY_SERVER followed by ss/node_data/42;
                    // the random ID goes to downloadStory separately.
                    String postUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getStoryNid();
                    CallService2DownLoad downLoad = new CallService2DownLoad(context);
                    downLoad.downloadStory(postUrl, storyInformation.getStoryName(), storyInformation.getStoryRandomID(), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the date-time picker for the shared story without the request and database step that
     * parseStoryUrlPlan performs first.
     */
    private void date() {
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null

                , storyInformation);
        dateTimePicKDialog.dateTimePicKDialog();
    }
}
