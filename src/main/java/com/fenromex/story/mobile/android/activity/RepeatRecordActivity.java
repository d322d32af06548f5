/*
 * Runs a sentence-by-sentence read-along recorder for one story. Cut points parsed from a PAU file
 * split the story audio into sentences, and mMediaPlayer plays them one at a time under a
 * CountDownTimer that pauses it at each sentence end. Each recording is written as numbered
 * segments in a temp folder; recordRelease joins them with mp4parser into one file per sentence
 * and records its path in arrRecordUrl under the sentence index. Saving builds an ATA file from
 * that map and inserts or updates the draft row of the write-story table, which publish, share and
 * the simple screen then read back. The state shared across the screen is xini (the current
 * sentence), musicPauseDots, tempCount, state and isRecoding. Story playback has to start before
 * recording is allowed, and pending segments are merged before moving, listening, saving or
 * leaving.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.MusicPauseDot;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.ATAFileCreate;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MP3ToPCMUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.ParsePAUFile;
import com.fenromex.story.mobile.android.util.ParserATASetFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟读和重录是一个页面
 */
public class RepeatRecordActivity extends CompatStatusBarActivity implements View.OnClickListener {
    /**
     * Message code on which MyHandler marks the ATA parse as finished by setting parserAtaIsOk to
     * 2; nothing in this class sends it.
     */
    public static final int PARSER_ATAFILE = 9509;

    /**
     * Second player that plays the user's own recordings: one sentence file, or the merged temp
     * file of all sentences. It is created on the first listen press. Most story and record
     * buttons refuse to act, or pause it, while it plays.
     */
    MyMediaPlayer auditionMediaPlayer;
    /**
     * Single recorder, built and configured in initRecord, reused after each reset() in
     * pauseRecord, and released in onDestroy.
     */
    private MediaRecorder recorder;


    /**
     * Sentence cut points in the story audio, as the values passed to seekTo. With n points there
     * are n + 1 sentences: sentence 0 runs from 0 to dots[0], sentence i from dots[i-1] to
     * dots[i], and sentence n from dots[n-1] to the end of the track. The list stays null until a
     * PAU file has been parsed, and many buttons check that first.
     */
    private ArrayList<Integer> musicPauseDots;
    private ArrayList<MusicPauseDot> mMusicPauseDots;
    /**
     * Source story being read along; it supplies the audio path, picture, type and tag strings,
     * and the nid used to look it up.
     */
    private StoryInformation storyInformation;

    /**
     * Draft row of the write-story table. After insert it is replaced by the row read back from
     * the database, so getId() holds the database id used by the tag update and the share
     * callback.
     */
    private UserOwnStory mUserOwnStory;

    private DBManager dbManager;
    private ImageView recordImageView;
    private ImageView defaultImage;
    private AnimationDrawable animationDrawableRecord;
    /**
     * Main-thread handler. The parse threads and the playback code report through it, and it
     * starts and stops the record and play animations.
     */
    private MyHandler mMyHandler;
    private MyProgressDialog mProgressDialog;
    private TextView informationTV;
    private TextView informationTV2;
    private TextView startRecordText;
    private Button listenAllBtn;
    private Button deleteBtn;
    private Button sharedBtn;
    private Button startBtn;
    private ListView listView;
    private ImageView btnChangePAUPoint;
    private MyButton publishBtn;
    /**
     * countDownTimer pauses playback at the end of a sentence started by next, previous or replay;
     * countDownTimer2 does the same for playPauseMp3. Each is cancelled before it is replaced, so
     * at most one end-of-sentence pause is pending per timer.
     */
    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimer2;

    private String fileName;
    private String filePath;
    /**
     * File-name key of the draft. It is the story name, with currentTimeMillis appended on
     * creation when a draft of that name already exists. It names the ATA file, the record folder,
     * every sentence file and the temp folder, and it is the value matched against
     * my_story_file_name.
     */
    private String recordName;
    /**
     * Path of the PAU cut-point file. It starts as the intent's path, is replaced by the story's
     * sentence file when that file exists, and otherwise falls back to the default under the
     * user's story folder.
     */
    private String pauPath;
    /**
     * Display name stored as the draft's story name; unlike recordName it never gets the time
     * suffix.
     */
    private String viewName = "";

    /**
     * True from recorder.start() in startRecord until pauseRecord. Most buttons refuse to act, or
     * pause the recording, while it is set.
     */
    private boolean isRecoding = false;

    private MyButton liSenBtn;
    private MyButton rePlayBtn;

    private MyButton completeAllBTN;
    private MyButton goBackBtn;
    private Button nextBtn;
    private Button previousBtn;
    private Button recordBtn;
    private MyButton allClearBtn;
    private MyButton saveBtn;
    /**
     * Cleared in onDestroy so MyHandler does not start playback on the released player when a
     * parse result arrives late.
     */
    boolean activityIsAlive;
    /**
     * ATA parse state: 0 not started or failed, 1 parsing on a background thread, 2 done. Both
     * listen buttons refuse to act while it is 1, because arrRecordUrl is still being filled.
     */
    private int parserAtaIsOk = 0;
    /**
     * Becomes 2 once getArrayFromFile has run or message 212 arrives. The cut-point button only
     * starts decoding again while it is not 2.
     */
    private int parserPAUIsOk = 0;

    /**
     * Plays the story audio itself. Its source is set in playPauseMp3, or by the first next press
     * when the story has not started yet.
     */
    private MyMediaPlayer mMediaPlayer = new MyMediaPlayer();

    //是否是新建的
    private boolean isCreate = true;
    //是否保存过
    private boolean isSave = false;

    //是否录制过
    private boolean hadRecord = false;
    /**
     * Set when story playback has been started by the first replay or next press or by a parse
     * result in MyHandler. Recording is refused until it is set. Once it is set, replay plays the
     * current sentence instead of loading the story.
     */
    private boolean isStartPlay = false;

    /**
     * Recorder state read by the record button: 0 idle, 2 recording. startRecord sets 2 after
     * prepare, and pauseRecord sets it back to 0.
     */
    private int state = 0;

    /**
     * Start of the sentence chosen by lastPlaySentence, kept in a field so its seek-complete
     * listener can read it.
     */
    int finalCuPosition = 0;
    /**
     * Files of the record folder listed by allResetRecord and deleted when the user confirms the
     * clear.
     */
    File[] listFileDelete = null;

    /**
     * Maps each sentence index to its merged recording under <user>/my/<recordName>record/.
     * Mp4Parser and the ATA parse fill it. A re-record removes one entry, and clear-all empties
     * it. Saving and listen-all use its keys as sentence numbers.
     */
    private Map<Integer, String> arrRecordUrl = new HashMap<>();
    /**
     * Number of temp segments recorded for the current sentence since the last merge. startRecord
     * raises it before prepare and lowers it again if prepare fails, and pauseRecord lowers it
     * when stop fails. recordRelease merges the counted segments and resets it to 0.
     */
    private int tempCount = 0;
    /**
     * Current sentence index, from 0 to musicPauseDots.size(). It also names the sentence file
     * being recorded and its temp segments.
     */
    int xini = 0;
    private int nowCont = 0;
    private int sampleRate = 1764;
    // Set when the simple screen takes the draft over; it reads the sentence files of the same folder.
    private boolean toSimple = false;

