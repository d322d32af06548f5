/*
 * Saves a story and its ordered item list to the local database and publishes it to the server.
 * save writes or updates the stories row, then updateList replaces that story's rows in the list
 * table, and a local broadcast announces the change. publish builds a form map from the story's
 * name, intro, items, type string and tag string. It then reads the stored row by id to choose
 * between a new upload and an update, and sends the request asynchronously. After a new upload,
 * the returned nid and rid are written back to the row, and share is publish followed by opening
 * the share screen.
 */
package com.fenromex.story.mobile.android.presenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the context; each call opens its own DBManager, so an instance keeps no database
 * state between calls.
 */
public class CreateStoriesPresenter {

    /**
     * Used for the database, broadcasts, toasts and starting activities; publish with toShare
     * casts it to Activity, so in that case it must be one.
     */
    Context mContext;

    public CreateStoriesPresenter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     *
     * @param createTag  判断是新建故事 ：true ，还是已有故事 ：false
     */
    public TableStories save(boolean createTag, TableStories currentStories, ArrayList<StoryInformation> datas) {
        DBManager dbManager = new DBManager(mContext, DBHelper.getDBName(mContext));
        TableStories tableStories;

        if (createTag) {//新建故事的保存
            //存储入一个故事，将这个故事的id查出来，存入storylist的数据库
            dbManager.insertStoryInformation(TableStories.tableName, currentStories);
            // The insert does not hand back the new row's id, so the row is read back by name and
            // intro, highest id first, limited to one; two stories with the same name and intro
            // resolve to the latest.
            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStories.tableName, null, "stories_name = ? and stories_intro = ?", new String[]{currentStories.getName(), currentStories.getIntro()}, null, null, "stories_id DESC limit 1");
            LogUtil.e("arrayList.size:" + arrayList.size());

            // With no match the caller's object is returned unchanged: no list rows are written
            // and no broadcast is sent.
            if (arrayList == null || arrayList.size() == 0) {
                return currentStories;
            }
            tableStories = ((TableStories) arrayList.get(0));
            LogUtil.e("arrayList.size:" + arrayList.size());//存储入一个故事，将这个故事的id查出来
            // Uses the queried row, whose id is set, so the list rows point at the stored story.
            updateList(tableStories, datas, dbManager);
            LogUtil.e("id:" + tableStories.getId());
            LogUtil.e("name:" + tableStories.getName());
            LogUtil.e("intro:" + tableStories.getIntro());
            LogUtil.e("发送广播");
            // Tells local listeners that the stored stories changed; both branches send the same
            // action.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
            return tableStories;
        } else {//已有故事的保存
            //更新故事的内容
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("stories_name", currentStories.getName());
            contentValues1.put("stories_intro", currentStories.getIntro());
            contentValues1.put("stories_storytag", currentStories.getTag());
            contentValues1.put("stories_type", currentStories.getType());
            contentValues1.put("stories_nid", currentStories.getNid());
            contentValues1.put("stories_rid", currentStories.getRid());
            contentValues1.put("stories_pic", currentStories.getPic());
            dbManager.update(TableStories.tableName, contentValues1, "stories_id = ?", new String[]{currentStories.getId() + ""});
            updateList(currentStories, datas, dbManager);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
        }
        tableStories = currentStories;
        return tableStories;
    }

    private void updateList(TableStories tableStories, ArrayList<StoryInformation> datas, DBManager dbManager) {
        // Replace-all: every existing list row of this story is deleted first, so repeating the
        // call leaves one copy, and an empty datas leaves the story with no items.
        dbManager.deleteData(TableStoriesList.tableName, "stories_id = ?", new String[]{tableStories.getId() + ""});
        for (int i = 0; i < datas.size(); i++) {
            TableStoriesList tableStoriesList = new TableStoriesList();//此处datas的数据应该全部存入storyList表中
            tableStoriesList.setStoriesId(tableStories.getId());
            tableStoriesList.setStoryNid(datas.get(i).getStoryNid());
            tableStoriesList.setStoryRid(datas.get(i).getStoryRandomID());
            tableStoriesList.setStoryName(datas.get(i).getStoryName());
            // Order follows list position in steps of 1000: three items get 0, 1000 and 2000.
            tableStoriesList.setOrder(i * 1000);
            tableStoriesList.setStoriesName(tableStories.getName());//加入一个故事的名字，便于查询
            LogUtil.e("插入List:" + i + " 的 id 为：" + tableStories.getId());
            dbManager.insertStoryInformation(TableStoriesList.tableName, tableStoriesList);
        }
    }

    /**
     * 发布的方法
     *
     * @param tableStories 需要发布到服务器的故事
     * @param toShare  发布后是否跳转到分享界面
     */
    public void publish(final TableStories tableStories, ArrayList<StoryInformation> datas, final boolean toShare) {
        RequestManager requestManager = RequestManager.getInstance(mContext);
        HashMap<String, String> map = new HashMap<>();
        // Form fields for the request; body, item, type, tag and keyword entries use bracketed
        // keys such as body[und][0][value].
        map.put("title", tableStories.getName());
        map.put("type", "stories");
        map.put("body[und][0][value]", tableStories.getIntro());


        // Each item becomes one indexed target_id entry in the form name(nid); an item named Foo
        // with nid 12 at index 0 gives field_stories[und][0][target_id] = Foo(12).
        for (int i = 0; i < datas.size(); i++) {
            //name(nid)
            map.put("field_stories[und][" + i + "][target_id]", datas.get(i).getStoryName() + "(" + datas.get(i).getStoryNid() + ")");
        }


        //获取故事的type
        if (tableStories.getType() != null) {
            String typeString = tableStories.getType();
            LogUtil.e("type：" + typeString);
            // Walks the type string from its end: each pass takes the text between the last colon
            // and the last bar as an id, then cuts the string to before the character preceding
            // that colon. For a:1|b:2| it adds 2, cuts to a:1|, adds 1, and stops when no colon
            // remains.
            while (typeString.lastIndexOf(":") != -1) {
                String string = new String();
                string = typeString.substring(typeString.lastIndexOf(":") + 1, typeString.lastIndexOf("|"));
                // The id is both the key suffix and the value, so a repeated id yields one entry.
                map.put("field_storytype[und][" + string + "]", string);
                typeString = typeString.substring(0, typeString.lastIndexOf(":") - 1);
            }
        }

        //获取故事的tag
        if (tableStories.getTag() != null) {
            String tagString = tableStories.getTag();
            LogUtil.e("tag" + tagString);
            // Same walk as for types; for x:5|y:-1| it skips the -1 entry and then adds
            // field_storytag[und][5].
            while (tagString.lastIndexOf(":") != -1) {
                String string = new String();
                string = tagString.substring(tagString.lastIndexOf(":")  +  1, tagString.lastIndexOf("|"));
                //-1 为新增的标签，不作为已有标签提交
                LogUtil.e("tag" + string);
                if (!string.equals("-1")) {
                    map.put("field_storytag[und][" + string + "]", string);
                }
                LogUtil.e("tag" + "field_storytag[und][" + string + "]");
                tagString = tagString.substring(0, tagString.lastIndexOf(":")  -  1);
                LogUtil.e("tag" + tagString);
            }
            //处理新增的tag
            tagString = tableStories.getTag();
            LogUtil.e(tagString);
            LogUtil.e(tagString.lastIndexOf("|") + "");
            //先去掉末尾的|
            if (tagString.lastIndexOf("|") != -1) {
                // Drops everything from the last bar on, so the string ends with the last id:
                // x:5|y:-1| becomes x:5|y:-1.
                tagString = tagString.substring(0, tagString.lastIndexOf("|"));
            }
            LogUtil.e(tagString);
            int i = 0;
            while (tagString.lastIndexOf(":") != -1) {
                String string = new String();
                // The id here is the text after the last colon up to the end.
                string = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.length());
                LogUtil.e("---------------------" + string);
                LogUtil.e("---------------------" + tagString);
                if (string.equals("-1")) {//判断是否是自定义的tag
                    // For a -1 entry the name lies between the last bar, or the start when there
                    // is none, and the last colon; for x:5|y:-1 that is y, stored as
                    // field_keywords[und][0][value].
                    string = tagString.substring(tagString.lastIndexOf("|") + 1, tagString.lastIndexOf(":") );
                    LogUtil.e(string);
                    map.put("field_keywords[und][" + i + "][value]", string);
                    // The counter advances only for new tags, so keyword indexes run from 0
                    // without gaps.
                    i++;
                }
                LogUtil.e(tagString);
                // Cuts back to before the last bar; when there is no bar, or it is the first
                // character, the string empties and the loop ends. x:5|y:-1 becomes x:5, then
                // empty.
                if (tagString.lastIndexOf("|") == 0 || tagString.lastIndexOf("|") == -1) {
                    tagString = "";
                } else {
                    tagString = tagString.substring(0, tagString.lastIndexOf("|"));
                }

            }
        }

        // This manager is also captured by the success callback for the write-back.
        DBManager dbManager = new DBManager(mContext, DBHelper.getDBName(mContext));
        //然后根据id将rid和nid串起来，如果有rid，则是修改，否则，则是重新发布
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(TableStories.tableName, null, "stories_id = ?", new String[]{tableStories.getId() + ""}, null, null, null);
        final TableStories tempTableStories = (arrayList == null || arrayList.isEmpty()) ? tableStories : ((TableStories) arrayList.get(0));
        String url;
        int netType;
        url = "ss/node_data/";

        // An update needs both a non-empty rid and a non-zero id; the url then becomes
        // ss/node_data/<nid>/<rid> with type 4, otherwise the bare ss/node_data/ with type 3
        // creates a new node.
        if (!TextUtils.isEmpty(tempTableStories.getRid()) && tempTableStories.getId() != 0) {
            //有RID，是修改，将nid和rid拼入url
            url += tempTableStories.getNid() + "/" + tempTableStories.getRid();
            netType = 4;
        } else {
            //没有rid，是发布：insert
            netType = 3;
        }

       // Copied into a final local so the callback can tell an insert from an update.
       final int finalNetType = netType;
       requestManager.requestAsyn(url, netType, map, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
           @Override
           public void onReqSuccess(String result) {
               LogUtil.e(result);
               try {
                   // Only a new upload reads the response, which must be JSON with nid and
                   // field_content_rid values.
                   if (finalNetType == 3) {
                       LogUtil.e("插入数据库");
                       JSONObject jsonObject = new JSONObject(result);
                       String nidValue = jsonObject.getString("nid");
                       String ridValue = jsonObject.getString("field_content_rid");
                       // nid is parsed as an integer; a non-numeric value raises
                       // NumberFormatException, which the JSONException handler below does not
                       // catch.
                       tableStories.setNid(Integer.parseInt(nidValue));
                       tableStories.setRid(ridValue);
                       ContentValues contentValues1 = new ContentValues();
                       contentValues1.put("stories_nid", tableStories.getNid());
                       contentValues1.put("stories_rid", tableStories.getRid());
                       // Writes nid and rid to the row with the caller's id and also sets them on
                       // the caller's object, so a later publish of the same story reads a stored
                       // rid and becomes an update.
                       dbManager.update(TableStories.tableName, contentValues1, "stories_id = ?", new String[]{tableStories.getId() + ""});
                       LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.fenromex.story.mobile.createstoies.brocast"));
                       CustomToast.showToast(mContext, R.string.publish_ok);
                   } else {
                       CustomToast.showToast(mContext, R.string.publish_update);
                       LogUtil.e("更新数据库");
                   }
                   // The share screen gets a StoryInformation built from the caller's object,
                   // which after a new upload already carries the returned nid and rid; the
                   // current activity is then finished.
                   if (toShare) {
                       StoryInformation storyInformation = new StoryInformation();
                       storyInformation.setStoryName(tableStories.getName());
                       storyInformation.setStoryIntrodution(tableStories.getIntro());
                       storyInformation.setStoryNid(tableStories.getNid());
                       storyInformation.setStoryRandomID(tableStories.getRid());
                       storyInformation.setStoryTage(tableStories.getTag());
                       storyInformation.setStoryType(tableStories.getType());
                       Intent intent = new Intent(mContext, ShareActivity.class);
                       Bundle bundle = new Bundle();
                       bundle.putSerializable("myStory", storyInformation);
                       intent.putExtras(bundle);
                       mContext.startActivity(intent);
                       ((Activity)mContext).finish();
                   }
               } catch (JSONException e) {
                   // A malformed response stops handling here: no database write, no toast and no
                   // share screen.
                   e.printStackTrace();
               }
           }

           @Override
           public void onReqFailed(String errorMsg) {
               // Failures are only logged; nothing is shown to the user and this method writes
               // nothing to the database.
               LogUtil.e(errorMsg);
           }
       });

    }


    /**
     * Publishes and then opens the share screen, so mContext must be an Activity.
     */
    public void share(TableStories currentStories, ArrayList<StoryInformation> datas) {
        publish(currentStories, datas, true);

    }


}
