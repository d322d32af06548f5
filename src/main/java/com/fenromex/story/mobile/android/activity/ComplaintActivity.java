/*
 * Collects a complaint about a story, posts it to the server, and can then upload one attached
 * file. The story from the launching intent fills the title. A picker activity returns the
 * complaint type, which sets both the title suffix and the numeric code in selectTypeNum. The
 * gallery picker resolves a file path into filePath after an extension check. On submit, mkHashMap
 * turns the form and story into form fields and complaint posts them; on success it reads the new
 * node id from the response and uploads filePath to that node's attach_file endpoint.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.biz.SelectLocaPic;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//投诉界面
public class ComplaintActivity extends CompatStatusBarActivity implements View.OnClickListener{

    /**
     * Request code for the type picker; onActivityResult reads the returned selection only when
     * this code comes back with result code 0x00002000.
     */
    public static final int REQUEST = 1024;

    /**
     * Request code for the gallery pick started in selectFile.
     */
    private static final int REQUEST_CODE_SELECT_FILE = 1025;
    private static final int REQUEST_CODE_LOCAL = 1026;

    private TextView complaintBtn;
    private EditText edName,edMail,edTele,edPhone,edTitle,edContent;
    private StoryInformation mStoryInformation;
    private RequestManager requestManager;
    private TextView typeSelect;
    /**
     * Sent as the complaint type; it stays 0 if the user never opens the picker, so the first type
     * is submitted by default.
     */
    private int selectTypeNum = 0;
    /**
     * Type labels kept from starting the picker until its result arrives, so the returned index
     * can be turned back into a label.
     */
    private String[] list;
    /**
     * Story name as loaded, kept so each type choice rebuilds the title from it rather than
     * appending to an earlier suffix.
     */
    private String initText;
    /**
     * Absolute path of the chosen attachment; null before any pick and set to an empty string when
     * the extension is rejected, and either value skips the upload.
     */
    private String filePath;
    private SelectLocaPic mSelectLocaPic;


    private ImageView goBack;
    private RelativeLayout selectType,proof;

    private static final int BUILD_VERSION_KITKAT = 19;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        init();
        // Needs a serializable "storyInformation" extra; the title field is prefilled with its
        // story name and the cursor placed after the last character.
        mStoryInformation = (StoryInformation) getIntent().getSerializableExtra("storyInformation");
        initText = mStoryInformation.getStoryName();
        edTitle.setText(initText);
        edTitle.setSelection(initText.length());
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar is tinted with the accent color and the status bar is
        // made immersive with that color; on older versions the toolbar and bar are hidden.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= BUILD_VERSION_KITKAT) {
            int primary = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(primary);
            setImmersiveStatusBar(false, primary);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);

        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);

        }
        mSelectLocaPic = new SelectLocaPic();
    }

    /**
     * Must run after setContentView because each lookup reads the inflated layout; the three
     * clickable views share this activity as listener, and onClick dispatches on view id.
     */
    private void init(){
        complaintBtn = (TextView) findViewById(R.id.btn_complaintBtn);
        complaintBtn.setOnClickListener(this);
        edName = (EditText) findViewById(R.id.et_name);
        edMail = (EditText) findViewById(R.id.et_mail);
        edTele = (EditText) findViewById(R.id.et_tele);
        edPhone = (EditText) findViewById(R.id.et_phone);
        edTitle = (EditText) findViewById(R.id.et_title);
        edContent = (EditText) findViewById(R.id.et_content);

        goBack = (ImageView) findViewById(R.id.go_back);
        goBack.setOnClickListener(this);
        selectType = (RelativeLayout) findViewById(R.id.btn_create_fragment_pic);
        selectType.setOnClickListener(this);
        typeSelect = (TextView) findViewById(R.id.type);
        proof = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyTag);
        proof.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_complaintBtn:
                HashMap<String,String> hashMap = mkHashMap();
                complaint(hashMap);
                break;

            case R.id.go_back:
                finish();
                break;
            case R.id.btn_create_fragment_pic:
                Intent intent = new Intent(this,TagOrTypeActivity.class);
                // The all-false boolean array opens the picker with no type preselected; the
                // labels go under the "storyName" key as its item list.
                list = new String[]{"非法版权","不良内容","信息错误","其他类型"};
                intent.putExtra("storyName",list);
                intent.putExtra("item_select",new boolean[list.length]);
                intent.putExtra("title","请选择投诉类型");
                startActivityForResult(intent,REQUEST);

                break;
            case R.id.btn_create_fragment_storyTag:
                selectFile();
                break;
        }
    }

    //选择文件
    private void selectFile(){
        // Opens the external image gallery; the chosen item comes back in onActivityResult under
        // REQUEST_CODE_SELECT_FILE.
        Intent in = new Intent("android.intent.action.PICK",MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(in, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Reads the field texts at submit time, so empty fields are sent as empty strings. Keys follow
     * a field[und][0][value] layout. The entity id combines name and node id, e.g. story "Tale"
     * with nid 42 gives "Tale(42)". The uid comes from shared preferences under "uesrIsLogin".
     */
    private HashMap<String, String> mkHashMap() {
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("type","complaint");
        hashMap.put("title",edTitle.getText().toString());
        hashMap.put("field_complaint_url[und][0][value]",mStoryInformation.getStoryUrl());
        String temp = mStoryInformation.getStoryUrl().substring(mStoryInformation.getStoryUrl().lastIndexOf("/")+1,mStoryInformation.getStoryUrl().length());
        LogUtil.e(temp);
        temp = ""+mStoryInformation.getStoryNid();


        hashMap.put("field_complaint_entity_id[und][0][target_id]",mStoryInformation.getStoryName() +"("+ temp+")" );
        hashMap.put("field_complaint_entity_type[und][0][value]","node");
        hashMap.put("field_complaint_content_type[und][0][value]","story");
        hashMap.put("field_complaint_name[und][0][value]",edName.getText().toString());
        hashMap.put("field_complaint_uid[und]",SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","uid"));
        LogUtil.e(SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","uid"));
        hashMap.put("field_complaint_phone[und][0][value]",edTele.getText().toString());
        hashMap.put("field_complaint_mobile[und][0][value]",edPhone.getText().toString());
        hashMap.put("field_complaint_email[und][0][value]",edMail.getText().toString());
        hashMap.put("field_complaint_type[und]",selectTypeNum+"");
        hashMap.put("field_complaint_reason[und][0][value]",edContent.getText().toString());
        hashMap.put("field_complaint_state","0");
        return hashMap;
    }

    /**
     * Posts the form to "ss/node_data/" with request kind 0x03. The thank-you toast appears as
     * soon as the post succeeds, but the activity finishes only after an attachment upload
     * succeeds, so with no attachment it stays open.
     */
    private void complaint(HashMap<String,String> hashMap){
        requestManager = RequestManager.getInstance(this);
        requestManager.requestAsyn("ss/node_data/",0x03,hashMap, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                CustomToast.showToast(ComplaintActivity.this,getString(R.string.complaint_acitivity_thank_your_complaint));
                String nid = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The new node id is needed to build the upload URL; a response without "nid"
                    // throws JSONException and the attachment step is skipped.
                    nid = jsonObject.getString("nid");
                    if (filePath!=null && !filePath.equals("")){
                        File file = new File(filePath);
                        if (file.exists()){
                            String type ="";
                            // The MIME type comes from the text after the last dot, matched by
                            // substring: "scan.pdf" gives ".pdf" and so "application/pdf". A name
                            // without a dot gives "", which shows the unrecognized-file toast and
                            // returns here.
                            int dotIndex = file.getName().lastIndexOf(".");
                            String temp = dotIndex < 0 ? "" : file.getName().substring(dotIndex,file.getName().length());

                            if (temp.contains("png")){
                                type = "image/png";
                            }else if (temp.contains("jpg")){
                                type = "image/jpeg";
                            }else if (temp.contains("pdf")){
                                type = "application/pdf";
                            }else {
                                CustomToast.showToast(ComplaintActivity.this,getString(R.string.compalint_acitivity_unrecognized_file));
                                return;
                            }
                            final String url = "ss/node/"+nid+"/attach_file";
                            LogUtil.e(url);
                            LogUtil.e(filePath);
                            LogUtil.e(file.getName());
                            LogUtil.e(type);
                            // Uploads with request kind 0x08 and an empty map of extra fields;
                            // both callbacks use this activity as the context for toasts.
                            requestManager.requestFileAsyn(url, filePath, file.getName(), 0x08, type, new HashMap<String, String>(),new RequestManager.ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    LogUtil.e(result);
                                    finish();
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    LogUtil.e(errorMsg);
                                    CustomToast.showToast(ComplaintActivity.this,getString(R.string.complaint_acitvity_onreq_failed_cannot_find_server));
                                }
                            });
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                CustomToast.showToast(ComplaintActivity.this,getString(R.string.complaint_acitvity_onreq_failed_cannot_find_server));
            }
        });
    }

    /**
     * The back key closes the screen directly and returns true, so the default handling does not
     * also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截返回键
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST && resultCode==0x00002000){
            LogUtil.e("收到");
            if (data!=null){
                boolean[]  mBoolean = data.getBooleanArrayExtra("return_position");
                // Each true entry overwrites title, label and code, so if several are set the
                // highest index wins. Indexes 0 to 2 keep their index as the code and index 3 maps
                // to 9; e.g. picking the third entry gives the title "<story>-" plus that label
                // and code 2.
                for (int i = 0 ; i < mBoolean.length;i++){
                    if (mBoolean[i]){
                        edTitle.setText(initText +"-"+list[i]);
                        typeSelect.setText(list[i]);
                        switch (i){
                            case 0:
                                selectTypeNum = 0;
                                break;
                            case 1:
                                selectTypeNum = 1;
                                break;
                            case 2:
                                selectTypeNum = 2;
                                break;
                            case 3:
                                selectTypeNum = 9;
                                break;
                        }
                    }
                }
            }
        }else if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == -1){
            if (data!=null){
                Uri uri;
                // On MIUI the uri is resolved through SelectLocaPic instead of being taken from
                // the intent data.
                if(OsUtil.isMIUI()){
                    uri = mSelectLocaPic.geturi(data,this);
                    LogUtil.e("uri:"+uri.toString());
                }else {
                    uri = data.getData();
                }
                if( uri != null){
                    // Reads the MediaStore DATA column to turn the content uri into a file path
                    // that new File can open during the upload.
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                    if(cursor == null){
                        CustomToast.showToast(this,getString(R.string.complaint_activity_pic_error));
                        LogUtil.e("获取图片异常");
                    }else {
                       // Only the first row is read, and the cursor is closed right after the path
                       // is taken.
                       cursor.moveToFirst();
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        filePath = cursor.getString(column_index);
                        cursor.close();
                        LogUtil.e("filePath:"+filePath);
                        if (TextUtils.isEmpty(filePath)){
                            CustomToast.showToast(this,getString(R.string.complaint_activity_pic_error));
                        }else {
                            // a path without an extension is treated as an unrecognized file
                            int dotIndex = filePath.lastIndexOf(".");
                            String temp = dotIndex < 0 ? "" : filePath.substring(dotIndex,filePath.length());
                            // Uses the same substring checks as the upload step: "a.png" and
                            // "b.jpg" pass, but "c.jpeg" gives ".jpeg", which lacks "jpg", so it
                            // is rejected and filePath is cleared.
                            if (temp.contains("png")||temp.contains("jpg")||temp.contains("pdf")){
                                LogUtil.e("TAG->onresult:"+filePath.toString());
                            }else {
                                CustomToast.showToast(this,getString(R.string.compalint_acitivity_unrecognized_file));
                                filePath = "";
                            }
                        }
                    }
                }
            }else {
                // Reached when the gallery returned RESULT_OK but with a null intent.
                CustomToast.showToast(this,getString(R.string.complaint_activity_pic_error));
                LogUtil.e("获取图片异常");
            }
        }
    }
}
