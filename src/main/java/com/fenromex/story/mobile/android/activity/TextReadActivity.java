/*
 * Lets the user pin short text entries to points in a story's audio recording, then save them to a
 * GDE file and the database, publish them, or go on to record. onCreate reads the story from the
 * intent and either inserts a new write-story row or reloads an existing one with its saved
 * entries. It then parses the PAU break-point file into mBreakPoints (a start point, the
 * recommended points, an end point) and merges the entries in as artificial points. ImControlPau
 * and the two seek bars are rebuilt from that list whenever it changes. MyMediaPlayer posts a tick
 * every 10 ms through MyHandler so the seek bar follows playback. Break-point and entry times are
 * kept in 10 ms units, while the seek bar and player use milliseconds, which is why values are
 * multiplied or divided by 10 throughout.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.TextReadAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.IControlPau;
import com.fenromex.story.mobile.android.biz.ImControlPau;
import com.fenromex.story.mobile.android.biz.PublishStoryGuideForGDE;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.GDEFileCreate;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.ParseGDAFile;
import com.fenromex.story.mobile.android.util.ParsePAUFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.StringFilter;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;
import com.fenromex.story.mobile.android.widget.MyTestSeekBar;
import com.fenromex.story.mobile.android.widget.SeekBarWithPoint;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own IControlPau, so the point-navigation calls (next and previous wait or recommend
 * point, set or cancel a point) are served here by delegating to mImControlPau and refreshing the
 * views.
 */
public class TextReadActivity extends CompatStatusBarActivity implements View.OnClickListener, IControlPau {

