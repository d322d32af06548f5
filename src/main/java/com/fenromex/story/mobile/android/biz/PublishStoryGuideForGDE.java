/*
 * Publishes a recorded story guide to the server through a chain of asynchronous requests.
 * publicGDE fetches the source story's data and parses it into a StoryInformation. It reads the
 * local row whose my_story_file_name equals recordName and builds type, tag and keyword lists from
 * that row's strings or, where they are empty, from the fetched JSON. It then sends a storyguide
 * form to ss/node_data/ or to the row's stored URL, and either success passes the reply to
 * post2Server, which stores the returned nid in the row, uploads a .gde recording and calls
 * up2Pci. post2Server reads the context and requestManager fields that publicGDE sets, so
 * publicGDE must run first on an instance.
 */
package com.fenromex.story.mobile.android.biz;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishStoryGuideForGDE {
    /**
     * Set at the start of publicGDE and read later by post2Server from inside the request
     * callbacks, so they keep the values of the most recent publicGDE call.
     */
    private Context context;
    private RequestManager requestManager;

    /**
     * Source IDs and the recording path come from mUserOwnStory, while tag, type, intro and URL
     * are read from the database row for recordName, so what is saved in that row is what gets
     * sent.
     */
    public void publicGDE(Context contextM, final DBManager dbManager, final String recordName, final UserOwnStory mUserOwnStory) {
        context = contextM;
        requestManager = RequestManager.getInstance(context);
        //获取故事基本信息
        requestManager.requestAsyn("ss/node_data/" + mUserOwnStory.getStorySourceID() + "/" + mUserOwnStory.getStorySourceRandomID(),
                5,
                new HashMap<String, String>(),
                new RequestManager.ReqCallBack<String>() {
                    // result is the raw story JSON: it is parsed once into StoryInformation and
                    // parsed again below for the tag, keyword and type fields.
                    @Override
                    public void onReqSuccess(String result) {
                        //解析获取基本数据
                        final StoryInformation storyInformation = new ParseJson(context).analyticalData(result);
                        // A null parse result ends the publish here with only a toast, and no node
                        // request is sent.
                        if (storyInformation == null) {
                            CustomToast.showToast(context, context.getString(R.string.parse_error));
                        } else {
                            // Tag and type ids and keyword texts collected by the branches below,
                            // and turned into form fields by both request branches.
                            final ArrayList<String> tags = new ArrayList<>();
                            final ArrayList<String> types = new ArrayList<>();
                            final ArrayList<String> keys = new ArrayList<>();
                            // Only the first matching row at index 0 is used, so the query must
                            // return at least one row for this recordName.
                            ArrayList<UserOwnStory> list = (ArrayList<UserOwnStory>) dbManager.query(
                                    DBHelper.DB_USE_WRITE_STORY_TABLE,
                                    null,
                                    "my_story_file_name = ?",
                                    new String[]{recordName}, null, null, null);
                            final UserOwnStory userOwnStoryTest = list.get(0);
                            //写入tag
                            if (userOwnStoryTest.getTag() == null || userOwnStoryTest.getTag().equals("")) {
                                // With no local tag string, tags and keywords come from the server
                                // JSON as field_storytag.und[*].tid and field_keywords.und[*].name.
                                // Each field has its own try, so a missing tag field does not stop
                                // keyword parsing.
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("field_storytag");
                                    JSONArray jsonArray = jsonObject1.getJSONArray("und");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                                        String tag = jsonObject3.getString("tid");
                                        tags.add(tag);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.e("错误3");
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("field_keywords");
                                    JSONArray jsonArray = jsonObject1.getJSONArray("und");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectKey = jsonArray.getJSONObject(i);
                                        String key = jsonObjectKey.getString("name");
                                        keys.add(key);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.e("错误3");
                                }
                            } else {
                                // The local string holds entries of the form name:id| and this
                                // loop reads them from the end. It takes the text between the last
                                // ':' and the last '|' as the id, then cuts one character before
                                // that ':' so the next lastIndexOf('|') finds the previous entry's
                                // separator. For "a:12|b:-1|" the first pass reads "-1" and skips
                                // it, leaving "a:12|"; the second reads "12", so tags ends as
                                // ["12"].
                                String tagString = userOwnStoryTest.getTag();
                                String remainingTags;
                                while (tagString.lastIndexOf(":") != -1) {
                                    String tagName = new String();
                                    tagName = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.lastIndexOf("|"));
                                    if (!tagName.equals("-1"))
                                        tags.add(tagName);
                                    remainingTags = tagString.substring(0, tagString.lastIndexOf(":") - 1);
                                    tagString = remainingTags;
                                }
                                //值为 -1 的条目是关键词
                                String tagString1 = userOwnStoryTest.getTag();
                                LogUtil.e(tagString1);
                                LogUtil.e("" + tagString1.lastIndexOf("|"));
                                // Dropping the final '|' turns "a:12|b:-1|" into "a:12|b:-1", so
                                // each entry's id now ends the string instead of sitting before a
                                // '|'.
                                if (tagString1.lastIndexOf("|") != -1) {
                                    tagString1 = tagString1.substring(0, tagString1.lastIndexOf("|"));
                                }
                                LogUtil.e(tagString1);
                                // Each pass reads the id after the last ':' and, when it is -1,
                                // takes the name between the last '|' (or the start) and that ':'.
                                // For "a:12|b:-1" the first pass adds "b" and cuts the string to
                                // "a:12"; the second finds id 12 and no '|', empties the string,
                                // and keys ends as ["b"].
                                while (tagString1.lastIndexOf(":") != -1) {
                                    String tagName = new String();
                                    tagName = tagString1.substring(tagString1.lastIndexOf(":") + 1, tagString1.length());
                                    if (tagName.equals("-1")) {
                                        String keyName = tagString1.substring(tagString1.lastIndexOf("|") + 1, tagString1.lastIndexOf(":"));
                                        LogUtil.e(keyName);
                                        keys.add(keyName);
                                    }
                                    LogUtil.e(tagString1);
                                    // With a '|' at index 0 or none at all, the entry just read
                                    // was the first one, so the string is emptied and the loop
                                    // ends.
                                    if (tagString1.lastIndexOf("|") == 0 || tagString1.lastIndexOf("|") == -1) {
                                        tagString1 = "";
                                    } else {
                                        remainingTags = tagString1.substring(0, tagString1.lastIndexOf("|"));
                                        tagString1 = remainingTags;
                                    }
                                }
                            }
                            //写入type
                            if (userOwnStoryTest.getType() == null || userOwnStoryTest.getType().equals("")) {
                                // Server types are used only when the local type string is empty.
                                // When it is not empty, types come from getType().
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("field_storytype");
                                    JSONArray jsonArray = jsonObject1.getJSONArray("und");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                                        String type = jsonObject3.getString("tid");
                                        types.add(type);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.e("错误2");
                                }

                            } else {
                                // Parsed like the first tag loop, but every id is kept, including
                                // -1. Ids come out in reverse order: "x:3|y:7|" gives ["7", "3"].
                                String typeString = userOwnStoryTest.getType();
                                LogUtil.e("type：" + typeString);
                                String remainingTypes;
                                while (typeString.lastIndexOf(":") != -1) {
                                    String typeName = new String();
                                    typeName = typeString.substring(typeString.lastIndexOf(":") + 1, typeString.lastIndexOf("|"));
                                    types.add(typeName);
                                    remainingTypes = typeString.substring(0, typeString.lastIndexOf(":") - 1);
                                    typeString = remainingTypes;
                                }
                            }
                            // An empty stored URL selects a request to ss/node_data/ with code 3.
                            // A stored URL becomes the target with code 4; post2Server writes that
                            // URL after an earlier publish.
                            if (userOwnStoryTest.getUrl() == null || userOwnStoryTest.getUrl().equals("")) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("type", "storyguide");
                                hashMap.put("title", storyInformation.getStoryName());

                                hashMap.put("field_storyguide_intro[und][0][value]", userOwnStoryTest.getIntro());
                                // target_id is recordName followed by the source story's nid in
                                // parentheses, for example "myrecord(42)".
                                hashMap.put("field_storyguide_source_r[und][0][target_id]", recordName + "(" + storyInformation.getStoryNid() + ")");
                                hashMap.put("field_storyguide_source_rid[und][0][value]", storyInformation.getStoryRandomID());
                                // The product field is sent only when the parsed story has a
                                // product ID.
                                if (storyInformation.getStoryProductID() != null) {
                                    hashMap.put("field_storyproduct[und][0][product_id]", storyInformation.getStoryProductID());
                                }
                                // Types and tags use the id as both the bracket key and the value,
                                // so a repeated id maps to the same key and is sent once. Keywords
                                // are keyed by their own text.
                                for (int i = 0; i < types.size(); i++) {
                                    hashMap.put("field_storytext_type[und][" + types.get(i) + "]", types.get(i) + "");
                                }
                                for (int i = 0; i < tags.size(); i++) {
                                    hashMap.put("field_storytext_tag[und][" + tags.get(i) + "]", tags.get(i) + "");
                                }
                                for (int i = 0; i < keys.size(); i++) {
                                    hashMap.put("field_keywords[und][" + keys.get(i) + "][value]", keys.get(i) + "");
                                }
                                LogUtil.e("post ->node");
                                //向story创建节点
                                requestManager.requestAsyn("ss/node_data/", 3, hashMap, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        post2Server(result, storyInformation, recordName, mUserOwnStory);
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                            } else {
                                // Builds the same fields as the create branch; only the target and
                                // the numeric code differ.
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("type", "storyguide");
                                hashMap.put("title", storyInformation.getStoryName());

                                hashMap.put("field_storyguide_intro[und][0][value]", userOwnStoryTest.getIntro());
                                hashMap.put("field_storyguide_source_r[und][0][target_id]", recordName + "(" + storyInformation.getStoryNid() + ")");
                                hashMap.put("field_storyguide_source_rid[und][0][value]", storyInformation.getStoryRandomID());
                                if (storyInformation.getStoryProductID() != null) {
                                    hashMap.put("field_storyproduct[und][0][product_id]", storyInformation.getStoryProductID());
                                }
                                for (int i = 0; i < types.size(); i++) {
                                    hashMap.put("field_storytext_type[und][" + types.get(i) + "]", types.get(i) + "");
                                }
                                for (int i = 0; i < tags.size(); i++) {
                                    hashMap.put("field_storytext_tag[und][" + tags.get(i) + "]", tags.get(i) + "");
                                }
                                for (int i = 0; i < keys.size(); i++) {
                                    hashMap.put("field_keywords[und][" + keys.get(i) + "][value]", keys.get(i) + "");
                                }
                                LogUtil.e("post ->node");
                                //更新已有节点
                                requestManager.requestAsyn(userOwnStoryTest.getUrl(), 4, hashMap, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        post2Server(result, storyInformation, recordName, mUserOwnStory);
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                });


    }

    /**
     * The nid is required. If it is missing or the reply does not parse, nid stays empty and
     * nothing is stored or uploaded. field_content_rid is optional: optJSONObject returns null
     * when it is absent or not an object, and contentId then stays empty.
     */
    private void post2Server(String result, StoryInformation storyInformation, final String recordName, final UserOwnStory mUserOwnStory) {
        if (result == null) {
            LogUtil.e("result error");
        } else {
            LogUtil.e(result);
            String nid = "";
            String contentId = "";
            try {
                JSONObject resultJson = new JSONObject(result);
                nid = resultJson.getString("nid");
                JSONObject contentArr = resultJson.optJSONObject("field_content_rid");
                if (contentArr != null && !contentArr.equals("[]")) {
                    // Only the value of the first entry in und is kept as the content id.
                    JSONObject jsonObject1 = contentArr.getJSONArray("und").getJSONObject(0);
                    contentId = jsonObject1.getString("value");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.e(nid);
            if (!nid.equals("")) {
                // Opens its own DBManager; the one passed to publicGDE is not kept by this class.
                DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                ContentValues contentValues = new ContentValues();
                // The row is updated before the file upload starts, so it holds the nid and URL
                // even when the upload fails, which is only logged.
                contentValues.put("my_story_publish_time", System.currentTimeMillis());
                // The next publicGDE call for this row sends its form to this URL and does not
                // create a new node.
                contentValues.put("my_story_url", MyConstant.COMPANY_SERVER + "ss/node_data/" + nid);
                contentValues.put("my_story_nid", nid);
                contentValues.put("my_story_content_id", contentId);
                dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{recordName});
                HashMap<String, String> hashMap = new HashMap<>();
                String filePath = mUserOwnStory.getRecording();
                // Only paths containing '.' are considered, and the text after the last '.'
                // chooses the action. "story.gde" gives "gde" and uploads the file; "gda" and any
                // other suffix upload nothing.
                if (filePath.lastIndexOf(".") != -1) {
                    String suffix = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
                    if (suffix.equals("gde")) {
                        LogUtil.e(filePath);
                        // Attaches the file under its own name to the new node. The success toast
                        // is shown only after this upload succeeds, not after the node request.
                        requestManager.requestFileAsyn("ss/node/" + nid + "/attach_file",
                                filePath,
                                new File(filePath).getName(),
                                11,
                                "application/octet-stream",
                                hashMap,
                                new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        CustomToast.showToast(context, R.string.publish_ok);
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                    }
                                });
                    } else if (suffix.equals("gda")) {
                    }
                }
                // Called whenever a nid was obtained, whatever the recording's suffix.
                up2Pci(nid, mUserOwnStory.getPicture());
            }
        }
    }

    private void up2Pci(String nid, String picture) {
        if (picture != null && nid != null && !nid.equals("")) {
            if (picture.equals("")) {

            }
        }
    }

}
