/*
 * Lets a user record a story sentence by sentence through a RecordMachine, with each sentence's
 * audio at "<recordName>Record/<index>.mp4". onCreate inserts or reloads the user-write-story row,
 * parses the story's .gda file into TextReadEntity sentences and writes its embedded audio into
 * that folder. Buttons move the index count, shown by a one-item adapter, while changeView and
 * changeViewByState rebuild the status line and record-button label from the machine's state and
 * files on disk. Saving deletes the old .gda, calls the machine's completed and updates the row;
 * share and publish save, then call PublishStoryGDA. onDestroy deletes the temp and Record folders
 * in a background thread.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.biz.PublishStoryGDA;
import com.fenromex.story.mobile.android.biz.RecordMachine;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.ParseGDAFile;
import com.fenromex.story.mobile.android.util.ParseJson;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for every button bound in init, so all taps arrive in the
 * single onClick below, which compares the view id with each button id in turn.
 */
public class StoryFollowRecordActivity extends CompatStatusBarActivity implements View.OnClickListener {
    private Button nextSentenceBtn,
            afterSentenceBtn, listenBtn, goBackBtn, publisBtn, deleteBtn, sharedBtn, saveBtn, stopBtn, recordSrBtn, rerecordSrBtn, okRecordSrBtn;

    private Button listenAllBtn;
    private TextView recordBtnText, textView, informationTV;
    private RecyclerView mRecyclerView;
    private String recordName;
    /**
     * Zero-based index of the sentence on screen, kept between 0 and arrayList.size() - 1 by the
     * previous and next handlers; it is copied into the adapter through setCount and, for a
     * reopened story, taken back from the machine after setCount(haveRecord).
     */
    private int count = 0;
    /**
     * Holds the last state read from or returned by mRecordMachine; changeView overwrites it with
     * getState() on every refresh, so the machine's own state is what the views follow.
     */
    private int state = RecordMachine.IDLE;
    /**
     * Sentences parsed from the .gda file by initGDEdata, in file order; its size becomes the
     * machine's total and the upper bound for count, and the adapter reads from this same list.
     */
    private ArrayList<TextReadEntity> arrayList;
    private TagOrTypeRecyclerViewAdapter tagOrTypeRecyclerViewAdapter2;
    private DBManager dbManager;
    private UserOwnStory mUserOwnStory;
    /**
     * The story passed in the intent; its getRecording() path is the .gda file parsed in both
     * branches of onCreate, even when a new creation gets its own row and a new file name.
     */
    private UserOwnStory intentUserOwnStory;
    /**
     * Starts true and is set true again just before deleteStory in the delete dialog; deleteStory
     * removes rows only while this is true and dbManager exists.
     */
    private boolean isNew = true;
    private RecordMachine mRecordMachine;

