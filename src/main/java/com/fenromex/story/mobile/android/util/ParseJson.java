/*
 * Turns a story JSON document into a StoryInformation. Both analyticalData entry points call
 * par2StoryInformation, which parses the text into the shared jsonObject field. It then pulls each
 * value through the two-argument anaylyJArray, which reads that same field. Each value sits under
 * a field name as an object whose "und" array holds items, and the chosen key of each item is
 * joined with spaces. Recording and picture paths are rewritten by ServicesConfig and prefixed
 * with MyConstant.COMPANY_SERVER. A listed sentence file is downloaded through RequestManager, and
 * on success its local path is written to the story table.
 */
package com.fenromex.story.mobile.android.util;

import android.content.ContentValues;
import android.content.Context;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 此类为工具类 */
public class ParseJson {
    /**
     * Set by par2StoryInformation and read by the two-argument anaylyJArray, so that method only
     * works after a parse has begun on this instance.
     */
    private JSONObject jsonObject;

    /**
     * Buffer shared by calls of the two-argument anaylyJArray; each call that returns normally
     * empties it first.
     */
    private StringBuffer sb = new StringBuffer();
    private Context context;

    public ParseJson(Context context) {
        this.context = context;
    }

    /**
     * 解析Json数据并填入给定的StoryInformation
     * @param mStoryInformation 准备要填充的StoryInformation
     * @param json 需要转换的Json数据
     * @return 转换成功的StoryInformation，解析错误时为null */
    public StoryInformation analyticalData(StoryInformation mStoryInformation,
            String json) {
        // Only JSONException is caught and turned into a null result; a NumberFormatException from
        // the nid, created or story time values reaches the caller.
        StoryInformation okSt = null;
        try {
            okSt = par2StoryInformation(json, mStoryInformation);
        } catch (JSONException e) {
            LogUtil.e("解析错误");
            e.printStackTrace();
        }
        return okSt;
    }
    /**
     * Works like the other overload but fills a fresh StoryInformation, so every field not found
     * in the JSON keeps its constructor default; returns null on a JSONException.
     */
    public StoryInformation analyticalData(
            String json) {
        StoryInformation resultInformation = null;
        try {
           StoryInformation resultInformation1 =new StoryInformation();
            resultInformation = par2StoryInformation(json, resultInformation1);
        } catch (JSONException e) {
            LogUtil.e("解析错误");
            e.printStackTrace();
        }
        return resultInformation;
    }

