/*
 * Shows one stored story in a detail card and acts on it through five buttons. The story arrives
 * as a serializable extra under "myStory". onCreate binds the annotated views with xUtils, opens
 * the database manager and fills the card in init, then makes this activity the click listener of
 * every button. onClick routes back, delete, share, schedule and play. Delete asks for
 * confirmation, then removes the database row and the matching downloaded files; share, schedule
 * and play pass the same story object on to other classes.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/** 
 * 所有计划
 */
public class PlanAllDetailsActivity extends CompatStatusBarActivity implements View.OnClickListener{
	private static final String TAG = "PlanAllDetailsActivity";
	private StoryInformation storyInformation = null;
	private DBManager dbManager = null;
	private MediaPlayerManager mediaPlayerManager;
	private MyApplication app;
	@ViewInject(R.id.tv_alldetails_title) private TextView storyName;
	@ViewInject(R.id.tv_alldetails_downloadedtime) private TextView storyDownloadedTime;
	@ViewInject(R.id.tv_alldetails_playtime) private TextView storyPlayTime;
	@ViewInject(R.id.tv_alldetails_duration) private TextView storyDuration;
	@ViewInject(R.id.tv_alldetails_type) private TextView storyType;
	@ViewInject(R.id.tv_alldetails_tag) private TextView storyTag;
	@ViewInject(R.id.rt_alldetails_intro) private TextView storyDetails;
	@ViewInject(R.id.imv_details_pic) private ImageView imageView;
	@ViewInject(R.id.btn_alldetails_plan) private Button storyPlan;
	@ViewInject(R.id.btn_alldetails_play) private Button storyPlay;
	@ViewInject(R.id.btn_alldetails_delete) private Button storyDelete;
	@ViewInject(R.id.btn_alldetails_share) private ImageView storyShare;
	@ViewInject(R.id.btn_alldetails_back) private ImageView storyBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_details);
		// Injection must run before init and initListener, because the @ViewInject fields stay
		// null until it fills them.
		x.view().inject(this);
		dbManager = new DBManager(this, DBHelper.getDBName(this));
		app = (MyApplication) getApplication();
		mediaPlayerManager = app.getMediaPlayerManager();

		init();
		initListener();

		//设置手机状态栏颜色
		Toolbar toolbarStatus = (Toolbar) findViewById(R.id.toolbar_main);
		// On KitKat and newer, toolbar_main and the immersive status bar both take the
		// commandColorActvity color; below KitKat, both are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int color = ContextCompat.getColor(this, R.color.commandColorActvity);
			toolbarStatus.setBackgroundColor(color);
			this.setImmersiveStatusBar(true, color);
			toolbarStatus.setVisibility(View.VISIBLE);
			this.setBarVisiable(View.VISIBLE);
		}else{
			toolbarStatus.setVisibility(View.GONE);
			this.setBarVisiable(View.GONE);
		}
		
	}
	private void initListener(){
		storyDelete.setOnClickListener(this);
		storyShare.setOnClickListener(this);
		storyBack.setOnClickListener(this);
		storyPlan.setOnClickListener(this);
		storyPlay.setOnClickListener(this);
	}
	
	private void init() {
		//修改布局大小
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rl_details_0);
		WindowManager wm = this.getWindowManager();
		// The card takes 90% of the display width and 63% of its height, truncated by the int
		// cast; on a 1080x1920 display that gives 972x1209 pixels.
		int width = (int) (wm.getDefaultDisplay().getWidth()*0.9);  
		int height =  (int) (wm.getDefaultDisplay().getHeight()*0.63);
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();  
		para.height = height;  
		para.width = width;  
		relativeLayout.setLayoutParams(para);//重新设置layout的大小 
		//判断时间显示
		storyInformation = (StoryInformation) getIntent().getSerializableExtra("myStory");
		storyName.setText(storyInformation.getStoryName());
		storyDownloadedTime.setText(Common.parseTime(storyInformation.getStoryDownloadTime()));
		// The play-time row is filled only when the played-time value is above 98; otherwise it
		// shows the fixed not-played text.
		if(storyInformation.getStoryPlayedTime()>98){
			storyPlayTime.setText(Common.parseTime(storyInformation.getStoryPlayTime()));
		}else{
			storyPlayTime.setText("未播放");
		}
		// A zero duration hides the row rather than showing a formatted zero; any other value is
		// cast to int seconds before formatting.
		if(storyInformation.getStoryDurationTime() != 0){
			storyDuration.setText(Common.formatSecondTime((int)storyInformation.getStoryDurationTime()));
		}else {
			storyDuration.setVisibility(View.GONE);
		}
		String imageUrl = "";
		// A non-empty local picture path is preferred and wrapped in the image loader's file
		// scheme so it loads from disk; otherwise the remote picture URL is used.
		if(storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
			imageUrl = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
		}else {
			imageUrl = storyInformation.getStoryPictureUrl();
		}
		ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getImageLoadOptions());
		storyType.setText(storyInformation.getStoryType());
		storyTag.setText(storyInformation.getStoryTage());
		storyDetails.setText(storyInformation.getStoryIntrodution());
	}

	//设置按钮点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_alldetails_back:
				finish();
				break;
			case R.id.btn_alldetails_delete:
				MyAlertDialog deleteDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), getString(R.string.all_details_activity_delete_file));
				deleteDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The database row is removed by its SQL id before any file is touched, so
						// it is gone even when no matching file exists.
						dbManager.deleteData(DBHelper.DB_STORY_TABLE, DBHelper.ID+ " = ?", new String[]{storyInformation.getStorySQLId() + ""});
						File f = new File(MyConstant.SDSTORAGE
								+ "qpxdownloads/");

						// listFiles returns null when the downloads folder is missing or
						// unreadable, and the check below skips that case. For a story named
						// "Bear", the files "Bear" and "Bear.mp3" match, but "Bear2.mp3" does not,
						// because the name must be followed by a dot.
						File[] f1 = f.listFiles();
						if (f1 != null) {
							// Only files in the downloads folder whose file name is the story name,
							// with or without an extension, are removed. The toast and finish happen
							// only when such a file was found.
							for (int i = 0; i < f1.length; i++) {
								// 只有具体的文件才能删除,而文件夹不可以删除
								if (f1[i].isFile()
										&& (f1[i].getName().equals(storyInformation.getStoryName())
										|| f1[i].getName().startsWith(storyInformation.getStoryName() + "."))) {
									// 执行删除方法
									f1[i].delete();

									// The toast text is the downloaded_toast format string with
									// the story name filled in.
									CustomToast.showToast(PlanAllDetailsActivity.this,
											String.format(getString(R.string.downloaded_toast), storyInformation.getStoryName()));
									finish();
								}
							}
						}
						// The dialog is dismissed in every case, whether or not a file was
						// deleted.
						dialog.dismiss();
					}
				}, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				break;
			case R.id.btn_alldetails_share:
				// 分享功能
				Intent intent = new Intent(this, ShareActivity.class);
				// The share screen receives the same story object under the same "myStory" key
				// that this screen reads.
				Bundle bundle = new Bundle();
				bundle.putSerializable("myStory", storyInformation);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.btn_alldetails_plan:
				//安排计划
				date();
				break;
			// Play passes the application, this activity, the open database manager and the story
			// to ItemOfListDo.update.
			case R.id.btn_alldetails_play:
				// 播放
				new ItemOfListDo().update(app, this, dbManager, storyInformation);
				break;
			default:
				break;
		}
	}
	
	private void date(){
		// The scheduling dialog is built for the current story, with null as its second argument,
		// and shown at once.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this,null,storyInformation);
		dateTimePicKDialog.dateTimePicKDialog();
	}

}
