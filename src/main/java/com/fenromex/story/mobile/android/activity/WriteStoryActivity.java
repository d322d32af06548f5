package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.constant.MyDbConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 写故事（文本故事 MYTX）：名称、简介、正文、图片、分类和标签，保存到 myStory，发布由 PublishMyOwnStory 完成。
 * 从列表或详情修改时带 "myStory"（UserOwnStory）。
 */
public class WriteStoryActivity extends CompatStatusBarActivity implements View.OnClickListener {
    private static final int REQUEST_TYPE = 293;
    private static final int REQUEST_TAG = 548;

    private EditText nameET;
    private EditText introET;
    private EditText textET;
    private TextView typeTV;
    private TextView tagTV;
    private TextView picTV;

    /**
     * 分类、标签，格式 "|名称:code|名称:code|"；自定义标签 code 为 -1，待服务器确认的为 -100。
     */
    private StringBuffer typeSB = new StringBuffer();
    private StringBuffer tagSB = new StringBuffer();
    private String[] mItems;// 分类名称
    private int[] typeCodes;// 分类 code
    private boolean[] isChooseType;
    private HashMap<String, String> hashMap2 = new HashMap<String, String>();// 分类名称-code
    private String picUri = "";

    private DBManager dbManager;
    private SelectLocaPic mSelectLocaPic;
    /**
     * myStory 中这篇故事的 ID；-1 表示还没保存过。
     */
    private int storyId = -1;
    /**
     * 上次保存（或打开）时的内容，返回时据此判断是否有改动。
     */
    private String savedContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        nameET = (EditText) findViewById(R.id.et_write_story_name);
        introET = (EditText) findViewById(R.id.et_write_story_intro);
        textET = (EditText) findViewById(R.id.et_write_story_text);
        typeTV = (TextView) findViewById(R.id.tv_write_story_type);
        tagTV = (TextView) findViewById(R.id.tv_write_story_tag);
        picTV = (TextView) findViewById(R.id.tv_write_story_pic);
        findViewById(R.id.tv_write_story_back).setOnClickListener(this);
        findViewById(R.id.tv_write_story_save).setOnClickListener(this);
        findViewById(R.id.ll_write_story_type).setOnClickListener(this);
        findViewById(R.id.ll_write_story_tag).setOnClickListener(this);
        findViewById(R.id.ll_write_story_pic).setOnClickListener(this);
        findViewById(R.id.btn_write_story_publish).setOnClickListener(this);

        dbManager = new DBManager(this, DBHelper.getDBName(this));
        mSelectLocaPic = new SelectLocaPic();
        mItems = MyApplication.getInstance().getTypeItems();
        typeCodes = MyApplication.getInstance().getTypeCodes();

