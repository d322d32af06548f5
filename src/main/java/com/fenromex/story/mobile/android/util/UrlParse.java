/*
 * Turns story link strings into StoryInformation records and stores them in the local story table
 * as favourites or planned stories. Each entry point first parses the link into the caller's
 * StoryInformation: links containing "/da/" go through parseBuyId, and for other links the text
 * before "[" becomes the URL. It then queries the table by story URL. A matching row is updated or
 * replaced; with no row, a request through RequestManager fetches data that ParseJson turns into
 * the row to insert. Outcomes are announced as broadcasts carrying a "state" extra, and the plan
 * path finishes by opening a date-time picker dialog.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

import java.util.List;

public class UrlParse {

    /**
     * 解析buy的带id url
     * 取出路径中各段的id
     */
    public String[] parseBuyId(String url) {
        // Each pass drops everything up to and including the next '/', so the host is never
        // stored. For the text after the first 8 characters "host/da/12/ab/34/cd[x]Title", slots 0
        // to 4 get da, 12, ab, 34 and cd, and slot 5 stays null.
        String str = url;
        String result;
        int i = 0;
        // Six slots hold at most six segments; a seventh would index past the array, and any
        // unused slots remain null.
        String[] stringst = new String[6];
        //去掉http://和后面的字段
        str = str.substring(8, str.length());
        //只要还有/就取值
        while (str.contains("/")) {
            //去掉/前面的值
            str = str.substring(str.indexOf("/") + 1, str.length());
            LogUtil.e(str);

            // The last segment has no '/' before its '[' and must contain '['; otherwise indexOf
            // returns -1 and subSequence throws.
            if (str.indexOf("/") != -1 && (str.indexOf("[") == -1 || str.indexOf("/") < str.indexOf("["))) {
                //第一种情况有后缀pv
                //取去掉后面的id
                result = (String) str.subSequence(0, str.indexOf("/"));
                stringst[i] = result;
                LogUtil.e(result);
            } else {
                //第二种情况没有后缀pv
                //取去掉后面的id
                result = (String) str.subSequence(0, str.indexOf("["));
                stringst[i] = result;
                LogUtil.e(result);
                break;

            }
            LogUtil.e(i + "");
            {
                i++;
            }
        }
        return stringst;
    }

    /**
     * 解析buy产品url
     * @param url
     * @return
     */
    public String[] parseBuyIdForProduct(String url) {
        // Reads exactly five segments: passes 0 to 3 take the text up to the next '/', and pass 4
        // takes the text up to '['. The text needs at least five '/' and a '[' after the last one;
        // otherwise indexOf returns -1 and subSequence throws. For example, "host/a/b/c/d/e[x]T"
        // gives a, b, c, d, e.
        String str = url;
        String result;
        String[] stringst = new String[5];
        //去掉http://和后面的字段
        str = str.substring(8,str.length());
        //位置：8
        //去掉/前面的值
        for (int j = 0; j < 5; j++) {
            str = str.substring(str.indexOf("/") + 1, str.length());
            //第一种情况有后缀pv
            if (j !=4) {
                //取去掉后面的id
                result = (String) str.subSequence(0, str.indexOf("/"));
                stringst[j] = result;
                LogUtil.e(result);
            }else {
                //第二种情况没有后缀pv
                //取去掉后面的id
                result = (String) str.subSequence(0, str.indexOf("["));
                stringst[j] = result;
                LogUtil.e(result);
            }
        }
        return stringst;
    }

    public void parseStoryUrlFavorite(final DBManager dbManager, final String url, StoryInformation storyInformation, Context context) {


        // For "/da/" links, slot 1 is parsed as the numeric node id, and Integer.parseInt throws
        // on non-digits. Slots 2 to 4 become the random and product ids. The stored URL is rebuilt
        // from the server constant and the node id instead of being taken from the link.
        if (url.contains("/da/")){
            String[] arg =new UrlParse().parseBuyId(url);
            // The title is everything after the first ']', so a link ending in "[x]Title" yields
            // "Title".
            int start = url.indexOf("]") + 1;
            String title = url.substring(start,url.length());
            storyInformation.setStoryNid(Integer.parseInt(arg[1]));
            storyInformation.setStoryRandomID(arg[2]);
            storyInformation.setStoryProductID(arg[3]);
            storyInformation.setStoryProductRandomID(arg[4]);

            String storyUrls = MyConstant.COMPANY_SERVER + "ss/node_data" + "/" +arg[1];



            storyInformation.setStoryUrl(storyUrls);
            storyInformation.setStoryName(title);

        }else {
            // Other links must contain '['; the stored URL is the text before it, and with no '['
            // the end index of -1 makes substring throw.
            int end = url.indexOf("[");
            String storyUrls = url.substring(0, end);
            int start = url.indexOf("]") + 1;
            String title = url.substring(start,url.length());

            storyInformation.setStoryUrl(storyUrls);
            storyInformation.setStoryName(title);
        }
        // Favourites added from a link pass true, so the receiver is asked to show its toast.
        dbFavo(dbManager,storyInformation,context,true);


    }
    /**
     * Stamps the record as an added favourite with the current time before any lookup, so every
     * path below stores or announces these values.
     */
    public void dbFavo(final DBManager dbManager,final StoryInformation storyInformation,final Context context, final boolean showTost){
        final long time = System.currentTimeMillis();
        storyInformation.setStoryState(DownLoadManager.STATE_ADD);

        storyInformation.setStoryAddedReason("FAVORITE");
        storyInformation.setStoryFavoriteState("TRUE");
        storyInformation.setStoryFavoriteTime(time);
        // The lookup is by story URL; an empty result means the story was never stored and must be
        // fetched from the server.
        List<Object> storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE,null,"story_url = ?", new String[]{storyInformation.getStoryUrl()},null,null,null);





        if (storyInformations.size()!=0){
            LogUtil.e("收藏有此url");

            for (int i = 0; i < storyInformations.size(); i++) {
                StoryInformation storyInformation2 = (StoryInformation) storyInformations.get(i);

                // The loop returns at the first row it acts on. A row that is already a favourite
                // and not deleted only triggers the favourite broadcast again, and the table is
                // left unchanged.
                if ( "TRUE".equals(storyInformation2.getStoryFavoriteState())&&!"DEL".equals(storyInformation2.getStoryState())){

                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_FAVORITE).putExtra("storyname", storyInformation.getStoryName()).putExtra("showToast",showTost));
                    return;

                }else {
                    // A row in state DEL is deleted and the new record inserted, so every stored
                    // column comes from the current record rather than from the deleted row.
                    if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl())&&"DEL".equals(storyInformation2.getStoryState())){
                        dbManager.deleteData(DBHelper.DB_STORY_TABLE, DBHelper.ID + " = ?", new String[]{storyInformation2.getStorySQLId() + ""});
                        dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE,storyInformation);

                        MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_FAVORITE).putExtra("storyname", storyInformation.getStoryName()).putExtra("showToast",showTost));

                        MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        return;

                    }else {
                        // Any other matching row keeps its other columns; only the favourite time
                        // and flag are overwritten, followed by both broadcasts.
                        if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl())){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                            contentValues.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{storyInformation2.getStorySQLId() + ""});

                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_FAVORITE).putExtra("storyname", storyInformation.getStoryName()).putExtra("showToast",showTost));

                            return;
                        }
                    }
                }
            }
        }else {
            LogUtil.e("收藏没有 这个url");
            LogUtil.e(storyInformation.getStoryUrl());
            //本地没有数据 则从网络获取数据并加入 收藏中
            String url = storyInformation.getStoryUrl();
            // A null random id becomes empty, so the request URL then ends with a bare '/', e.g.
            // ".../node_data/12/".
            String randomId ="" ;
            if (storyInformation.getStoryRandomID() != null) {
                randomId = storyInformation.getStoryRandomID();
            }
            RequestManager requestManager = RequestManager.getInstance(context);
            requestManager.requestAsyn(url + "/" + randomId, 0, null,
                    new RequestManager.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {


                            LogUtil.e(result);

                            // analyticalData gets the current record and the reply; a null return
                            // means the reply could not be used, so nothing is inserted and only a
                            // toast is shown.
                            StoryInformation storyInformation1 = new ParseJson(context).analyticalData(storyInformation, result);
                            if (storyInformation1 == null) {
                                CustomToast.showToast(context, context.getString(R.string.parse_error));
                            } else {
                                dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation1);
                                MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_FAVORITE).putExtra("storyname", storyInformation.getStoryName()).putExtra("showToast",showTost));

                                MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // On request failure the record is not stored; the error is logged and
                            // a toast reports it.
                            LogUtil.e(errorMsg);
                            CustomToast.showToast(context, "收藏失败");
                        }
                    });
        }
    }

    /**
     * Parses the link exactly as parseStoryUrlFavorite does, then stores the record in state
     * "plan" while still flagging it as a favourite.
     */
    public void parseStoryUrlPlan(final DBManager dbManager, final String url,final StoryInformation storyInformation, final Context context) {
        if (url.contains("/da/")){
            String[] arg =new UrlParse().parseBuyId(url);
            int start = url.indexOf("]") + 1;
            String title = url.substring(start,url.length());
            storyInformation.setStoryNid(Integer.parseInt(arg[1]));
            storyInformation.setStoryRandomID(arg[2]);
            storyInformation.setStoryProductID(arg[3]);
            storyInformation.setStoryProductRandomID(arg[4]);

            String storyUrls = MyConstant.COMPANY_SERVER + "ss/node_data" + "/" +arg[1];



            storyInformation.setStoryUrl(storyUrls);
            storyInformation.setStoryName(title);

        }else {
            int end = url.indexOf("[");
            String storyUrls = url.substring(0, end);
            int start = url.indexOf("]") + 1;
            String title = url.substring(start,url.length());

            storyInformation.setStoryUrl(storyUrls);
            storyInformation.setStoryName(title);
        }

        final long time = System.currentTimeMillis();
        // The plan state is written into the record itself, so the update below copies it into
        // story_state, and the dialog receives a record already in plan state.
        storyInformation.setStoryState("plan");
        storyInformation.setStoryAddedReason("FAVORITE");
        storyInformation.setStoryFavoriteState("TRUE");
        storyInformation.setStoryFavoriteTime(time);
        List<Object> storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE,null,"story_url = ?", new String[]{storyInformation.getStoryUrl()},null,null,null);
        if (storyInformations.size()!=0){
            for (int i = 0; i < storyInformations.size(); i++) {
                StoryInformation storyInformation2 = (StoryInformation) storyInformations.get(i);
                // Unlike dbFavo, an existing favourite gets no early return. A DEL row is replaced
                // by the new record, and any other matching row has its state switched to plan
                // along with fresh favourite fields.
                if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl())&&"DEL".equals(storyInformation2.getStoryState())){
                    LogUtil.e("删除再插入");
                    dbManager.deleteData(DBHelper.DB_STORY_TABLE, DBHelper.ID + " = ?", new String[]{storyInformation2.getStorySQLId() + ""});
                    dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE,storyInformation);
                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                    MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_PLAN).putExtra("storyname", storyInformation.getStoryName()));
                    // Each path that stores the record ends by opening the date-time picker for
                    // it, after the list and plan broadcasts have been sent.
                    DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null,storyInformation);
                    dateTimePicKDialog.dateTimePicKDialog();
                    return;
                }else {
                    if (storyInformation2.getStoryUrl().equals(storyInformation.getStoryUrl())){
                        LogUtil.e("更新数据库");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("story_state", storyInformation.getStoryState());
                        contentValues.put("story_favorite_time", storyInformation.getStoryFavoriteTime());
                        contentValues.put("story_favorite_state", storyInformation.getStoryFavoriteState());
                        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{storyInformation2.getStorySQLId() + ""});
                        MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_PLAN).putExtra("storyname", storyInformation.getStoryName()));

                        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null,storyInformation);
                        dateTimePicKDialog.dateTimePicKDialog();

                        return;
                    }
                }
            }
        }else {
            LogUtil.e("计划 这个url");
            LogUtil.e(storyInformation.getStoryUrl());

            //本地没有数据 则从网络获取数据并加入列表
            String storyUrl = storyInformation.getStoryUrl();
            RequestManager requestManager = RequestManager.getInstance(context);

            // As in dbFavo, a missing random id leaves the request URL ending in '/'.
            String randomId ="" ;
            if (storyInformation.getStoryRandomID() != null) {
                randomId = storyInformation.getStoryRandomID();
            }
            requestManager.requestAsyn(storyUrl+"/" + randomId, 0, null,
                    new RequestManager.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {

                            LogUtil.e(result);
                            StoryInformation storyInformation1 = new ParseJson(context).analyticalData(storyInformation, result);
                            if (storyInformation1 == null) {
                                CustomToast.showToast(context, context.getString(R.string.parse_error));
                            } else {
                                LogUtil.e("插入数据库");
                                dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, storyInformation1);
                                MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                                MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.STATE_PLAN).putExtra("storyname", storyInformation.getStoryName()));

                                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(context, null,storyInformation);
                                dateTimePicKDialog.dateTimePicKDialog();

                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.e(errorMsg);
                           // The failure toast uses a string resource, and the record is not
                           // stored.
                           CustomToast.showToast(context, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                        }
                    });



        }
    }
}
