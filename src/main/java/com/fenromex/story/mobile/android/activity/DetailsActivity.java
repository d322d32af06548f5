/*
 * Shows one of the user's own stories and lets the user re-record, edit, publish or share it. The
 * story arrives as a UserOwnStory in the intent and is then re-read from the local database by its
 * id. onCreate fills the views and, for some server types, makes the record button unclickable.
 * onClick sends each button, by the story's server type string, either to another activity or to
 * one of the publisher classes; the share path publishes first and then calls share(), which
 * re-reads the row and opens ShareActivity. A separate popup flow splits the story text into
 * sentences, records one MPEG-4 audio file per sentence, binds each file to its sentence in a text
 * file and joins the segments with mp4parser. It relies on the fields that showPopupWindow sets
 * first.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnClickListener so that one onClick method serves every button registered in init. It
 * tells the buttons apart by view id, and the fields userOwnStory and dbManager are shared by the
 * display, publish and share paths.
 */
public class DetailsActivity extends CompatStatusBarActivity implements OnClickListener {

    private TextView titleTV;
    private PhilExpandableTextView introTV;
    private TextView textTV;
    private ImageView imageView;
    private TextView publishTV;
    private TextView createTimeTV;
    private TextView recordTime;
    private TextView tagTV;
    private TextView typeTV;
    private ImageView goBackBTN;
    private Button publishBTN;
    private ImageView sharedBtn;
    private Button recordingBTN;
    private Button modificationBtn;
    private RelativeLayout mRelativeLayout;
    private ImageView image1;
    /**
     * Set in onCreate from the id of the loaded story, after any database reread.
     */
    private int storyId;
    /**
     * Created in init before onCreate queries anything. The publishers, share() and the GDA share
     * callback all reuse this same manager.
     */
    private DBManager dbManager;
    /**
     * Starts as null. onCreate fills it from the intent extra "myStory" and replaces it with the
     * stored row when one matches. share() and the GDA share callback replace it again with a
     * fresh read of that row.
     */
    private UserOwnStory userOwnStory = null;
    /**
     * HOUZUI is appended to every per-sentence recording name and to the merged file name, so
     * every path built from recordUri ends in .mp4.
     */
    private final String HOUZUI = ".mp4";//文件的后缀问题
    /**
     * 0 means nothing has been recorded yet for the current sentence, 1 means the recorder is
     * running, 2 means a segment was stopped and saved. The record button handler in
     * showPopupWindow moves between these three values.
     */
    private int recordState = 0;                                        //录音状态
    private String text = "";                                                    //故事文本
    /**
     * Index into arrayList of the sentence being recorded. It is also part of every segment name,
     * so number 0 with the title "Moon" gives the file Moon0.mp4.
     */
    private int number = 0;                                                        //片段位置
    /**
     * showPopupWindow sets 1 when the text was split at "。", 0 when the text has no "。" and 2 when
     * there is no text. It stays 2 until then, and the back button's switch relies on these three
     * values.
     */
    private int mark = 2;                                                        //标志状态
    boolean isRecord = true;                                                    //录音标识
    /**
     * Path of the current segment, rebuilt from recordUri, the title, number and HOUZUI by
     * recordMyStory and by the record and listen handlers.
     */
    private String fileName = "";                                                //录音文件文件名
    /**
     * Both recordUri and textUri stay empty until showPopupWindow derives them from the title. The
     * recorder, saveStory, RecordIsOK and Mp4Parser all build their paths on them.
     */
    private String recordUri = "";                                                //录音文件路径
    private String textUri = "";                                                //文本文件路径
    /**
     * Filled only by showPopupWindow, with one entry per sentence. Its size decides which segment
     * file the finish button checks and how many segment files RecordIsOK and Mp4Parser look for.
     */
    ArrayList<String> arrayList = new ArrayList<String>();                    //The set of split out words
    /**
     * A new instance is created on each recordMyStory call. releaseRecorder sets the field back to
     * null.
     */
    MediaRecorder recorder = null;
    /**
     * saveStory appends every line of the binding file to this buffer, joined with no separator,
     * and then writes the buffer back followed by the new entry.
     */
    StringBuffer fileContent = new StringBuffer();