    private  StoryInformation par2StoryInformation(String json, final StoryInformation resultInformation) throws JSONException {
        jsonObject = new JSONObject(json);
        LogUtil.e("解析开始");
        // title, nid and created are required: getString throws JSONException when any of them is
        // absent, and the callers turn that into null.
        resultInformation.setStoryName(jsonObject.getString("title"));// 名字
        int nidI = Integer.parseInt(jsonObject.getString("nid"));
        LogUtil.e("nid---------------   " + nidI + "");
        resultInformation.setStoryNid(nidI);// nid
        // created is multiplied by 1000 as a long, e.g. "120" becomes 120000.
        resultInformation.setStoryTime(Long.parseLong(jsonObject
                .getString("created")) * 1000);// 时间
        LogUtil.e("tag");
        resultInformation.setStoryTage(anaylyJArray("field_storytag", "name"));// 标签
        LogUtil.e("设置type");
        resultInformation.setStoryType(anaylyJArray("field_storytype", "name"));// 类型
        LogUtil.e("设置故事介绍");
        resultInformation.setStoryIntrodution(anaylyJArray("field_storyintro",
                "safe_value"));// 介绍
        LogUtil.e("设置故事录音URL");
        String downUrl = anaylyJArray("field_storyrecord", "uri");// 故事录音
        // The URL is set only when the field has values; otherwise whatever the passed-in object
        // already held stays, as the log after this block shows.
        if (!"".equals(downUrl)) {
            LogUtil.e("downUrl:" + downUrl);
            downUrl = new ServicesConfig().changeServicesUrl(context, downUrl);
            LogUtil.e("downUrl:" + downUrl);
            resultInformation.setStoryRecordingUrl(MyConstant.COMPANY_SERVER
                    + downUrl);// 设置录音的URL
        }
        LogUtil.e("downUrl:" + resultInformation.getStoryRecordingUrl());
        String picUrl = anaylyJArray("field_storypicture", "uri");
        LogUtil.e(picUrl);
        if (!"".equals(picUrl)) {
            String picnewUrl = new ServicesConfig().changeServicesUrl(
                    context, picUrl);
            LogUtil.e(picnewUrl);
            resultInformation.setStoryPictureUrl(MyConstant.COMPANY_SERVER
                    + picnewUrl);// 设置图片URL
        }
        // Unlike the fields around it, the story id is set even when the result is empty.
        resultInformation.setStoryId(anaylyJArray("field_storyid", "value"));
        LogUtil.e("--------");
        String storyLenth = anaylyJArray("field_storytime", "value");// 录音时长
        if (!"".equals(storyLenth)) {
            LogUtil.e("field_storytime:" + Double.parseDouble(storyLenth)
            * 60 * 1000);
            // The value is scaled by 60 * 1000 and truncated toward zero, e.g. "2.5" gives 150000
            // and "0.00001" gives 0; a non-numeric value throws NumberFormatException.
            int lengthMs = (int) (Double.parseDouble(storyLenth) * 60 * 1000);// 取整的时长
            LogUtil.e("时长：" + lengthMs);
            resultInformation.setStoryLenth(lengthMs);// 设置录音时长。
        } else {
            // A missing or empty value stores 0 rather than keeping the object's earlier length.
            resultInformation.setStoryLenth(0);
        }
        String randomID = anaylyJArray("field_content_rid", "value");// 随机id
        LogUtil.e("field_storyrandomid:" + randomID);
        if (!"".equals(randomID)) {
            resultInformation.setStoryRandomID(randomID);// 设置随机id
        }
        String productID = anaylyJArray("field_storyproduct", "product_id");// 产品id
        LogUtil.e("productID:" + productID);
        if (!"".equals(productID)) {
            resultInformation.setStoryProductID(productID);// 设置产品id
        }
        String sourceStoryId = anaylyJArray("field_sourcestory_r", "target_id");// 原故事id
        LogUtil.e(sourceStoryId);
        if (!"".equals(sourceStoryId)) {
            resultInformation.setSourceStoryNid(sourceStoryId);
        }
        String sourceStoryRandomId = anaylyJArray("field_sourcestory_rid",
                "value");
        LogUtil.e(sourceStoryRandomId);
        if (!"".equals(sourceStoryRandomId)) {
            resultInformation.setSourceStoryRandomId(sourceStoryRandomId);
        }

        // 下载句子标记文件。
        final String sentenceFile = anaylyJArray("field_storysentencefile", "uri");
        LogUtil.e(sentenceFile);
        if (!"".equals(sentenceFile)) {
            String sentenceUrl = new ServicesConfig().changeServicesUrl(context, sentenceFile);
            LogUtil.e(sentenceUrl);
            // Keeps the text after the last slash, e.g. "/files/a/s1.txt" gives "s1.txt"; with no
            // slash the whole URL is kept.
            String sentenceName = sentenceUrl.substring(sentenceUrl.lastIndexOf("/") + 1,sentenceUrl.length());
            LogUtil.e(sentenceName);
            String localUri = MyConstant.SDSTORAGE + MyConstant.getUserName(context)
                    + "/story/" + sentenceName;
            // The local path is stored before the download runs, so the returned object names the
            // file whether or not the download succeeds.
            resultInformation.setSentenceFile(localUri);
            RequestManager mRequestManager = RequestManager.getInstance(context);
            mRequestManager.downLoadFile(sentenceUrl, localUri, new RequestManager.ReqCallBack<File>() {

                @Override
                public void onReqSuccess(File result) {
                    // The story URL is read when this callback runs, not during parsing, so the
                    // row updated is the one matching the URL the object holds at that moment.
                    String url = resultInformation.getStoryUrl();
                    DBManager dbManager = new DBManager(context, DBHelper.getDBName(context));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("story_sentence_file", resultInformation.getSentenceFile());
                    dbManager.update(DBHelper.DB_STORY_TABLE,
                            contentValues,"story_url = ?",new String[]{url});
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    // On failure the table is not updated; only the message is logged.
                    LogUtil.e(errorMsg);
                }
            });
        }
        LogUtil.e(resultInformation.getSentenceFile());

        LogUtil.e("解析完成");
        
        return resultInformation;
    }