    /**
     * Hands the draft over to the simple screen. Pending segments are merged first. If anything
     * was recorded, the ATA file and the row are written: on this thread when an old ATA file was
     * deleted first, on a new thread when none existed. This screen then finishes, and the simple
     * one starts with the story plus either the saved row (iscreate false) or iscreate true after
     * the unsaved row is deleted.
     */
    @OnClick(R.id.simple_tv)
    public void goToSimple() {
        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            recordRelease();
            if (hadRecord) {
                // ATA file written by saveCreateFile. An existing one is deleted first; if that
                // delete fails, nothing is written and isSave keeps its value.
                final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
                if (file.exists()) {
                    LogUtil.e("存在");
                    if (file.delete()) {
                        LogUtil.e("--------------删除成功");
                        saveCreateFile(file);
                        createUserOwnStory();
                        isSave = true;
                    }
                } else {
                    LogUtil.e("不存在");
                    isSave = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveCreateFile(file);
                            createUserOwnStory();
                        }
                    }).start();
                }
            }
            Intent intent = new Intent(this, SimpleRepeatRecordActivity.class);
            // Set before finish so the delete thread in onDestroy keeps the per-sentence
            // recordings that the simple screen will read.
            toSimple = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("myStory", storyInformation);
            // Cut points or recordings exist, so the session holds something to pass on rather
            // than an empty draft.
            if ((null != musicPauseDots && musicPauseDots.size() != 0) || (null != arrRecordUrl && arrRecordUrl.size() != 0)) {
                // Only a draft that has been recorded and saved is reopened in edit mode. Its row
                // is found by recordName, which createUserOwnStory keeps as the file name.
                if (hadRecord && isSave) {
                    LogUtil.e("简单->修改");
                    // finish only schedules this screen to close, so the rest of the method still
                    // fills the bundle and starts the next screen.
                    finish();
                    ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null);
                    UserOwnStory tempUserOwnStory = (UserOwnStory) arrayList.get(0);
                    bundle.putSerializable("userOwnStory", tempUserOwnStory);
                    // Passed as a string built from the saved row's source story id.
                    bundle.putSerializable("nid", "" + tempUserOwnStory.getStorySourceID());
                    bundle.putSerializable("iscreate", false);
                } else {
                    // The unsaved draft row is deleted, and the next screen is told to start a new
                    // draft.
                    if (dbManager != null) {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                    }
                    finish();
                    bundle.putSerializable("iscreate", true);
                }
            } else {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                finish();
                bundle.putSerializable("iscreate", true);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Resolves the story, creates or reloads the draft row, binds the views and starts two
     * background loads: the ATA file into arrRecordUrl, and the PAU file into musicPauseDots (or
     * PAU generation when the file is missing). Each path that cannot find the story shows a toast
     * and finishes before storyInformation is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repead_record);
        // Marks this screen as the current one in the application object; onDestroy resets the
        // marker to 0.
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // From API level 19 the toolbar is coloured and shown under an immersive status bar; below
        // that, both are hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(true, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        //暂停音乐
        if (null != MyApplication.getInstance().getMediaPlayerManager()) {
            LogUtil.e("不为空");

            // Story music playing in the app's player service is paused by broadcast so it does
            // not play over the read-along audio or the microphone.
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }

        activityIsAlive = true;
        Intent intent = getIntent();
        // The default is true, so a caller that sends no extra gets a new draft.
        isCreate = intent.getBooleanExtra("iscreate", true);
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        // May be null; it is replaced below by the story's sentence file or by a default path.
        pauPath = intent.getStringExtra("path");
        String mark = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + mark);
        ArrayList<Object> arrayList;
        // When the is_set_pass value under guestIsLogin is "0" and the guestIsLogin name equals
        // the uesrIsLogin name, registration opens and this screen closes without loading
        // anything.
        if ("0".equals(mark) && SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name").equals(SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name"))) {
            Intent intent2 = new Intent(this, RegisterAcitivity.class);
            intent2.putExtra("UserFragment", "UserFragment");
            startActivityForResult(intent2, 1);
            finish();


        } else {
            // Edit mode loads the story row by the nid extra; a missing row shows a toast and
            // finishes.
            if (!isCreate) {

                String nid = intent.getStringExtra("nid");
                arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{nid}, null, null, null);
                if (null != arrayList && 0 != arrayList.size()) {
                    storyInformation = (StoryInformation) arrayList.get(0);
                } else {
                    CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                    finish();
                    return;
                }
            } else {
                // A new draft prefers the serialized story extra and falls back to a lookup by
                // nid. An empty or missing nid, or no matching row, ends the screen.
                storyInformation = (StoryInformation) intent.getSerializableExtra("myStory");
                if (null == storyInformation) {
                    String nid = intent.getStringExtra("nid");
                    if (null == nid || nid.equals("")) {
                        CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                        finish();
                        return;
                    }

                    arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{nid}, null, null, null);
                    if (null != arrayList && 0 != arrayList.size()) {
                        storyInformation = (StoryInformation) arrayList.get(0);
                    } else {
                        CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                        finish();
                        return;
                    }
                }
            }

            // The story's own sentence file takes precedence over the path extra, but only when
            // that file exists on disk.
            if (!TextUtils.isEmpty(storyInformation.getSentenceFile())) {
                final String sentenceFilePath = storyInformation.getSentenceFile();
                File file = new File(sentenceFilePath);
                if (file.exists()) {
                    pauPath = sentenceFilePath;
                    LogUtil.e("用网络的path：" + pauPath);
                }
            }

            recordName = storyInformation.getStoryName();
            // Default PAU location: <SDSTORAGE><user>/story/<story name>.pau.
            if (null == pauPath || pauPath.equals("")) {
                pauPath = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/story/" + recordName + ".pau";
            }

            LogUtil.e("iscreate " + isCreate);
            // New draft: the row is inserted now so it has an id. The back and leave paths delete
            // it again when nothing was saved.
            if (isCreate) {
                mUserOwnStory = new UserOwnStory();
                arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null);

                viewName = recordName;
                mUserOwnStory.setStoryName(viewName);
                // A draft with this file name already exists. The story name followed by the
                // current time in milliseconds keeps the new ATA file, record folder and row apart
                // from the old ones.
                if (null != arrayList && 0 != arrayList.size()) {
                    recordName = recordName + System.currentTimeMillis();
                }
                mUserOwnStory.setFileName(recordName);
                mUserOwnStory.setCreateTime(System.currentTimeMillis());
                mUserOwnStory.setChangeTime(System.currentTimeMillis());
                mUserOwnStory.setAuthor(MyConstant.getUserName(this));
                mUserOwnStory.setServerType("MYFR");

                mUserOwnStory.setIntro(storyInformation.getStoryIntrodution());
                mUserOwnStory.setStorySourceID(storyInformation.getStoryNid());

                //type转换
                if (storyInformation.getStoryType() != null && !storyInformation.getStoryType().equals("")) {
                    MyApplication mMyApplication = MyApplication.getInstance();
                    String[] init_typeItems = mMyApplication.getTypeItems();
                    int[] init_typeCodes = mMyApplication.getTypeCodes();
                    if (init_typeItems != null && init_typeCodes != null) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("|");
                        ArrayList<String> arrayList1 = new ArrayList<>();
                        String typeString = storyInformation.getStoryType();
                        // Takes names off from the end; after the loop typeString holds the first
                        // name, which is added below. Example: "a b c" gives [c, b, a].
                        while (typeString.lastIndexOf(" ") != -1) {
                            String tagName = typeString.substring(typeString.lastIndexOf(" ") + 1, typeString.length());
                            LogUtil.e(tagName);

                            typeString = typeString.substring(0, typeString.lastIndexOf(" "));
                            LogUtil.e("tmp:" + typeString);

                            arrayList1.add(tagName);
                        }
                        arrayList1.add(typeString);
                        for (int i = 0; i < init_typeItems.length; i++) {
                            for (String tagName : arrayList1) {
                                if (tagName.equals(init_typeItems[i])) {
                                    stringBuffer.append(init_typeItems[i]).append(":").append(init_typeCodes[i]).append("|");
                                }
                            }
                        }
                        LogUtil.e("stringBuffer：" + stringBuffer.toString());
                        mUserOwnStory.setType(stringBuffer.toString());
                    }
                }

                if (null != storyInformation.getStoryLocalPicture()) {
                    mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());
                }

                mUserOwnStory.setStorySourceRandomID(storyInformation.getSourceStoryRandomId());

                LogUtil.e("tag----------" + storyInformation.getStoryTage());
                LogUtil.e("tag----------" + storyInformation.getStoryType());

                mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());

                // The inserted row is read back by file name so that mUserOwnStory carries the
                // database id.
                dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);

                mUserOwnStory = (UserOwnStory) ((ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null)).get(0);
                // Any files already in this file name's record folder are deleted so the new draft
                // starts with no recordings.
                FileUtil.deleteAllFile(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/");

                //tag转换
                if (storyInformation.getStoryTage() != null) {
                    // Tags are split the same way as types, last one first, and sent as name_0,
                    // name_1 and so on to the tag-check request. Example: "fox wolf" sends
                    // name_0=wolf and name_1=fox; a tag without a space is sent whole as name_0.
                    String tmpType = storyInformation.getStoryTage();
                    final ArrayList<String> typeArr = new ArrayList<>();
                    if (tmpType.indexOf(" ") != -1) {
                        while (tmpType.indexOf(" ") != -1) {
                            final String item = tmpType.substring(tmpType.lastIndexOf(" ") + 1, tmpType.length());
                            LogUtil.e(item);
                            typeArr.add(item);
                            tmpType = tmpType.substring(0, tmpType.lastIndexOf(" "));
                        }
                        typeArr.add(tmpType);
                    } else {
                        typeArr.add(storyInformation.getStoryTage());
                    }
                    RequestManager mTagRequestManager = RequestManager.getInstance(this);
                    final HashMap<String, String> tagParams = new HashMap<>();
                    for (int i = 0; i < typeArr.size(); i++) {
                        tagParams.put("name_" + i, typeArr.get(i));
                    }
                    final HashMap<String, String> hashMap = new HashMap<>();

                    // The reply's storytype array maps each tag name to its tid. The result is
                    // stored on the draft as "|name:tid|..." and written to the row by id. A
                    // failed request leaves the tag unset.
                    mTagRequestManager.requestAsyn("storytag-list-json-check", 5, tagParams, new RequestManager.ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                    JSONObject node = jsonObject2.getJSONObject("node");
                                    hashMap.put(node.getString("name"), node.getString("tid"));
                                }
                                //把name:code写到这里就可以了
                                StringBuffer stringBuffer = new StringBuffer();
                                LogUtil.e("hashMap.size()" + tagParams.size());
                                // With one tag, each reply entry is wrapped as "|name:tid|". With
                                // more, one leading "|" is followed by "name:tid|" per entry. For
                                // a single reply entry both forms give the same text. Entry order
                                // follows the HashMap, not the request.
                                if (tagParams.size() == 1) {
                                    Iterator<String> iterator = hashMap.keySet().iterator();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        stringBuffer.append("|").append(key).append(":").append(hashMap.get(key)).append("|");
                                    }
                                } else if (tagParams.size() > 1) {
                                    Iterator<String> iterator = hashMap.keySet().iterator();
                                    stringBuffer.append("|");
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        LogUtil.e("key:" + key);
                                        stringBuffer.append(key).append(":").append(hashMap.get(key)).append("|");
                                    }
                                }

                                LogUtil.e("stringBuffer.toString():" + stringBuffer.toString());

                                mUserOwnStory.setTag(stringBuffer.toString());
                                ContentValues values = new ContentValues();
                                values.put("my_story_tag", mUserOwnStory.getTag());
                                dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, values, DBHelper.ID + " = ?", new String[]{mUserOwnStory.getId() + ""});

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                        }
                    });
                }
            } else {//修改录音
                // Edit mode counts the draft as recorded and saved. Back therefore opens the
                // three-button dialog, and closing without saving keeps the row.
                mUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");
                isSave = true;
                hadRecord = true;

                // The row is read again by file name so later updates see its current values, and
                // recordName follows that row from here on.
                mUserOwnStory = (UserOwnStory) ((ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null)).get(0);
                recordName = mUserOwnStory.getFileName();
            }

            initView();
            initData();

            // Created before the parse threads below start, because they post to it.
            mMyHandler = new MyHandler();
            // Reaching the end of the story audio stops the play animation.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    LogUtil.e("-------播放完成");
                }
            });

            LogUtil.e("跟读");
            // An existing ATA file holds sentences recorded and saved earlier. It is parsed off
            // the main thread, with parserAtaIsOk at 1 so the listen buttons wait for it.
            File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            if (file.exists()) {
                parserAtaIsOk = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initParser(file);
                    }
                }).start();
            }

            // With a PAU file, the cut points are parsed on a new thread and message 10066 hands
            // them to MyHandler. Without one, MP3ToPCMUtil is started on the story audio.
            final File file2 = new File(pauPath);
            if (file2.exists()) {
                LogUtil.e("PAU文件存在:" + pauPath);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("发现有文件，可以解析 " + pauPath);
                        musicPauseDots = getArrayFromFile(file2);
                        Message message = new Message();
                        message.what = 10066;
                        mMyHandler.sendMessage(message);
                    }
                }).start();
            } else {
                LogUtil.e("PAU文件不存在");
                //不存在自动生成
                new MP3ToPCMUtil(this, storyInformation, mMyHandler).startDecode();
            }
            LogUtil.e("--------record name" + recordName);
        }
    }

    /**
     * Reads the ATA header and then its data. The callback receives the numbers of the sentences
     * that have recordings and rebuilds each sentence's path in the record folder into
     * arrRecordUrl. After the loop, xini holds order.length - 1, the last loop position (0 when
     * order is empty). An IOException sets parserAtaIsOk back to 0, which lets the listen buttons
     * run.
     */
    private void initParser(File file) {

        com.fenromex.story.mobile.android.util.ParserATASetFile parseTTASetFile = new ParserATASetFile();
        try {
            parseTTASetFile.startParserHead(file);
            parseTTASetFile.startParserData(new ParserATASetFile.CallBack() {
                @Override
                public void callBack(int[] order, File[] files) {
                    int j = 0;
                    for (int i = 0; i < order.length; i++) {
                        String path = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/" + recordName + order[i] + ".mp4";
                        LogUtil.e("order:" + order[i]);
                        LogUtil.e("order path:" + path);
                        arrRecordUrl.put(order[i], path);

                        j = i;
                    }
                    xini = j;

                    LogUtil.e("xini:" + xini);
                    parserAtaIsOk = 2;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            parserAtaIsOk = 0;
        }
    }

    private void initData() {

        String uri = null;
        if (storyInformation.getStoryLocalPicture() != null && !"".equals(storyInformation.getStoryLocalPicture())) {
            LogUtil.e("本地：" + storyInformation.getStoryLocalPicture());
            uri = ImageDownloader.Scheme.FILE.wrap(storyInformation.getStoryLocalPicture());
            ImageLoader.getInstance().displayImage(uri, defaultImage, ImageLoadOptions.getImageLoadOptions());
        } else {
            LogUtil.e("本地图片为空:" + storyInformation.getStoryLocalPicture());
            if (storyInformation.getStoryPictureUrl() != null && !"".equals(storyInformation.getStoryPictureUrl())) {
                LogUtil.e("图片storyInformation.getStoryPictureUrl()：" + storyInformation.getStoryPictureUrl());
                uri = storyInformation.getStoryPictureUrl();
            }
            ImageLoader.getInstance().displayImage(uri, defaultImage, ImageLoadOptions.getImageLoadOptions());
            LogUtil.e("图片为空：" + uri);

        }
    }


    /**
     * Binds the views; most buttons go to onClick, which dispatches on the view id. The cut-point
     * button is refused while recording and only restarts decoding, behind a progress dialog,
     * while parserPAUIsOk is not 2.
     */
    private void initView() {
        recordImageView = (ImageView) findViewById(R.id.image_animation);

        informationTV = (TextView) findViewById(R.id.tv_popup_recording_information);
        informationTV2 = (TextView) findViewById(R.id.tv_popup_recording_information_2);
        startBtn = (Button) findViewById(R.id.btn_popup_recording_record);
        startBtn.setOnClickListener(this);
        nextBtn = (Button) findViewById(R.id.btn_popup_recording_listening_after);
        nextBtn.setOnClickListener(this);
        previousBtn = (Button) findViewById(R.id.btn_popup_recording_listening_before);
        previousBtn.setOnClickListener(this);
        goBackBtn = (MyButton) findViewById(R.id.btn_popup_recording_goback);
        goBackBtn.setOnClickListener(this);
        liSenBtn = (MyButton) findViewById(R.id.btn_popup_recording_listening);
        liSenBtn.setOnClickListener(this);
        rePlayBtn = (MyButton) findViewById(R.id.btn_popup_repead_recording_sure);
        rePlayBtn.setOnClickListener(this);
        saveBtn = (MyButton) findViewById(R.id.btn_popup_recording_save);
        saveBtn.setOnClickListener(this);

        completeAllBTN = (MyButton) findViewById(R.id.btn_popup_recording_sure);
        completeAllBTN.setOnClickListener(this);
        allClearBtn = (MyButton) findViewById(R.id.re_ct_no_use);
        allClearBtn.setOnClickListener(this);
        recordBtn = (Button) findViewById(R.id.btn_popup_repead_recording_sure_2);
        recordBtn.setOnClickListener(this);

        startRecordText = (TextView) findViewById(R.id.repeat_record_btn_text);

        listView = (ListView) findViewById(R.id.listview_repead);
        btnChangePAUPoint = (ImageView) findViewById(R.id.change_pau_point);
        btnChangePAUPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isRecoding) {
                    CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_activity_please_save_is_recording));
                } else if (parserPAUIsOk != 2) {
                    //显示dialog
                    dialogShow();
                    // startDecode(1) is the variant this button uses; MyHandler closes the
                    // progress dialog when message 212 arrives.
                    new MP3ToPCMUtil(RepeatRecordActivity.this, storyInformation, mMyHandler).startDecode(1);
                }
            }
        });
        publishBtn = (MyButton) findViewById(R.id.btn_details_recording_2);
        publishBtn.setOnClickListener(this);
        listenAllBtn = (Button) findViewById(R.id.btn_popup_recording_listening_all);
        listenAllBtn.setOnClickListener(this);
        deleteBtn = (Button) findViewById(R.id.btn_details_publish);
        deleteBtn.setOnClickListener(this);
        defaultImage = (ImageView) findViewById(R.id.default_image);
        sharedBtn = (Button) findViewById(R.id.btn_alldetails_back);
        sharedBtn.setOnClickListener(this);
    }

    /**
     * Deletes the story-table row whose story_url is "local:" followed by the draft id, broadcasts
     * a download-list update, then deletes the draft row by recordName. The ATA file is not
     * touched here; the record folder is emptied by onDestroy.
     */
    private void deleteStory() {
        if (dbManager != null) {

            dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()});

            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));

            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
        }

    }

    /**
     * Dispatches on the view id through a chain of independent ifs, so each click runs the one
     * branch whose id matches. Most branches check the same guards before touching the player, the
     * recorder or files: cut points loaded, no recording running, and the story and audition
     * players idle.
     */
    @Override
    public void onClick(View v) {
        /*
         * 分享音频
         */
        if (v.getId() == R.id.btn_alldetails_back) {
            // Sharing needs at least one recorded sentence; without one, an information dialog
            // with a single button is shown.
            if (null == arrRecordUrl || arrRecordUrl.size() == 0) {
                MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            } else {
                if (isRecoding) {
                    CustomToast.showToast(this, R.string.play_complete);
                    return;
                }

                if (musicPauseDots == null) {
                    CustomToast.showToast(this, R.string.repeat_record_activity_please_start);
                    return;
                }

                if (mMediaPlayer.isPlaying()) {
                    CustomToast.showToast(this, R.string.is_playing);
                    return;
                }

                if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                    auditionMediaPlayer.pause();
                }

                // Sharing publishes first, so the confirmation dialog is not offered while the
                // network is unavailable.
                if (!NetRequestTool.isNetworkAvailable(RepeatRecordActivity.this)) {
                    CustomToast.showToast(RepeatRecordActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                    return;
                }
                MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text);
                myAlertDialog.setAlertDialog(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, getString(R.string.my_alert_dialog_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //先对手机进行保存文件
                                LogUtil.e("保存");
                                // Pending segments are merged before saving so the ATA file
                                // includes the sentence just recorded.
                                recordRelease();
                                // Saves quietly, without a toast and without closing the screen.
                                saveData(false, false);
                                //发布文件--成功会返回
                                publish(new PublishMyOwnStory.PublishBack() {
                                    @Override
                                    public void okBack(int drpId) {
                                        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{mUserOwnStory.getId() + ""}, null, null, null);
                                        LogUtil.e("mUserOwnStory.getId() :" + mUserOwnStory.getId());
                                        if (null != arrayList && 0 != arrayList.size()) {
                                            mUserOwnStory = (UserOwnStory) arrayList.get(0);
                                            final StoryInformation storyInformation = new StoryInformation();
                                            storyInformation.setStoryName(mUserOwnStory.getStoryName());
                                            storyInformation.setStoryNid(mUserOwnStory.getNid());
                                            storyInformation.setStoryRandomID(mUserOwnStory.getRandomID());


                                            // The share screen receives names only, so the stored
                                            // name:code pairs are decoded below.
                                            String tag = mUserOwnStory.getTag();
                                            if (null != tag && !tag.equals("")) {
                                                final StringBuffer stringBuffer = new StringBuffer();
                                                // Turns "|fox:12|wolf:40|" back into "fox wolf ".
                                                // Each pass takes the text between the first ":" and
                                                // the "|" before it, or the start when there is none,
                                                // then drops everything up to that ":".
                                                while (tag.indexOf(":") != -1) {
                                                    LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                                    stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                                    stringBuffer.append(" ");
                                                    tag = tag.substring(tag.indexOf(":") + 1, tag.length());
                                                }
                                                LogUtil.e(stringBuffer.toString());
                                                storyInformation.setStoryTage(stringBuffer.toString());
                                            }

                                            // Same decoding as the tag. Traced on "|fox:12|": the
                                            // first pass takes "fox" and leaves "12|", which has
                                            // no ":", so the result is "fox ".
                                            String type = mUserOwnStory.getType();
                                            if (null != type && !type.equals("")) {
                                                final StringBuffer stringBuffer = new StringBuffer();
                                                while (type.indexOf(":") != -1) {
                                                    LogUtil.e(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
                                                    stringBuffer.append(type.substring(type.substring(0, type.indexOf(":")).indexOf("|") + 1, type.indexOf(":")));
                                                    stringBuffer.append(" ");
                                                    type = type.substring(type.indexOf(":") + 1, type.length());
                                                }
                                                LogUtil.e(stringBuffer.toString());
                                                storyInformation.setStoryType(stringBuffer.toString());
                                            }

                                            // The draft's local picture path is passed in the
                                            // picture URL field.
                                            storyInformation.setStoryPictureUrl(mUserOwnStory.getPicture());
                                            final Intent intent = new Intent(RepeatRecordActivity.this, ShareActivity.class);
                                            final Bundle bundle = new Bundle();
                                            bundle.putSerializable("myStory", storyInformation);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.please_try_again));
                                        }
                                    }

                                    @Override
                                    public void error(int errorCode) {
                                        CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.please_try_again));
                                    }
                                });
                            }
                        }).create().show();
            }
        }

        // The view bound to deleteBtn. After confirmation, the story-table row and the draft row
        // are removed, hadRecord is cleared and the screen closes.
        if (v.getId() == R.id.btn_details_publish) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_delete_text);
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteStory();
                    hadRecord = false;
                    RepeatRecordActivity.this.finish();
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }

        // Save-all refuses while cut points are missing, the story is playing or a recording is
        // running. Otherwise it merges pending segments, pauses the audition player, saves without
        // its own toasts and then shows the completion toast.
        if (v.getId() == R.id.btn_popup_recording_sure) {
            //保存所有-无论如何都保存
            if (musicPauseDots == null) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_please_start));
                return;
            }

            if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(this, getString(R.string.is_playing));
                return;
            }

            if (isRecoding) {
                CustomToast.showToast(this, getString(R.string.recording));
                return;
            } else {
                recordRelease();
            }

            if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                auditionMediaPlayer.pause();
            }

            LogUtil.e("musicPauseDots:" + musicPauseDots.size());
            LogUtil.e("arrRecordUrl:" + arrRecordUrl.size());
            saveData(false, false);
            CustomToast.showToast(this, R.string.complaint_all);
        }
        /*
         * 清除所有录制的数据
         */
        if (v.getId() == R.id.re_ct_no_use) {
            if (isRecoding) {
                CustomToast.showToast(this, R.string.recording);
                return;
            }

            if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(this, R.string.is_playing);
                return;
            }
            // Pending segments are merged first so the sentence just recorded is among the files
            // the clear removes.
            recordRelease();
            allResetRecord();
        }

        // Save with feedback: an empty session shows the no-information dialog, and a save shows a
        // success or failure toast.
        if (v.getId() == R.id.btn_popup_recording_save) {
            if (isRecoding) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.recording);
                return;
            } else {
                LogUtil.e("保存");
                recordRelease();
                saveData(false, true);
            }
        }

        //上一句
        if (v.getId() == R.id.btn_popup_recording_listening_before) {
            if (musicPauseDots == null) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_please_start);
                return;
            }
            //已经到第一个了
            if (xini == 0) {
                CustomToast.showToast(this, R.string.record_activity_this_is_first_one);
                return;
            }

            if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                //正在试听
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_is_listen_please_wait));
                return;
            }

            // Recording is paused first, then a dialog asks whether to leave this sentence.
            // Confirm merges its segments and moves back. Cancel calls initRecord, which records a
            // new segment numbered after the earlier ones so the next merge joins them, unless the
            // sentence already has a merged file, in which case it first asks before overwriting.
            if (isRecoding) {
                pauseRecord();

                MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_activity_stop_record_this_centence));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recordRelease();
                        lastPlaySentence();
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initRecord();
                    }
                }).show();
            } else {
                // The sentence timer is cancelled so it cannot pause the player after the jump.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    if (null != countDownTimer) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    lastPlaySentence();
                } else {
                    // Idle: segments left from a paused recording are merged before moving.
                    recordRelease();
                    lastPlaySentence();
                }
            }
        }
        //循环录制 重录
        if (v.getId() == R.id.btn_popup_repead_recording_sure) {
            if (isRecoding) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.recording);
                return;
            }
            if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.record_is_playing));
                return;
            }

            // First press loads and starts the story. The label then switches to stop for the
            // sentence now playing.
            if (!isStartPlay) {
                isStartPlay = true;
                goPlayStory();
                stopThisSentence();
            } else {
                // While playing, a press stops the sentence, cancels both sentence timers and
                // offers replay.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    rePlayThisSentence();
                    if (null != countDownTimer) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (null != countDownTimer2) {
                        countDownTimer2.cancel();
                        countDownTimer2 = null;
                    }
                    stopAnimation();
                    LogUtil.e("xini 重播本句");
                    setText(getString(R.string.play_complete));
                } else {
                    //播放本句
                    setText(getString(R.string.is_playing));
                    stopThisSentence();

                    if (null == musicPauseDots || musicPauseDots.size() == 0) {
                        CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_activity_no_start_play));
                        return;
                    }


                    // Replays the current sentence from its start. Example with cut points [3000,
                    // 7500, 12000]: xini 0 seeks to 0 and plays 3000 ms; xini 2 seeks to 7500 and
                    // plays 12000 - 7500 = 4500 ms; xini 3 seeks to 12000 and plays to the end of
                    // the track.
                    int cutPoint = 0;
                    if (xini > 0) {
                        cutPoint = musicPauseDots.get(xini - 1);
                    }

                    mMediaPlayer.seekTo(cutPoint);
                    final int finalCutPoint = cutPoint;
                    // The timer and start wait for the seek to finish, so the sentence is timed
                    // from its new position. The listener stays set and runs on later seeks until
                    // lastPlaySentence replaces it or nextPlaySentence clears it.
                    mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {

                            int altime;
                            // On the last sentence the timer runs to the end of the track.
                            if (xini == musicPauseDots.size()) {
                                altime = mMediaPlayer.getDuration() - finalCutPoint;
                            } else {
                                altime = musicPauseDots.get(xini) - finalCutPoint;
                            }
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            // The interval equals the total, so only onFinish matters; it pauses
                            // the player when the sentence ends.
                            countDownTimer = new CountDownTimer(altime, altime) {

                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {

                                    if (mMediaPlayer != null) {
                                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                                        mMediaPlayer.pause();
                                        rePlayThisSentence();
                                        LogUtil.e("xini 重播本句");
                                        setText(getString(R.string.play_complete));
                                    }
                                }
                            }.start();
                            mMediaPlayer.start();
                            mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
                        }
                    });
                }

            }
        }
        //试听
        if (v.getId() == R.id.btn_popup_recording_listening) {
            boolean pause = false;
            LogUtil.e("xini:" + xini);
            // While the ATA parse is still filling arrRecordUrl, listening is refused.
            if (parserAtaIsOk == 1) {
                CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_activity_is_parsing));
                return;
            }

            if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(this, R.string.is_playing);
                return;
            }

            // Created once. A press while it plays stops and resets it, so the button toggles.
            // Otherwise it is reset so that a new data source can be set.
            if (null == auditionMediaPlayer) {
                auditionMediaPlayer = new MyMediaPlayer();
                auditionMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LogUtil.e("---------播放完成");
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    }
                });
            } else {
                if (auditionMediaPlayer.isPlaying()) {
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    auditionMediaPlayer.pause();
                    auditionMediaPlayer.stop();
                    auditionMediaPlayer.reset();
                    return;
                } else {
                    auditionMediaPlayer.reset();
                }
            }

            // A running recording is stopped, and the merge below turns its segments into the
            // sentence file so it can be heard.
            if (isRecoding) {
                mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);
                pauseRecord();
            }

            recordRelease();

            if (null == arrRecordUrl || 0 == arrRecordUrl.size()) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_no_record));
                return;
            }

            LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());
            LogUtil.e("arrRecordUrl xini:" + arrRecordUrl.get(xini));
            // Only the current sentence's own file is played, looked up by xini.
            if (null == arrRecordUrl.get(xini)) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_this_sentence_no_record));
                return;
            }

            if (!pause) {

                try {
                    // Loading failures are only logged; the label and animation then stay as they
                    // were.
                    auditionMediaPlayer.setDataSource(arrRecordUrl.get(xini));
                    auditionMediaPlayer.prepare();
                    auditionMediaPlayer.start();
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
                    //播放动画
                    setText(getString(R.string.is_listen));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        //试听所有
        if (v.getId() == R.id.btn_popup_recording_listening_all) {
            // Listen-all joins every recorded sentence, in sentence order, into
            // <SDSTORAGE>tmpstorylisten.mp4 and plays that file with the audition player. The
            // guards and the toggle work as for single-sentence listening.
            boolean pause = false;
            LogUtil.e("xini:" + xini);
            if (parserAtaIsOk == 1) {
                //不能听
                CustomToast.showToast(this, R.string.repeat_record_activity_is_parsing);
                return;
            }

            if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(this, R.string.is_playing);
                return;
            }

            if (null == auditionMediaPlayer) {

                auditionMediaPlayer = new MyMediaPlayer();
                auditionMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                        LogUtil.e("----------播放完成");
                    }
                });
            } else {
                if (auditionMediaPlayer.isPlaying()) {
                    auditionMediaPlayer.pause();
                    auditionMediaPlayer.stop();
                    auditionMediaPlayer.reset();
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    setText(getString(R.string.is_listen));
                    return;
                }
                auditionMediaPlayer.reset();
            }

            if (isRecoding) {
                mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);
                pauseRecord();
            }

            recordRelease();

            if (null == arrRecordUrl || 0 == arrRecordUrl.size()) {
                CustomToast.showToast(this, R.string.repeat_record_activity_no_record);
                return;
            }
            LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());
            LogUtil.e("arrRecordUrl xini:" + arrRecordUrl.get(xini));

            // The output of the previous merge is deleted first.
            String tempPathMP4 = MyConstant.SDSTORAGE + "tmpstorylisten.mp4";
            if (new File(tempPathMP4).exists()) {
                new File(tempPathMP4).delete();
            }

            int j = 0;
            ArrayList<String> arrayList = new ArrayList<>();

            // Keys are copied and sorted ascending so the sentences play in story order, whatever
            // order the HashMap iterates in.
            Iterator<Integer> integerIterator = arrRecordUrl.keySet().iterator();

            ArrayList<Integer> sortList = new ArrayList<>();
            while (integerIterator.hasNext()) {
                int key = integerIterator.next();
                LogUtil.e("arrRecordUrl i:" + key);
                LogUtil.e("arrRecordUrl.get(i) :" + arrRecordUrl.get(key));

                sortList.add(key);
            }

            // Map keys are distinct, so the comparator is never given two equal values.
            Comparator c = new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {

                    if (o1 > o2) {
                        return 1;
                    }
                    return -1;
                }
            };

            Collections.sort(sortList, c);

            // Only paths whose file exists are kept; j counts them and ends equal to
            // arrayList.size(). Example: keys {0, 2, 5} with the file for 2 missing give [file 0,
            // file 5], so the merged audio goes straight from sentence 0 to sentence 5.
            for (int i = 0; i < sortList.size(); i++) {
                if (null != arrRecordUrl.get(sortList.get(i))) {
                    if (new File(arrRecordUrl.get(sortList.get(i))).exists()) {
                        LogUtil.e("arrRecordUrl:" + arrRecordUrl.get(sortList.get(i)) + "存在");
                        j++;

                        arrayList.add(arrRecordUrl.get(sortList.get(i)));
                    } else {
                        LogUtil.e("arrRecordUrl:" + arrRecordUrl.get(sortList.get(i)) + "不存在");
                    }
                }
            }


            if (arrayList.size() == 0) {
                CustomToast.showToast(this, getString(R.string.repeate_record_cannot_find_recod_file));
                return;
            }


            try {
                LogUtil.e("合成文件个数：" + j);
                String[] urls = new String[j];

                for (int i = 0; i < urls.length; i++) {

                    String dizhi = arrayList.get(i);
                    if (new File(dizhi).exists()) {
                        urls[i] = dizhi;
                        LogUtil.e("合成文件地址：" + urls[i]);
                    }
                }
                List<Movie> inMovies = new ArrayList<>();
                for (String url : urls) {
                    // Missing and zero-length files are both left out of the merge.
                    if (null != url && new File(url).exists() && new File(url).length() != 0) {
                        inMovies.add(MovieCreator.build(url));
                    }
                }
                List<Track> videoTracks = new LinkedList<>();
                List<Track> audioTracks = new LinkedList<>();


                // Tracks are grouped by handler type ("soun" for audio, "vide" for video), and
                // each group is appended end to end into one track of the result.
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

                if (!audioTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (!videoTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                // DefaultMp4Builder lays the result out as an MP4 container, which is written
                // through a file channel opened for reading and writing.
                Container out = new DefaultMp4Builder().build(result);
                FileChannel fc = new RandomAccessFile(String.format(tempPathMP4), "rw").getChannel();
                out.writeContainer(fc);
                fc.close();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("异常");
            }

            if (!pause) {
                try {
                    auditionMediaPlayer.setDataSource(tempPathMP4);
                    auditionMediaPlayer.prepare();
                    auditionMediaPlayer.start();
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
                    //播放动画
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //重录用于本句
        if (v.getId() == R.id.btn_popup_repead_recording_sure_2) {
            // Ends the current sentence's recording: pauses the recorder if it is running, merges
            // the segments into the sentence file and labels the sentence complete.
            if (isRecoding) {
                pauseRecord();
            }
            recordRelease();
            LogUtil.e("xini 录音-停止");
            setText(getString(R.string.play_complete));
        }

        //返回
        if (v.getId() == R.id.btn_popup_recording_goback) {
            // Layout back button. With cut points or recordings, the leave dialog logic runs;
            // otherwise the empty draft row is deleted and the screen closes.
            if ((null != musicPauseDots && musicPauseDots.size() != 0) || (null != arrRecordUrl && arrRecordUrl.size() != 0)) {
                goBackActivity();
            } else {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                RepeatRecordActivity.this.finish();
            }
        }
        //开始录制
        if (v.getId() == R.id.btn_popup_recording_record) {

            // Recording needs the story playback to have been started, so that the cut points and
            // the player are ready.
            if (!isStartPlay) {
                CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeate_record_please_play_file));
                return;
            }

            if (null != auditionMediaPlayer && auditionMediaPlayer.isPlaying()) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.record_is_playing);
                return;
            }

            // State 0 starts recording the current sentence and state 2 pauses it, so the button
            // toggles between the two.
            switch (state) {
                /*
                 * 停止状态
				 */
                case 0:
                    if (mMediaPlayer.isPlaying()) {
                        CustomToast.showToast(this, R.string.is_playing);
                        return;
                    }
                    if (null == musicPauseDots || 0 == musicPauseDots.size()) {
                        CustomToast.showToast(this, R.string.repeate_record_please_play_file);
                        return;
                    }

                    if (!isStartPlay) {
                        CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeate_record_please_play_story));
                        return;
                    }

                    if (isRecoding) {
                        CustomToast.showToast(RepeatRecordActivity.this, R.string.recording);
                    } else {
                        // hadRecord makes the leave path offer to save and the simple-screen path
                        // save.
                        hadRecord = true;
                        initRecord();
                    }
                    break;
                /*
                 * 录制状态
				 */
                case 2:
                    pauseRecord();
                    break;
            }
        }
        //下一句
        if (v.getId() == R.id.btn_popup_recording_listening_after) {


            if (musicPauseDots == null) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_please_start);
                return;
            }


            // xini equal to the cut-point count is the last sentence, which has no next one.
            if (xini == musicPauseDots.size()) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_all_record_is_finish));
                return;
            }


            if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_is_listen_please_wait);
                return;
            }

            // While playing: stop this sentence and its timer, then play the next one.
            if (mMediaPlayer.isPlaying()) {
                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                mMediaPlayer.pause();
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                nextPlaySentence();
            } else {
                // The story has not started yet, so the player gets its source here directly.
                // nextPlaySentence then moves from sentence 0 to sentence 1, which starts at the
                // first cut point.
                if (!isStartPlay) {
                    isStartPlay = true;

                    try {
                        File file = new File(storyInformation.getStoryLocalRecording());
                        mMediaPlayer.setDataSource(file.getPath());
                        mMediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    nextPlaySentence();
                } else {
                    // Same confirm-or-resume dialog as the previous-sentence button.
                    if (isRecoding) {
                        pauseRecord();

                        MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_activity_stop_record_this_centence));
                        myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recordRelease();
                                nextPlaySentence();
                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initRecord();
                            }
                        }).show();

                    } else {
                        recordRelease();
                        nextPlaySentence();
                    }
                }
            }


        }

        //发布整个故事
        if (v.getId() == R.id.btn_details_recording_2) {
            // Publish needs the network, cut points and at least one recording, with no recording
            // running and the story player idle. The audition player is paused, and confirmation
            // saves and publishes.
            if (!NetRequestTool.isNetworkAvailable(RepeatRecordActivity.this)) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
            } else if (null == musicPauseDots) {
                CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_please_start);
            } else {
                if (null == arrRecordUrl || 0 == arrRecordUrl.size()) {
                    MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information));
                    myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        CustomToast.showToast(this, R.string.is_playing);
                        return;
                    }

                    if (isRecoding) {
                        CustomToast.showToast(this, R.string.recording);
                        return;
                    }

                    if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                        auditionMediaPlayer.pause();
                    }

                    LogUtil.e("musicPauseDots:" + musicPauseDots.size());
                    LogUtil.e("arrRecordUrl:" + arrRecordUrl.size());

                    final MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text);
                    myAlertDialog.setAlertDialog(getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, getString(R.string.my_alert_dialog_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveDataAndPublish(false);
                                }
                            }).create().show();

                }
            }
        }
    }


    /**
     * Record-button look and label set after recordRelease has merged segments into a sentence
     * file.
     */
    private void reStartRecordBtnChange() {
        startBtn.setBackgroundResource(R.drawable.btn_record_recording);
        startRecordText.setText("重新录制");
    }

    /**
     * Record-button look and label set when moving between sentences and after pauseRecord.
     */
    private void startRecordBtnChange() {
        startBtn.setBackgroundResource(R.drawable.btn_record_recording);
        startRecordText.setText("开始录制");
    }

    /**
     * Pause look and label, shown while a recording started by startRecord is running.
     */
    private void stopRecordBtnChange() {
        startBtn.setBackgroundResource(R.drawable.btn_record_pause);
        startRecordText.setText("暂停录制");
    }

    /**
     * Replay-button label while a sentence is playing.
     */
    private void stopThisSentence() {
        rePlayBtn.setTopBack(R.drawable.btn_record_replaysentence, "停止本句");
    }

    /**
     * Replay-button label once a sentence has ended or been stopped.
     */
    private void rePlayThisSentence() {
        rePlayBtn.setTopBack(R.drawable.btn_record_replaysentence, "重播本句");
    }

    /********************
     * nextPlaySentence lastPlaySentence
     ***************************************/
    private void nextPlaySentence() {
        // Moves to the next sentence and plays it once. musicPauseDots must be loaded and xini
        // below its size, which the next button checks. It seeks to dots[xini], the end of the
        // current sentence, then advances xini and times the new sentence. Example with [3000,
        // 7500, 12000]: xini 1 seeks to 7500, becomes 2 and plays 4500 ms; xini 2 seeks to 12000,
        // becomes 3 and plays duration - 12000 ms.
        stopThisSentence();
        startRecordBtnChange();
        LogUtil.e("xini 下一句");
        LogUtil.e("getDuration:" + mMediaPlayer.getDuration());
        int altime = 0;
        // A seek-complete listener left by replay or lastPlaySentence would start a second timer.
        // It is cleared because here the timer and start follow the seek call directly.
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.seekTo(musicPauseDots.get(xini));
        LogUtil.e("多少个点:" + musicPauseDots.size());
        LogUtil.e("xini:" + xini);
        LogUtil.e("xini musicPauseDots size:" + musicPauseDots.size());
        LogUtil.e("xini left:" + String.valueOf(musicPauseDots.get(xini)));
        LogUtil.e("xini getDuration:" + mMediaPlayer.getDuration());


        // xini still indexes the sentence being left. Below the last cut point, the next point
        // ends the new sentence; at the last cut point, the new sentence runs to the duration.
        if (xini < musicPauseDots.size() - 1) {
            xini++;
            altime = musicPauseDots.get(xini) - musicPauseDots.get(xini - 1);
        } else {
            altime = mMediaPlayer.getDuration() - musicPauseDots.get(xini);
            xini++;
        }
        LogUtil.e("xini:" + xini);

        setText(getString(R.string.is_playing));

        LogUtil.e("xini centen:" + altime);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // The interval equals the length, so onFinish fires once at the sentence end and pauses
        // the player if it is still playing.
        countDownTimer = new CountDownTimer(altime, altime) {

            @Override
            public void onTick(long millisUntilFinished) {

                LogUtil.e("xini onTick");
            }

            @Override
            public void onFinish() {

                LogUtil.e("xini onFinish");

                if (mMediaPlayer != null) {
                    setText(getString(R.string.play_complete));
                    LogUtil.e("xini end time:" + System.currentTimeMillis());
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    }

                    rePlayThisSentence();
                }
            }
        };
        countDownTimer.start();
        LogUtil.e("xini start time:" + System.currentTimeMillis());
        mMediaPlayer.start();
        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);

        LogUtil.e("xini:" + xini);

        mMyHandler.post(() -> {
            // Auto-saves on reaching sentences 8, 16 and so on, posted to the main thread and
            // without toasts. The first auto-saved index is remembered, and reaching it again does
            // not save twice.
            if (xini != 0 && xini % 8 == 0) {
                boolean aotuSave = true;
                if (aotuSaveArrayList.size() == 0) {
                    aotuSaveArrayList.add(xini);
                } else {
                    for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                        if (xini == aotuSaveArrayList.get(i)) {
                            aotuSave = false;
                        }
                    }
                }

                if (aotuSave) {
                    // A quiet save: no toast, no closing, and nothing happens while no sentence
                    // has been recorded.
                    saveData(false, false);
                }
            }
        });
    }

    /**
     * Sentence indexes remembered by the auto-save in nextPlaySentence.
     */
    private ArrayList<Integer> aotuSaveArrayList = new ArrayList<>();

    //上一句
    private void lastPlaySentence() {

        // Moves back one sentence and plays it once, starting the timer only after the seek has
        // finished. Example with [3000, 7500, 12000]: xini 2 becomes 1, seeks to 3000 and plays
        // 7500 - 3000 = 4500 ms; xini 1 becomes 0, seeks to 0 and plays 3000 ms. At xini 0 it
        // replays sentence 0.
        if (xini > 0) {
            xini--;
        }

        startRecordBtnChange();
        stopThisSentence();
        int cuPosition = 0;
        if (xini != 0) {
            cuPosition = musicPauseDots.get(xini - 1);
        } else {
            cuPosition = 0;
        }
        LogUtil.e("xini:" + xini);
        LogUtil.e("xini musicPauseDots size:" + musicPauseDots.size());
        LogUtil.e("xini left:" + cuPosition);
        LogUtil.e("xini right:" + String.valueOf(musicPauseDots.get(xini)));
        LogUtil.e("xini getDuration:" + mMediaPlayer.getDuration());
        LogUtil.e("xini centen:" + (musicPauseDots.get(xini) - cuPosition));


        mMediaPlayer.seekTo(cuPosition);
        setText(getString(R.string.is_playing));
        // Copied into a field so the listener below can read it.
        finalCuPosition = cuPosition;

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {

                int altime;
                if (xini == musicPauseDots.size()) {
                    altime = mMediaPlayer.getDuration() - finalCuPosition;
                } else {
                    altime = musicPauseDots.get(xini) - finalCuPosition;
                }

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                countDownTimer = new CountDownTimer(altime, altime) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        if (mMediaPlayer != null) {
                            mMediaPlayer.pause();
                            mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                            LogUtil.e("xini 上一句 播放完毕");
                            setText(getString(R.string.play_complete));
                            rePlayThisSentence();
                        }
                    }
                };
                countDownTimer.start();
                mMediaPlayer.start();
                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
            }
        });

        LogUtil.e("xini:" + xini);
    }

    /**
     * Ends the current segment. The error listener and preview are cleared before stop. If stop
     * throws, the segment is taken off tempCount so the next merge leaves its file out. reset()
     * returns the recorder to its initial state, so startRecord sets the source, format and
     * encoder again before the next segment.
     */
    private void pauseRecord() {
        // Stops the record animation even when no recorder exists.
        mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);

        if (null != recorder) {
            LogUtil.e("录音即将结束");
            try {
                recorder.setOnErrorListener(null);
                recorder.setPreviewDisplay(null);
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                tempCount--;
            }

            recorder.reset();
            LogUtil.e("录音结束");
        }

        isRecoding = false;
        LogUtil.e("xini 暂停");
        setText(getString(R.string.record_complete));
        startRecordBtnChange();
        state = 0;
    }

    /**
     * Merges the current sentence's pending segments into its sentence file, and does nothing when
     * tempCount is 0. Callers run it before moving, listening, saving and leaving, so arrRecordUrl
     * holds what was recorded.
     */
    private void recordRelease() {
        if (tempCount != 0) {
            Mp4Parser();
            tempCount = 0;
            reStartRecordBtnChange();
        }
    }

    /**
     * Segment folder <SDSTORAGE>temporary/<recordName>/, shared by all sentences. Segment names
     * carry the sentence index and the segment number; onDestroy empties and removes the folder.
     */
    private String getTempDir() {
        String tempDir = MyConstant.SDSTORAGE + "temporary/" + recordName + "/";
        return tempDir;
    }

    /**
     * 合成
     */
    private void Mp4Parser() {
        // Joins segments 0 to tempCount-1 of sentence xini (第<xini>句<n>.mp4 in the temp folder)
        // into <recordName>record/<recordName><xini>.mp4 and stores that path in arrRecordUrl.
        // Missing or empty segments are skipped. An IOException shows the save-failure toast
        // before the map is touched.
        try {
            String tempDir = getTempDir();

            if (!new File(tempDir).exists()) {
                new File(tempDir).mkdirs();
            }

            // A negative count is reset to 0 and nothing is merged.
            if (tempCount < 0) {
                tempCount = 0;
            } else {
                // Example: tempCount 2 at sentence 3 merges 第3句0.mp4 and 第3句1.mp4, in that order.
                String[] urls = new String[tempCount];
                for (int i = 0; i < urls.length; i++) {

                    String sentencePath = tempDir + "第" + xini + "句" + i + ".mp4";

                    if (new File(sentencePath).exists()) {
                        LogUtil.e("合成文件存在：" + sentencePath);
                        urls[i] = sentencePath;
                    } else {
                        LogUtil.e("合成文件不存在error：" + sentencePath);
                    }
                }

                List<Movie> inMovies = new ArrayList<>();

                for (String url : urls) {
                    if (null != url && new File(url).exists() && new File(url).length() != 0) {
                        inMovies.add(MovieCreator.build(url));
                    }
                }

                List<Track> videoTracks = new LinkedList<>();
                List<Track> audioTracks = new LinkedList<>();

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

                if (!audioTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (!videoTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                Container out = new DefaultMp4Builder().build(result);

                // The sentence's final path; initRecord created the record folder before
                // recording.
                String path = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/" + recordName + xini + ".mp4";

                FileChannel fc = new RandomAccessFile(String.format(path), "rw").getChannel();
                out.writeContainer(fc);
                fc.close();
                LogUtil.e("arrRecordUrl put:" + xini + "," + path);
                arrRecordUrl.put(xini, path);

            }

        } catch (IOException e) {
            e.printStackTrace();
            CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_avtivity_save_failure);
        }
    }

    /**
     * Clear-all. When the ATA file or a listable record folder exists, it asks for confirmation,
     * then deletes the ATA file, every file in the record folder and the folder itself, and
     * empties arrRecordUrl. Deletion failures are only logged. The draft row and the cut points
     * are kept.
     */
    private void allResetRecord() {
        final File fileATa = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
        final String path = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/";
        final File dirFile = new File(path);

        // listFileDelete keeps its earlier value when the folder is missing; below, null counts as
        // nothing to clear.
        if (dirFile.exists() && dirFile.isDirectory()) {
            listFileDelete = dirFile.listFiles();
        }

        if (!fileATa.exists() && listFileDelete == null) {
            CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_no_record);
        } else {
            MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_clear_all_record));
            myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, getString(R.string.repeat_record_activity_clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fileATa.exists()) {
                        boolean deleted = fileATa.delete();
                        if (!deleted) {
                            LogUtil.e("跟读--全部重录--总文件删除有误");
                        }
                    }

                    if (listFileDelete != null) {
                        // ok turns false at the first failed delete. Because of the short-circuit,
                        // later files are not attempted after that, and the folder delete is
                        // skipped too.
                        boolean ok = true;
                        if (listFileDelete.length != 0) {
                            for (File lf : listFileDelete) {
                                if (ok && lf.delete()) {
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            }
                        }

                        if (ok && dirFile.delete()) {
                            ok = true;
                        } else {
                            ok = false;
                        }

                        if (!ok) {
                            LogUtil.e("跟读--全部重录--临时文件删除有误");
                        }
                    }

                    arrRecordUrl.clear();
                    dialog.dismiss();
                    // Refreshes the counter now that no sentence counts as recorded, leaving the
                    // second label unchanged.
                    setText("");
                }
            }).show();

        }
    }


    /********************
     * 返回提示
     ***************************************/
    private void goBackActivity() {
        // Leave handling. After recording, or in edit mode, a three-button dialog offers cancel,
        // save-and-close, or close without saving; closing without saving deletes the draft row
        // only if it was never saved. With nothing recorded, the row is deleted at once and the
        // screen closes.
        if (hadRecord) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text);
            myAlertDialog.set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Saving is refused while a segment is still being recorded.
                    if (isRecoding) {
                        CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_is_recording));
                    } else {
                        dialog.dismiss();
                        saveData(true, true);
                    }
                }
            }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LogUtil.e("isSave:" + isSave);
                    if (!isSave) {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                    }
                    RepeatRecordActivity.this.finish();
                }
            }).show();
        } else {
            if (dbManager != null) {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
            }
            RepeatRecordActivity.this.finish();
        }
    }

    //发布
    private void publish() {
        // Publishes the draft row found by recordName without a callback; saveDataAndPublish uses
        // it. A fresh DBManager does the lookup, and nothing happens when no row matches.
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));

        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null);
        if (null != arrayList && 0 != arrayList.size()) {
            LogUtil.e("跟读走发布了------");
            UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(0);
            LogUtil.e("-------------------发布故事id为：" + userOwnStory.getId());
            new PublishMyOwnStory(RepeatRecordActivity.this).publishSelectHasPrice(userOwnStory, null);
        }
    }

    //发布
    private void publish(PublishMyOwnStory.PublishBack publishBack) {
        // Same lookup as publish(), but passes publishBack on so the share flow learns the result.
        // A missing row is only logged, and the callback is not called.
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{recordName}, null, null, null);
        if (null != arrayList && 0 != arrayList.size()) {
            LogUtil.e("跟读走发布了------");
            UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(0);
            LogUtil.e("-------------------发布故事id为：" + userOwnStory.getId());
            new PublishMyOwnStory(RepeatRecordActivity.this).publishSelectHasPrice(userOwnStory, publishBack);
        } else {
            LogUtil.e("发布查询到为空");
        }
    }

    /********************
     * 保存和发布
     * 保存对话框 保存数据封装
     ***************************************/

    private void saveDataAndPublish(final boolean isGoback) {
        // Writes the ATA file and the row, then publishes, all on the calling thread so the row is
        // up to date when publish reads it. Nothing happens without recordings. If an old ATA file
        // cannot be deleted, a failure toast appears and nothing is published. isSave is set
        // before the write.
        if (null != arrRecordUrl && 0 != arrRecordUrl.size()) {
            final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");

            isSave = true;
            if (file.exists()) {
                boolean delete = file.delete();

                if (delete) {
                    LogUtil.e("--------------删除成功");
                    saveCreateFile(file);
                    createUserOwnStory();

                    publish();
                    if (isGoback) {
                        RepeatRecordActivity.this.finish();
                    }
                } else {
                    CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_avtivity_save_failure));
                }
            } else {
                LogUtil.e("写入文件地址:" + file.getPath());
                saveCreateFile(file);
                createUserOwnStory();

                publish();
                if (isGoback) {
                    RepeatRecordActivity.this.finish();
                }
            }
        }
    }


    /**
     * Saves the session. An old ATA file is deleted and rewritten on the calling thread. When none
     * exists, the save toast shows at once and the file and row are written on a new thread, which
     * also closes the screen when isGoback is set. Without recordings, the only effect is the
     * no-information dialog when toShowToast is set. If the old file cannot be deleted, nothing is
     * written and isSave stays as it was.
     */
    private void saveData(final boolean isGoback, boolean toShowToast) {
        if (null == arrRecordUrl || 0 == arrRecordUrl.size()) {
            if (toShowToast) {
                MyAlertDialog myAlertDialog = new MyAlertDialog(RepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information));
                myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        } else {
            final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");


            if (file.exists()) {
                LogUtil.e("存在");
                boolean delete = file.delete();

                if (delete) {
                    LogUtil.e("--------------删除成功");
                    saveCreateFile(file);
                    createUserOwnStory();

                    isSave = true;

                    if (toShowToast) {
                        CustomToast.showToast(RepeatRecordActivity.this, R.string.baby_information_acitivity_save);
                    }

                    if (isGoback) {
                        RepeatRecordActivity.this.finish();
                    }
                } else {
                    if (toShowToast) {
                        CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_avtivity_save_failure);
                    }

                }
            } else {
                LogUtil.e("不存在");
                // isSave is set before the thread writes, so closing without saving from
                // goBackActivity keeps the row.
                isSave = true;
                if (toShowToast) {
                    CustomToast.showToast(RepeatRecordActivity.this, R.string.baby_information_acitivity_save);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("写入文件地址:" + file.getPath());
                        saveCreateFile(file);
                        createUserOwnStory();
                        LogUtil.e("" + isGoback);
                        // With isGoback, the screen is closed from the save thread once the file
                        // and row have been written.
                        if (isGoback) {
                            RepeatRecordActivity.this.finish();
                        }
                    }
                }).start();
            }

        }
    }

    //生成数据库数据
    private void createUserOwnStory() {

        //查询同名的文件是否存在
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));

        // Inserts or updates the draft row by recordName. An existing row gets a new create time
        // and the ATA path as its recording. Otherwise a row is inserted from storyInformation,
        // with type and tag copied as the source's space-separated strings rather than the
        // name:code form built in onCreate.
        ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                "my_story_file_name = ?", new String[]{recordName}, null, null, null);


        if (null != arrayList && 0 != arrayList.size()) {
            LogUtil.e("-----------修改数据库");
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_story_create_time", System.currentTimeMillis());
            contentValues.put("my_story_recording", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{recordName});
        } else {
            LogUtil.e("-----------插入数据库");
            UserOwnStory userOwnStory = new UserOwnStory();
            userOwnStory.setAuthor(SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name"));
            userOwnStory.setFileName(recordName);
            userOwnStory.setStoryName(viewName);
            userOwnStory.setCreateTime(System.currentTimeMillis());
            userOwnStory.setStorySourceID(storyInformation.getStoryNid());
            userOwnStory.setRandomID(storyInformation.getStoryRandomID());
            userOwnStory.setRecording(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            userOwnStory.setType(storyInformation.getStoryType());
            LogUtil.e("type" + storyInformation.getStoryType());
            userOwnStory.setTag(storyInformation.getStoryTage());
            LogUtil.e("tag" + storyInformation.getStoryTage());
            userOwnStory.setIntro(storyInformation.getStoryIntrodution());
            LogUtil.e("图片地址" + storyInformation.getStoryLocalPicture());
            userOwnStory.setPicture(storyInformation.getStoryLocalPicture());

            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, userOwnStory);
        }
    }

    /********************
     * 生成ata文件
     ***************************************/
    //写文件
    private void saveCreateFile(File file) {

        // Builds the ATA file from arrRecordUrl: one entry per recorded sentence, each with zero
        // time point and length, fixed language and text values, and the shared z1.txt as its
        // audio slot, then writes it to file. Write failures are only logged, so callers still go
        // on to update the database.
        ATAFileCreate ataFileCreate = new ATAFileCreate(arrRecordUrl.size());
        LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());

        int[] timePoint = new int[arrRecordUrl.size()];
        int[] timeLength = new int[arrRecordUrl.size()];
        String[] language = new String[arrRecordUrl.size()];
        String[] txt = new String[arrRecordUrl.size()];
        ArrayList<String> audio = new ArrayList<>();

        // Created once with a single byte and shared by every entry.
        File fileTest = new File(MyConstant.SDSTORAGE + "z1.txt");
        if (!fileTest.exists()) {
            try {
                fileTest.createNewFile();


                FileOutputStream fileOnputStream;
                try {
                    fileOnputStream = new FileOutputStream(fileTest);
                    byte[] b = new byte[1];
                    b[0] = 1;
                    fileOnputStream.write(b);
                    fileOnputStream.flush();
                    fileOnputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        for (int i = 0; i < arrRecordUrl.size(); i++) {
            timePoint[i] = 0;
            timeLength[i] = 0;
            language[i] = "中文";
            txt[i] = "空";
            audio.add(MyConstant.SDSTORAGE + "z1.txt");
        }
        LogUtil.e("设置数据");
        LogUtil.e("arrRecordUrl:" + arrRecordUrl.get(0));
        LogUtil.e("arrRecordUrl size():" + arrRecordUrl.size());
        ataFileCreate.setDatas(timePoint, timeLength, language, txt, audio, arrRecordUrl);
        LogUtil.e("数据设置完毕");
        try {
            LogUtil.e("准备写");
            ataFileCreate.startWrite(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /********************
     * 进度条
     ***************************************/
    private void dialogShow() {
        // Each call creates a new dialog, and mProgressDialog keeps only the newest one.
        mProgressDialog = new MyProgressDialog.Builder(RepeatRecordActivity.this).setContent("请等待").show();
    }

    private void dialogDismiss() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Updates the status line with the total, the number recorded and the current sentence, and
     * puts str in the second line unless it is empty. Before cut points exist, only the second
     * line changes. Example: 3 cut points, recordings for 0 and 2, xini 2 give 4 sentences, 2
     * recorded, current 3, marked as recorded.
     */
    private void setText(String str) {
        if (null == musicPauseDots) {
            if (!str.equals("")) {
                informationTV2.setText(str);
            }
            return;
        }
        int j = 0;
        String havRe = "未录制";
        LogUtil.e("xini:" + str);
        LogUtil.e("arrRecordUrl.size():" + arrRecordUrl.size());
        LogUtil.e("xini:" + xini);
        LogUtil.e("musicPauseDots.size():" + musicPauseDots.size());

        // Counts sentences with a recording among indices 0..size, and marks the current one as
        // recorded when its entry exists.
        for (int i = 0; i <= musicPauseDots.size(); i++) {
            if (null != arrRecordUrl.get(i)) {
                LogUtil.e("i:" + i);
                LogUtil.e("arrRecordUrl.get(i):" + arrRecordUrl.get(i));
                j++;
                if (xini == i) {
                    havRe = "已录制";
                }
            }
        }

        // A pending segment count or state 2 means the current sentence is being recorded, so the
        // recording word replaces the recorded or not-recorded word.
        if (tempCount != 0 || state != 0) {
            havRe = "录制中";
        }


        // Counts are 1-based: with 3 cut points and xini 0 the line shows 4 sentences, current 1.
        informationTV.setText("总共" + (musicPauseDots.size() + 1) + "句,已录制" + j + "句;当前第" + (xini + 1) + "句" + "," + havRe);
        if (!str.equals("")) {
            informationTV2.setText(str);
        }
    }

    // 播放MP3,-1从头开始play
    private void playPauseMp3(ArrayList<Integer> musicPauseDots, int go) {
        // Loads the story audio into mMediaPlayer and plays one sentence, with countDownTimer2
        // pausing it at the sentence end. The parameter shadows the field. When the player already
        // holds a source, setDataSource and prepare throw, and the exception is only logged, so
        // playback continues on the source already prepared.
        LogUtil.e("xini" + xini);
        setText(getString(R.string.is_playing));
        try {
            mMediaPlayer.setDataSource(storyInformation.getStoryLocalRecording());
            mMediaPlayer.prepare();//2、准备
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without cut points there is nothing to time, so the loaded player is left idle.
        if (null == musicPauseDots || musicPauseDots.size() == 0 || musicPauseDots.get(0) == null) {
            return;
        } else {
            final int time;
            // go above 0 plays sentence go, from musicPauseDots[go-1] up to musicPauseDots[go].
            // With dots [3000, 7500, 12000] and go 2, it seeks to 7500 and plays 4500 ms. go -1 or
            // 0 plays sentence 0 from the start for musicPauseDots[0] ms. go equal to
            // musicPauseDots.size() plays the last sentence, up to the end of the track.
            if (go != -1 && go != 0) {
                time = (go < musicPauseDots.size() ? musicPauseDots.get(go) : mMediaPlayer.getDuration()) - musicPauseDots.get(go - 1);
                mMediaPlayer.seekTo(musicPauseDots.get(go - 1));
            } else if (go == 0) {
                time = musicPauseDots.get(go);
            } else {
                go = 0;
                time = musicPauseDots.get(go);
            }
            LogUtil.e("go:" + go);
            LogUtil.e("time:" + time);
            countDownTimer2 = new CountDownTimer(time, time) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    mMediaPlayer.pause();
                    rePlayThisSentence();
                    LogUtil.e("xini 播放MP3");
                    setText(getString(R.string.play_complete));

                    LogUtil.e("test---position--stop:" + mMediaPlayer.getCurrentPosition());
                }
            };
            countDownTimer2.start();
            mMediaPlayer.start();//3、播放
            mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
            // Refreshes the counter without changing the second label.
            setText("");
        }
    }

    //开始播放故事
    private void goPlayStory() {

        // First start of the story. It shows a progress dialog, then either parses an existing PAU
        // file and plays sentence 0 from the start, or, without a PAU file, starts MP3ToPCMUtil on
        // the story audio. Refused while the story is already playing.
        if (mMediaPlayer.isPlaying()) {
            CustomToast.showToast(this, R.string.is_playing);
        } else {
            if (null == storyInformation) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_cannot_find_file));
                return;
            }

            dialogShow();
            if (!"".equals(storyInformation.getStoryLocalRecording()) && null != storyInformation.getStoryLocalRecording()) {
                File file2 = new File(storyInformation.getStoryLocalRecording());

                if (!file2.exists()) {
                    CustomToast.showToast(this, getString(R.string.repeat_record_file_is_break));
                    // The progress dialog opened above is closed on this path.
                    dialogDismiss();
                    return;
                }

                //获得合法的 播放文件
                fileName = file2.getName();
                filePath = file2.getPath();
                LogUtil.e(fileName);
                LogUtil.e(filePath);


                File file = new File(pauPath);
                if (null == file || !file.exists()) {
                    if (!(new File(filePath).exists())) {
                        dialogDismiss();
                        CustomToast.showToast(RepeatRecordActivity.this, R.string.repeat_record_activity_cannot_find_file);
                    } else {//去生成PAU文件

                        informationTV.setText(R.string.repeat_record_acitivity_is_parsing_donot_leave);
                        // Decoding is only attempted from API level 16; below that the dialog
                        // closes and a not-supported toast appears.
                        if (Build.VERSION.SDK_INT >= 16) {
                            MP3ToPCMUtil mp3ToPCMUtil = new MP3ToPCMUtil(RepeatRecordActivity.this, storyInformation, mMyHandler);
                            mp3ToPCMUtil.startDecode();//去生成pau文件
                        } else {
                            dialogDismiss();
                            CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_phone_is_not_support));//手机不支持
                        }
                    }
                } else {
                    dialogDismiss();
                    // The file already exists, so it is parsed here on the main thread.
                    musicPauseDots = getArrayFromFile(file);
                    playPauseMp3(musicPauseDots, -1);
                }

            } else {
                LogUtil.e("story local recording error:" + storyInformation.getStoryLocalRecording());
            }
        }
    }

    /********************
     * 录音
     ***************************************/
    //初始化录音
    private void initRecord() {

        // Builds the recorder on first use with MyConstant's sampling rate, the microphone, MPEG-4
        // output and the AAC encoder; later calls reuse it. If the current sentence already has a
        // file, the user is asked before it is deleted, its map entry dropped and recording
        // started again; otherwise recording starts directly.
        if (null == recorder) {
            recorder = new MediaRecorder();
            LogUtil.e("创建录音对象  initRecord");
            LogUtil.e("录音record地址:" + recorder.toString());

            recorder.setAudioSamplingRate(MyConstant.AudioSamplingRat);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
            LogUtil.e("录音setAudioSource");
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            LogUtil.e("录音setOutputFormat");
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            LogUtil.e("录音setAudioEncoder");
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogUtil.e("录音 onError what：" + what);
                    LogUtil.e("录音 onError extra：" + extra);
                }
            });
            LogUtil.e("录音setOnErrorListener");

            // One info code is ignored; the others are logged.
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    switch (what) {
                        case 895:

                            break;
                        default:
                            LogUtil.e("录音 onInfo what：" + what);
                            LogUtil.e("录音 onInfo extra：" + extra);
                            break;
                    }
                }
            });
            LogUtil.e("录音setOnInfoListener");
        }


        // Final path of this sentence, where Mp4Parser writes the merge.
        String path = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/" + recordName + xini + ".mp4";
        createDir(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/");
        LogUtil.e(path);
        final File sentenceFile = new File(path);

        if (sentenceFile.exists()) {

            MyAlertDialog myAlertDialog = new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_this_sentence_is_recored));
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the old file and its map entry makes the sentence count as
                    // unrecorded until the new segments are merged.
                    boolean delete = sentenceFile.delete();
                    if (delete) {
                        setText(getString(R.string.recording));
                        arrRecordUrl.remove(xini);
                        startRecord();
                        stopRecordBtnChange();
                    } else {
                        CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_activity_delete_error));
                    }

                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            setText(getString(R.string.recording));
            startRecord();
            stopRecordBtnChange();
        }
    }

    /**
     * Records one segment of sentence xini into the temp folder as 第<xini>句<tempCount>.mp4 and
     * counts it. tempCount goes up before prepare and back down if prepare throws IOException, so
     * only started segments are counted. On that path the recorder is reset and isRecoding stays
     * false.
     */
    private void startRecord() {
        String xiniPath = getTempDir();

        createDir(xiniPath);


        if (null == recorder) {
            LogUtil.e("record地址:" + recorder.toString());
            recorder = new MediaRecorder();
        }

        File file = new File(xiniPath + tempCount + ".mp4");
        if (file.exists()) {
            LogUtil.e("临时文件存在");
        } else {
            LogUtil.e("临时文件不存在");
        }


        LogUtil.e((xiniPath + "第" + xini + "句" + tempCount + ".mp4"));
        // set recorder

        try {
            // The inner catch means a setting that the recorder's current state rejects with
            // IllegalStateException does not stop the output-file and prepare steps. After reset()
            // in pauseRecord, these settings have to be made again.
            try {
                LogUtil.e("创建录音对象  startRecord");
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
                LogUtil.e("录音setAudioSource");
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                LogUtil.e("录音setOutputFormat");

                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                LogUtil.e("录音setAudioEncoder");
            } catch (IllegalStateException e) {
                LogUtil.e("-----------------录音初始化异常");
            }

            recorder.setOutputFile(xiniPath + "第" + xini + "句" + tempCount + ".mp4");

            tempCount++;

            LogUtil.e("recorder:prepare");
            recorder.prepare();
            LogUtil.e("recorder:prepared");

            // Set before start() so the next press of the record button pauses.
            state = 2;
            recorder.start();
            LogUtil.e("录音开始");
        } catch (IOException e) {
            e.printStackTrace();
            tempCount--;
            recorder.reset();
            return;
        }

        // The record animation and isRecoding only follow a successful start.
        mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_START);//录音动画
        isRecoding = true;
    }

    //创建Dir目录
    private void createDir(String recordUri) {
        // Creates the folder and any missing parents; a failed mkdirs is not reported.
        File recordDir = new File(recordUri);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
    }

    /********************
     * 断点重录
     ***************************************/
    //从文件中获得断点
    private ArrayList<Integer> getArrayFromFile(File file) {

        // Parses a PAU file into cut points. Each recommended break point's time is multiplied by
        // 10, and the products are the values the playback code passes to seekTo and
        // CountDownTimer as milliseconds; for example, a time of 300 becomes 3000. The total point
        // list is not used. The callback also closes a progress dialog that is showing.
        // parserPAUIsOk becomes 2 even when parsing throws, and the list may then be empty.
        final ArrayList<Integer> arrayList = new ArrayList<>();
        ParsePAUFile parsePAUFile = new ParsePAUFile(file);

        try {
            parsePAUFile.startParse(new ParsePAUFile.BreakPointCallback() {
                @Override
                public void callBack(final BreakPoint[] recomBreakPoints, BreakPoint[] totlePoints) {
                    LogUtil.e("recomBreakPoints length:" + recomBreakPoints.length);
                    for (int i = 0; i < recomBreakPoints.length; i++) {
                        arrayList.add(recomBreakPoints[i].getTime() * 10);
                        LogUtil.e("time:" + recomBreakPoints[i].getTime());
                    }

                    if (null != mProgressDialog && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        parserPAUIsOk = 2;
        return arrayList;
    }

    /********************
     * 故事播放动画
     ***************************************/
    private void startAnimation(int i) {
        // 0 starts the record animation and 1 the play animation, both on the same image view;
        // other values do nothing. The drawable is kept so stopAnimation can stop whichever
        // started last.
        if (0 == i) {
            //开始录制
            recordImageView.setBackgroundResource(R.drawable.ani_record);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        } else if (1 == i) {
            //开始播放
            LogUtil.e("播放动画开始");
            recordImageView.setBackgroundResource(R.drawable.ani_play);
            animationDrawableRecord = (AnimationDrawable) recordImageView.getBackground();
            animationDrawableRecord.start();
        }
    }

    private void stopAnimation() {
        if (null != animationDrawableRecord) {
            animationDrawableRecord.stop();
        }
    }

    /**
     * Leaving the foreground pauses the story and ends the current segment so the recorder is not
     * left running. recordRelease merges that segment later. The audition player is not touched.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LogUtil.e("onStop");

        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            stopAnimation();
        }
        if (null != recorder && isRecoding) {
            pauseRecord();
        }
    }

    /**
     * Cancels both sentence timers and releases the story player, the recorder and the audition
     * player on the main thread, then deletes files on a new thread. Also resets the application's
     * current-screen marker to 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().setActivityWhere(0);
        activityIsAlive = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (null != countDownTimer2) {
            countDownTimer2.cancel();
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        if (recorder != null) {
            // 停止录制
            recorder.reset();
            // 释放资源
            recorder.release();
        }

        if (auditionMediaPlayer != null) {
            auditionMediaPlayer.pause();
            auditionMediaPlayer.stop();
            auditionMediaPlayer.reset();
            auditionMediaPlayer.release();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Per-sentence recordings and temp segments are deleted when the screen is
                // destroyed, so saving has to happen before leaving; the recordings stay when the
                // simple screen took the draft over. If the record folder cannot be listed, the
                // method returns before clearing the temp folder.
                File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/");
                if (!toSimple && file.isDirectory() && file.exists()) {
                    File[] files = file.listFiles();
                    if (files == null) {
                        return;
                    }
                    for (File f : files) {
                        f.delete();
                    }
                }

                // The temp folder is emptied and removed, so segments that were never merged are
                // gone after this.
                file = new File(getTempDir());
                if (file.isDirectory() && file.exists()) {
                    File[] files = file.listFiles();
                    if (files == null) {
                        return;
                    }
                    for (File f : files) {
                        f.delete();
                    }
                }

                file.delete();

            }
        }).start();

    }

    /**
     * Only the first event of a back press is handled. With cut points or recordings, any
     * recording is stopped and merged and goBackActivity runs; otherwise the empty draft row is
     * deleted and the screen closes. The event is consumed either way; repeats and other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    if ((null != musicPauseDots && musicPauseDots.size() != 0) || (null != arrRecordUrl && arrRecordUrl.size() != 0)) {
                        if (isRecoding) {
                            pauseRecord();
                        }
                        recordRelease();
                        goBackActivity();
                    } else {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                        RepeatRecordActivity.this.finish();
                    }

                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only logs the request and result codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("requestCode:" + requestCode);
        LogUtil.e("resultCode:" + resultCode);
    }

    /**
     * Handles parse results and animation messages on the main thread. Codes 1 and 10066 load cut
     * points and start playback. Code 323 shows a toast, closes the screen and deletes the draft
     * row. Code 212 marks the PAU parse as done, and the ImRecordStateMode codes start or stop the
     * animations.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.e("MyHandler  " + msg.what);
            // Cut points are read from pauPath, sentence 0 plays from the start, and the list is
            // shown once points exist. Playback is skipped when the screen has been destroyed in
            // the meantime.
            if (msg.what == 1) {
                LogUtil.e(pauPath);
                final File file = new File(pauPath);
                dialogDismiss();
                isStartPlay = true;
                musicPauseDots = getArrayFromFile(file);

                LogUtil.e("" + activityIsAlive);
                if (!activityIsAlive) {
                    return;
                }

                playPauseMp3(musicPauseDots, -1);
                if (null != musicPauseDots && musicPauseDots.size() != 0) {
                    listView.setAdapter(new MyRepeatRecordAdapter());
                }
            }

            // Result of the PAU thread started in onCreate. The list is used when it is non-empty;
            // otherwise pauPath is parsed again here. Playback starts at sentence xini, which the
            // ATA parse may already have moved.
            if (msg.what == 10066) {

                dialogDismiss();
                if (null != musicPauseDots && musicPauseDots.size() != 0) {
                    listView.setAdapter(new MyRepeatRecordAdapter());
                } else {
                    final File file = new File(pauPath);
                    musicPauseDots = getArrayFromFile(file);
                }


                isStartPlay = true;
                LogUtil.e("" + activityIsAlive);
                if (!activityIsAlive) {
                    return;
                }

                playPauseMp3(musicPauseDots, xini);
                LogUtil.e("收到通知");
                LogUtil.e("" + musicPauseDots.size());
                if (null != musicPauseDots && musicPauseDots.size() != 0) {
                    listView.setAdapter(new MyRepeatRecordAdapter());
                }
            }
            if (msg.what == PARSER_ATAFILE) {
                parserAtaIsOk = 2;
            }

            // Closes the screen and deletes the draft row. The other codes are only checked when
            // this one does not match.
            if (msg.what == 323) {
                dialogDismiss();
                CustomToast.showToast(RepeatRecordActivity.this, getString(R.string.repeat_record_activity_parsing_failure));
                RepeatRecordActivity.this.finish();
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
            } else {

                if (msg.what == 212) {
                    dialogDismiss();
                    parserPAUIsOk = 2;
                }

                if (msg.what == 0) {
                    stopAnimation();
                }

                if (msg.what == ImRecordStateMode.RECORD_OVER) {
                    stopAnimation();

                }
                if (msg.what == ImRecordStateMode.PLAY_START) {
                    startAnimation(1);
                }

                if (msg.what == ImRecordStateMode.PLAY_PAUSE) {
                    stopAnimation();
                }
                if (msg.what == ImRecordStateMode.RECORD_START) {
                    startAnimation(0);
                }
            }
        }
    }

    /**
     * One row per cut point, labelled with its position. Row 0 gets the highlighted background and
     * the right icon, and every other row is white with the error icon. getItem returns null, so
     * rows depend only on position.
     */
    private class MyRepeatRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // musicPauseDots must be non-null here; the adapter is only set after a non-empty list
            // has been checked.
            return musicPauseDots.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RepeatViewHoder repeatViewHoder;
            if (convertView == null) {
                repeatViewHoder = new RepeatViewHoder();
                // Rows are inflated once and then reused through the holder stored in the view's
                // tag.
                convertView = LayoutInflater.from(RepeatRecordActivity.this).inflate(R.layout.listview_item_repeat, null);
                repeatViewHoder.mTextView = (TextView) convertView.findViewById(R.id.tv_repeat_text);
                repeatViewHoder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_all);
                repeatViewHoder.mImageView = (ImageView) convertView.findViewById(R.id.iv_item_repeat);
                convertView.setTag(repeatViewHoder);
            } else {
                repeatViewHoder = (RepeatViewHoder) convertView.getTag();
            }

            repeatViewHoder.mTextView.setText(position + "");

            if (position == 0) {
                repeatViewHoder.mRelativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
                repeatViewHoder.mImageView.setBackgroundResource(R.drawable.image_right);
            } else {
                repeatViewHoder.mRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                repeatViewHoder.mImageView.setBackgroundResource(R.drawable.image_erro);

            }


            return convertView;
        }

        class RepeatViewHoder {
            TextView mTextView;
            ImageView mImageView;
            RelativeLayout mRelativeLayout;
        }


    }

    /**
     * Plain MediaPlayer subclass with no members of its own; both players use it.
     */
    private class MyMediaPlayer extends MediaPlayer {

    }


}