        UserOwnStory userOwnStory = (UserOwnStory) getIntent().getSerializableExtra("myStory");
        if (userOwnStory != null) {
            storyId = userOwnStory.getId();
            nameET.setText(userOwnStory.getStoryName());
            introET.setText(userOwnStory.getIntro());
            textET.setText(userOwnStory.getText());
            if (!TextUtils.isEmpty(userOwnStory.getType())) {
                typeSB.append(userOwnStory.getType());
            }
            if (!TextUtils.isEmpty(userOwnStory.getTag())) {
                tagSB.append(userOwnStory.getTag());
            }
            if (!TextUtils.isEmpty(userOwnStory.getPicture())) {
                picUri = userOwnStory.getPicture();
            }
        }
        showChoices();
        savedContent = content();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_write_story_back) {
            goBack();
        } else if (id == R.id.tv_write_story_save) {
            saveStory(true);
        } else if (id == R.id.ll_write_story_type) {
            getStoryType();
        } else if (id == R.id.ll_write_story_tag) {
            getStoryTag();
        } else if (id == R.id.ll_write_story_pic) {
            mSelectLocaPic.obtainPic(this);
        } else if (id == R.id.btn_write_story_publish) {
            publish();
        }
    }

    /**
     * 保存到 myStory：新故事插入一行（MYTX），已有的按 ID 更新。名称和正文必填，名称不能与其他文本故事重复。
     */
    private boolean saveStory(boolean toShowToast) {
        String name = nameET.getText().toString().trim();
        String text = textET.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(text.trim())) {
            CustomToast.showToast(this, R.string.screens_write_need_name_text);
            return false;
        }
        List<Object> sameName = dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                DBHelper.MY_STORY_NAME + " = ? and my_type = ? and " + DBHelper.ID + " != ?",
                new String[]{name, MyDbConstant.DB_USER_TYPE_TEXT, storyId + ""}, null, null, null);
        if (sameName != null && sameName.size() != 0) {
            CustomToast.showToast(this, getString(R.string.write_story_acitivity_please_input_other_story_name));
            return false;
        }
        long now = System.currentTimeMillis();
        if (storyId == -1) {
            UserOwnStory story = new UserOwnStory();
            story.setAuthor(SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name"));
            story.setFileName(name);
            story.setStoryName(name);
            story.setIntro(introET.getText().toString());
            story.setText(text);
            story.setTag(tagSB.toString());
            story.setType(typeSB.toString());
            story.setPicture(picUri);
            story.setServerType(MyDbConstant.DB_USER_TYPE_TEXT);
            story.setCreateTime(now);
            story.setChangeTime(now);
            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, story);
            List<Object> inserted = dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    DBHelper.MY_STORY_NAME + " = ? and my_type = ?",
                    new String[]{name, MyDbConstant.DB_USER_TYPE_TEXT}, null, null, DBHelper.ID + " desc");
            if (inserted == null || inserted.size() == 0) {
                LogUtil.e("写故事保存失败");
                return false;
            }
            storyId = ((UserOwnStory) inserted.get(0)).getId();
            LogUtil.e("写故事新建 id -> " + storyId);
        } else {
            ContentValues values = new ContentValues();
            values.put(DBHelper.MY_STORY_FILE_NAME, name);
            values.put(DBHelper.MY_STORY_NAME, name);
            values.put("my_story_intro", introET.getText().toString());
            values.put("my_story_text", text);
            values.put("my_story_tag", tagSB.toString());
            values.put("my_story_type", typeSB.toString());
            if (!TextUtils.isEmpty(picUri)) {
                values.put("my_story_picture", picUri);
            }
            values.put("my_story_change_time", now);
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, values, DBHelper.ID + " = ?",
                    new String[]{storyId + ""});
        }
        savedContent = content();
        if (toShowToast) {
            CustomToast.showToast(this, R.string.screens_write_saved);
        }
        return true;
    }

    /**
     * 发布：游客先去注册；保存后由 PublishMyOwnStory 发布（新故事 POST storytext 再绑定图片，已发布的更新）。
     */
    private void publish() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        String mark = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        if ("0".equals(mark) && SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name")
                .equals(SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"))) {
            Intent intent = new Intent(this, RegisterAcitivity.class);
            intent.putExtra("UserFragment", "UserFragment");
            startActivityForResult(intent, 1);
            return;
        }
        new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text)
                .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!saveStory(false)) {
                            return;
                        }
                        LogUtil.e("准备发布 id " + storyId);
                        new PublishMyOwnStory(WriteStoryActivity.this).publish(storyId, new PublishMyOwnStory.PublishBack() {
                            @Override
                            public void okBack(int msg) {
                                finish();
                            }

                            @Override
                            public void error(int errorCode) {
                                LogUtil.e("发布失败 " + errorCode);
                                if (errorCode == 3) {
                                    CustomToast.showToast(WriteStoryActivity.this, R.string.screens_write_need_name_text);
                                } else {
                                    CustomToast.showToast(WriteStoryActivity.this, R.string.screens_write_publish_failed);
                                }
                            }
                        });
                    }
                }).create().show();
    }

    /**
     * 分类：本地没有分类数据时先从网络获取，再打开 TagOrTypeActivity（最多 4 项）。
     */
    private void getStoryType() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        if (mItems == null || typeCodes == null) {
            new NetUtils().getType(this, new NetUtils.UtilCallBack() {
                @Override
                public void isSuccess(final String[] names, final int[] codes) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mItems = names;
                            typeCodes = codes;
                            typeHandler();
                        }
                    });
                }

                @Override
                public void isFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.showToast(WriteStoryActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                        }
                    });
                }
            });
        } else {
            typeHandler();
        }
    }

    private void typeHandler() {
        hashMap2.clear();
        for (int i = 0; i < mItems.length; i++) {
            hashMap2.put(mItems[i], typeCodes[i] + "");
        }
        isChooseType = new boolean[mItems.length];
        String setType = typeSB.toString();
        while (setType.indexOf(":") != -1) {
            int numberType = Integer.valueOf(setType.substring(setType.lastIndexOf(":") + 1, setType.lastIndexOf("|")));
            setType = setType.substring(0, setType.lastIndexOf(":"));
            for (int i = 0; i < isChooseType.length; i++) {
                if (numberType == typeCodes[i]) {
                    isChooseType[i] = true;
                }
            }
        }
        Intent intent = new Intent(this, TagOrTypeActivity.class);
        intent.putExtra("storyName", mItems);
        intent.putExtra("item_select", isChooseType);
        intent.putExtra("title", "请选择故事分类");
        intent.putExtra("max", 4);
        startActivityForResult(intent, REQUEST_TYPE);
    }

    /**
     * 标签：把已有标签名交给 WriteTagAndTypeActivity 编辑。
     */
    private void getStoryTag() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        Intent intent = new Intent(this, WriteTagAndTypeActivity.class);
        intent.putExtra("array", namesOf(tagSB.toString()));
        startActivityForResult(intent, REQUEST_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("WriteStory requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == SelectLocaPic.REQUEST_PICK_PIC && resultCode == RESULT_OK) {
            picUri = mSelectLocaPic.setObtainPicResult(data);
        } else if (requestCode == SelectLocaPic.REQUEST_CROP_PIC) {
            if (OsUtil.isMIUI()) {
                picUri = mSelectLocaPic.getPath();
            } else if (resultCode != RESULT_CANCELED) {
                picUri = mSelectLocaPic.getImageToView(data);
            }
            checkPicSize();
        } else if (requestCode == REQUEST_TYPE && resultCode == TagOrTypeActivity.OK && data != null) {
            isChooseType = data.getBooleanArrayExtra("return_position");
            typeSB.setLength(0);
            if (isChooseType.length != 0) {
                typeSB.append("|");
            }
            for (int i = 0; i < isChooseType.length; i++) {
                if (isChooseType[i]) {
                    typeSB.append(mItems[i] + ":" + hashMap2.get(mItems[i]) + "|");
                }
            }
        } else if (requestCode == REQUEST_TAG && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            SerializableMap serializableMap = (SerializableMap) bundle.get("hashMap");
            ArrayList<String> arrayList = bundle.getStringArrayList("array");
            tagSB.setLength(0);
            tagSB.append("|");
            if (arrayList != null) {
                for (String s : arrayList) {
                    tagSB.append(s + ":-1|");
                }
            }
            if (serializableMap != null && serializableMap.getMap() != null) {
                for (Map.Entry<String, String> entry : serializableMap.getMap().entrySet()) {
                    tagSB.append(entry.getKey() + ":" + entry.getValue() + "|");
                }
            }
        } else if (requestCode == REQUEST_TAG && resultCode == WriteTagAndTypeActivity.RESULT_CANNOT_FIND_100 && data != null) {
            ArrayList<String> arrayList = data.getExtras().getStringArrayList("array");
            tagSB.setLength(0);
            tagSB.append("|");
            if (arrayList != null) {
                for (String s : arrayList) {
                    tagSB.append(s + ":-100|");
                }
            }
        }
        showChoices();
    }

    /**
     * 图片超过系统配置的大小（MB）时只提示，同其他创作界面。
     */
    private void checkPicSize() {
        if (TextUtils.isEmpty(picUri)) {
            return;
        }
        File file = new File(picUri);
        if (file.exists()) {
            int maxSize = 1;
            try {
                maxSize = Integer.parseInt(new ServicesConfig().changeServicesUrl(this, ServicesConfig.MAXPICTURE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file.length() > maxSize * 1024L * 1024L) {
                CustomToast.showToast(this, "文件过大，不能上传");
            }
        }
    }

    private void showChoices() {
        typeTV.setText(TextUtils.join(" ", namesOf(typeSB.toString())));
        tagTV.setText(TextUtils.join(" ", namesOf(tagSB.toString())));
        if (TextUtils.isEmpty(picUri)) {
            picTV.setText(R.string.screens_write_pic_none);
        } else {
            picTV.setText(new File(picUri).getName());
        }
    }

    /**
     * "|A:3|B:7|" 中的名称 A、B。
     */
    private static ArrayList<String> namesOf(String choices) {
        ArrayList<String> names = new ArrayList<String>();
        String rest = choices;
        while (rest.indexOf(":") != -1) {
            names.add(rest.substring(rest.substring(0, rest.indexOf(":")).indexOf("|") + 1, rest.indexOf(":")));
            rest = rest.substring(rest.indexOf(":") + 1);
        }
        return names;
    }

    private String content() {
        return nameET.getText().toString() + "\u0000" + introET.getText().toString() + "\u0000"
                + textET.getText().toString() + "\u0000" + typeSB + "\u0000" + tagSB + "\u0000" + picUri;
    }

    private void goBack() {
        if (content().equals(savedContent)) {
            finish();
            return;
        }
        new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text)
                .set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (saveStory(true)) {
                            finish();
                        }
                    }
                }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
