/*
 * Records a story one sentence at a time through RecordMachine, which writes one .mp4 clip per
 * sentence and packs the clips into a single .tta file. The same screen edits the story's name,
 * intro, tags, type and picture, stores them in a local draft row, and can publish or share the
 * story. On opening, onCreate either sends a guest without a password to registration, unpacks an
 * existing story's .tta into numbered clip files, or inserts a new draft row. Every button goes
 * through onClick to a RecordMachine call, then changeViewByState and changeView rebuild the
 * labels from the machine's state and the clip files on disk. Shared state ties these steps
 * together: exampleId (the row), recordName (the base name of the audio files), okName (whether
 * the name passed its check) and the encoded tagSB and typeSB strings.
 */
package com.fenromex.story.mobile.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.biz.RecordMachine;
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
import com.fenromex.story.mobile.android.util.ParserTTASetFile;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.StringFilter;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 单句录制
 */
public class SingleRecordActivity extends CompatStatusBarActivity implements View.OnClickListener {
    /**
     * 时间记录器
     */
    private long recordTimeOne = -1, recordTimeTital = 0;
    /**
     * Created in onCreate only when the screen does not redirect to registration. It is passed to
     * every RecordMachine built here, so the machine's recording and playback state messages are
     * handled on the UI thread by MyHandler.
     */
    private MyHandler myHandler;
    /**
     * Holds the activity only through a WeakReference, so a message still queued after the screen
     * is gone does not keep it alive; such a message is then dropped. Codes come from
     * RecordMachine (the ImRecordStateMode constants and 0) and from the tag multi-choice listener
     * (9). The checks are separate ifs, not else-ifs, so a code equal to more than one constant
     * runs every matching branch.
     */
    private static class MyHandler extends Handler{
        WeakReference<SingleRecordActivity> mWeekReference;

        public MyHandler(SingleRecordActivity mSingleRecordActivity) {
            super();
            mWeekReference = new WeakReference<>(mSingleRecordActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SingleRecordActivity mSingleRecordActivity = mWeekReference.get();
            if (mSingleRecordActivity != null){
                // Code 9 is posted by the listener in tagHandler when a tenth tag is ticked; the
                // toast states the limit of ten.
                if (9 == msg.what) {
                    int maxChoice = 10;
                    CustomToast.showToast(mSingleRecordActivity.getBaseContext(), "最多只能选择" + maxChoice + "项");
                }
                if (3 == msg.what) {
                    int maxChoice = 4;
                    CustomToast.showToast(mSingleRecordActivity.getBaseContext(), "最多只能选择" + maxChoice + "项");
                }
                // Code 0 forces the machine back to IDLE before changeView reads its state, so the
                // status line and counters show the idle state and any running animation stops.
                if (msg.what == 0) {
                    mSingleRecordActivity.mRecordMachine.setState(RecordMachine.IDLE);
                    mSingleRecordActivity.changeView();
                    mSingleRecordActivity.stopAnimation();
                }
                if (msg.what == ImRecordStateMode.RECORD_OVER) {
                    mSingleRecordActivity.stopAnimation();
                }
                if (msg.what == ImRecordStateMode.PLAY_START) {
                    mSingleRecordActivity.startAnimation(1);
                }
                if (msg.what == ImRecordStateMode.PLAY_PAUSE) {
                    mSingleRecordActivity.stopAnimation();
                }
                if (msg.what == ImRecordStateMode.RECORD_START) {
                    mSingleRecordActivity.startAnimation(0);
                }
            }
        }

    }
    /**
     * Puts the record animation (0) or the play animation (1) on recordImageView and starts it.
     * The started drawable is kept in animationDrawableRecord, so stopAnimation stops whichever
     * one runs last. Any other value leaves the view and the field unchanged.
     */
    private void startAnimation(int where) {
        if (where == 0) {
            recordImageView.setBackgroundResource(R.drawable.ani_record);
            animationDrawableRecord = (AnimationDrawable) recordImageView
                    .getBackground();
            animationDrawableRecord.start();
        } else if (where == 1) {
            LogUtil.e("播放动画开始");
            recordImageView.setBackgroundResource(R.drawable.ani_play);
            animationDrawableRecord = (AnimationDrawable) recordImageView
                    .getBackground();
            animationDrawableRecord.start();
        }
    }

    /**
     * The null check covers a stop message that arrives before any animation was ever started.
     */
    private void stopAnimation() {
        if (animationDrawableRecord != null) {
            animationDrawableRecord.stop();
        }
    }

    /**
     * 自定义文本编辑烂
     * 1.故事名字
     * 2.故事简介
     */
    private EditText nameSrEd, introSrEd;
    /**
     * 录音按钮等
     */
    private Button recordSrBtn, rerecordSrBtn, okRecordSrBtn, saveBtn,
            sharedBtn, publisBtn, deleteBtn, goBackBtn;
    private Button nextSentenceBtn, afterSentenceBtn, listenBtn, stopBtn,listenAllBtn;
    private TextView textView;
    private TextView informationTV;
    private RelativeLayout btnGetType, selectBtn, tagBtn;
    /**
     * 名字是否可用的标识图
     */
    private ImageView imgNameIsOk;
    /**
     * Set only by the focus-loss check on the name field in init. saveStory and completed write
     * nothing while it is false, so the name field must lose focus at least once, for example
     * through loseFocus, before a save can pass.
     */
    private boolean okName = false;
    /**
     * 返回一个简单Dialog
     */
    private MyProgressDialog progressDialog;
    /**
     * Picks the story picture; onActivityResult hands it the results for request code 0 and reads
     * the chosen path back for request code 4660.
     */
    private SelectLocaPic mSelectLocaPic;
    /**
     * 录音路径
     */
    private String recordUri = MyConstant.SDSTORAGE;
    /**
     * MediaRecorder used only by recordMyStory and its stop, reset and release helpers. It is
     * created lazily and set back to null on release.
     */
    private MediaRecorder recorder;
    /**
     * 当前录制次数编号
     */
    private int recordNumber = 0;
    /**
     * 多选对话框中已选项的计数
     */
    private int j = 0;
    /**
     * True when an existing story is opened or the record button is pressed. goback uses it to
     * choose between the three-button exit dialog and deleting the draft silently.
     */
    private boolean hadRecord = false;
    /**
     * Gates deleteStory: rows are removed only while this is true. It starts true, becomes false
     * when an existing story is opened or after a successful saveStory, and the delete button sets
     * it back to true.
     */
    private boolean isNew = true;
    /**
     * Counts the non-empty sentence chunks found when an existing .tta is unpacked; onCreate turns
     * this count into the machine's current sentence index.
     */
    int haveRecord = 0;
    /**
     * 录音按钮文字
     */
    private TextView recordBtnText;
    /**
     * Owns the recording state, the current sentence index (getCount) and the sentence total.
     * Every onCreate branch that does not redirect builds it with the folder
     * <SDSTORAGE><user>/my/, the base name recordName and the TTA mode.
     */
    private RecordMachine mRecordMachine;
    /**
     * Path of the packed .tta file. saveStory and publishStory use it only if a file exists at
     * that path when they run.
     */
    private String recordOKuri = "";
    private ImageView recordImageView;
    private AnimationDrawable animationDrawableRecord;

    /**
     * Both are filled only when the caller passes a "myStory" extra; baseUserOwnStory copies just
     * the file name, story name and id.
     */
    private UserOwnStory inputUserOwnStory, baseUserOwnStory;

