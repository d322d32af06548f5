/*
 * Builds one social share message and sends it through the QQ, Qzone, WeChat or Weibo SDKs,
 * picking its content from the launching intent. A non-empty "qr" extra selects app mode: a fixed
 * app title and intro, an appshare link built from the stored user random, and an on-screen QR
 * code for that link. Without it, the serialized StoryInformation supplies the story name, a
 * formatted intro with type and tag lists, a storyshare link and a picture. A tap on a button
 * shows a progress dialog, hands the shared fields to one SDK and records a statistics node
 * through SharePostNode. The SDK callbacks, or onStop, dismiss the dialog and release the
 * thumbnail bitmap.
 */
package com.fenromex.story.mobile.android.activity;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.SharePostNode;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.SharedEntity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CreateQR;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Acts as the click listener for every share button and as the Weibo share callback; an inner
 * IUiListener handles the QQ and Qzone results.
 */
public class ShareActivity extends Activity implements View.OnClickListener, WbShareCallback{
    private int shareType = 1;
    @ViewInject(R.id.acticity_share_back)
    Button back;
    @ViewInject(R.id.acticity_share_qzone)
    Button imageQzone;
    @ViewInject(R.id.acticity_share_qq)
    Button imageQQ;
    @ViewInject(R.id.acticity_share_wxfirend)
    Button imageWxFriend;
    @ViewInject(R.id.acticity_share_sina)
    Button imageSina;
    @ViewInject(R.id.acticity_share_txweibo)
    ImageButton imageTxWeibo;
    @ViewInject(R.id.iv_go_back)
    ImageView ivGoBack;

    private DBManager dbManager;
    private Button imageWxFiendQ;
    private StoryInformation storyInformation;
    private String sharedName;
    private String sharedContent;
    private String sharedImage;
    private String sharedLink;
    private String sharedAppName;
    /**
     * Set once in onCreate; it then picks the content, the QR panel, the thumbnail source and the
     * statistics node for every share.
     */
    private boolean isQR = false;
    private RelativeLayout qrRelativeLayout;
    private TextView bottomTitleTV;
    private ImageView qrImageView;
    private MyProgressDialog myProgressDialog;
    /**
     * User random read from shared preferences in onCreate, with "" when none is stored; it is
     * embedded in both the app and story share links.
     */
    private String random;
    /**
     * Static, but onCreate replaces it each time the activity is created, and onClick and
     * onActivityResult use whichever instance is current.
     */
    private static Tencent mTencent;
    /**
     * Thumbnail shared between the WeChat and Weibo builders and recycled by over(); each share
     * overwrites it with a new bitmap.
     */
    private Bitmap thumb;
    private Intent intent;
    private WbShareHandler shareHandler;
    private MyApplication mMyApplication;
    private BaseUiListener mBaseUiListener;

    /**
     * 日志与统计
     */
    private static final String QQ_APP_NODE = "SAQQ";
    /**
     * onClick reports the SA* nodes for app (QR) shares and the SS* nodes for story shares, one
     * per platform, through referralPublish.
     */
    private static final String WB_APP_NODE = "SAWB";
    private static final String QZ_APP_NODE = "SAQZ";
    private static final String WXF_APP_NODE = "SAWXF";
    private static final String WX_APP_NODE = "SAWX";
    private static final String QQ_STORY_NODE = "SSQQ";
    private static final String WB_STORY_NODE = "SSWB";
    private static final String QZ_STORY_NODE = "SSQZ";
    private static final String WXF_STORY_NODE = "SSWXF";
    private static final String WX_STORY_NODE = "SSWX";

    /**
     * Last node chosen in onClick; onWbShareSuccess reads it later, so the Weibo branch must set
     * it before the Weibo callback arrives.
     */
    private String type = "";
    private String titlePost = "";

