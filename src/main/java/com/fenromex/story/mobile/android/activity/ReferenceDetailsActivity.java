/*
 * Shows one saved story passed in through the intent extra "myStory" and sends the user on to
 * recording, editing, publishing or sharing screens. onCreate sets up the toolbar, calls init to
 * bind views and listeners, then fills the views from the UserOwnStory. onClick first picks a
 * branch by the clicked view's id, then by the story's server type code. Publishing asks for
 * confirmation and then calls a publish helper chosen by server type. A group of private helpers
 * shares the fields recordUri, textUri, arrayList and recorder: they record numbered .mp4
 * segments, keep a text index of entries, and join the segments into one file named after the
 * title.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.biz.PublishStoryGDA;
import com.fenromex.story.mobile.android.biz.PublishStoryGuideForGDE;
import com.fenromex.story.mobile.android.biz.PublishStoryPAU;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.entity.VideoStory;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.PhilExpandableTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Each button bound in init reports to the single onClick below, except the intro text and its
 * surrounding layout, which have their own anonymous listeners.
 */
public class ReferenceDetailsActivity extends CompatStatusBarActivity implements View.OnClickListener {
	private ImageView goBackBTN;// 返回按钮
	private Button recordingBTN, modificationBtn; // 录制按钮
	private TextView titleTV, createTimeTV, publishTV, typeTV;
	private TextView tagTV, recordTime;
	private ImageView imageView;
	private DBManager dbManager;
    private Button publishBTN;
	private UserOwnStory userOwnStory = null;
	/**
	 * Suffix for segment files built in recordMyStory: recordUri + title + number + ".mp4".
	 */
	private final String HOUZUI = ".mp4";
    private int recordState = 0;
    private String text = "";
    private int number = 0;
    /**
     * Copied from the story's id in onCreate.
     */
    private int storyId;
    private int mark = 2;

