/*
 * Turns navigations in the app's MyWebView pages into native story, purchase and match actions.
 * shouldOverrideUrlLoading URL-decodes each link and applies an access check. It then runs the
 * action for the first bracketed marker found, testing markers in a fixed order, and loads the
 * link in the view only when no marker is present. Most actions fetch node data through
 * RequestManager, parse it with ParseJson, and write rows through the shared dbManager before
 * opening an activity or sending a broadcast. Load errors fall back to the bundled asset
 * index.html, and a 403 also logs the user out. The nested handler starts the download service
 * once a queued story's details are stored.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenromex.story.mobile.android.JS.LogOutJs;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.RecordActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.activity.StoryListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableMatch;
import com.fenromex.story.mobile.android.entity.MatchEntity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CheckServiceIsRun;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.PaymentBuyProduct;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.UrlParse;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.fenromex.story.mobile.android.widget.MyWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state shared across the WebView callbacks: mid for the add_story action, TestUrl for the
 * HTTP error log, optional title and text views, and a DBManager opened once in the constructor
 * that most database steps below reuse.
 */
public class MyWebViewClient extends WebViewClient {
    JSONObject jsonObject;
    private MyApplication app;
    private Context context;
    private DBManager dbManager = null;
    private String state = null;
    private TextView textTitle;
    private TextView text;
    private MyProgressDialog myProgressDialog;
    private StringBuffer sb = new StringBuffer();
    /**
     * Match id used by the [add_story] action. 0 means setJoinMatch was never called with a real
     * id, and that branch then refuses with a toast instead of posting.
     */
    private int mid = 0;

    MyBizHandler myBizHandler;

    /**
     * textTitle and text may be null; each is stored only when given, and error(WebView) checks
     * both before touching them. MyBizHandler is built here with the no-argument Handler
     * constructor, so it binds to the Looper of the thread that constructs this client, and its
     * message handling runs on that thread.
     */
    public MyWebViewClient(MyApplication app, Context context, TextView textTitle, TextView text) {
        this.app = app;
        this.context = context;
        if (textTitle != null) {
            this.textTitle = textTitle;
        }
        if (text != null) {
            this.text = text;
        }
        // One DBManager per client, opened on the database that DBHelper.getDBName names. The
        // download, share, edit, save and test-listen paths all use this instance; join_match and
        // watch_match open their own.
        dbManager = new DBManager(context, DBHelper.getDBName(context));
        myBizHandler = new MyBizHandler(context);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the request, so a page with a certificate error is not
        // shown; this override adds only the log line.
        super.onReceivedSslError(view, handler, error);

        LogUtil.e(error.toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // TestUrl holds the raw URL of the last navigation that passed through
        // shouldOverrideUrlLoading, which need not be the request that failed; it stays null until
        // the first such navigation.
        LogUtil.e("onReceivedHttpError: " + TestUrl);
        // A failed image, script or other part of the page leaves the page as it is.
        if (!request.isForMainFrame()) {
            return;
        }
        // getStatusCode is read only on API 21 and above. On older devices the logout check is
        // skipped, but the fallback page below is still loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.e("WebResourceResponse: " + errorResponse.getStatusCode());
            // On status 403 LogOutJs clears the stored login and the login screen opens with
            // is_gst set to 2. FLAG_ACTIVITY_NEW_TASK is needed because context need not be an
            // Activity, and starting an activity from a non-Activity context requires a new task.
            if (403 == errorResponse.getStatusCode()) {
                LogUtil.e("去登录界面");
                new LogOutJs(context).clear2Logout();
                //注销掉user
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("is_gst", 2);
                context.startActivity(intent);
            }
        }
        // Every main-frame HTTP error, including the 403 case, replaces the page with the bundled
        // asset index.html, so the server's error body is never shown.
        view.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Sets the match that a later [add_story] click joins. The value is read only when that click
     * arrives, so this must be called first; leaving it at 0 makes the join fail with a toast.
     */
    public void setJoinMatch(int match) {
        mid = match;
    }

    /**
     * Shows a network error alert with a single dismiss button, then hides the WebView and the
     * title view and shows the text view in their place.
     */
    private void error(WebView view) {
        MyAlertDialog myAlertDialog = new MyAlertDialog(context,
                context.getString(R.string.my_alert_dialog_prompt),
                "网络连接异常,请检查您的网络");
        myAlertDialog.setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        view.setVisibility(View.GONE);
        if (textTitle != null) {
            textTitle.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.VISIBLE);
        }
    }

    private void error() {
        MyAlertDialog myAlertDialog = new MyAlertDialog(context,
                context.getString(R.string.my_alert_dialog_prompt),
                "网络连接异常,正在浏览本地缓存");
        myAlertDialog.setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Logs only whether the cookie store holds a cookie for the finished URL, never the cookie
        // itself; nothing else happens when a page completes.
        CookieManager cookieManager = CookieManager.getInstance();
        String CookieStr = cookieManager.getCookie(url);
        LogUtil.e("cookie present:" + (CookieStr != null));
    }