    /**
     * 是否新的创作
     */
    private boolean isCreate = true;
    /**
     * 本次创作是否已经被存入数据库
     */
    private boolean isSave = false;
    /**
     * Counts the non-empty audio chunks found while parsing the .gda file; when reopening a story
     * it is clamped to 0..size-1 and used as the starting sentence, so 3 such chunks in a
     * 10-sentence story open on index 3, the fourth sentence.
     */
    int haveRecord = 0;
    /**
     * Set true in both branches of onCreate and by re-record all; goback shows its three-choice
     * dialog only while this is true, otherwise it deletes the row by file name and finishes at
     * once. The delete dialog clears it.
     */
    private boolean hadRecord = false;
    /**
     * Set by the delete dialog so that onDestroy runs deleteStory once more after the activity
     * finishes.
     */
    private boolean isDelete = false;
    private ImageView recordImageView;
    private AnimationDrawable animationDrawableRecord;
    private MyHandler myHandler;
    /**
     * Sentence indices that are multiples of 8 already recorded by the autosave posted from the
     * next-sentence click.
     */
    private ArrayList<Integer> aotuSaveArrayList = new ArrayList<>();
    RequestManager requestManager;
    /**
     * 本次开始录制的时间
     */
    private long recordTimeOne = -1;
    /**
     * 总时间
     */
    private long recordTimeTital = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_follow_record);
        // Marks the app as being on this screen with the value 2; onDestroy sets it back to 0.
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar takes the activity colour and the status bar is made
        // immersive in the same colour; older versions hide both the toolbar and the bar.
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

        // If the shared MediaPlayerManager exists and reports STATE_PLAYER, a broadcast carrying
        // FLAG_PAUSE is sent to pause that playback before recording can begin here.
        if (null != MyApplication.getInstance().getMediaPlayerManager()) {
            LogUtil.e("不为空");
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }
        // init binds every view before anything reads them, and myHandler must exist before the
        // RecordMachine is built below, because it is passed to the machine's constructor.
        init();
        myHandler = new MyHandler(StoryFollowRecordActivity.this);

        Intent intent = getIntent();
        isCreate = intent.getBooleanExtra("iscreate", true);
        intentUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");
        LogUtil.e("进入导读页面，并接收到数据");
        // recordName starts as the file name from the intent; a new creation may rename it below,
        // and every folder, .gda path and table lookup afterwards uses the current value.
        recordName = intentUserOwnStory.getFileName();

        // A guest whose is_set_pass flag is "0" and whose name matches the stored logged-in name
        // is sent to RegisterAcitivity instead; the return stops onCreate, so no row is inserted
        // and no file is parsed.
        String isSetPass = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + isSetPass);
        if ("0".equals(isSetPass)) {
            String userUserName = SharedPreferenceUtils.getSPInformation(StoryFollowRecordActivity.this, "uesrIsLogin", "name");
            String userName = SharedPreferenceUtils.getSPInformation(StoryFollowRecordActivity.this, "guestIsLogin", "name");

            if (userUserName.equals(userName)) {
                Intent i = new Intent(StoryFollowRecordActivity.this, RegisterAcitivity.class);
                i.putExtra("UserFragment", "UserFragment");
                startActivityForResult(i, 1);
                finish();
                return;
            }
        }

        // New creation: a fresh row is built from the intent story's name, intro, picture, source
        // ids, tag and type, with the author from MyConstant, server type "MYGR" and both
        // timestamps set to now.
        if (isCreate) {
            hadRecord = true;

            mUserOwnStory = new UserOwnStory();
            if (dbManager == null) {
                dbManager = new DBManager(this, DBHelper.getDBName(this));
            }
            ArrayList<Object> userWriteStoryArrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null);
            mUserOwnStory.setStoryName(intentUserOwnStory.getStoryName());
            /**
             * 检查文件名是否重名
             */
            if (userWriteStoryArrayList != null && userWriteStoryArrayList.size() != 0) {
                // When a row with this file name already exists, the current milliseconds are
                // appended: a name longer than 15 characters keeps only its first 5, so
                // "abcdefghijklmnopq" becomes "abcde" plus the millisecond count, while "story"
                // becomes "story" plus it. Only one check is made, against the original name.
                if (recordName.length() > 15) {
                    recordName = recordName.substring(0, 5) + System.currentTimeMillis();
                } else {
                    recordName = recordName + System.currentTimeMillis();
                }
            }
            mUserOwnStory.setFileName(recordName);
            mUserOwnStory.setCreateTime(System.currentTimeMillis());
            mUserOwnStory.setChangeTime(System.currentTimeMillis());
            mUserOwnStory.setAuthor(MyConstant.getUserName(this));
            mUserOwnStory.setServerType("MYGR");
            mUserOwnStory.setIntro(intentUserOwnStory.getIntro());
            if (null != intentUserOwnStory.getPicture()) {
                mUserOwnStory.setPicture(intentUserOwnStory.getPicture());
            }

            LogUtil.e("StorySourceID:" + intentUserOwnStory.getStorySourceID());
            mUserOwnStory.setPicture(intentUserOwnStory.getPicture());
            mUserOwnStory.setStorySourceID(intentUserOwnStory.getStorySourceID());
            mUserOwnStory.setStorySourceRandomID(intentUserOwnStory.getStorySourceRandomID());
            mUserOwnStory.setTag(intentUserOwnStory.getTag());
            mUserOwnStory.setType(intentUserOwnStory.getType());
            mUserOwnStory.setPicture(intentUserOwnStory.getPicture());

            // The row is read back by file name after insertion so mUserOwnStory carries the id
            // the database assigned; deleteStory and the share callback later look rows up by that
            // id.
            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);

            ArrayList<Object> userWriteStoryArrayListTwo = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null);
            mUserOwnStory = (UserOwnStory) userWriteStoryArrayListTwo.get(0);
        } else {
            // Existing story: the row is reloaded from the table by file name rather than used as
            // passed, and isSave starts true so leaving without saving keeps the row.
            mUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");
            isSave = true;
            hadRecord = true;
            if (dbManager == null) {
                dbManager = new DBManager(this, DBHelper.getDBName(this));
            }
            ArrayList<Object> userWriteStoryArrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null);
            mUserOwnStory = (UserOwnStory) userWriteStoryArrayList.get(0);
            recordName = mUserOwnStory.getFileName();
        }

        if (arrayList == null) {
            arrayList = new ArrayList<TextReadEntity>();
        }
        // initGDEdata reads the intent story's .gda file into arrayList; a null path, a missing
        // file or a read error makes it return false, and the activity shows a toast and finishes
        // before any RecordMachine is created.
        boolean haveDada = initGDEdata(intentUserOwnStory);
        if (!haveDada) {
            CustomToast.showToast(this, R.string.change_paupoint_activity_can_not_find_file);
            finish();
            return;
        }
        if (dbManager == null) {
            dbManager = new DBManager(this, DBHelper.getDBName(this));
        }
        LogUtil.e(recordName);
        /**
         * 录制相关的操作
         *
         */
        mRecordMachine = new RecordMachine(this, recordName, MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/", myHandler, ImRecordStateMode.GDA);
        // Gives the machine the sentence count, which changeView shows as the total.
        mRecordMachine.setTotal(arrayList.size());
        // Reopened stories start at index haveRecord: it is clamped into 0..size-1, given to the
        // machine, and count is read back from the machine so both indices agree. New creations
        // start at 0 even when the .gda file holds audio.
        if (!isCreate) {
            if (haveRecord >= arrayList.size()) {
                haveRecord = arrayList.size() - 1;
            }
            if (haveRecord < 0) {
                haveRecord = 0;
            }
            LogUtil.e("fileByte.length:" + count);
            LogUtil.e("fileByte.length:" + arrayList.size());
            LogUtil.e("fileByte.length:" + arrayList.get(count).getContent());
            mRecordMachine.setCount(haveRecord);
            count = mRecordMachine.getCount();
        }

        // The status line is built before the adapter exists; the adapter then starts on count,
        // and changeViewByState sets the record-button label. Its argument 1 is not read; the
        // label comes from the machine's own state.
        changeView();

        tagOrTypeRecyclerViewAdapter2 = new TagOrTypeRecyclerViewAdapter(this, arrayList, count);
        mRecyclerView.setAdapter(tagOrTypeRecyclerViewAdapter2);
        changeViewByState(1);
    }

    /**
     * Type 0 shows the recording animation and type 1 the playback animation on recordImageView;
     * any other value does nothing. The started drawable is kept in animationDrawableRecord so
     * stopAnimation can stop it.
     */
    private void startAnimation(int type) {
        if (type == 0) {
            recordImageView.setBackgroundResource(R.drawable.ani_record);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        } else if (type == 1) {
            LogUtil.e("播放动画开始");
            recordImageView.setBackgroundResource(R.drawable.ani_play);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        }
    }

    /**
     * Stops whichever animation was last started; does nothing before the first start.
     */
    private void stopAnimation() {
        if (null != animationDrawableRecord) {
            animationDrawableRecord.stop();
        }
    }

    /**
     * Returns false when the recording path is null, the file is missing or parsing throws
     * IOException, and true otherwise, including when parsing yields no chunks. Offsets 2 and 3 of
     * each six-chunk group are not read. Sentences are appended to arrayList, and audio is written
     * under the current recordName, which onCreate may already have renamed.
     */
    private boolean initGDEdata(UserOwnStory myUserOwnStory) {
        boolean isTrue = true;
        String gdeNmae = myUserOwnStory.getRecording();
        if (gdeNmae == null) {
            isTrue = false;
        } else {
            LogUtil.e(gdeNmae);
            File file = new File(gdeNmae);
            if (file.exists()) {
                ParseGDAFile parseGDAFile = new ParseGDAFile();
                ArrayList<byte[]> fileByte = null;
                //解析数据
                ArrayList<Integer> timeArray = new ArrayList<>();
                ArrayList<Integer> noArray = new ArrayList<>();
                ArrayList<String> contentArray = new ArrayList<>();
                // An IOException here returns false, as a null recording path or a missing file
                // does.
                try {
                    parseGDAFile.startHeadParse(file);
                    fileByte = parseGDAFile.startDataParse();
                } catch (IOException e) {
                    e.printStackTrace();
                    isTrue = false;
                }
                if (null != fileByte) {
                    // 每句占 6 个数据块：0 序号，1 时间，4 内容，5 录音
                    for (int i = 0; i < fileByte.size(); i += 6) {
                        // Each number chunk is read as a big-endian unsigned value, one byte at a
                        // time: bytes {0x01, 0x2C} give (1 << 8) | 44 = 300.
                        byte[] no = fileByte.get(i);
                        int no1 = 0;
                        for (int j = 0; j < no.length; j++) {
                            no1 = (no1 << 8) | (no[j] & 0xff);
                        }
                        LogUtil.e("no---------" + no1);
                        noArray.add(no1);
                    }
                    for (int i = 1; i < fileByte.size(); i += 6) {
                        // Time chunks use the same big-endian decoding; the value is later split
                        // into minute and second strings by setListText.
                        byte[] time = fileByte.get(i);
                        int time1 = 0;
                        for (int j = 0; j < time.length; j++) {
                            time1 = (time1 << 8) | (time[j] & 0xff);
                        }
                        LogUtil.e("时间---------" + time1);
                        timeArray.add(time1);
                    }
                    for (int i = 4; i < fileByte.size(); i += 6) {
                        byte[] content = fileByte.get(i);
                        // The content bytes are decoded with the platform's default charset.
                        String time1 = new String(content);
                        LogUtil.e("内容---------" + time1);
                        contentArray.add(time1);
                    }
                    // Only complete groups become sentences: with 13 chunks, 13 / 6 = 2 entries
                    // are built, although the number loop above collected three values from
                    // offsets 0, 6 and 12.
                    for (int i = 0; i < fileByte.size() / 6; i++) {
                        TextReadEntity textReadEntity = new TextReadEntity();
                        textReadEntity.setNo(noArray.get(i));
                        textReadEntity.setTime(timeArray.get(i));
                        int aLong = timeArray.get(i);
                        String[] milliteTime = setListText(aLong);
                        textReadEntity.setMinute(milliteTime[0]);
                        textReadEntity.setSecend(milliteTime[1]);

                        textReadEntity.setContent(contentArray.get(i));

                        arrayList.add(textReadEntity);
                    }
                    // j advances for every group, empty or not, so audio chunk k is written as
                    // k.mp4 and file names stay aligned with sentence indices, while haveRecord
                    // counts only non-empty chunks. Example: chunks empty, full, full give 1.mp4
                    // and 2.mp4 and haveRecord 2.
                    int j = 0;
                    for (int i = 5; i < fileByte.size(); i += 6) {
                        byte[] bytes = fileByte.get(i);
                        if (bytes.length != 0) {
                            if (bytes.length != 0) {
                                haveRecord++;
                            }
                            writeFileLocal(j, bytes);
                        }
                        j++;
                    }
                }
            } else {
                LogUtil.e("无法找到文件");
                isTrue = false;
            }
        }
        return isTrue;
    }

    /**
     * Writes one sentence's audio to <recordName>Record/<j>.mp4, creating the folder first and
     * replacing any file of that name; the finally block closes the stream even when write throws,
     * and any IOException is only printed.
     */
    private void writeFileLocal(int j, byte[] bytes) {
        try {
            String recordDirPath = MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + recordName + "Record/";
            File recordDir = new File(recordDirPath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            FileOutputStream fous = new FileOutputStream(recordDirPath + j + ".mp4");
            try {
                fous.write(bytes);
                fous.flush();
            } finally {
                fous.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a time number into two zero-padded strings, [0] as minutes and [1] as seconds, by
     * position in its decimal text. Example: 12345 gives "12345"; the third digit from the end,
     * "3", becomes "03" and everything before it, "12", stays, so the result is {"12", "03"}. -1
     * gives {"00", "00"}.
     */
    private String[] setListText(int aLong) {
        String[] time2 = new String[2];
        int secong = 0;
        int first = 0;
        String third;
        String fourth;

        if (aLong == -1) {
            third = secong + "";
            fourth = first + "";
        } else {
            String timeStr = aLong + "";
            // 取倒数第三位作为秒，其前面的部分作为分
            if (timeStr.length() > 2) {
                // For exactly three digits the minute part is empty and padded to "00": 123 gives
                // {"00", "01"}. Two digits or fewer take the else branch, so 99 gives {"00",
                // "00"}.
                third = timeStr.substring(timeStr.length() - 3, timeStr.length() - 2);
                fourth = timeStr.substring(0, timeStr.length() - 3);
            } else {
                third = "0";
                fourth = "00";
            }
        }

        /**
         * 一下一段代码处理一位的问题
         */
        if (third.length() == 1) {
            third = "0" + third;
        } else if (third.length() == 0) {
            third = "00" + third;
        }

        if (fourth.length() == 1) {
            fourth = "0" + fourth;
        } else if (fourth.length() == 0) {
            fourth = fourth + "00";
        }

        time2[0] = fourth;
        time2[1] = third;
        return time2;
    }

    /**
     * 初始化控价对象
     */
    private void init() {
        // Binds every view and registers this activity as their click listener; onCreate calls it
        // first because changeView, changeViewByState and the adapter all use these fields.
        recordImageView = (ImageView) findViewById(R.id.image_animation);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Lets the layout manager size the RecyclerView by its content, which here is a single
        // row.
        linearLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        nextSentenceBtn = (Button) findViewById(R.id.btn_single_record_next);
        nextSentenceBtn.setOnClickListener(this);
        afterSentenceBtn = (Button) findViewById(R.id.btn_single_record_after);
        afterSentenceBtn.setOnClickListener(this);

        listenBtn = (Button) findViewById(R.id.btn_single_record_listen);
        listenBtn.setOnClickListener(this);
        stopBtn = (Button) findViewById(R.id.btn_popup_repead_recording_sure_2);
        stopBtn.setOnClickListener(this);
        recordSrBtn = (Button) findViewById(R.id.btn_single_record_story_record);
        rerecordSrBtn = (Button) findViewById(R.id.btn_single_record_story_re_record);
        okRecordSrBtn = (Button) findViewById(R.id.btn_single_record_story_ok_record);
        saveBtn = (Button) findViewById(R.id.btn_single_record_save);
        deleteBtn = (Button) findViewById(R.id.btn_single_record_delete);
        goBackBtn = (Button) findViewById(R.id.btn_single_record_goback);
        publisBtn = (Button) findViewById(R.id.btn_single_record_publish);
        publisBtn.setOnClickListener(this);
        goBackBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        recordSrBtn.setOnClickListener(this);
        rerecordSrBtn.setOnClickListener(this);
        okRecordSrBtn.setOnClickListener(this);
        listenAllBtn = (Button) findViewById(R.id.no_use_view_2);
        listenAllBtn.setOnClickListener(this);
        recordBtnText = (TextView) findViewById(R.id.tv_siglne_record_text);

        textView = (TextView) findViewById(R.id.tv_single_record_story_text);

        informationTV = (TextView) findViewById(R.id.tv_single_record_story_text_right);

        sharedBtn = (Button) findViewById(R.id.btn_single_record_share);
        sharedBtn.setOnClickListener(this);
    }

    /**
     * The id checks are separate if statements, not an else-if chain; each button id matches one
     * block, and a block that returns early (no network, no recordings) ends the whole method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Sharing requires network and at least one non-empty file in the Record folder. After
        // confirmation it saves, then publishes with a callback; on success the row is read back
        // by id and turned into a StoryInformation for ShareActivity, and on error a retry toast
        // is shown.
        if (id == R.id.btn_single_record_share) {
            if (!NetRequestTool.isNetworkAvailable(this)) {
                CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                return;
            }
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                return;
            }

            final MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text);
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveStory();
                    publishStory(new PublishStoryGDA.PublishBack() {
                        @Override
                        public void okBack(int code) {

                            // The row is looked up by id in the table instead of reusing
                            // mUserOwnStory, and a missing row only shows the retry toast.
                            ArrayList<Object> userWriteStoryArrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{"" + mUserOwnStory.getId()}, null, null, null);
                            if (userWriteStoryArrayList == null || userWriteStoryArrayList.size() == 0) {
                                CustomToast.showToast(StoryFollowRecordActivity.this, getString(R.string.please_try_again));
                            } else {
                                mUserOwnStory = (UserOwnStory) userWriteStoryArrayList.get(0);
                                StoryInformation storyInformation = new StoryInformation();
                                storyInformation.setStoryName(mUserOwnStory.getStoryName());
                                storyInformation.setStoryNid(mUserOwnStory.getNid());
                                storyInformation.setStoryRandomID(mUserOwnStory.getRandomID());
                                // Turns "id|name:" pairs into space-separated names:
                                // "1|Animals:2|Sleep:" yields "Animals " then "Sleep ", giving
                                // "Animals Sleep ". A segment with no "|" is kept whole because
                                // indexOf returns -1 and the start becomes 0, and any text after
                                // the last ":" is dropped.
                                String tag = mUserOwnStory.getTag();
                                if (tag != null && !tag.equals("")) {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    while (tag.indexOf(":") != -1) {
                                        LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                        stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                        stringBuffer.append(" ");
                                        tag = tag.substring(tag.indexOf(":") + 1, tag.length());
                                    }
                                    LogUtil.e(stringBuffer.toString());
                                    storyInformation.setStoryTage(stringBuffer.toString());
                                }
                                // The type string is split the same way as the tag string above
                                // and stored with setStoryType.
                                String type = mUserOwnStory.getType();
                                if (type != null && !type.equals("")) {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    while (type.indexOf(":") != -1) {
                                        LogUtil.e(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
                                        stringBuffer.append(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
                                        stringBuffer.append(" ");
                                        type = type.substring(type.indexOf(":") + 1, type.length());
                                    }
                                    LogUtil.e(stringBuffer.toString());
                                    storyInformation.setStoryType(stringBuffer.toString());
                                }
                                storyInformation.setStoryPictureUrl(mUserOwnStory.getPicture());

                                Intent intent = new Intent(StoryFollowRecordActivity.this, ShareActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("myStory", storyInformation);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void error(int errorCode) {
                            CustomToast.showToast(StoryFollowRecordActivity.this, getString(R.string.please_try_again));
                        }
                    });
                }
            }).create().show();
        }

        // Plays the current sentence's recording through the machine and refreshes label and
        // status from the returned state.
        if (v.getId() == R.id.btn_single_record_listen) {
            listenRecord();
        }

        // Stops recording the current sentence, passing the activity's count to the machine.
        if (v.getId() == R.id.btn_popup_repead_recording_sure_2) {
            finishRecord();
        }

        // count is decremented and the adapter redrawn before the machine moves; the status views
        // refresh only if afterSentence returns true. At index 0 only a toast is shown.
        if (v.getId() == R.id.btn_single_record_after) {
            /**
             * 上一句
             */
            if (count > 0) {
                tagOrTypeRecyclerViewAdapter2.setCount(--count);
                afterSentence();
            } else {
                CustomToast.showToast(this, R.string.deails_acitivity_this_is_last_one);
            }

        }

        // With 10 sentences the last reachable index is 9; a further tap only shows the finished
        // toast.
        if (v.getId() == R.id.btn_single_record_next) {
            /**
             * 下一句
             */
            if (count < arrayList.size() - 1) {
                // The pre-increment runs before setCount, so the adapter shows the new sentence at
                // once; the machine moves in nextSentence below.
                tagOrTypeRecyclerViewAdapter2.setCount(++count);
                // Autosave runs on the main thread after this click when moving onto a multiple of
                // 8 (8, 16, ...), and only if Record/ holds at least one non-empty file. The list
                // keeps the first such index, so returning to that index does not save again.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable runs after this click handler returns, so
                        // nextSentence has already moved the machine, and count is read at that
                        // moment.
                        if (count != 0 && count % 8 == 0) {
                            boolean aotuSave = true;
                            if (aotuSaveArrayList.size() == 0) {
                                aotuSaveArrayList.add(count);
                            } else {
                                for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                                    if (count == aotuSaveArrayList.get(i)) {
                                        aotuSave = false;
                                    }
                                }
                            }
                            if (aotuSave) {
                                int j = 0;
                                File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                                j = getJ(j, dir);
                                if (j > 0) {
                                    saveStory();
                                }
                            }
                        }
                    }
                });

                nextSentence();
            } else {
                CustomToast.showToast(this, R.string.repeat_record_activity_all_record_is_finish);
            }


        }

        // Starts or pauses recording of the current sentence, asking first when that sentence
        // already has a file.
        if (R.id.btn_single_record_story_record == id) {
            centerBtn();
        }

        // Sets hadRecord so leaving will offer to save, then asks before re-recording everything.
        if (R.id.btn_single_record_story_re_record == id) {
            hadRecord = true;
            allRerecord();
        }

        // Passes the sentence list to the machine's completed and shows a toast; the table is not
        // updated here.
        if (R.id.btn_single_record_story_ok_record == id) {
            completed();
        }

        // Behaves like the hardware back key.
        if (R.id.btn_single_record_goback == id) {
            goback();
        }

        // Saving also requires at least one non-empty recording, counted by getJ.
        if (R.id.btn_single_record_save == id) {
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                return;
            }

            boolean isok = saveStory();
            if (isok) {
                CustomToast.showToast(this, R.string.baby_information_acitivity_save);
            } else {
                CustomToast.showToast(this, R.string.record_acitivty_motify_story_name);
            }
        }

        if (R.id.btn_single_record_delete == id) {
            final MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_delete_text);
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming deletes the rows now, sets isDelete so onDestroy deletes
                            // again, clears isSave and hadRecord, and finishes. Here the confirm
                            // button is passed first and cancel second, the reverse of the share
                            // and publish dialogs.
                            isNew = true;
                            deleteStory();
                            isSave = false;
                            isDelete = true;
                            hadRecord = false;
                            finish();
                        }
                    },
                    getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        // Publishing has the same network and recording checks as sharing; after confirmation it
        // saves and publishes with null as the callback.
        if (R.id.btn_single_record_publish == id) {
            if (!NetRequestTool.isNetworkAvailable(this)) {
                CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                return;
            }
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                return;
            }

            final MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text);
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveStory();
                    publishStory(null);
                }
            }).create().show();
        }

        // Plays every sentence through the machine.
        if (R.id.no_use_view_2 == id) {
            listenRecordAll();
        }
    }

    /**
     * The machine's listenAll returns the new state, which sets the record-button label before
     * changeView rebuilds the status line.
     */
    private void listenRecordAll() {
        LogUtil.e("试听全部");
        state = mRecordMachine.listenAll();
        changeViewByState(state);
        changeView();
    }

    /**
     * 试听本句
     */
    private void listenRecord() {
        // Same flow as listenRecordAll but for the current sentence only.
        LogUtil.e("试听");
        state = mRecordMachine.listen();
        changeViewByState(state);
        changeView();
    }

    /**
     * 停止本句
     */
    private void finishRecord() {
        // Stops recording sentence count and refreshes both views from the returned state.
        LogUtil.e("停止本句");
        state = mRecordMachine.stopThisSentenceRecord(count);
        changeViewByState(state);
        changeView();
    }

    /**
     * The views refresh only when the machine accepts the move back.
     */
    private void afterSentence() {
        LogUtil.e("上一句");
        if (mRecordMachine.afterSentence(true)) {
            changeView();
            changeViewByState(RecordMachine.IDLE);
        }
    }

    /**
     * nextSentence's result is not checked; the views always refresh, and the label follows the
     * machine's state because changeViewByState ignores its argument.
     */
    private void nextSentence() {
        LogUtil.e("下一句");
        mRecordMachine.nextSentence(true);
        changeView();
        changeViewByState(RecordMachine.IDLE);
    }

    /**
     * Works on the machine's current index, not the activity's count. If <index>.mp4 exists the
     * user must confirm; confirming deletes that file and clears temp/<index>/, and recording
     * starts only when the .mp4 deletion succeeded, otherwise an error toast appears.
     */
    private void centerBtn() {
        int sentenceCount = mRecordMachine.getCount();
        LogUtil.e(recordName);
        final String sentencePath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + sentenceCount + ".mp4";
        final String sentenceTempPath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/" + sentenceCount + "/";

        final File sentenceFile = new File(sentencePath);
        LogUtil.e(sentencePath);
        /**
         * 检查是否录制,若有，则提示用户
         */
        if (sentenceFile.exists()) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_this_sentence_is_recored));
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removing the final file first means changeView and changeViewByState, which
                    // test for a non-empty file, no longer report this sentence as recorded.
                    boolean b = sentenceFile.delete();
                    FileUtil.deleteFolderFile(sentenceTempPath, false);
                    if (b) {
                        btnStartRecord();
                    } else {
                        CustomToast.showToast(StoryFollowRecordActivity.this, getString(R.string.repeat_record_activity_delete_error));
                    }
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            btnStartRecord();
        }
    }

    /**
     * The machine's centerBtn toggles recording and returns the new state. Entering RECORDING
     * stamps recordTimeOne; any other result adds the elapsed stretch to recordTimeTital. onStop
     * also calls this to leave a running recording.
     */
    private void btnStartRecord() {
        state = mRecordMachine.centerBtn();

        changeViewByState(state);

        if (state == RecordMachine.RECORDING) {
            CustomToast.showToast(this, R.string.record_start);
            recordTimeOne = System.currentTimeMillis();
        } else {
            recordTimeTital = recordTimeTital + (System.currentTimeMillis() - recordTimeOne);
            CustomToast.showToast(this, R.string.record_pause);
        }
        changeView();
    }

    /**
     * The returned state is stored, but the views are not refreshed here.
     */
    private void completed() {
        state = (mRecordMachine.completed(arrayList));
        CustomToast.showToast(this, R.string.complaint_all);
    }

    /**
     * Only the first back-key event is handled, so a held key does not open several dialogs;
     * returning true stops the default finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出
     */
    private void goback() {
        // Cancel stays here; "save and finish" saves then finishes; "finish without saving" keeps
        // the row when isSave is set and otherwise deletes it by file name, so a new creation that
        // was never saved leaves no row behind.
        if (hadRecord) {
            final MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text);
            myAlertDialog.set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveStory();
                    finish();
                }
            }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (isSave) {
                        finish();
                    } else {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                        finish();
                    }
                }
            }).create().show();
        } else {
            // Without hadRecord the row is deleted by file name without asking.
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
            finish();
        }
    }

    /**
     * Rebuilds the state line and the summary "total N, recorded j, current k+1" with a status
     * word; the status checks run in order and the last match wins. Example: 10 sentences, 0.mp4
     * and 1.mp4 non-empty, index 2 with no file and an idle machine give total 10, recorded 2,
     * current 3, not recorded.
     */
    private void changeView() {
        String txt = "";

        state = mRecordMachine.getState();
        switch (state) {
            case RecordMachine.IDLE:
                txt = getResources().getString(R.string.single_record_activity_btn_state_idle);
                break;
            case RecordMachine.RECORDING:
                txt = getResources().getString(R.string.single_record_activity_btn_state_recording);
                break;
            case RecordMachine.PAUSE:
                txt = getResources().getString(R.string.single_record_activity_btn_state_pause);
                break;
            case RecordMachine.FINISH:
                txt = getResources().getString(R.string.single_record_activity_btn_state_finish);
                break;
            case RecordMachine.LISTEN:
                txt = getResources().getString(R.string.single_record_activity_btn_state_listen);
                break;
            case RecordMachine.LISTEN_ALL:
                txt = getResources().getString(R.string.single_record_activity_btn_state_listen_all);
                break;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ss");
        simpleDateFormat.format(new Date(recordTimeTital));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("mm");
        simpleDateFormat2.format(new Date(recordTimeTital));


        // path is this sentence's final file, while j counts every non-empty file in the Record
        // folder.
        String path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + mRecordMachine.getCount() + ".mp4";
        String havRe = "未录制";
        int j = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        j = getJ(j, dir);
        // "Recording" is shown when the sentence's temp/<index>/ folder exists and the Record
        // folder lists at least one file, or whenever the machine is not IDLE; a non-empty final
        // file then overrides both with "recorded".
        File file = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/" + mRecordMachine.getCount() + "/");
        if (file.exists() && file.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                havRe = "录制中";
            }
        }
        if (state != RecordMachine.IDLE) {
            havRe = "录制中";
        }
        if (new File(path).exists() && new File(path).length() != 0) {
            havRe = "已录制";
        }
        LogUtil.e("mRecordMachine.getCount():" + mRecordMachine.getCount());
        LogUtil.e("new File(path).exists():" + new File(path).exists());
        LogUtil.e("path:" + path);
        // Positions are shown one-based: machine index 0 appears as sentence 1.
        textView.setText("总共" + mRecordMachine.getTotal() + "句,已录制" + j + "句;当前第" + (mRecordMachine.getCount() + 1) + "句," + havRe);
        informationTV.setText(txt);
    }

    /**
     * Adds one to j for each non-empty entry directly inside dir and returns the sum; a missing
     * folder or a failed listing returns j unchanged. Every caller passes 0, so the result is the
     * count of non-empty files.
     */
    private int getJ(int j, File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length() != 0) {
                        j++;
                    }
                }
                LogUtil.e("files.length:" + files.length);
            }
        }
        return j;
    }

    /**
     * 全部重录
     */
    private void allRerecord() {
        // Confirming calls the machine's allRerecord, resets its total to the sentence count,
        // zeroes the timer and refreshes the status line; cancelling changes nothing.
        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), R.string.rerecord_all);
        myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordMachine.allRerecord();
                mRecordMachine.setTotal(arrayList.size());
                recordTimeTital = 0;
                changeView();
            }
        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Steps run in this order: the old .gda file is removed, isSave is set so a later "finish
     * without saving" keeps the row, completed runs, and the table update comes last so the row
     * stores the .gda path. It returns true in every case.
     */
    private boolean saveStory() {
        LogUtil.e(recordName);
        deleteGDE();
        LogUtil.e(recordName);
        isSave = true;
        completed();

        LogUtil.e(recordName);
        save2DB();
        LogUtil.e(recordName);
        return true;
    }

    /**
     * Deletes SDSTORAGE/<user>/my/<recordName>.gda if present; the result of delete is not
     * checked.
     */
    private void deleteGDE() {
        File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + recordName + ".gda");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Points the row at the .gda path, stamps the change time, and writes it with the recording
     * path, intro, tag and type to the row whose file name is recordName. The change time goes
     * into the my_story_create_time column.
     */
    private void save2DB() {
        mUserOwnStory.setRecording(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + recordName + ".gda");
        mUserOwnStory.setChangeTime(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_story_create_time", mUserOwnStory.getChangeTime());
        contentValues.put("my_story_recording", mUserOwnStory.getRecording());
        contentValues.put("my_story_intro", mUserOwnStory.getIntro());
        contentValues.put("my_story_tag", mUserOwnStory.getTag());
        contentValues.put("my_story_type", mUserOwnStory.getType());

        dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{"" + recordName});
    }

    private void deleteStory() {
        if (isNew && dbManager != null) {
            // Removes the story-table entry whose url is "local:" plus this row's id, broadcasts
            // UPDATE_LIST for the download list, then removes the user-write row by id. onDestroy
            // calls this again when isDelete is set.
            dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()});
            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "id = ?", new String[]{"" + mUserOwnStory.getId()});
        }
    }

    /**
     * Checks the network again at confirmation time, then hands the file name, the row and the
     * callback, possibly null, to PublishStoryGDA.
     */
    private void publishStory(PublishStoryGDA.PublishBack publishBack) {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            PublishStoryGDA publishStoryGDA = new PublishStoryGDA();
            publishStoryGDA.publicGDA(this, dbManager, mUserOwnStory.getFileName(), mUserOwnStory, publishBack);
        }
    }

    /**
     * Fetches the source story's node data with request code 5, parses it into StoryInformation,
     * and collects the tid values of field_storytype and field_storytag; each read has its own
     * try, so a missing field leaves only that list empty. keys is filled from field_storytag, the
     * same source as tags. Failure callbacks take no action.
     */
    private void publicGDA() {
        requestManager = RequestManager.getInstance(this);
        requestManager.requestAsyn("ss/node_data/" + mUserOwnStory.getStorySourceID(), 5, new HashMap<String, String>(), new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        ParseJson parseJson = new ParseJson(StoryFollowRecordActivity.this);

                        final StoryInformation storyInformation = parseJson.analyticalData(result);
                        if (storyInformation == null) {
                            CustomToast.showToast(StoryFollowRecordActivity.this, getString(R.string.parse_error));
                        } else {
                            ArrayList<String> types = new ArrayList<>();
                            ArrayList<String> tags = new ArrayList<>();

                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject field_storytypeJson = jsonObject.getJSONObject("field_storytype");
                                JSONArray storytpyArr = field_storytypeJson.getJSONArray("und");

                                for (int i = 0; i < storytpyArr.length(); i++) {
                                    JSONObject storytpyJsonObject = storytpyArr.getJSONObject(i);

                                    String typeKey = storytpyJsonObject.getString("tid");

                                    types.add(typeKey);
                                }

                            } catch (JSONException e) {
                                LogUtil.e("错误2");
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject field_storytagJson = jsonObject.getJSONObject("field_storytag");
                                JSONArray storytagArr = field_storytagJson.getJSONArray("und");

                                for (int i = 0; i < storytagArr.length(); i++) {
                                    JSONObject storytagJsonObject = storytagArr.getJSONObject(i);

                                    String tagKey = storytagJsonObject.getString("tid");

                                    tags.add(tagKey);
                                }
                            } catch (JSONException e) {
                                LogUtil.e("错误3");
                                e.printStackTrace();
                            }

                            ArrayList<String> keys = new ArrayList<>();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject field_storytagJson = jsonObject.getJSONObject("field_storytag");
                                JSONArray storytagArr = field_storytagJson.getJSONArray("und");

                                for (int i = 0; i < storytagArr.length(); i++) {
                                    JSONObject storytagJsonObject = storytagArr.getJSONObject(i);

                                    String key = storytagJsonObject.getString("tid");

                                    keys.add(key);

                                }
                            } catch (JSONException e) {
                                LogUtil.e("错误3");
                                e.printStackTrace();
                            }

                            // get(0) needs a row with this file name; whether that row has a url
                            // decides between updating the node and creating one.
                            final UserOwnStory userOwnStory = (UserOwnStory) ((ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null)).get(0);
                            // 已有地址则更新该节点，否则新建节点
                            if (userOwnStory.getUrl() != null && !userOwnStory.getUrl().equals("")) {

                                HashMap<String, String> bodyParams = new HashMap<>();
                                bodyParams.put("type", "story");
                                bodyParams.put("title", storyInformation.getStoryName());
                                bodyParams.put("field_storyintro[und][0][value]", storyInformation.getStoryIntrodution());

                                // The source reference is recordName followed by the source node
                                // id in parentheses, for example "mystory(42)".
                                bodyParams.put("field_sourcestory_r[und][0][target_id]", recordName + "(" + storyInformation.getStoryNid() + ")");
                                bodyParams.put("field_sourcestory_rid[und][0][value]", storyInformation.getStoryRandomID());
                                if (null != storyInformation.getStoryProductID()) {
                                    bodyParams.put("field_storyproduct[und][0][product_id]", storyInformation.getStoryProductID());
                                }

                                // Each id becomes its own key, so ids "12" and "34" give
                                // field_storytype[und][12] = "12" and field_storytype[und][34] =
                                // "34"; a repeated id collapses into one entry. Keywords reuse the
                                // tag ids with a [value] suffix.
                                for (int i = 0; i < types.size(); i++) {
                                    bodyParams.put("field_storytype[und][" + types.get(i) + "]", "" + types.get(i));
                                }

                                for (int i = 0; i < tags.size(); i++) {
                                    bodyParams.put("field_storytag[und][" + tags.get(i) + "]", "" + tags.get(i));
                                }

                                for (int i = 0; i < keys.size(); i++) {
                                    bodyParams.put("field_keywords[und][" + keys.get(i) + "][value]", "" + keys.get(i));
                                }
                                LogUtil.e("post ->node");
                                // An existing node is sent to the stored url with request code 4;
                                // both branches pass the reply and the parsed StoryInformation to
                                // post2Server.
                                requestManager.requestAsyn(userOwnStory.getUrl(), 4, bodyParams, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        post2Server(result,storyInformation);

                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                            } else {
                                HashMap<String, String> bodyParams = new HashMap<>();
                                bodyParams.put("type", "story");
                                bodyParams.put("title", storyInformation.getStoryName());
                                bodyParams.put("field_storyintro[und][0][value]", storyInformation.getStoryIntrodution());

                                bodyParams.put("field_sourcestory_r[und][0][target_id]", recordName + "(" + storyInformation.getStoryNid() + ")");
                                bodyParams.put("field_sourcestory_rid[und][0][value]", storyInformation.getStoryRandomID());
                                if (null != storyInformation.getStoryProductID()) {
                                    bodyParams.put("field_storyproduct[und][0][product_id]", storyInformation.getStoryProductID());
                                }
                                for (int i = 0; i < types.size(); i++) {
                                    bodyParams.put("field_storytype[und][" + types.get(i) + "]", "" + types.get(i));
                                }
                                for (int i = 0; i < tags.size(); i++) {
                                    bodyParams.put("field_storytag[und][" + tags.get(i) + "]", "" + tags.get(i));
                                }

                                for (int i = 0; i < keys.size(); i++) {
                                    bodyParams.put("field_keywords[und][" + keys.get(i) + "][value]", "" + keys.get(i));
                                }

                                LogUtil.e("post ->node");

                                // Without a stored url the request goes to ss/node_data/ with
                                // request code 3.
                                requestManager.requestAsyn("ss/node_data/", 3, bodyParams, AccessControl.ACCESSTYPE_UPLOAD, new RequestManager.ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        post2Server(result,storyInformation);
                                    }

                                    @Override
                                    public void onReqFailed(String errorMsg) {
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                }
        );
    }

    /**
     * Reads nid and, when present, the first value under field_content_rid.und; a JSON error keeps
     * whatever was read before it. Only a non-empty nid goes further: the row gets the publish
     * time, node url, nid and content id, then the .gda file and the picture are uploaded to the
     * node.
     */
    private void post2Server(String result,StoryInformation storyInformation) {
        LogUtil.e(result);

        String nid = "";
        String contentId = "";
        try {
            JSONObject resultJson = new JSONObject(result);
            JSONObject contentArr = resultJson.optJSONObject("field_content_rid");
            if (null != contentArr && !contentArr.equals("[]")) {
                JSONObject jsonObject1 = contentArr.getJSONArray("und").getJSONObject(0);
                contentId = jsonObject1.getString("value");
            }
            nid = resultJson.getString("nid");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        /**
         * 将服务器返回的nid,contentId写入数据库，并上传文件
         */
        LogUtil.e(nid);
        if (!nid.equals("")) {
            // A fresh DBManager is opened here instead of using the field.
            DBManager dbManager = new DBManager(StoryFollowRecordActivity.this, DBHelper.getDBName(this));
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_story_publish_time", System.currentTimeMillis());
            contentValues.put("my_story_url", MyConstant.COMPANY_SERVER + "ss/node_data/" + nid);
            contentValues.put("my_story_nid", nid);
            contentValues.put("my_story_content_id", contentId);
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{recordName});

            HashMap<String, String> textParams = new HashMap<>();
            // The .gda path here is built from the story name in the server reply.
            String filePath = MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyInformation.getStoryName() + ".gda";
            LogUtil.e(filePath);
            requestManager.requestFileAsyn(
                    "ss/node/" + nid + "/attach_file",
                    filePath,
                    new File(filePath).getName(),
                    12,
                    "application/octet-stream",
                    textParams,
                    new RequestManager.ReqCallBack<String>() {

                        @Override
                        public void onReqSuccess(String result) {
                            LogUtil.e(result);
                        }

                        //上传失败
                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.e(errorMsg);
                        }
                    });

            // The picture upload uses the row's picture path and the same nid.
            up2Pci(nid, mUserOwnStory.getPicture());
        }
    }

    /**
     * Skips the upload when either nid or the picture path is empty; otherwise posts the file as
     * image/jpeg to the node's attach_file endpoint with request code 6 and only logs the reply or
     * error.
     */
    private void up2Pci(String nid, String picture) {
        if (nid.equals("") || picture.equals("")) {
            return;
        }

        RequestManager requestManager = RequestManager.getInstance(this);
        HashMap<String, String> textParams = new HashMap<String, String>();

        requestManager.requestFileAsyn(
                "ss/node/" + nid + "/attach_file",
                picture,
                new File(picture).getName(),
                6,
                "image/jpeg",
                textParams,
                new RequestManager.ReqCallBack<String>() {

                    @Override
                    public void onReqSuccess(String result) {
                        LogUtil.e(result);
                    }

                    //上传失败
                    @Override
                    public void onReqFailed(String errorMsg) {
                        LogUtil.e(errorMsg);
                    }
                }

        );

    }

    /**
     * The state argument is not read; the label follows mRecordMachine.getState(), and nothing
     * happens before the machine exists. In IDLE it offers re-recording when this sentence's .mp4
     * is non-empty and starting otherwise; RECORDING offers pause, PAUSE shows btn_re_record, and
     * FINISH, LISTEN and LISTEN_ALL show btn_restart_record.
     */
    void changeViewByState(int state) {
        if (mRecordMachine != null) {
            switch (mRecordMachine.getState()) {
                case RecordMachine.IDLE: {
                    getString(R.string.btn_start_record);
                    String path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + mRecordMachine.getCount() + ".mp4";
                    String tempString;
                    if (new File(path).exists() && new File(path).length() != 0) {
                        tempString = getString(R.string.btn_restart_record);
                    } else {
                        tempString = getString(R.string.btn_start_record);
                    }
                    recordBtnText.setText(tempString);
                    break;
                }
                case RecordMachine.RECORDING:
                    recordBtnText.setText(R.string.btn_pause_record);
                    break;
                case RecordMachine.PAUSE:
                    recordBtnText.setText(R.string.btn_re_record);
                    break;
                case RecordMachine.FINISH:
                    recordBtnText.setText(R.string.btn_restart_record);
                    break;
                case RecordMachine.LISTEN:
                    recordBtnText.setText(R.string.btn_restart_record);
                    break;
                case RecordMachine.LISTEN_ALL:
                    recordBtnText.setText(R.string.btn_restart_record);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows one row holding the text of sentence count; it holds the activity's list itself and
     * keeps its own count, which the activity updates through setCount.
     */
    private class TagOrTypeRecyclerViewAdapter extends android.support.v7.widget.RecyclerView.Adapter<TagOrTypeRecyclerViewAdapter.MyViewHolder> {

        private Context mContext;
        private ArrayList<TextReadEntity> mDatas;
        private boolean isClickable = true;
        /**
         * Must stay within 0..mDatas.size() - 1, since onBindViewHolder reads mDatas.get(count)
         * directly.
         */
        private int count = 0;

        public TagOrTypeRecyclerViewAdapter(Context context, ArrayList<TextReadEntity> licenseArray, int count) {
            this.mContext = context;
            mDatas = licenseArray;
            this.count = count;
        }

        /**
         * notifyDataSetChanged rebinds the single row with the new sentence.
         */
        public void setCount(int count) {
            this.count = count;
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerview_story_follow_record, parent, false);
            return new MyViewHolder(view);

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            LogUtil.e("count:" + count);
            LogUtil.e("mDatas.size():" + mDatas.size());
            LogUtil.e("position:" + position);
            // position is always 0 because getItemCount returns 1, so the text comes from count
            // instead.
            holder.textView.setText(mDatas.get(count).getContent());
        }

        @Override
        public int getItemCount() {
            // Always one row; moving through sentences changes count rather than scrolling.
            return 1;
        }

        //自定义ViewHolder
        class MyViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

            TextView textView;

            public MyViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.str);
            }
        }
    }

    /**
     * 消息处理
     */
    private static class MyHandler extends Handler {
        /**
         * Held weakly so a message arriving after the activity is gone finds null and is dropped
         * instead of keeping the activity in memory. what 9 and 3 show "at most 10" and "at most
         * 4" selection toasts; what 0 sets the machine to IDLE, refreshes the status and stops the
         * animation; the ImRecordStateMode codes start or stop the record and play animations.
         * Each check is a separate if.
         */
        WeakReference<StoryFollowRecordActivity> mWeekReference;

        public MyHandler(StoryFollowRecordActivity mStoryFollowRecordActivity) {
            mWeekReference = new WeakReference<StoryFollowRecordActivity>(mStoryFollowRecordActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StoryFollowRecordActivity mStoryFollowRecordActivity = mWeekReference.get();
            if (null != mStoryFollowRecordActivity) {
                if (9 == msg.what) {
                    int limit = 10;
                    CustomToast.showToast(mStoryFollowRecordActivity.getBaseContext(), "最多只能选择" + limit + "项");
                }

                if (3 == msg.what) {
                    int limit = 4;
                    CustomToast.showToast(mStoryFollowRecordActivity.getBaseContext(), "最多只能选择" + limit + "项");
                }

                // The state is set before changeView so the status line reads IDLE.
                if (msg.what == 0) {
                    mStoryFollowRecordActivity.mRecordMachine.setState(RecordMachine.IDLE);
                    mStoryFollowRecordActivity.changeView();
                    mStoryFollowRecordActivity.stopAnimation();
                }
                // 停止动画
                if (msg.what == ImRecordStateMode.RECORD_OVER) {
                    mStoryFollowRecordActivity.stopAnimation();
                }
                // 播放动画
                if (msg.what == ImRecordStateMode.PLAY_START) {
                    mStoryFollowRecordActivity.startAnimation(1);
                }
                // 停止动画
                if (msg.what == ImRecordStateMode.PLAY_PAUSE) {
                    mStoryFollowRecordActivity.stopAnimation();
                }
                // 录制动画
                if (msg.what == ImRecordStateMode.RECORD_START) {
                    mStoryFollowRecordActivity.startAnimation(0);
                }

            }
        }
    }

    /**
     * Resets the screen marker to 0, releases the machine when onCreate got far enough to build
     * it, repeats deleteStory after a confirmed delete, then removes the temp and Record folders
     * on a new thread, so sentence audio does not stay on disk after the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().setActivityWhere(0);
        if (null != mRecordMachine) {
            mRecordMachine.release();
            mRecordMachine.releaseImRecordStateMode();
        }
        /**
         * 用户选择了删除，则删除该故事
         */
        if (isDelete) {
            deleteStory();
        }
        //清除录制缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                // recordName is read when the thread runs, so both folder paths use the final,
                // possibly renamed, file name.
                File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(StoryFollowRecordActivity.this) + "/my/" + recordName + "temp/");
                LogUtil.e("ondestroy-------" + file.getPath());
                deleteAllFile(file);
                File file1 = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(StoryFollowRecordActivity.this) + "/my/" + recordName + "Record/");
                LogUtil.e("ondestroy-------" + file1.getPath());
                deleteAllFile(file1);
            }
        }).start();
    }

    /**
     * Deletes a file, or a folder after all of its contents depth first. For a plain file
     * listFiles returns null, so the loop is skipped and the final delete finds nothing left.
     * Delete results are not checked.
     */
    private void deleteAllFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
            File[] files = file.listFiles();
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    deleteAllFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Leaving the foreground while recording toggles the machine through btnStartRecord, which
     * adds the elapsed stretch to the total when the result is no longer RECORDING.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mRecordMachine.getState() == RecordMachine.RECORDING) {
            btnStartRecord();
        }
    }
}