    /**
     * Stays "" in app mode; in story mode onCreate replaces it with the story nid as text.
     */
    private String nidPost = "";
    private SharePostNode mSharePostNode;
    /**
     * Title and nid sent with every statistics report; in app mode onCreate sets neither of them.
     */
    private SharedEntity mSharedEntity;

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from here opens with the share enter and exit animations.
        overridePendingTransition(R.anim.activity_share_in, R.anim.activity_share_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        x.view().inject(this);
        mMyApplication = MyApplication.getInstance();
        mSharePostNode = new SharePostNode();
        Intent intent = getIntent();
        // The first two arguments name the preference store and the key; the last is the default,
        // so a missing value gives links that end in "appshare/".
        random = SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","userRandom","");
        mBaseUiListener = new BaseUiListener();
        sharedAppName = getString(R.string.app_name);
        if(intent!=null){
            String isQRStr = intent.getStringExtra("qr");
            // Any non-empty value of the "qr" extra turns on app mode; a missing or empty extra
            // falls through to story mode.
            if(isQRStr!=null && !isQRStr.equals("")){
                isQR = true;
                sharedName = getString(R.string.share_activity_sina_app_title);
                sharedContent = getString(R.string.share_activity_sina_app_intro);
                ServicesConfig servicesConfig=new ServicesConfig();
                String getSysUrl = servicesConfig.changeServicesUrl(this,ServicesConfig.WEB_PUBLIC);
                // Matches the link encoded into the QR image in init, so the code on screen and
                // the shared link point to the same URL.
                sharedLink = MyConstant.COMPANY_SERVER + "appshare/"+random;
                sharedImage = MyConstant.COMPANY_SERVER+getSysUrl+"/appicon.png";
            }else {
                // Story mode needs a "myStory" extra; without one, the getters below throw
                // NullPointerException.
                storyInformation = (StoryInformation)intent.getSerializableExtra("myStory");
                sharedName =  storyInformation.getStoryName();
                LogUtil.e("分享的名字"+ sharedName);
                sharedContent = storyInformation.getStoryIntrodution();
                LogUtil.e("分享的内容"+ sharedContent);
                // Shape is COMPANY_SERVER + "storyshare/" + random + "/" + nid + "/" + story
                // random id.
                sharedLink = MyConstant.COMPANY_SERVER + "storyshare/"+random+"/"+storyInformation.getStoryNid()+"/"+storyInformation.getStoryRandomID();
                LogUtil.e("分享的网址"+ sharedLink);
                LogUtil.e("storyInformation.getStoryPictureUrl()"+ storyInformation.getStoryPictureUrl());
                // Falls back to the public appicon.png under the configured web path when the
                // story has no picture URL.
                if(storyInformation.getStoryPictureUrl()!=null && !storyInformation.getStoryPictureUrl().equals("")){
                    sharedImage = storyInformation.getStoryPictureUrl();
                }else {
                    ServicesConfig servicesConfig=new ServicesConfig();
                    String getSysUrl = servicesConfig.changeServicesUrl(this,ServicesConfig.WEB_PUBLIC);
                    sharedImage = MyConstant.COMPANY_SERVER+getSysUrl+"/appicon.png";
                }
                // Opens the rebuilt content with the story name put into the
                // share_activity_sina_name format.
                String name = String.format(getString(R.string.share_activity_sina_name),sharedName);
                String tag = "";
                String type = "";
                String SInaContent = "";
                // Turns a list of id|name: entries into the names joined by spaces, then puts that
                // into the share_activity_sina_type format.
                if(storyInformation.getStoryType()!=null && !storyInformation.getStoryType().equals("")){
                    String tagString = storyInformation.getStoryType();
                    LogUtil.e("type："+ tagString);
                    StringBuffer typeSB = new StringBuffer();
                    // Each pass takes the text between the first "|" and the first ":", then drops
                    // everything up to that colon. For example, "1|Love:2|Fun:" gives "Love " and
                    // then "Love Fun ". When there is no "|", indexOf returns -1, so the name is
                    // taken from the start of the remaining text.
                    while(tagString.indexOf(":")!=-1){
                        typeSB.append(tagString.substring(tagString.indexOf("|") + 1,tagString.indexOf(":")));
                        String remainingTypes = tagString.substring(tagString.indexOf(":") + 1,tagString.length());
                        tagString = remainingTypes;
                        typeSB.append(" ");
                    }
                    // Used only when the text had no colon at all: the raw text is used as it is.
                    // Text after the last colon is otherwise ignored.
                    if(TextUtils.isEmpty(typeSB.toString())){
                        typeSB.append(tagString);
                    }
                    tag = String.format(getString(R.string.share_activity_sina_type), typeSB.toString());
                    LogUtil.e("tag:"+ tag);
                }
                // Parses the story's tag field with the same loop and puts the result into the
                // share_activity_sina_tag format.
                if(storyInformation.getStoryTage()!=null && !storyInformation.getStoryTage().equals("")){
                    String tagString = storyInformation.getStoryTage();
                    LogUtil.e("type："+ tagString);
                    StringBuffer tagSB = new StringBuffer();
                    while(tagString.indexOf(":")!=-1){
                        tagSB.append(tagString.substring(tagString.indexOf("|") + 1,tagString.indexOf(":")));
                        String remainingTags = tagString.substring(tagString.indexOf(":") + 1,tagString.length());
                        tagString = remainingTags;
                        tagSB.append(" ");
                    }
                    if(TextUtils.isEmpty(tagSB.toString())){
                        tagSB.append(tagString);
                    }
                    type = String.format(getString(R.string.share_activity_sina_tag), tagSB.toString());
                    LogUtil.e("type:"+ type);
                }
                if(sharedContent != null && !sharedContent.equals("")){
                    SInaContent = String.format(getString(R.string.share_activity_sina_content), sharedContent);
                }
                String end = getString(R.string.share_activity_sina_user);
                // Replaces the plain intro with name, type, tag and intro parts. Each part is
                // empty when its source field was blank.
                sharedContent = name + tag + type + SInaContent;
                LogUtil.e("sharedImage"+ sharedImage);
            }
        }else {
            // finish() only schedules the close, so init, the listeners and the setup below still
            // run.
            finish();
        }
        init();
        initListeners();
        // Returns the Tencent SDK instance used for the QQ and Qzone shares and for the result
        // handling in onActivityResult.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());//QQ
        mSharedEntity = new SharedEntity();
        // Only story mode fills the entity; the title falls back to "" when the story name is
        // empty.
        if (storyInformation != null) {
            if (!TextUtils.isEmpty(storyInformation.getStoryName())) {
                titlePost = storyInformation.getStoryName();
            }
            nidPost = storyInformation.getStoryNid() + "";
            mSharedEntity.setTitle(titlePost);
            mSharedEntity.setNid(nidPost);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.e("onNewIntent");
        // Weibo returns its share result as a new intent. This needs shareHandler, which exists
        // only after a Weibo share has been started in this activity.
        shareHandler.doResultIntent(intent, this);
    }

    private void initListeners() {
        imageQzone.setOnClickListener(this);

        imageQQ.setOnClickListener(this);
        imageTxWeibo.setOnClickListener(this);
        imageSina.setOnClickListener(this);
        imageWxFriend.setOnClickListener(this);
        // This button is not injected like the others, so it is looked up here; it must exist in
        // activity_share.
        imageWxFiendQ = (Button) findViewById(R.id.acticity_share_wxfriendq);
        imageWxFiendQ.setOnClickListener(this);
        back.setOnClickListener(this);
        ivGoBack.setOnClickListener(this);

    }

    private void init() {
        // Runs after onCreate has set isQR and random, so the QR panel and its link reflect the
        // chosen mode.
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        getWindowManager();
        qrRelativeLayout = (RelativeLayout)findViewById(R.id.qr_rl);
        qrImageView = (ImageView) findViewById(R.id.qr_code);
        bottomTitleTV = (TextView) findViewById(R.id.shared_title);
        if(isQR){
            qrRelativeLayout.setVisibility(View.VISIBLE);
            // Encodes the app share link as a 400 by 400 bitmap shown in the QR panel.
            qrImageView.setImageBitmap(new CreateQR().generateBitmap(MyConstant.COMPANY_SERVER + "appshare/"+ random, 400, 400));
            bottomTitleTV.setText("分享到社交软件");
        }else {
            qrRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each share branch picks the SA* node in app mode and the SS* node in story mode; both
        // back views just finish.
        switch (v.getId()){
            case R.id.acticity_share_back:
                LogUtil.e("finish");
                finish();
                break;
            case R.id.acticity_share_qq:
                // The dialog stays until over() runs from a QQ callback or onStop dismisses it
                // when the QQ screen covers this activity.
                dialogShow();
                // Both branches send the same bundle built from the fields set in onCreate; only
                // the reported node differs.
                if(isQR){
                    Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", sharedName);
                    params.putString("summary", sharedContent);
                    params.putString("targetUrl", sharedLink);
                    params.putString("imageUrl", sharedImage);
                    params.putString("appName", sharedAppName);
                    mTencent.shareToQQ(this, params, mBaseUiListener);
                    type = QQ_APP_NODE;
                    // Reported as soon as the SDK is called, before the user confirms; Weibo
                    // instead reports from onWbShareSuccess.
                    referralPublish(type);
                }else {
                    Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", sharedName);
                    params.putString("summary", sharedContent);
                    params.putString("targetUrl", sharedLink);
                    params.putString("imageUrl", sharedImage);
                    params.putString("appName", sharedAppName);
                    mTencent.shareToQQ(this, params, mBaseUiListener);
                    type = QQ_STORY_NODE;
                    referralPublish(type);
                }
                break;
            case R.id.acticity_share_qzone:
                dialogShow();
                if(isQR){
                    Bundle qQparams = new Bundle();
                    qQparams.putInt("req_type", 1);
                    qQparams.putString("title", sharedName);
                    qQparams.putString("summary", sharedContent);
                    qQparams.putString("targetUrl",sharedLink);
                    // Qzone takes the image as a string list, so the single URL is wrapped in a
                    // one-element ArrayList.
                    if(sharedImage!=null){
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(sharedImage);
                        qQparams.putStringArrayList("imageUrl", arrayList);
                    }
                    mTencent.shareToQzone(this, qQparams, mBaseUiListener);
                    type = QZ_APP_NODE;
                    referralPublish(type);
                }else {
                    Bundle qQparams = new Bundle();
                    qQparams.putInt("req_type", 1);
                    qQparams.putString("title", sharedName);
                    qQparams.putString("summary", sharedContent);
                    qQparams.putString("targetUrl",sharedLink);
                    if(sharedImage!=null){
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(sharedImage);
                        LogUtil.e("sharedImage:"+sharedImage);
                        LogUtil.e("sharedLink:"+sharedLink);
                        qQparams.putStringArrayList("imageUrl", arrayList);
                    }
                    mTencent.shareToQzone(this, qQparams, mBaseUiListener);
                    type = QZ_STORY_NODE;
                    referralPublish(type);
                }
                break;
            case R.id.acticity_share_sina:
                // App mode sends the current content with the app icon; story mode adds the user
                // suffix and sends the story picture.
                if(isQR){
                    shareSinaAPP();
                    type = WB_APP_NODE;
                }else {
                    String end = getString(R.string.share_activity_sina_user);
                    // Appends to the field itself, so each tap on this button adds the suffix once
                    // more and the longer text is used by later shares too.
                    sharedContent = sharedContent + end;
                    shareSina();
                    // Set only after the Weibo screen has been started; onWbShareSuccess later
                    // reports this value.
                    type = WB_STORY_NODE;
                }
                break;
            case R.id.acticity_share_txweibo:
                if(isQR){

                }else {

                }
                break;
            case R.id.acticity_share_wxfirend:

                dialogShow();
                // Scene 0 is the WeChat chat session in the WeChat SDK's scene values.
                if(isQR){
                    share2WX(0,true);
                    type = WX_APP_NODE;
                    referralPublish(type);
                }else {
                    share2WX(0,false);
                    type = WX_STORY_NODE;
                    referralPublish(type);
                }
                break;
            case R.id.acticity_share_wxfriendq:
                dialogShow();
                // Scene 1 is the WeChat timeline, the other scene value the WeChat SDK defines.
                if(isQR){
                    share2WX(1,true);
                    type = WXF_APP_NODE;
                    referralPublish(type);
                }else {
                    LogUtil.e("微信朋友圈分享");
                    share2WX(1,false);
                    type = WXF_STORY_NODE;
                    referralPublish(type);
                }
                break;
            case R.id.iv_go_back:
                LogUtil.e("finish");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        LogUtil.e("onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the progress dialog whenever a share screen hides this activity, even if no
        // SDK callback has arrived yet.
        dialogDismiss();
        LogUtil.e("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy");
    }

    private void shareSinaAPP() {
        sendMultiMessageApp(true,true,true,sharedContent);
    }

    private void shareSina() {
        sendMultiMessage(true,true,true);
    }

    /**
     * Builds a WeChat webpage message from the shared link, title and content, with a 100 by 100
     * PNG thumbnail, and sends it through the application-wide WX_api.
     */
    private void share2WX(int WXSceneSession,boolean isApp) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = sharedLink;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = sharedName;
        msg.description = sharedContent;
        Bitmap newBitmap;
        // App shares always use the bundled app icon; story shares use the local picture when
        // there is one.
        if(isApp){
            newBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
            thumb = getCompressBitmapByScale(newBitmap,100,100);
            newBitmap.recycle();
        }else {
            // decodeFile returns null for an unreadable file, and getCompressBitmapByScale then
            // throws on the null bitmap.
            if(storyInformation.getStoryLocalPicture()!=null&&!storyInformation.getStoryLocalPicture().equals("")){
                newBitmap= BitmapFactory.decodeFile(storyInformation.getStoryLocalPicture());
            }else {
                newBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
            }
            thumb = getCompressBitmapByScale(newBitmap,100,100);
            newBitmap.recycle();
        }
        // Passing true recycles thumb once its bytes are copied; the data sent to WeChat stays in
        // the byte array.
        msg.thumbData = bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");

        req.message = msg;
        // Chooses chat (0) or timeline (1), as passed by onClick.
        req.scene = WXSceneSession;
        LogUtil.e(""+MyApplication.WX_api);
        MyApplication.WX_api.sendReq(req);
        LogUtil.e("分享 图片大小：" + msg.thumbData.length);
        thumb.recycle();
    }

    /**
     * Writes the bitmap as PNG into memory and returns the bytes. When needRecycle is true, the
     * bitmap must not be drawn again after this call.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("分享图片有问题");
        }
        return result;
    }

    /**
     * Scales each axis on its own so the result is about maxW by maxH, with the aspect ratio not
     * kept. The source bitmap is left as it is and must not be null.
     */
    public static Bitmap getCompressBitmapByScale(Bitmap bitmap, int maxW, int maxH) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For example, a 400 by 200 source with limits of 100 gives sx = 0.25 and sy = 0.5, so
        // both sides come out at 100.
        float sx = (float)maxW/(float)w;
        float sy = (float)maxH/(float)h;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }

    private String buildTransaction(final String type) {
        // Adds the current time in milliseconds to the type, for example "webpage" followed by the
        // milliseconds, so that requests made at different times get different transaction
        // strings.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onWbShareSuccess() {
        LogUtil.e("onWbShareSuccess");
        over();
        CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_success));
        referralPublish(type);
    }