    /**
     * The steps run in a fixed order. init() comes first so that the views and dbManager exist
     * before the story is loaded. The record button's clickable flag is set last, because the
     * setOnClickListener call in init would make the button clickable again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_story_details);

        init();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On KitKat and later the toolbar takes colorAccent, and the same color goes to the
        // inherited setImmersiveStatusBar before the toolbar and its placeholder are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 做一些系统版本4.4以上的操作
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);//隐藏toolbar
            setBarVisiable(View.GONE);//隐藏StatusBar的占位栏
        }

        // The intent must carry a UserOwnStory under "myStory". Its id is read on the next line,
        // so the screen cannot start without this extra.
        userOwnStory = (UserOwnStory) getIntent().getSerializableExtra("myStory");
        ArrayList<Object> arrayList = null;
        // Reads the row with the same id from the user's story table. When a row is found it
        // replaces the intent copy, so the screen shows the stored values; otherwise the intent
        // copy is used unchanged. This local list shadows the sentence list field.
        arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + userOwnStory.getId()}, null, null, null);
        if ((arrayList != null && arrayList.size() != 0)) {
            userOwnStory = (UserOwnStory) arrayList.get(0);
        }
        LogUtil.e(userOwnStory.toString());
        storyId = userOwnStory.getId();
        titleTV.setText(userOwnStory.getStoryName());
        introTV.setText(userOwnStory.getIntro());
        textTV.setText(userOwnStory.getText());

        // Each timestamp is formatted with Common.parseTime only when it is nonzero, and a zero
        // keeps the text from the layout. The change time goes into createTimeTV, the create time
        // into recordTime and the publish time into publishTV, each with a leading space.
        if (userOwnStory.getChangeTime() != 0) {
            String createTime = Common.parseTime(userOwnStory.getChangeTime());
            createTimeTV.setText(" " + createTime);
        }
        if (userOwnStory.getCreateTime() != 0) {
            String changeTime = Common.parseTime(userOwnStory.getCreateTime());
            recordTime.setText(" " + changeTime);
        }
        if (userOwnStory.getPublishTime() != 0) {
            String publishTime = Common.parseTime(userOwnStory.getPublishTime());
            publishTV.setText(" " + publishTime);
        }
        LogUtil.e("userOwnStory.getTag: " + userOwnStory.getTag());
        // Tags are stored as entries that each end in ':', with an optional prefix before a '|'.
        // Each pass takes the text between the first '|' of the current entry, or the entry's
        // start if it has none, and the ':', then drops that entry. For example
        // "3|Fairy:7|Animal:" gives "Fairy Animal ". Text after the last ':' is never shown.
        if (userOwnStory.getTag() != null) {
            String tagString = userOwnStory.getTag();
            StringBuffer tagSb = new StringBuffer();
            while (tagString.indexOf(":") != -1) {
                new String();
                String test = tagString.substring(tagString.substring(0, tagString.indexOf(":")).indexOf("|") + 1,
                        tagString.indexOf(":"));
                tagSb.append(test + " ");
                test = tagString.substring(tagString.indexOf(":") + 1,
                        tagString.length());
                tagString = test;
            }

            tagTV.setText(tagSb.toString());
        }

        LogUtil.e("userOwnStory.getType: " + userOwnStory.getType());
        // Types use the same entry format, but the start is found with indexOf("|") over the whole
        // remaining string rather than within the current entry. For example "1|Story:2|Song:"
        // gives "Story" on the first pass, then "Song", so the view shows "Story Song ".
        if (userOwnStory.getType() != null) {
            String typeString = userOwnStory.getType();
            StringBuffer typeSb = new StringBuffer();
            while (typeString.indexOf(":") != -1) {
                new String();
                String typeName = typeString.substring(typeString.indexOf("|") + 1,
                        typeString.indexOf(":"));
                typeSb.append(typeName + " ");
                String remainingTypes = typeString.substring(typeString.indexOf(":") + 1,
                        typeString.length());
                typeString = remainingTypes;
            }
            // Logs whatever is left after the last ':'; for a string ending in ':' this is empty.
            LogUtil.e("typeString: " + typeString);
            LogUtil.e("typeSb: " + typeSb.toString());
            typeTV.setText(typeSb.toString());
        }

        // A null or empty picture goes to the else branch below. Any other value is shown through
        // Universal Image Loader with the shared options.
        if (userOwnStory.getPicture() != null && !"".equals(userOwnStory.getPicture())) {
            LogUtil.e("userOwnStory.getPicture():" + userOwnStory.getPicture());
            if (!userOwnStory.getPicture().contains("http")) {
                String imageUrl = ImageDownloader.Scheme.FILE.wrap(userOwnStory.getPicture());
                ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getImageLoadOptions());
            } else {
                ImageLoader.getInstance().displayImage(userOwnStory.getPicture(), imageView, ImageLoadOptions.getImageLoadOptions());
            }
        } else {
            // An empty URI is still passed, so the loader handles the image view with the same
            // ImageLoadOptions even when there is no picture.
            ImageLoader.getInstance().displayImage("", imageView, ImageLoadOptions.getImageLoadOptions());
        }

        //判断故事的状态来决定按钮显示问题
        String storyType = "";
        // A null server type becomes "", so the equals calls below cannot throw, and a story with
        // no type falls to the black, clickable case.
        if (userOwnStory.getServerType() != null) {
            storyType = userOwnStory.getServerType();
        }

        LogUtil.e(storyType);
        // MYSR, MYTR, MYGR and MYFR make the record button unclickable and give it the
        // have_download_or_have_buy color. Every other value, including "", keeps it clickable and
        // sets it to black.
        if (storyType.equals("MYSR")) {
            recordingBTN.setClickable(false);
            recordingBTN.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
        } else if (storyType.equals("MYTR")) {
            recordingBTN.setClickable(false);
            recordingBTN.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
        } else if (storyType.equals("MYGR")) {
            recordingBTN.setClickable(false);
            recordingBTN.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
        } else if (storyType.equals("MYFR")) {
            recordingBTN.setClickable(false);
            recordingBTN.setTextColor(getResources().getColor(R.color.have_download_or_have_buy));
        } else {
            recordingBTN.setTextColor(getResources().getColor(R.color.black));
        }
    }


    /**
     * Looks up each view and opens a DBManager on the name from DBHelper.getDBName. It registers
     * this activity as click listener for the record, edit, share, arrow, publish and close views,
     * while the intro text and the layout around it get their own toggle listener.
     */
    private void init() {
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        publishTV = (TextView) this.findViewById(R.id.tv_details_storyTime);
        typeTV = (TextView) this.findViewById(R.id.tv_details_type);
        titleTV = (TextView) this.findViewById(R.id.tv_details_title);
        introTV = (PhilExpandableTextView) findViewById(R.id.rt_details_intro);
        textTV = (TextView) this.findViewById(R.id.rt_details_text);
        createTimeTV = (TextView) this.findViewById(R.id.tv_details_recordingTime);
        publishBTN = (Button) this.findViewById(R.id.btn_details_publish);
        recordingBTN = (Button) this.findViewById(R.id.btn_details_recording_2);
        recordingBTN.setOnClickListener(this);
        tagTV = (TextView) this.findViewById(R.id.tv_details_tag);
        recordTime = (TextView) this.findViewById(R.id.tv_details_upLoadingTime);
        imageView = (ImageView) this.findViewById(R.id.imv_details_pic);
        modificationBtn = (Button) this.findViewById(R.id.btn_details_recording);
        modificationBtn.setOnClickListener(this);
        sharedBtn = (ImageView) this.findViewById(R.id.btn_alldetails_back);
        sharedBtn.setOnClickListener(this);
        image1 = (ImageView) findViewById(R.id.image_down_more);
        image1.setOnClickListener(this);
        publishBTN.setOnClickListener(this);
        goBackBTN = (ImageView) this.findViewById(R.id.btn_details_delete);
        goBackBTN.setOnClickListener(this);
        introTV.setMax(5);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_centent);
        // Tapping the surrounding layout toggles the intro text. The arrow is chosen from the
        // state before the toggle: an expanded intro gets btn_detail_down and collapses, and a
        // collapsed one gets btn_detail_up and expands.
        mRelativeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean expanded = introTV.getExpandableStatus();
                if (expanded) {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_down));
                } else {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_up));
                }
                introTV.setExpandable(!expanded ? true : false);
            }
        });

        // The same toggle is set on the intro text itself, so a tap on either view keeps the arrow
        // image and the expanded state in step.
        introTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean expanded = introTV.getExpandableStatus();
                if (expanded) {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_down));
                } else {
                    image1.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_detail_up));
                }
                introTV.setExpandable(!expanded ? true : false);
            }
        });
    }

    /**
     * Tests the clicked id with separate if statements, and each view id matches one branch.
     * Inside a branch, constant.equals(type) picks the target, which gives false for a null type,
     * so a story with no server type matches no inner case.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Record button: each server type opens its own recording screen with the story. The flag
        // is passed as true or false under the key "isCreate" or "iscreate", and the other extras
        // (myStory, userOwnStory, path, nid) differ per target.
        if (id == R.id.btn_details_recording_2) {
            if ("MYTX".equals(userOwnStory.getServerType())) {

                Intent intent = new Intent(this, RecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                bundle.putSerializable("isCreate", true);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if ("MYSR".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, SingleRecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if ("MYTR".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, RecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                bundle.putSerializable("isCreate", false);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if ("MYGR".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, StoryFollowRecordActivity.class);
                intent.putExtra("iscreate",false);
                intent.putExtra("userOwnStory",userOwnStory);
                startActivity(intent);
            } else if ("MYGT".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, StoryFollowRecordActivity.class);
                intent.putExtra("iscreate",true);
                intent.putExtra("userOwnStory",userOwnStory);
                startActivity(intent);
            } else if ("MYSE".equals(userOwnStory.getServerType())) {
                // MYSE also passes the stored recording path under "path" and the source id,
                // turned into a String, under "nid", with iscreate true. MYFR below passes the
                // same keys without "path" and with iscreate false.
                Intent intent2 = new Intent(this,RepeatRecordActivity.class);
                Bundle repeatBundle = new Bundle();
                repeatBundle.putSerializable("path",userOwnStory.getRecording());
                repeatBundle.putSerializable("userOwnStory", userOwnStory);
                repeatBundle.putSerializable("nid",""+userOwnStory.getStorySourceID());
                repeatBundle.putSerializable("iscreate",true);
                intent2.putExtras(repeatBundle);
                startActivity(intent2);
            } else if ("MYFR".equals(userOwnStory.getServerType())) {
                Intent intent2 = new Intent(this,RepeatRecordActivity.class);
                Bundle repeatBundle = new Bundle();
                repeatBundle.putSerializable("userOwnStory", userOwnStory);
                repeatBundle.putSerializable("nid",""+userOwnStory.getStorySourceID());
                repeatBundle.putSerializable("iscreate",false);
                intent2.putExtras(repeatBundle);
                startActivity(intent2);
            }
            // Closes this screen after the dispatch, even when no type matched and no other screen
            // was opened.
            finish();
        }
        // Edit button: MYTX opens WriteStoryActivity, and MYSR and MYTR open the same recorders as
        // the record button. Unlike that branch, this one keeps the details screen open.
        if (R.id.btn_details_recording == id) {
            if ("MYTX".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, WriteStoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if ("MYSR".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, SingleRecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if ("MYTR".equals(userOwnStory.getServerType())) {
                Intent intent = new Intent(this, RecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("myStory", userOwnStory);
                bundle.putSerializable("isCreate", false);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGT")) {

                // MYGT needs the matching downloaded story. This new local DBManager looks up the
                // story table by story_nid equal to the source id, and the .pau file is then
                // expected at SDSTORAGE + logged-in name + "/story/" + story name + ".pau". If
                // either the row or the file is missing, the repeate_record_cannot_find_recod_file
                // toast shows and nothing opens.
                DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
                ArrayList<Object> obj = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{"" + userOwnStory.getStorySourceID()}, null, null, null);

                if (obj != null && obj.size() != 0) {
                    Intent intent = new Intent(this, TextReadActivity.class);
                    intent.putExtra("iscreate", false);
                    intent.putExtra("from", "createList");
                    StoryInformation myStory = (StoryInformation) obj.get(0);
                    intent.putExtra("myStory", myStory);
                    File file2 = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/story/" + myStory.getStoryName() + ".pau");
                    if (file2.exists()) {
                        intent.putExtra("path", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/story/" + myStory.getStoryName() + ".pau");
                        intent.putExtra("userOwnStory", userOwnStory);
                        startActivity(intent);
                    } else {
                        CustomToast.showToast(this, R.string.repeate_record_cannot_find_recod_file);
                    }
                } else {
                    CustomToast.showToast(this, R.string.repeate_record_cannot_find_recod_file);
                }
            } else if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGR")) {
                Intent intent2 = new Intent(this, StoryFollowRecordActivity.class);
                intent2.putExtra("iscreate", false);
                intent2.putExtra("userOwnStory", userOwnStory);
                startActivity(intent2);
            } else if ("MYSE".equals(userOwnStory.getServerType())) {
                // MYSE opens ChangePAUPointAcitvity with the recording path, the story, the nid as
                // a String and iscreate false.
                Intent pauIntent = new Intent(this, ChangePAUPointAcitvity.class);
                pauIntent.putExtra("path",userOwnStory.getRecording());
                pauIntent.putExtra("userOwnStory", userOwnStory);
                pauIntent.putExtra("nid",""+userOwnStory.getStorySourceID());
                pauIntent.putExtra("iscreate",false);
                startActivity(pauIntent);
            } else if ("MYFR".equals(userOwnStory.getServerType())) {
                Intent intent2 = new Intent(this,RepeatRecordActivity.class);
                Bundle repeatBundle = new Bundle();
                repeatBundle.putSerializable("userOwnStory", userOwnStory);
                repeatBundle.putSerializable("nid",""+userOwnStory.getStorySourceID());
                repeatBundle.putSerializable("iscreate",false);
                intent2.putExtras(repeatBundle);
                startActivity(intent2);
            }
        }
        if (R.id.btn_details_delete == id) {
            finish();
        }
        // Publishing needs a network. Without one, a toast shows and the confirmation dialog is
        // never built.
        if (R.id.btn_details_publish == id) {
            if (!NetRequestTool.isNetworkAvailable(this)){
                CustomToast.showToast(this,getString(R.string.please_check_your_network));
                return;
            }

            // The cancel listener is empty, so cancel only closes the dialog. All publishing
            // happens in the second listener.
            new MyAlertDialog(this,
                    getString(R.string.my_alert_dialog_prompt),
                    R.string.all_detail_activity_publish_text)
                    .setAlertDialog(
                            getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            },
                            getString(R.string.btn_publish_story),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // A null type, "", MYTX, MYTR and MYSR all take the plain
                                    // PublishMyOwnStory path in the else branch. MYGT, MYGR, MYSE
                                    // and MYFR each have their own publisher, and any other type
                                    // does nothing here.
                                    if (userOwnStory.getServerType() != null && !userOwnStory.getServerType().equals("")
                                            && !userOwnStory.getServerType().equals("MYTX") && !userOwnStory.getServerType().equals("MYTR")
                                            && !userOwnStory.getServerType().equals("MYSR")) {
                                        if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGT")) {
                                            LogUtil.e("GDE发布");
                                            PublishStoryGuideForGDE publish = new PublishStoryGuideForGDE();
                                            // GDE publishing gets the field dbManager, the story's
                                            // file name and the story itself.
                                            publish.publicGDE(DetailsActivity.this, dbManager, userOwnStory.getFileName(), userOwnStory);
                                        } else if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGR")) {
                                            LogUtil.e("GDA发布");
                                            PublishStoryGDA publish = new PublishStoryGDA();
                                            // GDA is called with a null callback, so no follow-up
                                            // runs after publishing from this button.
                                            publish.publicGDA(DetailsActivity.this, dbManager, userOwnStory.getFileName(), userOwnStory, null);
                                        } else if (userOwnStory.getServerType().equals("MYSE")) {
                                            LogUtil.e("分句发布");
                                            ArrayList<Object> result = null;
                                            // Re-reads the row by my_story_file_name. The local
                                            // userOwnStory declared next shadows the field for the
                                            // rest of this branch, so the field itself keeps its
                                            // earlier value.
                                            result = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{userOwnStory.getFileName()}, null, null, null);
                                            UserOwnStory userOwnStory = (UserOwnStory) result.get(0);
                                            // The .pau path is built as SDSTORAGE + user name +
                                            // "/my/" + file name + ".pau". With file name "abc"
                                            // and user "tom" that is SDSTORAGE + "tom/my/abc.pau".
                                            PublishStoryPAU publishStoryPAU = new PublishStoryPAU(MyConstant.SDSTORAGE
                                                    + MyConstant.getUserName(DetailsActivity.this)
                                                    + "/my/" + userOwnStory.getFileName() + ".pau");
                                            publishStoryPAU.publish(DetailsActivity.this, userOwnStory.getFileName(), userOwnStory.getStorySourceID() + "",
                                                    userOwnStory.getStorySourceRandomID(), userOwnStory, userOwnStory.getStoryName());
                                        } else if (userOwnStory.getServerType().equals("MYFR")) {
                                            LogUtil.e("跟读发布");
                                            ArrayList<Object> result = null;
                                            // MYFR re-reads the row by file name and publishes
                                            // only when a row comes back, again through a local
                                            // copy that shadows the field.
                                            result = (ArrayList<Object>) dbManager.query(
                                                    DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                                                    "my_story_file_name = ?",
                                                    new String[]{userOwnStory.getFileName()}, null,
                                                    null, null);
                                            if (result.size() != 0 && result != null) {
                                                LogUtil.e("跟读走发布了------");
                                                UserOwnStory userOwnStory = (UserOwnStory) result
                                                        .get(0);
                                                LogUtil.e("-------------------发布故事id为："
                                                        + userOwnStory.getId());
                                                new PublishMyOwnStory(DetailsActivity.this)
                                                        .publishSelectHasPrice(userOwnStory, null);
                                            }
                                        }
                                    } else {
                                        LogUtil.e("简单发布");
                                        // Null callback: publishing from this dialog never opens
                                        // the share screen.
                                        new PublishMyOwnStory(DetailsActivity.this)
                                                .publishSelectHasPrice(userOwnStory, null);
                                    }
                                }
                            }
                    )
                    .create()
                    .show();


        }
        // Share button: MYGT and MYSE only show can_not_share. Other types publish first, and
        // ShareActivity opens only from okBack; error() shows please_try_again.
        if (R.id.btn_alldetails_back == id) {
            if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGT")) {
                CustomToast.showToast(DetailsActivity.this, getString(R.string.can_not_share));
            } else if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYSE")) {
                LogUtil.e("分句发布");
                CustomToast.showToast(DetailsActivity.this, getString(R.string.can_not_share));

            } else if (userOwnStory.getServerType() != null && !userOwnStory.getServerType().equals("")
                    && !userOwnStory.getServerType().equals("MYTX") && !userOwnStory.getServerType().equals("MYTR")
                    && !userOwnStory.getServerType().equals("MYSR")) {
                if (userOwnStory.getServerType() != null && userOwnStory.getServerType().equals("MYGR")) {
                    LogUtil.e("GDA发布");
                    PublishStoryGDA publish = new PublishStoryGDA();
                    // GDA with a callback: okBack repeats the steps of share() inline, and error
                    // shows please_try_again.
                    publish.publicGDA(DetailsActivity.this, dbManager, userOwnStory.getFileName(), userOwnStory,
                            new PublishStoryGDA.PublishBack() {
                                @Override
                                public void okBack(int status) {
                                    ArrayList<Object> arrayList = null;
                                    // Inside the callback the name refers to the field, so the
                                    // reread row replaces the field for every later click.
                                    arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + userOwnStory.getId()}, null, null, null);
                                    if ((arrayList != null && arrayList.size() != 0)) {
                                        userOwnStory = (UserOwnStory) arrayList.get(0);
                                        StoryInformation storyInformation = new StoryInformation();
                                        storyInformation.setStoryName(userOwnStory.getStoryName());
                                        storyInformation.setStoryNid(userOwnStory.getNid());
                                        storyInformation.setStoryRandomID(userOwnStory.getRandomID());
                                        String tag = userOwnStory.getTag();
                                        if (tag != null && !tag.equals("")) {
                                            StringBuffer stringBuffer = new StringBuffer();
                                            // Same tag parsing as in onCreate. For example
                                            // "2|Night:" gives "Night ", and an empty or null tag
                                            // leaves the tag unset on StoryInformation.
                                            while (tag.indexOf(":") != -1) {
                                                LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                                                        tag.indexOf(":")));
                                                stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                                                        tag.indexOf(":")));
                                                stringBuffer.append(" ");
                                                String remainingTags = tag.substring(tag.indexOf(":") + 1,
                                                        tag.length());
                                                tag = remainingTags;
                                            }
                                            LogUtil.e(stringBuffer.toString());
                                            storyInformation.setStoryTage(stringBuffer.toString());
                                        }

                                        String type = userOwnStory.getType();
                                        if (type != null && !type.equals("")) {
                                            StringBuffer stringBuffer = new StringBuffer();
                                            // Type parsing matches onCreate, again searching for
                                            // '|' over the whole remaining string.
                                            while (type.indexOf(":") != -1) {
                                                LogUtil.e(type.substring(type.indexOf("|") + 1,
                                                        type.indexOf(":")));
                                                stringBuffer.append(type.substring(type.indexOf("|") + 1,
                                                        type.indexOf(":")));
                                                stringBuffer.append(" ");
                                                String remainingTypes = type.substring(type.indexOf(":") + 1,
                                                        type.length());
                                                type = remainingTypes;
                                            }
                                            LogUtil.e(stringBuffer.toString());
                                            storyInformation.setStoryType(stringBuffer.toString());
                                        }
                                        storyInformation.setStoryPictureUrl(userOwnStory.getPicture());
                                        Intent intent = new Intent(DetailsActivity.this,
                                                ShareActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("myStory", storyInformation);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        CustomToast.showToast(DetailsActivity.this,
                                                getString(R.string.please_try_again));
                                    }
                                }

                                @Override
                                public void error(int errorCode) {
                                    CustomToast.showToast(DetailsActivity.this,
                                            getString(R.string.please_try_again));
                                }
                            });

                } else if (userOwnStory.getServerType().equals("MYFR")) {
                    LogUtil.e("跟读发布");
                    ArrayList<Object> result = null;
                    result = (ArrayList<Object>) dbManager.query(
                            DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                            "my_story_file_name = ?",
                            new String[]{userOwnStory.getFileName()}, null,
                            null, null);
                    // MYFR publishes the row found by file name and calls share() on success. When
                    // no row is found, nothing is published or shared.
                    if (result.size() != 0 && result != null) {
                        LogUtil.e("跟读走发布了------");
                        UserOwnStory userOwnStory = (UserOwnStory) result
                                .get(0);
                        LogUtil.e("-------------------发布故事id为："
                                + userOwnStory.getId());
                        new PublishMyOwnStory(DetailsActivity.this)
                                .publishSelectHasPrice(userOwnStory, new PublishMyOwnStory.PublishBack() {
                                    @Override
                                    public void okBack(int status) {
                                        share();
                                    }

                                    @Override
                                    public void error(int errorCode) {
                                        CustomToast.showToast(DetailsActivity.this, getString(R.string.please_try_again));
                                    }
                                });
                    }
                }
            } else {
                LogUtil.e("简单发布");
                // Plain types publish the field copy directly and share on success.
                new PublishMyOwnStory(DetailsActivity.this)
                        .publishSelectHasPrice(userOwnStory, new PublishMyOwnStory.PublishBack() {
                            @Override
                            public void okBack(int status) {
                                share();
                            }

                            @Override
                            public void error(int errorCode) {
                                CustomToast.showToast(DetailsActivity.this, DetailsActivity.this.getString(R.string.please_try_again));
                            }
                        });
            }
        }

    }



    /**
     * 故事分享
     */
    private void share() {
        // Re-reads the row by id so that the share screen gets the stored name, nid, random ID,
        // tags, types and picture, not the copy held since onCreate. No row gives
        // please_try_again, and the field is left as it was.
        ArrayList<Object> arrayList = null;
        arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + userOwnStory.getId()}, null, null, null);
        if ((arrayList != null && arrayList.size() != 0)) {
            userOwnStory = (UserOwnStory) arrayList.get(0);
            StoryInformation storyInformation = new StoryInformation();
            storyInformation.setStoryName(userOwnStory.getStoryName());
            storyInformation.setStoryNid(userOwnStory.getNid());
            LogUtil.e("随机数" + userOwnStory.getRandomID());
            storyInformation.setStoryRandomID(userOwnStory.getRandomID());
            String tag = userOwnStory.getTag();
            // Tags and types are parsed as in onCreate and stored as space-joined names. A null or
            // empty value leaves that property unset.
            if (tag != null && !tag.equals("")) {
                StringBuffer stringBuffer = new StringBuffer();
                while (tag.indexOf(":") != -1) {
                    LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                            tag.indexOf(":")));
                    stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                            tag.indexOf(":")));
                    stringBuffer.append(" ");
                    String remainingTags = tag.substring(tag.indexOf(":") + 1,
                            tag.length());
                    tag = remainingTags;
                }
                LogUtil.e(stringBuffer.toString());
                storyInformation.setStoryTage(stringBuffer.toString());
            }

            String type = userOwnStory.getType();
            if (type != null && !type.equals("")) {
                StringBuffer stringBuffer = new StringBuffer();
                while (type.indexOf(":") != -1) {
                    LogUtil.e(type.substring(type.indexOf("|") + 1,
                            type.indexOf(":")));
                    stringBuffer.append(type.substring(type.indexOf("|") + 1,
                            type.indexOf(":")));
                    stringBuffer.append(" ");
                    String remainingTypes = type.substring(type.indexOf(":") + 1,
                            type.length());
                    type = remainingTypes;
                }
                LogUtil.e(stringBuffer.toString());
                storyInformation.setStoryType(stringBuffer.toString());
            }
            // The picture is passed exactly as stored, whether it is a local path or a URL.
            storyInformation.setStoryPictureUrl(userOwnStory.getPicture());
            Intent intent = new Intent(DetailsActivity.this,
                    ShareActivity.class);
            Bundle bundle = new Bundle();
            // ShareActivity receives only this StoryInformation, under "myStory".
            bundle.putSerializable("myStory", storyInformation);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            CustomToast.showToast(DetailsActivity.this,
                    getString(R.string.please_try_again));
        }
    }


    /**
     * Sets up the sentence-by-sentence recording popup. It reads the story text and title from the
     * views, derives the video and text directories, splits the text, wires seven buttons and
     * shows the popup centred over a dimmed window.
     */
    private void showPopupWindow(View view) {
        text = textTV.getText().toString();
        // The title is part of every path. For the title "Moon" this gives
        // "/sdcard/record/Moon/video/" and "/sdcard/record/Moon/text/".
        recordUri = "/sdcard/record/" + titleTV.getText().toString() + "/video/";
        textUri = "/sdcard/record/" + titleTV.getText().toString() + "/text/";

        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_recording, null);
        // The final true makes the popup focusable, so it takes key and touch focus while it is
        // shown.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button finishBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_sure);
        Button recordBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_record);
        Button beforeBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_listening_before);
        Button afterBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_listening_after);
        Button listenBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_listening);
        Button gobackBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_goback);
        Button saveBtn = (Button) contentView.findViewById(R.id.btn_popup_recording_save);

        //分割出所有的句子
        if (!"".equals(text.toString())) {
            // Each sentence keeps its "。". For example "A。B。C" gives "A。", "B。" and then "C" from
            // the remainder, with mark 1. Text without "。" sets mark 0 and leaves arrayList
            // unchanged; empty text sets mark 2.
            if (text.indexOf("。") != -1) {//有标点符号
                while (text.indexOf("。") != -1) {
                    arrayList.add(text.substring(0, text.indexOf("。") + 1));
                    String s = text.substring(text.indexOf("。") + 1, text.length());
                    text = s;
                }
                // Text after the last "。" becomes the final sentence. When the text ends exactly
                // on "。", nothing extra is added.
                if (!"".equals(text.toString())) {
                    arrayList.add(text.toString());
                }
                mark = 1;
            } else {//没有标点符号
                mark = 0;
            }
        } else {//找不到文本
            mark = 2;
        }

        //返回
        gobackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAlertDialog myAlertDialog = new MyAlertDialog(DetailsActivity.this,
                        getString(R.string.my_alert_dialog_prompt),
                        getString(R.string.details_acitivity_save_and_finish));
                myAlertDialog.setAlertDialog(
                        getString(R.string.btn_save),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
            }
        });
        //保存
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DetailsActivity.this, getString(R.string.baby_information_acitivity_save), Toast.LENGTH_SHORT).show();
            }
        });
        //录音
        recordBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both directories are created on every tap if they are missing, and mkdirs builds
                // the whole chain under /sdcard/record.
                File file2 = new File(textUri);
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                File file1 = new File(recordUri);
                if (!file1.exists()) {
                    file1.mkdirs();
                }

                // State 0 starts recording segment title + number + ".mp4" and moves to 1. State 1
                // stops, moves to 2 and binds arrayList[number] to that file. State 2 resets and
                // releases the old recorder and records again under the same name, back in state
                // 1. number never changes in this handler.
                if (recordState == 0) {//初始状态
                    recordMyStory();
                    recordBtn.setText("停止");
                    recordState = 1;
                    fileName = recordUri + titleTV.getText().toString() + number + HOUZUI;
                } else if (recordState == 1) {//正在录音
                    recordState = 2;
                    recordBtn.setText("重录");
                    stopRecorder();
                    // Saving happens only on stop, so a re-record from state 2 is bound again on
                    // its next stop.
                    saveStory(number, arrayList.get(number), fileName);
                } else if (recordState == 2) {//已录制完成
                    recordState = 1;
                    // reset before release, and release then sets the field to null, so
                    // recordMyStory always works on a new MediaRecorder.
                    resetRecorder();
                    releaseRecorder();
                    recordMyStory();
                    recordBtn.setText("停止");
                }
            }
        });
        //前进
        afterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        //后退
        beforeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mark 1 moves between sentences: number goes down by one and stays at 0,
                // where the last-one toast shows instead. Mark 0 shows the same toast, and mark 2
                // shows cannot_find_text.
                switch (mark) {
                    case 0:
                        Toast.makeText(DetailsActivity.this, R.string.deails_acitivity_this_is_last_one, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        if (number == 0) {
                            Toast.makeText(DetailsActivity.this, R.string.deails_acitivity_this_is_last_one, Toast.LENGTH_LONG).show();
                        } else {
                            number = number - 1;
                        }
                        break;
                    case 2:
                        Toast.makeText(DetailsActivity.this, R.string.deails_acitivity_cannot_find_text, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
        //听录
        listenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the segment for the current number; number 2 with the title "Moon" plays
                // Moon2.mp4. If the file is missing, the please_record toast shows. A new
                // MediaPlayer is created on each tap.
                File file = new File(recordUri + titleTV.getText().toString() + number + HOUZUI);
                if (file.exists()) {
                    fileName = recordUri + titleTV.getText().toString() + number + HOUZUI;
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(fileName);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(DetailsActivity.this, R.string.deails_acitivity_please_record, Toast.LENGTH_LONG).show();
                }
            }
        });
        //完成
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks only the file of the last sentence, at index arrayList.size() - 1; with
                // three sentences that is title + "2.mp4". When it exists the merge runs, and
                // Mp4Parser skips any earlier segment that is missing.
                File file = new File(recordUri + titleTV.getText().toString() + (arrayList.size() - 1) + HOUZUI);
                if (file.exists()) {
                    Mp4Parser();
                } else {
                    Toast.makeText(DetailsActivity.this, R.string.deails_acitivity_please_record, Toast.LENGTH_LONG).show();
                }
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        // Setting alpha 0.5 together with FLAG_DIM_BEHIND dims the activity window behind the
        // popup while it is shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    //准备录音
    private void recordMyStory() {

        // MediaRecorder requires this call order: source, output format, encoder, output file,
        // then prepare() and start(). The encoder can only be set after the format. The output is
        // AAC in an MPEG-4 container, at recordUri + title + number + HOUZUI.
        recorder = new MediaRecorder();// 创建MediaRecorder对象
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        fileName = recordUri + titleTV.getText().toString() + number + HOUZUI;

        recorder.setOutputFile(fileName);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.start();
    }

    //释放录音资源
    private void releaseRecorder() {
        // The null check makes a second call do nothing, and clearing the field frees the released
        // instance for recordMyStory to replace.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    //停止录音
    private void stopRecorder() {
        // Needs a recorder that was started by recordMyStory. Android's MediaRecorder throws
        // IllegalStateException when stop is called in any other state.
        recorder.stop();
    }

    //录音状态置为初始状态
    private void resetRecorder() {
        // Returns the recorder to its idle state. The record handler releases it right after,
        // before a new one is created.
        recorder.reset();
    }

    //文本和视频的绑定
    private void saveStory(int position, String text, String video) {

        // One binding file per title, at textUri + title + ".txt", records which sentence and
        // recording belong to each position. It is created empty when missing.
        File file1 = new File(textUri + titleTV.getText().toString() + ".txt");
        if (!file1.exists()) {
            try {
                file1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Appends every line of the file to fileContent with no separator between the lines.
            FileReader fileReader = new FileReader(textUri + titleTV.getText().toString() + ".txt");
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = new String();
            while ((line = bufferedReader.readLine()) != null) {
                fileContent.append(line);
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An entry is written only when the content does not yet hold "|position|<n>|", for
        // example "|position|0|"; otherwise the file is left as it is. When an entry is written,
        // the whole file is rewritten with the earlier content followed by VideoStory.toString().
        if (fileContent.toString().indexOf("|position|" + position + "|") == -1) {
            try {
                FileWriter file = new FileWriter(textUri + titleTV.getText().toString() + ".txt");
                BufferedWriter bw = new BufferedWriter(file);
                VideoStory videoStory = new VideoStory(position, text, video);
                bw.write(fileContent.toString() + videoStory.toString());
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //合成音频
    private void RecordIsOK() {
        // Walks the segment files title + "0.mp4" to title + (n-1) + ".mp4" and appends their
        // bytes to title + ".mp4". A FileNotFoundException or IOException is caught for each file,
        // and the loop goes on with the next index.
        for (int i = 0; i < arrayList.size(); i++) {
            try {
                File file = new File(recordUri + titleTV.getText().toString() + i + HOUZUI);
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                // The loop test reads one byte that is not copied. Each pass then reads into a
                // 4-byte buffer and writes it to the output file, which is reopened in append mode
                // on every pass.
                while (bufferedInputStream.read() != -1) {
                    byte[] bytes = new byte[4];
                    bufferedInputStream.read(bytes, 0, bytes.length);

                    File file1 = new File(recordUri + titleTV.getText().toString() + HOUZUI);
                    if (!file1.exists()) {
                        file1.createNewFile();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(file1, true);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    bufferedOutputStream.write(bytes, 0, bytes.length);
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

    private void Mp4Parser() {
        try {
            // Builds the segment paths in sentence order, for example Moon0.mp4 to Moon2.mp4 for
            // three sentences. Files that are missing or zero-length are skipped, so only the
            // recorded segments are passed to MovieCreator.
            String[] videoUris = new String[arrayList.size()];
            for (int i = 0; i < arrayList.size(); i++) {
                videoUris[i] = recordUri + titleTV.getText().toString() + i + HOUZUI;
            }
            List<Movie> inMovies = new ArrayList<Movie>();
            for (String videoUri : videoUris) {
                if (videoUri != null && new File(videoUri).exists() && new File(videoUri).length() != 0) {
                    inMovies.add(MovieCreator.build(videoUri));
                }
            }
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            // Splits tracks by handler, "soun" for audio and "vide" for video, and drops any other
            // handler. The lists keep segment order.
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // AppendTrack joins the tracks end to end, so sentence order becomes playback order.
            // An empty list adds no track to the result.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            // DefaultMp4Builder turns the joined movie into an MP4 container. It is written to
            // recordUri + title + HOUZUI through a FileChannel opened in "rw" mode, and an
            // IOException is only printed.
            Container out = new DefaultMp4Builder().build(result);

            String filename = recordUri + titleTV.getText().toString() + HOUZUI;
            FileChannel fc = new RandomAccessFile(String.format(filename), "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
