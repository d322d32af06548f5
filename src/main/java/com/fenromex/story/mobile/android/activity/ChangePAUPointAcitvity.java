/*
 * Activity that edits the timed breakpoints stored in a pau file against the story's mp3. onCreate
 * resolves the story and its files, creates or loads the matching row in the user's written-story
 * table, then runs init, initListener, initMedia, initView and initSeekBar in that order.
 * Breakpoint times are kept in 10 ms units, while the seekbar progress and the player use
 * milliseconds, so most conversions multiply or divide by 10. Each point is either a wait point
 * (isArtificial 0) or a recommended point (isArtificial 1); button handlers add, remove, mark and
 * step between them through mImControlPau, and changes are mirrored into mMyTestSeekBar, the seven
 * time labels and the four distance labels. MyMediaPlayer pushes the play position to the seekbar
 * every 10 ms through MyHandler, and the play-to methods stop playback at a target point with a
 * CountDownTimer. Saving rewrites the pau file and updates the table row; leaving through goBack
 * without saving deletes the row.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.IControlPau;
import com.fenromex.story.mobile.android.biz.ImControlPau;
import com.fenromex.story.mobile.android.biz.PublishStoryPAU;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.PAUFileCreateO;
import com.fenromex.story.mobile.android.util.ParsePAUFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyButton;
import com.fenromex.story.mobile.android.widget.MyTestSeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改PAU文件
 */
public class ChangePAUPointAcitvity extends CompatStatusBarActivity implements View.OnClickListener, IControlPau {
    /**
     * Value put in Message.arg1 by the MyMediaPlayer timer task; MyHandler updates the seekbar
     * only for messages carrying this value.
     */
    private static final int SEEEK = 1;

    /**
     * Subclass instance so that start, pause and stop also drive the seekbar timer and clear the
     * play-to flags. initMedia leaves it null when setDataSource or prepare fails, and onCreate
     * then finishes before any other method can use it.
     */
    private MyMediaPlayer mMediaPlayer;// 音频播放器
    /**
     * Starts as the "path" intent extra and is replaced by the story's sentence file when that
     * file exists on disk; parsePau reads breakpoints from it.
     */
    private String path;// pau文件路径
    private String mp3Path;// 故事mp3文件路径
    /**
     * Points ordered by time, with getTime in 10 ms units (a seekbar progress of 12340 ms matches
     * time 1234). After parsePau it holds at least seven entries, because setTime reads seven
     * consecutive elements. getOrder is used as the list index by setImControlPauCount, so code
     * that inserts or removes points renumbers the orders.
     */
    private ArrayList<BreakPoint> mBreakPoints;// 断点列表

    /**
     * Custom bar that draws the points; whenever the current index changes, callers push it here
     * with initViewPoint and setNowCount, and initData reloads it after the list changes.
     */
    private MyTestSeekBar mMyTestSeekBar;
    /**
     * Max is the media duration in ms; its progress is the current time read by setTimeText,
     * addPoint, getCountBySeekbar, set4Text and the play-to methods.
     */
    private SeekBar seekBar;
    private MyButton playBtn;// 播放暂停按钮
    private Button cancelRecommendPointBTN;// 删除推荐点
    private Button setRecommendPointBTN;// 设置推荐点
    private Button nextWaitBtn;// 下一个选择点
    private Button beforeWaitBtn;// 前一个选择点
    private Button nextRecommendBtn;// 下一个操作点
    private Button beforeRecommendBtn;// 前一个操作点
    private Button playNextRecommendBtn;// 播放到下一个推荐点
    private Button playNextWaitBtn;// 播放到下一个待选点

    private Button goBack2Second; // 后退两秒
    private Button goBack5Second; // 后退五秒
    private Button forward2Second; // 前进两秒
    private Button forward5Second; // 前进五秒

    private Button setWaitPoint;
    private TextView nowTime;
    private Button goStartLocation; // 回到原来的初始位置
    private TextView textviews0;
    private TextView textviews1;
    private TextView textviews2;
    private TextView textviews3;
    private TextView textviews4;
    private TextView textviews5;
    private TextView textviews6;

    /**
     * Holds the current point index (getNowCount) and the stepping logic over the list. addPoint,
     * cancelRecommendPoint and the delete path of the proximity dialog replace it with a new
     * instance built on the list, and each of them sets the current index again right after.
     */
    private ImControlPau mImControlPau;// 控制器

    /**
     * Set only by MyMediaPlayer.stop; once true, MyHandler ignores queued position updates.
     */
    private boolean isFinish = false;
    /**
     * Created before initMedia because MyMediaPlayer is constructed with it and posts its timer
     * messages to it.
     */
    private Handler myHandler;

    /**
     * Timer for the current play-to run. The playing branches of the play-to methods cancel an
     * earlier timer before building a new one, and the play/pause button and onDestroy cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set while a play-to-next-wait run is active. MyMediaPlayer.pause, playback completion and
     * the timer's onFinish clear it, and playGoAndBack reads it to restart the run after a jump.
     */
    private boolean isGoToNextWait = false;
    private boolean isGoToNextRecommend = false;
    private boolean nowPointIsRecommend;// 当前是否为操作点

    private TextView timeBeforeWaitTV;// 前一个待选点时间
    private TextView timeNextWaitTV;// 下一个待选点时间
    private TextView timeBeforeRecommendTV;// 前一个推荐点时间
    private TextView timeNextRecommendTV;// 下一个推荐点时间

    private Button saveBtn;// 保存按钮
    private Button gobackActivityBtn;// 返回按钮
    private Button deleteBtn;// 删除按钮，删除本方法添加的 pau
    private Button publishBtn;

    /**
     * Created only on the non-guest path of onCreate; the delete dialog checks it for null before
     * use.
     */
    private DBManager dbManager;
    /**
     * The row of DB_USE_WRITE_STORY_TABLE that this screen edits. After insertion it is replaced
     * by the row read back by file name, and its getId value is later used by the tag update and
     * by the delete action.
     */
    private UserOwnStory mUserOwnStory;
    private StoryInformation storyInformation;
    /**
     * Doubles as the row key (my_story_file_name) and the pau file name. For a new story it gets
     * the current millisecond count appended when a row with the same file name already exists.
     */
    private String storyName;

