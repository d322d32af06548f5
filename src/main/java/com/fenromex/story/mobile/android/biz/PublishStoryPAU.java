/*
 * Publishes a story sentence recording in two asynchronous steps: a storysentence form request,
 * then an upload of the recording to the node in the reply. publish chooses between creating a
 * node and sending to the story's stored URL. Both paths pass the reply to postStory together with
 * a flag that tells them apart. postStory reads the nid and attaches the file. Only after that
 * upload succeeds does it show a toast and save the publish time, URL, nid and content id into the
 * row whose my_story_file_name is name.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishStoryPAU {
    /**
     * Null when the constructor's path did not exist; postStory then stops before any upload.
     */
    private String filePath;
    private Context mContext;

    public PublishStoryPAU(String filePath) {
        if (new File(filePath).exists()) {
            this.filePath = filePath;
        }
    }

    /**
     * name is used twice: as the text before the parentheses in target_id, as in "name(storyNid)",
     * and as the file-name key of the row updated afterwards. An empty stored URL creates a node
     * at ss/node_data/ with code 3. Otherwise the form goes to the stored URL plus "/" plus the
     * story's random ID, with code 4.
     */
    public void publish(final Context context, final String name, final String storyNid, final String nidRandom, UserOwnStory userOwnStory, String viewName) {
        if (userOwnStory.getUrl() == null || userOwnStory.getUrl().equals("")) {
            final RequestManager requestManager = RequestManager.getInstance(context);
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("type", "storysentence");
            hashMap.put("title", viewName);
            hashMap.put("field_storysentence_source_r[und][0][target_id]", name + "(" + storyNid + ")");
            LogUtil.e("nid:" + storyNid);
            hashMap.put("field_storysentence_source_rid[und][0][value]", nidRandom + "");
            requestManager.requestAsyn("ss/node_data/", 3, hashMap, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    postStory(result, storyNid, nidRandom, requestManager, context, name, true);
                }

                @Override
                public void onReqFailed(String errorMsg) {
                }
            });
        } else {
            LogUtil.e("更新");
            final RequestManager requestManager = RequestManager.getInstance(context);
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("type", "storysentence");
            hashMap.put("title", viewName);
            hashMap.put("field_storysentence_source_r[und][0][target_id]", name + "(" + storyNid + ")");
            LogUtil.e("nid:" + storyNid);
            hashMap.put("field_storysentence_source_rid[und][0][value]", nidRandom + "");
            LogUtil.e(userOwnStory.getUrl());
            LogUtil.e(userOwnStory.getRandomID());
            requestManager.requestAsyn(userOwnStory.getUrl() + "/" + userOwnStory.getRandomID(), 4, hashMap, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    postStory(result, storyNid, nidRandom, requestManager, context, name, false);

                }

                @Override
                public void onReqFailed(String errorMsg) {
                }
            });
        }
    }

    /**
     * optString returns an empty string when field_content_rid is absent, and the value's string
     * form otherwise. A nested object is therefore stored as its whole JSON text, unlike
     * PublishStoryGuideForGDE, which extracts und[0].value.
     */
    private void postStory(String result, final String storyNid, final String nidRandom, RequestManager requestManager, final Context context, final String name, final boolean isCreate) {
        LogUtil.e(result);
        String nid = "";
        String contentId = "";
        try {
            JSONObject jsonObject = new JSONObject(result);
            nid = jsonObject.getString("nid");
            contentId = jsonObject.optString("field_content_rid");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("解析失败");
        }
        LogUtil.e(nid);
        // Returning here means the node request has already succeeded, but no file is attached and
        // the local row is left unchanged.
        if (filePath == null) {
            LogUtil.e("file not found");
            return;
        }
        String fileName = new File(filePath).getName();
        LogUtil.e(fileName);
        HashMap<String, String> hashMap2 = new HashMap<String, String>();
        LogUtil.e("random id:" + nidRandom);
        // Final copies are needed because nid and contentId are reassigned above, so the anonymous
        // callback cannot capture them.
        final String finalNid = nid;
        final String finalContentId = contentId;
        requestManager.requestFileAsyn("ss/node/" + nid + "/attach_file", filePath, fileName, 10, "application/octet-stream", hashMap2, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // isCreate only chooses the toast text; the database write is the same in both
                // modes.
                if (isCreate) {
                    CustomToast.showToast(context, R.string.publish_ok);
                } else {
                    CustomToast.showToast(context, R.string.publish_update);
                }
                // The row is written only after the upload succeeds, so a failed upload leaves the
                // row's URL and nid as they were.
                DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                ContentValues contentValues = new ContentValues();
                contentValues.put("my_story_publish_time", System.currentTimeMillis());
                contentValues.put("my_story_url", MyConstant.COMPANY_SERVER + "ss/node_data/" + finalNid);
                contentValues.put("my_story_nid", finalNid);
                LogUtil.e("content id :" + finalContentId);
                contentValues.put("my_story_content_id", finalContentId);
                dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{name});
            }

            @Override
            public void onReqFailed(String errorMsg) {
            }
        });
    }


}
