/*
 * Screen for publishing a story built from a locally chosen audio file. onCreate either loads a
 * story passed in the "myStory" extra, or inserts a new row into the user's written-story table;
 * either way, the row id is kept in exampleId. Edits live in the two text fields and in tagSB and
 * typeSB, which hold entries of the form "name:code|". saveStory writes these, plus picUri and
 * recordOKuri, back to that row by id. The file, picture, type and tag pickers return through
 * onActivityResult, keyed by request code. Publish and share save first and then hand the story to
 * PublishMyOwnStory, while leaving the screen goes through goback.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 发布本地文件
 */
public class PublishLocalActivity extends CompatStatusBarActivity {

    /**
     * Both text fields are assigned by the generated view binder, so they can be used only after
     * binding has run and are null again after unbind.
     */
    @Bind(R.id.et_single_record_story_title)
    EditText nameSrEd;
    @Bind(R.id.et_single_record_story_content)
    EditText introSrEd;

    /**
     * Story received for editing through the "myStory" extra; it stays null when the screen
     * creates a new story.
     */
    private UserOwnStory inputUserOwnStory;
    private DBManager dbManager;
    private MyApplication mMyApplication;
    private SelectLocaPic mSelectLocaPic;
    /**
     * 标签和分类
     */
    private String[] mItems;//分类
    /**
     * Parallel to mItems: the code at index i belongs to the type name at index i. tagCodes pairs
     * with nItems in the same way. typeHandler and tagHandler depend on this alignment when they
     * match parsed codes back to positions.
     */
    private int[] typeCodes;//对应分类的code
    private String[] nItems;// 标签
    private int[] tagCodes;//对应标签的Code
    // 是否已有录音文件
    private boolean hadRecord = false;
    // 数据库补充信息
    private String recordName, storyNameForRecord;
    /**
     * Primary key of the row that every save, share query and delete in this class targets. It is
     * set from the passed story or from the row that initDB inserts.
     */
    private int exampleId;
    /**
     * deleteStory removes rows only while this is true. saveStory clears it, and btnDelete sets it
     * again before deleting.
     */
    private boolean isNew = true;//是否为新的故事
    /**
     * Holds entries like "|A:3|B:7|", meaning names A and B with codes 3 and 7. Custom tags added
     * in the 548 result carry code -1. typeSB uses the same layout for types.
     */
    private StringBuffer tagSB = new StringBuffer();
    private StringBuffer typeSB = new StringBuffer();