    /**
     * Any error reported through this older callback swaps in the bundled asset index.html, the
     * same fallback used for main-frame HTTP errors.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.e("failingUrl:" + failingUrl);
        LogUtil.e("errorCode:" + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
        LogUtil.e("errorCode:" + errorCode);
        view.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Logs every sub-resource URL together with the page URL currently shown; loading itself
        // is not affected.
        LogUtil.e("onLoadResource:" + url + ":" + view.getUrl());
    }

    /**
     * Always returns true, so the WebView never follows a link on its own. Marked URLs become
     * native actions and plain URLs are loaded explicitly by view.loadUrl at the end. A denied
     * access check or any exception leaves the page unchanged.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.e("webview:" + view.toString());
        LogUtil.e("url:" + url);

        // The cast requires that this client is attached only to MyWebView instances; any other
        // WebView type throws ClassCastException here, before anything is handled.
        final MyWebView myWebView = (MyWebView) view;
        // The refresh marker is matched on the raw URL and is handled before the access check, so
        // it is never counted against it.
        if (url.contains("/fenromex/story/refresh")) { // refresh marker: go back, or reload the marked page
            LogUtil.e("标致" + myWebView.getMarkStr());
            LogUtil.e("can go back:" + view.canGoBack());
            // Without a network the refresh click is dropped entirely, because the method still
            // returns true and nothing is loaded.
            if (NetRequestTool.isNetworkAvailable(context)) {
                // goBackOrForward(-1) steps back exactly one history entry. At the first entry
                // there is nothing to go back to, so the page that MyWebView holds as its mark
                // string is loaded instead.
                if (view.canGoBack()) {
                    view.goBackOrForward(-1);
                } else {
                    view.loadUrl(myWebView.getMarkStr());
                    LogUtil.e("不能后退了,该加载主界面了");
                }
            }
        } else {
            AccessControl accessControl = AccessControl.getInstance(context);
            // A non-refresh navigation goes ahead only when checkAccessCount for the WEBVIEW type
            // returns canGoNet. It is recorded through changeAccessCount before any parsing, so a
            // click that later throws has still been counted.
            if (accessControl.checkAccessCount(context, AccessControl.WEBVIEW_ACCESSTYPE).equals(AccessControl.canGoNet)) {
                accessControl.changeAccessCount(context, AccessControl.WEBVIEW_ACCESSTYPE);
                try {
                    // TestUrl keeps the raw, still-encoded URL for the error log. Markers are
                    // matched on the decoded copy, so percent-encoded brackets such as %5B and %5D
                    // still count as markers.
                    TestUrl = url;
                    final String parseUrl = URLDecoder.decode(url, "utf-8");
                    LogUtil.e(parseUrl);
                    // These three review markers are separate ifs, outside the chain below. Each
                    // one present starts its own background check with its own code (RVSE, RVGR or
                    // RVGT). A URL can also carry one of the chain's markers, and that action then
                    // runs as well.
                    if (parseUrl.contains("[mreivsentence]")) {
                        new Thread(() -> new CallService2DownLoad(context, dbManager).parseStoryUrlCheck(parseUrl, "RVSE")).start();
                    }
                    if (parseUrl.contains("[mrevguide]")) {
                        new Thread(() -> new CallService2DownLoad(context, dbManager).parseStoryUrlCheck(parseUrl, "RVGR")).start();
                    }
                    if (parseUrl.contains("[mrevgtext]")) {
                        new Thread(() -> new CallService2DownLoad(context, dbManager).parseStoryUrlCheck(parseUrl, "RVGT")).start();
                    }
                    // From here exactly one action runs: the first marker in this test order wins.
                    // The download, try and favorite actions run on new threads; all the others
                    // run on the calling thread. [buyvip], [buyrefill], [unpublish] and
                    // [savestories] do not contain [buy], [publish] or [save], because the opening
                    // bracket must come directly before the word, so each reaches its own branch.
                    if (parseUrl.contains("[download]")) {
                        new Thread(() -> new CallService2DownLoad(context, dbManager).parseStoryUrlDownload(parseUrl)).start();
                    } else if (parseUrl.contains("[try]")) {
                        LogUtil.e("试听开始");
                        new Thread(() -> tryListen(parseUrl)).start();
                    } else if (parseUrl.contains("[favorite]")) {
                        new Thread(() -> {
                            StoryInformation storyInformation = new StoryInformation();
                            new UrlParse().parseStoryUrlFavorite(dbManager, parseUrl, storyInformation, context);
                        }).start();
                    } else if (parseUrl.contains("[share]")) {
                        // Runs on this thread. parseStoryUrlShare either opens ShareActivity
                        // straight from an existing row or first fetches the story when no local
                        // row exists.
                        StoryInformation storyInformation = new StoryInformation();
                        parseStoryUrlShare(parseUrl, storyInformation);
                    } else if (parseUrl.contains("[plan]")) {
                        String finparseUrl = parseUrl;
                        StoryInformation storyInformation = new StoryInformation();
                        new UrlParse().parseStoryUrlPlan(dbManager, finparseUrl, storyInformation, context);
                        LogUtil.e(storyInformation.getStoryName());
                        LogUtil.e(storyInformation.getStoryUrl());
                    } else if (parseUrl.contains("[record]")) {
                        // [record] and [save] share one import path, and the second argument only
                        // picks the ending: 1 opens RecordActivity with the stored story, while 0
                        // shows a toast.
                        getStoryFromNet2MyStory(parseUrl, 1);
                    } else if (parseUrl.contains("[save]")) {
                        getStoryFromNet2MyStory(parseUrl, 0);
                    } else if (parseUrl.contains("[edit]")) {
                        // editStory copies the server story into the user's own-story table, then
                        // downloads its data file before opening the story list.
                        editStory(parseUrl);
                    } else if (parseUrl.contains("[publish]")) {
                        LogUtil.e("发布");
                        // As in the other node_data calls, arg[1] and arg[2] from parseBuyId form
                        // the ss/node_data/<arg1>/<arg2> path; the same pair identifies the node
                        // for [unpublish], [edit], [save] and [record].
                        String[] arg = new UrlParse().parseBuyId(parseUrl);

                        String storyUrl = "";
                        if (parseUrl.contains("]")) {
                            int nameStart = parseUrl.indexOf("]") + 1;
                            storyUrl = parseUrl.substring(nameStart, parseUrl.length());
                        }

                        // Sends workbench_moderation_state_new set to needs_review for this node.
                        // On success the page reloads so it shows the new state; a failure is only
                        // logged and the page stays as it was.
                        RequestManager requestManager = RequestManager.getInstance(context);
                        HashMap<String, String> entityHashMap = new HashMap<>();
                        entityHashMap.put("workbench_moderation_state_new", "needs_review");
                        requestManager.requestAsyn("ss/node_data/" + arg[1] + "/" + arg[2],
                                4, entityHashMap, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        myWebView.reload();
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                    }
                                });

                    } else if (parseUrl.contains("[unpublish]")) {
                        LogUtil.e("下架");
                        String[] arg = new UrlParse().parseBuyId(parseUrl);

                        String storyUrl = "";
                        if (parseUrl.contains("]")) {
                            int nameStart = parseUrl.indexOf("]") + 1;
                            storyUrl = parseUrl.substring(nameStart, parseUrl.length());
                        }

                        RequestManager requestManager = RequestManager.getInstance(context);
                        HashMap<String, String> entityHashMap = new HashMap<>();
                        // Same request shape as [publish], but the map carries status 0 instead;
                        // success likewise reloads the page, and failure is only logged.
                        entityHashMap.put("status", "0");
                        LogUtil.e("hashmap.size" + entityHashMap.size());
                        requestManager.requestAsyn("ss/node_data/" + arg[1] + "/" + arg[2],
                                4, entityHashMap, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        myWebView.reload();
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                    }
                                });

                    } else if (parseUrl.contains("[savestories]")) {
                        new ImWebViewUrlParse(context).saveStoies(parseUrl, true, false, false);
                    } else if (parseUrl.contains("[getstories]")) {
                        new ImWebViewUrlParse(context).downloadStoies(parseUrl);
                    } else if (parseUrl.contains("[buy]")) {
                        // roles falls back to -1 when the uesrIsLogin preferences hold none. The
                        // VIP test below is vip.contains(roles), a substring test on the
                        // configured role value, not an equality test.
                        String roles = SharedPreferenceUtils.getSPInformation(context,
                                "uesrIsLogin", "roles", "-1");
                        LogUtil.e("roles:" + roles);
                        String vip = new ServicesConfig().changeServicesUrl(context, ServicesConfig.VIP_ROLE);
                        LogUtil.e("vip:" + vip);
                        String daUrl = parseUrl;
                        String[] arg = new UrlParse().parseBuyId(daUrl);
                        // Three outcomes. An empty arg[5] marks a product sold on its own, so a
                        // confirm dialog opens PaymentActivity with no-vip 0. Otherwise a VIP role
                        // pays at once through PaymentBuyProduct with members_pay. Any other user
                        // confirms and goes to PaymentActivity with no-vip 1. A null arg[5] skips
                        // the first case.
                        if (arg[5] != null && arg[5].equals("")) {
                            new MyAlertDialog(context,
                                    context.getString(R.string.my_alert_dialog_prompt),
                                    "这个产品需要单独购买，继续支付?")
                                    .setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    // daUrl is parsed again inside the click handler.
                                                    // sqlStoryUrl is everything before the first '[':
                                                    // for x/y[buy]z it is x/y, and that is what
                                                    // PaymentActivity receives as its buy extra.
                                                    String[] arg = new UrlParse().parseBuyId(daUrl);
                                                    String sqlStoryUrl = daUrl.substring(0, daUrl.indexOf("["));

                                                    Intent intent = new Intent(context, PaymentActivity.class);
                                                    intent.putExtra("product_id", arg[3]);
                                                    intent.putExtra("product_random_id", arg[4]);
                                                    intent.putExtra("random_id", arg[2]);
                                                    intent.putExtra("story_id", arg[1]);
                                                    intent.putExtra("buy", sqlStoryUrl);
                                                    intent.putExtra("no-vip", 0);
                                                    dialogInterface.dismiss();
                                                    context.startActivity(intent);
                                                }
                                            }, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                        } else if (vip.contains(roles)) {
                            CustomToast.showToast(context, "会员支付成功");
                            // Same cut as in the dialogs: the part of the URL before the first '['
                            // identifies the story handed to PaymentBuyProduct along with story
                            // id, product id and random id.
                            String sqlStoryUrl = daUrl.substring(0, daUrl.indexOf("["));
                            new PaymentBuyProduct(context).buy(arg[1], "members_pay", arg[3], arg[2], sqlStoryUrl);
                        } else {
                            new MyAlertDialog(context,
                                    context.getString(R.string.my_alert_dialog_prompt),
                                    "确定要购买吗？")
                                    .setAlertDialog(context.getString(R.string.my_alert_dialog_sure),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    String[] arg = new UrlParse().parseBuyId(daUrl);
                                                    String sqlStoryUrl = daUrl.substring(0, daUrl.indexOf("["));

                                                    Intent intent = new Intent(context, PaymentActivity.class);
                                                    intent.putExtra("product_id", arg[3]);
                                                    intent.putExtra("product_random_id", arg[4]);
                                                    intent.putExtra("random_id", arg[2]);
                                                    intent.putExtra("story_id", arg[1]);
                                                    intent.putExtra("buy", sqlStoryUrl);
                                                    intent.putExtra("no-vip", 1);
                                                    dialogInterface.dismiss();
                                                    context.startActivity(intent);
                                                }
                                            }, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                        }

                    } else if (parseUrl.contains("[purchased]")) {
                        String testUrl = parseUrl;
                        // Splits the URL around two markers: for a[purchased]B[link]c, doUrl is a,
                        // productName is B and downloadUrl is c. A URL without [link] makes
                        // substring throw, and the outer catch swallows that, so nothing
                        // downloads.
                        String doUrl = testUrl.substring(0, testUrl.indexOf("[purchased]"));
                        String productName = testUrl.substring(testUrl.indexOf("[purchased]") + "[purchased]".length(), testUrl.indexOf("[link]"));
                        String downloadUrl = testUrl.substring(testUrl.indexOf("[link]") + "[link]".length(), testUrl.length());
                        LogUtil.e(doUrl);
                        LogUtil.e(productName);
                        LogUtil.e(downloadUrl);
                        if (doUrl != null && productName != null && downloadUrl != null) {
                            // parseBuyIdForProduct supplies the two ids passed with the link to
                            // CallService2DownLoad. Unlike the [download] branch, this call is
                            // made on the calling thread.
                            String[] arg = new UrlParse().parseBuyIdForProduct(testUrl);
                            LogUtil.e("准备下载");
                            new CallService2DownLoad(context).parseStoryUrlDownloadForRandom(arg[1], arg[2], downloadUrl, doUrl);

                        }

                    } else if (parseUrl.contains("[buyvip]")) {
                        String daUrl = parseUrl;
                        String[] arg = new UrlParse().parseBuyId(daUrl);

                        // Here arg[1] and arg[2] go out as product id and product random id.
                        // story_id and random_id are both -1 and buy is empty, which sets this
                        // request apart from a story purchase in PaymentActivity's extras;
                        // [buyrefill] uses -2 instead.
                        Intent intent = new Intent(context, PaymentActivity.class);
                        intent.putExtra("product_id", arg[1]);
                        intent.putExtra("product_random_id", arg[2]);
                        intent.putExtra("random_id", "-1");
                        intent.putExtra("story_id", "-1");
                        intent.putExtra("buy", "");
                        context.startActivity(intent);

                    } else if (parseUrl.contains("[buyrefill]")) {
                        LogUtil.e("buy refill");
                        String daUrl = parseUrl;
                        String[] arg = new UrlParse().parseBuyId(daUrl);
                        Intent intent = new Intent(context, PaymentActivity.class);
                        intent.putExtra("product_id", arg[1]);
                        intent.putExtra("product_random_id", arg[2]);
                        // -2 in random_id and story_id sets the refill request apart from
                        // [buyvip], which sends -1 in the same extras.
                        intent.putExtra("random_id", "-2");
                        intent.putExtra("story_id", "-2");
                        intent.putExtra("buy", "");
                        context.startActivity(intent);
                    } else if (parseUrl.contains("[add_story]")) {
                        LogUtil.e("mid:" + mid);
                        // Without an earlier setJoinMatch call mid is 0, and the join is refused
                        // with a toast before any request is made.
                        if (mid == 0) {
                            CustomToast.showToast(context, "加入失败，请联系管理员");
                            return true;
                        }

                        String daUrl = parseUrl;
                        String[] arg = new UrlParse().parseBuyId(daUrl);
                        RequestManager requestManager = RequestManager.getInstance(context);
                        HashMap<String, String> entity = new HashMap<>();
                        entity.put("mid", mid + "");
                        entity.put("nid", arg[1]);

                        // Posts mid together with the story's nid, taken from arg[1], to
                        // ss/join_match/; the code field of the reply decides what happens next.
                        requestManager.requestAsyn("ss/join_match/", 3, entity,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        try {
                                            JSONObject jsonResult = new JSONObject(result);
                                            String msg = jsonResult.getString("code");
                                            // Codes 10000 and 10001 both set MATCH_JOIN to 1 on
                                            // the match row whose NID equals mid, and both
                                            // broadcast the match list refresh; they differ only
                                            // in the toast shown. Any other code changes nothing.
                                            // A reply without code makes getString throw into the
                                            // catch below.
                                            if ("10000".equals(msg)) {
                                                CustomToast.showToast(context, "加入成功");

                                                ContentValues values = new ContentValues();
                                                values.put(TableMatch.MATCH_JOIN, "1");
                                                LogUtil.e("nid:" + mid);
                                                dbManager.update(TableMatch.TABLENAME, values, TableMatch.NID + " = ?",
                                                        new String[]{mid + ""});

                                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                                            } else if ("10001".equals(msg)) {
                                                ContentValues values = new ContentValues();
                                                values.put(TableMatch.MATCH_JOIN, "1");
                                                dbManager.update(TableMatch.TABLENAME, values, TableMatch.NID + " = ?",
                                                        new String[]{mid + ""});

                                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                                                CustomToast.showToast(context, "您已经参加了该比赛，如果需要更换作品，请先离开比赛");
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
                    } else if (parseUrl.contains("[join_match]")) {
                        String daUrl = parseUrl;
                        final String[] arg = new UrlParse().parseBuyId(daUrl);
                        RequestManager requestManager = RequestManager.getInstance(context);
                        // Fetches the match node, builds a MatchEntity from its fields, stores or
                        // updates it by NID, tells the match list to refresh, then opens the
                        // mywork-match page with the match id passed as mid.
                        requestManager.requestAsyn("ss/node_data/" + arg[1] + "/" + arg[2], 5, null, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                LogUtil.e(result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    MatchEntity matchEntity = new MatchEntity();
                                    // A non-numeric arg[1] or uid throws NumberFormatException,
                                    // which this catch does not handle because it only covers
                                    // JSONException.
                                    matchEntity.setNid(Integer.parseInt(arg[1]));
                                    matchEntity.setRid(arg[2]);
                                    matchEntity.setName(jsonObject.getString("title"));

                                    ParseJson parseJson = new ParseJson(context);

                                    matchEntity.setHost(parseJson.anaylyJArray(jsonObject, "field_host", "value"));


                                    matchEntity.setIntro(parseJson.anaylyJArray(jsonObject, "field_storiesintro", "value"));


                                    matchEntity.setDetail(parseJson.anaylyJArray(jsonObject, "body", "value"));


                                    String picUrl = parseJson.anaylyJArray(jsonObject, "field_storiespic", "uri");


                                    // The converted picture uri is prefixed with COMPANY_SERVER to
                                    // give the full picture URL stored on the match.
                                    String picnewUrl = new ServicesConfig().changeServicesUrl(context, picUrl);
                                    picnewUrl = MyConstant.COMPANY_SERVER + picnewUrl;
                                    LogUtil.e("pic:" + picnewUrl);
                                    matchEntity.setMatchPic(picnewUrl);

                                    matchEntity.setType("网络");

                                    matchEntity.setUid(Integer.parseInt(jsonObject.getString("uid")));
                                    matchEntity.setCode(parseJson.anaylyJArray(jsonObject, "field_match_code", "value"));

                                    matchEntity.setStoryTag(parseJson.anaylyJArray(jsonObject,"field_storytag","name","tid"));
                                    matchEntity.setStoryType(parseJson.anaylyJArray(jsonObject,"field_storytype","name","tid"));

                                    DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                                    List<Object> lists = dbManager.query(TableMatch.TABLENAME, null, TableMatch.NID + " = ?", new String[]{matchEntity.getNid() + ""}, null, null, null);
                                    LogUtil.e("size:" + lists.size());
                                    LogUtil.e("match entity:" + matchEntity.toString());
                                    // Stores the match by NID: with no row, the whole entity is
                                    // inserted. An existing row gets only the listed columns, so
                                    // its MATCH_JOIN flag and any other unlisted column keep their
                                    // current values.
                                    if (lists.size() == 0) {
                                        dbManager.insertStoryInformation(TableMatch.TABLENAME, matchEntity);
                                        LogUtil.e("添加成功");
                                    } else  {
                                        ContentValues values = new ContentValues();
                                        values.put(TableMatch.MATCH_NAME, matchEntity.getName());
                                        values.put(TableMatch.MATCH_STORYTYPE,matchEntity.getStoryType());
                                        values.put(TableMatch.MATCH_STORYTAG,matchEntity.getStoryTag());
                                        values.put(TableMatch.MATCH_HOST, matchEntity.getHost());
                                        values.put(TableMatch.MATCH_DETAIL, matchEntity.getDetail());
                                        values.put(TableMatch.MATCH_PIC, matchEntity.getMatchPic());
                                        values.put(TableMatch.MATCH_INTRO, matchEntity.getIntro());
                                        values.put(TableMatch.MATCH_CODE, matchEntity.getCode());
                                        values.put(TableMatch.UID, matchEntity.getUid());
                                        dbManager.update(TableMatch.TABLENAME, values, TableMatch.NID + " = ?", new String[]{matchEntity.getNid() + ""});
                                        LogUtil.e("更新成功");
                                    }
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                                    Intent intent = new Intent(context, WebViewForAllActivity.class);
                                    // The match id travels to the new page as the int extra mid,
                                    // next to the page URL and its title.
                                    intent.putExtra("url", MyConstant.COMPANY_SERVER + "mywork-match");
                                    intent.putExtra("title", context.getString(R.string.add_story_to_match));
                                    LogUtil.e("mid："+matchEntity.getNid());
                                    intent.putExtra("mid", matchEntity.getNid());
                                    context.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                LogUtil.e(errorMsg);
                            }
                        });
                    } else if (parseUrl.contains("[watch_match]")) {
                        String daUrl = parseUrl;
                        final String[] arg = new UrlParse().parseBuyId(daUrl);
                        RequestManager requestManager = RequestManager.getInstance(context);
                        // Same fetch and store steps as [join_match], except that the entity gets
                        // join 0 and no page opens; a toast confirms instead.
                        requestManager.requestAsyn("ss/node_data/" + arg[1] + "/" + arg[2], 5, null, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                LogUtil.e(result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    MatchEntity matchEntity = new MatchEntity();
                                    matchEntity.setNid(Integer.parseInt(arg[1]));
                                    matchEntity.setRid(arg[2]);
                                    matchEntity.setName(jsonObject.getString("title"));

                                    ParseJson parseJson = new ParseJson(context);

                                    matchEntity.setHost(parseJson.anaylyJArray(jsonObject, "field_host", "value"));


                                    matchEntity.setIntro(parseJson.anaylyJArray(jsonObject, "field_storiesintro", "value"));


                                    matchEntity.setDetail(parseJson.anaylyJArray(jsonObject, "body", "value"));


                                    String picUrl = parseJson.anaylyJArray(jsonObject, "field_storiespic", "uri");


                                    String picnewUrl = new ServicesConfig().changeServicesUrl(context, picUrl);
                                    picnewUrl = MyConstant.COMPANY_SERVER + picnewUrl;
                                    LogUtil.e("pic:" + picnewUrl);
                                    matchEntity.setMatchPic(picnewUrl);

                                    matchEntity.setType("网络");

                                    matchEntity.setUid(Integer.parseInt(jsonObject.getString("uid")));
                                    matchEntity.setCode(parseJson.anaylyJArray(jsonObject, "field_match_code", "value"));

                                    matchEntity.setStoryTag(parseJson.anaylyJArray(jsonObject,"field_storytag","name","tid"));
                                    matchEntity.setStoryType(parseJson.anaylyJArray(jsonObject,"field_storytype","name","tid"));
                                    // The join value of 0 reaches the database only on insert. The
                                    // update branch leaves MATCH_JOIN untouched, so watching a
                                    // match that is already joined keeps it joined.
                                    matchEntity.setJoin("0");
                                    DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                                    List<Object> lists = dbManager.query(TableMatch.TABLENAME, null, TableMatch.NID + " = ?", new String[]{matchEntity.getNid() + ""}, null, null, null);
                                    LogUtil.e("size:" + lists.size());
                                    LogUtil.e("match entity:" + matchEntity.toString());
                                    if (lists.size() == 0) {
                                        dbManager.insertStoryInformation(TableMatch.TABLENAME, matchEntity);
                                        LogUtil.e("添加成功");
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put(TableMatch.MATCH_NAME, matchEntity.getName());
                                        values.put(TableMatch.MATCH_STORYTYPE,matchEntity.getStoryType());
                                        values.put(TableMatch.MATCH_STORYTAG,matchEntity.getStoryTag());
                                        values.put(TableMatch.MATCH_HOST, matchEntity.getHost());
                                        values.put(TableMatch.MATCH_DETAIL, matchEntity.getDetail());
                                        values.put(TableMatch.MATCH_PIC, matchEntity.getMatchPic());
                                        values.put(TableMatch.MATCH_INTRO, matchEntity.getIntro());
                                        values.put(TableMatch.MATCH_CODE, matchEntity.getCode());
                                        values.put(TableMatch.UID, matchEntity.getUid());
                                        dbManager.update(TableMatch.TABLENAME, values, TableMatch.NID + " = ?", new String[]{matchEntity.getNid() + ""});
                                        LogUtil.e("更新成功");
                                    }
                                    CustomToast.showToast(context, "关注成功");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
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
                    // Every marker handled above must also appear in this list; a marker missing
                    // here would run its action and then also navigate the view to the raw marked
                    // URL. A link with none of these markers is loaded using the original encoded
                    // url, not parseUrl.
                    if (!parseUrl.contains("[buyvip]") && !parseUrl.contains("[buyrefill]") && !parseUrl.contains("[watch_match]")
                            && !parseUrl.contains("[add_story]") && !parseUrl.contains("[join_match]")
                            && !parseUrl.contains("[try]") && !parseUrl.contains("[download]")
                            && !parseUrl.contains("[favorite]") && !parseUrl.contains("[buy]")
                            && !parseUrl.contains("[purchased]") && !parseUrl.contains("[save]")
                            && !parseUrl.contains("[record]")&&!parseUrl.contains("[share]")&&!parseUrl.contains("[plan]")
                            &&!parseUrl.contains("[savestories]")&&!parseUrl.contains("[getstories]")
                            &&!parseUrl.contains("[mreivsentence]")&&!parseUrl.contains("[mrevguide]")&&!parseUrl.contains("[mrevgtext]")
                            &&!parseUrl.contains("[edit]")&&!parseUrl.contains("[publish]")&&!parseUrl.contains("[unpublish]")) {
                        view.loadUrl(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    private String TestUrl;

    /**
     * Resolves the clicked story's node URL and name from either URL form, and fetches the node
     * with the LISTEN access type. It then records a test-listen row and, if the story refers to a
     * source, checks that the source is on disk. Finally it broadcasts a start-playback request
     * carrying the story.
     */
    private void tryListen(String parseUrl) {
        StoryInformation storyInformation = new StoryInformation();
        String nameT = "";
        String storyU = "";
        String random = "";
        // /da/ form: ids come from parseBuyId and the name from after the first ']'. The URL is
        // COMPANY_SERVER plus ss/node_data/ plus arg[1], and arg[2] is kept as random to append
        // later.
        if (parseUrl.contains("/da/")) {
            String[] arg = new UrlParse().parseBuyId(parseUrl);

            if (parseUrl.contains("]")) {
                int nameStart = parseUrl.indexOf("]") + 1;
                nameT = parseUrl.substring(nameStart, parseUrl.length());
            }
            storyU = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1];
            random = arg[2];
            LogUtil.e("试听url:" + storyU);
        } else {
            // Other form: the story URL is everything before the last [try] and the name is
            // everything after it, so h/node/5[try]Tale gives storyU h/node/5 and nameT Tale.
            // nodePath runs from the last "node" before that marker up to the marker, which is
            // node/5 here.
            String nodePath = parseUrl.substring(parseUrl.lastIndexOf("node", parseUrl.lastIndexOf("[try]")), parseUrl.lastIndexOf("[try]"));
            String nodeUrl = MyConstant.COMPANY_SERVER + "ss/" + nodePath;
            storyU = parseUrl.substring(0, parseUrl.lastIndexOf("[try]"));
            LogUtil.e(storyU);
            int first = parseUrl.lastIndexOf("[try]") + "[try]".length();
            nameT = parseUrl.substring(first, parseUrl.length());
            LogUtil.e(nameT);
        }
        storyInformation.setStoryUrl(storyU);
        storyInformation.setStoryName(nameT);
        RequestManager requestManager = RequestManager.getInstance(context);
        final StoryInformation finalStoryInformation = storyInformation;
        String postUrl = storyInformation.getStoryUrl();
        // Only the /da/ form sets random, so only it gets /random appended: .../ss/node_data/12
        // with random ab becomes .../ss/node_data/12/ab.
        if (!"".equals(random)) {
            postUrl = postUrl + "/" + random;
        }
        LogUtil.e("try listen" + System.currentTimeMillis());
        requestManager.requestAsyn(postUrl, 0, null,
                AccessControl.ACCESSTYPE_LISTEN, new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e(result);
                        // A null result from analyticalData means the reply could not be parsed.
                        // The user sees parse_error, and nothing is stored or played.
                        StoryInformation storyInformation = new ParseJson(context).analyticalData(result);
                        if (storyInformation == null ){
                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                        } else {
                            storyInformation.setStoryAddedReason("LISTEN");
                            storyInformation.setStoryState(DownLoadManager.STATE_TESTLISTENING);
                            // Name and URL are taken from the clicked link rather than from the
                            // reply, so the stored row and the playback broadcast carry the
                            // clicked link's values.
                            storyInformation.setStoryName(finalStoryInformation.getStoryName());
                            storyInformation.setStoryUrl(finalStoryInformation.getStoryUrl());
                            storyInformation.setStoryState(DownLoadManager.STATE_TESTLISTENING);
                            // The test-listen row is written before the source check below, so it
                            // exists even when playback is then refused.
                            parseStoryUrlTest("", state, storyInformation);// 从网络获取数据，跟数据库里面的数据对比后，给出其状态
                            //试听的对象有可能不是一个包含录音的对象，真正的对象是一个引用url，这里先判断
                            if (storyInformation!=null&&storyInformation.getSourceStoryNid()!=null&&!storyInformation.getSourceStoryNid().equals("")) {
                                List<Object> objects = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                                        new String[]{MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getSourceStoryNid()}, null, null, null);
                                if (objects == null || objects.size() == 0) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                StoryInformation st = (StoryInformation) objects.get(0);
                                if (st.getStoryDownloadState() == null) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                if (!st.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                                    CustomToast.showToast(context, R.string.search_guide_listen);
                                    return;
                                }
                                if (!TextUtils.isEmpty(st.getStoryLocalRecording())) {
                                    if (!new File(st.getStoryLocalRecording()).exists()){
                                        CustomToast.showToast(context, R.string.search_guide_listen);
                                        return;
                                    }
                                }
                            }
                            LogUtil.e("try listen" + System.currentTimeMillis());
                            LogUtil.e("发送广播试听：6");
                            // The broadcast goes out through MyApplication's context, with
                            // ACTION_MUSIC_START_URL as flag and the whole story object as
                            // storyInfo.
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.ACTION_MUSIC_START_URL).putExtra("storyInfo", storyInformation));
                        }
                    }

                    // A failed fetch is ignored: no toast, no stored row and no playback.
                    @Override
                    public void onReqFailed(String errorMsg) {
                    }
                });
    }

    /**
     * Copies a server story into DB_USE_WRITE_STORY_TABLE as the user's own story, fetches its
     * data file, and opens the story list once the file arrives. The stored URL is netUrl, without
     * the random id; the fetched URL is storyUrlForNet, which includes it.
     */
    private void editStory(String parseUrl) {
        LogUtil.e(parseUrl);
        String[] arg = new UrlParse().parseBuyId(parseUrl);

        // The story name is everything after the first ']' of the clicked URL; when the URL has no
        // ']' it stays empty.
        String storyUrl = "";
        if (parseUrl.contains("]")) {
            int nameStart = parseUrl.indexOf("]") + 1;
            storyUrl = parseUrl.substring(nameStart, parseUrl.length());
        }

        final String finalStoryName = storyUrl;
        final String netUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1];
        String storyUrlForNet = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1] + "/" + arg[2];

        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.requestAsyn(storyUrlForNet, 0, null, AccessControl.ACCESSTYPE_DOWNLOAD, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                UserOwnStory userOwnStory = null;
                String tempFile = "";
                try {
                    userOwnStory = new UserOwnStory();
                    ParseJson parseJson = new ParseJson(context);
                    JSONObject jsonObject = new JSONObject(result);
                    String typeStory = jsonObject.getString("type");
                    LogUtil.e(typeStory);
                    String picUrl = "";
                    // The node type picks the server type code and the field names for author,
                    // intro, tag, type and picture. storytext reads field_storytext_*, story reads
                    // field_story*, and storyguide and storysentence set only the code. Any other
                    // type leaves the code unset and carries on.
                    if (typeStory.equals("storytext")) {
                        userOwnStory.setServerType("RETX");
                        userOwnStory.setAuthor(parseJson.anaylyJArray(jsonObject, "field_storytext_author", "value"));
                        userOwnStory.setIntro(parseJson.anaylyJArray(jsonObject, "field_storytext_intro", "value"));
                        userOwnStory.setTag(parseJson.anaylyJArray(jsonObject, "field_storytext_tag", "name", "tid"));
                        userOwnStory.setType(parseJson.anaylyJArray(jsonObject, "field_storytext_type", "name", "tid"));
                        picUrl = parseJson.anaylyJArray(jsonObject, "field_storytext_picture", "uri");
                    } else if (typeStory.equals("storyguide")) {
                        userOwnStory.setServerType("REGT");
                    } else if (typeStory.equals("story")) {
                        // optString returns an empty string, not null, for a missing field. So
                        // only an explicit [] sends a story to the data-file check; any other
                        // value, empty included, makes it MYFR.
                        String isPAU = jsonObject.optString("field_storysentence_r");
                        if (isPAU == null || isPAU.equals("[]")) {
                            // For a story with no sentence references, the extension of its data
                            // file decides the type: tale.ssa gives suffix .ssa and type MYTR. No
                            // data file, or an extension other than the three below, returns
                            // early, so nothing is inserted or downloaded.
                            JSONObject dataFile = jsonObject.optJSONObject("field_storydatafile");
                            if (dataFile == null) {
                                LogUtil.e("dataFile null");
                                return;
                            } else {
                                JSONArray jsonArray = dataFile.optJSONArray("und");
                                JSONObject fileJson = jsonArray.getJSONObject(0);
                                String fileName = fileJson.getString("filename");
                                String suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                                LogUtil.e(suffix);
                                if (suffix.equals(".tta")) {
                                    userOwnStory.setServerType("MYSR");
                                } else if (suffix.equals(".ssa")) {
                                    userOwnStory.setServerType("MYTR");
                                } else if (suffix.equals(".ata")) {
                                    userOwnStory.setServerType("MYFR");
                                } else {
                                    return;
                                }
                            }
                        } else {
                            userOwnStory.setServerType("MYFR");
                        }

                        userOwnStory.setAuthor(parseJson.anaylyJArray(jsonObject, "field_storyauthor", "value"));
                        userOwnStory.setIntro(parseJson.anaylyJArray(jsonObject, "field_storyintro", "value"));
                        userOwnStory.setTag(parseJson.anaylyJArray(jsonObject, "field_storytag", "name", "tid"));
                        userOwnStory.setType(parseJson.anaylyJArray(jsonObject, "field_storytype", "name", "tid"));
                        picUrl = parseJson.anaylyJArray(jsonObject, "field_storypicture", "uri");

                    } else if (typeStory.equals("storysentence")) {
                        userOwnStory.setServerType("MYSE");
                    }
                    // Both times are set to now, whereas the save and record path takes its
                    // creation time from the server's created field.
                    userOwnStory.setCreateTime(System.currentTimeMillis());
                    userOwnStory.setChangeTime(System.currentTimeMillis());
                    userOwnStory.setStoryName(finalStoryName);

                    userOwnStory.setText(parseJson.anaylyJArray(jsonObject, "body", "value"));
                    userOwnStory.setUrl(netUrl);
                    userOwnStory.setRandomID(arg[2]);

                    // StorySourceRandomID receives the node's nid string. The same nid is also
                    // stored as an int when it parses; a parse failure only skips setNid.
                    userOwnStory.setStorySourceRandomID(jsonObject.getString("nid"));

                    try {
                        userOwnStory.setNid(Integer.parseInt(jsonObject.getString("nid")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String fileUrl = parseJson.anaylyJArray(jsonObject, "field_storydatafile", "uri");

                    // FileUtil downloads the picture, and the local path recorded is the download
                    // directory plus the last segment of the picture URL, so two pictures with the
                    // same file name share one path.
                    if (!"".equals(picUrl)) {
                        String picnewUrl = new ServicesConfig().changeServicesUrl(context, picUrl);
                        picnewUrl = MyConstant.COMPANY_SERVER + picnewUrl;
                        LogUtil.e("pic:" + picnewUrl);
                        new FileUtil().downloadfile(context, picnewUrl);
                        String picName = picnewUrl.substring(picnewUrl.lastIndexOf("/") + 1, picnewUrl.length());
                        String downloadUrl = DownloadService.getDownloadPath() + picName;
                        LogUtil.e("pic:" + downloadUrl);
                        userOwnStory.setPicture(downloadUrl);
                    }

                    // With no data file uri, tempFile stays empty and the story gets no file name
                    // or recording path.
                    if ("".equals(fileUrl)) {

                    } else {
                        LogUtil.e(fileUrl);
                        tempFile = new ServicesConfig().changeServicesUrl(context, fileUrl);
                        LogUtil.e(tempFile);
                        LogUtil.e("pic:" + tempFile);
                        // The current millis are appended to the file name, so editing the same
                        // story again writes a new local file: file.ata fetched at 123 becomes
                        // file.ata123.
                        String fileNname = tempFile.substring(tempFile.lastIndexOf("/") + 1, tempFile.length()) + System.currentTimeMillis();
                        String downloadUrl = DownloadService.getDownloadPath() + fileNname;
                        LogUtil.e("pic:" + downloadUrl);
                        userOwnStory.setFileName(fileNname);
                        userOwnStory.setRecording(downloadUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e("异常");
                }
                // userOwnStory is created first inside the try, so even after a JSONException a
                // partly filled row is inserted and its download requested.
                if (userOwnStory != null) {
                    dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, userOwnStory);

                    RequestManager requestManager = RequestManager.getInstance(context);
                    LogUtil.e(userOwnStory.getRecording() + "");
                    CustomToast.showToast(context, "正在下载，请稍等");
                    // The file is written to the recording path just stored in the row. The story
                    // list opens, with title all, only when that download succeeds; on failure the
                    // row stays and the list does not open.
                    requestManager.downLoadFile(tempFile,
                            userOwnStory.getRecording(), new RequestManager.ReqCallBack<File>() {
                                @Override
                                public void onReqSuccess(File result) {
                                    LogUtil.e(result.getAbsolutePath());
                                    context.startActivity(new Intent(context, StoryListActivity.class).putExtra("title", "all"));
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(result);
                                }
                            });
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });

    }

    /**
     * Imports a text or guide story into DB_USE_WRITE_STORY_TABLE. from 0 is the [save] action and
     * shows a toast; from 1 is the [record] action and then opens RecordActivity with the stored
     * story.
     */
    private void getStoryFromNet2MyStory(String parseUrl, final int from) {
        //download the story to use_write_story
        LogUtil.e(parseUrl);
        String[] arg = new UrlParse().parseBuyId(parseUrl);

        String storyUrl = "";
        // The name after the first ']' serves as both story name and file name, so p[save]Tale
        // stores Tale for both.
        if (parseUrl.contains("]")) {
            int nameStart = parseUrl.indexOf("]") + 1;
            storyUrl = parseUrl.substring(nameStart, parseUrl.length());
        }

        final String finalStoryName = storyUrl;
        final String netUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1];
        String storyUrlForNet = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1] + "/" + arg[2];

        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.requestAsyn(storyUrlForNet, 0, null, AccessControl.ACCESSTYPE_DOWNLOAD, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                UserOwnStory userOwnStory = null;
                try {
                    userOwnStory = new UserOwnStory();
                    ParseJson parseJson = new ParseJson(context);
                    JSONObject jsonObject = new JSONObject(result);
                    String typeStory = jsonObject.getString("type");
                    // Only storytext and storyguide get a type code, while the fields read below
                    // are always the storytext ones, whatever the type.
                    if (typeStory.equals("storytext")) {
                        userOwnStory.setServerType("RETX");
                    } else if (typeStory.equals("storyguide")) {
                        userOwnStory.setServerType("REGT");
                    }

                    userOwnStory.setChangeTime(System.currentTimeMillis());

                    userOwnStory.setAuthor(parseJson.anaylyJArray(jsonObject, "field_storytext_author", "value"));
                    userOwnStory.setFileName(finalStoryName);
                    userOwnStory.setStoryName(finalStoryName);
                    userOwnStory.setIntro(parseJson.anaylyJArray(jsonObject, "field_storytext_intro", "value"));
                    userOwnStory.setText(parseJson.anaylyJArray(jsonObject, "body", "value"));
                    // created is multiplied by 1000L to get milliseconds, matching the
                    // currentTimeMillis values used elsewhere: 12 becomes 12000. The long literal
                    // keeps the product out of int range limits.
                    long create = Long.parseLong(jsonObject.getString("created")) * 1000L;
                    userOwnStory.setCreateTime(create);
                    userOwnStory.setUrl(netUrl);
                    userOwnStory.setRandomID(arg[2]);
                    userOwnStory.setStorySourceRandomID(jsonObject.getString("nid"));
                    try {
                        userOwnStory.setNid(Integer.parseInt(jsonObject.getString("nid")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    userOwnStory.setTag(parseJson.anaylyJArray(jsonObject, "field_storytext_tag", "name", "tid"));
                    userOwnStory.setType(parseJson.anaylyJArray(jsonObject, "field_storytext_type", "name", "tid"));
                    if (typeStory.equals("storyguide")) {
                        // The guide's recorder reads its local .gde and publishes over the source story.
                        userOwnStory.setStorySourceID(Integer.parseInt(parseJson.anaylyJArray(jsonObject, "field_storyguide_source_r", "target_id")));
                        userOwnStory.setStorySourceRandomID(parseJson.anaylyJArray(jsonObject, "field_storyguide_source_rid", "value"));
                        String gdeFile = new ServicesConfig().changeServicesUrl(context, parseJson.anaylyJArray(jsonObject, "field_storyguide_file", "uri"));
                        userOwnStory.setRecording(DownloadService.getDownloadPath() + gdeFile.substring(gdeFile.lastIndexOf("/") + 1) + System.currentTimeMillis());
                        RequestManager.getInstance(context).downLoadFile(gdeFile, userOwnStory.getRecording(), new RequestManager.ReqCallBack<File>() {
                            @Override
                            public void onReqSuccess(File result) {
                                LogUtil.e(result.getAbsolutePath());
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                LogUtil.e(errorMsg);
                            }
                        });
                    }

                    String picUrl = parseJson.anaylyJArray(jsonObject, "field_storytext_picture", "uri");
                    if (!"".equals(picUrl)) {
                        String picnewUrl = new ServicesConfig().changeServicesUrl(context, picUrl);
                        picnewUrl = MyConstant.COMPANY_SERVER + picnewUrl;
                        LogUtil.e("pic:" + picnewUrl);
                        new FileUtil().downloadfile(context, picnewUrl);
                        String picName = picnewUrl.substring(picnewUrl.lastIndexOf("/") + 1, picnewUrl.length());
                        String downloadUrl = DownloadService.getDownloadPath() + picName;
                        LogUtil.e("pic:" + downloadUrl);
                        userOwnStory.setPicture(downloadUrl);
                    }

                    // Any earlier RETX or REGT copy stored for this netUrl is deleted first, so
                    // saving or recording the same story twice leaves a single row.
                    dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_url = ? and my_type = ?",
                            new String[]{netUrl, "RETX"});
                    dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_url = ? and my_type = ?",
                            new String[]{netUrl, "REGT"});

                    if (from == 0) {
                        CustomToast.showToast(context, "收藏成功");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object exists from the start of the try, so the insert happens even if
                // parsing stopped partway. For from 1, RecordActivity receives the same object as
                // the myStory extra.
                if (userOwnStory != null) {
                    dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, userOwnStory);
                    if (from == 1) {
                        Intent intent = new Intent(context, RecordActivity.class);
                        intent.putExtra("myStory", userOwnStory);
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Queues a story for download, using the URL and name split from the marker URL: for
     * s[download]Tale, storyUrl is s and storyName is Tale. What happens next depends on any row
     * already stored for that URL.
     */
    private void parseStoryUrlDownload(String url) { // 解析下载的内容

        int nameEnd = url.indexOf("[");
        String storyUrl = url.substring(0, nameEnd);
        int nameStart = url.indexOf("]") + 1;
        String storyName = url.substring(nameStart, url.length());
        long time = System.currentTimeMillis();
        final StoryInformation storyInformation = new StoryInformation();
        storyInformation.setStoryUrl(storyUrl);
        storyInformation.setStoryName(storyName);
        storyInformation.setStoryState(DownLoadManager.STATE_ADD);
        storyInformation.setStoryAddedReason("DOWNLOAD");
        storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
        storyInformation.setStoryDownloadTime(time);
        storyInformation.setStoryFavoriteState("TRUE");
        storyInformation.setStoryFavoriteTime(time);

        List<Object> lists = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                new String[]{storyUrl}, null, null, null);

        // Only a DOWNLOAD_DELETE row or a missing row leads on to startService2Download; waiting,
        // downloaded and downloading rows are not fetched again.
        if (lists.size() != 0) {
            StoryInformation storyInformation1 = (StoryInformation) lists.get(0);
            LogUtil.e(storyInformation1.getStoryDownloadState());
            if ("DOWNLOAD_WAITE".equals(storyInformation1.getStoryDownloadState())) {
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, "当前网络无法连接，文件将在您连接到wifi后自动下载");
                } else {
                    myBizHandler.obtainMessage(1);
                }
            } else if ("DOWNLOAD_DOWNLADED".equals(storyInformation1.getStoryDownloadState())) {
                CustomToast.showToast(context, "《" + storyInformation1.getStoryName() + "》已添加到下载任务");
            } else if ("DOWNLOAD_DOWNLOADING".equals(storyInformation1.getStoryDownloadState())) {
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, "当前网络无法连接，文件将在您连接到wifi后自动下载");
                } else {
                    CustomToast.showToast(context, "《" + storyInformation1.getStoryName() + "》已添加到下载任务");
                }
            } else if ("DOWNLOAD_DELETE".equals(storyInformation1.getStoryDownloadState())) {
                // A deleted story is reset to DOWNLOAD_WAITE by URL before fetching, so its
                // existing row is reused instead of a second one being added.
                ContentValues values = new ContentValues();
                values.put("story_downloaded_state", "DOWNLOAD_WAITE");
                dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                startService2Download(storyInformation);
            }
        } else if (lists.size() == 0) {
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
            CustomToast.showToast(context, "《" + storyInformation.getStoryName() + "》已成功添加");
            startService2Download(storyInformation);
        }
    }

    /**
     * Without a network only a toast is shown, and the row keeps its waiting state. With a network
     * the story URL is fetched and parsed, and its details are written back to the row by
     * story_url. Message 20 then makes the handler start DownloadService and broadcast UPDATE_SQL.
     */
    private void startService2Download(final StoryInformation storyInformation) { // 启动后台服务

        if (!NetRequestTool.isNetworkAvailable(context)) {
            CustomToast.showToast(context, "当前网络无法连接，文件将在您连接到wifi后自动下载");
        } else {
            //按照url到ss获取数据
            //成功后，通知服务下载录音文件
            RequestManager requestManager = RequestManager.getInstance(context);
            LogUtil.e("网路请求");
            LogUtil.e(storyInformation.getStoryUrl());
            requestManager.requestAsyn(storyInformation.getStoryUrl(), 0, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    StoryInformation storyInformation1 = new ParseJson(context).analyticalData(result);
                    if (storyInformation1 == null) {
                        CustomToast.showToast(context, context.getString(R.string.parse_error));
                    } else {
                        storyInformation1.setStoryDownloadState("DOWNLOAD_WAITE");
                        ContentValues values = new ContentValues();
                        values.put("story_downloaded_state", storyInformation1.getStoryDownloadState());// 更改状态
                        values.put("story_length ", storyInformation1.getStoryLenth());// 故事长度
                        values.put("story_tag", storyInformation1.getStoryTage());// 故事标签
                        values.put("story_type", storyInformation1.getStoryType()); // 故事类型
                        values.put("story_introduction", storyInformation1.getStoryIntrodution());// 故事简介
                        values.put("story_recording_url", storyInformation1.getStoryRecordingUrl()); // 故事网络录音url
                        values.put("story_picture_url", storyInformation1.getStoryPictureUrl()); // 故事图片url
                        values.put("story_id", storyInformation1.getStoryId()); // 故事id

                        // Name, URL and SQL id are copied from the caller's object onto the parsed
                        // one, so FileUtil receives the local identity together with the picture
                        // URL.
                        storyInformation1.setStoryName(storyInformation.getStoryName());
                        storyInformation1.setStoryUrl(storyInformation.getStoryUrl());

                        storyInformation1.setStorySQLId(storyInformation.getStorySQLId());

                        LogUtil.e("onReqSuccess: " + storyInformation1.getStoryPictureUrl());
                        // The picture download is skipped when the parsed story has a null or
                        // empty picture URL; the row is still updated.
                        if (storyInformation1.getStoryPictureUrl() != null && !storyInformation1.getStoryPictureUrl().equals("")) {
                            new FileUtil().downloadfile(context, storyInformation1, dbManager);
                        }
                        // The update matches on story_url, the same key the row was inserted or
                        // reset under.
                        dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{storyInformation.getStoryUrl()});
                        //通知启动服务
                        LogUtil.e("要启动服务了");
                        Message message = new Message();
                        message.what = 20;
                        // Message 20 is the one code MyBizHandler acts on. Sending it after the
                        // row update means the service starts with the story's details already
                        // stored.
                        myBizHandler.sendMessage(message);

                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {

                }
            });
        }
    }

    /**
     * Starts DownloadService with action START_SERCICE only when CheckServiceIsRun reports it not
     * running by class name. Unlike handler message 20, it sends no UPDATE_SQL broadcast.
     */
    public void startDownloadService() {
        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(context, "com.fenromex.story.mobile.android.service.DownloadService");
        LogUtil.e(isDownloadServiceRunning + "");
        if (!isDownloadServiceRunning) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("START_SERCICE");
            context.startService(intent);
        }
    }

    /**
     * Keeps one test-listen row per recording URL. If a STATE_TESTLISTENING row has the same
     * recording URL, only its story_play_time is updated by SQL id and the method returns;
     * otherwise the story is inserted. A null recording URL on either side never matches, so such
     * stories are inserted every time. Only the story argument is read.
     */
    private void parseStoryUrlTest(String url, String state, StoryInformation storyInformation) { // 试听的时候插入数据库

        List<Object> lists = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_state = ?", new String[]{DownLoadManager.STATE_TESTLISTENING}, null, null, null);
        if (lists.size() != 0) {
            for (int i = 0; i < lists.size(); i++) {
                StoryInformation storyObtain = (StoryInformation) lists.get(i);
                if (storyObtain.getStoryRecordingUrl() != null && storyInformation.getStoryRecordingUrl() != null) {
                    if (storyInformation.getStoryRecordingUrl().equals(storyObtain.getStoryRecordingUrl())) {
                        ContentValues values = new ContentValues();
                        // 更改时间
                        values.put("story_play_time", storyInformation.getStoryPlayTime());
                        dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?", new String[]{storyObtain.getStorySQLId() + ""});
                        return;
                    }
                }
            }
        }
        LogUtil.e("试听插入到数据库:" + storyInformation.getStoryState());
        LogUtil.e("试听产品id：" + storyInformation.getStoryProductID());
        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation); // 插入数据库
    }

    private void dialogShow(Context context) {
        myProgressDialog = new MyProgressDialog.Builder(context).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    /**
     * Finds or creates the local row for a shared story and opens ShareActivity with it. The /da/
     * form builds the URL from parseBuyId's nid and also stores the random id, product id and
     * product random id. The plain form takes the URL before the first '[' and the name after the
     * first ']'.
     */
    private void parseStoryUrlShare(String url, final StoryInformation storyInformation) { // 解析 分享故事
        if (url.contains("/da/")) {
            String[] arg = new UrlParse().parseBuyId(url);
            String storyName = "";
            int nameStart = url.indexOf("]") + 1;
            storyName = url.substring(nameStart, url.length());

            // A non-numeric arg[1] makes parseInt throw; the catch in shouldOverrideUrlLoading
            // then drops the share silently.
            storyInformation.setStoryNid(Integer.parseInt(arg[1]));
            storyInformation.setStoryRandomID(arg[2]);
            storyInformation.setStoryProductID(arg[3]);
            storyInformation.setStoryProductRandomID(arg[4]);
            String storyUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1];
            storyInformation.setStoryUrl(storyUrl);
            storyInformation.setStoryName(storyName);
        } else {
            int nameEnd = url.indexOf("[");
            String storyUrl = url.substring(0, nameEnd);
            int nameStart = url.indexOf("]") + 1;
            String storyName = url.substring(nameStart, url.length());
            storyInformation.setStoryUrl(storyUrl);
            storyInformation.setStoryName(storyName);
        }
        long time = System.currentTimeMillis();
        storyInformation.setStoryState(DownLoadManager.STATE_ADD);
        storyInformation.setStoryAddedReason("SHARED");

        List<Object> lists = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?",
                new String[]{storyInformation.getStoryUrl()}, null, null, null);

        // Three cases for an existing row. A favorite not in state DEL opens sharing with the
        // stored row. A DEL row is deleted and replaced by the new object, the download list is
        // told to update, and sharing opens with the old row's data. Anything else simply opens
        // sharing with the stored row.
        if (lists.size() != 0) {
            LogUtil.e("分享的  url");
            StoryInformation st = (StoryInformation) lists.get(0);

            if ("TRUE".equals(st.getStoryFavoriteState()) && !"DEL".equals(st.getStoryState())) {
                LogUtil.e("分享已经是收藏");
                Intent intent = new Intent(context, ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", st);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else if (st.getStoryUrl().equals(storyInformation.getStoryUrl()) && "DEL".equals(st.getStoryState())) {
                LogUtil.e("归档");
                dbManager.deleteData(DBHelper.DB_STORY_TABLE, DBHelper.ID + " = ?", new String[]{st.getStorySQLId() + ""});
                dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
                MyApplication.getContext()
                        .sendBroadcast(
                                new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                Intent intent = new Intent(context, ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", st);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else {
                LogUtil.e("分享");
                Intent intent = new Intent(context, ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", st);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        } else {
            LogUtil.e("分享的 这个url");
            LogUtil.e(storyInformation.getStoryUrl());

            RequestManager requestManager = RequestManager.getInstance(context);
            // Only the /da/ form sets a random id. For the plain form random stays empty, and the
            // request URL ends in a bare slash.
            String random = "";
            if (storyInformation.getStoryRandomID() != null) {
                random = storyInformation.getStoryRandomID();
            }

            requestManager.requestAsyn(storyInformation.getStoryUrl()
                    + "/" + random, 0, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    // The two-argument analyticalData receives the pre-filled object. On success
                    // the result is inserted, the download list is told to update, a STATE_SHARE
                    // broadcast carries the story name, and ShareActivity opens with the parsed
                    // story.
                    StoryInformation storyInformation1 = new ParseJson(context)
                            .analyticalData(storyInformation, result);
                    if (storyInformation1 == null) {
                        CustomToast.showToast(context, context.getString(R.string.parse_error));
                    } else {
                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE,
                                storyInformation1);
                        MyApplication.getContext()
                                .sendBroadcast(
                                        new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        MyApplication.getContext()
                                .sendBroadcast(
                                        new Intent("com.fenromex.story.mobile.download.brocast")
                                                .putExtra("state", DownLoadManager.STATE_SHARE)
                                                .putExtra("storyname",
                                                        storyInformation.getStoryName()));

                        Intent intent = new Intent(context, ShareActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("myStory", storyInformation1);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                }
            });
        }
    }

    /**
     * Static, holding only a weak reference to the Context, so a queued message does not keep that
     * Context alive; a message that arrives after the Context is collected is dropped.
     */
    static class MyBizHandler extends Handler {

        WeakReference<Context> mWeekReference;

        public MyBizHandler(Context mActivity) {
            mWeekReference = new WeakReference<Context>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Context mActivity = mWeekReference.get();
            if (mActivity != null) {
                switch (msg.what) {
                    // Starts DownloadService only if CheckServiceIsRun reports it not running, so
                    // a running service does not get START_SERCICE again. UPDATE_SQL is then
                    // broadcast on the download channel in either case.
                    case 20:
                        LogUtil.e("接到消息了");
                        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(mActivity, "com.fenromex.story.mobile.android.service.DownloadService");
                        LogUtil.e(isDownloadServiceRunning + "");
                        if (!isDownloadServiceRunning) {
                            Intent intent = new Intent(mActivity, DownloadService.class);
                            intent.setAction("START_SERCICE");
                            mActivity.startService(intent);
                        }

                        mActivity.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", "UPDATE_SQL"));

                        break;
                }
            }
        }
    }
}
