/*
 * Queues story downloads against the local story table, where each row is keyed by its story_url
 * column. Every public entry point first works out a story URL, and sometimes a random id, from
 * its input: a "/da/" link split by UrlParse, a "url[...]name" string, an nid plus a random id, or
 * a URL and name given directly. startDownload or parseStoryUrlDownload then insert or update that
 * row according to its stored download state. startService2Download fetches the node data through
 * RequestManager and writes the parsed fields back to the same row. Finally DownloadService is
 * started if it is not running, and an "UPDATE_SQL" broadcast lets receivers reread the table.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.util.CheckServiceIsRun;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.UrlParse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context and one DBManager, and every method reads and writes the story tables through
 * that single DBManager instance.
 */
public class CallService2DownLoad {

    private Context context;
    /**
     * Offline message shown through CustomToast whenever NetRequestTool reports no network; it is
     * public and static, so any code can show the same text.
     */
    public static final String NO_NET_CANT_DOANLOAD = "当前网络无法连接，文件将在您连接到wifi后自动下载";
    private DBManager dbManager;

    /**
     * Lets a caller share a DBManager it already holds, so every method here writes to the same
     * database as that caller.
     */
    public CallService2DownLoad(Context context, DBManager dbManager) {
        this.context = context;
        this.dbManager = dbManager;
    }

    /**
     * Opens a DBManager on the database name that DBHelper derives from this context, and logs
     * that name first.
     */
    public CallService2DownLoad(Context context) {
        this.context = context;
        String dbName = DBHelper.getDBName(context);
        LogUtil.e(dbName);
        this.dbManager = new DBManager(context, dbName);
    }

    /**
     * Queues a story that is identified by nid and random id, with urlBuy as its story_url key.
     * When a row with that key exists, it is marked waiting and favourite locally, with no
     * request. Otherwise node data is fetched and parsed into a new row first. Both paths end by
     * starting the service and sending UPDATE_SQL. The recording URL is the server prefix plus
     * downloadUrl; for example, a downloadUrl of "files/a.mp3" gives MyConstant.COMPANY_SERVER +
     * "files/a.mp3".
     */
    public void parseStoryUrlDownloadForRandom(String nid, String random, final String downloadUrl, final String urlBuy) {
        String s = MyConstant.COMPANY_SERVER + "ss/node_data/" + nid;
        LogUtil.e("准备下载");

        // The query binds urlBuy as a parameter, so the key is matched exactly and needs no
        // quoting.
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE,
                null, "story_url = ?", new String[]{urlBuy}, null, null, null);
        // A null or empty result both fall into the else branch, which inserts a new row.
        if (arrayList != null && arrayList.size() != 0) {
            LogUtil.e("有记录" + urlBuy);
            long time = System.currentTimeMillis();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("story_downloaded_state", "DOWNLOAD_WAITE");
            contentValues.put("story_favorite_time", time);
            contentValues.put("story_favorite_state", "TRUE");
            contentValues.put("story_favorite_time", time);
            contentValues.put("story_recording_url", MyConstant.COMPANY_SERVER + downloadUrl);
            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
                    new String[]{urlBuy});