    // 录音文件地址
    private String recordOKuri = "";
    /**
     * Created by dialogShow; dialogDismiss needs it to exist, so every dismiss path must follow a
     * dialogShow call.
     */
    private MyProgressDialog progressDialog;
    /**
     * Maps tag name to its code as a string. It is filled from nItems and tagCodes only while
     * empty, so the first list loaded decides the codes that tagDialogSure writes.
     */
    private HashMap<String, String> hashMap = new HashMap<>();
    private UserOwnStory exampleStory;
    private UserOwnStory baseUserOwnStory;
    /**
     * Maps type name to its code string for typeDialogSure. It is filled from mItems and typeCodes
     * only when empty.
     */
    private HashMap<String, String> hashMap2 = new HashMap<>();
    /**
     * Selection flags parallel to nItems. tagHandler rebuilds them from tagSB, and the 294 result
     * replaces them.
     */
    private boolean[] isChoose;
    private boolean[] isChooseType;
    ArrayList<Integer> MultiChoiceID = new ArrayList<>();
    /**
     * Counter used while checking selections; tagDialogSure and typeDialogSure reset it to 0.
     */
    private int selectedTagCount = 0;
    /**
     * Path of the chosen picture. An empty value means no picture, so saveStory and publishStory
     * leave the picture column unset.
     */
    private String picUri = "";
    private boolean okName = false;
    /**
     * Receives message code 9 from the tag listener and shows the matching limit toast on the
     * thread that built it in onCreate.
     */
    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_local);
        // Records this screen in the application object; onDestroy sets the value back to 0.
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above, the toolbar is coloured and an immersive status bar uses the same
        // colour. Below that level, both the toolbar and the bar are hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        if(null!=MyApplication.getInstance().getMediaPlayerManager()){
            LogUtil.e("不为空");
            // If the shared player reports STATE_PLAYER, a broadcast carrying FLAG_PAUSE asks it
            // to pause before this screen takes over.
            if(MediaPlayerManager.STATE_PLAYER ==MyApplication.getInstance().getMediaPlayerManager().getPlayerState()){
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag",MediaPlayerManager.FLAG_PAUSE));
            }
        }
        // 游客未设置密码时跳转到注册页面
        String sp = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin",
                "is_set_pass");

        LogUtil.e("UserFrament" + sp);
        // A guest whose "is_set_pass" value is "0" and whose stored login name equals the guest
        // name is sent to registration, and this screen finishes. On that path none of the fields
        // below are initialised, so dbManager stays null.
        if ("0".equals(sp) && SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name")
                .equals(SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"))) {
            Intent i = new Intent(this, RegisterAcitivity.class);
            i.putExtra("UserFragment", "UserFragment");
            startActivityForResult(i, 1);
            finish();
        } else {
            mMyApplication = MyApplication.getInstance();
            //初始化类型和分类数据
            initTagAndType();
            myHandler = new MyHandler();
            // 初始化数据库
            dbManager = new DBManager(this,
                    DBHelper.getDBName(this));
            Intent intent = getIntent();
            // A "myStory" extra means an existing story is being edited. That story already has a
            // recording, so hadRecord is true and isNew is false, which keeps goback from deleting
            // the row.
            if (intent.getSerializableExtra("myStory") != null) {
                hadRecord = true;
                isNew = false;
                inputUserOwnStory = (UserOwnStory) intent.getSerializableExtra("myStory");
                // Keeps only the file name, story name and id of the incoming story as a separate
                // object.
                baseUserOwnStory = new UserOwnStory();
                baseUserOwnStory.setFileName(inputUserOwnStory.getFileName());
                baseUserOwnStory.setStoryName(inputUserOwnStory.getStoryName());
                baseUserOwnStory.setId(inputUserOwnStory.getId());
                exampleId = inputUserOwnStory.getId();
                nameSrEd.setText(inputUserOwnStory.getStoryName());
                introSrEd.setText(inputUserOwnStory.getIntro());
                // Tag and type strings are appended only when non-empty, so a story without them
                // leaves both buffers empty.
                if (!"".equals(inputUserOwnStory.getTag()) && inputUserOwnStory.getTag() != null) {
                    tagSB.append(inputUserOwnStory.getTag());
                }
                if (!"".equals(inputUserOwnStory.getType()) && inputUserOwnStory.getType() != null) {
                    typeSB.append(inputUserOwnStory.getType());
                }
                storyNameForRecord = inputUserOwnStory.getFileName();
                // Looks up a row with this file name whose recording column is not empty; only the
                // first match is used.
                List<Object> auos = dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ? and my_story_recording != ? ", new String[]{storyNameForRecord, ""}, null, null, null);
                if (auos.size() != 0) {
                    UserOwnStory uos = (UserOwnStory) auos.get(0);
                    LogUtil.e(uos.getRecording());
                    // recordName is the recording's file name without its folder or extension. For
                    // example, ".../my/abc.tta" gives "abc", the part between the last "/" and the
                    // last ".".
                    recordName = uos.getRecording().substring(uos.getRecording().lastIndexOf("/") + 1, uos.getRecording().lastIndexOf("."));
                    LogUtil.e(recordName);
                    // Setting recordOKuri to the stored path lets the "no file selected" checks in
                    // saveStory, btnShared and btnPublish pass for an edited story.
                    recordOKuri = uos.getRecording();
                    File file = new File(uos.getRecording());
                    if(file.exists()){

                    }
                } else {
                    // With no row holding a recording, a fresh name is built from the user name
                    // and the current millis, and the screen closes.
                    recordName = MyConstant.getUserName(this) + System.currentTimeMillis();
                    finish();
                }
            } else {
                // 初始化数据
                SimpleDateFormat formatTime = new SimpleDateFormat("MMddHHmmss");
                // New stories get a default name made from a fixed prefix plus ten digits: month,
                // day, hour, minute and second from the MMddHHmmss pattern.
                String time = formatTime.format(new Date(System.currentTimeMillis()));
                storyNameForRecord = "新故事" + time;
                nameSrEd.setText(storyNameForRecord);
                // initDB must run after storyNameForRecord is set, because it inserts a row under
                // that file name and reads the id back by it.
                initDB();
                recordName = MyConstant.getUserName(this) + System.currentTimeMillis();
            }
            LogUtil.e("故事名字：" + storyNameForRecord);
            mSelectLocaPic = new SelectLocaPic();
            LogUtil.e("文本长" + nameSrEd.getText().toString().length());
            // Puts the cursor after the existing text so typing continues at the end of the name.
            nameSrEd.setSelection(nameSrEd.getText().toString().length());
            nameSrEd.requestFocus();// 获得焦点
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Calls toggleSoftInput with HIDE_NOT_ALWAYS only when isActive() returns false.
            if (!imm.isActive()) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 初始数据库
     */
    private void initDB() {
        // 初始化数据
        exampleStory = new UserOwnStory();
        // The author comes from the "name" value under "uesrIsLogin" in shared preferences, the
        // same key onCreate compares against the guest name.
        exampleStory.setAuthor(SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name"));
        exampleStory.setFileName(storyNameForRecord);
        exampleStory.setStoryName(storyNameForRecord);
        exampleStory.setServerType("MYSA");
        exampleStory.setChangeTime(System.currentTimeMillis());
        exampleStory.setCreateTime(System.currentTimeMillis());
        // The insert does not return the new id. The row is therefore queried back by file name,
        // and the first result supplies exampleId.
        dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, exampleStory);
        ArrayList<Object> oneArraylist = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{storyNameForRecord}, null, null, null);
        exampleStory = (UserOwnStory) oneArraylist.get(0);
        exampleId = exampleStory.getId();
        LogUtil.e("数据创建成功  id -> " + exampleId);
    }
    private void initTagAndType() {
        // 初始化类别与标签数组
        mItems = mMyApplication.getTypeItems();
        typeCodes = mMyApplication.getTypeCodes();
        nItems = mMyApplication.getTagItems();
        tagCodes = mMyApplication.getTagCodes();

    }
    /**
     * 删除录音文件
     */
    private void deleteTTA() {

        // Builds the same path that completed writes into the row: SDSTORAGE, the user name,
        // "/my/", recordName, then ".tta".
        String oldUri = MyConstant.SDSTORAGE
                + MyConstant.getUserName(this) + "/my/" + recordName
                + ".tta";

        File file = new File(oldUri);

        if (file.exists()) {

            // The boolean returned by delete is ignored, so a failed delete goes unnoticed here.
            file.delete();
        }

    }

    /**
     * 当名字合法时，设置录音文件的合法名字
     * @param toshow
     */
    private void completed(boolean toshow) {
        // The database update only happens when okName is true. With toshow false, as saveStory
        // passes, neither branch shows a toast.
        if (okName) {
            if(toshow)
                CustomToast.showToast(this, R.string.complaint_all);
            ContentValues c = new ContentValues();
            c.put("my_story_recording",
                    MyConstant.SDSTORAGE
                            + MyConstant.getUserName(this) + "/my/" + recordName
                            + ".tta");
            // This update matches the row by storyNameForRecord, not by exampleId as saveStory
            // does.
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, c, "my_story_file_name = ?", new String[]{storyNameForRecord});
        } else {
            if(toshow)
                CustomToast.showToast(this, getString(R.string.write_story_acitivity_please_input_other_story_name));
        }
    }

    /**
     * 保存故事
     * @param toshow
     */
    private boolean saveStory(boolean toshow) {
        // Saving is refused only when both the name and the intro are empty; either one alone is
        // enough to continue.
        if (nameSrEd.getText().toString().equals("") && introSrEd.getText().toString().equals("")) {
            if(toshow)
                CustomToast.showToast(this, getString(R.string.single_record_activity_please_input_name_and_intro));
            return false;
        }
        // A selected file is required. This toast appears even when toshow is false.
        if (recordOKuri.equals("")) {
            CustomToast.showToast(this, R.string.local_publish_no_select_file);
            return false;
        }

        // Confirms the row for exampleId still exists before writing, so a row removed elsewhere
        // makes the save return false instead of updating nothing.
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + exampleId}, null, null, null);
        if (arrayList == null || arrayList.size() == 0) {
            LogUtil.e("---------异常 id " + exampleId);

            return false;
        }



        LogUtil.e(recordName);
        // The old ".tta" file is deleted and completed(false) runs before the row update below,
        // which uses exampleId.
        deleteTTA();
        LogUtil.e(recordName);
        completed(false);
        LogUtil.e(recordName);
        LogUtil.e(recordName);
        if(toshow)
            CustomToast.showToast(this, R.string.baby_information_acitivity_save);
        ContentValues contentValues = new ContentValues();
        // The current name is written to both the file-name and story-name columns, so later
        // lookups by file name use the edited title.
        contentValues.put("my_story_file_name", nameSrEd.getText().toString());
        contentValues.put("my_story_name", nameSrEd.getText().toString());
        contentValues.put("my_story_intro", introSrEd.getText().toString());
        // The create time is overwritten with the current time on every save.
        contentValues.put("my_story_create_time", System.currentTimeMillis());

        contentValues.put("my_story_tag", tagSB.toString());
        contentValues.put("my_story_type", typeSB.toString());
        if (!"".equals(picUri) && picUri != null) {
            contentValues.put("my_story_picture", picUri.toString());
        }
        // The recording path is stored only if that file exists on disk at save time.
        if (!"".equals(recordOKuri) && recordOKuri != null) {
            File fileTest = new File(recordOKuri);
            if (fileTest.exists()) {
                contentValues.put("my_story_recording", recordOKuri);
            }
        }
        dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{"" + exampleId});
        // Once a save succeeds, the row counts as kept, so goback's deleteStory no longer removes
        // it.
        isNew = false;
        return true;
    }

    /**
     * 分享
     */
    @OnClick(R.id.btn_single_record_share)
    public void btnShared() {
        //判断是否有网络
        if (!NetRequestTool.isNetworkAvailable(this)) {
            // Sharing needs a network connection; without one, a toast is shown and nothing is
            // saved.
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }


        final ArrayList<Object> arrayListTemp;
        if (recordOKuri.equals("")) {
            CustomToast.showToast(this, R.string.local_publish_no_select_file);
            return;
        }


        // The row must still exist for sharing. Its id is captured in userOwnStoryTemp for the
        // success callback.
        arrayListTemp = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + exampleId}, null, null, null);


        if (arrayListTemp != null && arrayListTemp.size() != 0) {
        } else {
            CustomToast.showToast(this, getString(R.string.details_activity_cannot_share));
            return;
        }
        final UserOwnStory userOwnStoryTemp = (UserOwnStory) arrayListTemp.get(0);
        new MyAlertDialog(
                this, getString(R.string.my_alert_dialog_prompt),
                R.string.write_story_activity_share_text)
                .setAlertDialog(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // The result of saveStory is not checked here. The row is then
                                // read back by id, so the publisher receives what was just
                                // written.
                                saveStory(true);
                                UserOwnStory savedStory = (UserOwnStory) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + exampleId}, null, null, null).get(0);

                                PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(
                                        PublishLocalActivity.this);
                                publishMyOwnStory
                                        .publishSelectHasPrice(
                                                savedStory,
                                                new PublishMyOwnStory.PublishBack() {

                                                    @Override
                                                    public void okBack(int code) {

                                                        // On success, the row is re-read by the captured id,
                                                        // so the share screen uses whatever name, nid,
                                                        // random id and picture the row now holds.
                                                        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + userOwnStoryTemp.getId()}, null, null, null);
                                                        if (arrayList == null || arrayList.size() == 0) {
                                                            CustomToast.showToast(PublishLocalActivity.this, PublishLocalActivity.this.getString(R.string.please_try_again));
                                                            return;
                                                        }
                                                        UserOwnStory userOwnStoryTemp = (UserOwnStory) arrayList.get(0);
                                                        StoryInformation storyInformation = new StoryInformation();
                                                        storyInformation.setStoryName(userOwnStoryTemp.getStoryName());
                                                        storyInformation.setStoryNid(userOwnStoryTemp.getNid());
                                                        storyInformation.setStoryRandomID(userOwnStoryTemp.getRandomID());
                                                        String tageStr = userOwnStoryTemp.getTag();

                                                        if (!(tageStr == null || tageStr.equals(""))) {
                                                            StringBuffer stringBuffer = new StringBuffer();
                                                            // Pulls each name out of the "|name:code|" layout.
                                                            // For "|A:3|B:7|", the first pass takes the text
                                                            // between the last "|" before the first ":" and that
                                                            // ":", giving "A", then keeps "3|B:7|". The next
                                                            // pass gives "B", and the remaining "7|" has no ":",
                                                            // so the result is "A B ".
                                                            while (tageStr.indexOf(":") != -1) {
                                                                LogUtil.e(tageStr.substring(tageStr.substring(0, tageStr.indexOf(":")).indexOf("|") + 1, tageStr.indexOf(":")));
                                                                stringBuffer.append(tageStr.substring(tageStr.substring(0, tageStr.indexOf(":")).indexOf("|") + 1, tageStr.indexOf(":")));
                                                                stringBuffer.append(" ");
                                                                tageStr = tageStr.substring(tageStr.indexOf(":") + 1, tageStr.length());
                                                            }
                                                            LogUtil.e(stringBuffer.toString());
                                                            storyInformation.setStoryTage(stringBuffer.toString());
                                                        }
                                                        String typeStr = userOwnStoryTemp.getType();
                                                        if (!(typeStr == null || typeStr.equals(""))) {
                                                            StringBuffer stringBuffer = new StringBuffer();
                                                            // Same extraction as for tags, applied to the type
                                                            // string.
                                                            while (typeStr.indexOf(":") != -1) {
                                                                LogUtil.e(typeStr.substring(typeStr.substring(0, typeStr.indexOf(":")).indexOf("|") + 1, typeStr.indexOf(":")));
                                                                stringBuffer.append(typeStr.substring(typeStr.substring(0, typeStr.indexOf(":")).indexOf("|") + 1, typeStr.indexOf(":")));
                                                                stringBuffer.append(" ");
                                                                typeStr = typeStr.substring(typeStr.indexOf(":") + 1, typeStr.length());
                                                            }
                                                            LogUtil.e(stringBuffer.toString());
                                                            storyInformation.setStoryType(stringBuffer.toString());
                                                        }
                                                        storyInformation.setStoryPictureUrl(userOwnStoryTemp.getPicture());
                                                        // ShareActivity receives the built StoryInformation
                                                        // under the "myStory" key.
                                                        Intent intent = new Intent(PublishLocalActivity.this, ShareActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putSerializable("myStory", storyInformation);
                                                        intent.putExtras(bundle);
                                                        startActivity(intent);
                                                    }// 请求成功

                                                    // If publishing fails, only a retry toast is shown;
                                                    // nothing is opened.
                                                    @Override
                                                    public void error(int code) {

                                                        // 请求失败

                                                        CustomToast.showToast(PublishLocalActivity.this, PublishLocalActivity.this.getString(R.string.please_try_again));

                                                    }
                                                });

                            }
                        }).create().show();


    }



    @OnClick(R.id.btn_single_record_goback)
    public void btnGoBack() {

        // The on-screen back button and the hardware back key both go through goback.
        goback();

    }

    /**
     * 取消焦点
     */
    private void loseFocus() {
        // Only the name field's focus is cleared; the intro field is left as it is.
        nameSrEd.clearFocus();
    }

    @Override
    protected void onDestroy() {
        // Resets the screen marker set in onCreate.
        MyApplication.getInstance().setActivityWhere(0);
        // The temp and Record folders named after storyNameForRecord are deleted on a background
        // thread, so file I/O does not hold up teardown.
        new Thread(new Runnable() {

            @Override
            public void run() {
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE
                        + MyConstant.getUserName(PublishLocalActivity.this) + "/my/"
                        + storyNameForRecord + "temp/", true);
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE
                        + MyConstant.getUserName(PublishLocalActivity.this) + "/my/"
                        + storyNameForRecord + "Record/", true);
            }
        }).start();
        super.onDestroy();
    }

    /**
     * 删除故事
     */
    private void deleteStory() {
        // Nothing is deleted unless the story is still new and dbManager was created. dbManager is
        // missing after the registration redirect in onCreate.
        if (isNew) {
            if (dbManager != null) {
                // Removes the matching entry in the story table, keyed as "local:" plus the row
                // id, then broadcasts UPDATE_LIST so listeners can refresh before the
                // written-story row is removed.
                dbManager.deleteData(DBHelper.DB_STORY_TABLE,
                        "story_url = ?", new String[]{"local:" + exampleId});
                sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra(
                        "state", DownLoadManager.UPDATE_LIST));
                dbManager.deleteData(
                        DBHelper.DB_USE_WRITE_STORY_TABLE,
                        "id = ?", new String[]{""
                                + exampleId});
            }
        }


    }

    /**
     * 退出本界面
     */
    private void goback() {
        loseFocus();
        // With a file attached, a three-button dialog offers cancel, save-and-exit and
        // exit-without-saving. Otherwise a new row is deleted and the screen closes at once.
        if (hadRecord) {
            ArrayList<Object> array = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + exampleId}, null, null, null);
            // Assumes the row for exampleId exists; an empty result would fail on get(0).
            final UserOwnStory backUserOwnStory = (UserOwnStory) array.get(0);
            String s = nameSrEd.getText().toString() + introSrEd.getText().toString() + tagSB.toString() + typeSB.toString();
            MyAlertDialog mAlertDialog = new MyAlertDialog(
                    this, getString(R.string.my_alert_dialog_prompt),
                    R.string.write_story_activity_go_back_text);
            mAlertDialog.set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, getString(R.string.save_and_finish),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // The screen closes only if the save succeeded; otherwise it stays
                            // open with a toast.
                            boolean isok = saveStory(true);
                            if (isok) {
                                PublishLocalActivity.this.finish();
                            } else {
                                CustomToast.showToast(PublishLocalActivity.this, R.string.record_acitivty_motify_story_name);
                            }


                        }
                    },
                    getString(R.string.finish_no_save),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The delete runs only when the stored file name still equals
                            // storyNameForRecord, and deleteStory also requires isNew, so a saved
                            // story survives.
                            if (storyNameForRecord.equals(backUserOwnStory.getFileName())) {
                                deleteStory();
                                PublishLocalActivity.this.finish();
                            } else {
                                PublishLocalActivity.this.finish();
                            }
                        }
                    }).create().show();
        } else {
            deleteStory();
            this.finish();
        }

    }
    /**
     * 以下是标签和类型
     */
    private void tagDialogSure() {
        // Rebuilds tagSB from the flags. For example, nItems {"A","B","C"} with flags
        // {true,false,true} and codes A→3, C→9 gives "|A:3|C:9|". An empty flag array leaves tagSB
        // empty.
        tagSB.setLength(0);
        if (isChoose.length != 0) {
            tagSB.append("|");
        }
        // 查找选中的总条目
        for (int i = 0; i < isChoose.length; i++) {
            // 如果是true则添加到stringBuffer

            if (isChoose[i] == true) {

                tagSB.append(nItems[i]
                        + ":" + hashMap.get(nItems[i]) + "|");

            }
        }
        selectedTagCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled; it goes through goback and is
        // consumed, so the activity does not close directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dialogShow() {
        // btnType and btnTag call this before loading lists. Every path in getStoryType and
        // getStoryTag dismisses it again.
        progressDialog = new MyProgressDialog.Builder(this)
                .setContent("请输入你要输入的信息")
                .show();

    }

    private void dialogDismiss() {
        // Requires dialogShow to have run first, because progressDialog is created there.
        progressDialog.dismiss();
    }

    @OnClick(R.id.btn_single_record_storyType)
    public void btnType() {

        dialogShow();
        getStoryType();

    }

    public void getStoryType() {
        // Type selection needs a network connection even when the type list is cached; without
        // one, the progress dialog is closed and nothing opens.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            dialogDismiss();
            return;
        }
        @SuppressWarnings("deprecation")
        final AlertDialog.Builder multiChoicebuilder = new AlertDialog.Builder(
                this);
        MultiChoiceID.clear();
        multiChoicebuilder.setTitle("故事类型("
                + "最多选择" + 4 + "项" + ")");
        // If the cached list is missing, it is fetched. The callback stores the names and codes in
        // the fields, so later calls use the cache branch.
        if(mItems==null||typeCodes==null){
          new NetUtils().getType(this, new NetUtils.UtilCallBack() {
              @Override
              public void isFailure() {
                  dialogDismiss();
              }

              @Override
              public void isSuccess(String[] arg0, int[] arg1) {
                      dialogDismiss();
                      mItems = arg0;
                      typeCodes = arg1;
                      // hashMap2 is filled only when empty, so codes from the first loaded list
                      // stay in use.
                      if (hashMap2.size() == 0) {
                          for (int i = 0; i < mItems.length; i++) {
                              hashMap2.put(mItems[i], typeCodes[i] + "");
                          }
                      }
                      typeHandler(multiChoicebuilder, true);
              }
          });
        }else{
            dialogDismiss();
            if (hashMap2.size() == 0) {
                for (int i = 0; i < mItems.length; i++) {
                    hashMap2.put(mItems[i], typeCodes[i] + "");
                }
            }
            typeHandler(multiChoicebuilder, false);
        }
    }

    private void typeHandler(AlertDialog.Builder multiChoicebuilder, boolean isByNetwork) {
        // Rebuilds the flags from typeSB by reading entries from the end. For "|A:3|C:9|", the
        // code between the last ":" and the last "|" is 9, the string is then cut to "|A:3|C", and
        // the next pass reads 3. Each position whose code matches is marked.
        isChooseType = new boolean[mItems.length];
        if (typeSB != null || "".equals(typeSB.toString())) {
            String setType = typeSB.toString();

            while (setType.indexOf(":") != -1) {

                int numberType = Integer.valueOf(setType.substring(
                        setType.lastIndexOf(":") + 1,
                        setType.lastIndexOf("|")));
                setType = setType.substring(0,
                        setType.lastIndexOf(":"));
                for (int i = 0; i < isChooseType.length; i++) {
                    if (numberType == typeCodes[i]) {
                        isChooseType[i] = true;
                    }
                }
            }
        }
        // Opens the type picker with the names, the current flags and a maximum of 4 under request
        // 293. The chosen flags come back in onActivityResult.
        int a = 4;
        Intent startTagIntent = new Intent(this, TagOrTypeActivity.class);
        startTagIntent.putExtra("storyName", mItems);
        startTagIntent.putExtra("item_select", isChooseType);
        startTagIntent.putExtra("title", "请选择故事分类");
        startTagIntent.putExtra("max", a);
        startActivityForResult(startTagIntent, 293);
    }

    @OnClick(R.id.btn_single_record_save)
    public void btnSave() {
        // Focus is cleared before saving.
        loseFocus();
        saveStory(true);

    }

    @OnClick(R.id.btn_single_record_storyTag)
    public void btnTag() {
        dialogShow();
        getStoryTag();
    }

    private void getStoryTag() {
        // Tag selection likewise requires a network connection before anything else happens.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            dialogDismiss();
            return;
        }
        @SuppressWarnings("deprecation")
        final AlertDialog.Builder multiChoicebuilder = new AlertDialog.Builder(
                this);
        MultiChoiceID.clear();
        multiChoicebuilder.setTitle("故事标签("
                + "最多选择" + 10 + "项" + ")");
        // Fetches tags when the cache is missing, storing them in nItems and tagCodes for later
        // calls.
        if(nItems==null||tagCodes==null){
        new NetUtils().getTag(this, new NetUtils.UtilCallBack() {
            @Override
            public void isFailure() {
                dialogDismiss();
            }

            @Override
            public void isSuccess(String[] arg0, int[] arg1) {
                    dialogDismiss();
                    nItems = arg0;
                    tagCodes = arg1;
                    // hashMap is filled only when empty, so the first loaded codes persist.
                    if (hashMap.size() == 0) {
                        for (int i = 0; i < nItems.length; i++) {
                            hashMap.put(nItems[i], tagCodes[i] + "");
                        }
                    }
                    tagHandler(multiChoicebuilder, true);

            }
        });

        }else{
            dialogDismiss();
            if (hashMap.size() == 0) {
                for (int i = 0; i < nItems.length; i++) {
                    hashMap.put(nItems[i], tagCodes[i] + "");
                }
            }
            tagHandler(multiChoicebuilder, false);
        }
    }
    private void tagHandler(AlertDialog.Builder multiChoicebuilder, boolean isByNetwork) {
        // Parses tagSB from the end in the same way typeHandler does, marking each position whose
        // code matches. Custom entries with code -1 match no listed code.
        isChoose = new boolean[nItems.length];
        if (tagSB != null || "".equals(tagSB.toString())) {
            String setTag = tagSB.toString();
            while (setTag.indexOf(":") != -1) {
                int numberTag = Integer.valueOf(setTag.substring(setTag.lastIndexOf(":") + 1, setTag.lastIndexOf("|")));
                setTag = setTag.substring(0, setTag.lastIndexOf(":"));
                for (int i = 0; i < isChoose.length; i++) {
                    if (numberTag == tagCodes[i]) {
                        isChoose[i] = true;
                    }
                }
            }
        }

        multiChoicebuilder.setMultiChoiceItems(nItems, isChoose,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1,
                                        boolean arg2) {//arg1是用户所点item的索引，arg2是用户此次点击后产生的是否选中本item的标志

                        if (arg2 == true) {
                            isChoose[arg1] = arg2;

                            for (int i = 0; i < isChoose.length; i++) {
                                if (isChoose[i]) {
                                    selectedTagCount++;
                                    LogUtil.e("" + selectedTagCount);
                                    if (selectedTagCount > 9) {
                                        Message m = new Message();
                                        m.what = 9;
                                        myHandler.sendMessage(m);
                                        tagDialogSure();
                                        arg0.dismiss();
                                        return;
                                    }
                                }
                            }

                        }
                        selectedTagCount = 0;
                    }
                });


        ArrayList<String>  array = new ArrayList<String>();
        // Collects the current tag names front to back. For "|A:3|C:9|", this yields "A" and then
        // "C".
        if (tagSB != null && !"".equals(tagSB.toString())) {
            String mString = tagSB.toString();
            while (mString.indexOf(":") != -1) {
                array.add(mString.substring(
                        mString.indexOf("|") + 1,
                        mString.indexOf(":")));

                mString = mString.substring(
                        mString.indexOf(":") + 1,
                        mString.length());

            }
        }

        // The tag editor receives the current names and returns under request 548, which
        // onActivityResult turns back into tagSB.
        Intent startTagIntent = new Intent(this, WriteTagAndTypeActivity.class);
        startTagIntent.putExtra("array",array);
        startActivityForResult(startTagIntent, 548);
    }


    @OnClick(R.id.btn_single_record_delete)
    public void btnDelete() {
        MyAlertDialog delectAlertDialog = new MyAlertDialog(
                this, getString(R.string.my_alert_dialog_prompt),
                R.string.write_story_activity_delete_text);
        delectAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // isNew is set to true so deleteStory removes the row even if it was saved
                        // earlier; hadRecord is cleared.
                        isNew = true;
                        hadRecord = false;
                        deleteStory();
                        PublishLocalActivity.this.finish();


                    }
                }, getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create().show();


    }


    @OnClick(R.id.btn_single_record_publish)
    public void btnPublish() {
        // Publishing needs a selected file; the check runs before the confirm dialog appears.
        if (recordOKuri.equals("")) {
            CustomToast.showToast(this, R.string.local_publish_no_select_file);
            return;
        }

        loseFocus();
        MyAlertDialog publishAlertDialog = new MyAlertDialog(
                this, getString(R.string.my_alert_dialog_prompt),
                R.string.write_story_activity_publish_text);
        publishAlertDialog.setAlertDialog(
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }, getString(R.string.my_alert_dialog_sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Runs only after the user confirms; publishStory checks the network and
                        // saves again.
                        publishStory();
                    }
                }).create().show();

    }

    @OnClick(R.id.rl_single_content)
    public void btnLocalFile() {
        // 选择本地文件
        mSelectLocaPic.obtainFile(this);
    }

    @OnClick(R.id.btn_single_record_pic)
    public void btnPic() {
        selectpic();

    }

    private void selectpic() {

        // The picture result is handled through mSelectLocaPic in the request 0 and 4660 branches
        // of onActivityResult.
        mSelectLocaPic.obtainPic(this);

    }

    /**
     * 发布故事
     */
    private void publishStory() {


        //判断是否有网络
        if (!NetRequestTool.isNetworkAvailable(this)) {
            // Publishing stops with a toast when there is no network.
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }

        // The story is saved first; publishing continues only if the save succeeded.
        boolean isok = saveStory(true);
        if (isok) {
            // The published object is built from the current fields and buffers under the same id,
            // rather than re-read from the row.
            UserOwnStory userOwnStoryForPub = new UserOwnStory();
            userOwnStoryForPub.setId(exampleId);
            userOwnStoryForPub.setFileName(nameSrEd.getText().toString());
            userOwnStoryForPub.setStoryName(nameSrEd.getText().toString());
            userOwnStoryForPub.setIntro(introSrEd.getText().toString());
            userOwnStoryForPub.setTag((tagSB.toString()));
            userOwnStoryForPub.setType(typeSB.toString());
            if (!"".equals(picUri) && picUri != null) {
                userOwnStoryForPub.setPicture(picUri.toString());
            }
            if (!"".equals(recordOKuri) && recordOKuri != null) {
                File fileTest = new File(recordOKuri);
                if (fileTest.exists()) {
                    userOwnStoryForPub.setRecording(recordOKuri);
                }
                PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(
                        this);
                LogUtil.e("准备发布");
                // No callback is passed, so nothing follows a finished publish here, unlike
                // btnShared, which opens the share screen.
                publishMyOwnStory.publishSelectHasPrice(userOwnStoryForPub, null);
            } else {
                CustomToast.showToast(this, getString(R.string.single_record_actvity_all_record_ok_btn));
            }

        } else {
            // A failed save shows this toast, whichever check in saveStory refused it.
            CustomToast.showToast(this, getString(R.string.single_record_activity_name_is_only));
        }


    }

    /**
     * //处理activity的返回处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("TAG->" + "requestCode:" + requestCode);
        LogUtil.e("TAG->" + "resultCode:" + resultCode);
        // -1 is the RESULT_OK value. Any path containing ".mp3" or ".mp4" anywhere is accepted and
        // marks a recording as present. Other paths are cleared with a toast.
        if ((resultCode == -1) && (requestCode == 1)) {
            recordOKuri = mSelectLocaPic.setObtainAudioResult(data);
            if (recordOKuri.contains(".mp3") || recordOKuri.contains(".mp4")) {
                hadRecord = true;
            }else{
                recordOKuri="";
                CustomToast.showToast(PublishLocalActivity.this,"无法识别此类型，请重新选择");
            }
        } else if ((resultCode == -1) && (requestCode == 0)) {
            // The picture data is passed on here, but picUri itself is set only in the 4660
            // branch.
            mSelectLocaPic.setObtainPicResult(data);

       }
        else if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {// 返回类别
            // The returned flags replace isChooseType. Each typeDialogSure call rebuilds typeSB
            // from scratch, so the result equals a single call. An empty array leaves typeSB
            // unchanged.
            boolean[] positions = data.getBooleanArrayExtra("return_position");
            isChooseType = positions;
            for (int i = 0; i < isChooseType.length; i++) {
                typeDialogSure();
            }

        } else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK) {// 返回标签
            // Same handling for tags: the returned flags replace isChoose, and tagSB is rebuilt
            // from them.
            boolean[] positions = data.getBooleanArrayExtra("return_position");
            isChoose = positions;
            for (int i = 0; i < isChoose.length; i++) {
                tagDialogSure();
            }

        } else if (requestCode == 4660) {

            // When OsUtil's check is true, the path comes from mSelectLocaPic.getPath() whatever
            // the result code. Otherwise it is read from the data only for a non-zero result code.
            if (OsUtil.isMIUI()) {
                picUri = mSelectLocaPic.getPath();
                LogUtil.e("mSelectLocaPic.getPath():" + mSelectLocaPic.getPath());
            } else {
                if (resultCode != 0) {
                    picUri = mSelectLocaPic.getImageToView(data);
                }
            }
            if (picUri != null && !picUri.equals("")) {
                File file = new File(picUri);
                if (file.exists()) {
                    LogUtil.e("file.length():" + file.length());
                    // The maximum picture size is read as a string from the service config.
                    String picSizeMax = new ServicesConfig().changeServicesUrl(
                            this, ServicesConfig.MAXPICTURE);
                    // The limit is in megabytes from the server config and defaults to 1 if it
                    // does not parse. Example: "5" gives 5 × 1024 × 1024 = 5,242,880 bytes.
                    // Exceeding it shows a toast and drops the picture.
                    int a = 1;
                    try {
                        a = Integer.parseInt(picSizeMax);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        LogUtil.e("max size a:" + a);
                        if (file.length() > a * 1024 * 1024) {
                            CustomToast.showToast(this, "文件过大，不能上传");
                            picUri = "";


                        }
                    }
                }
            }
        } else if (requestCode == 548 && resultCode == RESULT_OK) {
            // The editor returns chosen tags as a name-to-code map and custom tag names as a
            // string list. A missing list is treated as empty.
            Bundle bundle = data.getExtras();
            SerializableMap serializableMap =
                    (SerializableMap) bundle.get("hashMap");
            ArrayList<String> callBackarray = bundle.getStringArrayList("array");

            if(callBackarray==null){
                callBackarray = new ArrayList<>();
            }
            // This local hashMap hides the field of the same name; the field is not touched here.
            HashMap<String, String> hashMap = serializableMap.getMap();
            LogUtil.e("------------");
            // tagSB is rebuilt as "|", then custom names with code -1, then the map entries. For
            // example, list ["x"] and map {A:"3"} give "|x:-1|A:3|". HashMap order decides the
            // order of map entries.
            tagSB.setLength(0);
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
           for(int i=0;i<callBackarray.size();i++){
               LogUtil.e(callBackarray.get(i)+ "");
               tagSB.append(callBackarray.get(i) + ":" + -1 + "|");
           }
            Set<String> set = hashMap.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                tagSB.append(key + ":");
                tagSB.append(hashMap.get(key) + "|");
                LogUtil.e(key + "");
                LogUtil.e(hashMap.get(key) + "");
            }
            LogUtil.e(tagSB.toString());
        }

    }
    private void typeDialogSure() {
        // Type counterpart of tagDialogSure, using hashMap2 for the codes. A name missing from
        // hashMap2 writes "null" as its code.
        typeSB.setLength(0);
        if (isChooseType.length != 0) {
            typeSB.append("|");

        }

        // 查找选中的总条目
        for (int i = 0; i < isChooseType.length; i++) {
            // 如果是true则添加到stringBuffer

            if (isChooseType[i] == true) {

                typeSB.append(mItems[i]
                        + ":" + hashMap2.get(mItems[i]) + "|");

            }
        }
        selectedTagCount = 0;
    }
    /**
     * Built in onCreate, so it handles messages on that thread's looper. Code 9 shows the 10-item
     * limit and code 3 the 4-item limit; the other listed codes do nothing.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (9 == msg.what) {
                CustomToast.showToast(PublishLocalActivity.this, ("最多只能选择"
                        + 10
                        + "项"));
            }
            if (3 == msg.what) {
                CustomToast.showToast(PublishLocalActivity.this, ("最多只能选择"
                        + 4
                        + "项"));
            }
            if (msg.what == 0) {

            }

            if (msg.what == 838) {

            }

            if (msg.what == 839) {

            }

            if (msg.what == 850) {

            }

            if (msg.what == 4851) {

            }

        }

    }



}
