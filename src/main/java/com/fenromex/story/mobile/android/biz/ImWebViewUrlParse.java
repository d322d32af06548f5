/*
 * Saves a story collection and its member stories to the local database from a URL. saveStoies
 * takes two ids from the URL, fetches the collection's details and upserts one TableStories row
 * keyed on its nid. It then fetches the member list, replaces that collection's TableStoriesList
 * rows and, for each member, either starts a download or records it as a favorite. The second
 * request is sent only from the first request's success callback, because each list row needs the
 * database id of the collection row. The three flags choose which toasts appear and whether
 * members are downloaded.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.UrlParse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImWebViewUrlParse {
    private Context mContext;
    public ImWebViewUrlParse(Context mContext){
        this.mContext = mContext;
    }
    public void saveStoies(final String url, final boolean showToastFav, final boolean showTastDown, final boolean startDownload){
        // Both requests use arg[1] as the collection's nid and arg[2] as its rid.
        String[] arg = new UrlParse().parseBuyId(url);
        RequestManager requestManager = RequestManager.getInstance(mContext);
        requestManager.requestAsyn("getstories/" + arg[1] + "/" + arg[2], 5, null, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                    // Only the first element of "nodes" is read. An empty array throws
                    // JSONException, which is caught below and stops the whole save.
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    JSONObject json = jsonObject1.getJSONObject("node");
                    final TableStories tableStories = new TableStories();
                    final String name = json.getString("title");
                    String intro = json.getString("body");
                    tableStories.setName(name);
                    tableStories.setIntro(intro);
                    tableStories.setType(json.getString("field_storytype"));
                    tableStories.setNid(Integer.parseInt(arg[1]));
                    tableStories.setRid(arg[2]);
                    // Type 1 is stored for every collection saved this way.
                    tableStories.setStoriesType(1);
                    tableStories.setTag(json.getString("field_storytag"));
                    // The picture is optional: optJSONObject yields null when the field is absent
                    // or not an object, and a null picture column is stored in that case.
                    JSONObject pic = json.optJSONObject("field_storiespic");
                    tableStories.setPic(pic != null ? pic.getString("src") : null);
                    DBManager dbManager = new DBManager(mContext, DBHelper.getDBName(mContext));
                    // Looks up an existing row by stories_nid to choose between insert and update,
                    // so saving the same collection twice keeps one row.
                    ArrayList arrayList = (ArrayList) dbManager.query(TableStories.tableName, null, "stories_nid = ?", new String[]{tableStories.getNid() + ""}, null, null, null);
                    // The id is final so the nested callback can use it as the stories_id of each
                    // list row.
                    final int sqlId;
                    if (arrayList.size() == 0) {
                        dbManager.insertStoryInformation(TableStories.tableName, tableStories);
                        // After the insert, the row is read back by nid to get its id.
                        sqlId = ((TableStories) ((ArrayList) dbManager.query(TableStories.tableName, null, "stories_nid = ?", new String[]{tableStories.getNid() + ""}, null, null, null)).get(0)).getId();
                    } else {
                        sqlId = ((TableStories) arrayList.get(0)).getId();
                        // An existing row keeps its id, so list rows saved under that id still
                        // match it. Every other column is overwritten with the fresh values.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("stories_name", tableStories.getName());
                        contentValues.put("stories_intro", tableStories.getIntro());
                        contentValues.put("stories_pic", tableStories.getPic());
                        contentValues.put("stories_rid", tableStories.getRid());
                        contentValues.put("stories_nid", tableStories.getNid());
                        contentValues.put("stories_type", tableStories.getStoriesType());
                        contentValues.put("stories_storytag", tableStories.getTag());
                        contentValues.put("stories_storytype", tableStories.getType());
                        dbManager.update(TableStories.tableName, contentValues, "stories_nid = ?", new String[]{tableStories.getNid() + ""});
                    }
                    if (showToastFav) {
                        // Toasts are posted through a Handler on the main looper, so they run on
                        // the UI thread whatever thread delivers this callback. The collection
                        // name is the format argument.
                        new Handler(mContext.getMainLooper()).post(() -> CustomToast.showToast(ImWebViewUrlParse.this.mContext,ImWebViewUrlParse.this.mContext.getString(R.string.favorite_toast, name)));
                    }
                    if (showTastDown) {
                        new Handler(mContext.getMainLooper()).post(() -> CustomToast.showToast(ImWebViewUrlParse.this.mContext, String.format(ImWebViewUrlParse.this.mContext.getString(R.string.downloading_toast), name)));
                    }
                    // Notifies local receivers that the collection row was written. The broadcast
                    // goes out before the member list is requested.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
                    // Re-parsing the same URL yields the same ids as the outer arg.
                    String[] arg = new UrlParse().parseBuyId(url);
                    RequestManager requestManager = RequestManager.getInstance(mContext);
                    requestManager.requestAsyn("getstorieslist/" + arg[1] +"/"+arg[2], 5, null, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                                DBManager dbManager = new DBManager(mContext, DBHelper.getDBName(mContext));
                                // Old list rows for this collection are deleted first so the loop
                                // rebuilds the list from scratch. If parsing fails partway, rows
                                // inserted before the failure stay.
                                dbManager.deleteData(TableStoriesList.tableName, "stories_id = ?", new String[]{sqlId + ""});
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    JSONObject json = jsonObject1.getJSONObject("node");
                                    String storyName = json.getString("title");
                                    String nid = json.getString("nid");
                                    String rid = json.getString("field_content_rid");
                                    // Each member's URL is built from the server base and its nid.
                                    String storyUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + nid;
                                    if (startDownload) {
                                        // With startDownload set, the member goes to
                                        // CallService2DownLoad.downloadStory with its URL, name
                                        // and rid. Otherwise a StoryInformation holding the same
                                        // fields is saved through UrlParse.dbFavo.
                                        new CallService2DownLoad(mContext, dbManager).downloadStory(storyUrl, storyName, rid,false);
                                    } else {
                                        StoryInformation storyInformation = new StoryInformation();
                                        storyInformation.setStoryUrl(storyUrl);
                                        storyInformation.setStoryNid(Integer.parseInt(nid));
                                        storyInformation.setStoryRandomID(rid);
                                        storyInformation.setStoryName(storyName);
                                        new UrlParse().dbFavo(dbManager, storyInformation, mContext, false);
                                    }
                                    TableStoriesList storyList = new TableStoriesList();
                                    storyList.setStoriesId(sqlId);
                                    storyList.setStoriesName(tableStories.getName());
                                    // Order steps by 100 in server order: the first member gets 0
                                    // and the third gets 200.
                                    storyList.setOrder(100 * i);
                                    storyList.setStoryNid(Integer.parseInt(nid));
                                    storyList.setStoryRid(rid);
                                    storyList.setStoryName(storyName);
                                    dbManager.insertStoryInformation(TableStoriesList.tableName, storyList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // A failed list request is only logged, and the collection row already
                            // saved stays.
                            LogUtil.e(errorMsg);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // When the first request fails, the error is logged and the list request is never
                // sent.
                LogUtil.e(errorMsg);
            }
        });
    }

    /**
     * Saves the collection without the favorite toast, shows the downloading toast and downloads
     * every member.
     */
    public void downloadStoies(String url){
        saveStoies(url,false,true,true);

    }
}