    /**
     * Encoded tag list: a leading '|' followed by a 'name:code|' pair for each tag, for example
     * '|A:12|B:-1|'. Code -1 marks a free-text tag and -100 marks a tag returned with
     * RESULT_CANNOT_FIND_100. The same text is stored in the row and decoded for sharing.
     */
    private StringBuffer tagSB = new StringBuffer();
    /**
     * Encoded type list in the same '|name:code|' form as tagSB, for example '|A:3|B:7|'. It is
     * rebuilt by typeDialogSure from the chooser's flags.
     */
    private StringBuffer typeSB = new StringBuffer();
    private String[] mItems;// 存放type的名称
    private String[] nItems;// 存放tag的名称
    /**
     * 对话框type--分类、tag--标签
     */
    private boolean[] isChoose;
    /**
     * One flag for each entry of mItems and typeCodes. typeHandler rebuilds it from typeSB, and
     * the result for request code 293 replaces it.
     */
    private boolean[] isChooseType;
    private int mark = 0;
    /**
     * Maps each tag name to its code as text. It is filled only once, from nItems and tagCodes,
     * while it is empty, and tagDialogSure reads codes from it. The local of the same name inside
     * onActivityResult is a separate map.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    private int fucks = 0;
    /**
     * Local path of the chosen picture, set in onActivityResult. While it is empty, saveStory
     * leaves the picture column unchanged.
     */
    private String picUri = "";
    ArrayList<Integer> MultiChoiceID = new ArrayList<Integer>();
    private DBManager dbManager;
    private UserOwnStory exampleStory;
    /**
     * Id of this story's row in the write-story table. Updates, sharing, deleting and the
     * duplicate-name check all use it, so it must be set by initDB or from the incoming story
     * before any of them run.
     */
    private int exampleId;
    /**
     * 故事文件名
     */
    private String storyNameForRecord;
    /**
     * Holds the last sentence chunk read while unpacking the .tta in onCreate.
     */
    private byte[] fileByte;
    /**
     * Parallel to mItems: typeCodes[i] is the server code of type mItems[i]. typeHandler matches
     * codes parsed from typeSB against it.
     */
    private int[] typeCodes;
    private int[] tagCodes;
    /**
     * Maps each type name to its code as text. It is filled once, in getStoryType, and
     * typeDialogSure reads codes from it.
     */
    private HashMap<String, String> hashMap2 = new HashMap<String, String>();
    private MyApplication mMyApplication;
    private final int IMAGE_CODE = 0;// 这里的IMAGE_CODE是自己任意定义的
    /**
     * Flat list of byte arrays returned by ParserTTASetFile.startDataParse. onCreate treats every
     * sixth element, starting at index 5, as one sentence's audio.
     */
    private ArrayList<byte[]> ttaArray;
    /**
     * Base name for this story's audio: <user><millis> for a new recording, or the stored
     * recording's file name without its extension. It names <recordName>.tta and the
     * <recordName>Record/ and <recordName>temp/ folders under the user's /my/ directory, all of
     * which must agree with RecordMachine's story name.
     */
    private String recordName;
    /**
     * Read and changed only by the worker threads started for the next-sentence button; it holds
     * the index of the first sentence that triggered an auto-save.
     */
    private ArrayList<Integer> aotuSaveArrayList = new ArrayList<Integer>();
    /**
     * Handed to stopThisSentenceRecord by finishRecord. It stays 0 unless an existing recording
     * was unpacked in onCreate.
     */
    private int count = 0;

    /**
     * Order matters in this method. init() binds the views before any branch writes to nameSrEd.
     * mMyApplication is set before initTagAndType reads it. myHandler and dbManager exist before
     * RecordMachine and initDB use them.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_record);
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From KitKat on, the toolbar and status bar take the activity color; below it, both are
        // hidden instead of tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(color);

            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        }
        else
        {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // If the shared player is currently playing, a broadcast carrying FLAG_PAUSE asks it to
        // pause, so its audio does not run while the user records or listens here.
        if (MyApplication.getInstance().getMediaPlayerManager() != null)
        {
            LogUtil.e("不为空");
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState())
            {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra(
                        "flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }
        // A guest account whose stored "is_set_pass" is "0" and whose name equals the logged-in
        // name is sent to RegisterAcitivity, and this screen finishes at once. None of the fields
        // below are set on that path, which is why onStop and onDestroy check mRecordMachine for
        // null.
        String mark = SharedPreferenceUtils.getSPInformation(this,
                "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + mark);
        if ("0".equals(mark)
                && SharedPreferenceUtils.getSPInformation(this,
                "uesrIsLogin", "name")
                .equals(SharedPreferenceUtils.getSPInformation(this,
                        "guestIsLogin", "name"))) {
            Intent intent = new Intent(this, RegisterAcitivity.class);
            intent.putExtra("UserFragment",
                    "UserFragment");
            startActivityForResult(intent, 1);
            finish();
        } else {
            init();
            mMyApplication = MyApplication.getInstance();
            // 从网络获取到的type和tag存在此处，如果有就不再向服务器要求
            initTagAndType();
            myHandler  = new MyHandler(SingleRecordActivity.this);
            dbManager = new DBManager(this, DBHelper.getDBName(this));
            Intent i = getIntent();
            // 从上一个Activity获取数据
            if (i.getSerializableExtra("myStory") != null) {
                hadRecord = true;
                isNew = false;
                inputUserOwnStory = (UserOwnStory) i
                        .getSerializableExtra("myStory");
                baseUserOwnStory = new UserOwnStory();
                baseUserOwnStory.setFileName(inputUserOwnStory.getFileName());
                baseUserOwnStory.setStoryName(inputUserOwnStory.getStoryName());
                baseUserOwnStory.setId(inputUserOwnStory.getId());
                exampleId = inputUserOwnStory.getId();
                nameSrEd.setText(inputUserOwnStory.getStoryName());
                introSrEd.setText(inputUserOwnStory.getIntro());
                if (!"".equals(inputUserOwnStory.getTag())
                        && inputUserOwnStory.getTag() != null) {
                    tagSB.append(inputUserOwnStory.getTag());
                }
                if (!"".equals(inputUserOwnStory.getType())
                        && inputUserOwnStory.getType() != null) {
                    typeSB.append(inputUserOwnStory.getType());
                }
                storyNameForRecord = inputUserOwnStory.getFileName();
                // Looks for this file name with a non-empty recording column; only then is there a
                // .tta file to unpack.
                List<Object> auos = dbManager.query(
                        DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                        "my_story_file_name = ? and my_story_recording != ? ",
                        new String[] { storyNameForRecord, "" }, null, null,
                        null);
                if (auos.size() != 0) {
                    UserOwnStory uos = (UserOwnStory) (auos.get(0));
                    LogUtil.e(uos.getRecording());
                    // Keeps only the file name between the last '/' and the last '.'. For example,
                    // '/sd/u/my/u1700.tta' gives 'u1700', so the Record/ and temp/ folders match
                    // the existing file.
                    recordName = uos.getRecording().substring(uos.getRecording().lastIndexOf("/") + 1,uos.getRecording().lastIndexOf("."));
                    LogUtil.e(recordName);
                    mRecordMachine = new RecordMachine(
                            SingleRecordActivity.this, recordName,
                            MyConstant.SDSTORAGE
                                    + MyConstant.getUserName(
                                    SingleRecordActivity.this) + "/my/"
                            , myHandler,ImRecordStateMode.TTA);
                    recordOKuri = uos.getRecording();
                    File file = new File(uos.getRecording());
                    if (file.exists()){
                        ParserTTASetFile ttaSetFile = new ParserTTASetFile();
                        try {
                            // The header must be parsed before startDataParse. Chunks 5, 11, 17
                            // and so on are written as Record/0.mp4, Record/1.mp4 and so on, and
                            // fileCount becomes the sentence total. Empty chunks are still
                            // written, as zero-length files, which getJ and changeView treat as
                            // not recorded.
                            ttaSetFile.startHeadParse(file);
                            ttaArray = ttaSetFile.startDataParse();
                            int fileCount=0;
                            for (int i1 = 5;i1< ttaArray.size();i1+=6){
                                fileByte = ttaArray.get(i1);
                                LogUtil.e("fileByte.length:"+fileByte.length);
                                if (fileByte.length!=0){
                                    haveRecord++;
                                }
                                writeFileLocal(fileCount,fileByte);
                                fileCount++;
                            }
                            mRecordMachine.setTotal(fileCount);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The current index is the number of non-empty chunks minus one, floored at 0.
                    // For example, 4 recorded chunks out of 10 give index 3. When the .tta file is
                    // missing, the count is 0, so the index stays 0.
                    haveRecord--;
                    if (haveRecord<0)
                        haveRecord = 0;
                    LogUtil.e("fileByte:"+haveRecord);
                    mRecordMachine.setCount(haveRecord);
                    // count is read only once, here. finishRecord passes this value on.
                    count = mRecordMachine.getCount();
                    changeView();
                }else {
                    recordName = MyConstant.getUserName(SingleRecordActivity.this)
                            + System.currentTimeMillis();
                    recordOKuri = MyConstant.SDSTORAGE
                            + MyConstant.getUserName(SingleRecordActivity.this) + "/my/" + recordName + ".tta";
                    mRecordMachine = new RecordMachine(
                            SingleRecordActivity.this,
                            recordName , MyConstant.SDSTORAGE
                                    + MyConstant.getUserName(
                                    SingleRecordActivity.this) + "/my/"
                            , myHandler,ImRecordStateMode.TTA);
                }
            } else {
                // A new story: the default name is a fixed prefix plus ten digits in MMddHHmmss
                // form. It serves as both the display name and the file name. initDB then inserts
                // the row and reads its id back.
                SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
                String times = sdf.format(new Date(System.currentTimeMillis()));
                storyNameForRecord = "新故事" + times;
                nameSrEd.setText(storyNameForRecord);
                initDB();
                recordName = MyConstant.getUserName(SingleRecordActivity.this)
                        + System.currentTimeMillis();
                mRecordMachine = new RecordMachine(SingleRecordActivity.this,
                        recordName, MyConstant.SDSTORAGE
                        + MyConstant.getUserName(SingleRecordActivity.this) + "/my/"
                        , myHandler,ImRecordStateMode.TTA);
                changeView();
                recordOKuri = MyConstant.SDSTORAGE
                        + MyConstant.getUserName(SingleRecordActivity.this) + "/my/"
                                + recordName + ".tta";
            }
            LogUtil.e("故事名字：" + storyNameForRecord);
            mSelectLocaPic = new SelectLocaPic();
            LogUtil.e("文本长" + nameSrEd.getText().toString().length());
            // The cursor goes to the end of the name and the field takes focus, so the name is
            // ready to edit. The first time it loses focus, the duplicate check that sets okName
            // runs.
            nameSrEd.setSelection(nameSrEd.getText().toString().length());
            nameSrEd.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!imm.isActive()) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            changeViewByState(1);
        }

    }

    /**
     * 本地写入文件
     */
    private void writeFileLocal(int num , byte [] bytes){
        // Writes one sentence's bytes to <recordName>Record/<num>.mp4, creating the folder first,
        // so recordName must already be set. The finally closes the stream even when the write
        // throws. An IOException is only printed, so the sentence may be left missing or partial.
        try {
            String recordDirPath = MyConstant.SDSTORAGE +
                    MyConstant.getUserName(SingleRecordActivity.this)
                    + "/my/"
                    + recordName + "Record/";
            File recordDir = new File(recordDirPath);
            if (!recordDir.exists()){
                recordDir.mkdirs();
            }
            FileOutputStream fous = new FileOutputStream(recordDirPath+num+".mp4");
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
     * Copies the type and tag names and codes cached in the application object. If either array of
     * a pair is null, getStoryType or getStoryTag fetches that pair from the server when the user
     * opens the chooser.
     */
    private void initTagAndType() {
        mItems = mMyApplication.getTypeItems();
        typeCodes = mMyApplication.getTypeCodes();
        nItems = mMyApplication.getTagItems();
        tagCodes = mMyApplication.getTagCodes();

    }

    /**
     * Inserts a draft row of type MYSR named storyNameForRecord, with author, change time and
     * create time set, then queries by that file name to learn the generated id. The first
     * matching row is taken, so the timestamped name is what picks out the new row.
     */
    private void initDB() {
        exampleStory = new UserOwnStory();
        exampleStory
                .setAuthor(SharedPreferenceUtils.getSPInformation(this,
                        "uesrIsLogin", "name"));
        exampleStory.setFileName(storyNameForRecord);
        exampleStory.setStoryName(storyNameForRecord);
        exampleStory.setServerType("MYSR");
        exampleStory.setChangeTime(System.currentTimeMillis());
        exampleStory.setCreateTime(System.currentTimeMillis());
        dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE,
                exampleStory);
        ArrayList<Object> oneArraylist = (ArrayList<Object>) dbManager
                .query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                        "my_story_file_name = ?",
                        new String[] { storyNameForRecord }, null, null, null);
        exampleStory = (UserOwnStory) oneArraylist.get(0);
        exampleId = exampleStory.getId();
        LogUtil.e("数据创建成功  id -> " + exampleId);
    }

