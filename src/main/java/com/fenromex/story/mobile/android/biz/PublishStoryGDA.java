/*
 * Publishes a locally recorded story to the server as a node linked to the source story it was
 * recorded against. publicGDA fetches the source node first. It then gathers tag, type and keyword
 * ids from the local row matching recordName, or from the fetched JSON when the local strings are
 * empty. With those it either updates the node at the row's stored url or creates a new one. Each
 * step runs in the callback of the previous request: post2Server reads the reply, writes the nid,
 * url and content id back to the local tables, and uploads the recording, then the picture.
 * Outcomes reach the caller only through PublishBack.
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

/**
 * State lives in the two fields below, which publicGDA sets and the later callbacks read, so a
 * second publicGDA call on the same instance replaces the context that an earlier, unfinished
 * publish will use.
 */
public class PublishStoryGDA {

    /**
     * Used after the fetch returns, for toasts, string resources and the DBManager that
     * post2Server opens.
     */
    private Context context;
    /**
     * Singleton from RequestManager.getInstance; post2Server reuses it for the recording upload,
     * while up2Pci fetches the instance again itself.
     */
    private RequestManager requestManager;


    /**
     * The dbManager is used only for the local row lookup, and recordName must match
     * my_story_file_name in that table. mUserOwnStory supplies the source ids, recording and
     * picture paths and the id used in story_url. publishBack may be null, in which case every
     * outcome is silent.
     */
    public void publicGDA(Context contextM, final DBManager dbManager, final String recordName, final UserOwnStory mUserOwnStory, final PublishBack publishBack) {
        context = contextM;

        requestManager = RequestManager.getInstance(context);

        LogUtil.e("mUserOwnStory.getStorySourceID()" + mUserOwnStory.getStorySourceID());
        LogUtil.e("mUserOwnStory.getStorySourceRandomID():" + mUserOwnStory.getStorySourceRandomID());
        // The source node path is built from the source id and random id; for source id 42 and
        // random id r7 it is "ss/node_data/42/r7".
        requestManager.requestAsyn("ss/node_data/" + mUserOwnStory.getStorySourceID() + "/" + mUserOwnStory.getStorySourceRandomID(), 5, new HashMap<String, String>(), new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                ParseJson parseJson = new ParseJson(context);

                // The parsed source gives the title, nid, random id and optional product id
                // written into the publish form.
                final StoryInformation storyInformation2 = parseJson.analyticalData(result);
                // A parse failure shows a toast and reports error(0).
                if (storyInformation2 == null) {
                    CustomToast.showToast(context, context.getString(R.string.parse_error));
                    if (publishBack != null) {
                        publishBack.error(0);
                    }
                } else {
                    // Each id or keyword becomes both the index and the value of a form key, so a
                    // repeated entry writes the same HashMap key twice and is sent once.
                    final ArrayList<String> tags = new ArrayList<>();//post的标签ID
                    final ArrayList<String> types = new ArrayList<>();//post的类型ID
                    final ArrayList<String> keys = new ArrayList<>();//post的关键词
                    //通过recordname 在本地db中找到自己的path ，intro
                    String[] ags = new String[]{recordName};
                    // Only the first matching row is used; it supplies the tag, type, intro, url
                    // and random id for this publish.
                    ArrayList<Object> list = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", ags, null, null, null);
                    final UserOwnStory userOwnStoryTest = (UserOwnStory) list.get(0);

                    // With no local tag string, tags are filled from the tids in the server's
                    // field_storytag and keys from the names in its field_keywords. Each try
                    // block fails on its own, so a missing field
                    // leaves that list empty and publishing continues.
                    if (userOwnStoryTest.getTag() == null || userOwnStoryTest.getTag().equals("")) {
                        //取出tags
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject dataJson = jsonObj.getJSONObject("field_storytag");
                            JSONArray dataArray = dataJson.getJSONArray("und");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject typeJSON = dataArray.getJSONObject(i);
                                String tag = typeJSON.getString("tid");
                                tags.add(tag);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e("错误3");
                        }
                        //------键
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject dataJson = jsonObj.getJSONObject("field_keywords");
                            JSONArray dataArray = dataJson.getJSONArray("und");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject typeJSON = dataArray.getJSONObject(i);
                                String tag = typeJSON.getString("name");
                                keys.add(tag);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e("错误3");
                        }
                    } else {
                        // The local tag string is read as name:id entries, each ending in '|',
                        // where an id of "-1" marks a keyword rather than a tag.
                        String tagString = userOwnStoryTest.getTag();

                        // Walks entries from the end. For "ab:12|cd:-1|" the first pass reads "-1"
                        // between the last ':' and last '|' and skips it; the cut leaves
                        // "ab:12|c", the next pass reads "12", and the cut leaves "a", which has
                        // no ':' so the loop stops.
                        while (tagString.lastIndexOf(":") != -1) {
                            String a = new String();
                            //tag
                            a = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.lastIndexOf("|"));
                            if (!a.equals("-1")) {
                                tags.add(a);
                            }
                            // Cutting one character before the last ':' drops that entry's id and
                            // leaves at most a name fragment after the previous '|', which never
                            // contains ':'.
                            tagString = tagString.substring(0, tagString.lastIndexOf(":") - 1);
                        }
                        // The keyword pass restarts from the full string because the tag loop
                        // consumed its copy.
                        tagString = userOwnStoryTest.getTag();
                        LogUtil.e(tagString);
                        LogUtil.e(tagString.lastIndexOf("|") + "");
                        if (tagString.lastIndexOf("|") != -1) {
                            tagString = tagString.substring(0, tagString.lastIndexOf("|"));
                        }
                        LogUtil.e(tagString);
                        // For "ab:12|cd:-1|" the string becomes "ab:12|cd:-1"; the first pass
                        // finds id "-1", adds keyword "cd" and cuts to "ab:12"; the second finds
                        // "12", adds nothing, and clears the string because no '|' remains.
                        while (tagString.lastIndexOf(":") != -1) {
                            String a = new String();
                            String key = "";
                            // The id is everything after the last ':' up to the end, not up to a
                            // '|'.
                            a = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.length());

                            if (a.equals("-1")) {
                                // The name runs from just after the last '|' to the last ':'; with
                                // no '|' left, lastIndexOf gives -1 so the name starts at index 0,
                                // as in "ab:-1" giving "ab".
                                key = tagString.substring(tagString.lastIndexOf("|") + 1, tagString.lastIndexOf(":"));
                                LogUtil.e(key);
                                keys.add(key);
                            }

                            LogUtil.e(tagString);
                            // Cuts back to the previous '|'. When none is left, tagString is cleared so
                            // the loop stops.
                            if (tagString.lastIndexOf("|") != 0 && tagString.lastIndexOf("|") != -1) {
                                tagString = tagString.substring(0, tagString.lastIndexOf("|"));
                            } else {
                                tagString = "";
                            }
                        }

                    }
                    // Server types are used only when the local type string is empty.
                    if (userOwnStoryTest.getType() == null || userOwnStoryTest.getType().equals("")) {

                        //-------type
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject dataJson = jsonObj.getJSONObject("field_storytype");
                            JSONArray dataArray = dataJson.getJSONArray("und");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject typeJSON = dataArray.getJSONObject(i);
                                String type = typeJSON.getString("tid");
                                types.add(type);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e("错误2");
                        }

                    } else {
                        // The type string uses the same name:id| layout, but every id is kept,
                        // including "-1"; "x:3|y:5|" yields types "5" then "3".
                        String type = userOwnStoryTest.getType();
                        LogUtil.e("type：" + type);
                        while (type.lastIndexOf(":") != -1) {
                            String a = new String();
                            a = type.substring(type.lastIndexOf(":") + 1, type.lastIndexOf("|"));
                            types.add(a);
                            // Same cut as the tag loop: it removes the last entry's id and leaves
                            // a fragment without ':'.
                            type = type.substring(0, type.lastIndexOf(":") - 1);
                        }
                    }


                    // Despite its name this holds the story time sent in field_storytime; it stays
                    // "" when the source has no readable time.
                    String intro = "";
                    //取出上次的时间值并加1
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        JSONObject dataJson = jsonObj.getJSONObject("field_storytime");
                        JSONArray dataArray = dataJson.getJSONArray("und");
                        JSONObject dateJSON = dataArray.getJSONObject(0);
                        intro = dateJSON.getString("value");
                        // The source time is parsed as a double and incremented, so a stored "4"
                        // is sent as "5.0", the Java double string form.
                        double a = Double.parseDouble(intro) + 1;
                        intro = a + "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // 已有url时更新已发表的记录
                    if (userOwnStoryTest.getUrl() != null && !userOwnStoryTest.getUrl().equals("")) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("type", "story");
                        params.put("title", storyInformation2.getStoryName());
                        params.put("field_storyintro[und][0][value]", userOwnStoryTest.getIntro());
                        params.put("field_storytime[und][0][value]", intro);
                        // The source reference is the record name followed by the source nid in
                        // parentheses, for example "rec1(42)".
                        params.put("field_sourcestory_r[und][0][target_id]", recordName + "(" + storyInformation2.getStoryNid() + ")");
                        params.put("field_sourcestory_rid[und][0][value]", storyInformation2.getStoryRandomID());
                        // The product field is sent only when the source story has a product id.
                        if (storyInformation2.getStoryProductID() != null) {
                            params.put("field_storyproduct[und][0][product_id]", storyInformation2.getStoryProductID());
                        }
                        for (int i = 0; i < types.size(); i++) {
                            // Type 3 becomes key "field_storytype[und][3]" with value "3".
                            params.put("field_storytype[und][" + types.get(i) + "]", types.get(i) + "");
                        }
                        for (int i = 0; i < tags.size(); i++) {
                            params.put("field_storytag[und][" + tags.get(i) + "]", tags.get(i) + "");
                        }
                        for (int i = 0; i < keys.size(); i++) {
                            // Keywords index by their own text, so keyword "cd" becomes
                            // "field_keywords[und][cd][value]" = "cd".
                            params.put("field_keywords[und][" + keys.get(i) + "][value]", keys.get(i) + "");
                        }

                        LogUtil.e("post ->node");
                        LogUtil.e("post ->getRandomID" + userOwnStoryTest.getRandomID());
                        // The update target is the stored url plus the local random id, for
                        // example the saved ".../ss/node_data/42" followed by "/" and that id.
                        requestManager.requestAsyn(userOwnStoryTest.getUrl() + "/" + userOwnStoryTest.getRandomID(), 4, params, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                // Both the update and the create path hand their reply to
                                // post2Server, which decides success from the returned nid.
                                post2Server(result, storyInformation2, recordName, mUserOwnStory, publishBack);
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                if (publishBack != null) {
                                    publishBack.error(0);
                                }

                            }
                        });
                    } else {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("type", "story");
                        params.put("title", storyInformation2.getStoryName());
                        params.put("field_storyintro[und][0][value]", userOwnStoryTest.getIntro());
                        params.put("field_storytime[und][0][value]", intro);
                        //关联源语记录的nui+rid   recordName 直接得到
                        params.put("field_sourcestory_r[und][0][target_id]", recordName + "(" + storyInformation2.getStoryNid() + ")");
                        params.put("field_sourcestory_rid[und][0][value]", storyInformation2.getStoryRandomID());
                        if (storyInformation2.getStoryProductID() != null) {
                            params.put("field_storyproduct[und][0][product_id]", storyInformation2.getStoryProductID());
                        }
                        for (int i = 0; i < types.size(); i++) {
                            params.put("field_storytype[und][" + types.get(i) + "]", types.get(i) + "");
                        }
                        for (int i = 0; i < tags.size(); i++) {
                            params.put("field_storytag[und][" + tags.get(i) + "]", tags.get(i) + "");
                        }
                        for (int i = 0; i < keys.size(); i++) {
                            params.put("field_keywords[und][" + keys.get(i) + "][value]", keys.get(i) + "");
                        }

                        LogUtil.e("post ->node");
                        // Creation posts the same form to the collection path with no node id; the
                        // server's reply supplies the new nid.
                        requestManager.requestAsyn("ss/node_data/", 3, params, AccessControl.ACCESSTYPE_UPLOAD,
                                new RequestManager.ReqCallBack<String>() {

                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result + "");
                                        post2Server(result, storyInformation2, recordName, mUserOwnStory, publishBack);

                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                        //发表失败
                                        if (publishBack != null) {
                                            publishBack.error(0);
                                        }

                                    }
                                });
                    }
                }
            }

            // A failed fetch reports error(0).
            @Override
            public void onReqFailed(String errorMsg) {
                // If the source node cannot be fetched, nothing is posted and no local data
                // changes.
                if (publishBack != null) {
                    publishBack.error(0);
                }
            }
        });
    }

    /**
     * Handles the server reply for a created or updated node. Without a nid, it reports error(0).
     * With a nid, it saves the publish to the local db and uploads the recording, then reports
     * okBack(1) and uploads the picture, or reports error(0) when the recording upload fails.
     */
    private void post2Server(String result, final StoryInformation storyInformation2, final String recordName, final UserOwnStory mUserOwnStory, final
    PublishBack publishBack) {
        // A null reply is only logged.
        if (result == null) {
            LogUtil.e("result error");
        } else {
            LogUtil.e(result);
            String nid = "";
            String contentId = "";
            try {
                JSONObject resultJson = new JSONObject(result);
                // nid is read before field_content_rid, so a reply with a nid but no content id
                // keeps the nid and leaves contentId as "".
                nid = resultJson.getString("nid");
                //获取性文章的ID和Randomid
                contentId = resultJson.getString("field_content_rid");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            LogUtil.e(nid);
            final String finalNid = nid;

            // An empty nid, whether missing from the reply or lost to a JSON error, takes the
            // failure branch below.
            if (!nid.equals("")) {
                //服务器返回nid
                //更新数据库中的nid  以便下次可以更新。

                final DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                ContentValues values = new ContentValues();
                values.put("my_story_publish_time", System.currentTimeMillis());
                // This stored url is the one publicGDA later extends with the random id; nid 42
                // gives MyConstant.COMPANY_SERVER + "ss/node_data/42".
                values.put("my_story_url", MyConstant.COMPANY_SERVER + "ss/node_data/" + nid);
                if (!nid.equals("")) {
                    values.put("my_story_nid", nid);
                }
                if (!contentId.equals("")) {
                    values.put("my_story_content_id", contentId);
                }
                LogUtil.e("post content id" + contentId);
                final String finalContentId = contentId;

                LogUtil.e(contentId);
                // The returned row count is only logged; a mismatch on recordName updates nothing
                // and publishing continues.
                int a = dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, values, "my_story_file_name = ?", new String[]{recordName});
                LogUtil.e("a :" + a);

                // The recording upload sends no extra form fields.
                HashMap<String, String> ff = new HashMap<>();
                String path = mUserOwnStory.getRecording();
                // The extension is the text after the last '.', so "dir/rec.gda" gives "gda"; only
                // a gda recording is uploaded, and any other extension, or a path without a '.',
                // ends the publish here.
                if (path.lastIndexOf(".") != -1) {
                    String type = path.substring(path.lastIndexOf(".") + 1, path.length());
                    LogUtil.e("gda上传:" + type);
                    if (!type.equals("gde") && type.equals("gda")) {
                        LogUtil.e("gda上传");
                        // The recording is attached to the new node through
                        // "ss/node/{nid}/attach_file", using the file's own name.
                        requestManager.requestFileAsyn("ss/node/" + nid + "/attach_file", path, new File(path).getName(), 12, "application/octet-stream", ff, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                //成功
                                LogUtil.e("gda上传:" + result);
                                CustomToast.showToast(context, R.string.publish_ok);
                                // Success is reported once the recording is up.
                                if (publishBack != null) {
                                    publishBack.okBack(1);
                                }
                                // Story table rows for this local story carry story_url "local:"
                                // plus its id, for example "local:7"; if any exist they receive
                                // the server nid and content id, and if none exist nothing
                                // changes.
                                ArrayList<Object> list = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()}, null, null, null);
                                if (list == null || list.size() == 0) {

                                } else {
                                    ContentValues storyTable = new ContentValues();
                                    storyTable.put("story_nid", finalNid);
                                    storyTable.put("story_random_nid", finalContentId);
                                    dbManager.update(DBHelper.DB_STORY_TABLE, storyTable, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()});
                                }

                                // The picture upload starts only after okBack has been sent, so
                                // its outcome never reaches the caller.
                                up2Pci(finalNid, mUserOwnStory.getPicture());
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                // At this point the node exists and the local row already holds
                                // its nid and url, yet the caller is told the publish failed.
                                LogUtil.e(errorMsg);
                                if (publishBack != null) {
                                    publishBack.error(0);
                                }
                            }
                        });
                    }
                }

            } else {
                //未返回nid   发表失败
                if (publishBack != null) {
                    publishBack.error(0);
                }
            }
        }
    }

    /**
     * Attaches the picture to the node's field_storypicture. It does nothing when the nid or the
     * picture path is null or empty, and the upload result is only logged.
     */
    private void up2Pci(String finalNid, String picture) {
        LogUtil.e("上传文件");
        if (picture == null || finalNid == null || finalNid.equals("") || picture.equals("")) {
        } else {
            RequestManager requestManager = RequestManager.getInstance(context);
            HashMap<String, String> params = new HashMap<>();
            // field_name selects which node field receives the attachment at the same attach_file
            // endpoint used for the recording.
            params.put("field_name", "field_storypicture");
            params.put("attach", "0");
            requestManager.requestFileAsyn("ss/node/" + finalNid + "/attach_file", picture, new File(picture).getName(), 6, "image/jpeg", params, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                }
            });
        }
    }

    /**
     * Every failure path in this class reports error(0), and the one success path reports
     * okBack(1), so the id values carry no further detail.
     */
    public interface PublishBack {
        void okBack(int id);

        void error(int id);
    }
}