    private ListView mListView;
    /**
     * Wraps the same list object as mTextReadEntities, so that list is changed in place and never
     * reassigned; notifyDataSetChanged then shows the edits.
     */
    private TextReadAdapter mTextReadAdapter;
    private Button cancelRecommendPointBTN;
    /**
     * Holds the single pending timer that pauses playback when a target point is reached; each new
     * play-to-point run cancels the previous one first.
     */
    private CountDownTimer countDownTimer;
    /**
     * Its max is the audio duration in milliseconds, and its progress is the position that
     * navigation, saving and deleting read back.
     */
    private SeekBarWithPoint seekBar;
    private Button beforeWaitBtn, nextWaitBtn, goStartLocation, beforeRecommendBtn, forward2Second, goBack2Second, nextRecommendBtn, setRecommendPointBTN,
            playNextWaitBtn, gobackActivityBtn, publishBtn, saveBtn, tagBtn, typeBtn, deleteBtn, recordBtn, introBtn;
    private MyButton playBtn;
    private DBManager dbManager;
    /**
     * Text entries kept in ascending time order, with times in 10 ms units, e.g. 1234 for 12.34 s;
     * setRecommendPoint inserts into it in sorted position and saveGDEFFile writes it in this
     * order.
     */
    private ArrayList<TextReadEntity> mTextReadEntities;
    private UserOwnStory mUserOwnStory;
    private String intro;
    /**
     * Receives the 10 ms tick messages that MyMediaPlayer posts while playing.
     */
    private MyHandler myHandler;
    private MyProgressDialog progressDialog;
    /**
     * Path of the PAU break-point file; it is replaced by the story's sentence file when that file
     * exists on disk.
     */
    private String path;
    /**
     * Audio file the player plays; onCreate leaves the screen if it is empty or missing.
     */
    private String mp3Path;
    /**
     * Doubles as the database key (my_story_file_name) and the base name of the saved .gde file,
     * so it must stay unchanged once the row exists.
     */
    private String storyName;
    private MyApplication mMyApplication;
    /**
     * Tracks the current point index into mBreakPoints; it is replaced by a fresh instance
     * whenever mBreakPoints is rebuilt, so it never indexes a stale list.
     */
    private ImControlPau mImControlPau;
    private MyTestSeekBar mMyTestSeekBar;
    /**
     * Ordered break points: index 0 is a start point at time 0 and the last is an end point at the
     * audio duration. Points with isArtificial 1 are the user's text points. Each point's order is
     * expected to equal its index, and setTime needs at least seven entries.
     */
    private ArrayList<BreakPoint> mBreakPoints;
    private MyMediaPlayer mMediaPlayer;
    private TextView timeBeforeRecommendTV, textviews0, textviews1, textviews2, textviews3, textviews4, textviews5, textviews6;
    /**
     * Set by MyMediaPlayer.stop(); MyHandler drops ticks once it is true.
     */
    private boolean isFinish = false;
    /**
     * True while a countdown is running to stop at the next point. playGoAndBack reads it to
     * restart the countdown after a jump, and MyMediaPlayer.pause() clears it.
     */
    private boolean isGoToNextWait = false;
    /**
     * Same as isGoToNextWait, but for a countdown that runs to the next artificial point.
     */
    private boolean isGoToNextRecommend = false;
    private String from;
    private Intent goRepeatIntent;
    /**
     * Read from the "iscreate" extra (default true). True means a new write-story row is inserted;
     * false means an existing one is reloaded with its saved entries.
     */
    private boolean isCreate = true;
    /**
     * True once data has been saved, or when editing an existing story. goback() uses it to decide
     * whether leaving without saving deletes the row.
     */
    private boolean isSave = false;
    /**
     * Set when the user adds a point, or when editing an existing story. If it stays false,
     * goback() deletes the row and finishes without asking.
     */
    private boolean hadRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_read);

        // Marks this screen as the current one in the application; onDestroy sets the marker back
        // to 0.
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);

        //初始化状态栏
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


        mMyApplication = MyApplication.getInstance();

        // Pauses the shared background music player, through its broadcast, if it is playing, so
        // two audio sources do not play at once.
        if (mMyApplication.getMediaPlayerManager() != null) {
            LogUtil.e("不为空");
            if (MediaPlayerManager.STATE_PLAYER == mMyApplication.getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE));
            }
        }

        String is_set_pass = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");

        LogUtil.e("UserFrament" + is_set_pass);

        // A guest account without a password whose stored user name matches the guest name is sent
        // to registration. The return skips the rest of setup, because finish() alone would not
        // stop this method.
        if ("0".equals(is_set_pass)) {
            String strsp = SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name");

            String strsp2 = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name");

            if (strsp.equals(strsp2)) {
                Intent intent = new Intent(this, RegisterAcitivity.class);

                intent.putExtra("UserFragment", "UserFragment");

                startActivityForResult(intent, 1);

                finish();
                return;
            }
        }

        mTextReadEntities = new ArrayList<>();
        Intent intent = getIntent();

        // The path extra is the default PAU file; a locally present sentence file from the story
        // replaces it just below.
        path = intent.getStringExtra("path");

        isCreate = intent.getBooleanExtra("iscreate", true);

        storyInformation = (StoryInformation) intent.getSerializableExtra("myStory");

        //可能有网络的path
        if (!TextUtils.isEmpty(storyInformation.getSentenceFile())) {
            String checkPath = storyInformation.getSentenceFile();
            File checkFile = new File(checkPath);
            if (checkFile.exists()) {
                path = checkPath;
                LogUtil.e("用网络的path：" + path);
            }
        }
        // from picks where myStartActivity would lead: "createList" points to the story list, and
        // any other non-null value points to the player with this story.
        from = intent.getStringExtra("from");
        LogUtil.e(from);
        if (from != null) {
            if (from.equals("createList")) {
                goRepeatIntent = new Intent(this, StoryListActivity.class);
            } else {
                goRepeatIntent = new Intent(this, PlayerActivity.class);
                goRepeatIntent.putExtra("myStory", storyInformation);
            }
        }

        if (storyInformation == null) {
            CustomToast.showToast(this, R.string.change_paupoint_activity_data_error);
            finish();
        }

        dbManager = new DBManager(this, DBHelper.getDBName(this));
        myHandler = new MyHandler(this);
        mp3Path = storyInformation.getStoryLocalRecording();
        storyName = storyInformation.getStoryName();

        // Both the PAU path and the audio path are needed to build the break points and the
        // player, so an empty one ends the screen here.
        if (path == null || path.equals("") || mp3Path == null || mp3Path.equals("")) {
            CustomToast.showToast(this, R.string.change_paupoint_activity_data_error);
            myStartActivity();
            return;
        }
        intro = storyInformation.getStoryIntrodution();

        // New story: a write-story row is created. storyName stays the display name, while the
        // file name gets the millisecond clock appended when a row with that name already exists,
        // keeping the file-name key unique.
        if (isCreate) {
            mUserOwnStory = new UserOwnStory();
            ArrayList<Object> dblist_ID = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?",
                    new String[]{storyName}, null, null, null);

            mUserOwnStory.setStoryName(storyName);

            if (dblist_ID != null && dblist_ID.size() != 0) {
                storyName = storyName + System.currentTimeMillis();
            }
            mUserOwnStory.setFileName(storyName);


            mUserOwnStory.setCreateTime(System.currentTimeMillis());
            mUserOwnStory.setChangeTime(System.currentTimeMillis());
            mUserOwnStory.setAuthor(MyConstant.getUserName(this));
            mUserOwnStory.setServerType("MYGT");

            mUserOwnStory.setIntro(intro);

            if (storyInformation.getStoryLocalPicture() != null) {
                mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());
            }

            // Builds the type string in the "|name:code|name:code|" form from the story's
            // space-separated type words. Only words that match an entry of the app's type list
            // are kept, in the order of that list. Here the local nItems and tagCodes hold the
            // type items and codes, unlike the fields of the same names.
            if (storyInformation.getStoryType() != null && !storyInformation.getStoryType().equals("")) {
                MyApplication getDataApplication = MyApplication.getInstance();
                String[] nItems = getDataApplication.getTypeItems();
                int[] tagCodes = getDataApplication.getTypeCodes();
                if (nItems != null && tagCodes != null) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("|");
                    ArrayList<String> list = new ArrayList<>();
                    String typeString = storyInformation.getStoryType();
                    // Splits on spaces from the end. The loop leaves the first word in typeString, and
                    // that word is added after the loop.
                    while (typeString.lastIndexOf(" ") != -1) {
                        String str = typeString.substring(typeString.lastIndexOf(" ") + 1, typeString.length());
                        LogUtil.e(str);
                        typeString = typeString.substring(0, typeString.lastIndexOf(" "));
                        LogUtil.e("tmp:" + typeString);
                        list.add(str);
                    }
                    list.add(typeString);
                    // Example: types "b a", with type items [a, b, c] and codes [1, 2, 3], yield
                    // "|a:1|b:2|".
                    for (int i = 0; i < nItems.length; i++) {
                        for (String str : list) {
                            if (str.equals(nItems[i])) {
                                stringBuffer.append(nItems[i]).append(":").append(tagCodes[i]).append("|");
                            }
                        }

                    }
                    LogUtil.e("stringBuffer：" + stringBuffer.toString());
                    mUserOwnStory.setType(stringBuffer.toString());
                    // Seeds typeSB so the type picker later opens with these types already
                    // selected.
                    typeSB.append(mUserOwnStory.getType());
                }
            }
            LogUtil.e("源故事NID " + storyInformation.getStoryNid());
            mUserOwnStory.setStorySourceID(storyInformation.getStoryNid());
            LogUtil.e("源故事getStoryRandomID  " + storyInformation.getStoryRandomID());
            mUserOwnStory.setStorySourceRandomID(storyInformation.getStoryRandomID());
            LogUtil.e("源故事getSourceStoryRandomId  " + storyInformation.getSourceStoryRandomId());
            LogUtil.e("tag----------" + storyInformation.getStoryTage());
            LogUtil.e("tag----------" + storyInformation.getStoryType());

            mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());


            // The row is inserted and then read back by file name, because the copy from the
            // database carries the generated id that the tag update below keys on.
            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);

            ArrayList<Object> userOwnStory = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?",
                    new String[]{mUserOwnStory.getFileName()},
                    null, null, null);
            mUserOwnStory = (UserOwnStory) userOwnStory.get(0);

            // Splits the tag text on spaces, last word first; a text without spaces becomes a
            // single word.
            if (storyInformation.getStoryTage() != null) {
                String tmpType = storyInformation.getStoryTage();
                ArrayList<String> typeArr = new ArrayList<>();
                if (tmpType.indexOf(" ") != -1) {
                    while (tmpType.indexOf(" ") != -1) {
                        String str = tmpType.substring(tmpType.lastIndexOf(" ") + 1, tmpType.length());
                        LogUtil.e(str);
                        typeArr.add(str);
                        tmpType = tmpType.substring(0, tmpType.lastIndexOf(" "));
                    }
                    typeArr.add(tmpType);
                } else {
                    typeArr.add(storyInformation.getStoryTage());
                }

                RequestManager instance = RequestManager.getInstance(this);

                // Request parameters are name_0, name_1, … one per tag word, e.g. "x y" gives
                // name_0=y and name_1=x.
                HashMap<String, String> hashMap = new HashMap<>();
                for (int i = 0; i < typeArr.size(); i++) {
                    hashMap.put("name_" + i, typeArr.get(i));
                }

                final HashMap<String, String> hashMap1 = new HashMap<>();
                // Asks the server for the ids of these tag names. The reply's storytype array of
                // {node:{name, tid}} is collected into hashMap1 as name to tid, then stored as the
                // story's tag string.
                instance.requestAsyn("storytag-list-json-check", 5, hashMap, new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray storytype = jsonObject.getJSONArray("storytype");
                            for (int i = 0; i < storytype.length(); i++) {
                                JSONObject jsonObject2 = storytype.getJSONObject(i);
                                JSONObject node = jsonObject2.getJSONObject("node");
                                hashMap1.put(node.getString("name"), node.getString("tid"));
                            }

                            StringBuffer stringBuffer = new StringBuffer();
                            LogUtil.e("hashMap.size()" + hashMap.size());

                            // hashMap is the request map, so this branch depends on how many words
                            // were sent. One word with a single returned node gives "|name:tid|";
                            // with several words every pair follows one leading bar, e.g.
                            // "|x:4|y:9|".
                            if (hashMap.size() == 1) {
                                Set<String> set = hashMap1.keySet();
                                for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                                    String key = (String) iter.next();
                                    stringBuffer.append("|").append(key).append(":").append(hashMap1.get(key)).append("|");
                                }
                            } else if (hashMap.size() > 1) {
                                Set<String> set = hashMap1.keySet();
                                stringBuffer.append("|");
                                for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                                    String key = (String) iter.next();
                                    LogUtil.e("key:" + key);
                                    stringBuffer.append(key).append(":").append(hashMap1.get(key)).append("|");
                                }
                            }
                            LogUtil.e("stringBuffer.toString():" + stringBuffer.toString());
                            mUserOwnStory.setTag(stringBuffer.toString());
                            // tagSB mirrors the stored tag string so the tag picker can preselect
                            // it.
                            tagSB.append(mUserOwnStory.getTag());

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("my_story_tag", mUserOwnStory.getTag());
                            // Only the tag column is updated, by row id, because this callback can
                            // arrive after the row was inserted.
                            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{"" + mUserOwnStory.getId()});

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                });
            }
        } else {
            // Existing story: the row is reloaded by file name to get current values, and the
            // saved GDE entries are read into mTextReadEntities before the break points are built.
            mUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");
            isSave = true;
            hadRecord = true;

            ArrayList<Object> userOwnStory = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?",
                    new String[]{mUserOwnStory.getFileName()},
                    null, null, null);
            mUserOwnStory = (UserOwnStory) userOwnStory.get(0);
            storyName = mUserOwnStory.getFileName();
            initGDEdata();
        }

        // The audio file must be on disk before the player is prepared.
        File mp3File = new File(mp3Path);
        if (!mp3File.exists()) {
            CustomToast.showToast(this, R.string.change_paupoint_activity_can_not_find_file);
            myStartActivity();
            return;
        }
        // Order matters: init() creates the adapter over mTextReadEntities, and initMedia()
        // prepares the player before initView() reads its duration. initView(true) parses the PAU
        // file, which creates mBreakPoints and mImControlPau used by every later step.
        init();
        initListener();
        initMedia();
        initView(true);
        initSeekBar();
        initTagAndType();
        LogUtil.e("max" + seekBar.getMax());
        // Marks each loaded entry on the seek bar and shows how many entries there are.
        seekBar.addPoint(mTextReadEntities);
        timeBeforeRecommendTV.setText(mTextReadEntities.size() + "");
        // At the end of playback the current point jumps to the last index (the end point) and the
        // countdown flags are cleared, so later navigation starts from the end.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.e("播放完毕");
                isGoToNextWait = false;
                isGoToNextRecommend = false;
                mImControlPau.setNowCount(mBreakPoints.size() - 1);
                mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());

                mImControlPau.setNowCount(mImControlPau.getNowCount());
                mMyTestSeekBar.setNowCount(mImControlPau.getNowCount());


                setTime(mImControlPau.getNowCount());
                set4Text();
                changePlayButton();
            }
        });

    }

    /**
     * Loads saved entries from the recording file. The parser returns byte arrays in groups of six
     * per entry, and this code reads slot 0 as the entry number, slot 1 as its time and slot 4 as
     * its text. An empty recording path toasts and finishes, while a missing file leaves the list
     * empty.
     */
    private void initGDEdata() {
        String recording = mUserOwnStory.getRecording();
        if (recording != null && !recording.equals("")) {
            LogUtil.e(recording);
            File file = new File(recording);
            if (file.exists()) {
                ParseGDAFile parseGDAFile = new ParseGDAFile();
                ArrayList<byte[]> list = null;
                ArrayList<Integer> times = new ArrayList<>();
                ArrayList<Integer> nos = new ArrayList<>();
                ArrayList<String> content = new ArrayList<>();
                try {
                    parseGDAFile.startHeadParse(file);
                    list = parseGDAFile.startDataParse();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (list != null) {
                    // Each number is read big-endian, one unsigned byte at a time, e.g. bytes
                    // {0x01, 0x2C} give 1 << 8 | 44 = 300.
                    for (int i = 0; i < list.size(); i += 6) {
                        byte[] bytes = list.get(i);
                        int no = 0;
                        for (int k = 0; k < bytes.length; k++) {
                            no = no << 8 | bytes[k] & 0xff;
                        }
                        LogUtil.e("no---------" + no);
                        nos.add(no);
                    }

                    for (int i = 1; i < list.size(); i += 6) {
                        byte[] bytes = list.get(i);
                        int time = 0;
                        for (int k = 0; k < bytes.length; k++) {

                            time = time << 8 | bytes[k] & 0xff;
                        }
                        LogUtil.e("时间---------" + time);
                        times.add(time);
                    }

                    for (int i = 4; i < list.size(); i += 6) {
                        byte[] bytes = list.get(i);
                        // The text bytes are decoded with the platform default charset.
                        String string = new String(bytes);
                        LogUtil.e("内容---------" + string);
                        content.add(string);


                    }
                    if (mTextReadEntities == null) {
                        mTextReadEntities = new ArrayList<>();
                    }
                    // A trailing group with fewer than six arrays is ignored by the integer
                    // division.
                    for (int i = 0; i < list.size() / 6; i++) {
                        TextReadEntity textReadEntity = new TextReadEntity();
                        textReadEntity.setNo(nos.get(i));
                        textReadEntity.setTime(times.get(i));
                        int second = times.get(i);
                        // For an explicit time, setListText returns {seconds, minutes}, so index 1
                        // is stored as minutes; e.g. 12345 (123.45 s) gives {"03", "02"}, which is
                        // 2 min 3 s.
                        String[] strings = setListText(second);
                        textReadEntity.setMinute(strings[1]);
                        textReadEntity.setSecend(strings[0]);
                        textReadEntity.setContent(content.get(i));
                        mTextReadEntities.add(textReadEntity);
                        LogUtil.e("add");
                    }
                }
            }
        } else {
            CustomToast.showToast(this, R.string.my_create_list_adapter_cannot_find_file);
            finish();
        }

    }

    /**
     * Fills the seven time labels with a window of break points around count: count - 3 through
     * count + 3, clamped to the ends of the list. With 20 points, count 10 shows 7..13, count 1
     * shows 0..6 and count 18 shows 13..19. The list needs at least seven points, which parsePau
     * guarantees by padding.
     */
    private void setTime(int count) {
        int firstIndex;
        if (count < 3) {
            firstIndex = 0;
        } else if (count > mBreakPoints.size() - 7) {
            firstIndex = mBreakPoints.size() - 7;
        } else {
            firstIndex = count - 3;
        }
        // Time in 10 ms units shown as seconds with one decimal: 1234 gives "12.3".
        textviews0.setText(mBreakPoints.get(firstIndex + 0).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 0).getTime() / 10 % 10);
        textviews1.setText(mBreakPoints.get(firstIndex + 1).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 1).getTime() / 10 % 10);
        textviews2.setText(mBreakPoints.get(firstIndex + 2).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 2).getTime() / 10 % 10);
        textviews3.setText(mBreakPoints.get(firstIndex + 3).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 3).getTime() / 10 % 10);
        textviews4.setText(mBreakPoints.get(firstIndex + 4).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 4).getTime() / 10 % 10);
        textviews5.setText(mBreakPoints.get(firstIndex + 5).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 5).getTime() / 10 % 10);
        textviews6.setText(mBreakPoints.get(firstIndex + 6).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 6).getTime() / 10 % 10);

    }

    private void setTimeText() {
        int sec = seekBar.getProgress() / 1000;
        int test = seekBar.getProgress() / 100 % 60;
        String strTest = test + "";
        String strSec = sec + "";
        if (strTest.length() == 1) {
            strTest = strTest + "0";
        } else if (strTest.length() == 0) {
            strTest = strTest + "00";
        }

        if (strSec.length() == 0) {
            strSec = strSec;
        } else if (strSec.length() == 1) {
            strSec = "00" + strSec;
        } else if (strSec.length() == 2) {
            strSec = "0" + strSec;
        }

    }

    /**
     * Finishes this activity whenever the story data cannot be used.
     */
    private void myStartActivity() {
        if (from != null) {
            finish();
        } else {
            finish();
            if (goRepeatIntent != null) {
                startActivity(goRepeatIntent);
            }
        }
    }

    /**
     * Creates the player only once. It is prepared synchronously so that getDuration() is valid
     * for initView(), and any IOException is only logged.
     */
    private void initMedia() {
        if (mMediaPlayer == null) {
            String output = mp3Path;
            mMediaPlayer = new MyMediaPlayer(myHandler);
            try {
                mMediaPlayer.setDataSource(output);

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void set4Text() {
        int i = seekBar.getProgress() / 10;
        int count = mImControlPau.getNowCount();

    }

    /**
     * Resets the screen to the start: the seek bar spans the audio duration and the current point,
     * player position, list selection and listItemK all go back to the beginning. Only the first
     * call parses the PAU file; later calls (go to start, delete) keep the current break points.
     */
    private void initView(boolean isFirst) {
        seekBar.setMax(mMediaPlayer.getDuration());
        seekBar.setProgress(0);
        if (isFirst) {

            parsePau(path);
        }

        // These calls depend on mImControlPau, which the parse callback creates.
        mImControlPau.setNowCount(0);
        mMediaPlayer.seekTo(0);
        mMyTestSeekBar.initViewPoint(0);
        mMyTestSeekBar.setNowCount(0);
        setTime(0);
        setTimeText();
        set4Text();
        listItemK = -1;
        mTextReadAdapter.setSelect(-1);
        mListView.smoothScrollToPosition(0);
    }

    /**
     * The callback builds mBreakPoints in three steps. First it places a start point at 0, then
     * the recommended points, then an end point at the audio duration in 10 ms units. Next it pads
     * the list to at least seven points for setTime. Last it inserts each saved text entry as an
     * artificial point, before creating ImControlPau and the custom seek bar's data.
     */
    private void parsePau(String output) {
        File file1 = new File(output);
        LogUtil.e(output);
        ParsePAUFile parsePAUFile = new ParsePAUFile(file1);
        try {
            parsePAUFile.startParse(new ParsePAUFile.Ia() {
                @Override
                public void callBack(BreakPoint[] recomBreakPoints, BreakPoint[] totlePoints) {

                    mBreakPoints = new ArrayList<>();
                    BreakPoint breakPointStart = new BreakPoint(recomBreakPoints.length, 0, 0, 0);
                    mBreakPoints.add(breakPointStart);

                    for (int i = 0; i < recomBreakPoints.length; i++) {
                        mBreakPoints.add(recomBreakPoints[i]);
                    }
                    // getDuration() is in milliseconds, so dividing by 10 puts the end point in
                    // the same units as the other break points.
                    BreakPoint breakPointEnd = new BreakPoint(recomBreakPoints.length, mMediaPlayer.getDuration() / 10, 0, 0);
                    mBreakPoints.add(breakPointEnd);

                    if (mBreakPoints.size() < 7) {
                        if (mBreakPoints.size() == 0) {
                            for (int i = 0; i < 8; i++) {
                                BreakPoint breakPoint3 = new BreakPoint(i, i * 100, i * 100, 0);
                                mBreakPoints.add(breakPoint3);
                            }
                        } else {
                            // Padding example: with no recommended points the list has 2 entries,
                            // so needCount = 6. The end point is taken off, six points are added
                            // 70, 60, 50, 40, 30 and 20 ms (7..2 units) before it, and the end is
                            // put back, giving 8 points.
                            int needCount = 7 - mBreakPoints.size() + 1;
                            int count = mBreakPoints.size() - 1;
                            BreakPoint breakPoint2 = mBreakPoints.get(mBreakPoints.size() - 1);
                            mBreakPoints.remove(count);
                            for (int i = 0; i < needCount; i++) {
                                BreakPoint breakPoint4 = new BreakPoint(breakPoint2.getOrder() + i, breakPoint2.getTime() - (7 - i), breakPoint2.getPauseTime()
                                        - (7 - i), 0);
                                mBreakPoints.add(breakPoint4);
                            }
                            mBreakPoints.add(breakPoint2);
                        }
                    }

                    if (mTextReadEntities == null || mTextReadEntities.size() == 0) {
                        LogUtil.e("没有初始化  mTextReadEntities");
                    } else {
                        // Example: points at 0, 150 and 300 with an entry at 200. A new artificial
                        // point with order 2 goes in before 300, and 300's order becomes 3.
                        for (TextReadEntity textReadEntity : mTextReadEntities) {
                            // Each entry is merged into the list as it stands after the entries
                            // before it, so every point is kept once.
                            ArrayList<BreakPoint> breakPoints = new ArrayList<>();
                            boolean isCheck = false;
                            for (int i = 0; i < mBreakPoints.size(); i++) {
                                BreakPoint breakPoint1 = mBreakPoints.get(i);
                                if (!isCheck) {
                                    LogUtil.e(breakPoint1.getTime() + "--------");
                                    LogUtil.e(textReadEntity.getTime() + "-----");
                                    // A point earlier than the entry is kept as is; the first
                                    // point at or after the entry's time gets the artificial point
                                    // inserted before it.
                                    if (breakPoint1.getTime() < textReadEntity.getTime()) {
                                        isCheck = false;
                                    } else {

                                        isCheck = true;
                                        BreakPoint breakPoint2 = new BreakPoint(i, textReadEntity.getTime(), 0, 1);
                                        breakPoints.add(breakPoint2);
                                    }
                                }

                                // Every point from the insertion onward moves up one order, so
                                // each order keeps matching its index.
                                if (isCheck) {
                                    breakPoint1.setOrder(breakPoint1.getOrder() + 1);
                                }
                                breakPoints.add(breakPoint1);

                            }
                            mBreakPoints = breakPoints;
                        }
                        LogUtil.e("初始化  mTextReadEntities");
                    }

                    for (BreakPoint breakPoint : mBreakPoints) {
                        if (breakPoint.getIsArtificial() == 1) {
                            LogUtil.e("时间：" + breakPoint.getTime());
                        }
                    }
                    // ImControlPau is built on the final merged list, so its indices match
                    // mBreakPoints.
                    mImControlPau = new ImControlPau(mBreakPoints);
                    mMyTestSeekBar.initData(mBreakPoints);
                    LogUtil.e("mBreakPoints size " + mBreakPoints.size());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initSeekBar() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through goback() so unsaved points get the save prompt; returning true
        // stops the default finish.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves both the seek bar and the player to the current point's time, converted from 10 ms
     * units to milliseconds (e.g. 150 becomes 1500 ms), and refreshes the labels and the entry
     * count.
     */
    private void changeView() {
        setTime(mImControlPau.getNowCount());
        int count = mImControlPau.getNowCount();
        LogUtil.e("mImControlPau get now count " + count);
        seekBar.setProgress(mBreakPoints.get(count).getTime() * 10);
        mMediaPlayer.seekTo(mBreakPoints.get(mImControlPau.getNowCount()).getTime() * 10);
        setTimeText();
        set4Text();
        timeBeforeRecommendTV.setText(mTextReadEntities.size() + "");

    }

    /**
     * Picks the point nearest to myProgress in milliseconds, e.g. progress 2000 with points 0, 150
     * and 300 gives distances 2000, 500 and 1000, so point 150 is chosen. Ties keep the earlier
     * point. Points over 1,000,000 ms away are never chosen, and if none qualifies the count stays
     * 0. The point's order is used as the index, relying on order equal to index.
     */
    private void setImControlPauCount(int myProgress) {
        int min = 1000000;
        int count = 0;
        for (int i = 0; i < mBreakPoints.size(); i++) {
            int cha = mBreakPoints.get(i).getTime() * 10 - myProgress;
            if (Math.abs(cha) < min) {
                count = mBreakPoints.get(i).getOrder();
                min = Math.abs(cha);
            }
        }
        mImControlPau.setNowCount(count);
        mMyTestSeekBar.initViewPoint(count);
        setTime(count);
        changeView();
    }

    private void init() {


        mListView = (ListView) findViewById(R.id.listview);

        // The adapter shares this list instance; initData() clears it in place so the adapter
        // keeps seeing it.
        mTextReadAdapter = new TextReadAdapter(this, mTextReadEntities);
        mListView.setAdapter(mTextReadAdapter);

        cancelRecommendPointBTN = (Button) findViewById(R.id.cancel_recommend_point);
        mMyTestSeekBar = (MyTestSeekBar) findViewById(R.id.my_seekbar);
        seekBar = (SeekBarWithPoint) findViewById(R.id.seekbar);
        beforeWaitBtn = (Button) findViewById(R.id.before_wait_point);
        nextWaitBtn = (Button) findViewById(R.id.next_wait_point);
        goStartLocation = (Button) findViewById(R.id.go_start_location);

        beforeRecommendBtn = (Button) findViewById(R.id.before_recom_point);
        forward2Second = (Button) findViewById(R.id.forward_2_second);
        goBack2Second = (Button) findViewById(R.id.goback_2_second);
        nextRecommendBtn = (Button) findViewById(R.id.next_recom_point);
        setRecommendPointBTN = (Button) findViewById(R.id.set_recom_point);

        playBtn = (MyButton) findViewById(R.id.play_and_pause);
        playNextWaitBtn = (Button) findViewById(R.id.play_next_recommend_point);
        gobackActivityBtn = (Button) findViewById(R.id.change_pau_point_go_back);
        publishBtn = (Button) findViewById(R.id.change_pau_point_public);
        saveBtn = (Button) findViewById(R.id.change_pau_point_save);


        timeBeforeRecommendTV = (TextView) findViewById(R.id.last_reconmmend_time);

        textviews0 = (TextView) findViewById(R.id.tv_0);
        textviews1 = (TextView) findViewById(R.id.tv_1);
        textviews2 = (TextView) findViewById(R.id.tv_2);
        textviews3 = (TextView) findViewById(R.id.tv_3);
        textviews4 = (TextView) findViewById(R.id.tv_4);
        textviews5 = (TextView) findViewById(R.id.tv_5);
        textviews6 = (TextView) findViewById(R.id.tv_6);
        typeBtn = (Button) findViewById(R.id.btn_create_fragment_storyType);
        tagBtn = (Button) findViewById(R.id.btn_create_fragment_storyTag);

        deleteBtn = (Button) findViewById(R.id.change_pau_point_delete);
        recordBtn = (Button) findViewById(R.id.change_pau_point_record);
        introBtn = (Button) findViewById(R.id.btn_create_fragment_storyinro);
    }


    /**
     * Every button goes to onClick(), which switches on the view id.
     */
    private void initListener() {
        setRecommendPointBTN.setOnClickListener(this);
        cancelRecommendPointBTN.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        beforeWaitBtn.setOnClickListener(this);
        nextWaitBtn.setOnClickListener(this);
        beforeRecommendBtn.setOnClickListener(this);
        nextRecommendBtn.setOnClickListener(this);
        playNextWaitBtn.setOnClickListener(this);
        goBack2Second.setOnClickListener(this);
        forward2Second.setOnClickListener(this);
        goStartLocation.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        gobackActivityBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);
        tagBtn.setOnClickListener(this);
        typeBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        introBtn.setOnClickListener(this);

    }

    /**
     * Used after deleting the saved data: it resets to the start without reparsing, empties the
     * shared entry list in place and removes the seek-bar marks.
     */
    private void initData() {
        initView(false);
        mTextReadEntities.clear();
        seekBar.clear();
        mTextReadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_pau_point_delete:
                // Deleting is refused while audio plays.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    return;
                }
                new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), R.string.write_story_activity_delete_text).setAlertDialog(getString(R.string
                        .btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dbManager != null) {
                            // Removes the published-story row for this record (url "local:" plus
                            // the row id) and tells the download list to refresh. The GDE file is
                            // deleted and the entries cleared, and isSave is reset so leaving
                            // without saving removes the write-story row too.
                            dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()});
                            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        }
                        deleteGDE();
                        initData();
                        isSave = false;
                    }
                }).create().show();
                break;
            case R.id.btn_create_fragment_storyType:
                // The progress dialog shown here is dismissed by getStoryType() or getStoryTag(),
                // either directly or when the network call returns.
                dialogShow();
                getStoryType();
                break;
            case R.id.btn_create_fragment_storyTag:
                dialogShow();
                getStoryTag();
                break;
            case R.id.set_recom_point:
                // While playing, playback is paused and -1 is passed so newSetRecommendPoints adds
                // a new point at the paused position. Otherwise the current point index is passed.
                // hadRecord is set even if the dialog is then cancelled.
                if (mMediaPlayer.isPlaying()) {
                    pausePlay();
                    setRecommendPoint(-1);
                } else {
                    setRecommendPoint(mImControlPau.getNowCount());
                }
                hadRecord = true;
                break;
            case R.id.cancel_recommend_point:
                cancelRecommendPoint(mImControlPau.getNowCount());
                break;
            case R.id.play_and_pause:
                // Pausing cancels any pending stop-at-point countdown, snaps the player to the
                // seek-bar position and makes the next point after that position the current one.
                if (mMediaPlayer.isPlaying()) {
                    if (isGoToNextWait) {
                        countDownTimer.cancel();
                        isGoToNextWait = false;
                    }
                    if (isGoToNextRecommend) {
                        countDownTimer.cancel();
                        isGoToNextRecommend = false;
                    }


                    mMediaPlayer.pause();
                    int time = seekBar.getProgress();
                    mMediaPlayer.seekTo(time);
                    // getCountBySeekbar(0) returns the first point later than the position, e.g.
                    // progress 2000 ms with points 0, 150 and 300 gives 2.
                    int count = getCountBySeekbar(0);
                    LogUtil.e("当前时间的下一个时间点" + count);
                    int nextDiff = mBreakPoints.get(count).getTime() * 10 - time;
                    int prevDiff = 0;
                    if (count > 0) {
                        prevDiff = time - mBreakPoints.get(count - 1).getTime() * 10;
                    }


                    for (int index = count; index < mBreakPoints.size(); index++) {
                        if (mBreakPoints.get(index).getIsArtificial() == 1) {
                            nextDiff = mBreakPoints.get(index).getTime() * 10 - time;
                            break;
                        }
                    }


                    for (int index = count - 1; index > 0; index--) {
                        if (mBreakPoints.get(index).getIsArtificial() == 1) {
                            prevDiff = time - mBreakPoints.get(index).getTime() * 10;
                            break;
                        }
                    }

                    setTimeText();
                    mImControlPau.setNowCount(count);
                    mMyTestSeekBar.setNowCount(count);
                    mMyTestSeekBar.initViewPoint(count);
                    setTime(count);
                    mMyTestSeekBar.setSpecialCount(count);
                } else {
                    // Resuming starts from the seek-bar position, since the user may have moved it
                    // while paused.
                    mMediaPlayer.seekTo(seekBar.getProgress());
                    mMediaPlayer.start();
                }

                changePlayButton();
                break;
            case R.id.next_wait_point:
                // Playback is paused before moving, so the tick timer cannot move the seek bar
                // away from the chosen point.
                pausePlay();
                nextWaitPoint(0);
                break;
            case R.id.before_wait_point:
                pausePlay();
                beforeWaitPoint(0);
                break;
            case R.id.next_recom_point:
                pausePlay();
                nextRecommendPoint(0);
                int myProgress = seekBar.getProgress();
                // listItemK tracks the highlighted list row, one step per click, separately from
                // the break-point index; it is only selected while it is within the list.
                listItemK++;
                if (listItemK < mTextReadEntities.size()) {
                    mTextReadAdapter.setSelect(listItemK);
                    mListView.smoothScrollToPosition(listItemK);
                }
                if(listItemK > mTextReadEntities.size()){
                    listItemK = mTextReadEntities.size()-1;
                }
                mTextReadAdapter.notifyDataSetChanged();
                break;
            case R.id.before_recom_point:
                pausePlay();
                beforeRecommendPoint(0);

                // Steps the highlighted row back, with a floor of 0.
                listItemK--;
                if (listItemK < 0) {
                    listItemK = 0;
                }
                LogUtil.e("listItemK:" + listItemK);
                LogUtil.e("mTextReadEntities size:" + mTextReadEntities.size());
                if (listItemK < mTextReadEntities.size()) {
                    mTextReadAdapter.setSelect(listItemK);
                    mListView.smoothScrollToPosition(listItemK);
                }
                mTextReadAdapter.notifyDataSetChanged();
                break;
            case R.id.play_next_recommend_point:
                int isLastCount = mImControlPau.getNowCount();
                // If the current point is the last one, or no plain (non-artificial) point follows
                // it, playback just resumes with no stop set. Otherwise it plays to the next wait
                // point and pauses there.
                if (mImControlPau.getNowCount() == mBreakPoints.size() - 1) {
                    LogUtil.e("最后一个待选点");
                    mMediaPlayer.start();

                } else {
                    boolean islast = true;
                    for (int index = isLastCount + 1; index < mBreakPoints.size(); index++) {
                        if (mBreakPoints.get(index).getIsArtificial() == 0) {
                            islast = false;
                        }
                    }
                    if (islast) {
                        LogUtil.e("最后一个推荐点");
                        mMediaPlayer.start();
                    } else {
                        play2NextWait();
                        changePlayButton();
                    }
                }
                break;
            case R.id.goback_2_second:
                // Negative values jump backward, in milliseconds.
                int time = -2000;
                LogUtil.e("后退两秒");
                playGoAndBack(time);
                break;
            case R.id.forward_2_second:
                time = 2000;
                playGoAndBack(time);
                break;
            case R.id.go_start_location:
                initView(false);
                break;
            case R.id.change_pau_point_save:
                // Saving needs at least one entry; otherwise a guide toast is shown.
                if (mTextReadEntities.size() < 1) {
                    CustomToast.showToast(this, R.string.please_add_point_guide);
                } else {
                    saveData();
                    CustomToast.showToast(this, R.string.baby_information_acitivity_save);
                }

                break;
            case R.id.change_pau_point_go_back:
                goback();
                break;
            case R.id.change_pau_point_public:
                if (mTextReadEntities.size() < 1) {
                    CustomToast.showToast(this, R.string.please_add_point_guide);
                } else {
                    new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text).setAlertDialog(getString
                            (R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving runs first so the row read by publishGDE() already has the
                            // new recording path and metadata.
                            saveData();
                            publishGDE();
                        }
                    }).create().show();
                }
                break;
            case R.id.change_pau_point_record:
                // Recording needs at least one entry. The confirmed path saves, hands the story
                // and this record to StoryFollowRecordActivity with iscreate set, and closes this
                // screen.
                if (mTextReadEntities == null || mTextReadEntities.size() == 0) {
                    new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.text_read_activity_add_points)).setAlertDialog
                            (getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                } else {
                    new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.text_read_activity_save_and_record).setAlertDialog(getString
                            (R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            saveData();
                            LogUtil.e("准备启动导读页面");
                            Intent intent = new Intent(TextReadActivity.this, StoryFollowRecordActivity.class);
                            intent.putExtra("story", storyInformation);
                            intent.putExtra("iscreate", true);
                            intent.putExtra("userOwnStory", mUserOwnStory);
                            startActivity(intent);
                            finish();
                        }
                    }).create().show();
                }
                break;
            case R.id.btn_create_fragment_storyinro:
                new MyAlertDialog(this, getString(R.string.text_read_activity_add_intro), "").setAlertDialog(getString(R.string.btn_save), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setView(new CustomAlertDialog.Builder.GetEditText() {

                    @Override
                    public void gettext(String text) {
                        // The filtered intro is cut to its first 149 characters, e.g. 200 filtered
                        // characters keep 149. It is stored in the database only when save2DB()
                        // runs.
                        StringFilter stringFilter = new StringFilter();
                        String s = stringFilter.stringFilter(text.toString());
                        if (s.length() > 149) {
                            intro = s.substring(0, 149);
                        } else {
                            intro = s;
                        }
                    }

                }, new CustomAlertDialog.DialogOnKeyDownListener() {

                    @Override
                    public void onKeyDownListener(int keyCode, KeyEvent event) {

                    }
                }, -1, 20, intro).create().show();
                break;
        }
    }

    /**
     * Reads the saved row by file name so publishing uses the stored copy, including the recording
     * path just written by save2DB().
     */
    private void publishGDE() {
        ArrayList<Object> userOwnStory = (ArrayList<Object>) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new
                String[]{storyName}, null, null, null);
        UserOwnStory userOwnStory1 = (UserOwnStory) userOwnStory.get(0);
        LogUtil.e("发布");
        LogUtil.e("发布 名字" + storyName);
        LogUtil.e("发布 源" + userOwnStory1.getStorySourceID());
        LogUtil.e("发布 源随机数" + userOwnStory1.getStorySourceRandomID());
        PublishStoryGuideForGDE publishStoryGuide = new PublishStoryGuideForGDE();
        publishStoryGuide.publicGDE(this, dbManager, storyName, userOwnStory1);
    }

    /**
     * Order matters: the old GDE file is deleted before the new one is written, and only then is
     * the database updated to point at it.
     */
    private void saveData() {
        isSave = true;
        deleteGDE();
        saveGDEFFile();
        save2DB();
    }

    /**
     * Points the record at the GDE path built the same way as in deleteGDE() and saveGDEFFile().
     * The change time goes into the my_story_create_time column, along with intro, tag and type,
     * updated by file name.
     */
    private void save2DB() {
        mUserOwnStory.setRecording(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyName + ".gde");
        mUserOwnStory.setChangeTime(System.currentTimeMillis());
        mUserOwnStory.setIntro(intro);
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_story_create_time", mUserOwnStory.getChangeTime());
        contentValues.put("my_story_recording", mUserOwnStory.getRecording());
        contentValues.put("my_story_intro", mUserOwnStory.getIntro());

        contentValues.put("my_story_tag", mUserOwnStory.getTag());
        LogUtil.e("mUserOwnStory.getTag():" + mUserOwnStory.getTag());
        LogUtil.e("mUserOwnStory.getType():" + mUserOwnStory.getType());

        contentValues.put("my_story_type", mUserOwnStory.getType());
        dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{"" + storyName});

    }

    private void deleteGDE() {
        File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyName + ".gde");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Writes one record per entry in list order: order i, time in 10 ms units, language "ch", text
     * length in characters, the text, and an empty image file. Nothing is written when the list is
     * empty, and a write IOException is only logged.
     */
    private void saveGDEFFile() {
        int size = mTextReadEntities.size();
        if (size != 0) {
            GDEFileCreate gdeFileCreate = new GDEFileCreate(size);
            int[] orders = new int[size];
            int[] times = new int[size];
            String[] languages = new String[size];
            int[] textNums = new int[size];
            String[] texts = new String[size];
            File[] imageFiles = new File[size];

            for (int i = 0; i < size; i++) {
                TextReadEntity textReadEntity = mTextReadEntities.get(i);
                orders[i] = i;
                times[i] = textReadEntity.getTime();
                languages[i] = "ch";
                textNums[i] = textReadEntity.getContent().length();
                texts[i] = textReadEntity.getContent();
                imageFiles[i] = new File("");
            }

            gdeFileCreate.setDatas(orders, times, languages, textNums, texts, imageFiles);
            try {
                gdeFileCreate.startWrite(new File(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyName + ".gde"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtil.e("保存");
        }
    }

    private void playGoAndBack(int time) {
        // A backward jump that would go below 0 is skipped entirely; a forward jump is clamped to
        // the end, e.g. max 60000, progress 59000 and +2000 becomes +1000.
        if (time >= 0 || seekBar.getProgress() + time >= 0) {

            if (time > 0 && seekBar.getMax() < seekBar.getProgress() + time) {
                time = seekBar.getMax() - seekBar.getProgress();
            }
            LogUtil.e("goandback:" + mMediaPlayer.getDuration());
            LogUtil.e("goandback:" + mMediaPlayer.getCurrentPosition());
            LogUtil.e("goandback:" + seekBar.getProgress());
            // The player moves from its own current position and the seek bar from its progress;
            // both get the same offset.
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + time);
            seekBar.setProgress(seekBar.getProgress() + time);
            // If a countdown to a point was running, the nearest point is recomputed for the new
            // position and the countdown restarts, so playback still stops at the right point.
            if (isGoToNextWait) {
                setImControlPauCount(seekBar.getProgress());
                LogUtil.e("正在播放到下一个待选点");
                play2NextWait();
                changePlayButton();
            } else if (isGoToNextRecommend) {
                setImControlPauCount(seekBar.getProgress());
                LogUtil.e("正在播放到下一个推荐点");
                play2NextRecommend();
                changePlayButton();
            }
        }
    }

    /**
     * Plays until the next point and then pauses there. A countdown the length of the remaining
     * gap does the stopping, with one tick equal to the whole duration so only onFinish matters.
     */
    private void play2NextWait() {
        isGoToNextWait = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                // While playing, the target is the first point later than the position, in 10 ms
                // units. If the position is before point 0, the target stays 0.
                boolean isFirst = true;
                int time = seekBar.getProgress() / 10;
                int count = 0;
                for (int i = 0; i < mBreakPoints.size(); i++) {
                    if (isFirst && time < mBreakPoints.get(0).getTime()) {
                        isFirst = false;
                    }
                    if (isFirst && time < mBreakPoints.get(i).getTime()) {
                        isFirst = false;
                        if (!isFirst) {
                            count = i;
                            break;
                        }
                    }
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Example: progress 2000 ms (200) with points 0, 150 and 300 gives count 2 and a
                // gap of 100, so the timer runs 1000 ms.
                time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                while (time < 0) {
                    count++;
                    if (mBreakPoints.get(count).getIsArtificial() == 1) {
                        time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                    }
                }
                int finalCount = count;
                countDownTimer = new CountDownTimer(time * 10, time * 10) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        isGoToNextWait = false;
                        mMediaPlayer.pause();
                        mImControlPau.setNowCount(finalCount);
                        mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                        setTime(mImControlPau.getNowCount());
                        mMediaPlayer.seekTo(mBreakPoints.get(finalCount).getTime() * 10);
                        countDownTimer.cancel();
                    }
                };
                countDownTimer.start();
            } else {

                // When paused, the search starts from the point after the seek-bar position. For a
                // plain point it steps back one index first, so ImControlPau can return that point
                // itself as the next wait point.
                int nextCount = getCountBySeekbar(0);
                int count = 0;

                if (mBreakPoints.get(nextCount).getIsArtificial() == 0) {
                    count = mImControlPau.nextWaitPoint(nextCount - 1);
                } else {
                    count = mImControlPau.nextWaitPoint(nextCount);
                }
                int time = 0;
                // For index 0 the gap is the point's whole time, and the player is rewound to 0 to
                // match.
                if (count > 0) {
                    time = mBreakPoints.get(count).getTime() * 10 - seekBar.getProgress();
                } else {
                    time = mBreakPoints.get(count).getTime() * 10;
                    mMediaPlayer.seekTo(0);
                }
                int finalCount = count;
                countDownTimer = new CountDownTimer(time, time) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        isGoToNextWait = false;
                        mMediaPlayer.pause();
                        mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                        setTime(mImControlPau.getNowCount());
                        mMediaPlayer.seekTo(mBreakPoints.get(finalCount).getTime() * 10);
                        countDownTimer.cancel();
                        changeView();
                    }
                };
                countDownTimer.start();
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Like play2NextWait, but the stop target is an artificial (text) point.
     */
    private void play2NextRecommend() {
        isGoToNextRecommend = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                boolean isFirst = true;
                int time = seekBar.getProgress() / 10;
                int count = 0;
                for (int i = 0; i < mBreakPoints.size(); i++) {
                    if (isFirst && time < mBreakPoints.get(0).getTime()) {
                        isFirst = false;
                    }
                    // After the first point later than the position is found, the first artificial
                    // point from there on becomes the target; with none, the first later point
                    // stays the target.
                    if (isFirst && time < mBreakPoints.get(i).getTime()) {
                        isFirst = false;
                        if (!isFirst) {
                            count = i;
                        }
                    }
                    if (!isFirst && mBreakPoints.get(i).getIsArtificial() == 1) {
                        count = i;
                        break;
                    }
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                while (time < 0) {
                    count++;
                    if (mBreakPoints.get(count).getIsArtificial() == 1) {
                        time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                    }
                }
                int finalCount = count;
                countDownTimer = new CountDownTimer(time * 10, time * 10) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        isGoToNextRecommend = false;
                        mMediaPlayer.pause();
                        mImControlPau.setNowCount(finalCount);
                        mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                        setTime(mImControlPau.getNowCount());
                        mMediaPlayer.seekTo(mBreakPoints.get(finalCount).getTime() * 10);
                        countDownTimer.cancel();
                    }
                };
                countDownTimer.start();
            } else {

                int nextCount = getCountBySeekbar(0);
                LogUtil.e("下一个点" + nextCount);
                int count = 0;

                // The adjustment here is the reverse of play2NextWait: stepping back one index is
                // done when the next point is artificial, so it can be returned as the next
                // recommend point.
                if (mBreakPoints.get(nextCount).getIsArtificial() == 1) {
                    count = mImControlPau.nextRecommendPoint(nextCount - 1);
                } else {
                    count = mImControlPau.nextRecommendPoint(nextCount);
                }
                LogUtil.e("count" + count);
                int time = 0;
                if (count > 0 && count < mBreakPoints.size()) {
                    time = mBreakPoints.get(count).getTime() * 10 - seekBar.getProgress();
                } else {
                    time = mBreakPoints.get(count).getTime() * 10;
                    mMediaPlayer.seekTo(0);
                }
                LogUtil.e("time:" + time);
                int finalCount = count;
                countDownTimer = new CountDownTimer(time, time) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        isGoToNextRecommend = false;
                        mMediaPlayer.pause();
                        mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                        setTime(mImControlPau.getNowCount());
                        mMediaPlayer.seekTo(mBreakPoints.get(finalCount).getTime() * 10);
                        countDownTimer.cancel();
                        changeView();
                    }
                };
                countDownTimer.start();
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; MyMediaPlayer.pause() and
     * stop() call this too.
     */
    private void changePlayButton() {
        if (mMediaPlayer.isPlaying()) {
            playBtn.setTopBack(R.drawable.change_pau_pause, getString(R.string.text_read_activity_btn_pau));
        } else {
            playBtn.setTopBack(R.drawable.change_pau_play, getString(R.string.text_read_activity_btn_play));
        }
    }

    /**
     * Returns the index of the first break point strictly after the seek bar position plus time
     * (ms), provided some point lies at or before that position. It returns 0 when the position is
     * 0 or less, and the last index when no point lies after it. Example: points at 0, 120 and
     * 340 (10 ms units) with progress 2000 ms give 2.
     */
    private int getCountBySeekbar(int time) {
        int count = 0;
        int seekbarTime = seekBar.getProgress() + time;
        if (seekbarTime > 0) {
            if (seekbarTime >= seekBar.getMax()) {
                seekbarTime = seekBar.getMax();
            }
            boolean isgo = false;
            for (int i = 0; i < mBreakPoints.size(); i++) {
                int bptime = mBreakPoints.get(i).getTime() * 10;
                if (bptime <= seekbarTime) {
                    isgo = true;
                } else {
                    if (isgo) {
                        count = i;
                    }
                    return count;
                }
            }
            count = mBreakPoints.size() - 1;
        }

        return count;
    }

    /**
     * Guarded because MyMediaPlayer.pause() cancels mTimer, which is still null before the first
     * start().
     */
    private void pausePlay() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * The count argument is not used: navigation starts from mImControlPau's current count, and
     * the views follow through changeView(). The return value is fixed at 0.
     */
    @Override
    public int nextWaitPoint(int count) {
        mMyTestSeekBar.initViewPoint(mImControlPau.nextWaitPoint(mImControlPau.getNowCount()));
        changeView();

        return 0;
    }

    @Override
    public int beforeWaitPoint(int count) {
        mMyTestSeekBar.initViewPoint(mImControlPau.beforeWaitPoint(mImControlPau.getNowCount()));
        changeView();
        return 0;
    }

    @Override
    public int beforeRecommendPoint(int count) {
        // -1 from ImControlPau means there is no earlier point, which is shown as a toast instead
        // of moving.
        int newCount = mImControlPau.beforeRecommendPoint(mImControlPau.getNowCount());
        if (newCount == -1) {
            CustomToast.showToast(this, R.string.change_paupoint_activity_isfirst_point);
        } else {
            mMyTestSeekBar.initViewPoint(newCount);
            changeView();
        }
        return 0;
    }

    @Override
    public int nextRecommendPoint(int count) {
        int newCount = mImControlPau.nextRecommendPoint(mImControlPau.getNowCount());

        mMyTestSeekBar.initViewPoint(newCount);
        changeView();

        return 0;
    }

    /**
     * Entry found at the current minute:second while its edit dialog is open; it is replaced on
     * save and cleared on cancel.
     */
    TextReadEntity textReadEntity2 = null;

    ArrayList<Integer> MultiChoiceID = new ArrayList<>();
    /**
     * Tag name to tag code as text, filled once from nItems and tagCodes.
     */
    private HashMap<String, String> hashMap = new HashMap<>();
    /**
     * Parallel arrays: mItems and typeCodes are the type names and codes, nItems and tagCodes the
     * tag names and codes.
     */
    private String[] mItems;
    private int[] typeCodes;
    private String[] nItems;
    private int[] tagCodes;

    @Override
    public ArrayList<BreakPoint> setRecommendPoint(final int count) {
        String text = "";
        if (mTextReadEntities.size() != 0) {
            TextReadEntity textReadEntity = new TextReadEntity();
            String[] strings = setListText(-1);
            textReadEntity.setMinute(strings[0]);
            textReadEntity.setSecend(strings[1]);
            for (TextReadEntity textReadEntity1 : mTextReadEntities) {
                if (textReadEntity.getMinute().equals(textReadEntity1.getMinute()) && textReadEntity.getSecend().equals(textReadEntity1.getSecend())) {

                    textReadEntity2 = textReadEntity1;
                    text = textReadEntity1.getContent();
                }
            }
        }
        new MyAlertDialog(this, getString(R.string.text_read_activity_input_text), "").set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (textReadEntity2 != null) {
                    textReadEntity2 = null;
                }

            }
        }, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }, getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelRecommendPoint(count);
            }
        }).setView(new CustomAlertDialog.Builder.GetEditText() {

            @Override
            public void gettext(String text) {
                // The edited entry is removed first, so saving replaces it rather than adding a
                // duplicate.
                if (textReadEntity2 != null) {
                    mTextReadEntities.remove(textReadEntity2);
                    textReadEntity2 = null;

                }
                LogUtil.e(text);
                TextReadEntity textReadEntity = new TextReadEntity();
                String[] strings = setListText(-1);
                LogUtil.e(strings[0]);
                LogUtil.e(strings[1]);
                textReadEntity.setMinute(strings[0]);
                textReadEntity.setSecend(strings[1]);
                textReadEntity.setContent(text);
                // The entry time is the seek-bar position in 10 ms units, matching the break-point
                // times.
                textReadEntity.setTime(seekBar.getProgress() / 10);

                boolean isAdd = false;
                if (mTextReadEntities.size() > 0) {
                    for (int q = 0; q < mTextReadEntities.size(); q++) {
                        // Inserts before the first entry at or after the new time to keep the list
                        // sorted, e.g. times 100 and 300 with a new 200 become 100, 200, 300. A
                        // later time is appended instead, and only then does listItemK advance.
                        if (mTextReadEntities.get(q).getTime() >= textReadEntity.getTime() && !isAdd) {
                            mTextReadEntities.add(q, textReadEntity);
                            LogUtil.e("add");
                            isAdd = true;
                        }
                    }
                    if (!isAdd) {
                        mTextReadEntities.add(textReadEntity);
                        listItemK++;
                        LogUtil.e("add");
                    }
                } else {
                    LogUtil.e("add");
                    mTextReadEntities.add(textReadEntity);
                    listItemK++;
                }
                seekBar.addPoint(mTextReadEntities);
                // Adds the matching artificial break point and moves the views to it.
                newSetRecommendPoints(count);
                mTextReadAdapter.setSelect(listItemK);
                mListView.smoothScrollToPosition(listItemK);
                mTextReadAdapter.notifyDataSetChanged();
            }

        }, new CustomAlertDialog.DialogOnKeyDownListener() {

            @Override
            public void onKeyDownListener(int keyCode, KeyEvent event) {

            }
        }, -1, 10, text).create().show();
        return null;
    }


    /**
     * Formats a time as two-digit strings. With -1 it uses the seek-bar position and returns
     * {minutes, seconds}, e.g. 125000 ms gives {"02", "05"}. With a time in 10 ms units it drops
     * the hundredths and returns {seconds, minutes}, e.g. 12345 gives {"03", "02"}. Times of two
     * digits or fewer give {"00", "00"}.
     */
    private String[] setListText(int times) {

        String[] time = new String[2];
        String strSec;
        String strMinu;

        if (times == -1) {
            int sec = seekBar.getProgress() / 1000 % 60;
            int minu = seekBar.getProgress() / 1000 / 60;
            strSec = sec + "";
            strMinu = minu + "";
        } else {
            String strTimes = times + "";
            if (strTimes.length() > 2) {
                String second = strTimes.substring(0, strTimes.length() - 2);
                int secon = Integer.parseInt(second) / 60;
                int minuInt = Integer.parseInt(second) % 60;
                strSec = secon + "";
                strMinu = minuInt + "";
            } else {
                strSec = 0 + "";
                strMinu = "00";
            }
        }


        if (strSec.length() == 1) {
            // Prefixing the int 0 concatenates a leading zero, e.g. "5" becomes "05".
            strSec = 0 + strSec;
        } else if (strSec.length() == 0) {
            strSec = "00" + strSec;
        }

        if (strMinu.length() == 1) {
            strMinu = 0 + strMinu;
        } else if (strMinu.length() == 0) {
            strMinu = strMinu + "00";
        }

        time[0] = strMinu;
        time[1] = strSec;

        return time;
    }

    /**
     * Index of the highlighted list row; -1 means none, which is the value after initView().
     */
    private int listItemK = -1;

    /**
     * Adds the artificial break point for a new entry. With count -1, or when the position is not
     * exactly on the current point, addPoint(1) inserts a point at the position. Otherwise
     * ImControlPau marks the current point, and any list it returns is adopted.
     */
    private void newSetRecommendPoints(int count) {
        int time;
        if (count == -1) {
            addPoint(1);
        } else {
            time = seekBar.getProgress();
            if ((time / 10) == mBreakPoints.get(mImControlPau.getNowCount()).getTime()) {

                ArrayList<BreakPoint> arrlist = mImControlPau.setRecommendPoint(mImControlPau.getNowCount());
                if (arrlist != null) {
                    this.mBreakPoints = arrlist;
                    mMyTestSeekBar.initData(arrlist);
                    mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                }
            } else {
                addPoint(1);

            }
        }
        int pointIndex = mImControlPau.getNowCount();
        LogUtil.e("testcount -----------" + pointIndex);
        time = mBreakPoints.get(pointIndex).getTime();

        try {
            if (pointIndex > 0) {
                while (mBreakPoints.get(pointIndex - 1).getIsArtificial() == 0) {
                    pointIndex--;
                }
                pointIndex--;
                int beforetime = time - mBreakPoints.get(pointIndex).getTime();
                LogUtil.e("beforetime ----" + beforetime);
            }
        } catch (Exception e) {
            LogUtil.e("");
        }

        // Refreshes the seek bar, player and labels to the resulting current point.
        changeView();
    }


    @Override
    public ArrayList<BreakPoint> cancelRecommendPoint(int count) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.text_read_activity_is_playing_2_pause)).setAlertDialog
                    (getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        } else {
            new MyAlertDialog(this, getString(R.string.my_alert_dialog_warn), getString(R.string.text_read_activity_delete_text_read_point)).setAlertDialog
                    (getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int time = seekBar.getProgress() / 10;
                            int newCount = -1;

                            LogUtil.e("progress:" + time);
                            LogUtil.e("mTextReadEntities:" + mTextReadEntities.size());
                            for (int i = 0; i < mTextReadEntities.size(); i++) {
                                if (mTextReadEntities.get(i).getTime() == time) {
                                    LogUtil.e("mTextReadEntities time:" + mTextReadEntities.get(i).getTime());
                                    mTextReadEntities.remove(i);
                                }
                            }

                            // newCount ends as the last index whose time matches; -1 means nothing
                            // matched, and the views are left unchanged.
                            for (int i = 0; i < mBreakPoints.size(); i++) {
                                BreakPoint mBreakPoint = mBreakPoints.get(i);

                                if (mBreakPoint.getTime() == time) {
                                    LogUtil.e("time:" + mBreakPoint.getTime());
                                    mBreakPoint.setIsArtificial(0);

                                    newCount = i;
                                }
                            }

                            LogUtil.e("newCount" + newCount);
                            if (newCount != -1) {
                                mMyTestSeekBar.initData(mBreakPoints);

                                // A new ImControlPau is built because point flags changed, and the
                                // current point stays on the cleared one.
                                ImControlPau fIm = new ImControlPau(mBreakPoints);
                                mImControlPau = fIm;

                                mMyTestSeekBar.initViewPoint(newCount);
                                mImControlPau.setNowCount(newCount);
                                mMyTestSeekBar.setNowCount(newCount);
                                LogUtil.e("mTextReadEntities removed :" + mTextReadEntities.size());
                                seekBar.updataPoint(mTextReadEntities);
                                LogUtil.e("mTextReadEntities removed :" + mTextReadEntities.size());
                                // The highlighted row moves back one to follow the removed entry.
                                listItemK--;

                                mTextReadAdapter.setSelect(listItemK);
                                mListView.smoothScrollToPosition(listItemK);
                                mTextReadAdapter.notifyDataSetChanged();
                                changeView();
                            }

                            dialog.dismiss();

                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        return null;
    }

    /**
     * Inserts a point at the current position unless one already exists there. For an artificial
     * request only an existing artificial point counts. It returns true when a point already
     * existed.
     */
    private boolean addPoint(int isArtificial) {
        boolean hadpoint = false;
        int time = seekBar.getProgress() / 10;
        for (int i = 0; i < mBreakPoints.size(); i++) {
            if (time == mBreakPoints.get(i).getTime()) {
                if (isArtificial == 1) {
                    if (isArtificial == mBreakPoints.get(i).getIsArtificial()) {
                        hadpoint = true;
                    } else {
                        hadpoint = false;
                    }
                } else {
                    hadpoint = true;
                }
            }
        }
        if (!hadpoint) {
            BreakPoint breakPoint = new BreakPoint(0, time, 0, isArtificial);
            int count = mImControlPau.getNowCount();
            boolean go = true;
            ArrayList<BreakPoint> arrayList = new ArrayList<>();
            int insertIndex = 100000;
            // The new point goes before the first point later than the position, and that point
            // and all after it move up one order. E.g. orders 0, 1, 2 at times 0, 150, 300 with
            // time 200 give 0, 150, 200 (order 2), 300 (order 3).
            for (int i = 0; i < mBreakPoints.size(); i++) {
                boolean isOK;
                if (mBreakPoints.get(i).getTime() > time) {
                    isOK = true;
                } else {
                    isOK = false;
                }
                if (isOK && go) {
                    go = false;
                    insertIndex = i;
                }
                if (i < insertIndex) {
                    arrayList.add(mBreakPoints.get(i));
                } else if (i == insertIndex) {
                    breakPoint.setOrder(i);
                    arrayList.add(breakPoint);
                    BreakPoint breakPoint1 = mBreakPoints.get(i);
                    breakPoint1.setOrder(breakPoint1.getOrder() + 1);
                    arrayList.add(breakPoint1);
                } else if (i > insertIndex) {
                    BreakPoint breakPoint1 = mBreakPoints.get(i);
                    breakPoint1.setOrder(breakPoint1.getOrder() + 1);
                    arrayList.add(breakPoint1);
                }
            }

            // The list, ImControlPau and custom seek bar are rebuilt together and the new point
            // becomes current; the seek bar snaps to its time (time * 10 ms).
            this.mBreakPoints = arrayList;
            ImControlPau fIm = new ImControlPau(mBreakPoints);
            mImControlPau = fIm;
            mMyTestSeekBar.initData(mBreakPoints);
            mMyTestSeekBar.initViewPoint(insertIndex);
            mImControlPau.setNowCount(insertIndex);
            mMyTestSeekBar.setNowCount(mImControlPau.getNowCount());
            seekBar.setProgress(mBreakPoints.get(mImControlPau.getNowCount()).getTime() * 10);
            setTime(mImControlPau.getNowCount());


        }

        return hadpoint;
    }

    /**
     * Copies the application's cached type and tag lists; these may be null, in which case the
     * pickers fetch them from the network.
     */
    private void initTagAndType() {
        mItems = mMyApplication.getTypeItems();
        typeCodes = mMyApplication.getTypeCodes();
        nItems = mMyApplication.getTagItems();
        tagCodes = mMyApplication.getTagCodes();
    }

    private StoryInformation storyInformation;

    /**
     * Tag selection needs the network. With cached names and codes it fills hashMap once and goes
     * on; otherwise NetUtils fetches them, caches them in the fields and then continues. Either
     * path dismisses the progress dialog from onClick().
     */
    private void getStoryTag() {

        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            MultiChoiceID.clear();
            int i = 10;
            builder.setTitle("故事标签(最多选择" + i + "项)");

            if (nItems != null && tagCodes != null) {
                dialogDismiss();
                if (hashMap.size() == 0) {
                    for (i = 0; i < nItems.length; i++) {

                        hashMap.put(nItems[i], "" + tagCodes[i]);
                    }
                }
                tagHandler(builder, false);
            } else {
                NetUtils netUtils = new NetUtils();

                netUtils.getTag(this, new NetUtils.UtilCallBack() {
                    @Override
                    public void isFailure() {
                        dialogDismiss();
                    }

                    @Override
                    public void isSuccess(String[] items, int[] codes) {
                        dialogDismiss();
                        nItems = items;
                        tagCodes = codes;
                        if (hashMap.size() == 0) {
                            for (int i = 0; i < nItems.length; i++) {
                                hashMap.put(nItems[i], "" + tagCodes[i]);
                            }
                        }
                        tagHandler(builder, true);
                    }
                });
            }
        }
    }

    /**
     * Preselects tags by parsing codes from tagSB. It then collects the tag names already chosen
     * and opens WriteTagAndTypeActivity with them under request code 548, whose result
     * onActivityResult turns back into tagSB.
     */
    private void tagHandler(AlertDialog.Builder builder, boolean isFromNet) {
        isChoose = new boolean[nItems.length];
        if (tagSB != null || "".equals(tagSB.toString())) {
            String setTag = tagSB.toString();
            // Codes are read from the end: "|a:3|b:7|" gives 7, the string is cut to "|a:3|b", and
            // then 3 is read.
            while (setTag.indexOf(":") != -1) {
                int numberTag = Integer.valueOf(setTag.substring(setTag.lastIndexOf(":") + 1, setTag.lastIndexOf("|")));

                setTag = setTag.substring(0, setTag.lastIndexOf(":"));
                for (int i = 0; i < isChoose.length; i++) {
                    if (numberTag == tagCodes[i]) {
                        isChoose[i] = true;
                    }
                }
            }
        }
        builder.setMultiChoiceItems(nItems, isChoose, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    isChoose[which] = isChecked;
                    for (int i = 0; i < isChoose.length; i++) {
                        if (isChoose[i] == true) {
                            j = j + 1;
                            LogUtil.e("" + j);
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

        ArrayList<String> array = new ArrayList<>();
        if (tagSB != null && !"".equals(tagSB.toString())) {
            String setTag = tagSB.toString();
            // Names are read from the front: "|a:3|b:7|" gives "a", then the rest "3|b:7|" gives
            // "b".
            while (setTag.indexOf(":") != -1) {
                array.add(setTag.substring(setTag.indexOf("|") + 1, setTag.indexOf(":")));
                setTag = setTag.substring(setTag.indexOf(":") + 1, setTag.length());
            }
        }

        Intent startSetTagAndTypeIntent = new Intent(this, WriteTagAndTypeActivity.class);
        startSetTagAndTypeIntent.putExtra("array", array);
        startActivityForResult(startSetTagAndTypeIntent, 548);
    }

    /**
     * Rebuilds tagSB from scratch as "|name:code|…" from the checked flags, taking codes from
     * hashMap; the leading bar is added only when there are items.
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
        LogUtil.e("tagSB" + tagSB.toString());
        j = 0;
    }

    private boolean[] isChoose;
    private boolean[] isChooseType;
    /**
     * Current tag string in the "|name:code|" form; it is parsed to preselect tags and is stored
     * into mUserOwnStory.
     */
    private StringBuffer tagSB = new StringBuffer();
    /**
     * Counter of checked items used by the tag multi-choice listener; it is reset to 0 after each
     * count or commit.
     */
    private int j = 0;
    /**
     * Type name to type code as text, filled once from mItems and typeCodes.
     */
    private HashMap<String, String> hashMap2 = new HashMap<>();
    /**
     * Current type string in the "|name:code|" form, seeded in onCreate for a new story.
     */
    private StringBuffer typeSB = new StringBuffer();

    /**
     * Type selection follows the same path as tags: it uses the cached type names and codes or
     * fetches them, fills hashMap2 once and opens the picker.
     */
    public void getStoryType() {

        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            MultiChoiceID.clear();
            int i = 4;
            builder.setTitle("故事类型(最多选择" + i + "项)");
            if (mItems != null && typeCodes != null) {
                dialogDismiss();
                if (hashMap2.size() == 0) {
                    for (i = 0; i < mItems.length; i++) {
                        hashMap2.put(mItems[i], "" + typeCodes[i]);
                    }
                }
                typeHandler(builder, false);
            } else {
                NetUtils netUtils = new NetUtils();

                netUtils.getType(this, new NetUtils.UtilCallBack() {
                    @Override
                    public void isFailure() {
                        dialogDismiss();
                    }

                    @Override
                    public void isSuccess(String[] items, int[] codes) {
                        dialogDismiss();
                        mItems = items;
                        typeCodes = codes;
                        if (hashMap2.size() == 0) {
                            for (int i = 0; i < mItems.length; i++) {
                                hashMap2.put(mItems[i], "" + typeCodes[i]);
                            }
                        }
                        typeHandler(builder, true);
                    }


                });
            }
        }
    }

    /**
     * Preselects types whose codes appear in typeSB, parsed from the end as in tagHandler. It
     * opens TagOrTypeActivity with the names, the flags, a limit of 4 and request code 293.
     */
    private void typeHandler(AlertDialog.Builder builder, boolean isFromNet) {
        isChooseType = new boolean[mItems.length];
        LogUtil.e("tagsb:" + tagSB.toString());
        if (typeSB != null || "".equals(typeSB.toString())) {
            String setTag = typeSB.toString();
            while (setTag.indexOf(":") != -1) {
                LogUtil.e("StringnumberType" + setTag.substring(setTag.lastIndexOf(":") + 1, setTag.lastIndexOf("|")));
                int numberType = Integer.valueOf(setTag.substring(setTag.lastIndexOf(":") + 1, setTag.lastIndexOf("|")));
                setTag = setTag.substring(0, setTag.lastIndexOf(":"));
                LogUtil.e("numberType" + numberType);
                for (int i = 0; i < isChooseType.length; i++) {
                    if (numberType == typeCodes[i]) {
                        isChooseType[i] = true;
                    }
                }
            }
        }

        int i = 4;
        Intent setTypeIntent = new Intent(this, TagOrTypeActivity.class);
        setTypeIntent.putExtra("storyName", mItems);
        setTypeIntent.putExtra("item_select", isChooseType);
        setTypeIntent.putExtra("title", "请选择故事分类");
        setTypeIntent.putExtra("max", i);
        startActivityForResult(setTypeIntent, 293);
    }


    /**
     * Rebuilds typeSB from scratch from isChooseType, so calling it more than once gives the same
     * string.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e("" + resultCode);
        LogUtil.e("" + requestCode);
        // Type result: the returned flags replace isChooseType and typeSB is rebuilt. Only the
        // in-memory record changes; save2DB() stores it.
        if (requestCode == 293 && resultCode == TagOrTypeActivity.OK) {
            boolean[] booleans = data.getBooleanArrayExtra("return_position");
            isChooseType = booleans;
            LogUtil.e("" + isChooseType.length);
            for (int i = 0; i < isChooseType.length; i++) {
                typeDialogSure();
            }
            mUserOwnStory.setType(typeSB.toString());
            LogUtil.e("typeSB.toString()" + typeSB.toString());

        } else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK) {
            boolean[] booleans = data.getBooleanArrayExtra("return_position");
            isChoose = booleans;
            LogUtil.e("" + isChoose.length);
            for (int i = 0; i < isChoose.length; i++) {
                tagDialogSure();
            }
            mUserOwnStory.setTag(tagSB.toString());
            LogUtil.e("tagSB.toString()" + tagSB.toString());
        } else if (requestCode == 548 && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            SerializableMap s = (SerializableMap) b.get("hashMap");

            ArrayList<String> array = b.getStringArrayList("array");
            if (array == null) {
                array = new ArrayList<>();
            }
            LogUtil.e("------------");
            HashMap<String, String> hashMap = s.getMap();
            tagSB.setLength(0);
            // After setLength(0) the buffer is empty, so the string always starts with a bar.
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
            for (int i = 0; i < array.size(); i++) {
                LogUtil.e("" + array.get(i));
                tagSB.append(array.get(i) + ":" + "-1" + "|");
            }
            Set<String> set = hashMap.keySet();

            for (Iterator<String> iter = set.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                tagSB.append(key + ":");
                tagSB.append(hashMap.get(key) + "|");
                LogUtil.e("" + key);
                LogUtil.e("" + hashMap.get(key));

            }
            LogUtil.e(tagSB.toString());
            mUserOwnStory.setTag(tagSB.toString());
            LogUtil.e("tagSB.toString()" + tagSB.toString());
        } else if (requestCode == 548 && resultCode == WriteTagAndTypeActivity.RESULT_CANNOT_FIND_100) {
            ArrayList<String> array = data.getExtras().getStringArrayList("array");
            tagSB.setLength(0);
            if (tagSB.toString().equals("")) {
                tagSB.append("|");
            }
            for (int i = 0; i < array.size(); i++) {
                LogUtil.e("" + array.get(i));
                tagSB.append(array.get(i) + ":" + "-100" + "|");
            }
            mUserOwnStory.setTag(tagSB.toString());
        }

    }

    /**
     * Shows the blocking progress dialog; dialogDismiss() closes it.
     */
    private void dialogShow() {
        progressDialog = new MyProgressDialog.Builder
                (this).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss() {
        progressDialog.dismiss();
    }

    /**
     * With points recorded, asks whether to cancel, save and finish, or finish without saving.
     * Finishing without saving deletes the write-story row only if nothing was saved yet. With
     * nothing recorded, the row is deleted straight away.
     */
    private void goback() {

        if (hadRecord) {
            new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text).set3btnAlertDialog(getString(R
                    .string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveData();
                    TextReadActivity.this.finish();
                }
            }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isSave) {
                        TextReadActivity.this.finish();
                    } else {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{storyName});
                        TextReadActivity.this.finish();
                    }
                }
            }).create().show();
        } else {
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{storyName});
            TextReadActivity.this.finish();
        }
    }

    /**
     * Static with a weak reference, so queued tick messages do not keep a destroyed activity
     * alive.
     */
    private static class MyHandler extends Handler {


        WeakReference<TextReadActivity> mWeekReference;


        public MyHandler(TextReadActivity mTextReadActivity) {
            mWeekReference = new WeakReference<TextReadActivity>(mTextReadActivity);


        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TextReadActivity mTextReadActivity = mWeekReference.get();
            // Ticks are dropped once the activity is gone or the player was stopped.
            if (mTextReadActivity != null && !mTextReadActivity.isFinish) {
                switch (msg.arg1) {
                    // arg1 1 is the playback tick: the seek bar takes the player's current
                    // position in milliseconds.
                    case 1:
                        mTextReadActivity.seekBar.setProgress(mTextReadActivity.mMediaPlayer.getCurrentPosition());
                        mTextReadActivity.setTimeText();
                        break;
                }
            }
        }
    }

    /**
     * MediaPlayer that drives the seek bar. Each start() creates a Timer that posts an arg1 = 1
     * message every 10 ms through the given handler, and pause() cancels it and clears the
     * countdown flags.
     */
    private class MyMediaPlayer extends MediaPlayer {
        TimerTask mTimerTask;
        Timer mTimer;
        Handler mHandler;

        MyMediaPlayer(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void pause() throws IllegalStateException {
            super.pause();
            // mTimer and mTimerTask exist only after start(), which is why callers check
            // isPlaying() before pausing.
            mTimer.cancel();
            mTimerTask.cancel();
            isGoToNextWait = false;
            isGoToNextRecommend = false;
            changePlayButton();

        }

        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            // Marks the screen as finishing so MyHandler ignores ticks that are still queued.
            isFinish = true;
            changePlayButton();
            LogUtil.e("MyMediaPlayer --- stop");
        }

        @Override
        public void start() throws IllegalStateException {
            super.start();
            // A new Timer is made on each start because a cancelled Timer cannot schedule again.
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.arg1 = 1;
                    mHandler.sendMessage(message);

                }
            };
            // Runs on the Timer thread; the message is handled by MyHandler, which is bound to the
            // thread that created it in onCreate.
            mTimer.schedule(mTimerTask, 0, 10);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the marker set to 2 in onCreate.
        MyApplication.getInstance().setActivityWhere(0);
        // Stops a pending play-to-point countdown so its onFinish does not touch a released
        // player.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The tick Timer runs from start() until a pause, so it is cancelled here too when the
        // story played to its end. stop() sets isFinish before release.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.mTimer != null) {
                mMediaPlayer.mTimer.cancel();
            }
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }
}
