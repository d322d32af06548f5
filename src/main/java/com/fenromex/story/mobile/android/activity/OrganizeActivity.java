/*
 * Edits one locally stored match draft and publishes it to a server. onCreate either inserts a new
 * row, found again by a timestamp placeholder name, or loads an existing entity passed in the
 * intent; the row id in sqlId then keys every update and delete, and onDestroy removes the row
 * unless isSave was set. Story types and tags are picked in other activities and come back through
 * onActivityResult, where they are serialized into typeSB and tagSB as "|name:code|..." strings,
 * with code -1 marking a custom tag. publishMatch saves first, turns those strings into form
 * fields, optionally checks custom tag names with the server, and hands the map to uploadMatch,
 * which creates or updates the remote node, records its nid and rid in the row and attaches the
 * cover picture. Row changes are followed by a local broadcast so the match list can refresh.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableMatch;
import com.fenromex.story.mobile.android.entity.MatchEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizeActivity extends CompatStatusBarActivity {
    @Bind(R.id.et_create_fragment_story_title)
    EditText nameET;
    @Bind(R.id.organiser_et)
    EditText organiserET;
    @Bind(R.id.et_create_fragment_story_content)
    EditText introET;
    @Bind(R.id.et_create_fragment_story_introduction)
    EditText ruleET;

    // 故事标签
    private int[] tagCodes;
    /**
     * Tag names and tagCodes are parallel arrays: index i holds one tag's name and its numeric
     * code. Both stay null until the first successful fetch in getStoryTag, after which they are
     * reused without another request.
     */
    private String[] nItems;
    /**
     * Selected tags serialized as a leading "|" followed by "name:code|" per tag, e.g.
     * "|Foo:-1|Bar:12|"; a code of -1 marks a custom tag typed by the user. publishMatch and
     * tagHandler parse this exact format, and save copies it to the entity.
     */
    private StringBuffer tagSB = new StringBuffer();
    /**
     * Maps each tag name to its code as a string; it is filled from nItems and tagCodes only while
     * still empty, so later fetches do not refresh it.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();

    // 故事分类
    private HashMap<String, String> hashMap2 = new HashMap<String, String>();
    /**
     * Selected types in the same "|name:code|" format as tagSB, rebuilt by typeDialogSure from
     * isChooseType and the names in mItems.
     */
    private StringBuffer typeSB = new StringBuffer();
    // 故事分类 对应的数据
    private String[] mItems;// 故事类型数组
    private int[] typeCodes;// 故事类型对应的code数组
    // 故事分类， 选择的结果
    private boolean[] isChooseType;
    // 故事标签， 选择的结果
    private boolean[] isChoose;
    private MyApplication mMyApplication;
    private MyProgressDialog myProgressDialog;

    /**
     * The draft being edited; after onCreate its id equals sqlId, and uploadMatch updates the row
     * by this entity's id.
     */
    MatchEntity matchEntity;
    DBManager dbManager;
    /**
     * Row id of the draft in the match table; -1 until onCreate reads the intent extra or inserts
     * a new row. delete, save and onDestroy all address the row through it.
     */
    int sqlId = -1;
    private SelectLocaPic mSelectLocaPic;
    private String picUri = ""; // 如果有选封面图片，这个就不是空的
    /**
     * True once the row should outlive the screen: set by save, and by onCreate when an existing
     * match is opened. onDestroy deletes the row while this is still false, so a brand-new draft
     * left without saving is discarded.
     */
    boolean isSave = false;



    /**
     * 更改相应的授权协议
     */
    @OnClick(R.id.bottom)
    public void changeSelectProtocol() {
        LogUtil.e("--------");
    }


    @OnClick(R.id.btn_create_fragment_pic)
    public void selectPic() {
        LogUtil.e("--------");
        // The picker is created lazily and kept, because onActivityResult later calls back into
        // the same instance (setObtainPicResult, getPath, getImageToView) to read the picked file.
        if (mSelectLocaPic == null) {
            mSelectLocaPic = new SelectLocaPic();
        }
        mSelectLocaPic.obtainPic(this);
    }

    /**
     * 保存
     */
    @OnClick(R.id.sure)
    public void sure() {
        // Passing true shows the success toast; publishMatch calls save(false), so only the
        // publish result is announced there.
        save(true);

    }

    /**
     * 删除
     */
    @OnClick(R.id.btn_alldetails_delete)
    public void delete() {
        //显示弹框
        MyAlertDialog alertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), getString(R.string.write_story_activity_delete_text));
        // The confirm button deletes the row by sqlId, broadcasts the list refresh and finishes;
        // cancel only closes the dialog and keeps the row.
        alertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dbManager.deleteData(TableMatch.TABLENAME, TableMatch.ID + " = ?", new String[]{sqlId + ""});
                //通知matchfragment 更新列表
                LocalBroadcastManager.getInstance(OrganizeActivity.this).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                finish();
            }
        }).create().show();

    }

    /**
     * 故事类型
     */
    @OnClick(R.id.btn_create_fragment_storyType)
    public void getType() {
        // The progress dialog is shown first; getStoryType dismisses it on every path, including
        // the offline one.
        dialogShow();
        getStoryType();
    }

    /**
     * 故事标签
     */
    @OnClick(R.id.btn_create_fragment_storyTag)
    public void getTag() {
        // Unlike getType, the network check happens before the progress dialog is shown, so when
        // offline the user sees only the toast.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            dialogShow();
            getStoryTag();
        }

    }

    /**
     * 保存
     */
    private boolean save(boolean needToast) {
        // Returns false without touching the entity or the row when a field is blank; fields are
        // checked in the order title, organiser, intro, rule, and only the first blank one is
        // reported.
        boolean flag = false;
        String title = nameET.getText().toString();
        String organiser = organiserET.getText().toString();
        String intro = introET.getText().toString();
        String rule = ruleET.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CustomToast.showToast(this, "请填写相应名字");
        } else if (TextUtils.isEmpty(organiser)) {
            CustomToast.showToast(this, "请填写相应主办方");
        } else if (TextUtils.isEmpty(intro)) {
            CustomToast.showToast(this, "请填写相应简介");
        } else if (TextUtils.isEmpty(rule)) {
            CustomToast.showToast(this, "请填写相应规则");
        } else {
            matchEntity.setName(title);
            matchEntity.setHost(organiser);
            matchEntity.setIntro(intro);
            matchEntity.setDetail(rule);
            // Picture, tags and types are copied only when non-empty, so a value already on the
            // entity (from the intent or an earlier save) is kept rather than cleared.
            if (!TextUtils.isEmpty(picUri)) matchEntity.setMatchPic(picUri);
            if (!TextUtils.isEmpty(tagSB.toString())) matchEntity.setStoryTag(tagSB.toString());
            if (!TextUtils.isEmpty(typeSB.toString())) matchEntity.setStoryType(typeSB.toString());
            LogUtil.e(matchEntity.toString());

            /**
             * 数据的保存
             */
            ContentValues values = new ContentValues();
            values.put(TableMatch.MATCH_NAME, matchEntity.getName());
            values.put(TableMatch.MATCH_INTRO, matchEntity.getIntro());
            values.put(TableMatch.MATCH_STORYTAG, matchEntity.getStoryTag());
            values.put(TableMatch.MATCH_STORYTYPE, matchEntity.getStoryType());
            values.put(TableMatch.MATCH_PIC, matchEntity.getMatchPic());
            values.put(TableMatch.MATCH_DETAIL, matchEntity.getDetail());
            values.put(TableMatch.MATCH_HOST, matchEntity.getHost());
            // isSave is set before the update so that onDestroy keeps the row; only the seven
            // content columns are written, leaving nid, rid, state and type as they are.
            isSave = true;
            dbManager.update(TableMatch.TABLENAME, values, TableMatch.ID + " = ?", new String[]{sqlId + ""});
            //通知matchfragment 更新列表
            LocalBroadcastManager.getInstance(OrganizeActivity.this).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
            if (needToast) {
                CustomToast.showToast(this, "保存成功");
            }
            flag = true;

        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A draft inserted by onCreate and never saved is removed here; for matches opened from an
        // existing row isSave is already true.
        if (!isSave) {
            dbManager.deleteData(TableMatch.TABLENAME, TableMatch.ID + " = ?", new String[]{sqlId + ""});
        }
    }

    /**
     * 返回
     */
    @OnClick(R.id.goback)
    public void goBack() {
        // Always reports RESULT_OK to the caller, whether or not anything was saved.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 发布
     */
    @OnClick(R.id.publish)
    public void publishMatch() {
        // Publishing stops here when save fails validation, so name, detail, intro and host are
        // all non-empty in the map built below.
        boolean isSaveOk = save(false);
        LogUtil.e(matchEntity.getStoryTag());
        LogUtil.e(matchEntity.getStoryType());
        if (isSaveOk) {
            final RequestManager requestManager = RequestManager.getInstance(OrganizeActivity.this);
            final HashMap<String, String> postMap = new HashMap<String, String>();
            postMap.put("type", "match");//竞赛
            postMap.put("title", matchEntity.getName());
            postMap.put("body[und][0][value]", matchEntity.getDetail());//规则
            postMap.put("field_storiesintro[und][0][value]", matchEntity.getIntro());//简介
            postMap.put("field_host[und][0][value]", matchEntity.getHost());//主办方

            // 故事类型 field_storytype[und][neme:tid| ]
            if (matchEntity.getStoryType() != null) {
                String tagString = matchEntity.getStoryType();
                // Walks the type string from the end: it takes the code between the last ":" and
                // the last "|", then cuts the string to just before that ":" minus one more
                // character. For "|A:3|B:7|" the first pass yields 7 and leaves "|A:3|", the
                // second yields 3 and leaves "|", which ends the loop. Each code is sent as both
                // key and value.
                while (tagString.lastIndexOf(":") != -1) {
                    String okTag = new String();
                    okTag = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.lastIndexOf("|"));
                    postMap.put("field_storytype[und][" + okTag + "]", okTag);
                    tagString = tagString.substring(0, tagString.lastIndexOf(":") - 1);
                }
            }

            // 故事标签 field_storytag[und][name|tid ]
            if (matchEntity.getStoryTag() != null) {
                String tagString = matchEntity.getStoryTag();
                // 自定义标签校验服务  storytag-list-json-check
                String temptag = tagString;

                // A tag code of -100 switches to server-side checking: all tag names are collected
                // and sent to storytag-list-json-check, and publishing continues only from that
                // request's success callback.
                if (!TextUtils.isEmpty(temptag) && temptag.contains("-100")) {
                    HashMap<String, String> tagHashMap = new HashMap<String, String>();
                    final ArrayList<String> valueArr = new ArrayList<String>();
                    int i = 0;
                    // Cuts one name per pass: the text between the "|" before the first ":" and
                    // that ":". For "|X:-100|Y:5|" the passes yield X then Y, sent as name_0 and
                    // name_1, and leave "5|", which has no ":".
                    while (temptag.contains(":")) {
                        valueArr.add(temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1, temptag.indexOf(":")));
                        tagHashMap.put("name_" + i, temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1, temptag.indexOf(":")));
                        i++;
                        temptag = temptag.substring(temptag.indexOf(":") + 1, temptag.length());
                    }
                    requestManager.requestAsyn("storytag-list-json-check", 5, tagHashMap, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e(result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                                // Each node the server returns is sent as a known tag by its tid,
                                // and its name is removed from valueArr; the names left over are
                                // sent as free keywords numbered from 0.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i).getJSONObject("node");
                                    String tid = jsonObject2.getString("tid");
                                    postMap.put("field_storytag[und][" + tid + "]", tid);
                                    valueArr.remove(jsonObject2.getString("name"));
                                }
                                for (int j = 0; j < valueArr.size(); j++) {
                                    postMap.put("field_keywords[und][" + j + "][value]", valueArr.get(j));
                                }

                                uploadMatch(postMap, requestManager);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {

                        }
                    });
                    // Returns so the uploadMatch call at the end of the method does not also run;
                    // the callback above performs the upload.
                    return;
                }

                LogUtil.e("tag" + tagString);
                int i = 0;
                // Same backward walk as for types, except that custom tags with code -1 are not
                // sent as storytag entries. The counter i is reused below to number keywords from
                // 0.
                while (tagString.lastIndexOf(":") != -1) {
                    String okTag = new String();
                    okTag = tagString.substring(tagString.lastIndexOf(":") + 1, tagString.lastIndexOf("|"));
                    LogUtil.e("tag" + okTag);
                    if (okTag.equals("-1")) {

                    } else {
                        postMap.put("field_storytag[und][" + okTag + "]", okTag);
                    }
                    LogUtil.e("tagfield_storytag[und][" + okTag + "]");
                    tagString = tagString.substring(0, tagString.lastIndexOf(":") - 1);
                    LogUtil.e("tag" + tagString);
                }
                // 自定义标签 field_keywords[und][delta][value]
                String tagString2 = matchEntity.getStoryTag();
                LogUtil.e(tagString2);
                LogUtil.e("" + tagString2.lastIndexOf("|"));
                // Keywords pass: dropping everything from the last "|" turns "|Foo:-1|Bar:12|"
                // into "|Foo:-1|Bar:12". Each pass reads the code after the last ":"; on -1, the
                // name between the previous "|" and that ":" becomes keyword i. Here 12 is
                // skipped, then "Foo" becomes field_keywords[und][0][value], and the loop ends
                // when the last "|" sits at index 0.
                if (tagString2.lastIndexOf("|") != -1) {
                    tagString2 = tagString2.substring(0, tagString2.lastIndexOf("|"));
                }
                LogUtil.e(tagString2);
                while (tagString2.lastIndexOf(":") != -1) {
                    String okTag = new String();
                    okTag = tagString2.substring(tagString2.lastIndexOf(":") + 1, tagString2.length());
                    LogUtil.e("---------------------" + okTag);
                    LogUtil.e("---------------------" + tagString2);
                    if (okTag.equals("-1")) {
                        String value = tagString2.substring(tagString2.lastIndexOf("|") + 1, tagString2.lastIndexOf(":"));
                        LogUtil.e(value);
                        postMap.put("field_keywords[und][" + i + "][value]", value);
                        i += 1;
                    }
                    LogUtil.e(tagString2);
                    // Clears the string once no "|" is left before the current entry, which ends
                    // the loop instead of cutting again.
                    if (tagString2.lastIndexOf("|") == 0 || tagString2.lastIndexOf("|") == -1) {
                        tagString2 = "";
                    } else {
                        tagString2 = tagString2.substring(0, tagString2.lastIndexOf("|"));
                    }
                }
            }
            uploadMatch(postMap, requestManager);
        }

    }

    /**
     * A non-zero nid means the match was published before, so the node at ss/node_data/nid/rid is
     * updated; otherwise a new node is created at ss/node_data/. Both success callbacks do the
     * same work: parse nid and field_content_rid from the reply, mark the entity as network and
     * pending review, write these four columns to the row by the entity's id, broadcast the list
     * refresh, and attach the cover picture.
     */
    private void uploadMatch(final HashMap<String, String> postMap, final RequestManager requestManager) {
        if (matchEntity.getNid() != 0) {
            requestManager.requestAsyn("ss/node_data/" + matchEntity.getNid() + "/" + matchEntity.getRid(), 4, postMap, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    try {
                        CustomToast.showToast(OrganizeActivity.this, "发布成功");
                        JSONObject jsonObject = new JSONObject(result);
                        // The reply must hold nid and field_content_rid; a missing key throws
                        // JSONException, which is caught below, so nothing after the toast runs.
                        String nid = jsonObject.getString("nid");
                        String rid = jsonObject.getString("field_content_rid");
                        matchEntity.setNid(Integer.parseInt(nid));
                        matchEntity.setRid(rid);
                        matchEntity.setType("网络");
                        matchEntity.setState("待审核");
                        //把nid 和rid 存到数据库中
                        ContentValues values = new ContentValues();
                        values.put(TableMatch.NID, nid);
                        values.put(TableMatch.RID, rid);
                        values.put(TableMatch.MATCH_TYPE, matchEntity.getType());
                        values.put(TableMatch.STATE, "待审核");
                        dbManager.update(TableMatch.TABLENAME, values, TableMatch.ID + " = ?", new String[]{matchEntity.getId() + ""});
                        //通知matchfragment 更新列表
                        LocalBroadcastManager.getInstance(OrganizeActivity.this).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                        //绑定图片
                        if (!TextUtils.isEmpty(matchEntity.getMatchPic())) {
                            LogUtil.e("准备绑定图片");
                            final HashMap<String, String> hasMap3 = new HashMap<>();
                            hasMap3.put("field_name", "field_storiespic");
                            hasMap3.put("attach", "0");
                            // The picture goes out in a separate attach request on the node just
                            // returned, so it is uploaded only after the node exists; its result
                            // is only logged.
                            String url = "ss/node/" + nid + "/attach_file";
                            File file1 = new File(matchEntity.getMatchPic());
                            // A picture path that no longer exists on disk is skipped without a
                            // message.
                            if (file1.exists()) {
                                String filePath = file1.getPath();
                                // The suffix includes the dot. ".jpg", ".jpeg" and ".png" match
                                // in any case; other suffixes skip the picture upload.
                                String suffix = filePath.substring(filePath.lastIndexOf("."), filePath.length());
                                String fileName = file1.getName();
                                LogUtil.e(filePath);
                                LogUtil.e(fileName);
                                LogUtil.e(suffix);
                                String mimType = "";
                                if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")) {
                                    mimType = "image/jpeg";
                                } else if (suffix.equalsIgnoreCase(".png")) {
                                    mimType = "image/png";
                                } else {
                                    LogUtil.e("图片请求类型错误");
                                    return;
                                }
                                LogUtil.e(url);
                                LogUtil.e(filePath);
                                LogUtil.e(fileName);
                                LogUtil.e(mimType);
                                requestManager.requestFileAsyn(url, filePath, fileName, 6, mimType, hasMap3, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        LogUtil.e("音频绑定成功");
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                        LogUtil.e("音频绑定失败");
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    //发布失败
                    LogUtil.e(errorMsg);
                }
            });
        } else {
            // Same as the update branch above, but creates the node; the nid stored on the entity
            // from its reply sends a later publish in this session down the update branch.
            requestManager.requestAsyn("ss/node_data/", 3, postMap, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    try {
                        CustomToast.showToast(OrganizeActivity.this, "发布成功");
                        JSONObject jsonObject = new JSONObject(result);
                        String nid = jsonObject.getString("nid");
                        String rid = jsonObject.getString("field_content_rid");
                        matchEntity.setNid(Integer.parseInt(nid));
                        matchEntity.setRid(rid);
                        matchEntity.setType("网络");
                        matchEntity.setState("待审核");
                        //把nid 和rid 存到数据库中
                        ContentValues values = new ContentValues();
                        values.put(TableMatch.NID, nid);
                        values.put(TableMatch.RID, rid);
                        values.put(TableMatch.MATCH_TYPE, matchEntity.getType());
                        values.put(TableMatch.STATE, "待审核");
                        dbManager.update(TableMatch.TABLENAME, values, TableMatch.ID + " = ?", new String[]{matchEntity.getId() + ""});
                        //通知matchfragment 更新列表
                        LocalBroadcastManager.getInstance(OrganizeActivity.this).sendBroadcast(new Intent("com.fenromex.story.mobile.matchlist.brocast"));
                        //绑定图片
                        if (!TextUtils.isEmpty(matchEntity.getMatchPic())) {
                            LogUtil.e("准备绑定图片");
                            final HashMap<String, String> hasMap3 = new HashMap<>();
                            hasMap3.put("field_name", "field_storiespic");
                            hasMap3.put("attach", "0");
                            String url = "ss/node/" + nid + "/attach_file";
                            File file1 = new File(matchEntity.getMatchPic());
                            if (file1.exists()) {
                                String filePath = file1.getPath();
                                // Same suffix rule as in the update branch: only .jpg, .jpeg and
                                // .png, in any case, are uploaded.
                                String suffix = filePath.substring(filePath.lastIndexOf("."), filePath.length());
                                String fileName = file1.getName();
                                LogUtil.e(filePath);
                                LogUtil.e(fileName);
                                LogUtil.e(suffix);
                                String mimType = "";
                                if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")) {
                                    mimType = "image/jpeg";
                                } else if (suffix.equalsIgnoreCase(".png")) {
                                    mimType = "image/png";
                                } else {
                                    LogUtil.e("图片请求类型错误");
                                    return;
                                }
                                LogUtil.e(url);
                                LogUtil.e(filePath);
                                LogUtil.e(fileName);
                                LogUtil.e(mimType);
                                requestManager.requestFileAsyn(url, filePath, fileName, 6, mimType, hasMap3, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        LogUtil.e(result);
                                        LogUtil.e("音频绑定成功");
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                        LogUtil.e(errorMsg);
                                        LogUtil.e("音频绑定失败");
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    //发布失败
                    LogUtil.e(errorMsg);
                }
            });
        }
    }


    /**
     * 分享
     */
    @OnClick(R.id.btn_alldetails_share)
    public void shareMatch() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organize);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From API 19 the toolbar is tinted with the accent colour and the status bar made
        // immersive; below that the toolbar and bar are hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            // 设置toolbar背景
            toolbar.setBackgroundColor(color);
            //设置沉浸式状态栏
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // An id of -1 (no extra) means a new draft; any other value means an existing row whose
        // entity arrives in the "match" extra.
        sqlId = getIntent().getIntExtra("id", -1);
        LogUtil.e("sql id " + sqlId);
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        if (sqlId == -1) {
            matchEntity = new MatchEntity();
            long time = System.currentTimeMillis();
            LogUtil.e("time:" + time);
            // The current time in milliseconds is stored as a temporary name so the freshly
            // inserted row can be found again by name and its generated id read back.
            matchEntity.setName(time + "");
            matchEntity.setUid(Integer.parseInt(SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid")));
            matchEntity.setState("本地");
            dbManager.insertStoryInformation(TableMatch.TABLENAME, matchEntity);
            ArrayList<Object> sqlArrayList = (ArrayList) dbManager.query(TableMatch.TABLENAME, null, TableMatch.MATCH_NAME + " = ? ", new String[]{time + ""}, null, null, null);
            LogUtil.e("sqlArrayList size :" + sqlArrayList.size());
            // The first row with that name is taken as the new draft, and its id becomes sqlId for
            // all later updates and deletes.
            matchEntity = (MatchEntity) sqlArrayList.get(0);
            sqlId = matchEntity.getId();
        } else {
            matchEntity = (MatchEntity) getIntent().getSerializableExtra("match");
            // Existing rows are kept when the screen closes; the stored tag and type strings seed
            // tagSB and typeSB so the pickers start with the earlier choices.
            isSave = true;
            LogUtil.e(matchEntity.toString());
            nameET.setText(matchEntity.getName());
            introET.setText(matchEntity.getIntro());
            ruleET.setText(matchEntity.getDetail());
            organiserET.setText(matchEntity.getHost());
            if (matchEntity.getStoryTag() != null) tagSB.append(matchEntity.getStoryTag());
            if (matchEntity.getStoryType() != null) typeSB.append(matchEntity.getStoryType());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 hands the result to the picker, which returns the picture path stored in
        // picUri.
        if (resultCode == RESULT_OK && requestCode == 0) {
            picUri = mSelectLocaPic.setObtainPicResult(data);
        } else if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {
            isChooseType = data.getBooleanArrayExtra("return_position");
            for (int i = 0; i < isChooseType.length; i++) {
                typeDialogSure();
            }

        } else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK) {
            isChoose = data.getBooleanArrayExtra("return_position");
            for (int i = 0; i < isChoose.length; i++) {
                tagDialogSure();
            }
        } else if (requestCode == 4660) {
            LogUtil.e("接受到选取的");
            // On MIUI the picker's stored path is used whatever the resultCode; elsewhere a
            // cancelled pick leaves picUri unchanged.
            if (OsUtil.isMIUI()) {
                picUri = mSelectLocaPic.getPath();
                LogUtil.e("mSelectLocaPic.getPath():" + mSelectLocaPic.getPath());
            }else {
                if(resultCode != RESULT_CANCELED){
                    picUri = mSelectLocaPic.getImageToView(data);
                }
            }
            LogUtil.e("filePath:" + picUri);

            // Without a path there is nothing to size-check, so the method ends here.
            if (picUri == null || picUri.equals("")) {
                return;
            }
            File file = new File(picUri);

            if (file.exists()) {
                LogUtil.e("file.length():" + file.length());

                // The limit is read from ServicesConfig; for example, a value of 2 allows files up
                // to 2 * 1024 * 1024 = 2097152 bytes.
                ServicesConfig servicesConfig = new ServicesConfig();
                String maxPictureString = servicesConfig.changeServicesUrl(this, ServicesConfig.MAXPICTURE);
                try {
                    int  mMaxPictureSize = Integer.parseInt(maxPictureString);
                    // The limit is read in megabytes and multiplied in int arithmetic, so a limit
                    // of 2048 or more overflows. An oversized pick is dropped from picUri in this
                    // branch and in the fallback branch alike.
                    if (file.length() > mMaxPictureSize * 1024 * 1024) {
                        CustomToast.showToast(this, "文件过大，不能上传");
                        picUri = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 读取上限失败时按 1M 判断
                    if (file.length() > 1024 * 1024) {
                        CustomToast.showToast(this, "文件过大，不能上传");
                        picUri = "";
                        return;
                    }
                }
            }



        } else if (requestCode == 0x224 && resultCode == RESULT_OK) {//标签选择返回
            // 0x224 is the request code tagHandler uses for WriteTagAndTypeActivity. The reply
            // carries custom names in "array" and chosen tags in the "hashMap" map.
            Bundle bundle = data.getExtras(); //data为B中回传的Intent
            SerializableMap serializableMap = (SerializableMap) bundle.get("hashMap");
            ArrayList<String> array = bundle.getStringArrayList("array");
            if (array == null) {
                array = new ArrayList<>();
            }

            Map<String, String> map = serializableMap.getMap();
            LogUtil.e("------------");
            LogUtil.e(map.size() + "------------");
            // tagSB is rebuilt from scratch: after clearing, the leading "|" is always added, then
            // custom names as "name:-1|", then each map entry as "key:value|". With array ["Foo"]
            // and map {Bar=12} the result is "|Foo:-1|Bar:12|".
            tagSB.setLength(0);
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
            for (int i = 0; i < array.size(); i++) {
                LogUtil.e(array.get(i) + "");
                tagSB.append(array.get(i) + ":-1|");
            }
            Set<String> set = map.keySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                tagSB.append(key + ":");
                tagSB.append(map.get(key) + "|");
                LogUtil.e(key + "");
                LogUtil.e(map.get(key) + "");
            }
            LogUtil.e(tagSB.toString());
        }
    }

    /**
     * 获取故事标签
     */
    private void getStoryTag() {

        // Cached names and codes are used when present; otherwise NetUtils fetches them and they
        // are cached in nItems and tagCodes before continuing. Either way the progress dialog from
        // getTag is closed and tagHandler runs; on a failed fetch only the dialog closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("故事标签(最多选择" + 10 + "项)");
        if (nItems != null && tagCodes != null) {
            dialogDismiss();
            // The name-to-code map is filled only once, while it is still empty.
            if (hashMap.size() == 0) {
                for (int i = 0; i < nItems.length; i++) {
                    hashMap.put(nItems[i], tagCodes[i] + "");
                }
            }
            tagHandler(builder, false);
        } else {
            NetUtils netUtils = new NetUtils();
            netUtils.getTag(this, new NetUtils.UtilCallBack() {

                @Override
                public void isSuccess(String[] nItem, int[] tagCode) {
                    dialogDismiss();
                    nItems = nItem;
                    tagCodes = tagCode;
                    if (hashMap.size() == 0) {
                        for (int i = 0; i < nItems.length; i++) {
                            hashMap.put(nItems[i], tagCodes[i] + "");
                        }
                    }
                    tagHandler(builder, true);
                }

                @Override
                public void isFailure() {
                    dialogDismiss();
                }
            });
        }
    }

    private void tagHandler(AlertDialog.Builder builder, boolean callBack) {
        // Marks in isChoose each tag whose code appears in tagSB, reading codes from the end as
        // publishMatch does; every code must parse as an int, -1 included.
        isChoose = new boolean[nItems.length];
        String setTag;
        if (tagSB != null || "".equals(tagSB.toString())) {
            setTag = tagSB.toString();
            while (setTag.indexOf(":") != -1) {
                int numberTag = Integer.valueOf(setTag.substring(setTag
                        .lastIndexOf(":") + 1, setTag.lastIndexOf("|")));
                setTag = setTag.substring(0, setTag.lastIndexOf(":"));
                for (int i = 0; i < isChoose.length; i++) {
                    if (numberTag == tagCodes[i]) {
                        isChoose[i] = true;
                    }
                }
            }
        }
        // Collects the names from tagSB in order for WriteTagAndTypeActivity; for
        // "|Foo:-1|Bar:12|" the array is [Foo, Bar]. The result comes back through
        // onActivityResult with request 0x224.
        final ArrayList<String> array = new ArrayList<String>();
        String tempString;
        if (tagSB != null && !"".equals(tagSB.toString())) {
            tempString = tagSB.toString();
            while (tempString.indexOf(":") != -1) {
                array.add(tempString.substring(tempString.substring(0, tempString.indexOf(":")).indexOf("|") + 1,
                        tempString.indexOf(":")));
                tempString = tempString.substring(
                        tempString.indexOf(":") + 1, tempString.length());
            }
        }

        Intent intent = new Intent(this, WriteTagAndTypeActivity.class);
        intent.putExtra("array", array);
        startActivityForResult(intent, 0x224);


    }

    private void initTagAndType() {
        mItems = mMyApplication.getTypeItems();
        typeCodes = mMyApplication.getTypeCodes();
        nItems = mMyApplication.getTagItems();
        tagCodes = mMyApplication.getTagCodes();
    }

    /**
     * 获取故事类型
     */
    public void getStoryType() {
        // Also closes the progress dialog shown by getType on the offline path. Types then follow
        // the same cache-or-fetch path as tags, with fetched arrays stored in mItems and
        // typeCodes.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            dialogDismiss();
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("故事类型(最多选择" + 4 + "项)");
            if (mItems != null && typeCodes != null) {
                // 关闭弹窗
                dialogDismiss();
                if (hashMap2.size() == 0) {
                    for (int i = 0; i < mItems.length; i++) {
                        hashMap2.put(mItems[i], typeCodes[i] + "");
                    }
                }
                typeHandler(builder, false);
            } else {
                new NetUtils().getType(this, new NetUtils.UtilCallBack() {
                    @Override
                    public void isSuccess(String[] nItem, int[] tagCode) {
                        dialogDismiss();
                        mItems = nItem;
                        typeCodes = tagCode;
                        if (hashMap2.size() == 0) {
                            for (int i = 0; i < mItems.length; i++) {
                                hashMap2.put(mItems[i], typeCodes[i] + "");
                            }
                        }
                        typeHandler(builder, true);
                    }


                    @Override
                    public void isFailure() {
                        dialogDismiss();
                    }
                });
            }

        }
    }

    /**
     * 展示故事类型数据
     */
    private void typeHandler(AlertDialog.Builder builder, boolean callBack) {
        // isChooseType marks each type whose code is already in typeSB, so TagOrTypeActivity opens
        // with the earlier choice checked. It is started with the type names, that selection, a
        // title and a maximum of 4; its reply arrives with request 0x125, which onActivityResult
        // matches as 293.
        isChooseType = new boolean[mItems.length];
        String setType;
        if (typeSB != null || "".equals(typeSB.toString())) {
            setType = typeSB.toString();
            while (setType.indexOf(":") != -1) {
                int numberType = Integer.valueOf(setType.substring(setType
                        .lastIndexOf(":") + 1, setType.lastIndexOf("|")));
                setType = setType.substring(0, setType.lastIndexOf(":"));
                for (int i = 0; i < isChooseType.length; i++) {
                    if (numberType == typeCodes[i]) {
                        isChooseType[i] = true;
                    }
                }
            }
        }
        int max = 4;
        Intent intent = new Intent(this, TagOrTypeActivity.class);
        intent.putExtra("storyName", mItems);
        intent.putExtra("item_select", isChooseType);
        intent.putExtra("title", "请选择故事分类");
        intent.putExtra("max", max);
        startActivityForResult(intent, 0x125);


    }

    private void typeDialogSure() {
        // Rebuilds typeSB from scratch. With names [A, B, C], codes 3, 5, 7 and selection [true,
        // false, true] it yields "|A:3|C:7|"; an empty selection array yields the empty string,
        // which save then leaves off the entity.
        typeSB.setLength(0);
        if (isChooseType.length != 0) {
            typeSB.append("|");
        }
        for (int i = 0; i < isChooseType.length; i++) {
            if (isChooseType[i]) {
                typeSB.append(mItems[i] + ":" + hashMap2.get(mItems[i]) + "|");
            }
        }
        LogUtil.e("--------------------" + typeSB.toString());
    }

    // 故事标签
    private void tagDialogSure() {
        // Same rebuild as typeDialogSure for tags, using nItems and the codes in hashMap.
        tagSB.setLength(0);

        if (isChoose.length != 0) {
            tagSB.append("|");
        }

        for (int i = 0; i < isChoose.length; i++) {
            if (isChoose[i]) {
                tagSB.append(nItems[i] + ":" + hashMap.get(nItems[i]) + "|");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goBack so the caller receives RESULT_OK before the key is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 显示dialog
    private void dialogShow() {
        // Each call creates a new dialog and replaces the reference, so dialogDismiss closes only
        // the most recent one.
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    // 关闭dialog
    private void dialogDismiss() {
        // The null check covers a dismiss before any dialog was shown.
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }
}