    // 按键监听模块
    private void init() {
        // Binds every view and makes this activity their click listener. onCreate runs it first
        // because the later branches read and write nameSrEd and introSrEd.
        recordImageView = (ImageView) findViewById(R.id.image_animation);
        nextSentenceBtn = (Button) findViewById(R.id.btn_single_record_next);
        nextSentenceBtn.setOnClickListener(this);
        afterSentenceBtn = (Button) findViewById(R.id.btn_single_record_after);
        afterSentenceBtn.setOnClickListener(this);
        listenBtn = (Button) findViewById(R.id.btn_single_record_listen);
        listenBtn.setOnClickListener(this);
        stopBtn = (Button) findViewById(R.id.btn_popup_repead_recording_sure_2);
        stopBtn.setOnClickListener(this);
        nameSrEd = (EditText) findViewById(R.id.et_single_record_story_title);
        introSrEd = (EditText) findViewById(R.id.et_single_record_story_content);
        recordSrBtn = (Button) findViewById(R.id.btn_single_record_story_record);
        rerecordSrBtn = (Button) findViewById(R.id.btn_single_record_story_re_record);
        okRecordSrBtn = (Button) findViewById(R.id.btn_single_record_story_ok_record);
        textView = (TextView) findViewById(R.id.tv_single_record_story_text);
        imgNameIsOk = (ImageView) findViewById(R.id.img_single_record_name_ok);
        btnGetType = (RelativeLayout) findViewById(R.id.btn_single_record_storyType);
        saveBtn = (Button) findViewById(R.id.btn_single_record_save);
        tagBtn = (RelativeLayout) findViewById(R.id.btn_single_record_storyTag);
        deleteBtn = (Button) findViewById(R.id.btn_single_record_delete);
        goBackBtn = (Button) findViewById(R.id.btn_single_record_goback);
        publisBtn = (Button) findViewById(R.id.btn_single_record_publish);
        selectBtn = (RelativeLayout) findViewById(R.id.btn_single_record_pic);
        recordBtnText = (TextView) findViewById(R.id.tv_siglne_record_text);
        selectBtn.setOnClickListener(this);
        publisBtn.setOnClickListener(this);
        goBackBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        recordSrBtn.setOnClickListener(this);
        rerecordSrBtn.setOnClickListener(this);
        okRecordSrBtn.setOnClickListener(this);
        btnGetType.setOnClickListener(this);
        tagBtn.setOnClickListener(this);
        imgNameIsOk.setOnClickListener(this);
        informationTV = (TextView) findViewById(R.id.tv_single_record_story_text_right);
        listenAllBtn = (Button) findViewById(R.id.no_use_view_2);
        listenAllBtn.setOnClickListener(this);
        // When the field loses focus with a non-empty name, it looks for another row (any id other
        // than exampleId) with that file name. okName and the tick or cross icon follow the
        // result. An empty name leaves okName as it was.
        nameSrEd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String name = nameSrEd.getText().toString();
                if (!"".equals(name) && !hasFocus) {
                    ArrayList<Object> array = (ArrayList<Object>) dbManager
                            .query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                                    "my_story_file_name = ? and id != ?",
                                    new String[] { name, exampleId + "" },
                                    null, null, null);
                    if (array.size() == 0) {
                        okName = true;
                        imgNameIsOk.setImageResource(R.drawable.image_right);
                    } else {
                        okName = false;
                        imgNameIsOk.setImageResource(R.drawable.image_erro);
                    }
                }
            }
        });
        // 故事介绍上限字数为149
        TextWatcher textWatcher = new TextWatcher() {

            // Cuts the intro to 149 characters. The setText call fires this watcher again, which
            // then finds the text short enough and does nothing.
            public void afterTextChanged(Editable s) {
                String editable = introSrEd.getText().toString();
                if (editable.length() > 149) {
                    introSrEd.setText(editable.substring(0, 149));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Runs StringFilter over the whole intro. Only when the filter changed something is
            // the text replaced and the cursor moved to the end, capped at 149.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String editable = introSrEd.getText().toString();
                StringFilter stringFilter =new StringFilter();
                String str = stringFilter.stringFilter(editable.toString());
                if (!editable.equals(str)) {
                    introSrEd.setText(str);
                    int l = str.length();
                    if (l > 149) {
                        l = 149;
                    }
                    introSrEd.setSelection(l);
                }
            }
        };
        introSrEd.addTextChangedListener(textWatcher);
        sharedBtn = (Button) findViewById(R.id.btn_single_record_share);
        sharedBtn.setOnClickListener(this);
    }

    /**
     * 判断名字是否重复
     *
     * @return 无重复时返回true
     */
    public boolean nameIsRepetition(String name) {
        // Uses the same query as the focus check. Leaving out exampleId lets a story keep its own
        // current name.
        ArrayList<Object> array = (ArrayList<Object>) dbManager.query(
                DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                "my_story_file_name = ? and id != ?",
                new String[] { name, exampleId + "" }, null, null, null);
        if (array.size() != 0) {
            // 重复名字
            return false;
        } else {
            // 无重复
            return true;
        }
    }

    /**
     * Clearing focus is what fires the name check in init, so callers do this before saving or
     * completing to bring okName up to date.
     */
    private void loseFocus() {
        nameSrEd.clearFocus();
    }

    /**
     * Each preview or stop action stores the state the machine returns in state, then refreshes
     * the button label and the status line.
     */
    private void listenRecord() {
        LogUtil.e("试听");
        state = mRecordMachine.listen();
        changeViewByState(state);
        changeView();
    }
    /**
     * Plays every sentence in order through the machine, unlike listenRecord, which plays only the
     * current one.
     */
    private void listenRecordAll() {
        LogUtil.e("试听全部");
        state = mRecordMachine.listenAll();
        changeViewByState(state);
        changeView();
    }

    /**
     * Hands the machine the count read in onCreate, which is 0 for a new story.
     */
    private void finishRecord() {
        LogUtil.e("停止本句");
        state = mRecordMachine.stopThisSentenceRecord(count);
        changeViewByState(state);
        changeView();
    }

    /**
     * afterSentence(true) returns false when it cannot move back. The "no previous sentence" toast
     * appears only when the index is already 0; any other failure is silent.
     */
    private void afterSentence() {
        LogUtil.e("上一句");
        if (!mRecordMachine.afterSentence(true)) {
            if (mRecordMachine.getCount() == 0) {
                CustomToast.showToast(this, R.string.no_last_one);
            }
        }else {
            changeView();
            changeViewByState(RecordMachine.IDLE);
        }
    }

    /**
     * Moves on without checks of its own; onClick calls it only after making sure the current clip
     * exists or a recording is in progress.
     */
    private void nextSentence() {
        LogUtil.e("下一句");
        mRecordMachine.nextSentence(true);
        changeView();
        changeViewByState(RecordMachine.IDLE);
    }

    /**
     * 录音中心按钮
     */
    private void centerBtn() {
        // Works on the paths of the current sentence: Record/<n>.mp4 is the finished clip and
        // temp/<n>/ is its working folder. With no clip, recording starts straight away; with an
        // empty clip, the temp folder is cleared first. A non-empty clip needs confirmation, then
        // both are deleted before recording, and if the clip cannot be deleted nothing starts.
        int sentenceCount = mRecordMachine.getCount();
        String sentencePath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/"
                + sentenceCount+ ".mp4";
        String sentenceTempPath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/"
                + sentenceCount + "/";
        final File sentenceFile = new File(sentencePath);
        if (sentenceFile.exists()) {
            if (sentenceFile.length() == 0) {
                FileUtil.deleteFolderFile(sentenceTempPath, false);
                btnStartRecord();
            } else {

                LogUtil.e("覆盖" + sentenceFile.getAbsolutePath());
                LogUtil.e("覆盖sentenceCount:" + sentenceCount);
                LogUtil.e("覆盖count:" + count);
                MyAlertDialog myAlertDialog = new MyAlertDialog(this,
                        getString(R.string.my_alert_dialog_prompt),
                        getString(R.string.repeat_reocrd_this_sentence_is_recored));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean b = sentenceFile.delete();
                                FileUtil.deleteFolderFile(sentenceTempPath, false);
                                if (b) {
                                    btnStartRecord();
                                } else {
                                    CustomToast.showToast(
                                            SingleRecordActivity.this,
                                            getString(R.string.repeat_record_activity_delete_error));
                                }
                            }
                        }, getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        } else {
            btnStartRecord();
        }
    }
    /**
     * The last state reported by RecordMachine; changeView overwrites it on every refresh.
     */
    private int state;
    /**
     * The machine's centerBtn toggles recording. Entering RECORDING stamps recordTimeOne, and any
     * other result adds the elapsed span to recordTimeTital. For example, starting at 10 000 ms
     * and pausing at 14 500 ms adds 4 500 ms. onStop calls this method to stop an active
     * recording.
     */
    private void btnStartRecord() {
        state = mRecordMachine.centerBtn();
        changeViewByState(state);
        if (state == RecordMachine.RECORDING) {
            CustomToast.showToast(this, R.string.record_start);
            recordTimeOne = System.currentTimeMillis();
        } else {
            recordTimeTital += System.currentTimeMillis() - recordTimeOne;
            CustomToast.showToast(this, R.string.record_pause);
        }
        changeView();
    }

    /**
     * Sets the record button's label from mRecordMachine.getState(); the state parameter is not
     * read. In IDLE, the label offers re-recording when the current sentence's clip exists and is
     * non-empty, and otherwise offers a first recording.
     */
    void changeViewByState(int state) {
        if (mRecordMachine != null) {
            String path;
            switch (mRecordMachine.getState()) {
                case RecordMachine.IDLE:
                    String tempString = getString(R.string.btn_start_record);
                    path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName()
                            + "Record/" + mRecordMachine.getCount() + ".mp4";
                    tempString = (new File(path).exists() && new File(path).length() != 0) ? getString(R.string.btn_restart_record)
                            : getString(R.string.btn_start_record);
                    recordBtnText.setText(tempString);
                    break;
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
            }
        }
    }

    /**
     * 刷新录制状态及句子信息
     */
    private void changeView() {
        // The state label comes from the machine, while the sentence line is read from disk. j
        // counts the non-empty files in Record/. The current sentence shows as in progress when
        // its temp folder has files or the machine is not idle, and as recorded when its clip is
        // non-empty, which overrides both.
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
        SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
        secondFormat.format(new Date(recordTimeTital));
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
        minuteFormat.format(new Date(recordTimeTital));
        String path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName()
                + "Record/" + mRecordMachine.getCount() + ".mp4";
        String havRe = "未录制";
        int j = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        j = getJ(j, dir);
        File file = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/"
                + mRecordMachine.getCount() + "/");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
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
        // For example, a total of 10, three non-empty clips and index 2 produce a line saying 10
        // in total, 3 recorded and sentence 3 current; the index is shown 1-based.
        textView.setText("总共" + mRecordMachine.getTotal() + "句,已录制" + j
                + "句;当前第" + (mRecordMachine.getCount() + 1) + "句," + havRe);
        informationTV.setText(txt);
    }

    /**
     * 统计目录中非空录音文件的数量，累加到j上返回
     */
    private int getJ(int j, File dir) {
        // Returns the j passed in, unchanged, when the folder is missing or listFiles gives null.
        // Zero-length files, like those written for empty .tta chunks, are not counted.
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.length() != 0) {
                        j++;
                    }
                }
                LogUtil.e("files.length:" + files.length);
            }
        }
        return j;
    }

    // 按键监听模块
    public void onClick(View v) {
        // Dispatches on the view id with separate ifs. The branches that fail a precondition
        // return before the rest are checked.
        int id = v.getId();

        // Sharing needs a network, at least one non-empty clip, and the row for exampleId. After
        // confirmation, the story is saved and published. On success, ShareActivity opens with the
        // name, nid, random id, decoded tags and types, and picture taken from the row as it
        // stands after publishing.
        if (id == R.id.btn_single_record_share) {
            if (!NetRequestTool.isNetworkAvailable(this)) {
                CustomToast
                        .showToast(
                                this,
                                R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                return;
            }
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(this,
                        R.string.repeat_record_activity_no_record);
                return;
            }
            ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager
                    .query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID
                                    + " = ?", new String[] { exampleId + "" }, null, null,
                            null);
            if (arrayListTemp == null || arrayListTemp.size() == 0 ) {
                CustomToast.showToast(this,
                        getString(R.string.details_activity_cannot_share));
                return;
            }
            final UserOwnStory userOwnStoryTemp = (UserOwnStory) arrayListTemp
                    .get(0);

            MyAlertDialog myAlertDialog = new MyAlertDialog(
                    this,
                    getString(R.string.my_alert_dialog_prompt),
                    R.string.write_story_activity_share_text);
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {

                        }
                    }, getString(R.string.my_alert_dialog_sure),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // The story is saved first, and the row is read again after the save
                            // so that the saved values are passed on for publishing.
                            saveStory(true);
                            UserOwnStory storyToPublish = (UserOwnStory) dbManager
                                    .query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID
                                                    + " = ?", new String[] { exampleId + "" }, null, null,
                                            null).get(0);
                            PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(
                                    SingleRecordActivity.this);
                            publishMyOwnStory.publishSelectHasPrice(
                                    storyToPublish,
                                    new PublishMyOwnStory.PublishBack() {
                                        @Override
                                        public void okBack(int code) {
                                            // Reads the row again by id, so the nid and random id
                                            // stored by the publish step are the ones passed to
                                            // ShareActivity.
                                            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager
                                                    .query(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                                            null,
                                                            DBHelper.ID
                                                                    + " = ?",
                                                            new String[] { userOwnStoryTemp.getId()
                                                                    + "" },
                                                            null, null, null);
                                            if (arrayList != null
                                                    && arrayList.size() != 0) {
                                                UserOwnStory userOwnStoryTemp = (UserOwnStory) arrayList
                                                        .get(0);
                                                StoryInformation storyInformation = new StoryInformation();
                                                storyInformation
                                                        .setStoryName(userOwnStoryTemp
                                                                .getStoryName());
                                                storyInformation
                                                        .setStoryNid(userOwnStoryTemp
                                                                .getNid());
                                                storyInformation
                                                        .setStoryRandomID(userOwnStoryTemp
                                                                .getRandomID());
                                                String tag = userOwnStoryTemp
                                                        .getTag();
                                                if (tag != null
                                                        && !tag.equals("")) {
                                                    StringBuffer stringBuffer = new StringBuffer();
                                                    // Decodes the tags by cutting, for each pair, the
                                                    // text between the first '|' and the ':' in the part
                                                    // before the colon, then dropping everything up to
                                                    // and including that colon. For example, '|A:1|B:2|'
                                                    // gives 'A', then the rest '1|B:2|' gives 'B', so
                                                    // the result is 'A B '.
                                                    while (tag.indexOf(":") != -1) {
                                                        LogUtil.e(tag.substring(
                                                                tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                                                                tag.indexOf(":")));
                                                        stringBuffer.append(tag
                                                                .substring(
                                                                        tag.substring(0, tag.indexOf(":")).indexOf("|") + 1,
                                                                        tag.indexOf(":")));
                                                        stringBuffer.append(" ");
                                                        tag = tag
                                                                .substring(
                                                                        tag.indexOf(":") + 1,
                                                                        tag.length());
                                                    }
                                                    LogUtil.e(stringBuffer
                                                            .toString());
                                                    storyInformation
                                                            .setStoryTage(stringBuffer
                                                                    .toString());
                                                }
                                                String type = userOwnStoryTemp
                                                        .getType();
                                                if (type != null
                                                        && !type.equals("")) {
                                                    StringBuffer stringBuffer2 = new StringBuffer();
                                                    // Follows the same walk as the tags, except the '|'
                                                    // is searched for in the whole remaining string.
                                                    // '|A:1|B:2|' also gives 'A B '.
                                                    while (type.indexOf(":") != -1) {

                                                        LogUtil.e(type.substring(
                                                                type.indexOf("|") + 1,
                                                                type.indexOf(":")));
                                                        stringBuffer2.append(type
                                                                .substring(
                                                                        type.indexOf("|") + 1,
                                                                        type.indexOf(":")));
                                                        stringBuffer2
                                                                .append(" ");
                                                        type = type
                                                                .substring(
                                                                        type.indexOf(":") + 1,
                                                                        type.length());
                                                    }
                                                    LogUtil.e(stringBuffer2
                                                            .toString());
                                                    storyInformation
                                                            .setStoryType(stringBuffer2
                                                                    .toString());
                                                }
                                                storyInformation
                                                        .setStoryPictureUrl(userOwnStoryTemp
                                                                .getPicture());
                                                Intent intent = new Intent(
                                                        SingleRecordActivity.this,
                                                        ShareActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable(
                                                        "myStory",
                                                        storyInformation);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else {
                                                CustomToast
                                                        .showToast(
                                                                SingleRecordActivity.this,
                                                                getString(R.string.please_try_again));
                                            }
                                        }

                                        @Override
                                        public void error(int code) {
                                            CustomToast
                                                    .showToast(
                                                            SingleRecordActivity.this,
                                                            getString(R.string.please_try_again));
                                        }
                                    });
                        }
                    }).create().show();
        }
        // Tapping the name's tick or cross icon clears the name field.
        if (id == R.id.img_single_record_name_ok) {
            nameSrEd.setText("");
        }

        if (id == R.id.btn_single_record_listen) {
            listenRecord();
        }
        if (id == R.id.btn_popup_repead_recording_sure_2) {
            finishRecord();
        }
        if (id == R.id.btn_single_record_after) {
            afterSentence();
        }
        // Moving on needs the current clip file to exist, or the machine to be in PAUSE or
        // RECORDING; otherwise a toast asks the user to record first. countNext is captured before
        // nextSentence changes the index.
        if (id == R.id.btn_single_record_next) {
            final int countNext = mRecordMachine.getCount();
            String path = MyConstant.SDSTORAGE
                    + MyConstant.getUserName(SingleRecordActivity.this)
                    + "/my/"
                    + recordName
                    + "Record/"
                    + (countNext)
                    + ".mp4";
            if (new File(path).exists()) {
                nextSentence();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The auto-save runs on a worker thread when the sentence just left has
                        // index 8, 16, 24 and so on (never 0), and there is at least one non-empty
                        // clip. saveStory(false) saves without showing toasts.
                        if ((countNext) != 0 && (countNext) % 8 == 0){
                            boolean aotuSave = true;
                            // If the list is empty, countNext is added to it and the save goes ahead.
                            // Otherwise the save happens only if countNext is not already in the list.
                            if (aotuSaveArrayList.size() == 0){
                                aotuSaveArrayList.add(countNext);
                            }else {
                                for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                                    if (countNext == aotuSaveArrayList.get(i)) {
                                        aotuSave = false;
                                    }
                                }
                            }
                            if (aotuSave){
                                int j = 0;
                                File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                                j = getJ(j, dir);
                                if (j > 0) {

                                    saveStory(false);

                                }
                            }
                        }
                    }
                }).start();
            } else {
                // The same auto-save rule applies when leaving a sentence whose clip is not yet on
                // disk but whose recording is paused or running.
                if (mRecordMachine.getState() == RecordMachine.PAUSE || mRecordMachine.getState() == RecordMachine.RECORDING) {
                    nextSentence();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if ((countNext) != 0 && (countNext) % 8 == 0){
                                boolean aotuSave = true;
                                if (aotuSaveArrayList.size() == 0){
                                    aotuSaveArrayList.add(countNext);
                                }else {
                                    for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                                        if (countNext == aotuSaveArrayList.get(i)) {
                                            aotuSave = false;
                                        }
                                    }
                                }
                                if (aotuSave){
                                    int j = 0;
                                    File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                                    j = getJ(j, dir);
                                    if (j > 0) {

                                        saveStory(false);

                                    }
                                }
                            }
                        }
                    }).start();
                } else {
                    CustomToast.showToast(SingleRecordActivity.this,
                            getString(R.string.single_record_activity_please_record));
                }
            }
        }
        // Setting hadRecord here means that leaving later goes through the save dialog in goback.
        if (R.id.btn_single_record_story_record == id) {
            hadRecord = true;
            centerBtn();
        }
        if (R.id.btn_single_record_story_re_record == id) {
            allRerecord();
        }
        // Focus is cleared first so okName reflects the current name before completed(true) packs
        // the recording.
        if (R.id.btn_single_record_story_ok_record == id) {
            loseFocus();
            completed(true);
        }
        if (R.id.btn_single_record_goback == id) {
            goback();
        }
        // The progress dialog shown here is dismissed by getStoryType on every path: no network,
        // fetch success, fetch failure, or cached data.
        if (R.id.btn_single_record_storyType == id) {
            dialogShow();
            getStoryType();
        }
        // A save needs at least one non-empty clip. If saveStory returns false (both fields empty,
        // name not accepted, or row missing), a hint to change the name is shown.
        if (R.id.btn_single_record_save == id) {
            loseFocus();
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(SingleRecordActivity.this,
                        R.string.repeat_record_activity_no_record);
                return;
            }
            boolean isok = saveStory(true);
            if (!isok) {
                CustomToast.showToast(this,
                        R.string.record_acitivty_motify_story_name);
            }
        }
        if (R.id.btn_single_record_storyTag == id) {
            dialogShow();
            getStoryTag();
        }
        // After confirmation, isNew is forced to true so deleteStory really removes the rows, even
        // for a story that was opened or saved, and then the screen closes.
        if (R.id.btn_single_record_delete == id) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(
                    this,
                    getString(R.string.my_alert_dialog_prompt),
                    R.string.write_story_activity_delete_text);
            myAlertDialog.setAlertDialog(
                    getString(R.string.my_alert_dialog_sure),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isNew = true;
                            hadRecord = false;
                            deleteStory();
                            finish();
                        }
                    }, getString(R.string.btn_cancel),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        // Publishing needs at least one non-empty clip and a confirmation; publishStory then saves
        // and sends the story.
        if (R.id.btn_single_record_publish == id) {
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(SingleRecordActivity.this,
                        R.string.repeat_record_activity_no_record);
                return;
            }
            loseFocus();
            MyAlertDialog myAlertDialog = new MyAlertDialog(
                    this,
                    getString(R.string.my_alert_dialog_prompt),
                    R.string.write_story_activity_publish_text);
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {

                        }
                    }, getString(R.string.my_alert_dialog_sure),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {

                            publishStory();
                        }
                    }).create().show();

        }
        if (R.id.btn_single_record_pic == id) {
            selectpic();
        }
        // This button plays all sentences through listenRecordAll.
        if (R.id.no_use_view_2 == id){
            listenRecordAll();
        }
    }

    /**
     * After confirmation, the machine resets every sentence, and the accumulated recording time
     * goes back to 0 so later timings start fresh.
     */
    private void allRerecord() {
        MyAlertDialog myAlertDialog = new MyAlertDialog(this,
                getString(R.string.my_alert_dialog_warn),
                R.string.rerecord_all);
        myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRecordMachine.allRerecord();
                        recordTimeTital = 0;
                        changeView();
                    }
                }, getString(R.string.btn_cancel),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * With okName true, completed(null) asks the machine to pack the clips, and the row found by
     * storyNameForRecord gets <SDSTORAGE><user>/my/<recordName>.tta as its recording path. With
     * okName false, nothing is packed or written, and toShowToast only decides whether the user is
     * told why.
     */
    private void completed(boolean toShowToast) {
        if (okName) {
            if (toShowToast){
                CustomToast.showToast(this, R.string.complaint_all);
            }
            mRecordMachine.completed(null);
            ContentValues c = new ContentValues();
            c.put("my_story_recording",
                    MyConstant.SDSTORAGE
                            + MyConstant.getUserName(SingleRecordActivity.this) + "/my/" +
                            recordName + ".tta");
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, c,
                    "my_story_file_name = ?",
                    new String[] { storyNameForRecord });
        } else {
            if (toShowToast){
                CustomToast.showToast(this,
                        getString(R.string.write_story_acitivity_please_input_other_story_name));
            }
        }
    }

    /**
     * 选择图片
     */
    private void selectpic() {
        // Hands picking to SelectLocaPic; the result returns through onActivityResult.
        mSelectLocaPic.obtainPic(this);
    }

    /**
     * Needs a network and a successful saveStory; a failed save is reported as a name that is not
     * unique. The published object is built from the current fields and tag and type strings, not
     * from the row. It is sent only when recordOKuri is non-empty, and the recording path is
     * attached only if that file exists.
     */
    private void publishStory() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast
                    .showToast(
                            this,
                            R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        boolean isok = saveStory(true);
        if (isok) {
            final UserOwnStory userOwnStoryForPub = new UserOwnStory();
            userOwnStoryForPub.setId(exampleId);
            userOwnStoryForPub.setFileName(nameSrEd.getText().toString());
            userOwnStoryForPub.setStoryName(nameSrEd.getText().toString());
            userOwnStoryForPub.setIntro(introSrEd.getText().toString());
            userOwnStoryForPub.setTag(tagSB.toString());
            userOwnStoryForPub.setType(typeSB.toString());
            if (!"".equals(picUri) && recordOKuri != null) {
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
                publishMyOwnStory.publishSelectHasPrice(userOwnStoryForPub,
                        null);
            } else {
                CustomToast.showToast(this,
                        getString(R.string.single_record_actvity_all_record_ok_btn));
            }

        } else {
            CustomToast.showToast(this,
                    getString(R.string.single_record_activity_name_is_only));
        }
    }

    /**
     * Runs only while isNew is true. It removes the entry in the story table whose story_url is
     * 'local:<id>', broadcasts UPDATE_LIST so the download list refreshes, then removes the draft
     * row itself.
     */
    private void deleteStory() {
        if (isNew && dbManager != null) {
            dbManager
                    .deleteData(
                            DBHelper.DB_STORY_TABLE,
                            "story_url = ?",
                            new String[] { "local:"
                                    + exampleId });
            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast")
                    .putExtra("state", DownLoadManager.UPDATE_LIST));
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE,
                    "id = ?",
                    new String[] { exampleId + "" });
        }
    }
    /**
     * saveStory calls this just before completed(false), so the .tta is rebuilt from the current
     * clips rather than left as it was.
     */
    private void deleteTTA(){
        File file = new File(MyConstant.SDSTORAGE
                + MyConstant.getUserName(SingleRecordActivity.this) + "/my/"
                + recordName + ".tta");
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * 存入数据库
     */
    private boolean saveStory(boolean toShowToast) {
        // Fails when both fields are empty, when okName is false, or when the row for exampleId is
        // gone. completed(false) runs before the main update, so its lookup by storyNameForRecord
        // still finds the old file name. The update then writes the name (also as the file name),
        // intro, tags, types, a new create time, and the picture and recording when present, and
        // clears isNew.
        if (nameSrEd.getText().toString().equals("") && introSrEd.getText().toString().equals("")) {
            if (toShowToast){
                CustomToast
                        .showToast(
                                this,
                                getString(R.string.single_record_activity_please_input_name_and_intro));
            }
            return false;
        }
        if (okName) {
            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
                    DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    DBHelper.ID+" = ?",
                    new String[] { exampleId+"" }, null, null,
                    null);
            if (arrayList != null && arrayList.size() != 0) {
                LogUtil.e(recordName);
                deleteTTA();
                LogUtil.e(recordName);
                completed(false);
                LogUtil.e(recordName);
                LogUtil.e(recordName);
                if (toShowToast){
                    CustomToast.showToast(
                            this,
                            R.string.baby_information_acitivity_save);
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("my_story_file_name", nameSrEd.getText()
                        .toString());
                contentValues.put("my_story_name", nameSrEd.getText()
                        .toString());
                contentValues.put("my_story_intro", introSrEd.getText()
                        .toString());
                contentValues.put("my_story_create_time",
                        System.currentTimeMillis());
                contentValues.put("my_story_tag", tagSB.toString());
                contentValues.put("my_story_type", typeSB.toString());
                if (!"".equals(picUri) && picUri != null) {
                    contentValues.put("my_story_picture",
                            picUri.toString());
                }
                if (!"".equals(recordOKuri) && recordOKuri != null) {
                    File fileTest = new File(recordOKuri);
                    if (fileTest.exists()) {
                        contentValues.put("my_story_recording",
                                recordOKuri);
                    }

                }
                dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues,
                        DBHelper.ID+" = ?", new String[] { exampleId+"" });
                isNew = false;
                return true;
            } else {
                LogUtil.e("---------异常 id " + exampleId);
                return false;

            }
        } else {
            LogUtil.e("name不通过");
            return false;
        }
    }

    /**
     * Records from the microphone as MPEG-4 with AAC into
     * <user>/my/<name>/singleRecord/<recordNumber>.mp4, creating the folder first. MediaRecorder
     * needs the source, format and encoder set in this order, and the output file set, before
     * prepare.
     */
    private void recordMyStory() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 隶属于用户(每个用户有用户自己的文件路径)
        // 用于存放故事所在文件路径
        createDir(recordUri
                + SharedPreferenceUtils.getSPInformation(
                getApplicationContext(),
                "uesrIsLogin", "name") + "/my/"
                + nameSrEd.getText().toString() + "/" + "singleRecord" + "/");
        recorder.setOutputFile(recordUri
                + SharedPreferenceUtils.getSPInformation(
                getApplicationContext(),
                "uesrIsLogin", "name") + "/my/"
                + nameSrEd.getText().toString() + "/" + "singleRecord" + "/"
                + recordNumber + ".mp4");
        try {
            recorder.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.start();
    }

    private void stopRecorder() {
        recorder.stop();
    }

    private void resetRecorder() {
        recorder.reset();
    }

    /**
     * Setting the field to null after release makes a second call do nothing and lets
     * recordMyStory build a new recorder.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 录音文件保存路径
     */
    private void createDir(String recordUri) {
        // mkdirs also creates any missing parent folders in the path.
        File recordDir = new File(recordUri);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
    }

    /**
     * Without a network, it closes the progress dialog and stops. Otherwise it uses the cached
     * type names and codes when both exist, or fetches them. Either way, hashMap2 is filled while
     * empty, and typeHandler starts the chooser.
     */
    public void getStoryType() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast
                    .showToast(
                            this,
                            R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            dialogDismiss();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MultiChoiceID.clear();// 清空
        int maxChoice = 4;
        builder.setTitle("故事类型(最多选择" + maxChoice + "项)");
        if(mItems == null || typeCodes == null) {
            NetUtils netUtils = new NetUtils();
            netUtils.getType(this, new NetUtils.UtilCallBack() {

                @Override
                public void isFailure() {
                    dialogDismiss();
                }

                @Override
                public void isSuccess(String[] names, int[] codes) {
                    dialogDismiss();
                    mItems = names;
                    typeCodes = codes;
                    if (hashMap2.size() == 0) {
                        for (int i = 0; i < mItems.length; i++) {
                            hashMap2.put(mItems[i], typeCodes[i] + "");
                        }
                    }
                    typeHandler(builder, true);
                }
            });
        }else {
            dialogDismiss();
            if (hashMap2.size() == 0){
                for (int i = 0; i < mItems.length; i++) {
                    hashMap2.put(mItems[i], typeCodes[i] + "");
                }
            }
            typeHandler(builder, false);
        }
    }
    /**
     * Marks isChooseType from typeSB by walking the pairs from the end: each code lies between the
     * last ':' and the last '|'. For example, '|A:3|B:7|' yields 7, then 3, and codes not found in
     * typeCodes mark nothing. It then starts TagOrTypeActivity with the names, the flags, a title
     * and a maximum of 4, under request code 293.
     */
    private void typeHandler(AlertDialog.Builder builder, boolean isNet) {
        isChooseType = new boolean[mItems.length];
        if (typeSB != null || "".equals(typeSB.toString())) {
            String setType = typeSB.toString();
            while (setType.indexOf(":") != -1) {
                int numberType = Integer.valueOf(setType.substring(
                        setType.lastIndexOf(":") + 1,
                        setType.lastIndexOf("|")));
                setType = setType.substring(0, setType.lastIndexOf(":"));
                for (int i = 0; i < isChooseType.length; i++) {
                    if (numberType == typeCodes[i]) {
                        isChooseType[i] = true;
                    }
                }
            }
        }
        int maxChoice = 4;
        Intent startTagIntent = new Intent(SingleRecordActivity.this,
                TagOrTypeActivity.class);
        startTagIntent.putExtra("storyName", mItems);
        startTagIntent.putExtra("item_select", isChooseType);// data是boolean数组
        startTagIntent.putExtra("title", "请选择故事分类");
        startTagIntent.putExtra("max", maxChoice);
        startActivityForResult(startTagIntent, 293);
    }

    /**
     * Rebuilds typeSB as '|' plus 'name:code|' for each ticked item, with codes from hashMap2. For
     * example, ticks on A (3) and B (7) give '|A:3|B:7|'. The text depends only on isChooseType,
     * so calling this repeatedly gives the same result.
     */
    private void typeDialogSure() {
        typeSB.setLength(0);
        if (isChooseType.length != 0) {
            typeSB.append("|");
        }
        for (int i = 0; i < isChooseType.length; i++) {
            if (isChooseType[i]) {
                typeSB.append(mItems[i] + ":" + hashMap2.get(mItems[i]) + "|");
            }
        }
        j = 0;
    }

    /**
     * Works like getStoryType, but for tags: it uses nItems and tagCodes, fills hashMap, and uses
     * a limit of 10.
     */
    private void getStoryTag() {
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast
                    .showToast(
                            this,
                            R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            dialogDismiss();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MultiChoiceID.clear();// 清空
        int maxChoice = 10;
        builder.setTitle("故事标签(最多选择" + maxChoice + "项)");
        if (nItems == null || tagCodes == null) {
            NetUtils netUtils = new NetUtils();
            netUtils.getTag(this, new NetUtils.UtilCallBack() {
                @Override
                public void isFailure() {
                    dialogDismiss();
                }
                @Override
                public void isSuccess(String[] names, int[] codes) {
                    dialogDismiss();
                    nItems = names;
                    tagCodes = codes;
                    if (hashMap.size() == 0) {
                        for (int i = 0; i < nItems.length; i++) {
                            hashMap.put(nItems[i], tagCodes[i] + "");
                        }
                    }

                    tagHandler(builder, true);
                }
            });
        } else {
            dialogDismiss();
            if (hashMap.size() == 0) {
                for (int i = 0; i < nItems.length; i++) {
                    hashMap.put(nItems[i], tagCodes[i] + "");
                }
            }

            tagHandler(builder, false);
        }
    }

    /**
     * Marks isChoose from tagSB the same way typeHandler does, and attaches a multi-choice
     * listener to builder. It then lists the current tag names (the text before each ':'); for
     * example, '|A:3|B:-1|' gives [A, B]. That list goes to WriteTagAndTypeActivity under request
     * code 548.
     */
    private void tagHandler(AlertDialog.Builder builder, boolean isNet){

        isChoose = new boolean[nItems.length];
        if (tagSB != null || "".equals(tagSB.toString())) {
            String setTag = tagSB.toString();
            while (setTag.indexOf(":") != -1) {
                int numberTag = Integer.valueOf(setTag.substring(
                        setTag.lastIndexOf(":") + 1, setTag.lastIndexOf("|")));
                setTag = setTag.substring(0, setTag.lastIndexOf(":"));
                for (int i = 0; i < isChoose.length; i++) {
                    if (numberTag == tagCodes[i]) {
                        isChoose[i] = true;
                    }
                }
            }
        }

        builder.setMultiChoiceItems(nItems, isChoose,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        int position, boolean isChecked) {
                        // On each tick, j counts every ticked flag. The tenth one posts message 9,
                        // rewrites tagSB through tagDialogSure (which resets j) and closes the
                        // dialog. Every other click resets j to 0.
                        if (isChecked) {
                            isChoose[position] = isChecked;
                            for (int i = 0; i < isChoose.length; i++) {
                                if (isChoose[i]) {
                                    j++;
                                    LogUtil.e(j + "");
                                    if (j > 9) {
                                        Message message = new Message();
                                        message.what = 9;
                                        myHandler.sendMessage(message);
                                        tagDialogSure();
                                        dialog.dismiss();
                                        return;

                                    }
                                }
                            }
                        }
                        j = 0;
                    }
                });
        ArrayList<String> array = new ArrayList<String>();
        if (tagSB != null && !"".equals(tagSB.toString())) {
            String setTag = tagSB.toString();
            while (setTag.indexOf(":") != -1) {
                array.add(setTag.substring(setTag.substring(0, setTag.indexOf(":")).indexOf("|") + 1,
                        setTag.indexOf(":")));
                setTag = setTag.substring(setTag.indexOf(":") + 1,
                        setTag.length());
            }
        }
        Intent startTagIntent = new Intent(SingleRecordActivity.this,
                WriteTagAndTypeActivity.class);
        startTagIntent.putExtra("array", array);
        startActivityForResult(startTagIntent, 548);
    }
    /**
     * Rebuilds tagSB from isChoose as '|' plus 'name:code|' for each ticked tag, with codes from
     * hashMap; like typeDialogSure, the result depends only on the flags.
     */
    private void tagDialogSure() {
        tagSB.setLength(0);
        if (isChoose.length != 0) {
            tagSB.append("|");
        }
        for (int i = 0; i < isChoose.length; i++) {
            if (isChoose[i]) {
                tagSB.append(nItems[i] + ":" + hashMap.get(nItems[i]) + "|");
            }
        }
        j = 0;
    }
    /**
     * dialogDismiss expects this to have run first; each call replaces progressDialog with a new
     * dialog.
     */
    private void dialogShow() {
        progressDialog = new MyProgressDialog.Builder(this).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss() {
        progressDialog.dismiss();
    }

    /**
     * A first press of back, not a repeat, goes through goback so an unsaved draft can be kept or
     * removed.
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
     * With hadRecord true, the dialog offers cancel, save-and-finish, or finish-without-saving.
     * The last option deletes the draft only when the stored file name still equals
     * storyNameForRecord, meaning no save has renamed it, and deleteStory still requires isNew.
     * Without hadRecord, the draft is deleted and the screen closes.
     */
    private void goback() {
        loseFocus();
        if (hadRecord) {
            ArrayList<Object> array = (ArrayList<Object>) dbManager.query(
                    DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID+" = ?",
                    new String[] { exampleId+"" }, null, null, null);
            final UserOwnStory backUserOwnStory = (UserOwnStory) array.get(0);
            String s1 = nameSrEd.getText().toString() + introSrEd.getText().toString()
                    + tagSB.toString() + typeSB.toString();
            MyAlertDialog myAlertDialog = new MyAlertDialog(
                    this,
                    getString(R.string.my_alert_dialog_prompt),
                    R.string.write_story_activity_go_back_text);
            myAlertDialog.set3btnAlertDialog(
                    getString(R.string.btn_cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {

                        }
                    }, getString(R.string.save_and_finish),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean isok = saveStory(true);
                            if (isok) {
                                finish();
                            } else {
                                CustomToast
                                        .showToast(
                                                SingleRecordActivity.this,
                                                R.string.record_acitivty_motify_story_name);
                            }
                        }
                    }, getString(R.string.finish_no_save),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (storyNameForRecord.equals(backUserOwnStory
                                    .getFileName())) {
                                deleteStory();
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }).create().show();
        } else {
            deleteStory();
            finish();
        }
    }

    /**
     * Routes results by request code: 0 is an image pick, 293 is the type chooser, 294 carries tag
     * flags, 4660 delivers a picture path with a size check, and 548 carries tags from
     * WriteTagAndTypeActivity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        LogUtil.e("TAG->requestCode:" + requestCode);
        LogUtil.e("TAG->resultCode:" + resultCode);
        if (resultCode == RESULT_OK && requestCode == IMAGE_CODE) {
            mSelectLocaPic.setObtainPicResult(data);
        } else if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {
            // Replaces the type flags with the returned array, then rebuilds typeSB from them.
            boolean[] positions = data.getBooleanArrayExtra("return_position");
            isChooseType = positions;
            for (int i = 0; i < isChooseType.length; i++) {
                typeDialogSure();
            }
        } else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK) {
            boolean[] positions = data.getBooleanArrayExtra("return_position");
            isChoose = positions;
            for (int i = 0; i < isChoose.length; i++) {
                tagDialogSure();
            }
        } else if (requestCode == 4660) {
            // On the OsUtil.isMIUI() branch, the path is read from mSelectLocaPic.getPath().
            // Otherwise it is read from the returned data, and that step is skipped when
            // resultCode is 0, RESULT_CANCELED.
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
                if (file.exists()){
                    LogUtil.e("file.length():"+file.length());
                    ServicesConfig servicesConfig = new ServicesConfig();
                    // The limit comes from ServicesConfig as text and is multiplied by 1024 *
                    // 1024; if the text does not parse, the limit stays at 1. For example, "2"
                    // allows up to 2 097 152 bytes. An oversized file only causes a toast, and
                    // picUri keeps the path.
                    String picSizeMax = servicesConfig.changeServicesUrl(SingleRecordActivity.this,ServicesConfig.MAXPICTURE);
                    int maxSize = 1;
                    try{
                        maxSize = Integer.parseInt(picSizeMax);
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        LogUtil.e("max size a:"+maxSize);
                        if (file.length() > maxSize * 1024 * 1024){
                            CustomToast.showToast(SingleRecordActivity.this,"文件过大，不能上传");
                        }
                    }
                }
            }
        } else if (requestCode == 548 && resultCode == RESULT_OK) {
            // A RESULT_OK from the tag screen rebuilds tagSB: '|', then each free-text tag from
            // "array" with code -1, then each name and code from the returned map. For example,
            // [X] with {A=3} gives '|X:-1|A:3|'. HashMap gives no fixed order for its pairs.
            Bundle bundle = data.getExtras();
            SerializableMap serializableMap = (SerializableMap) bundle.get("hashMap");
            ArrayList<String> arrayList = bundle.getStringArrayList("array");
            if (arrayList == null){
                arrayList = new ArrayList<String>();
            }
            HashMap<String, String> hashMap = serializableMap.getMap();
            LogUtil.e("------------");
            tagSB.setLength(0);
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
            for (int i = 0; i < arrayList.size(); i++) {
                LogUtil.e(arrayList.get(i) + "");
                tagSB.append(arrayList.get(i) + ":" + -1 + "|");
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
        } else if (requestCode == 548 && resultCode == WriteTagAndTypeActivity.RESULT_CANNOT_FIND_100) {
            ArrayList<String> arrayList = data.getExtras().getStringArrayList("array");
            tagSB.setLength(0);
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
            for (int i = 0; i < arrayList.size(); i++) {
                LogUtil.e(arrayList.get(i) + "");
                tagSB.append(arrayList.get(i) + ":" + -100 + "|");
            }
        }
    }
    /**
     * setActivityWhere(0) undoes the 2 set in onCreate. The recorder's temp and Record folders
     * (named after recordName) are deleted on a background thread; the .tta file is kept.
     */
    @Override
    protected void onDestroy() {
        MyApplication.getInstance().setActivityWhere(0);
        // The machine is released only when onCreate got past the registration redirect and built
        // it.
        if (mRecordMachine != null){
            mRecordMachine.release();
            mRecordMachine.releaseImRecordStateMode();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtil.deleteFolderFile(
                        MyConstant.SDSTORAGE
                                + MyConstant
                                .getUserName(SingleRecordActivity.this)
                                + "/my/"
                                + recordName
                                + "temp/", true);
                FileUtil.deleteFolderFile(
                        MyConstant.SDSTORAGE
                                + MyConstant
                                .getUserName(SingleRecordActivity.this)
                                + "/my/"
                                + recordName
                                + "Record/", true);
            }
        }).start();
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        // If the screen stops while a recording runs, btnStartRecord toggles the machine out of
        // RECORDING and adds the elapsed time.
        super.onStop();
        if (mRecordMachine != null && mRecordMachine.getState() == RecordMachine.RECORDING) {
            btnStartRecord();
        }
    }
}