    /**
     * Returns "" when arg1 is absent or not a JSON object, since optJSONObject then yields null,
     * as for an empty array. Otherwise it reads the "und" array, which must exist, and joins the
     * non-empty arg2 values of its items with single spaces. Example: items {name:"a"}, {name:""}
     * and {name:"b"} give "a b". Items that lack arg2 are skipped too.
     */
    public String anaylyJArray(String arg1, String arg2) throws JSONException {
        if ((jsonObject.optJSONObject(arg1)) == null
                || jsonObject.optJSONObject(arg1).equals("[]")) {
            return "";
        } else {
            JSONObject jsonObj = jsonObject.getJSONObject(arg1);
            JSONArray jsonArray = jsonObj.getJSONArray("und");
            JSONObject jsonObject2;
            String g;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject2 = jsonArray.getJSONObject(i);
                g = jsonObject2.optString(arg2);
                if (g != null && !g.equals("")) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(g);
                }

            }
            String string = sb.toString();
            // Clearing the shared buffer keeps the next field from starting with this one's text.
            sb.delete(0, sb.length());
            return string;

        }

    }

    /**
     * Works on the given object instead of the shared field and uses its own buffer. Every item
     * must contain arg2, since getString throws otherwise. Empty values are kept, so {v:"a"},
     * {v:""} gives "a " with a trailing space.
     */
    public String anaylyJArray(JSONObject js, String arg1, String arg2)
            throws JSONException {
        if (js.optJSONObject(arg1) == null) {
            return "";
        }
        JSONObject jsonObj = js.getJSONObject(arg1);
        StringBuffer sb = new StringBuffer();
        JSONArray jsonArray;

        jsonArray = jsonObj.getJSONArray("und");

        JSONObject jsonObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            sb.append(jsonObject.getString(arg2));
            if (i != jsonArray.length() - 1) {
                sb.append(" ");
            }
        }
        String string = sb.toString();
        sb.delete(0, sb.length());
        return string;
    }

    /**
     * Builds a pipe-framed list of arg2:arg3 pairs, e.g. items {k:"x",v:"1"} and {k:"y",v:"2"}
     * give "|x:1|y:2|". An empty "und" array gives "|" and a missing arg1 gives "". getString
     * throws JSONException if an item lacks either key.
     */
    public String anaylyJArray(JSONObject js, String arg1, String arg2, String arg3) throws JSONException {
        if (js.optJSONObject(arg1) == null) {
            return "";
        }
        JSONObject jsonObj = js.getJSONObject(arg1);
        StringBuffer sb = new StringBuffer();
        sb.append("|");
        JSONArray jsonArray;
        jsonArray = jsonObj.getJSONArray("und");
        JSONObject jsonObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            LogUtil.e(jsonObject.toString());
            if (jsonObject.optString(arg2) != null) {
                sb.append(jsonObject.getString(arg2));
                sb.append(":");
            }
            if (jsonObject.optString(arg3) != null) {
                sb.append(jsonObject.getString(arg3));
                sb.append("|");
            }
        }
        String string = sb.toString();
        LogUtil.e(string);
        sb.delete(0, sb.length());
        return string;
    }

}