    /**
     * Set by every point edit; goBack asks before leaving only when this is true.
     */
    private boolean hadRecord = false;
    private boolean isCreate = true;
    /**
     * True once saveData has run, and from the start when an existing row is edited. While it is
     * false, leaving through goBack deletes the row keyed by storyName.
     */
    private boolean isSave = false;
    private Intent goRepeatIntent;// 点击返回录音的Intent
    /**
     * When non-null, the error path only finishes; when null, it also opens RepeatRecordActivity.
     */
    private String from;// 从哪里跳转而来


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pau_point);
        // Marks the app-wide activity state with 2; onDestroy sets it back to 0.
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On API 19 and above the toolbar is tinted and shown with an immersive status bar; below
        // that both the toolbar and the bar are hidden.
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
        // If the app-wide player is playing, a broadcast with FLAG_PAUSE asks it to pause, so it
        // does not play alongside this screen's player.
        if (MyApplication.getInstance().getMediaPlayerManager() != null) {
            LogUtil.e("不为空");
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {
                LogUtil.e("准备暂停");
                Intent intent = new Intent("com.fenromex.story.mobile.music.brocast");
                intent.putExtra("flag", MediaPlayerManager.FLAG_PAUSE);
                sendBroadcast(intent);
            }
        }

        String isGuestLogin = SharedPreferenceUtils.getSPInformation(ChangePAUPointAcitvity.this,
                "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + isGuestLogin);
        // A guest whose stored flag is "0" and whose logged-in name equals the guest name is sent
        // to registration, and none of the editor setup below runs.
        if ("0".equals(isGuestLogin) && SharedPreferenceUtils.getSPInformation(ChangePAUPointAcitvity.this, "uesrIsLogin", "name").equals(
                SharedPreferenceUtils.getSPInformation(ChangePAUPointAcitvity.this, "guestIsLogin", "name"))) {
            Intent intent = new Intent(ChangePAUPointAcitvity.this, RegisterAcitivity.class);
            intent.putExtra("UserFragment", "UserFragment");
            startActivityForResult(intent, 1);
            finish();
        } else {
            dbManager = new DBManager(this, DBHelper.getDBName(this));
            Intent intent = getIntent();

            path = intent.getStringExtra("path");// pau文件的路径
            LogUtil.e(path);
            // Default true. When false the story is looked up by the "nid" extra; when true it
            // comes serialized in the "myStory" extra.
            isCreate = intent.getBooleanExtra("iscreate", true);
            if (!isCreate) {
                String nid = intent.getStringExtra("nid");
                ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ?", new String[]{nid}, null, null, null);
                if (arrayList != null && arrayList.size() != 0) {
                    storyInformation = (StoryInformation) arrayList.get(0);
                } else {
                    CustomToast.showToast(this, getString(R.string.story_resource_damage_please_download));
                    // finish() does not return from onCreate; storyInformation stays null, so the
                    // null check further down also shows an error and calls myStartActivity.
                    finish();
                }
            } else {
                storyInformation = (StoryInformation) intent.getSerializableExtra("myStory");
            }

            if (storyInformation != null) {
                LogUtil.e("getSentenceFile：" + storyInformation.getSentenceFile());
                // The sentence file overrides the pau path only when it is set and exists, so a
                // stale database value falls back to the intent's path.
                if (!TextUtils.isEmpty(storyInformation.getSentenceFile())) {
                    String path2 = storyInformation.getSentenceFile();
                    if (new File(path2).exists()) {
                        path = path2;
                        LogUtil.e("用网络的path：" + path);
                    }
                }
            }

            // Built before the validity checks so that myStartActivity can use it on the error
            // paths below.
            goRepeatIntent = new Intent(this, RepeatRecordActivity.class);
            goRepeatIntent.putExtra("myStory", storyInformation);
            from = intent.getStringExtra("from");
            LogUtil.e("from:" + from);
            if (storyInformation == null) {
                CustomToast.showToast(this, getString(R.string.change_paupoint_activity_data_error));
                myStartActivity();
            } else {
                mp3Path = storyInformation.getStoryLocalRecording();// mp3文件路径
                storyName = storyInformation.getStoryName();
                LogUtil.e(storyName);
                // Both the pau path and the mp3 path must be non-empty before the mp3 file is
                // checked on disk.
                if (path == null || path.equals("") || mp3Path == null || mp3Path.equals("")) {
                    CustomToast.showToast(this, getString(R.string.change_paupoint_activity_data_error));
                    myStartActivity();
                } else {
                    File mp3 = new File(mp3Path);

                    if (!mp3.exists()) {
                        CustomToast.showToast(this, getString(R.string.story_resource_damage_please_download));
                        finish();
                    } else {
                        myHandler = new MyHandler(ChangePAUPointAcitvity.this);
                        // New story: build a fresh UserOwnStory from storyInformation, insert it,
                        // then read it back. Existing story: load it from the extra and reread its
                        // stored state.
                        if (isCreate) {
                            mUserOwnStory = new UserOwnStory();
                            ArrayList<Object> arr = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{storyName}, null, null, null);
                            mUserOwnStory.setStoryName(storyName);
                            // The display name keeps the original title, while only the file name,
                            // which is the row key, gets the suffix, so two drafts of one story
                            // stay apart.
                            if (arr != null && arr.size() != 0) {
                                storyName += System.currentTimeMillis();
                            }
                            mUserOwnStory.setFileName(storyName);
                            mUserOwnStory.setCreateTime(System.currentTimeMillis());
                            mUserOwnStory.setChangeTime(System.currentTimeMillis());
                            mUserOwnStory.setAuthor(MyConstant.getUserName(ChangePAUPointAcitvity.this));
                            mUserOwnStory.setServerType("MYSE");
                            mUserOwnStory.setIntro(storyInformation.getStoryIntrodution());

                            mUserOwnStory.setStorySourceID(storyInformation.getStoryNid());
                            mUserOwnStory.setStorySourceRandomID(storyInformation.getSourceStoryRandomId());
                            LogUtil.e("tag----------" + storyInformation.getStoryTage());
                            LogUtil.e("type----------" + storyInformation.getStoryType());
                            // Converts the space-separated type string into "|item:code|" pairs
                            // from the app's type tables. Example: type "A B" with items
                            // ["A","B","C"] and codes [3,5,7] gives the words ["B","A"] and the
                            // result "|A:3|B:5|". Pairs follow the order of the item table, words
                            // that are not in it are dropped, and a repeated word appears once per
                            // occurrence.
                            if (storyInformation.getStoryType() != null && !storyInformation.getStoryType().equals("")) {
                                MyApplication mMyApplication = MyApplication.getInstance();
                                String[] nItems = mMyApplication.getTypeItems();
                                int[] tagCodes = mMyApplication.getTypeCodes();
                                if (nItems != null && tagCodes != null) {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    stringBuffer.append("|");
                                    ArrayList<String> arrayList = new ArrayList<String>();
                                    String typeString = storyInformation.getStoryType();
                                    // lastIndexOf splits from the end, so words are collected in
                                    // reverse order; whatever is left after the last split is the
                                    // first word, added after the loop.
                                    while (typeString.lastIndexOf(" ") != -1) {
                                        String a = typeString.substring(typeString.lastIndexOf(" ") + 1, typeString.length());
                                        LogUtil.e(a);
                                        typeString = typeString.substring(0, typeString.lastIndexOf(" "));
                                        LogUtil.e("tmp:" + typeString);
                                        arrayList.add(a);
                                    }
                                    arrayList.add(typeString);
                                    for (int i = 0; i < nItems.length; i++) {
                                        for (String a : arrayList) {
                                            if (a.equals(nItems[i])) {
                                                stringBuffer.append(nItems[i]).append(":").append(tagCodes[i]).append("|");
                                            }
                                        }
                                    }
                                    LogUtil.e("stringBuffer：" + stringBuffer.toString());
                                    mUserOwnStory.setType(stringBuffer.toString());
                                }
                            }

                            // Tags are split on spaces the same way and sent as name_0, name_1, …
                            // to the server; typeArr always gets at least one entry, so the
                            // request never sends an empty map.
                            if (storyInformation.getStoryTage() != null) {
                                String tmpType = storyInformation.getStoryTage();
                                ArrayList<String> typeArr = new ArrayList<String>();
                                if (tmpType.indexOf(" ") != -1) {
                                    while (tmpType.indexOf(" ") != -1) {
                                        String a = tmpType.substring(tmpType.lastIndexOf(" ") + 1, tmpType.length());
                                        LogUtil.e(a);
                                        tmpType = tmpType.substring(0, tmpType.lastIndexOf(" "));
                                        typeArr.add(a);
                                    }
                                    typeArr.add(tmpType);
                                } else {
                                    typeArr.add(storyInformation.getStoryTage());
                                }

                                RequestManager requestManager = RequestManager.getInstance(this);
                                final HashMap<String, String> hashMap = new HashMap<String, String>();
                                for (int i = 0; i < typeArr.size(); ++i) {
                                    hashMap.put("name_" + i, typeArr.get(i));
                                }
                                final HashMap<String, String> hashMap1 = new HashMap<String, String>();
                                // The request runs asynchronously. The callback writes the tag by
                                // mUserOwnStory.getId(), and the read-back at the end of this
                                // branch replaces mUserOwnStory with the stored row that carries
                                // the id.
                                requestManager.requestAsyn("storytag-list-json-check", 5, hashMap, new RequestManager.ReqCallBack<String>() {

                                    @Override
                                    public void onReqSuccess(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // Each entry of the "storytype" array carries a node
                                            // with a name and a tid; these form a name-to-tid map,
                                            // and a duplicate name keeps its last tid.
                                            JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                                            for (int i = 0; i < jsonArray.length(); ++i) {
                                                JSONObject jsonObject2 = jsonArray.getJSONObject(i).getJSONObject("node");
                                                hashMap1.put(jsonObject2.getString("name"), jsonObject2.getString("tid"));
                                            }
                                            StringBuffer stringBuffer = new StringBuffer();
                                            LogUtil.e("hashMap.size()" + hashMap.size());
                                            // With one tag sent, each returned pair is wrapped in
                                            // its own bars, so two pairs give "|a:1||b:2|". With
                                            // several tags sent, one leading bar is followed by
                                            // "a:1|b:2|". HashMap key order decides the order of
                                            // the pairs.
                                            if (hashMap.size() == 1) {
                                                for (String key : hashMap1.keySet()) {
                                                    stringBuffer.append("|").append(key).append(":").append(hashMap1.get(key)).append("|");
                                                }
                                            } else if (hashMap.size() > 1) {
                                                stringBuffer.append("|");
                                                for (String key : hashMap1.keySet()) {
                                                    LogUtil.e("key:" + key);
                                                    stringBuffer.append(key).append(":").append(hashMap1.get(key)).append("|");
                                                }
                                            }
                                            LogUtil.e("stringBuffer.toString():" + stringBuffer.toString());
                                            mUserOwnStory.setTag(stringBuffer.toString());
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("my_story_tag", mUserOwnStory.getTag());
                                            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{mUserOwnStory.getId() + ""});
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // On failure nothing is written, so the row keeps the tag it
                                    // was inserted with.
                                    @Override
                                    public void onReqFailed(String errorMsg) {

                                    }
                                });
                            }
                            LogUtil.e("storyInformation.getStoryLocalPicture():" + storyInformation.getStoryLocalPicture());
                            mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());
                            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);

                            // Reading the row back by file name gives mUserOwnStory the values
                            // stored in the table, including its id; get(0) expects the insert
                            // above to have produced a row.
                            ArrayList<Object> arr1 = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null);
                            mUserOwnStory = (UserOwnStory) arr1.get(0);
                        } else {
                            mUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");

                            // An existing draft counts as saved and edited, so goBack always asks
                            // before leaving and never deletes its row.
                            isSave = true;
                            hadRecord = true;

                            ArrayList<Object> arr1 = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{mUserOwnStory.getFileName()}, null, null, null);
                            mUserOwnStory = (UserOwnStory) arr1.get(0);

                            // storyName is taken from the stored file name so that save2DB,
                            // deletePAU and publishPAU target this row and its file.
                            storyName = mUserOwnStory.getFileName();
                        }
                        // The order matters: init finds the views that initListener and parsePau
                        // use, and initMedia must run before initView because initView reads the
                        // player's duration.
                        init();
                        initListener();
                        initMedia();
                        // A player that could not be prepared ends the screen; a row inserted just
                        // above is removed first, and the early return keeps initView from
                        // touching the null player.
                        if (mMediaPlayer == null) {
                            CustomToast.showToast(this, getString(R.string.story_resource_damage_please_download));
                            if (!isSave) {
                                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{storyName});
                            }
                            finish();
                            return;
                        }
                        initView(true);
                        initSeekBar();


                        // At the end of the track the index moves to the last point, both play-to
                        // flags are cleared, and labels and button are refreshed to match.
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
                }
            }
        }
    }

    /**
     * On error paths: when the caller set "from", the screen only closes; otherwise the recording
     * screen is opened again with the same story.
     */
    private void myStartActivity() {
        if (from != null) {
            finish();
        } else {
            finish();
            startActivity(goRepeatIntent);
        }
    }

    /**
     * 回退
     */
    private void goBack() {
        // With edits made, a three-button dialog is shown. Cancel does nothing. Save-and-finish
        // closes only when saveData succeeds and otherwise stays open with an error toast.
        // Finish-without-save deletes the row only when it was never saved. Without edits, the
        // screen closes at once and an unsaved row is removed.
        LogUtil.e("保存" + isSave);
        if (hadRecord) {
            new MyAlertDialog(ChangePAUPointAcitvity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text).set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pausePlay();
                    boolean isSaveOk = saveData();
                    if (isSaveOk) {
                        CustomToast.showToast(ChangePAUPointAcitvity.this, getString(R.string.baby_information_acitivity_save));
                        finish();
                    } else {
                        CustomToast.showToast(ChangePAUPointAcitvity.this, getString(R.string.change_paupoint_activity_save_error));
                    }
                }
            }, getString(R.string.finish_no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pausePlay();
                    if (isSave) {
                        finish();
                    } else {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{storyName});
                        finish();
                    }
                }
            }).create().show();
        } else {
            pausePlay();
            if (!isSave) {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{storyName});
            }
            finish();
        }
    }


    /**
     * 开启这个activity 时，默认设置 seekbar 的值
     */
    private void initView(boolean isFirst) {
        // Progress and max are in ms. With isFirst false (the go-to-start button) the existing
        // points are kept and only the position is reset to the first point.
        seekBar.setMax(mMediaPlayer.getDuration());
        seekBar.setProgress(0);
        if (isFirst) {
            boolean a = parsePau(path);

            // On a parse failure the screen is closed; parsePau already calls finish itself when
            // the file is missing.
            if (!a) {
                finish();
                return;
            }

        }
        // Controller, player, bar and labels are all reset to index 0 and time 0 together, so they
        // agree before any button is used.
        mImControlPau.setNowCount(0);
        mMediaPlayer.seekTo(0);

        mMyTestSeekBar.initViewPoint(0);
        mMyTestSeekBar.setNowCount(0);
        setTime(0);
        setTimeText();
        set4Text();
    }

    /**
     * 按 seekbar 的值显示当前时间
     */
    private void setTimeText() {
        // 设置显示时间
        int sec = seekBar.getProgress() / 1000;
        // Progress in ms splits into whole seconds and hundredths. Example: 65432 ms gives sec 65
        // and hundredths 43, shown as "065.43". Seconds are padded to at least three digits and
        // hundredths to two; 1000 s or more is shown with four digits.
        int hundredths = seekBar.getProgress() / 10 % 100;

        String strHundredths = hundredths + "";
        String strSec = sec + "";
        if (strHundredths.length() == 1) {
            strHundredths = "0" + strHundredths;
        } else if (strHundredths.length() == 0) {
            strHundredths = strHundredths + "00";
        }

        if (strSec.length() == 0) {
            strSec = "000";
        } else if (strSec.length() == 1) {
            strSec = "00" + strSec;
        } else if (strSec.length() == 2) {
            strSec = "0" + strSec;
        }

        nowTime.setText(strSec + "." + strHundredths);
    }

    /**
     * 设置 seekbar 滑动事件
     */
    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback. Releasing snaps to the nearest point through
                // setImControlPauCount, which also seeks the player there, so a drag never leaves
                // the position between points.
                pausePlay();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int myProgress = seekBar.getProgress();
                setImControlPauCount(myProgress);
            }
        });
    }

    /**
     * 设置点击事件的监听
     */
    private void initListener() {
        // All buttons share the single onClick below, which branches on the view id.
        setRecommendPointBTN.setOnClickListener(this);
        cancelRecommendPointBTN.setOnClickListener(this);

        playBtn.setOnClickListener(this);

        beforeWaitBtn.setOnClickListener(this);
        nextWaitBtn.setOnClickListener(this);
        beforeRecommendBtn.setOnClickListener(this);
        nextRecommendBtn.setOnClickListener(this);

        playNextRecommendBtn.setOnClickListener(this);
        playNextWaitBtn.setOnClickListener(this);

        goBack2Second.setOnClickListener(this);
        goBack5Second.setOnClickListener(this);
        forward2Second.setOnClickListener(this);
        forward5Second.setOnClickListener(this);

        setWaitPoint.setOnClickListener(this);
        goStartLocation.setOnClickListener(this);

        saveBtn.setOnClickListener(this);
        gobackActivityBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
    }

    /**
     * 找控件并初始化相关变量
     */
    private void init() {
        mMyTestSeekBar = (MyTestSeekBar) findViewById(R.id.my_seekbar);// 自定义SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);// 系统SeekBar
        setRecommendPointBTN = (Button) findViewById(R.id.set_recom_point);
        cancelRecommendPointBTN = (Button) findViewById(R.id.cancel_recommend_point);
        playBtn = (MyButton) findViewById(R.id.play_and_pause);
        nextWaitBtn = (Button) findViewById(R.id.next_wait_point);
        beforeWaitBtn = (Button) findViewById(R.id.before_wait_point);
        nextRecommendBtn = (Button) findViewById(R.id.next_recom_point);
        beforeRecommendBtn = (Button) findViewById(R.id.before_recom_point);

        // The field named playNextRecommendBtn is bound to the play_next_wait_point view and
        // playNextWaitBtn to the other one; onClick branches on view ids, so the field names do
        // not decide which action runs.
        playNextRecommendBtn = (Button) findViewById(R.id.play_next_wait_point);
        playNextWaitBtn = (Button) findViewById(R.id.play_next_recommend_point);

        textviews0 = (TextView) findViewById(R.id.tv_0);
        textviews1 = (TextView) findViewById(R.id.tv_1);
        textviews2 = (TextView) findViewById(R.id.tv_2);
        textviews3 = (TextView) findViewById(R.id.tv_3);
        textviews4 = (TextView) findViewById(R.id.tv_4);
        textviews5 = (TextView) findViewById(R.id.tv_5);
        textviews6 = (TextView) findViewById(R.id.tv_6);

        goBack2Second = (Button) findViewById(R.id.goback_2_second);
        goBack5Second = (Button) findViewById(R.id.goback_5_second);
        forward2Second = (Button) findViewById(R.id.forward_2_second);
        forward5Second = (Button) findViewById(R.id.forward_5_second);

        setWaitPoint = (Button) findViewById(R.id.set_wait_point);
        nowTime = (TextView) findViewById(R.id.now_time);
        goStartLocation = (Button) findViewById(R.id.go_start_location);
        saveBtn = (Button) findViewById(R.id.change_pau_point_save);
        gobackActivityBtn = (Button) findViewById(R.id.change_pau_point_go_back);

        timeBeforeWaitTV = (TextView) findViewById(R.id.last_wait_time);
        timeNextWaitTV = (TextView) findViewById(R.id.next_wait_time);
        timeBeforeRecommendTV = (TextView) findViewById(R.id.last_reconmmend_time);
        timeNextRecommendTV = (TextView) findViewById(R.id.next_reconmmend_time);
        publishBtn = (Button) findViewById(R.id.change_pau_point_public);
        deleteBtn = (Button) findViewById(R.id.change_pau_point_delete);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Deleting removes the DB_STORY_TABLE row whose story_url is "local:" plus this draft's
        // id, tells the download list to refresh, deletes the pau file and marks the draft
        // unsaved. The screen stays open, and the written-story row is removed later only if the
        // user leaves without saving.
        if (id == R.id.change_pau_point_delete) {// 删除数据库记录和本地的 pau 文件
            new MyAlertDialog(ChangePAUPointAcitvity.this, getString(R.string.my_alert_dialog_warn), R.string.change_pau_point_activity_delete_and_go_back).setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dbManager != null) {
                        dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"local:" + mUserOwnStory.getId()});
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                    }
                    deletePAU();
                    isSave = false;

                }
            }).create().show();
        }

        // While playing, the player is paused and -1 tells setRecommendPoint to add a point at the
        // seekbar time. While paused, the current index is passed, and setRecommendPoint checks
        // whether the seekbar sits exactly on that point.
        if (id == R.id.set_recom_point) { // 设置推荐点
            if (mMediaPlayer.isPlaying()) {
                pausePlay();
                setRecommendPoint(-1);// 当前正在播放时，需要将此刻的位置设置为推荐点
            } else {
                setRecommendPoint(mImControlPau.getNowCount());
            }
            hadRecord = true;
        } else if (id == R.id.cancel_recommend_point) { // 删除推荐点
            cancelRecommendPoint(mImControlPau.getNowCount());
            hadRecord = true;
        } else if (id == R.id.play_and_pause) { // 播放暂停
            // Pausing cancels any play-to timer, then seeks the player to the seekbar progress so
            // both agree, and recomputes the four distances from that position.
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
                mMediaPlayer.seekTo(time);// 使播放器停在seekbar显示的时间上

                // Index of the first point after the current time; getCountBySeekbar returns 0
                // before the first point and the last index after the last one.
                int count = getCountBySeekbar(0);// 当前时间之后的断点位置
                LogUtil.e("当前时间的下一个时间点" + count);

                // Distances here are in ms. For display, changeTime2Str takes 10 ms units, hence
                // the /10, and /100 % 10 gives the tenths digit. Example: point time 1250 and
                // progress 10300 give 2200 ms, shown as "02.2".
                int nextWaitTime = mBreakPoints.get(count).getTime() * 10 - time; // 距下一个待选点的时间
                int lastWaitTime = 0;
                if (count > 0) {
                    lastWaitTime = time - mBreakPoints.get(count - 1).getTime() * 10; // 距上一个待选点的时间
                }

                // First recommended point at or after count; the distance stays 0 when there is
                // none. The next loop looks backwards from count - 1 the same way.
                int nextRecTime = 0; // 距下一个推荐点的时间
                for (int i = count; i < mBreakPoints.size(); ++i) {
                    if (mBreakPoints.get(i).getIsArtificial() == 1) {
                        nextRecTime = mBreakPoints.get(i).getTime() * 10 - time;
                        break;
                    }
                }

                int lastRecTime = 0; // 距上一个推荐点的时间
                for (int i = count - 1; i >= 0; --i) {
                    if (mBreakPoints.get(i).getIsArtificial() == 1) {
                        lastRecTime = time - mBreakPoints.get(i).getTime() * 10;
                        break;
                    }
                }

                timeNextWaitTV.setText(changeTime2Str(nextWaitTime / 10) + "." + nextWaitTime / 100 % 10);
                timeBeforeWaitTV.setText(changeTime2Str(lastWaitTime / 10) + "." + lastWaitTime / 100 % 10);
                timeNextRecommendTV.setText(changeTime2Str(nextRecTime / 10) + "." + nextRecTime / 100 % 10);
                timeBeforeRecommendTV.setText(changeTime2Str(lastRecTime / 10) + "." + lastRecTime / 100 % 10);
                setTimeText();

                // Controller, bar, labels and the bar's highlighted point are all moved to count
                // so that the following steps start from the paused position.
                mImControlPau.setNowCount(count);
                mMyTestSeekBar.setNowCount(count);
                mMyTestSeekBar.initViewPoint(count);
                setTime(count);
                mMyTestSeekBar.setSpecialCount(count);

            } else {
                // Seeking first makes playback resume from the seekbar position, which may have
                // been moved while paused.
                mMediaPlayer.seekTo(seekBar.getProgress());// 点击了开始，而seekbar不为0
                // 的话，播放器需要移动到seekbar时间点才播放
                mMediaPlayer.start();
            }
            changePlayButton();
        } else if (id == R.id.next_wait_point) { // 下一个选择点
            pausePlay();
            nextWaitPoint(0);

        } else if (id == R.id.before_wait_point) { // 前一个选择点
            pausePlay();
            beforeWaitPoint(0);

        } else if (id == R.id.next_recom_point) { // 下一个操作点
            pausePlay();
            nextRecommendPoint(0);

        } else if (id == R.id.before_recom_point) { // 前一个操作点
            pausePlay();
            beforeRecommendPoint(0);

        } else if (id == R.id.play_next_recommend_point) { // 播放到下一个操作点

            // At the last index, or when no recommended point follows the current index, playback
            // simply starts with no stop timer; otherwise play2NextRecommend arms a timer that
            // stops at the next recommended point.
            int isLastCount = mImControlPau.getNowCount();

            if (mImControlPau.getNowCount() == mBreakPoints.size() - 1) {
                LogUtil.e("最后一个推荐点");
                mMediaPlayer.start();
            } else {
                boolean islast = true;
                for (int i = isLastCount + 1; i < mBreakPoints.size(); ++i) {

                    if (mBreakPoints.get(i).getIsArtificial() == 1) {
                        islast = false;
                    }

                }
                if (islast) {
                    LogUtil.e("最后一个推荐点");
                    mMediaPlayer.start();
                } else {
                    play2NextRecommend();
                    changePlayButton();
                }
            }
        } else if (id == R.id.play_next_wait_point) { // 播放到下一个待选点
            // Same as the branch above, but looks for a later wait point (isArtificial 0).
            int isLastCount = mImControlPau.getNowCount();

            if (mImControlPau.getNowCount() == mBreakPoints.size() - 1) {
                LogUtil.e("最后一个待选点");
                mMediaPlayer.start();
            } else {
                boolean islast = true;
                for (int i = isLastCount + 1; i < mBreakPoints.size(); ++i) {

                    if (mBreakPoints.get(i).getIsArtificial() == 0) {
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

        } else if (id == R.id.goback_2_second) { // 后退2秒
            // Negative values jump backwards; playGoAndBack adds them to both the player and the
            // seekbar in ms.
            int time = -2000;
            LogUtil.e("后退两秒");
            playGoAndBack(time);

        } else if (id == R.id.goback_5_second) { // 后退5秒
            int time = -5000;
            playGoAndBack(time);

        } else if (id == R.id.forward_2_second) { // 前进2秒
            int time = 2000;
            playGoAndBack(time);

        } else if (id == R.id.forward_5_second) { // 前进5秒
            int time = 5000;
            playGoAndBack(time);

        } else if (id == R.id.set_wait_point) { // 添加待选点
            // Pausing first fixes the seekbar time; addPoint(0) inserts a wait point there unless
            // some point already sits in the same 10 ms slot.
            pausePlay();
            addPoint(0);
            hadRecord = true;

        } else if (id == R.id.go_start_location) { // 回到初始位置
            // Returns to index 0 and time 0 without reparsing the file, so edits made so far are
            // kept.
            initView(false);

        } else if (id == R.id.change_pau_point_save) { // 保存
            boolean hasSave = saveData();
            if (hasSave) {
                CustomToast.showToast(this, R.string.baby_information_acitivity_save);
            } else
                CustomToast.showToast(this, R.string.change_paupoint_activity_save_error);

        } else if (id == R.id.change_pau_point_go_back) { // 回退
            goBack();

        } else if (id == R.id.change_pau_point_public) { // 提交
            publicPau();
        }
    }

    private void deletePAU() {
        // Same path that save2DB records as the recording: storage root, user name, "/my/",
        // storyName and ".pau". A missing file is skipped.
        File file = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(ChangePAUPointAcitvity.this) + "/my/" + storyName + ".pau");
        if (file.exists()) {
            file.delete();
        }
    }

    private void publicPau() {
        // Publishing first saves; publishPAU runs only when saveData reports success, so the
        // uploaded file matches the current points.
        new MyAlertDialog(ChangePAUPointAcitvity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text).setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean isSaveOk = saveData();
                if (isSaveOk) {
                    publishPAU();
                } else {
                    CustomToast.showToast(ChangePAUPointAcitvity.this, getString(R.string.change_paupoint_activity_save_error));
                }
            }
        }).create().show();
    }

    /**
     * publicPau()保存数据库和pau文件后，调用此方法进行提交
     */
    private void publishPAU() {

        // The row is reread by file name so the upload uses the values save2DB has just written.
        ArrayList<Object> arr = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null, "my_story_file_name = ?", new String[]{storyName}, null, null, null);
        UserOwnStory userOwnStory = (UserOwnStory) arr.get(0);
        String path = MyConstant.SDSTORAGE + MyConstant.getUserName(ChangePAUPointAcitvity.this) + "/my/" + storyName + ".pau";
        PublishStoryPAU mPublishStoryPAU = new PublishStoryPAU(path);
        mPublishStoryPAU.publish(this, storyName, storyInformation.getStoryNid() + "", storyInformation.getStoryRandomID(), userOwnStory, userOwnStory.getStoryName());
    }

    /**
     * Shifts player and seekbar by time ms (the seekbar clamps to 0..max), then snaps to the
     * nearest point, and changeView seeks the player there. Example: at 10000 ms, +2000 gives
     * 12000; with the nearest point at time 1180, both end at 11800 ms. An active play-to run is
     * then restarted from the new position.
     */
    private void playGoAndBack(int time) {
        LogUtil.e(mMediaPlayer.getCurrentPosition() + "");
        mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + time);
        seekBar.setProgress(seekBar.getProgress() + time);
        setImControlPauCount(seekBar.getProgress());
        setTimeText();
        if (isGoToNextWait) {
            LogUtil.e("正在播放到下一个待选点");
            play2NextWait();
            changePlayButton();
        } else {
            if (isGoToNextRecommend) {
                LogUtil.e("正在播放到下一个推荐点");
                play2NextRecommend();
                changePlayButton();
            }
        }
    }

    /**
     * 根据seekbar当前时间加上time，获取其后第一个断点的位置
     */
    private int getCountBySeekbar(int time) {
        // Returns the index of the first point strictly later than progress + time. Example:
        // points at times 100, 250, 400 and progress 3000 give 2; progress 500 gives 0; progress
        // 5000 gives the last index, 2. A target of 0 or less also gives 0, and a target past the
        // end is clamped to the max.
        int count = 0;
        int seekbarTime = seekBar.getProgress() + time;

        if (seekbarTime > 0) {
            if (seekbarTime >= seekBar.getMax()) {
                seekbarTime = seekBar.getMax();
            }

            boolean isgo = false;
            for (int i = 0; i < mBreakPoints.size(); ++i) {
                int bptime = mBreakPoints.get(i).getTime() * 10;
                if (bptime <= seekbarTime) {
                    isgo = true;
                    continue;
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
     * Updates the row keyed by storyName; the change time is written into the my_story_create_time
     * column, and the recording column gets the pau path.
     */
    private void save2DB() {
        mUserOwnStory.setRecording(MyConstant.SDSTORAGE + MyConstant.getUserName(this) + "/my/" + storyName + ".pau");
        mUserOwnStory.setChangeTime(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_story_create_time", mUserOwnStory.getChangeTime());
        contentValues.put("my_story_recording", mUserOwnStory.getRecording());
        contentValues.put("my_story_intro", mUserOwnStory.getIntro());
        contentValues.put("my_story_tag", mUserOwnStory.getTag());
        contentValues.put("my_story_type", mUserOwnStory.getType());
        dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues, "my_story_file_name = ?", new String[]{storyName + ""});
    }

    /**
     * 保存 pau的信息
     */
    private boolean saveData() {
        // isSave is set before writing, so it stays true even when the write fails. The point list
        // is first taken back from the controller, then times and pause times are converted from
        // 10 ms units to ms (x10). Example: points (120, wait) and (250, recommended) give
        // totalArray [(0,1200,0),(1,2500,1)] and arr [(0,2500,1)], with recommended points
        // renumbered from 0.
        isSave = true;
        deletePAU();

        boolean save2 = false;
        mBreakPoints = mImControlPau.getBreakPoints();
        int order = 0;
        ArrayList<BreakPoint> arr = new ArrayList<BreakPoint>();
        ArrayList<BreakPoint> totalArray = new ArrayList<BreakPoint>();
        for (int i = 0; i < mBreakPoints.size(); ++i) {
            // 如果是推荐点情况下
            if (mBreakPoints.get(i).getIsArtificial() == 1) {
                LogUtil.e(order + "");
                BreakPoint recommendedPoint = new BreakPoint(order++, mBreakPoints.get(i).getTime() * 10, mBreakPoints.get(i).getPauseTime() * 10, 1);
                LogUtil.e("new pau time :" + recommendedPoint.getTime());
                arr.add(recommendedPoint);
            }
            BreakPoint totalBreake = new BreakPoint(i, mBreakPoints.get(i).getTime() * 10, mBreakPoints.get(i).getPauseTime() * 10, mBreakPoints.get(i).getIsArtificial());
            totalArray.add(totalBreake);
        }
        PAUFileCreateO mPauFileCreateO = new PAUFileCreateO();
        String name = storyName;
        try {
            // After deletePAU the file normally does not exist and is created here; the path uses
            // the stored login name rather than MyConstant.getUserName.
            File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + name + ".pau");
            if (!file.exists()) {
                file.createNewFile();
            } else {
                boolean deletePau = file.delete();
                LogUtil.e("删除PAU:" + deletePau);
            }
            for (int i = 0; i < arr.size(); ++i) {
                BreakPoint breakPoint = arr.get(i);
                LogUtil.e("---------new pau time :" + breakPoint.getTime());
            }
            LogUtil.e("mBreakPoints" + totalArray.size());
            LogUtil.e("arr" + arr.size());
            // The writer receives the full list and the recommended-only list with their sizes;
            // save2 becomes true only if neither this call nor the file handling throws an
            // IOException.
            mPauFileCreateO.startBC(file.getPath(), totalArray.size(), totalArray, arr.size(), arr);
            save2DB();
            save2 = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return save2;
    }

    /**
     * 播放按钮的状态
     */
    private void changePlayButton() {
        // Called after every play state change; MyMediaPlayer.pause and stop call it as well.
        if (mMediaPlayer.isPlaying()) {
            playBtn.setTopBack(R.drawable.change_pau_pause, "暂停");
        } else {
            playBtn.setTopBack(R.drawable.change_pau_play, "播放");
        }
    }

    /**
     * 在当前位置添加断点，isArtificial 为 1 时添加推荐点，为 0 时添加待选点
     */
    private boolean addPoint(int isArtificial) {
        // Returns true when nothing was added. A wait point is refused whenever any point already
        // has this time. A recommended point is refused only when the last point found at this
        // time is already recommended, so a recommended point can be inserted next to a wait point
        // at the same time.
        boolean hadPoint = false;
        int time = seekBar.getProgress() / 10;
        for (int i = 0; i < mBreakPoints.size(); ++i) {
            if (time == mBreakPoints.get(i).getTime()) {
                if (isArtificial == 1) {// 需要添加的是推荐点
                    if (isArtificial == mBreakPoints.get(i).getIsArtificial()) {// 时间点已经为推荐点的时候
                        hadPoint = true;
                    } else {// 时间点为待选点的时候
                        hadPoint = false;
                    }
                } else {// 你需要添加的位置是待选点
                    hadPoint = true;// 该时间已有断点，不再添加待选点
                }
            }
        }
        if (!hadPoint) {
            BreakPoint breakPoint = new BreakPoint(0, time, 0, isArtificial);
            boolean go = true;
            // 10000 marks that no insertion index has been found yet; j becomes the index of the
            // first later point, or the list size when every point is earlier.
            int j = 10000;
            ArrayList<BreakPoint> arrayList = new ArrayList<BreakPoint>();
            mImControlPau.getNowCount();
            boolean isOK = false;
            for (int i = 0; i < mBreakPoints.size(); ++i) {
                if (mBreakPoints.get(i).getTime() > time) {
                    isOK = true;
                } else {
                    isOK = false;
                }

                // Example: times [100, 200, 300] and a new point at 250 give j = 2, the list [100,
                // 200, 250, 300] with orders 0 to 3, and index 2. A new point at 350 keeps j unset
                // until the last element, sets j = 3 and appends it after 300.
                if (isOK && go) {
                    go = false;
                    j = i;// 记录需要添加位置
                } else if (go && i == mBreakPoints.size() - 1) {
                    j = mBreakPoints.size();
                }
                if (i < j) {
                    arrayList.add(mBreakPoints.get(i));
                    if (i == mBreakPoints.size() - 1 && j == mBreakPoints.size() && !isOK) {// 原列表中最后一个时间要小于需要添加的点的时间
                        LogUtil.e("对最后进行添加");
                        breakPoint.setOrder(j);
                        arrayList.add(breakPoint);
                    }

                } else if (i == j) {
                    breakPoint.setOrder(i);
                    arrayList.add(breakPoint);
                    BreakPoint breakPoint1 = mBreakPoints.get(i);
                    breakPoint1.setOrder(i + 1);
                    arrayList.add(breakPoint1);
                } else if (i > j) {
                    BreakPoint breakPoint1 = mBreakPoints.get(i);
                    breakPoint1.setOrder(i + 1);
                    arrayList.add(breakPoint1);
                }
            }

            // The list is replaced and the controller rebuilt on it, so the current index has to
            // be set again; it is set to the new point, and the seekbar jumps to its exact time.
            mBreakPoints = arrayList;
            ImControlPau fIm = new ImControlPau(mBreakPoints);
            mImControlPau = fIm;

            mMyTestSeekBar.initData(mBreakPoints);
            mMyTestSeekBar.initViewPoint(j);
            mImControlPau.setNowCount(j);
            mMyTestSeekBar.setNowCount(mImControlPau.getNowCount());
            LogUtil.e("mImControlPau.getNowCount：" + mImControlPau.getNowCount());
            LogUtil.e("mBreakPoints.size：" + mBreakPoints.size());
            seekBar.setProgress(mBreakPoints.get(mImControlPau.getNowCount()).getTime() * 10);
            setTime(mImControlPau.getNowCount());
        }
        return hadPoint;
    }

    /**
     * Preparation is synchronous. On either failure the player is released and set to null, and
     * onCreate checks for that before anything uses it.
     */
    private void initMedia() {
        if (mMediaPlayer == null) {
            String input = mp3Path;
            mMediaPlayer = new MyMediaPlayer(myHandler);
            try {
                mMediaPlayer.setDataSource(input);
            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
                return;
            }
            try {
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public ArrayList<BreakPoint> setRecommendPoint(int count) {
        // Three cases: -1 adds a recommended point at the seekbar time. If the seekbar sits in the
        // same 10 ms slot as the current point, the controller marks that point, and a null result
        // ends the method without refreshing. Otherwise a new recommended point is added at the
        // seekbar time.
        if (count == -1) {
            addPoint(1);
        } else {
            int time = seekBar.getProgress();
            if (time / 10 == mBreakPoints.get(mImControlPau.getNowCount()).getTime()) {
                ArrayList<BreakPoint> arrlist = mImControlPau.setRecommendPoint(mImControlPau.getNowCount());
                if (arrlist != null) {
                    mBreakPoints = arrlist;
                    mMyTestSeekBar.initData(arrlist);
                    mMyTestSeekBar.initViewPoint(mImControlPau.getNowCount());
                } else {
                    return null;
                }
            } else {
                addPoint(1);
            }
        }
        // Walks back from the current index to the nearest earlier recommended point. If it is
        // less than 300 units (3000 ms at 10 ms per unit) earlier, a warning is raised. When no
        // earlier recommended point exists, the walk reaches index -1, the exception is caught and
        // no warning is shown.
        int pointIndex = mImControlPau.getNowCount();
        LogUtil.e("testcount -----------" + pointIndex);
        int time = mBreakPoints.get(pointIndex).getTime();
        boolean before = false;
        if (pointIndex > 0) {
            try {
                while (mBreakPoints.get(pointIndex - 1).getIsArtificial() == 0) {
                    --pointIndex;
                }
                --pointIndex;
                int beforetime = time - mBreakPoints.get(pointIndex).getTime();
                LogUtil.e("beforetime ----" + beforetime);
                if (beforetime < 300) {
                    before = true;
                }
            } catch (Exception e) {
                LogUtil.e("");
            }
        }

        // Choosing delete turns the earlier recommended point into a wait point and rebuilds the
        // controller while keeping the current index; choosing cancel only dismisses and
        // refreshes. The view is refreshed below in either case, because the dialog does not
        // block.
        if (before) {
            final int finalTestcount = pointIndex;
            MyAlertDialog myAlertDialog = new MyAlertDialog(ChangePAUPointAcitvity.this, getString(R.string.my_alert_dialog_warn), getString(R.string.change_paupoint_acitivity_content_set_recommend_points));
            myAlertDialog.setAlertDialog(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBreakPoints.get(finalTestcount).setIsArtificial(0);
                    int count = mImControlPau.getNowCount();
                    LogUtil.e("-----" + mImControlPau.getNowCount());
                    ImControlPau fIm = new ImControlPau(mBreakPoints);
                    mImControlPau = fIm;
                    mMyTestSeekBar.initData(mBreakPoints);
                    mMyTestSeekBar.initViewPoint(count);
                    mImControlPau.setNowCount(count);
                    mMyTestSeekBar.setNowCount(count);
                    dialog.dismiss();
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    changeView();
                }
            }).create().show();
        }
        changeView();
        return null;
    }

    @Override
    public ArrayList<BreakPoint> cancelRecommendPoint(int count) {
        // Refused while playing. The count argument is not read; after confirmation, every point
        // whose time equals the seekbar slot is removed, whether wait or recommended, and --i
        // keeps the loop from skipping the element that shifts into the removed slot.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            CustomToast.showToast(this, getString(R.string.change_paupoint_activity_isplaying_return));
        } else {

            new MyAlertDialog(ChangePAUPointAcitvity.this, getString(R.string.my_alert_dialog_warn), getString(R.string.change_paupoint_activity_delete_points)).setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int time = seekBar.getProgress() / 10;
                    int newCount = -1;
                    for (int i = 0; i < mBreakPoints.size(); ++i) {
                        BreakPoint mBreakPoint = mBreakPoints.get(i);
                        if (mBreakPoint.getTime() == time) {
                            mBreakPoints.remove(i);
                            newCount = i;
                            --i;
                        }
                    }
                    // Example: times [100, 200, 300] with the seekbar at 2000 ms remove 200; the
                    // orders become 0 and 1, and index 1 now points at 300. When no point matches,
                    // nothing changes.
                    if (newCount != -1) {
                        for (int k = 0; k < mBreakPoints.size(); ++k) {
                            mBreakPoints.get(k).setOrder(k);
                        }
                        mMyTestSeekBar.initData(mBreakPoints);
                        ImControlPau fIm = new ImControlPau(mBreakPoints);
                        mImControlPau = fIm;
                        mMyTestSeekBar.initViewPoint(newCount);
                        mImControlPau.setNowCount(newCount);
                        mMyTestSeekBar.setNowCount(newCount);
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

    @Override
    public int nextWaitPoint(int count) {
        // The count argument is not read; the controller steps from its own current index, the bar
        // shows the returned index, and changeView then moves seekbar and player to the
        // controller's current index.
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
        // A result of -1 shows a toast and leaves position and labels unchanged.
        int newCount = mImControlPau.beforeRecommendPoint(mImControlPau.getNowCount());
        if (newCount == -1) {
            CustomToast.showToast(this, getString(R.string.change_paupoint_activity_isfirst_point));
        } else {
            mMyTestSeekBar.initViewPoint(newCount);
            changeView();
        }
        return 0;
    }

    @Override
    public int nextRecommendPoint(int count) {
        // Unlike beforeRecommendPoint, the result is passed to the bar without a -1 check.
        int newCount = mImControlPau.nextRecommendPoint(mImControlPau.getNowCount());
        mMyTestSeekBar.initViewPoint(newCount);
        changeView();
        return 0;
    }

    /**
     * Moves seekbar and player to the current point's time in ms. An index at or past the end is
     * clamped to the last point for the seek; setTime receives the unclamped index.
     */
    private void changeView() {
        setTime(mImControlPau.getNowCount());
        int count = mImControlPau.getNowCount();
        LogUtil.e("mImControlPau get now count " + count);
        if (count >= mBreakPoints.size()) {
            count = mBreakPoints.size() - 1;
        }
        seekBar.setProgress(mBreakPoints.get(count).getTime() * 10);
        mMediaPlayer.seekTo(mBreakPoints.get(count).getTime() * 10);
        setTimeText();
        set4Text();
    }

    /**
     * 设置下面那四个显示所剩时间的TextView的值
     */
    private void set4Text() {
        // Distances use 10 ms units (progress / 10). Each of the four blocks walks from the
        // neighbour of the current index toward the nearest point of the wanted kind. Example:
        // time 1230 with the earlier wait point at 1000 gives 230, shown as "02.3". Off the ends,
        // or when the walk runs past the list, the caught exception leaves the default "00.0",
        // which the finally block writes.
        int time = seekBar.getProgress() / 10;
        int count = mImControlPau.getNowCount();

        // 前待选点TEXTVIEW
        if (count < 1) {
            timeBeforeWaitTV.setText("00.0");
        } else {
            int beforewaittime = 0;
            String mimTime = "00";
            try {
                while (true) {
                    if (mBreakPoints.get(count - 1).getIsArtificial() == 0)
                        break;
                    --count;
                }

                beforewaittime = time - mBreakPoints.get(count - 1).getTime();
                mimTime = changeTime2Str(beforewaittime);
                timeBeforeWaitTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            } catch (Exception e) {
                LogUtil.e("change pau 选择前待选点异常");
            } finally {
                timeBeforeWaitTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            }
        }

        // 后待选点TEXTVIEW
        count = mImControlPau.getNowCount();
        // No later point exists when the index is the last one or beyond.
        if (count > mBreakPoints.size() - 2) {
            timeNextWaitTV.setText("00.0");
        } else {
            int beforewaittime = 0;
            String mimTime = "00";
            try {
                while (true) {
                    if (mBreakPoints.get(count + 1).getIsArtificial() == 0)
                        break;
                    ++count;
                }
                beforewaittime = mBreakPoints.get(count + 1).getTime() - time;
                mimTime = changeTime2Str(beforewaittime);
                timeNextWaitTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            } catch (Exception e) {
                LogUtil.e("change pau 选择后待选点异常");
            } finally {
                timeNextWaitTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            }
        }

        count = mImControlPau.getNowCount();
        // Same walk as the wait-point blocks, but stops at isArtificial 1.
        if (count < 1) {
            timeBeforeRecommendTV.setText("00.0");
        } else {
            int beforewaittime = 0;
            String mimTime = "00";
            try {
                while (true) {
                    if (mBreakPoints.get(count - 1).getIsArtificial() == 1)
                        break;
                    --count;
                }
                beforewaittime = time - mBreakPoints.get(count - 1).getTime();
                mimTime = changeTime2Str(beforewaittime);
                timeBeforeRecommendTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            } catch (Exception e) {
                LogUtil.e("change pau 选择前推荐点异常");
            } finally {
                timeBeforeRecommendTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            }
        }

        count = mImControlPau.getNowCount();
        if (count > mBreakPoints.size() - 2) {
            timeNextRecommendTV.setText("00.0");
        } else {
            int beforewaittime = 0;
            String mimTime = "00";
            try {
                while (true) {
                    if (mBreakPoints.get(count + 1).getIsArtificial() == 1)
                        break;
                    ++count;
                }
                beforewaittime = mBreakPoints.get(count + 1).getTime() - time;
                mimTime = changeTime2Str(beforewaittime);
                timeNextRecommendTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            } catch (Exception e) {
                LogUtil.e("change pau 选择后推荐点异常");
            } finally {
                timeNextRecommendTV.setText(mimTime + "." + beforewaittime / 10 % 10);
            }
        }
    }

    /**
     * Takes 10 ms units and returns whole seconds padded to at least two digits: 230 gives "02",
     * 12345 gives "123".
     */
    private String changeTime2Str(int time) {
        int seconds = time / 100;
        String strTime = seconds + "";
        if (strTime.length() == 0) {
            strTime = "00";
        } else if (strTime.length() == 1) {
            strTime = "0" + strTime;
        }
        return strTime;
    }

    /**
     * Shows seven consecutive point times as seconds with one decimal (1234 gives "12.3"). The
     * window keeps count in the middle when it can. Example with ten points: count 5 shows indices
     * 2 to 8, count 2 shows 0 to 6, and count 8 shows the last seven, 3 to 9.
     */
    private void setTime(int count) {
        int firstIndex;
        LogUtil.e("测试----count:" + count);
        if (count <= 3) {
            firstIndex = 0;
        } else if (count > mBreakPoints.size() - 4) {
            firstIndex = mBreakPoints.size() - 7;
        } else {
            firstIndex = count - 3;
        }

        textviews0.setText(mBreakPoints.get(firstIndex + 0).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 0).getTime() / 10 % 10);
        textviews1.setText(mBreakPoints.get(firstIndex + 1).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 1).getTime() / 10 % 10);
        textviews2.setText(mBreakPoints.get(firstIndex + 2).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 2).getTime() / 10 % 10);
        textviews3.setText(mBreakPoints.get(firstIndex + 3).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 3).getTime() / 10 % 10);
        textviews4.setText(mBreakPoints.get(firstIndex + 4).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 4).getTime() / 10 % 10);
        textviews5.setText(mBreakPoints.get(firstIndex + 5).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 5).getTime() / 10 % 10);
        textviews6.setText(mBreakPoints.get(firstIndex + 6).getTime() / 100 + "." + mBreakPoints.get(firstIndex + 6).getTime() / 10 % 10);
    }

    /**
     * 解析 pau 文件
     */
    private boolean parsePau(String output) {
        // Returns true when startParse completes without an IOException. A missing path or file
        // shows a toast, finishes the screen and returns false.
        boolean canGo = false;
        if (output != null && !output.equals("")) { // 确保有pau文件存在
            File file = new File(output);
            if (!file.exists()) {
                CustomToast.showToast(this, getString(R.string.change_paupoint_activity_can_not_find_file));
                LogUtil.e("没有找到文件 :" + output);
                finish();
            } else {
                ParsePAUFile mParsePAUFile = new ParsePAUFile(file);
                try {
                    mParsePAUFile.startParse(new ParsePAUFile.Ia() {
                        @Override
                        public void callBack(BreakPoint[] recomBreakPoints, BreakPoint[] totlePoints) {

                            // A point from the full list is marked recommended when any
                            // recommended point has the same time; ParsePAUFile passes both lists
                            // to this callback.
                            mBreakPoints = new ArrayList<BreakPoint>();
                            for (int i = 0; i < totlePoints.length; ++i) {
                                int time = totlePoints[i].getTime();
                                for (int j = 0; j < recomBreakPoints.length; j++) {
                                    if (recomBreakPoints[j].getTime() == time) {
                                        totlePoints[i].setIsArtificial(1);
                                    }
                                }
                                LogUtil.e("测试----" + totlePoints[i].getTime() + ",推荐：" + totlePoints[i].getIsArtificial());

                                mBreakPoints.add(totlePoints[i]);
                            }
                            // 断点不足7个时补足，保证7个时间显示控件都有值
                            if (mBreakPoints.size() < 7) {
                                if (mBreakPoints.size() == 0) {
                                    for (int i = 0; i < 8; ++i) {
                                        BreakPoint breakPoint = new BreakPoint(i, i * 100, i * 100, 0);
                                        mBreakPoints.add(breakPoint);
                                    }
                                } else {
                                    int a = 7 - mBreakPoints.size() + 1;
                                    int count = mBreakPoints.size() - 1;
                                    BreakPoint breakPoint2 = mBreakPoints.get(mBreakPoints.size() - 1);
                                    mBreakPoints.remove(count);
                                    for (int i = 0; i < a; ++i) {
                                        BreakPoint breakPoint = new BreakPoint(count + i, breakPoint2.getTime() - (7 - i), breakPoint2.getPauseTime() - (7 - i), 0);
                                        mBreakPoints.add(breakPoint);
                                    }
                                    breakPoint2.setOrder(count + a);
                                    mBreakPoints.add(breakPoint2);
                                }
                            }
                            // Controller and bar are built only here on first load; initView
                            // relies on both existing before it sets index 0.
                            mImControlPau = new ImControlPau(mBreakPoints);
                            mMyTestSeekBar.initData(mBreakPoints);
                            LogUtil.e("mBreakPoints size " + mBreakPoints.size());
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.e("pau异常");
                    return canGo;
                }
                canGo = true;
            }
        } else {
            CustomToast.showToast(this, getString(R.string.change_paupoint_activity_can_not_find_file));
            LogUtil.e("没有找到文件 :" + output);
            finish();
        }
        return canGo;
    }

    /**
     * 播放到下一个操作点
     */
    private void play2NextRecommend() {
        // While playing, the target is the first recommended point at or after the first point
        // later than the current time. Example: wait points 100 and 200, recommended 300, progress
        // 1500 (time 150) give count 2, a distance of 150 and a 1500 ms timer. On finish the timer
        // pauses and seeks to that point; it runs on wall-clock time, not on the player position.
        isGoToNextRecommend = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                int time = seekBar.getProgress() / 10;
                int count = 0;
                boolean isFirst = true;
                for (int i = 0; i < mBreakPoints.size(); ++i) {
                    if (isFirst && time < mBreakPoints.get(0).getTime()) {
                        isFirst = false;
                    }
                    if (isFirst && time < mBreakPoints.get(i).getTime()) {
                        isFirst = false;
                        if (!isFirst) {
                            count = i;
                        }
                    }

                    if (!isFirst && mBreakPoints.get(i).getIsArtificial() == 1) {
                        count = i;
                        i = mBreakPoints.size();
                    }
                }

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Converts the remaining distance to 10 ms units. If the chosen point is already
                // behind the seekbar, the loop walks forward until a recommended point gives a
                // non-negative distance or the last point is reached.
                time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                while (time < 0 && count < mBreakPoints.size() - 1) {
                    ++count;
                    if (mBreakPoints.get(count).getIsArtificial() == 1) {
                        time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                    }
                }
                final int finalCount = count;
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
                // While paused, nextRecommendPoint is given nextCount - 1 when the point after the
                // seekbar is itself recommended, and nextCount otherwise. When the result is 0 the
                // player restarts from 0 and the timer runs for that point's full time.
                int count;
                int nextCount = getCountBySeekbar(0);
                LogUtil.e("下一个点" + nextCount);
                if (mBreakPoints.get(nextCount).getIsArtificial() == 1) {// 该位置点为推荐点
                    count = mImControlPau.nextRecommendPoint(nextCount - 1);
                } else {
                    count = mImControlPau.nextRecommendPoint(nextCount);
                }

                LogUtil.e("count" + count);
                int time;
                if (count > 0 && count < mBreakPoints.size()) {
                    time = mBreakPoints.get(count).getTime() * 10 - seekBar.getProgress();
                } else {
                    time = mBreakPoints.get(count).getTime() * 10;
                    mMediaPlayer.seekTo(0);
                }
                LogUtil.e("time:" + time);
                final int finalCount = count;
                // Time is already in ms here, unlike the playing branch, which multiplies by 10.
                // On finish, the bar and labels follow the controller's current index, while the
                // player seeks to finalCount.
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
                // The timer is armed before playback starts; MyMediaPlayer.start then also starts
                // the seekbar updates.
                mMediaPlayer.start();
            }
        }
    }

    /**
     * 播放到下一个待选点
     */
    private void play2NextWait() {
        // While playing, count becomes the first point later than the current time, or 0 when the
        // first point is already later or no later point exists.
        isGoToNextWait = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                int time = seekBar.getProgress() / 10;
                int count = 0;
                boolean isFirst = true;
                for (int i = 0; i < mBreakPoints.size(); ++i) {
                    if (isFirst && time < mBreakPoints.get(0).getTime()) {
                        isFirst = false;
                    }
                    if (isFirst && time < mBreakPoints.get(i).getTime()) {
                        isFirst = false;
                        if (!isFirst) {
                            count = i;
                            i = mBreakPoints.size();
                        }
                    }
                }

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                while (time < 0) {
                    ++count;

                    if (mBreakPoints.get(count).getIsArtificial() == 1) {
                        time = mBreakPoints.get(count).getTime() - seekBar.getProgress() / 10;
                    }
                }

                final int finalCount = count;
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
                // Mirrors the paused branch of play2NextRecommend with wait points; only a result
                // above 0 is measured from the current progress, otherwise playback restarts from
                // 0.
                int count;
                int nextCount = getCountBySeekbar(0);
                if (mBreakPoints.get(nextCount).getIsArtificial() == 0) {// 该位置点为待选点
                    count = mImControlPau.nextWaitPoint(nextCount - 1);
                } else {
                    count = mImControlPau.nextWaitPoint(nextCount);
                }

                int time;
                if (count > 0) {
                    time = mBreakPoints.get(count).getTime() * 10 - seekBar.getProgress();
                } else {
                    time = mBreakPoints.get(count).getTime() * 10;
                    mMediaPlayer.seekTo(0);
                }
                final int finalCount = count;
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
     * 播放停止
     */
    private void pausePlay() {
        // Guarded so it can be called when the player is null or already paused;
        // MyMediaPlayer.pause also clears both play-to flags.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * 按SeekBar当前的值，把控制器设置到时间最接近的断点上
     */
    private void setImControlPauCount(int myProgress) {
        // Picks the point with the smallest distance in ms to myProgress; on a tie the earlier
        // point stays, because the comparison is strict. Example: points at 1000 and 2500 ms with
        // progress 2000 give distances 1000 and 500, so the second is chosen. A point more than
        // 1000000 ms away is never chosen and leaves count at 0.
        int count = 0;
        int min = 1000000;
        for (int i = 0; i < mBreakPoints.size(); ++i) {
            int cha = mBreakPoints.get(i).getTime() * 10 - myProgress;
            if (Math.abs(cha) < min) {
                count = mBreakPoints.get(i).getOrder();
                min = Math.abs(cha);
            }
        }
        LogUtil.e("seek bar set count " + count);
        mImControlPau.setNowCount(count);
        mMyTestSeekBar.initViewPoint(count);
        setTime(count);
        changeView();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a closed activity reachable;
     * updates are skipped once it is collected or stopped.
     */
    private static class MyHandler extends Handler {

        WeakReference<ChangePAUPointAcitvity> mWeekReference = null;

        public MyHandler(ChangePAUPointAcitvity mChangePAUPointAcitvity) {
            mWeekReference = new WeakReference<ChangePAUPointAcitvity>(mChangePAUPointAcitvity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChangePAUPointAcitvity changePAUPointAcitvity = mWeekReference.get();
            if (changePAUPointAcitvity != null && !changePAUPointAcitvity.isFinish && msg.arg1 == 1) {
                // Runs on the handler's thread, so the seekbar is updated there rather than on the
                // Timer thread.
                changePAUPointAcitvity.seekBar.setProgress(changePAUPointAcitvity.mMediaPlayer.getCurrentPosition());
                changePAUPointAcitvity.setTimeText();
            }
        }
    }

    /**
     * Inner class so that pause, stop and start can reach the activity's flags, button and timers
     * directly.
     */
    private class MyMediaPlayer extends MediaPlayer {
        Timer mTimer;
        TimerTask mTimerTask;
        Handler mHandler;

        MyMediaPlayer(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        public void pause() throws IllegalStateException {
            super.pause();
            // Cancels the updates scheduled by start and clears the play-to flags, so any pause
            // also ends a play-to run.
            mTimer.cancel();
            mTimerTask.cancel();
            isGoToNextWait = false;
            isGoToNextRecommend = false;
            changePlayButton();
        }

        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            // Marks the activity as finishing, so MyHandler drops any update still queued.
            cancelTimer();
            isFinish = true;

            changePlayButton();
            LogUtil.e("MyMediaPlayer --- stop");
        }

        /**
         * Each start schedules a new Timer that posts a SEEEK message every 10 ms, so the seekbar
         * follows playback. Any Timer left from an earlier start is cancelled first, and pause
         * and stop cancel the current one.
         */
        @Override
        public void start() throws IllegalStateException {
            super.start();
            cancelTimer();
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.arg1 = SEEEK;
                    // Runs on the Timer thread; sending through the handler hands the seekbar
                    // update to the thread that owns the views.
                    mHandler.sendMessage(message);
                }
            };
            mTimer.schedule(mTimerTask, 0, 10);
        }

        /**
         * Null-checked cancel used by start and stop, because neither timer exists before the
         * first start.
         */
        private void cancelTimer() {
            if (mTimer != null) {
                mTimer.cancel();
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("onStop");
        // Leaving the foreground pauses playback, which also stops the seekbar timer.
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy");
        MyApplication.getInstance().setActivityWhere(0);
        LogUtil.e("mMediaPlayer:" + mMediaPlayer);
        // The countdown is cancelled before the player is released, so its onFinish cannot call
        // pause or seekTo on a released player.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        pausePlay();
        if (mMediaPlayer != null) {
            // stop sets isFinish, so MyHandler ignores position updates that are still queued once
            // the player is released.
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        LogUtil.e("keyCode:" + keyCode);
        // Only the first back press event is handled; it goes through goBack, which may show the
        // save dialog, and returning true keeps the default back handling from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the registration screen started in onCreate is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("requestCode:" + requestCode);
        LogUtil.e("resultCode:" + resultCode);
    }
}