	/**
	 * The intent must carry a UserOwnStory under "myStory", because every step after init reads
	 * userOwnStory, starting with getId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_reference_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar is tinted with colorAccent, the status bar is set with
        // the same color, and both are shown. On older versions both are hidden through
        // setBarVisiable.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this,
					R.color.colorAccent);
            toolbar.setBackgroundColor(color);
				setImmersiveStatusBar(false, color);
				toolbar.setVisibility(View.VISIBLE);
				setBarVisiable(View.VISIBLE);
			} else {
				toolbar.setVisibility(View.GONE);
				setBarVisiable(View.GONE);
			}
		// Must run before the story is read, since the lines below write into the views that init
		// looks up.
		init();

		// 获取传进来的参数
		this.userOwnStory = (UserOwnStory) this.getIntent().getSerializableExtra("myStory");

        storyId= userOwnStory.getId();
		// 显示参数里面的内容
		titleTV.setText(userOwnStory.getFileName());
        introTV.setText(userOwnStory.getIntro());
        textTV.setText(userOwnStory.getText());

        // A zero timestamp counts as "not set", and the view is left untouched.
        if (userOwnStory.getCreateTime() != 0) {
			String createTime = Common.parseTime(userOwnStory.getCreateTime());
			createTimeTV.setText(createTime);
		}

        if (userOwnStory.getPublishTime() != 0) {
			String publishTime = Common.parseTime(userOwnStory.getPublishTime());
			publishTV.setText(publishTime);
		}

		// The type and picture handling are nested inside this tag check, so a story with a null
		// tag fills in neither of them.
		if (userOwnStory.getTag() != null) {
			String tagString = userOwnStory.getTag();
			LogUtil.e("tag" + tagString);
			StringBuffer tagSb = new StringBuffer();
			// Each pass takes one entry ending in ":". The name runs from just after the entry's
			// first "|" up to the colon. For "3|Fairy:7|Animal:" this gives "Fairy Animal ". An
			// entry without "|" is taken whole, because indexOf returns -1 and +1 makes it 0. Any
			// text after the last colon is dropped.
			while (tagString.indexOf(":") != -1) {
				String tagName = new String();
				tagName = tagString.substring(tagString.substring(0, tagString.indexOf(":")).indexOf("|") + 1, tagString.indexOf(":"));
				tagSb.append(tagName + " ");
				tagString = tagString.substring(tagString.indexOf(":") + 1,
						tagString.length());
			}

			tagTV.setText(tagSb.toString());
			if (userOwnStory.getType() != null) {
				String typeString = userOwnStory.getType();
				LogUtil.e("tpye" + typeString);
				StringBuffer typeSb = new StringBuffer();
				// Unlike the tag loop, the "|" is searched in the whole remaining string, not only
				// in the current entry. For "1|Poem:2|Song:" the first pass finds "|" at 1 and ":"
				// at 6, giving "Poem", and the remainder "2|Song:" gives "Song".
				while (typeString.indexOf(":") != -1) {
					String typeName = new String();
					typeName = typeString.substring(
							typeString.indexOf("|") + 1, typeString.indexOf(":"));
					typeSb.append(typeName + " ");
					typeString = typeString.substring(
							typeString.indexOf(":") + 1, typeString.length());
				}

				typeTV.setText(typeSb.toString());
			}


			// A picture path without "http" is treated as a local path and wrapped in the file
			// scheme for Universal Image Loader. Otherwise it is passed on as a URL. A null
			// picture sends an empty URI, so the load options decide what the view shows.
			if (userOwnStory.getPicture() != null) {
				if (!userOwnStory.getPicture().contains("http")) {
					String imageUrl = ImageDownloader.Scheme.FILE
							.wrap(userOwnStory.getPicture());
					ImageLoader.getInstance().displayImage(imageUrl, imageView,
							ImageLoadOptions.getImageLoadOptions());
				} else {
					ImageLoader.getInstance().displayImage(
							userOwnStory.getPicture(), imageView,
							ImageLoadOptions.getImageLoadOptions());
				}
			} else {
				ImageLoader.getInstance().displayImage("", imageView,
						ImageLoadOptions.getImageLoadOptions());
			}

		}
		// getServerType must not be null here. For RETX and REGT the publish-time view is
		// overwritten with a fixed label, replacing any time set above.
		if (userOwnStory.getServerType().equals("RETX")){
			publishTV.setText("故事文本");
		}else if (userOwnStory.getServerType().equals("REGT")){
			publishTV.setText("故事导读文本");
		}
	}

	/**
	 * 初始化组件
	 */
	private void init() {
		// This field-level manager is the one the publish dialog passes to the publish helpers.
		dbManager = new DBManager(this, DBHelper.getDBName(this));
		publishTV = (TextView) findViewById(R.id.tv_details_storyTime);
		typeTV = (TextView) findViewById(R.id.tv_details_type);
		titleTV = (TextView) findViewById(R.id.tv_details_title);
		introTV = (PhilExpandableTextView) findViewById(R.id.rt_details_intro);
		textTV = (TextView) findViewById(R.id.rt_details_text);
		createTimeTV = (TextView) findViewById(R.id.tv_details_recordingTime);
        publishBTN = (Button) findViewById(R.id.btn_details_publish);
		recordingBTN = (Button) findViewById(R.id.btn_details_recording_2);
		recordingBTN.setOnClickListener(this);
		tagTV = (TextView) findViewById(R.id.tv_details_tag);
		recordTime = (TextView) findViewById(R.id.tv_details_upLoadingTime);
		imageView = (ImageView) findViewById(R.id.imv_details_pic);
		modificationBtn = (Button) findViewById(R.id.btn_details_recording);
		modificationBtn.setOnClickListener(this);
		sharedBtn = (ImageView) findViewById(R.id.btn_alldetails_back);
		sharedBtn.setOnClickListener(this);
		image1 = (ImageView) findViewById(R.id.image_down_more);
		image1.setOnClickListener(this);

        publishBTN.setOnClickListener(this);
		goBackBTN =  (ImageView) findViewById(R.id.btn_details_delete);
		goBackBTN.setOnClickListener(this);
		introTV.setMax(5);

		mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_centent);
		// Reads the intro's current expandable status, shows the down arrow if it is true and the
		// up arrow if it is false, then sets the opposite status. The arrow therefore reflects the
		// state before the toggle; for example, true shows btn_detail_down and leaves the intro at
		// false.
		mRelativeLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean b = introTV.getExpandableStatus();
                if (b) {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_down));
                } else {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_up));
                }
                if (!b) {
                    b = true;
                } else {
                    b = false;
                }
                introTV.setExpandable(b);

			}});

		// Same toggle as the layout listener above, so tapping either the text or its container
		// behaves the same way.
		introTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean b = introTV.getExpandableStatus();
				if (b) {
					image1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_detail_down));
				} else {
					image1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_detail_up));
				}
				if (!b) {
					b = true;
				} else {
					b = false;
				}
				introTV.setExpandable(b);
			}});
	}

    /**
     * Declared after init but assigned inside it. Because onCreate writes into these views after
     * init returns, init must stay first.
     */
    private PhilExpandableTextView introTV;

    private TextView textTV;

    private ImageView sharedBtn, image1;

    private RelativeLayout mRelativeLayout;

	/**
	 * The id checks are separate if blocks, but only one id matches a given view. Inside the
	 * recording and modify buttons, the server type picks the target screen. Extra names differ by
	 * target, for example "myStory"/"isCreate" for RecordActivity and "userOwnStory"/"iscreate"
	 * for the others, and must be kept exactly as written.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_details_recording_2) {// 跳转到录制界面

			if (userOwnStory.getServerType().equals("MYTX")) {// 文本下，简单录音

				Intent intent = new Intent(ReferenceDetailsActivity.this,
						RecordActivity.class);// 跳转到录制界面
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				// RecordActivity gets isCreate true for MYTX and RETX and false for MYTR; that
				// flag is the only difference between those three branches.
				bundle.putSerializable("isCreate", true);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (userOwnStory.getServerType().equals("MYSR")) {// 简单录音状态下的录音

				Intent intent = new Intent(ReferenceDetailsActivity.this,SingleRecordActivity.class);// 跳转到录制界面
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (userOwnStory.getServerType().equals("MYTR")) {// 我的录音文本->简单录音
				Intent intent = new Intent(ReferenceDetailsActivity.this,RecordActivity.class);// 跳转到录制界面
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", userOwnStory);
				bundle.putSerializable("isCreate", false);// 判断是不是创建
				intent.putExtras(bundle);
				startActivity(intent);
			}else if("MYGR".equals(userOwnStory.getServerType())){//GDA 跟读
				Intent serviceIntent = new Intent(ReferenceDetailsActivity.this,StoryFollowRecordActivity.class);
				serviceIntent.putExtra("iscreate", false);
				serviceIntent.putExtra("userOwnStory", userOwnStory);
				startActivity(serviceIntent);
			} else if("MYGT".equals(userOwnStory.getServerType())){//GDE 阅读
				Intent serviceIntent = new Intent(ReferenceDetailsActivity.this,StoryFollowRecordActivity.class);
				serviceIntent.putExtra("iscreate", true);
				serviceIntent.putExtra("userOwnStory", userOwnStory);
				startActivity(serviceIntent);
			}else if(userOwnStory.getServerType().equals("MYSE")){// 重复录音

            Intent intent = new Intent(ReferenceDetailsActivity.this,RepeatRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path", userOwnStory.getRecording());
            bundle.putSerializable("userOwnStory",userOwnStory);
            // The source id is turned into a String by concatenating it with "".
            bundle.putSerializable("nid",userOwnStory.getStorySourceID()+"");
            bundle.putSerializable("iscreate", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (userOwnStory.getServerType().equals("MYFR")){//重复录音文本->重复录音

            Intent intent =  new Intent(ReferenceDetailsActivity.this,RepeatRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("path",userOwnStory.getRecording());
            bundle.putSerializable("userOwnStory",userOwnStory);
            bundle.putSerializable("nid",userOwnStory.getStorySourceID()+"");
            bundle.putSerializable("iscreate", false);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if(userOwnStory.getServerType().equals("RETX")){//故事文本

            Intent intent =  new Intent(ReferenceDetailsActivity.this,RecordActivity.class);// 跳转到录制界面
            Bundle bundle = new Bundle();
            bundle.putSerializable("myStory",userOwnStory);
            bundle.putSerializable("isCreate",true);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if("REGT".equals(userOwnStory.getServerType())){//故事导读文本

            Intent serviceIntent = new Intent(ReferenceDetailsActivity.this,StoryFollowRecordActivity.class);
            serviceIntent.putExtra("iscreate", true);
            serviceIntent.putExtra("userOwnStory", userOwnStory);
            startActivity(serviceIntent);
        }
        // Runs after every server type, including ones with no branch, so this screen always
        // closes after the recording button is pressed.
        finish();
		}

		// 页面的修改按钮
		if (v.getId() == R.id.btn_details_recording) {//修改按钮

			if(userOwnStory.getServerType().equals("MYTX")){

                Intent intent = new Intent(ReferenceDetailsActivity.this, WriteStoryActivity.class);//跳转到写故事界面
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                intent.putExtras(bundle);
                startActivity(intent);
			}else if(userOwnStory.getServerType().equals("MYSR")){//点击修改按钮，进入简单录音修改界面

                Intent intent = new Intent(ReferenceDetailsActivity.this, SingleRecordActivity.class);//跳转到简单录音修改界面
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                intent.putExtras(bundle);
                startActivity(intent);
			}else if(userOwnStory.getServerType().equals("MYTR")){

                Intent intent = new Intent(ReferenceDetailsActivity.this, RecordActivity.class);//跳转到录制界面
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                bundle.putSerializable("isCreate", false);//判断是不是创建
                intent.putExtras(bundle);
                startActivity(intent);
			}else if(userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGT")){

                Intent intent = new Intent(ReferenceDetailsActivity.this, TextReadActivity.class);
                intent.putExtra("iscreate", false);
                intent.putExtra("from", "createList");

                DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
                ArrayList<Object> listObjects =(ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null,"story_nid = ?" , new String[]{userOwnStory.getStorySourceID()+""}, null, null, null);
                if(listObjects == null || listObjects.size() == 0){
                    CustomToast.showToast(this, R.string.repeate_record_cannot_find_recod_file);
                    return;
                }
                StoryInformation storyInfo = (StoryInformation) listObjects.get(0);
                intent.putExtra("myStory",storyInfo);
                File file =  new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin","name") + "/story/"
                        + storyInfo.getStoryName() + ".pau");//判断是否存在主录音文件
                if(file.exists()){
                    intent.putExtra("path", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin","name") + "/story/"
                            + storyInfo.getStoryName() + ".pau");
                }else{
                    CustomToast.showToast(this, R.string.repeate_record_cannot_find_recod_file);
                    return;
                }
                intent.putExtra("userOwnStory",userOwnStory);
                startActivity(intent);
			}else if(userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGR")){// GDA跟读

				Intent serviceIntent = new Intent(ReferenceDetailsActivity.this,StoryFollowRecordActivity.class);
				serviceIntent.putExtra("iscreate", false);
				serviceIntent.putExtra("userOwnStory", userOwnStory);
				startActivity(serviceIntent);
			} else if(userOwnStory.getServerType().equals("MYSE")){//修改重复录音

				// Gets the same path, nid and story extras as the repeat-recording screen, with
				// iscreate false.
				Intent intent = new Intent(this, ChangePAUPointAcitvity.class);
				intent.putExtra("path", userOwnStory.getRecording());
				intent.putExtra("userOwnStory",userOwnStory);
				intent.putExtra("nid",userOwnStory.getStorySourceID()+"");
				intent.putExtra("iscreate", false);
				startActivity(intent);
			}else if(userOwnStory.getServerType().equals("MYFR")){//重复录音文本 -> 重复录音

				Intent intent =  new Intent(ReferenceDetailsActivity.this,RepeatRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("path",userOwnStory.getRecording());
				bundle.putSerializable("userOwnStory",userOwnStory);
				bundle.putSerializable("nid",userOwnStory.getStorySourceID()+"");
				bundle.putSerializable("iscreate", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

		if (R.id.btn_details_delete == v.getId()) {// 返回按钮
			finish();
		}

        // A missing network stops the action before the dialog is built. In the dialog, cancel
        // does nothing and only the publish button acts.
        if (R.id.btn_details_publish == v.getId()){
            if (!NetRequestTool.isNetworkAvailable(this)) {
                CustomToast.showToast(this,getString(R.string.please_check_your_network));
                return;
            }
            new MyAlertDialog(ReferenceDetailsActivity.this
                    , getString(R.string.my_alert_dialog_prompt)
                    , R.string.all_detail_activity_publish_text)
                    .setAlertDialog(getString(R.string.btn_cancel)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                            , getString(R.string.btn_publish_story)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A non-empty type other than MYTX, MYTR and MYSR picks a
                                    // specialised publisher below. A null or empty type falls into
                                    // the simple-publish else branch. RETX and REGT pass this test
                                    // but match no inner branch, so nothing is published for them.
                                    if (userOwnStory.getServerType() != null &&
                                            !userOwnStory.getServerType().equals("") &&
                                            (!userOwnStory.getServerType().equals("MYTX")
                                            && !userOwnStory.getServerType().equals("MYTR")
                                            && !userOwnStory.getServerType().equals("MYSR"))) {
                                        if (userOwnStory.getServerType() != null &&
                                                userOwnStory.getServerType().equals("MYGT")){
                                            LogUtil.e("GDE发布");
                                            new PublishStoryGuideForGDE().publicGDE(ReferenceDetailsActivity.this,dbManager,userOwnStory.getFileName(),userOwnStory);
                                        }else if (userOwnStory.getServerType() != null &&
                                                userOwnStory.getServerType().equals("MYGR")){
                                            LogUtil.e("GDA发布");
                                            new PublishStoryGDA().publicGDA(ReferenceDetailsActivity.this,dbManager,userOwnStory.getFileName(),userOwnStory, null);
                                        }else if (userOwnStory.getServerType().equals("MYSE")){//分句录音，PAU发布
                                            LogUtil.e("分句发布");
                                            // Reloads the story from the user write-story table by
                                            // file name and publishes that copy. The .pau path is
                                            // built under "/my/" from the reloaded file name.
                                            ArrayList<Object> dbArr = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE,null,"my_story_file_name = ?",new String[]{userOwnStory.getFileName()},null,null,null);
                                            UserOwnStory userOwnStory1 = (UserOwnStory) dbArr.get(0);
                                            PublishStoryPAU publishStoryPAU = new PublishStoryPAU(MyConstant.SDSTORAGE + MyConstant.getUserName(ReferenceDetailsActivity.this) + "/my/" +userOwnStory1.getFileName()+".pau");
                                            publishStoryPAU.publish(ReferenceDetailsActivity.this
                                                    ,userOwnStory1.getFileName()
                                                    ,userOwnStory1.getStorySourceID()+""
                                                    ,userOwnStory1.getStorySourceRandomID()
                                                    ,userOwnStory1,userOwnStory1.getStoryName());
                                        }else if (userOwnStory.getServerType().equals("MYFR")){//跟读
                                            LogUtil.e("跟读发布");
                                            // Same reload by file name as the MYSE branch.
                                            // Publishing happens only when a row was found, and
                                            // the first row is used.
                                            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{userOwnStory.getFileName()}, null, null, null);
                                            if (arrayList.size() != 0 && arrayList != null){
                                                LogUtil.e("跟读走发布了------");
                                                UserOwnStory userOwnStory1 = (UserOwnStory) arrayList.get(0);
                                                LogUtil.e("-------------------发布故事id为：" + userOwnStory1.getId());
                                                PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(ReferenceDetailsActivity.this);
                                                publishMyOwnStory.publishSelectHasPrice(userOwnStory1,null);

                                            }
                                        }
                                    } else {
                                        LogUtil.e("简单发布");
                                        PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(ReferenceDetailsActivity.this);//简单发布
                                        publishMyOwnStory.publishSelectHasPrice(userOwnStory,null);
                                    }
                                }
                            }).create().show();

        }

		// Sharing needs a non-empty URL. The share screen receives a StoryInformation built from
		// name, nid, random id, picture, and tag and type names parsed as in onCreate's tag loop.
		// An empty tag or type leaves that field unset.
		if (R.id.btn_alldetails_back == v.getId()) {//分享

			if (userOwnStory.getUrl() == null || userOwnStory.getUrl().equals("")) {//说不能分享
				CustomToast.showToast(this,getString(R.string.details_activity_cannot_share));
			} else {
				StoryInformation storyInformation = new StoryInformation();
				storyInformation.setStoryName(userOwnStory.getFileName());// 存你的名字
				storyInformation.setStoryNid(userOwnStory.getNid());
				storyInformation.setStoryRandomID(userOwnStory.getRandomID());
				String tag = userOwnStory.getTag();// 分享时将信息存储再用户自定义类
				if (tag == null || tag.equals("")) {
				} else {
					StringBuffer tagsb = new StringBuffer();
					while (tag.indexOf(":") != -1) {
						LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
						tagsb.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
						tagsb.append(" ");
						tag = tag.substring(tag.indexOf(":") + 1, tag.length());
					}
					LogUtil.e(tagsb.toString());
					storyInformation.setStoryTage(tagsb.toString());
				}

				String type = userOwnStory.getType();// 分享时将信息存储再用户自定义类
				if (type == null || type.equals("")) {
				} else {
					StringBuffer typesb = new StringBuffer();
					while (type.indexOf(":") != -1) {
						LogUtil.e(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
						typesb.append(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
						typesb.append(" ");
						type = type.substring(type.indexOf(":") + 1, type.length());
					}
					LogUtil.e(typesb.toString());
					storyInformation.setStoryType(typesb.toString());
				}

				storyInformation.setStoryPictureUrl(userOwnStory.getPicture());
				Intent intent = new Intent(ReferenceDetailsActivity.this, ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Copies the file name and recording path into a new StoryInformation, marks its state
	 * "wrrecor", and stores the current time in milliseconds, as a string, as its URL.
	 */
	private StoryInformation changeEntity(UserOwnStory userownstory){
		StoryInformation storyInformation = new StoryInformation();
		storyInformation.setStoryName(userownstory.getFileName());
		storyInformation.setStoryRecordingUrl(userownstory.getRecording());
		storyInformation.setStoryState("wrrecor");
		storyInformation.setStoryUrl(System.currentTimeMillis()+"");
        return storyInformation;
	}

	/**
	 * Only its size is read here. It sets how many numbered segments, from index 0 to size-1,
	 * RecordIsOK and Mp4Parser look for.
	 */
	ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Created by recordMyStory and set back to null by releaseRecorder. stopRecorder and
     * resetRecorder need it non-null.
     */
    MediaRecorder recorder = null;
    StringBuffer textBuffer = new StringBuffer();
    private String fileName = "";
    /**
     * Both prefixes are glued directly onto file names, so a directory value needs its trailing
     * separator.
     */
    private String recordUri = "";
    private String textUri = "";
    boolean isRecord = true;

    /**
     * Calls the MediaRecorder setup in the order it needs: source, format, encoder, output file,
     * prepare, start. With recordUri "/r/", title "Moon" and number 2, it writes "/r/Moon2.mp4".
     * If prepare throws, start is skipped, but the recorder stays assigned until releaseRecorder.
     */
    private void recordMyStory() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        fileName = recordUri + titleTV.getText().toString() + number + HOUZUI;
        recorder.setOutputFile(fileName);
        try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        recorder.start();
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Valid only between a successful start in recordMyStory and releaseRecorder.
     */
    private void stopRecorder() {
        recorder.stop();
    }

    private void resetRecorder() {
        recorder.reset();
    }

	/**
	 * Adds one VideoStory entry to textUri + title + ".txt", creating the file if needed, unless
	 * an entry for this position is already there. The whole file is read into textBuffer with
	 * line breaks dropped. The file is then rewritten as the old text plus the new entry.
	 */
	private void saveStory(int position, String text, String recordPath) {
		File file = new File(textUri + titleTV.getText().toString() + ".txt");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileReader fileReader = new FileReader(textUri
					+ titleTV.getText().toString() + ".txt");
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String b;
			// textBuffer is a field, so it is cleared first; otherwise text from an earlier call
			// would be written back as well.
			textBuffer.setLength(0);
			while ((b = bufferedReader.readLine()) != null) {
				textBuffer.append(b);
			}
			bufferedReader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // The duplicate check looks for the substring "|position|" + position + "|", for example
        // "|position|3|" for position 3. It only matches entries whose text has that form.
        if (textBuffer.toString().indexOf("|position|" + position + "|") == -1) {

			try {

				FileWriter file1 = new FileWriter(textUri
						+ titleTV.getText().toString() + ".txt");
				BufferedWriter bw = new BufferedWriter(file1);
				VideoStory videoStory = new VideoStory(position, text,
						recordPath);
				// FileWriter opens without append, so the file is replaced by the joined old text
				// plus the new entry.
				bw.write(textBuffer.toString() + videoStory.toString());
				bw.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * For each index, appends the bytes of title + index + ".mp4" to title + ".mp4" in order. It
     * reads 4 bytes at a time and opens and closes an appending stream for each chunk. A missing
     * segment prints its exception and the loop moves on to the next index.
     */
    private void RecordIsOK() {
        for (int i = 0; i < arrayList.size(); i++) {
            FileInputStream fileInputStream;
            BufferedInputStream bufferedInputStream;
            try {
				File file = new File(recordUri + titleTV.getText().toString()
                        + i + ".mp4");
				fileInputStream = new FileInputStream(file);
				bufferedInputStream = new BufferedInputStream(fileInputStream);
				byte[] bytes = new byte[4];
				int len;
				while ((len = bufferedInputStream.read(bytes, 0, bytes.length)) != -1) {
					File file1 = new File(recordUri
							+ titleTV.getText().toString() + ".mp4");
					if (!file1.exists()) {
						file1.createNewFile();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(
							file1, true);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
							fileOutputStream);
					bufferedOutputStream.write(bytes, 0, len);
					bufferedOutputStream.close();
					fileOutputStream.close();

				}
				bufferedInputStream.close();
				fileInputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Gathers segment paths for indices 0 to size-1, skips any that are missing or empty, and
	 * parses the rest with MovieCreator. Tracks are grouped by handler into "soun" and "vide", and
	 * each group is joined in index order with AppendTrack. The result is written to recordUri +
	 * title + ".mp4". For size 3 and title "Moon", it reads Moon0.mp4 to Moon2.mp4 and writes
	 * Moon.mp4.
	 */
	private void Mp4Parser() {
		try {
			String[] videoUris = new String[arrayList.size()];
			for (int i = 0; i < arrayList.size(); i++) {
				String collect = recordUri + titleTV.getText().toString()
						+ i + ".mp4";
				videoUris[i] = collect;
			}
			List<Movie> inMovies = new ArrayList<Movie>();
			for (String videoUri : videoUris) {
				if (videoUri != null && new File(videoUri).exists() && !(new File(videoUri).length() == 0)) {
					inMovies.add(MovieCreator.build(videoUri));
				}
			}

			List<Track> videoTracks = new LinkedList<Track>();
			List<Track> audioTracks = new LinkedList<Track>();

			Iterator<Movie> iterator = inMovies.iterator();
			while (iterator.hasNext()) {
				for (Track t : iterator.next().getTracks()) {
					if (t.getHandler().equals("soun")) {
						audioTracks.add(t);
					}
					if (t.getHandler().equals("vide")) {
						videoTracks.add(t);
					}
				}
			}

			Movie result = new Movie();

			// An empty group is skipped so AppendTrack never gets an empty array. If no segment
			// could be read, the built movie has no tracks.
			if (!audioTracks.isEmpty()) {
				result.addTrack(new AppendTrack(audioTracks
						.toArray(new Track[audioTracks.size()])));
			}
			if (!videoTracks.isEmpty()) {
				result.addTrack(new AppendTrack(videoTracks
						.toArray(new Track[videoTracks.size()])));
			}

			Container out = new DefaultMp4Builder().build(result);

			// The full path is used as the format string of String.format before the file is
			// opened in "rw" mode, and the built container is written through its channel.
			FileChannel fc = new RandomAccessFile(String.format(recordUri
					+ titleTV.getText().toString() + ".mp4"), "rw")
					.getChannel();
			out.writeContainer(fc);

			fc.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
