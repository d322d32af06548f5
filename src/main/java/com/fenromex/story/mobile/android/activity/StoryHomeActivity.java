/*
 * Lets a user create a service profile, or edit an existing one, with a name, motto, introduction,
 * avatar, chosen service types and agreement tick. When the intent extra "create" is false,
 * `onCreate` loads the current profile, fills the fields and keeps its node ids for later updates.
 * `serverClick` fetches the service list once into the parallel arrays `names`/`selects`, and
 * `onActivityResult` turns the picker's ticks into `mArrayList` and the chosen image into
 * `picPath`. `sureClick` checks the name with the server, then creates or updates the profile node
 * and uploads `picPath` to that node. A name reported as taken reaches `MyHandler` as message 0,
 * which shows a notice dialog.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//************************************************************************
// 功能描述： 故事会主页
//************************************************************************
public class StoryHomeActivity extends CompatStatusBarActivity {

    @Bind(R.id.icon)
    ImageView mImageView;
    @Bind(R.id.et_name)
    EditText nameET;
    @Bind(R.id.et_motto)
    EditText mottoET;
    @Bind(R.id.intro_et)
    EditText introET;
    @Bind(R.id.cb_regiset_checkAgree) // 同意政策
    CheckBox mCheckBox;
    /**
     * The submit control. `sureClick` makes it unclickable while its requests run, and the outcome
     * callbacks make it clickable again.
     */
    @Bind(R.id.btn_comment_activity)
    TextView mRelativeLayout;
    /**
     * Created lazily in the name-check success callback of `sureClick`, not in `onCreate`.
     */
    private DBManager dbManager;

    /**
     * Icon buttons that show whether the two recognised service names are chosen.
     * `changeImageView` highlights them, and `onActivityResult` resets both before
     * re-highlighting.
     */
    MyButton mImageView1;
    MyButton mImageView2;

    RequestManager requestManager;
    /**
     * Filled by `serverClick` with service name → tid for every entry of the fetched list.
     */
    HashMap<String, String> mHashMap = new HashMap<>();
    private SelectLocaPic mSelectLocaPic;
    private MyProgressDialog myProgressDialog;
    private int selectNid = -1;
    /**
     * Defaults to true when the extra is missing. When false, the profile is loaded, the name
     * check sends "nid", and submit updates `nidServer`/`ridServer` instead of creating a node.
     */
    private boolean isCreate = true;
    /**
     * Service names read from the existing profile. They are used only to pre-tick entries the
     * first time the picker opens.
     */
    private ArrayList<String> selectTypeArr = new ArrayList<>();

    /**
     * Both stay empty until the profile load succeeds. The update URL and its upload URL are built
     * from them.
     */
    private String nidServer = "";
    private String ridServer = "";
    /**
     * True means no pre-ticking is pending. The profile parse clears it, and the first picker
     * opening sets it back, so later openings show the last picker result instead of the loaded
     * list.
     */
    private boolean setSelect = true;
    /**
     * Image path from the chooser, null until one is picked. Submit uploads it when the file still
     * exists.
     */
    private String picPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar gets the accent colour and an immersive status bar.
        // Below that, the toolbar and bar are hidden.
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
        mImageView1 = (MyButton) findViewById(R.id.image_1);
        mImageView2 = (MyButton) findViewById(R.id.image_2);
        // Must exist before any name-check callback can send message 0, so it is created before
        // the focus listener is set up. Built on the main thread here, so the handler delivers its
        // messages there.
        mHandler = new MyHandler(this);
        // Circular default avatar, replaced by the loaded profile photo or a picked image.
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_default, mImageView, ImageLoadOptions.getCircleOptions());
        mSelectLocaPic = new SelectLocaPic();
        requestManager = RequestManager.getInstance(this);
        isCreate = getIntent().getBooleanExtra("create", true);
        // Edit mode: the progress dialog stays up until the profile request succeeds or fails.
        if (!isCreate) {
            dialogShow();
            requestManager.requestAsyn("getprofile", 5, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    dialogDismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only the first node is read. An empty array leaves every field blank and
                        // `setSelect` true, so nothing gets pre-ticked.
                        JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                        LogUtil.e("json array:" + jsonArray.length());
                        if (jsonArray.length() > 0) {
                            JSONObject jsonItem = jsonArray.getJSONObject(0);
                            JSONObject jsonNode = jsonItem.getJSONObject("node");
                            String name = jsonNode.getString("sp_nickname");
                            // The ids are stored before the remaining `getString` calls. A missing
                            // "sp_motto" or "sp_intro" throws into the catch below, keeping the
                            // ids but leaving every text field empty.
                            nidServer = jsonNode.getString("nid");
                            ridServer = jsonNode.getString("content_rid");
                            LogUtil.e(name);
                            String motto = jsonNode.getString("sp_motto");
                            String intro = jsonNode.getString("sp_intro");
                            // `optString` gives "" when "sp_service" is absent, so the loop below
                            // then adds no items.
                            String type = jsonNode.optString("sp_service");

                            JSONObject jsonPhoto = jsonNode.optJSONObject("sp_photo");
                            if (jsonPhoto != null) {
                                String pic = jsonPhoto.getString("src");
                                LogUtil.e(pic);
                                ImageLoader.getInstance().displayImage(pic, mImageView, ImageLoadOptions.getImageLoadOptions());
                            }

                            nameET.setText(name);
                            // Puts the cursor after the loaded name.
                            nameET.setSelection(nameET.getText().toString().length());
                            mottoET.setText(motto);
                            introET.setText(intro);
                            String temp = type;
                            LogUtil.e("temp:" + temp);
                            // Splits from the right, so items are added in reverse order: "a,b,c"
                            // gives c, b, a. A string without commas becomes a single item, unless
                            // it is empty. Clearing setSelect lets the picker tick these items on
                            // its first opening.
                            while (true) {
                                if (temp.lastIndexOf(",") != -1) {
                                    String item = temp.substring(temp.lastIndexOf(",") + 1, temp.length());
                                    LogUtil.e(item);
                                    selectTypeArr.add(item);
                                    mArrayList.add(item);
                                    temp = temp.substring(0, temp.lastIndexOf(","));
                                } else {
                                    LogUtil.e(temp);
                                    if (!temp.isEmpty()) {
                                        selectTypeArr.add(temp);
                                        mArrayList.add(temp);
                                    }
                                    setSelect = false;
                                    break;
                                }
                            }
                        }
                        // Highlights the icon for each loaded service. Only the two names known to
                        // `changeImageView` change anything.
                        for (int i = 0; i < selectTypeArr.size(); i++) {
                            String temp = selectTypeArr.get(i);
                            changeImageView(temp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                    dialogDismiss();
                }
            });
        }
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The name is checked whenever the field loses focus. A count above 0 posts
                // message 0; failures and parse errors are silent.
                if (!hasFocus) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    if (!isCreate) {
                        hashMap.put("nid", nidServer);
                    }

                    // The typed name becomes part of the request path. In edit mode the profile's
                    // "nid" is sent with it.
                    requestManager.requestAsyn("checkspname/" + nameET.getText().toString(), 5, hashMap, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject jsonView = jsonObject.getJSONObject("view");
                                int count = jsonView.optInt("count");
                                if (count > 0) {
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                        }
                    });
                }
            }
        });

    }


    /**
     * Parallel arrays of picker labels and tick states, always the same length once filled. Both
     * stay null until the first successful list fetch, and `onActivityResult` replaces `selects`
     * with the picker's result.
     */
    String[] names = null;
    boolean[] selects = null;
    /**
     * Chosen service names in the order they are submitted. `sureClick` refuses to submit while it
     * is empty.
     */
    ArrayList<String> mArrayList = new ArrayList<>();

    @OnClick(R.id.icon)
    void selectIconClick() { // 选择头像
        // The picked image comes back through `onActivityResult` with request code 0 or 0x1234.
        mSelectLocaPic.obtainPic(this);
    }

    @OnClick(R.id.service)
    void serverClick() { // 选择服务按钮
        // The list is fetched only while either array is null. Later openings reuse the cached
        // arrays and the last ticks.
        if (names == null || selects == null) {
            dialogShow();
            requestManager.requestAsyn("services-list-json", 5, null, new RequestManager.ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    LogUtil.e(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray jsonArray = jsonObject.getJSONArray("services");

                        // Sized from the response. Every tick starts false before any pre-ticking.
                        names = new String[jsonArray.length()];
                        selects = new boolean[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            JSONObject jsonNode = jsonItem.getJSONObject("node");
                            String name = jsonNode.getString("name");
                            String tid = jsonNode.getString("tid");
                            mHashMap.put(name, tid);
                            names[i] = name;
                            selects[i] = false;
                        }

                        // Pre-ticks the loaded services once. For example, `selectTypeArr` ["b"]
                        // with `names` ["a","b","c"] gives `selects` [false,true,false]. Loaded
                        // names absent from the list are ignored.
                        if (selectTypeArr.size() > 0 && !setSelect) {
                            setSelect = true;
                            for (int i = 0; i < selectTypeArr.size(); i++) {
                                String name = selectTypeArr.get(i);
                                for (int j = 0; j < names.length; j++) {
                                    LogUtil.e("name:" + name);
                                    if (name.equals(names[j])) {
                                        LogUtil.e("j:" + j);
                                        selects[j] = true;
                                    }
                                }
                            }
                        }

                        // Picker gets the labels, current ticks, a title and a limit of 6. Its
                        // answer arrives under `SELECT_STORY_HOME_SERVER`.
                        Intent intent = new Intent(StoryHomeActivity.this, TagOrTypeActivity.class);
                        intent.putExtra("storyName", names);
                        intent.putExtra("item_select", selects);
                        intent.putExtra("title", "请选择服务类型");
                        intent.putExtra("max", 6);
                        startActivityForResult(intent, SELECT_STORY_HOME_SERVER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after launching the picker or after a parse error.
                    dialogDismiss();
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LogUtil.e(errorMsg);
                    dialogDismiss();
                }
            });
        } else {
            // Same pre-ticking for cached arrays. This path is taken when the list was fetched
            // before the profile load finished clearing `setSelect`.
            if (selectTypeArr.size() > 0 && !setSelect) {
                setSelect = true;
                for (int i = 0; i < selectTypeArr.size(); i++) {
                    String name = selectTypeArr.get(i);
                    for (int j = 0; j < names.length; j++) {
                        if (name.equals(names[j])) {
                            selects[j] = true;
                        }
                    }
                }
            }
            Intent intent = new Intent(StoryHomeActivity.this, TagOrTypeActivity.class);
            intent.putExtra("storyName", names);
            intent.putExtra("item_select", selects);
            intent.putExtra("title", "请选择服务类型");
            intent.putExtra("max", 6);
            startActivityForResult(intent, SELECT_STORY_HOME_SERVER);
        }

    }

    private void dialogShow() {
        // Each call builds a new dialog and keeps only the newest in `myProgressDialog`.
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    @OnClick(R.id.btn_comment_cancel)
    void gobackClick() { // 回退
        finish();
    }

    @OnClick(R.id.btn_comment_activity)
    void sureClick() { // 最终确认提交
        // The agreement tick is checked first, then a service choice. The name check below runs
        // only when both pass.
        if (!mCheckBox.isChecked()) {
            CustomToast.showToast(this, "请查看并同意协议内容");
            return;
        } else if (mArrayList.size() == 0) {
            LogUtil.e("mArrayList:size 0");
            CustomToast.showToast(this, "请选择服务类型");
            return;
        }
        HashMap<String, String> hashMap = new HashMap<String, String>();

        if (!isCreate) {
            hashMap.put("nid", nidServer);
        }
        dialogShow();
        // Blocks repeat submissions while the check and the follow-up requests are in flight.
        mRelativeLayout.setClickable(false);
        requestManager.requestAsyn("checkspname/" + nameET.getText().toString(), 5, hashMap, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                dialogDismiss();
                // Marks the first stored baby-information row with user_sprofile_state 0. This
                // happens before the name result is read, so it also happens when the name turns
                // out to be taken. Without a row (signed in on a new install) nothing is marked.
                if (dbManager == null) {
                    dbManager = new DBManager(StoryHomeActivity.this, DBHelper.getDBName(StoryHomeActivity.this));
                }
                // 取出宝宝信息
                ArrayList babyInformations_list = (ArrayList) dbManager
                        .query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
                if (!babyInformations_list.isEmpty()) {
                BabyInformation babyInformation = (BabyInformation) babyInformations_list.get(0);
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_sprofile_state", 0);
                dbManager.update(DBHelper.DB_USER_BABY_INFORMATION,
                        contentValues, DBHelper.ID + " = ?",
                        new String[]{babyInformation.getId() + ""});
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonView = jsonObject.getJSONObject("view");
                    int count = jsonView.optInt("count");
                    // A count above 0 means the name is taken. The submission stops there: the
                    // dialog is shown and the button re-enabled.
                    if (count > 0) {
                        mHandler.sendEmptyMessage(0);
                        mRelativeLayout.setClickable(true);
                    } else {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("type", "sprofile");
                        hashMap.put("title", nameET.getText().toString());
                        // Value is the stored login name followed by the uid in brackets. For
                        // example, name "user" and uid "12" give "user(12)".
                        hashMap.put("field_sp_user[und][0][target_id]", SharedPreferenceUtils.getSPInformation(StoryHomeActivity.this, "uesrIsLogin", "name")
                                + "(" + SharedPreferenceUtils.getSPInformation(StoryHomeActivity.this, "uesrIsLogin", "uid") + ")");
                        hashMap.put("body[und][0][value]", introET.getText().toString());
                        hashMap.put("field_sp_motto[und][0][value]", mottoET.getText().toString());
                        // Joins the chosen services with commas. ["a","b"] becomes "a,b", and a
                        // single item gets no comma.
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int i = 0; i < mArrayList.size(); i++) {
                            stringBuffer.append(mArrayList.get(i));
                            if (i != mArrayList.size() - 1) {
                                stringBuffer.append(",");
                            }
                        }
                        hashMap.put("field_sp_service[und]", stringBuffer.toString());

                        // Create sends the form to the collection URL. Edit sends it to the node
                        // and revision read at load time.
                        if (isCreate) {
                            requestManager.requestAsyn("ss/node_data/", 3, hashMap, new RequestManager.ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    LogUtil.e(result);

                                    // UI work is posted to the main looper. In create mode the
                                    // button is re-enabled before the dialog appears, and tapping
                                    // OK finishes the activity.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRelativeLayout.setClickable(true);
                                            new MyAlertDialog(StoryHomeActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.story_home_submit)).setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).create().show();
                                        }
                                    });

                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        JSONArray jsonArray = jsonObject.getJSONArray("nodes");
                                        // The new node's nid comes from the first returned entry
                                        // and decides the upload URL. An empty "nodes" array skips
                                        // the upload.
                                        if (jsonArray.length() > 0) {
                                            JSONObject jsonItem = jsonArray.getJSONObject(0);
                                            JSONObject jsonNode = jsonItem.getJSONObject("node");
                                            String nid = jsonNode.getString("nid");
                                            jsonNode.getString("field_content_rid");

                                            String url = "ss/node/" + nid + "/attach_file";

                                            // Upload happens only when an image was picked and its
                                            // file still exists at submit time.
                                            if (picPath != null && !picPath.equals("")) {
                                                File file = new File(picPath);
                                                if (file.exists()) {

                                                    String fileName = file.getName();
                                                    //有两种文件需要区分，1：.jpg 2：.png
                                                    String fileType;

                                                    // Only the suffixes ".jpg", ".jpeg" and ".png", in
                                                    // any case, are uploaded. Any other suffix ends
                                                    // this callback without an upload, but the success
                                                    // dialog has already been posted.
                                                    String suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                                                    LogUtil.e(suffix);
                                                    if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")) {
                                                        fileType = "image/jpeg";
                                                    } else if (suffix.equalsIgnoreCase(".png")) {
                                                        fileType = "image/png";
                                                    } else {
                                                        LogUtil.e("图片请求类型错误");
                                                        return;
                                                    }

                                                    LogUtil.e("简单录音绑定图片---开始url " + suffix);
                                                    LogUtil.e("简单录音绑定图片---开始filePath " + picPath);
                                                    LogUtil.e("简单录音绑定图片---开始fileName " + fileName);

                                                    // Form fields sent with the file, naming the profile
                                                    // field the image attaches to.
                                                    HashMap<String, String> hashMapFile = new HashMap<String, String>();
                                                    hashMapFile.put("field_name", "field_sp_photo");
                                                    hashMapFile.put("attach", "0");

                                                    // Both outcomes re-enable the button, which the
                                                    // posted runnable may already have done.
                                                    requestManager.requestFileAsyn(url, picPath, fileName,
                                                            6, fileType, hashMapFile,
                                                            new RequestManager.ReqCallBack<String>() {
                                                                @Override
                                                                public void onReqSuccess(String result) {
                                                                    LogUtil.e(result);
                                                                    LogUtil.e("图片绑定成功");
                                                                    mRelativeLayout.setClickable(true);

                                                                }

                                                                @Override
                                                                public void onReqFailed(String errorMsg) {
                                                                    LogUtil.e("图片绑定失败");
                                                                    LogUtil.e(errorMsg);
                                                                    mRelativeLayout.setClickable(true);

                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                    mRelativeLayout.setClickable(true);

                                }
                            });
                        } else {
                            // Update URL is "ss/node_data/" + nid + "/" + rid, with both values
                            // read at profile load.
                            requestManager.requestAsyn("ss/node_data/" + nidServer + "/" + ridServer, 4, hashMap, new RequestManager.ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    LogUtil.e(result);


                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // In edit mode the button is re-enabled only when OK
                                            // is tapped, right before finishing.
                                            new MyAlertDialog(StoryHomeActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.story_home_submit_change)).setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mRelativeLayout.setClickable(true);
                                                    finish();
                                                }
                                            }).create().show();
                                        }
                                    });
                                    // The photo is attached to the loaded node, since the update
                                    // keeps the same nid.
                                    String url = "ss/node/" + nidServer + "/attach_file";


                                    if (picPath != null && !picPath.equals("")) {
                                        File file = new File(picPath);
                                        if (file.exists()) {

                                            String fileName = file.getName();
                                            //有两种文件需要区分，1：.jpg 2：.png
                                            String fileType;

                                            // Same suffix rule as the create path. Only ".jpg",
                                            // ".jpeg" or ".png" are uploaded; any other suffix
                                            // returns without an upload.
                                            String suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                                            LogUtil.e(suffix);
                                            if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")) {
                                                fileType = "image/jpeg";
                                            } else if (suffix.equalsIgnoreCase(".png")) {
                                                fileType = "image/png";
                                            } else {
                                                LogUtil.e("图片请求类型错误");
                                                return;
                                            }

                                            LogUtil.e("简单录音绑定图片---开始url " + suffix);
                                            LogUtil.e("简单录音绑定图片---开始filePath " + picPath);
                                            LogUtil.e("简单录音绑定图片---开始fileName " + fileName);

                                            HashMap<String, String> hashMapFile = new HashMap<String, String>();
                                            hashMapFile.put("field_name", "field_sp_photo");
                                            hashMapFile.put("attach", "0");

                                            requestManager.requestFileAsyn(url, picPath, fileName,
                                                    6, fileType, hashMapFile,
                                                    new RequestManager.ReqCallBack<String>() {
                                                        @Override
                                                        public void onReqSuccess(String result) {
                                                            LogUtil.e(result);
                                                            LogUtil.e("图片绑定成功");
                                                            mRelativeLayout.setClickable(true);

                                                        }

                                                        @Override
                                                        public void onReqFailed(String errorMsg) {
                                                            LogUtil.e("图片绑定失败");
                                                            LogUtil.e(errorMsg);
                                                            mRelativeLayout.setClickable(true);

                                                        }
                                                    });
                                        }
                                    }
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                    mRelativeLayout.setClickable(true);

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
                // A failed name check only dismisses the progress dialog and restores the button;
                // no message is shown.
                dialogDismiss();
                mRelativeLayout.setClickable(true);

            }
        });
    }

    @OnClick(R.id.clear_name)
    void clearNameClick() { // 清空名字
        // Clears only the text. The name is checked again at the next focus loss or submit.
        nameET.setText("");
    }

    @OnClick(R.id.clear_motto)
    void clearMottoClick() { // 清空座右铭
        mottoET.setText("");
    }

    @OnClick(R.id.tv_user_protocol)
    void seeProtocalClick() { // 查看协议
        Intent intent = new Intent(this, TermsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.user_agreement)
    void selectProtocalClick() { // 切换协议勾选状态
        // Tapping the agreement label flips the checkbox, the same as tapping the box itself.
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e(resultCode + "--resultCode");
        LogUtil.e(requestCode + "--requestCode");
        // Rebuilds `mArrayList` from the picker's ticks in list order. For example, names
        // ["a","b","c"] with ticks [true,false,true] give ["a","c"]. Both icons are reset first,
        // so only the current picks stay highlighted.
        if (resultCode == TagOrTypeActivity.OK && requestCode == SELECT_STORY_HOME_SERVER) {
            selects = data.getBooleanArrayExtra("return_position");
            mArrayList.clear();
            mImageView1.setTopBack(R.drawable.btn_create_textrecording_false);
            mImageView2.setTopBack(R.drawable.btn_create_textstory_false);
            for (int i = 0; i < selects.length; i++) {
                if (selects[i]) {
                    mArrayList.add(names[i]);
                    LogUtil.e(names[i]);
                    changeImageView(names[i]);
                }
            }
        }
        // Image-chooser results: code 0 hands the data to `SelectLocaPic`, and code 0x1234 reads
        // the final path.
        if (resultCode == RESULT_OK && requestCode == 0) {
            mSelectLocaPic.setObtainPicResult(data);
        } else if (requestCode == 0x1234) {
            LogUtil.e("接受到选取的:");
            // On MIUI the path comes from `SelectLocaPic` itself. Elsewhere it comes from the
            // returned data, and a cancel keeps the previous `picPath`.
            if (OsUtil.isMIUI()) {
                picPath = mSelectLocaPic.getPath();
            } else {
                if (resultCode != this.RESULT_CANCELED) {
                    picPath = mSelectLocaPic.getImageToView(data);
                    LogUtil.e(picPath);
                }
            }
            if (picPath != null && !picPath.equals("")) {

                File file = new File(picPath);
                if (file.exists()) {
                    LogUtil.e("file.length():" + file.length());
                    String maxSize = new ServicesConfig().changeServicesUrl(this, ServicesConfig.MAXPICTURE);
                    // 配置的大小无法解析时按 1MB 限制
                    long maxLength;
                    try {
                        // The setting is in megabytes. For example, "2" gives 2 × 1024 × 1024 =
                        // 2097152 bytes.
                        maxLength = Integer.parseInt(maxSize) * 1024 * 1024;
                    } catch (Exception e) {
                        e.printStackTrace();
                        maxLength = 1024 * 1024;
                    }
                    // An oversized file gets a toast and the avatar preview is not updated.
                    if (file.length() > maxLength) {
                        CustomToast.showToast(this, "文件过大，不能上传");
                    } else {
                        String uri = "file://" + picPath;
                        ImageLoader.getInstance().displayImage(uri, mImageView, ImageLoadOptions.getImageLoadOptions());
                    }
                }
            }
        }

    }
    /**
     * Request code shared by both picker launches and the check in `onActivityResult`.
     */
    private static final int SELECT_STORY_HOME_SERVER = 765;

    /**
     * Recognises exactly two service names and ignores any other. It never un-highlights;
     * `onActivityResult` resets the icons itself.
     */
    private void changeImageView(String names) {
        if (names.equals("创作故事录音")) {
            mImageView1.setTopBack(R.drawable.btn_create_f_textrecording);
        }
        if (names.equals("创作文本故事")) {
            mImageView2.setTopBack(R.drawable.btn_create_f_textstory);
        }
    }

    private MyHandler mHandler;

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * alive.
     */
    private static class MyHandler extends Handler {

        WeakReference<StoryHomeActivity> mWeekReference;

        public MyHandler(StoryHomeActivity mStoryHomeActivity) {

            mWeekReference = new WeakReference<StoryHomeActivity>(mStoryHomeActivity);

        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            final StoryHomeActivity mStoryHomeActivity = mWeekReference.get();

            // A message arriving after the activity has been collected is dropped. Only `what` 0,
            // "name already taken", is handled, and the dialog's OK button just closes it.
            if (mStoryHomeActivity != null && msg.what==0 ) {
                new MyAlertDialog(mStoryHomeActivity, mStoryHomeActivity.getString(R.string.my_alert_dialog_prompt), mStoryHomeActivity.getString(R.string.story_home_wait_had_name)).setAlertDialog(mStoryHomeActivity.getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            }
        }
    }
}
