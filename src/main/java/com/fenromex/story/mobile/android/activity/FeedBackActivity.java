/*
 * Lets the user send a feedback item with a title, a body, a chosen type and an optional picture.
 * Clicks go through onClick: one view opens the system image picker, whose result onActivityResult
 * checks and keeps in filePath; another opens a list dialog that sets select; the submit button
 * checks the title and calls publish. publish posts the text fields. publishPic runs only from
 * publish's success callback, after the returned nid has been read, so the picture upload always
 * waits for the first request to finish.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.DialogInterface;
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
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.OsUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.widget.ListViewDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends CompatStatusBarActivity implements View.OnClickListener{
    public static final int REQUEST = 1024;
    /**
     * Request code matched in onActivityResult, so that only the image picker's reply is handled
     * there.
     */
    private static final int REQUEST_CODE_SELECT_FILE = 1025;
    private RelativeLayout mRelativeLayout, mRelativeLayout2;
    private EditText mEditText,contentET;
    private SelectLocaPic mSelectLocaPic;
    private ImageView goBackRL;
    private TextView publishRL;
    /**
     * Path of the picked image. It is null until a pick succeeds and is set to empty when the
     * extension check rejects it. A cancelled pick leaves it unchanged, so a later publish still
     * sends the last accepted file.
     */
    private String filePath;
    /**
     * Feedback type index sent by publish. It starts at 0, and only the type dialog changes it, to
     * 0, 1 or 9.
     */
    private int select = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From API 19 on, the toolbar is tinted with colorAccent and shown together with the bar;
        // on older versions both are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusColor = ContextCompat.getColor(this, R.color.colorAccent);// 状态栏颜色
            toolbar.setBackgroundColor(statusColor);
            setImmersiveStatusBar(false, statusColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        init();

        // Created after init but used only in onActivityResult, so it exists before any picker
        // result can arrive.
        mSelectLocaPic = new SelectLocaPic();
    }

    private void init() {

        mRelativeLayout = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyTag);
        mRelativeLayout.setOnClickListener(this);
        mRelativeLayout2 = (RelativeLayout) findViewById(R.id.btn_create_fragment_storypic);
        mRelativeLayout2.setOnClickListener(this);
        publishRL = (TextView) findViewById(R.id.btn_complaintBtn);
        publishRL.setOnClickListener(this);
        goBackRL = (ImageView) findViewById(R.id.go_back);
        goBackRL.setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.et_title);
        contentET = (EditText) findViewById(R.id.et_content);
    }

    @Override
    public void onClick(View v) {
        // Each id maps to one action: storyTag opens the image picker, storypic opens the type
        // dialog, complaintBtn submits and go_back closes.
        switch (v.getId()) {
            case R.id.btn_create_fragment_storyTag:
                selectFile();
                break;
            case R.id.btn_create_fragment_storypic:
                selectTag();
                break;
            case R.id.btn_complaintBtn:
                String title = mEditText.getText().toString();
                // Only an exactly empty title is refused; a title made of spaces passes, and the
                // body may be empty. The dialog button's handler is empty, so pressing it only
                // closes the dialog.
                if(title.equals("")){
                    new MyAlertDialog(FeedBackActivity.this,
                            getString(R.string.my_alert_dialog_prompt),
                            getString(R.string.feed_back_acitivity_please_add_feedback_title))
                            .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }else {
                    publish(title);
                }
                break;
            case R.id.go_back:
                finish();
                break;
        }
    }

    /**
     * Builds the form fields for the node request. The type key uses select as its index, so
     * select 9 gives key field_fd_type[und][9] with value 9, and select 0 gives
     * field_fd_type[und][0] with value 0.
     */
    private void publish(String title) {
        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("title",title);
        hashMap.put("type","feedback");
        LogUtil.e(""+select);
        hashMap.put("field_fd_type[und]["+select+"]",""+select);
        hashMap.put("body[und][0][value]",contentET.getText().toString());

        requestManager.requestAsyn("ss/node_data/", 3, hashMap,
                new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);

                // If the reply is not JSON or has no nid, the exception is printed and nid stays
                // empty; that empty value is then used in the upload path.
                String nid = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    nid = jsonObject.getString("nid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The picture is uploaded only when a file was accepted. The thank-you toast shows
                // right away, without waiting for the upload's own callback.
                if (filePath != null && !filePath.equals("")) {
                    publishPic(nid);
                }

                CustomToast.showToast(FeedBackActivity.this, R.string.complaint_acitivity_thank_your_complaint);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LogUtil.e(errorMsg);
                // On failure nothing is uploaded and the screen stays open, so the user can submit
                // again.
                CustomToast.showToast(FeedBackActivity.this, getString(R.string.please_try_again));
            }
        });
    }

    /**
     * Uploads the kept file to node nid's attach_file endpoint under the field name
     * field_fd_picture, always labelled image/jpeg whatever the extension. The file name is the
     * last path part, e.g. /sdcard/DCIM/a.png gives a.png. Both outcomes are only logged.
     */
    private void publishPic(String nid) {
        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap hashMap = new HashMap();
        hashMap.put("field_name","field_fd_picture");
        requestManager.requestFileAsyn("ss/node/"+nid+"/attach_file",
                filePath, new File(filePath).getName(), 6,"image/jpeg",hashMap,
                        new RequestManager.ReqCallBack<String>() {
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

    /**
     * Shows the type list. The chosen label is compared with three fixed strings that map to 0, 1
     * and 9; any other label leaves select unchanged.
     */
    private void selectTag() {
        LogUtil.e("----");
        new ListViewDialog(this, new ListViewDialog.GetItem() {
            @Override
            public void getItemContent(String s) {
                LogUtil.e(s);
                if(s.equals("软件问题")){
                    select = 0;
                }else if(s.equals("改进建议")){
                    select = 1;
                }else if(s.equals("其他类型")){
                    select = 9;
                }
            }
        }).show();
    }

    /**
     * Opens the gallery pick activity for external images; its reply arrives in onActivityResult
     * under REQUEST_CODE_SELECT_FILE.
     */
    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            if (resultCode == RESULT_OK) {
                Uri uris = null;
                if (data != null) {
                    // On MIUI the Uri is derived through SelectLocaPic from the result intent;
                    // elsewhere the intent's data Uri is used directly.
                    if(OsUtil.isMIUI()) {
                        uris = mSelectLocaPic.geturi(data, this);
                        LogUtil.e("uri:"+uris.toString());
                    } else {
                        uris = data.getData();
                    }

                    // The media store's DATA column holds the file-system path, and the query asks
                    // only for that column.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    if (uris != null) {
                        Cursor cursor = getContentResolver().query(
                            uris, filePathColumn, null, null, null);
                        if (cursor == null) {
                            CustomToast.showToast(this, getString(R.string.complaint_activity_pic_error));
                            LogUtil.e("获取图片异常");
                        } else {
                            // Only the first row is read, and the path is taken from it.
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                            LogUtil.e("filePath:"+filePath);
                            if(TextUtils.isEmpty(filePath)) {
                                CustomToast.showToast(this, getString(R.string.complaint_activity_pic_error));
                            } else {
                                // a path without an extension is treated as unrecognized
                                int dotIndex = filePath.lastIndexOf(".");
                                String formart = dotIndex < 0 ? "" : filePath.substring(dotIndex, filePath.length());
                                // Acceptance works by substring match on the extension: a.png,
                                // b.jpg and c.pdf pass, but d.jpeg fails because .jpeg does not
                                // contain jpg. A rejected path is blanked, so publish skips the
                                // upload.
                                if(formart.contains("png") || formart.contains("jpg") || formart.contains("pdf")){
                                    LogUtil.e("TAG->onresult:" + filePath.toString());
                                    cursor.close();
                                }else {
                                    CustomToast.showToast(this, getString(R.string.compalint_acitivity_unrecognized_file));
                                    filePath = "";
                                }
                            }
                        }
                    }
                }else{
                    // A RESULT_OK reply that carries no intent is reported as a picture error.
                    CustomToast.showToast(this, getString(R.string.complaint_activity_pic_error));
                    LogUtil.e("获取图片异常");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen and consumes the event.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
