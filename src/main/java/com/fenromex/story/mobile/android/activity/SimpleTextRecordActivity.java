/*
 * Drives a screen where a story is read aloud sentence by sentence and then saved, shared or
 * published. onCreate either registers a new database row under a timestamped file name and hands
 * the text to SentenceSelectTree on a background thread, or reopens the saved .tta file, writing
 * each sentence's audio to a numbered .mp4 and collecting the sentences. Both paths end in a
 * MyHandler message that installs the list and sets the RecordMachine total. Item clicks move the
 * machine's sentence index before recording or playing. Saving passes the sentences to
 * RecordMachine.completed and updates the row.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import butterknife.Bind;
import butterknife.OnClick;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.SimpleTextRecordAdapter;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimpleTextRecordActivity extends CompatStatusBarActivity {
    @Bind(R.id.recyclelistview)
    RecyclerView mRecyclerView;
    SimpleTextRecordAdapter mSimpleTextRecordAdapter;
    /**
     * Assigned at the end of onCreate. setRecyclerView passes it to the adapter only from handler
     * messages, which run after onCreate has returned, so the adapter never receives it unset.
     */
    SimpleTextRecordAdapter.OnItemClickListener OnItemClickListener;
    /**
     * Built with Handler's no-argument constructor in onCreate, so it runs on the main thread's
     * looper; messages posted from the background sentence thread are handled on the UI thread.
     */
    MyHandler myHandler;
    private MyProgressDialog myProgressDialog;
    private UserOwnStory userOwnStory;
    private boolean isCreate = true; // 判断该故事是否是第一次制作

    private String storyName = ""; // 制作后的故事名称
    private String recordName; // 录音的名称
    private String recordUri = ""; // 录音文件的uri
    private String textUri = ""; // 文本文件的uri
    private String text = ""; // 整个故事文本

    private boolean hadRecord = false; // 是否在此界面录制过故事
    private boolean isSave = false; // 整个页面是否保存过
    private boolean handedOver = false; // 录音交给高级模式继续，工作目录留给它

    private RecordMachine mRecordMachine; // 录音机器
    private DBManager dbManager; // 数据库管理类
    private int count = 0; // 正在录制的是那个句子
    /**
     * Counts the non-empty audio entries found when reopening. onCreate clamps it to the range 0
     * through list size minus one and uses it as the starting sentence index.
     */
    int haveRecord = 0; // 已经录音数

    private ArrayList<String> arrayList = new ArrayList<>(); // 句子列表

    private int state = RecordMachine.IDLE; //播放器状态
    /**
     * Set to 2 when the text is empty and to -2 while the background sentence job started by
     * manageText is pending. MyHandler sets it to 1 once a sentence list is in place; setPinyin
     * checks it.
     */
    private int mark = 2; //文本处理状态

    private ArrayList<Character> charArr;
    private ArrayList<byte[]> ttaArray;

    /**
     * Start time in milliseconds of the current recording run, and -1 until the first run;
     * btnStartRecord adds each run's length to recordTimeTital.
     */
    private long recordTimeOne = (long) -1;
    private long recordTimeTital = 0;

    private byte[] fileByte;

    /**
     * Plays the recordings through the machine. The returned state is replaced at once by
     * getState, so state holds whatever the machine reports after the call.
     */
    @OnClick(R.id.btn_listen_all)
    public void listenAll() {
        state = mRecordMachine.listenAll();
        state = mRecordMachine.getState();
    }

    /**
     * Moves editing to RecordActivity. If recordings were made here, the story is first saved to
     * its .tta, handedOver stops onDestroy from clearing the folders, and the next screen gets
     * isCreate false. Otherwise the row inserted in onCreate is deleted and the next screen gets
     * isCreate true. finish only schedules the close, so startActivity below still runs.
     */
    @OnClick(R.id.advance_tv)
    public void advanceChange() {
        // The text is copied into the passed story here because the object built for a new story
        // in onCreate does not carry the text.
        userOwnStory.setText(text);

        Intent intent = new Intent(this, RecordActivity.class);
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
        setContentView(R.layout.activity_simple_text_record);
        // init runs right after setContentView because it looks up the toolbar. For a guest
        // account it may open registration and finish, but onCreate still runs to the end.
        init();

        myHandler = new MyHandler();

        Intent intent = getIntent();

        // myStory must be present, since its getFileName is called right away; isCreate defaults
        // to true when the extra is absent.
        userOwnStory = (UserOwnStory) intent.getSerializableExtra("myStory");
        isCreate = intent.getBooleanExtra("isCreate", true);

        dbManager = new DBManager(this, DBHelper.getDBName(this));

        // storyName is the passed file name and is used for folder paths; the display name is kept
        // apart in tempStoryName for the new object.
        storyName = userOwnStory.getFileName();
        String tempStoryName = userOwnStory.getStoryName();

        // The folders come from the logged-in name and the file name. For example, name "u1" and
        // file name "fox" give SDSTORAGE + "u1/my/fox/video/" and ".../fox/recordText/", and
        // createDir makes both.
        recordUri = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/" + "my/" + storyName + "/" + "video/";
        textUri = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/" + "my/" + storyName + "/" + "recordText/";
        createDir(recordUri, textUri);

        String pic = "";
        if (userOwnStory.getPicture() != null) {
            pic = userOwnStory.getPicture();
        }
        // New story: keeps the text, intro, tag, type and picture from the passed object, turning
        // null into "". It then replaces that object with a fresh UserOwnStory whose file name is
        // made unique by the time.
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

            // MMddHHmmss gives ten digits, so file name "fox" becomes "fox" followed by month,
            // day, hour, minute and second. Two starts within the same second get the same name.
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

            // The row exists from here on, so save2DB can update it and goback, advanceChange and
            // onDestroy can delete it by recordName.
            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, userOwnStory);
        } else {
            hadRecord = true; // 保证由此界面跳转到下一个界面的时候，可以正常保存
            isSave = true;
            recordName = storyName;
            LogUtil.e(recordName);
            // Reopening: reads the row for this file name that has a non-empty recording path, and
            // unpacks the .tta named by the first match.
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
                        int index = 0;
                        // Entries come in groups of six, and the sixth of each group (index 5, 11,
                        // 17, ...) is one sentence's audio. With 12 entries, i takes the values 5
                        // and 11, giving 0.mp4 and 1.mp4. Empty entries are still written, as
                        // zero-byte files, but do not add to haveRecord.
                        for (int i = 5; i < ttaArray.size(); i = i + 6) {
                            fileByte = ttaArray.get(i);
                            LogUtil.e("文件大小：" + fileByte.length);
                            if (fileByte.length != 0) {
                                haveRecord += 1;
                            }
                            writeFileLocal(index, fileByte);
                            index += 1;
                        }
                        // The fifth entry of each group (index 4, 10, ...) is the sentence text,
                        // decoded with the platform default charset and kept in the same order as
                        // the audio files.
                        for (int i = 4; i < ttaArray.size(); i = i + 6) {
                            String sentence = new String(ttaArray.get(i));
                            LogUtil.e(sentence);
                            arrayList.add(sentence);
                        }
                        // Posted on the main thread inside onCreate, so it is handled only after
                        // onCreate returns, by which time mRecordMachine and OnItemClickListener
                        // below are set.
                        myHandler.sendEmptyMessage(331154);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e("文件不存在");
                }
            }
        }

        // Built after the reopen branch, so setCount below can use haveRecord. It receives
        // myHandler, the same handler that installs the sentence list.
        mRecordMachine = new RecordMachine(this, recordName, MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/" + "my/", myHandler, ImRecordStateMode.TTA);
        if (!isCreate) {
            // Clamps the value to a valid index. Three sentences that are all recorded give
            // haveRecord 3, which becomes 2, the last sentence. An empty list gives -1, which then
            // becomes 0.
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

        // On reopen, text is still "" because only the new-story branch copies it. manageText
        // therefore just sets mark to 2, and the list comes from the .tta instead.
        manageText(text);

        OnItemClickListener = new SimpleTextRecordAdapter.OnItemClickListener() {
            @Override
            public void click(int positon) {
            }

            @Override
            public void recordClick(int positon) {
                LogUtil.e("recordClick:" + positon);
                mSimpleTextRecordAdapter.changePlayBtn(positon, 1);
                hadRecord = true;

                mRecordMachine.setCount(positon);
                centerBtn();
            }

            @Override
            public void listenClick(int positon) {
                LogUtil.e("listenClick:" + positon);

                // Selects the tapped sentence before calling listen, so listen works on that
                // index.
                mRecordMachine.setCount(positon);

                state = mRecordMachine.listen();
                state = mRecordMachine.getState();
            }
        };
    }

    /**
     * The sentence file is <filePath><storyName>Record/<index>.mp4 and its scratch folder is
     * <filePath><storyName>temp/<index>/. If the file is missing, recording starts at once. A
     * zero-byte file, such as an empty entry written on reopen, counts as not recorded: its
     * scratch folder is cleared and recording starts. A non-empty file prompts first.
     */
    private void centerBtn() {
        int sentenceCount = mRecordMachine.getCount();
        final String sentencePath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/" + sentenceCount + ".mp4";
        final String sentenceTempPath = mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "temp" + "/" + sentenceCount + "/";

        final File sentenceFile = new File(sentencePath);

        if (sentenceFile.exists()) {
            if (sentenceFile.length() == 0) {
                FileUtil.deleteFolderFile(sentenceTempPath, false);
                btnStartRecord();
            } else {
                MyAlertDialog myAlertDialog = new MyAlertDialog(SimpleTextRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_this_sentence_is_recored));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recording restarts only if the old file was removed. If the delete
                        // fails, the user sees an error and the existing recording stays.
                        boolean d = sentenceFile.delete();
                        FileUtil.deleteFolderFile(sentenceTempPath, false);

                        if (d) {
                            btnStartRecord();
                        } else {
                            CustomToast.showToast(SimpleTextRecordActivity.this, getString(R.string.repeat_record_activity_delete_error));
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
     * Calls the machine's centerBtn, and the returned state picks the branch. RECORDING stamps the
     * start time; any other state adds the run to the total. For example, a start at 1000 ms and a
     * stop at 4500 ms add 3500.
     */
    private void btnStartRecord() {
        state = mRecordMachine.centerBtn();
        if (state == RecordMachine.RECORDING) {
            CustomToast.showToast(SimpleTextRecordActivity.this, getString(R.string.record_start));
            recordTimeOne = System.currentTimeMillis();
        } else {
            long recordTimeTwo = System.currentTimeMillis();
            recordTimeTital = recordTimeTital + recordTimeTwo - recordTimeOne;
            CustomToast.showToast(SimpleTextRecordActivity.this, getString(R.string.record_pause));
        }


    }

    /**
     * Builds the adapter once a sentence list exists; with an empty list, or before mRecordMachine
     * is built, nothing is shown. charArr is filled with the characters of the current sentence,
     * and message 1 in MyHandler later refreshes it.
     */
    private void setRecyclerView() {
        LogUtil.e("setRecyclerView");
        if (arrayList != null) {
            if (mRecordMachine != null) {
                if (arrayList.size() != 0) {
                    charArr = new ArrayList<Character>();
                    for (char c : arrayList.get(mRecordMachine.getCount()).toCharArray()) {
                        charArr.add(Character.valueOf(c));
                        LogUtil.e(c + "");
                    }
                    mSimpleTextRecordAdapter = new SimpleTextRecordAdapter(this, OnItemClickListener, arrayList);
                    mRecyclerView.setAdapter(mSimpleTextRecordAdapter);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                }
            }
        }
    }

    /**
     * Writes one sentence's audio to my/<storyName>Record/<index>.mp4, making the folder first. An
     * I/O failure is only logged, leaving that sentence without a file. On reopen, recordName
     * equals storyName, so this is the Record folder that onDestroy clears.
     */
    private void writeFileLocal(int index, byte[] fileByte) {
        LogUtil.e("准备开始写" + index);
        try {
            String recordDirPath = MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/" + "my/" + storyName + "Record/";
            File recordDir = new File(recordDirPath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            FileOutputStream fous = new FileOutputStream(recordDirPath + index + ".mp4");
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
     * Only a new story with text is handed off: a non-cancellable progress dialog is shown, and
     * SentenceSelectTree.getData runs on a new thread with myHandler. The dialog is dismissed in
     * MyHandler's 9969 branch. Non-empty text on reopen does nothing, and empty text sets mark to
     * 2.
     */
    private void manageText(String text) {
        LogUtil.e(text);
        if (!"".equals(text.toString())) {

            if (isCreate) {
                myProgressDialog = new MyProgressDialog.Builder(this, "", "").create();
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setCancelable(false);
                this.myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
     * mkdirs also creates any missing parents, such as the my/ and story folders, so these two
     * calls build the full tree.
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

    /**
     * Marks this screen in MyApplication (reset to 0 in onDestroy), styles the toolbar, pauses
     * other playback and sends a guest user to registration.
     */
    private void init() {

        MyApplication.getInstance().setActivityWhere(2);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From API 19 on, the toolbar is tinted and the status bar is made immersive with the same
        // color; older versions hide both.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.commandColorActvity);
            mToolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        if (MyApplication.getInstance().getMediaPlayerManager() != null) {
            LogUtil.e("不为空");
            // The pause broadcast goes out only when the player is in STATE_PLAYER; other states
            // are left alone.
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }

        String mark = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + mark);
        // When the guest preference holds "0" for is_set_pass and the logged-in name equals the
        // guest name, registration opens and this screen finishes.
        if ("0".equals(mark)) {
            if (SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name").equals(SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"))) {
                Intent intent2 = new Intent(this, RegisterAcitivity.class);
                intent2.putExtra("UserFragment", "UserFragment");
                startActivityForResult(intent2, 1);
                finish();
            }
        }

    }

    private void setPinyin() {

        if (!"".equals(text)) {
            if (mark != 2) {
                if (arrayList != null) {
                    if (arrayList.size() != 0) {

                        String s = arrayList.get(mRecordMachine.getCount());

                    }
                }
            }
        }
    }

    /**
     * Second confirmation after deleteBtn, with cancel as the first button. On confirm, it removes
     * the DB_STORY_TABLE row whose url is "local:" plus the story id, broadcasts a list update,
     * calls allRerecord and finishes.
     */
    private void deleteStory() {
        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text);
        myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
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
                // isSave is cleared after finish, which only schedules the close, so onDestroy
                // still sees false and also deletes the write-story row.
                isSave = false;
            }
        }).create().show();
    }

    /**
     * First of two confirmations; its sure button opens deleteStory's dialog rather than deleting
     * anything.
     */
    @OnClick(R.id.btn_single_record_delete)
    public void deleteBtn() {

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

    @OnClick(R.id.btn_single_record_share)
    public void sharedBtn() {

        // Sharing needs a network and at least one non-empty sentence file. After confirmation it
        // saves and publishes, and on success opens ShareActivity with the story's details.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        int getJ = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        // getJ counts only non-empty files in the Record folder, so zero-byte placeholders written
        // on reopen do not count.
        if (getJ(getJ, dir) < 1) {
            CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
            return;
        }

        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text);
        myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // saveStory runs first so that userOwnStory is the reloaded row with an id, which
                // the publish call and the query below use.
                saveStory(true);
                publishStory(new PublishMyOwnStory.PublishBack() {
                    @Override
                    public void okBack(int data) {
                        // Re-reads the row by id before copying its name, nid, random id and
                        // picture into StoryInformation; a missing row shows the retry message.
                        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
                                DBHelper.DB_USE_WRITE_STORY_TABLE,
                                null,
                                DBHelper.ID + " = ?",
                                new String[]{userOwnStory.getId() + ""},
                                null, null, null);
                        if (arrayList == null || arrayList.size() == 0) {
                            CustomToast.showToast(SimpleTextRecordActivity.this, getString(R.string.please_try_again));
                            return;
                        }
                        userOwnStory = (UserOwnStory) arrayList.get(0);
                        StoryInformation storyInformation = new StoryInformation();

                        storyInformation.setStoryName(userOwnStory.getStoryName());
                        storyInformation.setStoryNid(userOwnStory.getNid());
                        storyInformation.setStoryRandomID(userOwnStory.getRandomID());
                        String tag = userOwnStory.getTag();
                        // Keeps the text between the first '|' and the first ':' of each segment.
                        // For example, "1|Fairy:2|Animal:" becomes "Fairy Animal ". A segment
                        // without '|' is taken from its start.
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

                        // Type goes through the same segment parse as tag above.
                        String type = userOwnStory.getType();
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

                        storyInformation.setStoryPictureUrl(userOwnStory.getPicture());

                        Intent intent1 = new Intent(SimpleTextRecordActivity.this, ShareActivity.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("myStory", storyInformation);
                        intent1.putExtras(bundle1);
                        startActivity(intent1);
                    }

                    @Override
                    public void error(int statusCode) {
                        CustomToast.showToast(SimpleTextRecordActivity.this, getString(R.string.please_try_again));
                    }
                });

            }
        }).create().show();
    }


    @OnClick(R.id.btn_single_record_goback)
    public void goBackBtn() {
        goback();
    }

    /**
     * Same checks and confirmation as sharedBtn, but it publishes with no callback, so this screen
     * does nothing after success or failure.
     */
    @OnClick(R.id.btn_single_record_publish)
    public void publishBtn() {

        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        int getJ = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        if (getJ(getJ, dir) < 1) {
            CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
            return;
        }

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

    /**
     * Runs the same steps as publishBtn, including the network check and the publish call after
     * saving.
     */
    @OnClick(R.id.btn_single_record_save)
    public void saveBtn() {

        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            return;
        }
        int getJ = 0;
        File dir = new File(mRecordMachine.getFilePath() + mRecordMachine.getStoryName() + "Record/");
        if (getJ(getJ, dir) < 1) {
            CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
            return;
        }

        MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text);
        myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveStory(true);
                publishStory(null);
            }
        }).create().show();
    }

    /**
     * Returns the start value plus the number of non-empty files directly in dir; a missing dir or
     * a failed listing returns the start value. For example, a 2048-byte 0.mp4 and a 0-byte 1.mp4
     * with start 0 give 1.
     */
    private int getJ(int getJ, File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.length() != 0) {
                        ++getJ;
                    }
                }
                LogUtil.e("files.length:" + files.length);
            }
        }
        return getJ;
    }

    /**
     * Order matters. isSave is set first so onDestroy keeps the row. The old .tta at the path
     * save2DB stores is deleted before completed hands the sentences to the machine, and then the
     * row is updated and reloaded. It always returns true.
     */
    private boolean saveStory(boolean isToast) {
        isSave = true;
        LogUtil.e(recordName);
        deleteTTA();
        LogUtil.e(recordName);

        isSave = true;
        completed();
        LogUtil.e(recordName);

        save2DB();
        LogUtil.e(recordName);

        if (isToast) {
            CustomToast.showToast(this, R.string.baby_information_acitivity_save);
        }

        return true;
    }

    private void deleteTTA() {
        // This is the same my/<recordName>.tta path that save2DB writes into the recording column.
        File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/" + "my/" + recordName + ".tta");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Updates the row for recordName with the .tta path and the times, then reloads it by file
     * name. The reloaded object replaces userOwnStory and carries the id that sharedBtn queries
     * by.
     */
    private void save2DB() {
        userOwnStory.setRecording(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/" + "my/" + recordName + ".tta");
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

    /**
     * Wraps each sentence in a TextReadEntity, in list order, for the machine's completed call;
     * the returned state is kept in state.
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

    private void publishStory(PublishMyOwnStory.PublishBack publishBack) {

        // The network is checked again at call time, after the confirmation dialog has waited on
        // the user.
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(this);
            LogUtil.e("准备发布");
            publishMyOwnStory.publishSelectHasPrice(userOwnStory, publishBack);
        }

    }

    /**
     * Back goes to goback only on its first press event (repeat count 0). Every back event, held
     * repeats included, is consumed by returning true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                goback();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the foreground while recording runs btnStartRecord, the record button's path, so the
     * machine's centerBtn acts again and the run's time is added to the total.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mRecordMachine.getState() == RecordMachine.RECORDING) {
            btnStartRecord();
        }
    }

    /**
     * With recordings made here, it offers cancel, save and finish, or finish without saving; the
     * last option deletes the row only if nothing was saved. Without recordings, the row is
     * deleted and the screen closes.
     */
    private void goback() {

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

    @Override
    protected void onDestroy() {
        // Releases the machine, clears the working folders on a background thread and deletes the
        // row if the story was never saved.
        super.onDestroy();
        MyApplication.getInstance().setActivityWhere(0);
        if (mRecordMachine != null) {
            mRecordMachine.release();
            mRecordMachine.releaseImRecordStateMode();
        }

        // 删除录音文件夹下的文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears the working directories on a background thread, unless the recording went
                // on in the advanced screen, which uses them. Only the .tta written by saveStory keeps
                // the recordings.
                if (handedOver) {
                    return;
                }
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE + MyConstant.getUserName(SimpleTextRecordActivity.this) + "/" + "my/" + recordName + "temp" + "/", true);
                FileUtil.deleteFolderFile(MyConstant.SDSTORAGE + MyConstant.getUserName(SimpleTextRecordActivity.this) + "/" + "my/" + recordName + "Record" + "/", true);
            }
        }).start();

        // isSave is true for reopened stories and after any saveStory, so only rows of unsaved new
        // stories are deleted.
        if (!isSave && dbManager != null) {
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
        }

    }

    /**
     * Runs on the main thread. Codes 331154 and 9969 set the total and build the list view; 0
     * resets the machine to IDLE; 1 and 2 refresh the adapter.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.e("msg.what " + msg.what);
            // Reopen path: arrayList was already filled from the .tta, so only the total and the
            // views are set.
            if (msg.what == 331154) {
                mark = 1;
                mRecordMachine.setTotal(arrayList.size());
                setPinyin();
                setRecyclerView();
            }
            if (msg.what == 9969) {
                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                }
                // New-story path: msg.obj must be an ArrayList<String> of sentences. It replaces
                // the list, and the progress dialog from manageText closes.
                arrayList = (ArrayList<String>) msg.obj;
                mark = 1;
                mRecordMachine.setTotal(arrayList.size());
                setPinyin();
                setRecyclerView();
            }


            if (msg.what == 0) {
                LogUtil.e("播放完成");
                mRecordMachine.setState(RecordMachine.IDLE);
                state = mRecordMachine.getState();
                LogUtil.e("播放完成" + mRecordMachine.getState());
            }

            // Rebuilds charArr from the sentence at the machine's current index. This relies on
            // setRecyclerView having already created charArr and the adapter.
            if (msg.what == 1) {
                LogUtil.e("收到更新拼音通知");
                LogUtil.e(mRecordMachine.getCount() + "");
                charArr.clear();
                for (char c : arrayList.get(mRecordMachine.getCount()).toCharArray()) {
                    charArr.add(Character.valueOf(c));
                }
                mSimpleTextRecordAdapter.notifyDataSetChanged();
            }

            if (msg.what == 2) {
                LogUtil.e("有无拼音切换");
                mSimpleTextRecordAdapter.notifyDataSetChanged();
            }

            if (msg.what == ImRecordStateMode.RECORD_OVER) {

            }

            if (msg.what == ImRecordStateMode.PLAY_START) {


            }

            if (msg.what == ImRecordStateMode.PLAY_PAUSE) {


            }
        }
    }
}
