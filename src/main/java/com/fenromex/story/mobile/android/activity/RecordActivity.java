/*
 * Screen where a user records a story one sentence at a time, listens back, saves the result into
 * the local written-story table, and can publish or share it. onCreate either inserts a new table
 * row under a time-stamped file name or reloads a saved .tta bundle, unpacking each sentence's
 * audio into a Record folder and its text into arrayList. RecordMachine keeps the current sentence
 * index, the total and the recording state. Button handlers call into it and then redraw the
 * status text and record label from the files on disk. MyHandler receives the sentence list and
 * the playback and record events on the main thread and refreshes the pinyin grid. Whether the
 * table row outlives the screen depends on isSave, which saving sets and goback and onDestroy
 * check.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.RecyclerViewAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.biz.RecordMachine;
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
import com.fenromex.story.mobile.android.util.ParserTTASetFile;
import com.fenromex.story.mobile.android.util.SentenceSelectTree;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.fenromex.story.mobile.android.widget.TextViewChinese;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordActivity extends CompatStatusBarActivity implements View.OnClickListener {
    /**
     * Extension of every per-sentence audio file, which is named by its zero-based sentence index,
     * such as 0.mp4 for the first sentence. writeFileLocal, centerBtn, changeView and
     * changeViewByState all build names this way.
     */
    private static final String SUFFIX = ".mp4";
    private MediaRecorder recorder = null;
    private Button deleteBtn;
    private Button listenBtn;
    private AnimationDrawable animationDrawableRecord;
    private Button finishBtn;
    private Button gobackBtn;
    private Button recordBtn;
    private ImageView recordImageView;
    private TextView recordBtnText;
    private UserOwnStory userOwnStory;
    private Button beforeBtn;
    private Button saveBtn;
    private Button afterBtn;
    /**
     * Both this folder and textUri sit under the user's story directory and are keyed by
     * storyName, the incoming file name, not by recordName. Within this class they are only
     * created.
     */
    private String recordUri = "";
    private String recordIsOkUri;
    private String textUri = "";
    private String storyName = "";
    /**
     * Key of this recording in the written-story table and the base of its .tta, temp/ and Record/
     * paths. It equals storyName for a reopened story and is storyName plus a ten-digit MMddHHmmss
     * stamp for a new one.
     */
    private String recordName;
    /**
     * Sentences of the story in recording order. Index i matches file i.mp4 and RecordMachine's
     * count. The list is filled from the saved bundle, or replaced by the list carried in a 9969
     * message.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
    private TextViewChinese textViewChinese;
    /**
     * Set to 2 when there is no text, -2 while the sentence list is being built in the background,
     * and 1 once the list has arrived. beforeSentence and setPinyin branch on it.
     */
    private int mark = 2;
    /**
     * Sentence position read and decremented only by beforeSentence. It is separate from the
     * recorder's count.
     */
    private int number = 0;
    private TextView informationTV;
    private TextView information2TV;
    private int recordState = 0;
    /**
     * True once the story has been saved or was opened from a saved row. While it is false,
     * goback's no-save choice and onDestroy delete the table row.
     */
    private boolean isSave = false;
    private DBManager dbManager;
    /**
     * True for a new story: a new row is inserted and the text is split into sentences. False
     * reloads an existing recording from its bundle.
     */
    private boolean isCreate = true;
    /**
     * Number of non-empty sentence recordings found in a reloaded bundle. It is later clamped and
     * used as the starting sentence index.
     */
    int haveRecord = 0;
    private CheckBox showPinYin;
    private RelativeLayout mRelativeLayout;
    private Button publishBtn;
    private Button allReRecordBtn;
    private Button listenAllBtn;
    private RecyclerView mRecyclerView;
    private RecyclerViewAdapter mAdapter;
    /**
     * Characters of the current sentence shown in the pinyin grid. Every update clears and refills
     * this list, then calls notifyDataSetChanged on the adapter.
     */
    private ArrayList<Character> charArr;
    private MyProgressDialog myProgressDialog;
    private Button stopRecordBtn;
    private RecordMachine mRecordMachine;
    private String text = "";
    private Button sharedBtn;

    private MyHandler myHandler;
    /**
     * Last state returned by RecordMachine. changeView reads this field, while changeViewByState
     * takes its state as an argument.
     */
    private int state = RecordMachine.IDLE;
    /**
     * Copy of the recorder's current sentence index. It is re-read after each move, and the
     * previous and next buttons check their bounds against it.
     */
    private int count = 0;
    private byte[] fileByte;
    private ArrayList<byte[]> ttaArray;
    /**
     * Start time, in milliseconds, of the take in progress. btnStartRecord adds the elapsed time
     * to recordTimeTital when a take stops, and allRerecord resets the total to zero.
     */
    private long recordTimeOne = -1;
    private long recordTimeTital = 0;
    /**
     * Sentence indexes for which the next-button autosave has already run.
     */
    private ArrayList<Integer> aotuSaveArrayList = new ArrayList<>();

    /**
     * Bound to simple_tv through the generated ViewBinder, and passes the story, with the current
     * text set on it, to SimpleTextRecordActivity. With a recording it saves first and sets
     * handedOver so that onDestroy keeps the working folders, and the next screen opens in edit
     * mode. Without one, the empty table row is deleted and the next screen starts a new story.
     * finish() only schedules this screen's teardown, so the extras and startActivity that follow
     * still take effect.
     */
    @OnClick(R.id.simple_tv)
    public void gotoSimple() {
        userOwnStory.setText(text);
        Intent intent = new Intent(this, SimpleTextRecordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("myStory", userOwnStory);
        if (hadRecord) {
            saveStory(true);
            handedOver = true;
            finish();
            bundle.putSerializable("isCreate", false);
        } else {
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
            finish();
            bundle.putSerializable("isCreate", true);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow_recording);
        // Marks this screen as the active one in the application. onDestroy sets the value back to
        // 0.
        MyApplication.getInstance().setActivityWhere(2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From KitKat on, the toolbar is coloured to match the immersive status bar. On older
        // versions both the toolbar and the bar are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            toolbar.setBackgroundColor(statusBarColor);
            setImmersiveStatusBar(true, statusBarColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);

        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);

        }
        //如果当前有音乐正在播放，则暂停
        if (MyApplication.getInstance().getMediaPlayerManager() != null) {
            LogUtil.e("不为空");
            // Music that is playing is paused through a broadcast rather than by calling the
            // player directly.
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }
        //如果当前是游客模式，还没有设置密码，则先跳转到注册界面
        String mark = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + mark);
        // A guest account whose password is not set yet ("0") and whose name equals the logged-in
        // name is sent to registration. This screen then closes without init, so the recorder and
        // dbManager stay null, and onDestroy's null checks cover that case.
        if (("0".equals(mark)) && SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name").equals(SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"))) {
            Intent intent = new Intent(this, RegisterAcitivity.class);
            intent.putExtra("UserFragment", "UserFragment");
            startActivityForResult(intent, 1);
            finish();
        } else {
            init();
            // The handler is created here, on the main thread, so its messages run on the UI
            // thread. It must exist before the bundle parsing and manageText below, because both
            // send it messages.
            myHandler = new MyHandler();
            Intent intent = getIntent();
            // The intent must carry the story. Its file name becomes storyName, and its other
            // fields seed the new row when isCreate is true.
            userOwnStory = (UserOwnStory) intent.getSerializableExtra("myStory");
            isCreate = intent.getBooleanExtra("isCreate", true);
            // 建立数据库
            dbManager = new DBManager(RecordActivity.this, DBHelper.getDBName(RecordActivity.this));
            storyName = userOwnStory.getFileName();

            String tempStoryName = userOwnStory.getStoryName();
            // Built as SDSTORAGE + logged-in name + "/my/" + storyName + "/video/". textUri is
            // built the same way but ends in "/recordText/".
            recordUri = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + storyName + "/video/";
            textUri = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + storyName + "/recordText/";
            //生成目录
            createDir(recordUri, textUri);

            String pic = "";

            if (userOwnStory.getPicture() != null) {
                pic = userOwnStory.getPicture();
            }
            // Copies the optional text, intro, tag and type with empty-string defaults, then
            // builds a new story whose file name is storyName plus the ten-digit time stamp, for
            // example "fox" followed by ten digits. The author is the logged-in name, both times
            // are now, and the server type is "MYTR". The row is inserted right away, so every
            // later update and delete in this class finds it by recordName.
            if (isCreate) {
                if (userOwnStory.getText() != null) {
                    text = userOwnStory.getText();
                }
                String intro = "";
                if (userOwnStory.getIntro() != null) {
                    intro = userOwnStory.getIntro();
                }
                String tag = "";
                String type = "";

                if (userOwnStory.getTag() != null) {
                    tag = userOwnStory.getTag();
                }
                if (userOwnStory.getType() != null) {
                    type = userOwnStory.getType();
                }
                recordName = storyName;
                LogUtil.e(recordName);
                userOwnStory = new UserOwnStory();
                userOwnStory.setStoryName(tempStoryName);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
                String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                recordName = storyName + date;
                userOwnStory.setTag(tag);
                userOwnStory.setType(type);
                userOwnStory.setAuthor(SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name"));
                userOwnStory.setFileName(recordName);
                userOwnStory.setPicture(pic);
                userOwnStory.setIntro(intro);
                userOwnStory.setCreateTime(System.currentTimeMillis());
                userOwnStory.setChangeTime(System.currentTimeMillis());
                userOwnStory.setServerType("MYTR");
                dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, userOwnStory);
            } else {
                // A reopened story counts as recorded and saved, so going back or destroying the
                // screen keeps its row.
                hadRecord = true;
                isSave = true;
                recordName = storyName;
                LogUtil.e(recordName);
                // 向数据库请求数据源arraylist
                List<Object> auos = dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ? and my_story_recording != ? ", new String[]{recordName, ""}, null, null, null);
                if (auos.size() != 0) {
                    UserOwnStory uos = (UserOwnStory) auos.get(0);
                    File file = new File(uos.getRecording());
                    LogUtil.e(uos.getRecording());
                    if (file.exists()) {
                        LogUtil.e("文件存在");
                        ParserTTASetFile ttaSetFile = new ParserTTASetFile();
                        try {
                            ttaSetFile.startHeadParse(file);
                            ttaArray = ttaSetFile.startDataParse();
                            int j = 0;
                            // The parsed bundle is read in groups of six entries: index 5 of each
                            // group holds a sentence's audio and index 4 holds its text. With 12
                            // entries, entries 5 and 11 become 0.mp4 and 1.mp4, and entries 4 and
                            // 10 become the two sentences. Every chunk is written, even an empty
                            // one, so file numbers stay aligned with sentence numbers. Only
                            // non-empty chunks raise haveRecord.
                            for (int i = 5; i < ttaArray.size(); i += 6) {
                                fileByte = ttaArray.get(i);
                                LogUtil.e("文件大小：" + fileByte.length + "");
                                if (fileByte.length != 0) {
                                    haveRecord++;
                                }
                                writeFileLocal(j, fileByte);
                                j++;
                            }
                            for (int i = 4; i < ttaArray.size(); i += 6) {
                                String str = new String(ttaArray.get(i));
                                LogUtil.e(str + "");
                                arrayList.add(str);
                            }
                            // This message is handled after onCreate returns, and by then
                            // mRecordMachine has been created below.
                            myHandler.sendEmptyMessage(331154);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogUtil.e("文件不存在");
                    }
                }
            }
            //录音的帮助类，储存相关数据，并处理相关逻辑
            mRecordMachine = new RecordMachine(this, recordName, MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/", myHandler, ImRecordStateMode.TTA);
            if (!isCreate) {
                // The starting index is clamped to the range 0 to size - 1. With 3 sentences all
                // recorded, haveRecord 3 becomes 2; with no sentences, -1 becomes 0. The local
                // count then mirrors the machine's.
                if (haveRecord >= arrayList.size()) {
                    haveRecord = arrayList.size() - 1;
                }
                if (haveRecord < 0) {
                    haveRecord = 0;
                }
                LogUtil.e("fileByte.length:" + haveRecord);
                mRecordMachine.setCount(haveRecord);
                count = mRecordMachine.getCount();
            }
            //处理文本
            manageText(text);
            //设置当前的按钮状态
            changeViewByState(state);
        }
    }

    /**
     * Writes one sentence's audio to <user>/my/<storyName>Record/<j>.mp4, creating the folder on
     * first use and overwriting any existing file. The stream is closed in finally even when the
     * write throws. Failures are only logged, which leaves that sentence without a file.
     */
    private void writeFileLocal(int j, byte[] fileByte) {
        LogUtil.e("准备开始写" + j);
        try {
            String recordDirPath = MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyName + "Record/";
            File recordDir = new File(recordDirPath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            FileOutputStream fous = new FileOutputStream(recordDirPath + j + SUFFIX);
            try {
                fous.write(fileByte);
                fous.flush();
            } finally {
                fous.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("写入异常");
        }
    }

    /**
     * Set when the recording goes on in the simple screen, which then uses the working folders.
     */
    private boolean handedOver = false;

    /**
     * True once the record button is pressed or a saved story is opened. It decides whether goback
     * asks before leaving and whether gotoSimple saves.
     */
    private boolean hadRecord = false;

    /**
     * Builds the pinyin grid, eight cells per row, from the characters of the sentence at the
     * recorder's current index. Nothing happens while the list is empty or before the recorder
     * exists.
     */
    private void setRecyclerView() {
        //设置拼音的RecyclerView
        if (arrayList != null && mRecordMachine != null && arrayList.size() != 0) {
            charArr = new ArrayList<>();
            for (char c : arrayList.get(mRecordMachine.getCount()).toCharArray()) {
                charArr.add(c);
            }
            mAdapter = new RecyclerViewAdapter(RecordActivity.this, charArr);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new GridLayoutManager(RecordActivity.this, 8));
        }
    }

    private void setPinyin() {
        if (!("".equals(text))) {
            if (mark != 2) {
                if (arrayList != null && arrayList.size() != 0) {
                    String s = arrayList.get(mRecordMachine.getCount());
                }
            }
        }
    }

    /**
     * Creates each folder, with its parents, only when it does not exist yet.
     */
    private void createDir(String recordUri, String textUri) {
        File textDir = new File(textUri);
        if (!textDir.exists()) {
            textDir.mkdirs();
        }
        File recordDir = new File(recordUri);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }

    }

    //在后台线程中处理文本
    private void manageText(final String text) {
        // With text and a new story, it shows a non-cancellable progress dialog and runs a
        // SentenceSelectTree with myHandler on a background thread. The 9969 branch of MyHandler
        // dismisses this dialog and installs the sentence list from msg.obj. Empty text shows no
        // dialog and sets mark to 2. Non-empty text on a reopened story leaves mark unchanged.
        LogUtil.e(text);
        if (!("".equals(text.toString()))) {
            if (isCreate) {
                myProgressDialog = new MyProgressDialog.Builder(this, "", "").create();
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        LogUtil.e("onCancel");
                    }
                });
                myProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SentenceSelectTree sentenceSelectTree = new SentenceSelectTree(text, myHandler);
                        sentenceSelectTree.getData();
                    }
                }).start();
                mark = -2;
            }
        } else {
            mark = 2;
        }

    }

    /**
     * 初始化控件
     */
    private void init() {
        // Looks up the views and routes most buttons to onClick. The pinyin checkbox instead sends
        // message 2, so the grid redraws on the handler. The empty listener on mRelativeLayout
        // makes that area consume taps.
        recordImageView = (ImageView) findViewById(R.id.image_animation);
        informationTV = (TextView) findViewById(R.id.tv_popup_recording_information);
        finishBtn = (Button) findViewById(R.id.btn_popup_recording_sure);
        recordBtn = (Button) findViewById(R.id.btn_popup_recording_record);
        beforeBtn = (Button) findViewById(R.id.btn_popup_recording_listening_before);
        afterBtn = (Button) findViewById(R.id.btn_popup_recording_listening_after);
        listenBtn = (Button) findViewById(R.id.btn_popup_recording_listening);
        gobackBtn = (Button) findViewById(R.id.btn_popup_recording_goback);
        saveBtn = (Button) findViewById(R.id.btn_popup_recording_save);
        showPinYin = (CheckBox) findViewById(R.id.cb_record_if_pinyin);
        recordBtnText = (TextView) findViewById(R.id.tv_text_record);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.tv_popup_recording_layout_3);

        finishBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        beforeBtn.setOnClickListener(this);
        afterBtn.setOnClickListener(this);
        listenBtn.setOnClickListener(this);
        gobackBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        // The play-all button is the view with id no_use_top_center.
        listenAllBtn = (Button) findViewById(R.id.no_use_top_center);
        listenAllBtn.setOnClickListener(this);
        information2TV = (TextView) findViewById(R.id.tv_popup_recording_information_right);
        showPinYin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myHandler.sendEmptyMessage(2);
            }
        });
        sharedBtn = (Button) findViewById(R.id.btn_single_record_share);
        sharedBtn.setOnClickListener(this);
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        publishBtn = (Button) findViewById(R.id.btn_single_record_publish);
        publishBtn.setOnClickListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_pinyin_ly);

        stopRecordBtn = (Button) findViewById(R.id.stop_record);
        stopRecordBtn.setOnClickListener(this);
        allReRecordBtn = (Button) findViewById(R.id.btn_popup_recording_all_re_record);
        allReRecordBtn.setOnClickListener(this);

        deleteBtn = (Button) findViewById(R.id.btn_single_record_delete);
        deleteBtn.setOnClickListener(this);
    }

    /**
     * 处理按钮状态
     */
    void changeViewByState(int state) {
        // Sets only the record button's label, and does nothing before the recorder exists. For
        // IDLE it checks the current sentence's file: a non-empty file means the sentence is
        // recorded, so the label offers re-recording; a missing or zero-length file gives the
        // start label. The other known states get fixed labels.
        if (mRecordMachine != null) {
            switch (state) {
                case RecordMachine.IDLE:
                    String tempString = getString(R.string.btn_start_record);
                    String path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + mRecordMachine.getCount() + SUFFIX;
                    if (new File(path).exists()) {
                        if (new File(path).length() == 0L) {
                            tempString = getString(R.string.btn_start_record);
                        } else {
                            tempString = getString(R.string.btn_restart_record);
                        }
                    } else {
                        tempString = getString(R.string.btn_start_record);
                    }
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
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the two status lines. One is the state name, taken from the state field. The other
     * summarises the total, the number of recorded sentences, the 1-based current position and the
     * current sentence's status. For a total of 10, three non-empty files and index 4, it reads
     * 总共10句,已录制3句;当前第5句 followed by the status.
     */
    private void changeView() {
        String txt = "";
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
        LogUtil.e(txt);
        String path = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + mRecordMachine.getCount() + SUFFIX;
        // The status starts as not recorded. It becomes in progress when temp/<index>/ holds files
        // or the recorder is not idle. A non-empty final file overrides both and marks the
        // sentence as recorded.
        String havRe = "未录制";
        int j = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        j = getJ(j, dir);
        File file = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/" + mRecordMachine.getCount() + "/");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null && files.length != 0) {
                havRe = "录制中";
            }
        }
        if (this.state != RecordMachine.IDLE) {
            havRe = "录制中";
        }
        File file1 = new File(path);
        if (file1.exists() && file1.length() != 0) {
            havRe = "已录制";
        }
        LogUtil.e("mRecordMachine.getCount():" + mRecordMachine.getCount());
        LogUtil.e("new File(path).exists():" + new File(path).exists());
        LogUtil.e("path:" + path);
        informationTV.setText("总共" + mRecordMachine.getTotal() + "句," + "已录制" + j + "句;" + "当前第" + ((mRecordMachine.getCount() + 1)) + "句," + havRe);
        information2TV.setText(txt);
    }

    /**
     * Adds one to j for each non-empty entry in dir and returns it; a missing or non-directory
     * path returns j unchanged. Callers pass 0, so the result is the number of recorded sentences.
     * At least one is required to save, share or publish.
     */
    private int getJ(int j, File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (file1.length() != 0) {
                        j++;
                    }
                }
                LogUtil.e("files.length:" + files.length);
            }
        }
        return j;
    }

    //停止本句
    private void finishRecord() {
        // Asks the recorder to stop the sentence at the local count and redraws with the state it
        // returns.
        LogUtil.e("停止本句");
        state = mRecordMachine.stopThisSentenceRecord(count);
        changeViewByState(state);
        changeView();
    }

    //停止当前句子并切换到上一个句子
    private void afterSentence() {
        // Moves the recorder one sentence back. The view is refreshed only when the recorder
        // reports that the move happened, and then the label is reset to its idle form for the new
        // sentence. Callers read the new index from the recorder afterwards.
        LogUtil.e("上一句");
        if (mRecordMachine.afterSentence(false)) {
            changeView();
            changeViewByState(RecordMachine.IDLE);
        }
    }

    //中间的按钮，播放/暂停/重录
    private void centerBtn() {
        // Clears what exists for the current sentence before recording starts. A zero-length final
        // file only has its temp/<index>/ folder emptied. A non-empty file needs confirmation; the
        // file is then deleted, and recording starts only if the delete succeeded. With no final
        // file, the temp folder is left as it is and the toggle runs directly.
        int sentenceCount = mRecordMachine.getCount();
        final String sentencePath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + sentenceCount + SUFFIX;
        final String sentenceTempPath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp/" + sentenceCount + "/";
        final File sentenceFile = new File(sentencePath);
        if (sentenceFile.exists()) {
            if (sentenceFile.length() == 0L) {
                FileUtil.deleteFolderFile(sentenceTempPath, false);
                btnStartRecord();
            } else {
                MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_this_sentence_is_recored));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean b = sentenceFile.delete();
                        FileUtil.deleteFolderFile(sentenceTempPath, false);
                        if (b) {
                            btnStartRecord();
                        } else {
                            CustomToast.showToast(RecordActivity.this, getString(R.string.repeat_record_activity_delete_error));
                        }
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        } else {
            btnStartRecord();
        }
    }

    /**
     * Toggles the recorder and acts on the state it returns. RECORDING stamps the start time and
     * starts the record animation. Any other state adds the take's length to the total and shows
     * the paused toast.
     */
    private void btnStartRecord() {
        state = mRecordMachine.centerBtn();
        changeViewByState(state);
        if (state == RecordMachine.RECORDING) {
            CustomToast.showToast(RecordActivity.this, getString(R.string.record_start));
            recordTimeOne = System.currentTimeMillis();
            startAnimation(0);
        } else {
            recordTimeTital += System.currentTimeMillis() - recordTimeOne;
            CustomToast.showToast(RecordActivity.this, getString(R.string.record_pause));
        }
        changeView();
    }

    //动画开始类型，0：录制， 1：播放
    private void startAnimation(int i) {
        // Sets the matching animated background and keeps it in animationDrawableRecord, so
        // stopAnimation stops whichever animation ran last. Values of i other than 0 and 1 do
        // nothing.
        if (i == 0) {
            recordImageView.setBackgroundResource(R.drawable.ani_record);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        } else if (i == 1) {
            LogUtil.e("播放动画开始");
            recordImageView.setBackgroundResource(R.drawable.ani_play);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        }

    }

    private void stopAnimation() {
        if (animationDrawableRecord != null) {
            animationDrawableRecord.stop();
        }
    }

    /**
     * After confirmation, resets the recorder and the timing total, reloads the grid characters
     * for the recorder's current index, and restores the total to the sentence count before
     * redrawing the status.
     */
    private void allRerecord() {
        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), getString(R.string.rerecord_all));
        myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordMachine.allRerecord();
                recordTimeTital = 0;
                if (charArr != null) {
                    charArr.clear();
                    for (char c : arrayList.get(mRecordMachine.getCount()).toCharArray()) {
                        charArr.add(c);
                    }
                }
                mRecordMachine.setTotal(arrayList.size());
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                changeView();
            }
        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Wraps each sentence in a TextReadEntity, in order, and hands the list to the recorder; the
     * state it returns replaces the field. saveStory calls this between deleting the old .tta and
     * updating the table row.
     */
    private void completed() {
        ArrayList<TextReadEntity> textReadEntities = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            TextReadEntity textReadEntity = new TextReadEntity();
            LogUtil.e("保存：" + arrayList.get(i));
            textReadEntity.setContent(arrayList.get(i));
            textReadEntities.add(textReadEntity);
        }
        state = mRecordMachine.completed(textReadEntities);
    }

    @Override
    public void onClick(View v) {
        // Each if below tests a different view id, so at most one branch runs per click.
        int id = v.getId();
        // Sharing needs a network and at least one recorded sentence. On confirmation, which is
        // the second button in this dialog, the story is saved and published, and the success
        // callback opens ShareActivity.
        if (id == R.id.btn_single_record_share) {
            if (!(NetRequestTool.isNetworkAvailable(this))) {
                CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            } else {
                int j = 0;
                File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                j = getJ(j, dir);
                if (j < 1) {
                    CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                } else {

                    new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text)
                            .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    saveStory(true);
                                    publishStory(new PublishMyOwnStory.PublishBack() {
                                        @Override
                                        public void okBack(int code) {
                                            // The row is read again by id so that the share data
                                            // comes from the stored copy, including its nid and
                                            // random id. A missing row only shows a retry toast.
                                            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{userOwnStory.getId() + ""}, null, null, null);
                                            if (arrayList == null || arrayList.size() == 0) {
                                                CustomToast.showToast(RecordActivity.this, getString(R.string.please_try_again));
                                            } else {
                                                userOwnStory = (UserOwnStory) arrayList.get(0);
                                                StoryInformation storyInformation = new StoryInformation();
                                                storyInformation.setStoryName(userOwnStory.getStoryName());
                                                storyInformation.setStoryNid(userOwnStory.getNid());
                                                storyInformation.setStoryRandomID(userOwnStory.getRandomID());
                                                String tag = userOwnStory.getTag();
                                                String type = "";
                                                // Tags are stored as segments ending in ":" with the
                                                // display name after a "|". Each pass takes the text
                                                // between the segment's first "|" and its ":", then
                                                // drops the segment. "1|Fairy:2|Animal:" gives
                                                // "Fairy Animal ". A segment with no "|" is kept
                                                // whole, because indexOf returns -1 and the start
                                                // becomes 0. Text after the last ":" is ignored.
                                                if (tag != null && !tag.equals("")) {
                                                    StringBuffer stringBuffer = new StringBuffer();
                                                    while (tag.indexOf(":") != -1) {
                                                        LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")) + "");
                                                        stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                                        stringBuffer.append(" ");
                                                        tag = tag.substring(tag.indexOf(":") + 1, tag.length());
                                                    }
                                                    LogUtil.e(stringBuffer.toString() + "");
                                                    storyInformation.setStoryTage(stringBuffer.toString());
                                                }
                                                // Types use the same segment format and the same
                                                // parsing as tags.
                                                type = userOwnStory.getType();
                                                if (type != null && !type.equals("")) {
                                                    StringBuffer stringBuffer = new StringBuffer();
                                                    while (type.indexOf(":") != -1) {
                                                        LogUtil.e(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")) + "");
                                                        stringBuffer.append(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
                                                        stringBuffer.append(" ");
                                                        type = type.substring(type.indexOf(":") + 1, type.length());
                                                    }
                                                    LogUtil.e(stringBuffer.toString() + "");
                                                    storyInformation.setStoryType(stringBuffer.toString());
                                                }
                                                storyInformation.setStoryPictureUrl(userOwnStory.getPicture());
                                                Intent intent = new Intent(RecordActivity.this, ShareActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("myStory", storyInformation);
                                                intent.putExtras(bundle);
                                                startActivity(intent);

                                            }
                                        }

                                        @Override
                                        public void error(int errorCode) {
                                            CustomToast.showToast(RecordActivity.this, getString(R.string.please_try_again));
                                        }
                                    });
                                }
                            }).create().show();

                }
            }
        }
        if (id == R.id.btn_popup_recording_listening) {
            listenSentence();
        }
        if (id == R.id.stop_record) {
            finishRecord();
        }
        if (id == R.id.btn_popup_recording_listening_before) {
            LogUtil.e("count:" + count);
            // Stepping back is refused on sentence 0. Otherwise count is re-read from the recorder
            // and the grid is refilled for the new sentence.
            if (count > 0) {
                afterSentence();

                count = mRecordMachine.getCount();
                charArr.clear();
                for (char c : arrayList.get(count).toCharArray()) {
                    charArr.add(c);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                CustomToast.showToast(this, R.string.deails_acitivity_this_is_last_one);
            }
        }
        if (id == R.id.btn_popup_recording_listening_after) {

            LogUtil.e("count:" + count);
            // Moving on is refused at the last index, size - 1.
            if (count < arrayList.size() - 1) {
                nextSentence();
                count = mRecordMachine.getCount();
                //在主线程中保存
                myHandler.post(() -> {
                    if (!(count == 0)) {
                        if (count % 8 == 0) {
                            boolean aotuSave = true;
                            if (aotuSaveArrayList.size() == 0) {
                                aotuSaveArrayList.add(count);
                            } else {

                                for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                                    if ((count == aotuSaveArrayList.get(i))) {
                                        aotuSave = false;
                                    }
                                }
                            }
                            if (aotuSave) {
                                int j1 = 0;
                                File dir1 = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                                j1 = getJ(j1, dir1);
                                if (j1 > 0) {
                                    saveStory(false);
                                }
                            }
                        }
                    }
                });
                charArr.clear();
                for (char c : arrayList.get(count).toCharArray()) {
                    charArr.add(c);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                //如果已经是最后一句，则不能向后
                CustomToast.showToast(this, R.string.repeat_record_activity_all_record_is_finish);
            }
        }
        if (id == R.id.btn_popup_recording_record) {
            // hadRecord is set on the press itself, before any confirmation dialog, so leaving
            // afterwards always asks first.
            hadRecord = true;
            centerBtn();
        }
        if (id == R.id.btn_popup_recording_all_re_record) {
            allRerecord();
        }
        if (id == R.id.btn_popup_recording_sure) {
            // The finish button only hands the sentences to the recorder. It deletes no .tta and
            // does not update the table row; saveStory does both.
            completed();
            CustomToast.showToast(this, getString(R.string.complaint_all));
        }
        if (id == R.id.btn_popup_recording_goback) {
            goback();
        }
        if (id == R.id.btn_popup_recording_save) {
            // Saving needs at least one non-empty sentence file.
            int j = 0;
            File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
            j = getJ(j, dir);
            if (j < 1) {
                CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                return;
            }
            boolean isok = saveStory(true);
            if (!isok) {
                CustomToast.showToast(this, getString(R.string.record_acitivty_motify_story_name));
            }
        }
        // Publishing has the same checks as sharing. Confirmation saves the story and then
        // publishes it with no callback.
        if (id == R.id.btn_single_record_publish) {
            if (!(NetRequestTool.isNetworkAvailable(this))) {
                CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            } else {
                int j = 0;
                File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
                j = getJ(j, dir);
                if (j < 1) {
                    CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                } else {
                    MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text);
                    myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveStory(true);
                            publishStory(null);
                        }
                    }).create().show();
                }
            }
        }
        if (id == R.id.no_use_top_center) {
            listenRecordAll();
        }
        if (id == R.id.btn_single_record_delete) {
            // Deletion asks twice: once in this dialog and again in deleteStory's own dialog.
            MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_delete_text);
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    deleteStory();
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    private void publishStory(PublishMyOwnStory.PublishBack callback) {
        // Checks the network again, since the confirmation dialog runs some time after the first
        // check. The callback, which may be null, is passed on to the publisher.
        if (!(NetRequestTool.isNetworkAvailable(this))) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(this);
            LogUtil.e("准备发布");
            publishMyOwnStory.publishSelectHasPrice(userOwnStory, callback);
        }
    }


    /**
     * Removes the downloaded-list entry whose url is "local:" plus the story id, broadcasts a list
     * update and clears the recordings. isSave is set to false after finish(), which still takes
     * effect because finish only schedules onDestroy; onDestroy then deletes the written-story row
     * as well.
     */
    private void deleteStory() {
        new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text)
                .setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"local:" + userOwnStory.getId()});
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        mRecordMachine.allRerecord();
                        hadRecord = false;
                        finish();
                        isSave = false;
                    }
                }).create().show();
    }

    private void listenRecordAll() {
        LogUtil.e("试听全部");

        // The value listenAll returns is replaced by getState, so the redraw uses the recorder's
        // state after the call.
        state = mRecordMachine.listenAll();
        state = mRecordMachine.getState();
        changeViewByState(state);
        changeView();
    }

    private void listenSentence() {
        // Same pattern as listenRecordAll, but for the current sentence only.
        state = mRecordMachine.listen();
        state = mRecordMachine.getState();
        changeViewByState(state);
        changeView();
    }

    private void goback() {
        // With no recording, the row is deleted and the screen closes at once. Otherwise a
        // three-button dialog offers cancel, save and close, or close without saving; in the last
        // case the row survives only if it was saved before.
        if (hadRecord) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text);
            myAlertDialog.set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveStory(true);
                    finish();
                }
            }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isSave) {
                        finish();
                    } else {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                        finish();
                    }
                }
            }).create().show();

        } else {
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
            finish();
        }
    }

    //下一句
    private void nextSentence() {
        // Moves the recorder forward and resets the label to its idle form. The caller re-reads
        // the index, and the autosave check follows.
        LogUtil.e("下一句");
        mRecordMachine.nextSentence(false);
        changeView();
        changeViewByState(RecordMachine.IDLE);
    }

    //上一句
    private void beforeSentence() {
        // Branches on mark. 0 and 2 only show a message. 1 steps the local number back unless it
        // is already 0, and in that case gives the record button the re-record text and
        // background.
        switch (mark) {
            case 0:  //这是第一句
                CustomToast.showToast(this, getString(R.string.record_activity_this_is_first_one));
                break;
            case 1:   //正常显示状态

                if (number == 0) {//已经到了文章头了,不能再向前了
                    CustomToast.showToast(this, getString(R.string.record_activity_this_is_first_one));
                } else {
                    number--;
                    setPinyin();
                    recordBtn.setText("重录");
                    CustomToast.showToast(this, getString(R.string.record_activity_go_last_one));
                    recordBtn.setBackgroundResource(R.drawable.btn_re_recording_false);
                }
                break;
            case 2: //异常状态
                CustomToast.showToast(this, getString(R.string.record_activity_cannot_find_content));
                break;

            default:
                break;
        }
    }

    /**
     * Removes <user>/my/<recordName>.tta if it exists, so each save starts without a bundle file.
     */
    private void deleteTTA() {
        File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + recordName + ".tta");
        if (file.exists()) {
            file.delete();
        }
    }

    //保存录音信息到数据库
    private void save2DB() {
        // Points the story at its .tta path, stamps the change time, and writes it with the intro,
        // tag and type into the row that has the same file name; the time goes into the
        // my_story_create_time column. The row is then read back, so later lookups by id, such as
        // sharing, use the stored object.
        userOwnStory.setRecording(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + recordName + ".tta");
        userOwnStory.setChangeTime(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_story_create_time", userOwnStory.getChangeTime());
        contentValues.put("my_story_recording", userOwnStory.getRecording());
        contentValues.put("my_story_intro", userOwnStory.getIntro());
        contentValues.put("my_story_tag", userOwnStory.getTag());
        contentValues.put("my_story_type", userOwnStory.getType());
        dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{recordName + ""});
        ArrayList<Object> arrayList2 = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{userOwnStory.getFileName()}, null, null, null);
        userOwnStory = (UserOwnStory) arrayList2.get(0);
    }

    //保存当前的录音信息
    private boolean saveStory(boolean toShowToast) {
        // The steps run in a fixed order: the old .tta is deleted, the recorder is handed the
        // sentences, and only then is the row updated with the .tta path. The method returns true
        // on every path. toShowToast is false only for the silent autosave.
        isSave = true;
        LogUtil.e(recordName);
        deleteTTA();
        LogUtil.e(recordName);
        isSave = true;
        completed();
        LogUtil.e(recordName);
        save2DB();
        LogUtil.e(recordName);
        if (toShowToast) {
            CustomToast.showToast(RecordActivity.this, R.string.baby_information_acitivity_save);
        }
        return true;
    }

    /**
     * Created on the main thread in onCreate, so every branch runs there. Each if tests one
     * message code on its own, with no else.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.e("msg.what " + msg.what);

            // Sent from onCreate after a saved bundle is parsed. The sentences are ready, so mark
            // becomes 1, the total is set, and the status and grid are built.
            if (msg.what == 331154) {
                mark = 1;
                mRecordMachine.setTotal(arrayList.size());
                changeView();
                setPinyin();
                setRecyclerView();
            }
            // Carries the new sentence list in msg.obj. The progress dialog shown by manageText is
            // closed first.
            if (msg.what == 9969) {
                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                }
                arrayList = (ArrayList<String>) msg.obj;
                mark = 1;
                mRecordMachine.setTotal(arrayList.size());
                changeView();
                setPinyin();
                setRecyclerView();
            }
            // Playback has ended, so the recorder is put back to idle, the state field follows it,
            // and the animation stops.
            if (msg.what == 0) {
                LogUtil.e("播放完成");
                mRecordMachine.setState(RecordMachine.IDLE);
                state = mRecordMachine.getState();
                LogUtil.e("播放完成" + mRecordMachine.getState());
                changeView();
                stopAnimation();
            }
            // Refills the grid for the recorder's current sentence. charArr and mAdapter must
            // already exist.
            if (msg.what == 1) {
                LogUtil.e("收到更新拼音通知");
                LogUtil.e(mRecordMachine.getCount() + "");
                charArr.clear();
                for (char c : arrayList.get(mRecordMachine.getCount()).toCharArray()) {
                    charArr.add(c);
                }
                mAdapter.notifyDataSetChanged();
            }
            // Pinyin toggle sent by the checkbox. It is ignored until the grid exists.
            if (msg.what == 2 && mAdapter != null) {
                LogUtil.e("有无拼音切换");
                mAdapter.setSetPinyin(showPinYin.isChecked());
                mAdapter.notifyDataSetChanged();
            }
            if (msg.what == ImRecordStateMode.RECORD_OVER) {
                stopAnimation();
            }
            if (msg.what == ImRecordStateMode.PLAY_START) {
                startAnimation(1);
            }

            if(msg.what==ImRecordStateMode.PLAY_PAUSE){
                stopAnimation();
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Resets the screen marker and, when the recorder was created, releases both of its
        // resources.
        super.onDestroy();
        MyApplication.getInstance().setActivityWhere(0);

        if (mRecordMachine != null) {
            mRecordMachine.release();
            mRecordMachine.releaseImRecordStateMode();
        }

        // Both working folders are removed when the activity is destroyed, unless the recording was
        // handed on to the simple screen, which goes on in them. Only the .tta file written during a
        // save survives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handedOver) {
                    return;
                }
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE + MyConstant.getUserName(RecordActivity.this) + "/my/" + recordName + "temp/", true);
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE + MyConstant.getUserName(RecordActivity.this) + "/my/" + recordName + "Record/", true);
            }
        }).start();
        // An unsaved story loses its table row. dbManager is null when onCreate redirected to
        // registration.
        if (!isSave && dbManager != null) {
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. Only the first press, not the repeats sent while the key
        // is held, runs goback, so the system never closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                goback();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // A recording still running when the screen leaves the foreground is toggled off through
        // btnStartRecord, bypassing centerBtn's file checks. Its time is added to the total and
        // the pause toast shows.
        super.onStop();
        if (mRecordMachine != null && mRecordMachine.getState() == RecordMachine.RECORDING) {
            btnStartRecord();
        }
    }
}