            // The service is started before the broadcast, so any receiver that reacts to
            // UPDATE_SQL sees the row already marked waiting.
            startDownloadService();
            Intent intent1 = new Intent("com.fenromex.story.mobile.download.brocast");
            intent1.putExtra("state", "UPDATE_SQL");
            context.sendBroadcast(intent1);
        } else {
            LogUtil.e("没有记录  urlBuy:" + urlBuy);
            LogUtil.e("没有记录 downloadUrl:" + downloadUrl);
            RequestManager requestManager = RequestManager.getInstance(context);
            // The path carries both ids, "ss/node_data/<nid>/<random>". The 5 is passed through to
            // RequestManager unchanged.
            requestManager.requestAsyn("ss/node_data/" + nid + "/" + random,
                    5, null, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e(result);
                            // ParseJson returns null when the response cannot be parsed into a
                            // story; in that case only the parse-error toast is shown and nothing
                            // is stored.
                            StoryInformation storyInformation = new ParseJson(context).analyticalData(result);
                            if (storyInformation == null) {
                                CustomToast.showToast(context, context.getString(R.string.parse_error));
                            } else {
                                // The new row is keyed by urlBuy rather than by the request path,
                                // so the story_url lookup at the top of this method finds it next
                                // time.
                                storyInformation.setStoryUrl(urlBuy);
                                long time = System.currentTimeMillis();
                                storyInformation.setStoryState(DownLoadManager.STATE_ADD);
                                storyInformation.setStoryAddedReason("DOWNLOAD");
                                storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
                                storyInformation.setStoryDownloadTime(time);
                                storyInformation.setStoryFavoriteState("TRUE");
                                storyInformation.setStoryFavoriteTime(time);
                                storyInformation.setStoryRecordingUrl(MyConstant.COMPANY_SERVER + downloadUrl);
                                LogUtil.e(storyInformation.toString());
                                // The row is inserted before the service starts, so the service
                                // has a waiting row to pick up.
                                dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
                                startDownloadService();
                                Intent intent1 = new Intent("com.fenromex.story.mobile.download.brocast");
                                intent1.putExtra("state", "UPDATE_SQL");
                                context.sendBroadcast(intent1);
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // A failed request is only logged. No row is written, so the story is
                            // not queued and a later call will try the request again.
                            LogUtil.e(errorMsg);
                        }
                    });
        }

    }

    /**
     * Entry point for a raw story link. A link containing "/da/" is split by UrlParse: arg[1]
     * becomes the node id in the story URL and arg[2] becomes the random id. Any other link is cut
     * at "[" to get the story URL, and the text after "]" becomes the name. Both branches hand off
     * to downloadStory with toasts enabled.
     */
    public void parseStoryUrlDownload(String url) {
        // mkdirs also creates any missing parent directories, so the download directory exists
        // before anything can be saved into it.
        File file = new File(DownloadService.getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        if (url.contains("/da/")) {
            UrlParse up = new UrlParse();
            String[] arg = up.parseBuyId(url);
            String storyName = "";
            if (url.contains("]")) {
                // The name starts one character after the first "]". For example, "x[meta]My Tale"
                // yields "My Tale".
                int b = url.indexOf("]") + 1;
                storyName = url.substring(b, url.length());
            }
            // arg[2] goes to downloadStory as nodeRandom, and startService2Download later appends
            // it to this URL as "/<random>" for the request.
            String storyUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + arg[1];
            LogUtil.e(storyUrl);
            downloadStory(storyUrl, storyName, arg[2], true);
        } else {

            String storyName = "";
            String storyUrl = "";
            if (url.contains("[")) {
                int a = url.indexOf("[");
                storyUrl = url.substring(0, a);
                int b = url.indexOf("]") + 1;
                storyName = url.substring(b, url.length());
            }
            // An empty nodeRandom makes getStoryInformation leave the random id unset, so the
            // request URL gets no suffix.
            downloadStory(storyUrl, storyName, "", true);
        }

    }


    /**
     * Handles "/da/" links to a user-made recording. It fetches that node, reads the source
     * story's nid, its random id and the recording file URI from fields chosen by serverType, and
     * queues the source story. It then stores the local file path on the source story's row and
     * adds a UserOwnStory row to the write-story table.
     */
    public void parseStoryUrlCheck(String url, final String serverType) {
        File file = new File(DownloadService.getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        if (url.contains("/da/")) {
            UrlParse up = new UrlParse();
            String[] arg = up.parseBuyId(url);
            String storyName = "";
            if (url.contains("]")) {
                int b = url.indexOf("]") + 1;
                storyName = url.substring(b, url.length());
            }
            LogUtil.e(storyName);
            LogUtil.e(arg[1]);
            LogUtil.e(arg[2]);

            RequestManager requestManager = RequestManager.getInstance(context);
            // The ids and the name are copied into final locals so that the anonymous callback
            // below can read them.
            final String nid = arg[1];
            final String rid = arg[2];
            final String finalStoryName = storyName;
            requestManager.requestAsyn("ss/node_data/" + arg[1] + "/" + arg[2],
                    5, null, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String a = "";
                                String b = "";
                                String c = "";
                                // Each of RVSE, RVGR and RVGT names its own three fields: the
                                // source nid, the source random id and the file. For any other
                                // serverType the keys stay "", and getJSONObject("") throws a
                                // JSONException, which the catch below handles.
                                if (serverType.equals("RVSE")) {
                                    a = "field_storysentence_source_r";
                                    b = "field_storysentence_source_rid";
                                    c = "field_storysentence_file";
                                } else if (serverType.equals("RVGR")) {
                                    a = "field_sourcestory_r";
                                    b = "field_sourcestory_rid";
                                    c = "field_storyrecord";
                                } else if (serverType.equals("RVGT")) {
                                    a = "field_storyguide_source_r";
                                    b = "field_storyguide_source_rid";
                                    c = "field_storyguide_file";
                                }

                                // Each field has the shape {"und":[{...}]}, and only the first
                                // element is read. optString returns "" when the key is absent,
                                // instead of throwing.
                                JSONObject jsonObject1 = jsonObject.getJSONObject(a);
                                JSONArray jsonArray = jsonObject1.getJSONArray("und");
                                JSONObject jsonObject2 = jsonArray.getJSONObject(0);
                                String sourceNid = jsonObject2.optString("target_id");

                                JSONObject jsonObject3 = jsonObject.getJSONObject(b);
                                JSONArray jsonArray2 = jsonObject3.getJSONArray("und");
                                JSONObject jsonObject4 = jsonArray2.getJSONObject(0);
                                String sourceContent = jsonObject4.optString("value");

                                JSONObject jsonObject5 = jsonObject.getJSONObject(c);
                                JSONArray jsonArray3 = jsonObject5.getJSONArray("und");
                                JSONObject jsonObject6 = jsonArray3.getJSONObject(0);
                                String uri = jsonObject6.optString("uri");

                                // Tags are optional, because optJSONObject and optJSONArray return
                                // null when the key is missing. The string takes the form
                                // "|name:tid|...|". For example, tags A/1 and B/2 give
                                // "|A:1|B:2|", an empty array gives "|", and a missing field gives
                                // "".
                                JSONObject tagJson = jsonObject.optJSONObject("field_storytext_tag");
                                StringBuffer tagSb = new StringBuffer();
                                if (tagJson != null) {
                                    LogUtil.e("tagsb:");
                                    JSONArray tagJsonArray = tagJson.optJSONArray("und");
                                    if (tagJsonArray != null) {
                                        LogUtil.e("tagsb:array" + tagJsonArray.length());
                                        for (int i = 0; i < tagJsonArray.length(); i++) {
                                            tagSb.append("|").append(tagJsonArray.getJSONObject(i).getString("name")).
                                                    append(":").append(tagJsonArray.getJSONObject(i).getString("tid"));
                                        }
                                        tagSb.append("|");
                                    }
                                }

                                // Types use the same "|name:tid|" format as tags and are just as
                                // optional.
                                JSONObject typeJson = jsonObject.optJSONObject("field_storytext_type");
                                StringBuffer typeSb = new StringBuffer();

                                if (typeJson != null) {
                                    JSONArray typeJsonArray = typeJson.optJSONArray("und");
                                    if (typeJsonArray != null) {
                                        for (int i = 0; i < typeJsonArray.length(); i++) {
                                            typeSb.append("|").append(typeJsonArray.getJSONObject(i).getString("name")).
                                                    append(":").append(typeJsonArray.getJSONObject(i).getString("tid"));
                                        }
                                        typeSb.append("|");
                                    }
                                }


                                // ServicesConfig turns the file URI into a download URL, and
                                // FileUtil returns the local path for it. That path is used both
                                // as the row's story_sentence_file and as the UserOwnStory
                                // recording.
                                String downloadUri = new ServicesConfig().changeServicesUrl(context, uri);
                                String localPath = new FileUtil().downloadfileGetPath(context, downloadUri);

                                final String storyUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + sourceNid;
                                // The source story is queued with its random id taken from the
                                // response and with "CREATE" as the added reason.
                                StoryInformation storyInformation = getStoryInformation(storyUrl, finalStoryName, sourceContent, "CREATE");

                                // startDownload runs synchronously up to its insert or update, so
                                // a row keyed by storyUrl exists by the time the update below
                                // runs.
                                startDownload(storyUrl, storyInformation, true);

                                ContentValues contentValues = new ContentValues();
                                contentValues.put("story_sentence_file", localPath);
                                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
                                        new String[]{storyUrl});

                                UserOwnStory mUserOwnStory = new UserOwnStory();
                                // The file name is the text between the last "/" and the last "."
                                // of the path. For example, "/sdcard/story/abc.mp3" gives "abc".
                                String fileName = localPath.substring(localPath.lastIndexOf("/") + 1, localPath.lastIndexOf("."));
                                LogUtil.e(fileName);
                                mUserOwnStory.setType(typeSb.toString());
                                LogUtil.e("tagsb.toString():" + tagSb.toString());
                                mUserOwnStory.setTag(tagSb.toString());
                                mUserOwnStory.setFileName(fileName);
                                mUserOwnStory.setStoryName(finalStoryName);
                                mUserOwnStory.setAuthor(MyConstant.getUserName(context));
                                mUserOwnStory.setServerType(serverType);
                                mUserOwnStory.setRecording(localPath);
                                // Both nids arrive as strings and are stored as ints on
                                // UserOwnStory.
                                mUserOwnStory.setStorySourceID(Integer.parseInt(sourceNid));
                                mUserOwnStory.setStorySourceRandomID(sourceContent);

                                mUserOwnStory.setNid(Integer.parseInt(nid));
                                mUserOwnStory.setRandomID(rid);

                                dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // A failed request is only logged, and neither table is touched.
                            LogUtil.e(errorMsg);
                        }
                    });

        }

    }

    /**
     * Like the shorter overload, but the story is also marked as recommended, with the given
     * reason and the current time. These fields travel on the new object, which startDownload
     * passes to insertStoryInformation only when no row exists yet.
     */
    public void downloadStory(String storyUrl, String storyName, String nodeRandom,
                              String reason, String addReason, boolean showToast) {
        StoryInformation storyInformation = getStoryInformation(storyUrl, storyName, nodeRandom, addReason);
        storyInformation.setStoryRecommendedReason(reason);
        storyInformation.setStoryRecommendedTime(System.currentTimeMillis());
        storyInformation.setStoryRecommendedState("TRUE");
        startDownload(storyUrl, storyInformation, showToast);
    }

    /**
     * Plain download request; the added reason defaults to "DOWNLOAD".
     */
    public void downloadStory(String storyUrl, String storyName, String nodeRandom,
                              boolean showToast) {
        StoryInformation storyInformation = getStoryInformation(storyUrl, storyName, nodeRandom, "DOWNLOAD");
        startDownload(storyUrl, storyInformation, showToast);
    }

    /**
     * Chooses what to do from the stored row's story_downloaded_state. A waiting row starts a
     * request, or only warns when offline. A downloaded row and a downloading row only show a
     * toast. A deleted row is reset to waiting and restarted, and any other state does nothing.
     * With no row, the new object is inserted and the request starts.
     */
    private void startDownload(String storyUrl, StoryInformation storyInformation,
                               boolean showToast) {
        List<Object> storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE,
                null, "story_url = ?", new String[]{storyUrl}, null, null, null);
        // The stored row's random id is not used on any path here; requests in this method are
        // always built from the new storyInformation.
        if (storyInformations.size() != 0) {
            StoryInformation storyInformation1 = (StoryInformation) storyInformations.get(0);
            LogUtil.e(storyInformation1.getStoryDownloadState());
            // A row in the test-listening state is promoted to STATE_ADD, because asking to
            // download it makes it a kept story.
            if (DownLoadManager.STATE_TESTLISTENING.equals(storyInformation1.getStoryState())) {
                ContentValues changeStateContentValues = new ContentValues();
                changeStateContentValues.put("story_state", DownLoadManager.STATE_ADD);
                dbManager.update(DBHelper.DB_STORY_TABLE, changeStateContentValues, "story_url = ?",
                        new String[]{storyUrl});
            }
            // The in-memory copy is updated as well as the database. Without it, the checks below
            // would see null, match no branch, and the story would never start.
            if (storyInformation1.getStoryDownloadState() == null) {
                ContentValues c = new ContentValues();
                c.put("story_downloaded_state", "DOWNLOAD_WAITE");
                storyInformation1.setStoryDownloadState("DOWNLOAD_WAITE");
                dbManager.update(DBHelper.DB_STORY_TABLE, c, "story_url = ?", new String[]{storyUrl});
            }
            if ("DOWNLOAD_WAITE".equals(storyInformation1.getStoryDownloadState())) {
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, NO_NET_CANT_DOANLOAD);
                } else {
                    if (showToast) {
                        // The toast is posted to the main looper because this method can run
                        // inside a network callback, for example from parseStoryUrlCheck.
                        new Handler(context.getMainLooper()).post(
                                () -> CustomToast.showToast(context,
                                        String.format(context.getString(R.string.downloading_toast),
                                                storyInformation.getStoryName()))
                        );
                    }
                    // The freshly built object is passed rather than the stored row, so the
                    // caller's random id decides the request URL.
                    startService2Download(storyInformation, true);
                }

            } else if ("DOWNLOAD_DOWNLADED".
                    equals(storyInformation1.getStoryDownloadState())) {
                // The file is already downloaded, so only the toast is shown and no request is
                // made.
                if (showToast) {
                    new Handler(context.getMainLooper()).post(
                            () -> CustomToast.showToast(context,
                                    String.format(context.getString(R.string.downloaded_toast),
                                            storyInformation1.getStoryName()))
                    );
                }
            } else if ("DOWNLOAD_DOWNLOADING".
                    equals(storyInformation1.getStoryDownloadState())) {
                // A download is already in progress, so no second request is started; the user
                // only sees a message.
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, NO_NET_CANT_DOANLOAD);
                } else if (showToast) {
                    new Handler(context.getMainLooper()).post(
                            () -> CustomToast.showToast(context,
                                    String.format(context.getString(R.string.downloading_toast),
                                            storyInformation1.getStoryName()))
                    );
                }
            } else if ("DOWNLOAD_DELETE".
                    equals(storyInformation1.getStoryDownloadState())) {
                // A deleted story is set back to waiting, both in the table and on the object that
                // is about to be requested.
                ContentValues contentValues = new ContentValues();
                contentValues.put("story_downloaded_state", "DOWNLOAD_WAITE");
                storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
                        new String[]{storyInformation.getStoryUrl()});
                if (showToast) {
                    new Handler(context.getMainLooper()).post(
                            () -> CustomToast.showToast(context,
                                    String.format(context.getString(R.string.downloading_toast),
                                            storyInformation1.getStoryName()))
                    );
                }
                startService2Download(storyInformation, true);
            }
        } else {
            // The row is inserted before the request, so the update in startService2Download's
            // callback finds a row keyed by this URL.
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
            if (showToast) {
                new Handler(context.getMainLooper()).post(
                        () -> CustomToast.showToast(context,
                                String.format(context.getString(R.string.downloading_toast),
                                        storyInformation.getStoryName()))
                );
            }
            startService2Download(storyInformation, true);
        }
    }

    /**
     * Builds a new story object set to STATE_ADD, waiting and favourite, with the download and
     * favourite times both equal to a single timestamp. The random id is set only when nodeRandom
     * is not "".
     */
    @NonNull
    private StoryInformation getStoryInformation(String storyUrl, String storyName, String nodeRandom,
                                                 String addReason) {
        long time = System.currentTimeMillis();
        StoryInformation storyInformation = new StoryInformation();
        storyInformation.setStoryUrl(storyUrl);
        storyInformation.setStoryName(storyName);
        storyInformation.setStoryState(DownLoadManager.STATE_ADD);
        storyInformation.setStoryAddedReason(addReason);
        storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
        storyInformation.setStoryDownloadTime(time);
        storyInformation.setStoryFavoriteState("TRUE");
        storyInformation.setStoryFavoriteTime(time);
        LogUtil.e("随机数为：" + nodeRandom);
        if (!"".equals(nodeRandom)) {
            storyInformation.setStoryRandomID(nodeRandom);
        }
        return storyInformation;
    }

    /**
     * Variant that takes a ready-made URL and name and shows its toasts directly rather than
     * posting them. A waiting row starts nothing here. A deleted row, or a row in any other state
     * including a null state, is reset to waiting and started using the stored row. A missing row
     * is inserted and started.
     */
    public void parseStoryUrlDownload(String storyUrl, String storyName) {
        long time = System.currentTimeMillis();
        StoryInformation storyInformation = new StoryInformation();
        storyInformation.setStoryUrl(storyUrl);
        storyInformation.setStoryName(storyName);
        storyInformation.setStoryState(DownLoadManager.STATE_ADD);
        storyInformation.setStoryAddedReason("DOWNLOAD");
        storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
        storyInformation.setStoryDownloadTime(time);
        storyInformation.setStoryFavoriteState("TRUE");
        storyInformation.setStoryFavoriteTime(time);

        List<Object> storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE,
                null, "story_url = ?", new String[]{storyUrl}, null, null, null);
        if (storyInformations.size() != 0) {
            StoryInformation storyInformation1 = (StoryInformation) storyInformations.get(0);
            LogUtil.e(storyInformation1.getStoryDownloadState());
            // A waiting row gets no new request here; the only action is the offline warning when
            // there is no network.
            if ("DOWNLOAD_WAITE".equals(storyInformation1.getStoryDownloadState())) {
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, NO_NET_CANT_DOANLOAD);
                }
            } else if ("DOWNLOAD_DOWNLADED".
                    equals(storyInformation1.getStoryDownloadState())) {
                CustomToast.showToast(context,
                        String.format(context.getString(R.string.downloaded_toast),
                                storyInformation1.getStoryName()));
            } else if ("DOWNLOAD_DOWNLOADING".
                    equals(storyInformation1.getStoryDownloadState())) {
                if (!NetRequestTool.isNetworkAvailable(context)) {
                    CustomToast.showToast(context, NO_NET_CANT_DOANLOAD);
                }else {
                    CustomToast.showToast(context,
                            String.format(context.getString(R.string.downloading_toast),
                                    storyInformation1.getStoryName()));
                }
            } else if ("DOWNLOAD_DELETE".
                    equals(storyInformation1.getStoryDownloadState())) {
                // A deleted row has its favourite and download times refreshed as well as its
                // state reset.
                ContentValues contentValues = new ContentValues();
                contentValues.put("story_favorite_state", "TRUE");
                contentValues.put("story_favorite_time", System.currentTimeMillis());
                contentValues.put("story_downloaded_state", "DOWNLOAD_WAITE");
                contentValues.put("story_download_time", System.currentTimeMillis());
                CustomToast.showToast(context,
                        String.format(context.getString(R.string.downloading_toast),
                                storyInformation.getStoryName()));
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
                        new String[]{storyInformation.getStoryUrl()});
                // The stored row is passed, so its saved random id and SQL id are the ones the
                // request uses.
                startService2Download(storyInformation1, true);
            } else {
                // Reached for any other state, including null, because every equals check above
                // fails on null.
                ContentValues contentValues = new ContentValues();
                contentValues.put("story_downloaded_state", "DOWNLOAD_WAITE");
                contentValues.put("story_download_time", storyInformation.getStoryDownloadTime());
                contentValues.put("story_favorite_state", "TRUE");
                contentValues.put("story_favorite_time", System.currentTimeMillis());
                CustomToast.showToast(context,
                        String.format(context.getString(R.string.downloading_toast),
                                storyInformation.getStoryName()));
                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?",
                        new String[]{storyInformation.getStoryUrl()});
                startService2Download(storyInformation1, true);
            }
        } else {


            // The new row is inserted before the request so that the callback's update has a row
            // to change.
            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation);
            //添加到数据库
            CustomToast.showToast(context, String.format(context.
                            getString(R.string.downloading_toast),
                    storyInformation.getStoryName()));
            startService2Download(storyInformation, true);
        }


    }

    /**
     * Fetches the node data for one row and writes the parsed fields back to it. The request URL
     * is the story URL, plus "/<random id>" when a random id is set. For example,
     * ".../ss/node_data/12" with random id "ab" becomes ".../ss/node_data/12/ab". isFinish allows
     * the source story to be followed only one level deep.
     */
    private void startService2Download(StoryInformation storyInformation,
                                       boolean isFinish) {

        // When offline this only shows the message and returns. The row keeps whatever state the
        // caller left, usually DOWNLOAD_WAITE. The toast is posted to the main looper, as this
        // also runs on the web client's worker thread.
        if (!NetRequestTool.isNetworkAvailable(context)) {
            new Handler(context.getMainLooper()).post(() -> CustomToast.showToast(context, NO_NET_CANT_DOANLOAD));
            return;
        }
        RequestManager requestManager = RequestManager.getInstance(context);
        LogUtil.e("网络请求");
        LogUtil.e(storyInformation.getStoryUrl());
        String url = storyInformation.getStoryUrl();
        // finalUrl keeps the URL without the suffix, because that is the story_url key the
        // callback must update.
        final String finalUrl = url;
        // "".equals(null) returns false without throwing, so the order of the two tests is
        // harmless, and both are needed to skip both null and "".
        if (!"".equals(storyInformation.getStoryRandomID())
                && storyInformation.getStoryRandomID() != null) {
            url = url + "/" + storyInformation.getStoryRandomID();
        }
        requestManager.requestAsyn(url, 0,
                null, new RequestManager.ReqCallBack<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e(result);
                        StoryInformation parsedStory = new ParseJson(context).analyticalData(result);

                        if (parsedStory == null) {
                            CustomToast.showToast(context, context.getString(R.string.parse_error));

                        } else {

                            parsedStory.setStoryDownloadTime(System.currentTimeMillis());
                            // The parsed story is re-keyed to the URL without the suffix, so the
                            // update at the end targets the caller's row rather than the request
                            // path.
                            parsedStory.setStoryUrl(finalUrl);
                            LogUtil.e("" + isFinish);
                            // The nested call below passes false, so the source story's own source
                            // is not followed and the recursion stops after one level.
                            if (isFinish) {

                                LogUtil.e("" + parsedStory.getSourceStoryNid());
                                LogUtil.e("" + parsedStory.getSourceStoryRandomId());
                                if (parsedStory.getSourceStoryNid() != null
                                        && !parsedStory.getSourceStoryNid().equals("")) {
                                    LogUtil.e("原故事下载");
                                    StoryInformation sourceStoryInformation = new StoryInformation();
                                    sourceStoryInformation.setStoryName(parsedStory.getStoryName());
                                    sourceStoryInformation.setStoryAddedReason(parsedStory.getStoryAddedReason());
                                    sourceStoryInformation.setStoryState(DownLoadManager.STATE_ADD);
                                    LogUtil.e(sourceStoryInformation.getStoryState());
                                    // The source story's key is built the same way as the other
                                    // story URLs here: the server prefix, then "ss/node_data/",
                                    // then the nid.
                                    sourceStoryInformation.setStoryUrl(MyConstant.COMPANY_SERVER + "ss/node_data/" + parsedStory.getSourceStoryNid());
                                    sourceStoryInformation.setStoryRandomID(parsedStory.getSourceStoryRandomId());
                                    sourceStoryInformation.setStoryDownloadState("DOWNLOAD_WAITE");
                                    dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, sourceStoryInformation);
                                    // The nested call sends its own asynchronous request and
                                    // writes its own row, independently of this callback.
                                    startService2Download(sourceStoryInformation, false);


                                    ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE,
                                            null, "story_url = ? ", new String[]{sourceStoryInformation.getStoryUrl()}, null, null, null);
                                    if (arrayList != null && arrayList.size() != 0) {
                                        LogUtil.e("数据库有这条下载数据");
                                    } else {
                                        LogUtil.e("数据库没有有这条下载数据：" + parsedStory.getStoryUrl());
                                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, parsedStory);
                                    }

                                }
                            }
                            // Whatever the earlier state was, a successful fetch leaves the row
                            // marked waiting for the download service.
                            parsedStory.setStoryDownloadState("DOWNLOAD_WAITE");
                            ContentValues contentValues = new ContentValues();
                            LogUtil.e("story_downloaded_state:" + parsedStory.getStoryDownloadState());
                            contentValues.put("story_downloaded_state", parsedStory.getStoryDownloadState());
                            contentValues.put("story_download_time", parsedStory.getStoryDownloadTime());
                            contentValues.put("story_length ", parsedStory.getStoryLenth());
                            contentValues.put("story_tag", parsedStory.getStoryTage());
                            contentValues.put("story_type", parsedStory.getStoryType());
                            contentValues.put("story_introduction", parsedStory.getStoryIntrodution());
                            contentValues.put("story_recording_url", parsedStory.getStoryRecordingUrl());
                            contentValues.put("story_picture_url", parsedStory.getStoryPictureUrl());
                            contentValues.put("story_id", parsedStory.getStoryId());
                            // The random-id column is written only when the request used a random
                            // id; the test reads the caller's object, but the value written comes
                            // from the parsed story.
                            if (!"".equals(storyInformation.getStoryRandomID())
                                    && storyInformation.getStoryRandomID() != null) {
                                contentValues.put("story_random_nid", parsedStory.getStoryRandomID());
                            }
                            if (parsedStory.getSourceStoryNid() != null
                                    && !parsedStory.getSourceStoryNid().equals("")) {
                                contentValues.put("story_source_story_nid", parsedStory.getSourceStoryNid());
                            }
                            if (parsedStory.getSourceStoryRandomId() != null
                                    && !parsedStory.getSourceStoryRandomId().equals("")) {
                                contentValues.put("story_source_story_random_id",
                                        parsedStory.getSourceStoryRandomId());
                            }
                            // Every successful fetch refreshes the favourite flag and its time.
                            contentValues.put("story_favorite_time", System.currentTimeMillis());
                            contentValues.put("story_favorite_state", "TRUE");
                            contentValues.put("story_nid", parsedStory.getStoryNid());
                            parsedStory.setStoryName(parsedStory.getStoryName());
                            parsedStory.setStoryUrl(parsedStory.getStoryUrl());
                            // The caller's SQL id is copied onto the parsed story before that
                            // story is handed to FileUtil together with the DBManager.
                            parsedStory.setStorySQLId(storyInformation.getStorySQLId());
                            // The picture is passed to FileUtil only when the response contains a
                            // non-empty picture URL.
                            if (parsedStory.getStoryPictureUrl() != null
                                    && !parsedStory.getStoryPictureUrl().equals("")) {
                                FileUtil fileUtil = new FileUtil();
                                fileUtil.downloadfile(context, parsedStory, dbManager);
                            }
                            LogUtil.e(parsedStory.getStoryRecordingUrl());
                            LogUtil.e(parsedStory.getStoryUrl());
                            // An SQLite update that matches no row changes nothing, so the fields
                            // are written only when a row with this key exists.
                            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues,
                                    "story_url=?", new String[]{parsedStory.getStoryUrl()});
                            // The service is started and UPDATE_SQL is broadcast only after the
                            // row holds the parsed fields.
                            startDownloadService();
                            Intent intent1 = new Intent("com.fenromex.story.mobile.download.brocast");
                            intent1.putExtra("state", "UPDATE_SQL");
                            context.sendBroadcast(intent1);
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        // A failed request is only logged, so the row keeps the state the caller
                        // set, usually DOWNLOAD_WAITE.
                        LogUtil.e(errorMsg);
                    }
                });
    }

    private void startDownloadService() {
        //开启服务之前判断服务是否正在运行，正在运行就不再开启服务
        boolean isDownloadServiceRunning = CheckServiceIsRun.isServiceWork(context,
                DownloadService.class.getName());
        LogUtil.e("" + isDownloadServiceRunning);
        // When the service is already running nothing is sent to it here; it is left to find the
        // new waiting rows itself.
        if (!isDownloadServiceRunning) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("START_SERCICE");
            // From API 26, starting a service from the background requires startForegroundService,
            // and the service must then call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);

            }
        }
    }
}