    /**
     * Shared end step for every SDK callback: closes the dialog and recycles the last thumbnail
     * when there is one.
     */
    private void over() {
        dialogDismiss();
        if(thumb!=null){
            thumb.recycle();
        }
        LogUtil.e("over");
    }

    @Override
    public void onWbShareCancel() {
        LogUtil.e("onWbShareCancel");
        CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_cancel));
        over();
    }

    @Override
    public void onWbShareFail() {
        LogUtil.e("onWbShareFail");
        CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_failure));
        over();
    }

    private void doShareToQzone(final Bundle params) {
    }

    private void dialogShow(){
        // Makes a new dialog on each call and keeps only the newest one in myProgressDialog for
        // dialogDismiss.
        myProgressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss(){
        if(myProgressDialog!=null){
            myProgressDialog.dismiss();
        }
    }

    /**
     * Story-mode Weibo share: text from getTextObj, the story picture from getImageObj and a
     * webpage card from getWebpageObj, each added only when its flag is true.
     */
    private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWeb) {
        dialogShow();
        // Created lazily on the first Weibo share and then reused; onNewIntent depends on it to
        // deliver the result.
        if(shareHandler==null){
            shareHandler = new WbShareHandler(this);
        }
        shareHandler.registerApp();
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if(hasText){
            weiboMessage.textObject = getTextObj();
        }

        if(hasImage){
            weiboMessage.imageObject = getImageObj();
        }

        if(hasWeb){
            weiboMessage.mediaObject = getWebpageObj();
        }

        shareHandler.shareMessage(weiboMessage, false);
    }

    /**
     * App-mode Weibo share: the given text, plus the app icon as both the image and the thumbnail
     * of the link card.
     */
    private void sendMultiMessageApp(boolean hasText, boolean hasImage, boolean hasWeb,String text) {
    dialogShow();
        if(shareHandler==null){
            shareHandler = new WbShareHandler(this);
        }
    shareHandler.registerApp();
    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
    if(hasText){
        TextObject textObject = new TextObject();
        textObject.text = text;
        LogUtil.e(text);
        weiboMessage.textObject = textObject;
    }

    if(hasImage){
        ImageObject imageObject = new ImageObject();
        // Stored in thumb, so over() recycles the same bitmap that both the image and the card
        // thumbnail point to.
        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
        imageObject.setImageObject(thumb);
        weiboMessage.imageObject = imageObject;
    }

    if(hasWeb){
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = getString(R.string.app_name);
        mediaObject.description = "";
        mediaObject.defaultText = "";
        mediaObject.actionUrl = sharedLink;
        mediaObject.setThumbImage(thumb);
        weiboMessage.mediaObject = mediaObject;
    }

    shareHandler.shareMessage(weiboMessage, false);
}

    /**
     * Carries the current sharedContent, including any suffix added by the Weibo click handler;
     * title and action URL are left empty.
     */
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        String end = getString(R.string.share_activity_sina_user);
        LogUtil.e(sharedContent);
        textObject.text = sharedContent;
        textObject.title = "";
        textObject.actionUrl = "";
        return textObject;
    }

    /**
     * Uses the full-size local story picture when its path is set, otherwise the app icon, with no
     * scaling.
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        if(storyInformation.getStoryLocalPicture()!=null&&!storyInformation.getStoryLocalPicture().equals("")){
            String picPath = storyInformation.getStoryLocalPicture();
            Bitmap bitmap = BitmapFactory.decodeFile(picPath);
            imageObject.setImageObject(bitmap);
        }else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
            imageObject.setImageObject(bitmap);
        }
        return imageObject;
    }

    /**
     * Builds the Weibo link card from the story name, content and link, with a thumbnail scaled to
     * 100 by 100.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = sharedName;
        mediaObject.description = sharedContent;
        Bitmap bitmap;
        if(storyInformation.getStoryLocalPicture()!=null&&!storyInformation.getStoryLocalPicture().equals("")){
            String picPath = storyInformation.getStoryLocalPicture();
            bitmap = BitmapFactory.decodeFile(picPath);
            thumb = getCompressBitmapByScale(bitmap,100,100);
            LogUtil.e("thumb.getHeight():"+thumb.getHeight());
            LogUtil.e("thumb.getRowBytes():"+thumb.getRowBytes());
            LogUtil.e(""+thumb.getHeight()*thumb.getRowBytes());
            // Limits the thumbnail to 32000 bytes (height times row bytes). A 100 by 100 bitmap at
            // 4 bytes per pixel has 400 row bytes, so 100 * 400 = 40000 exceeds the limit and the
            // app icon is used instead.
            if(thumb.getHeight()*thumb.getRowBytes()>32000){
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
            }
            bitmap.recycle();
        }else {
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_story_app);
        }
        mediaObject.setThumbImage(thumb);
        mediaObject.actionUrl = sharedLink;
        // Default text is the app name followed by a colon.
        mediaObject.defaultText = sharedAppName + ":";
        return mediaObject;
    }

    private static final int REQUEST_ADD_PIC_T = 1001;
    /**
     * Equals the 32000-byte thumbnail limit written as a literal in getWebpageObj.
     */
    private static final int maxPic = 32*1000;

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        LogUtil.e("keydown"+event.getKeyCode());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the chosen node with the entity's title and nid; in app mode those two fields were
     * never set.
     */
    public void referralPublish(String type){
        mSharePostNode.referralPublish(this,type,mSharedEntity.getTitle(),mSharedEntity.getNid());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("onActivityResult:"+requestCode);
        // request codes of the QQ and QZone share screens
        if (requestCode == 10103|| requestCode == 10104) {
            LogUtil.e("qq分享回调"+resultCode);
            // -1 is Activity.RESULT_OK, so only a completed return from the QQ or Qzone screen is
            // passed to the SDK, which then calls mBaseUiListener.
            if (resultCode == -1 ) {
                Tencent.onActivityResultData(requestCode,resultCode,data,mBaseUiListener);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Turns QQ and Qzone results into a toast and always calls over(). The statistics report for
     * these shares was already sent from onClick.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            over();
            CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_success));
            LogUtil.e("onComplete: " + response.toString());
        }

        @Override
        public void onError(UiError e) {
            over();
            CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_failure));
            LogUtil.e("onError: " + e.errorMessage);
        }

        @Override
        public void onCancel() {
            over();
            CustomToast.showToast(ShareActivity.this,getString(R.string.share_actvity_share_cancel));
            LogUtil.e("onCancel:test ");
        }

    }
}
