package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.SimpleRepeatRecordAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ImRecordStateMode;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.ATAFileCreate;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.FileUtil;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MP3ToPCMUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.ParsePAUFile;
import com.fenromex.story.mobile.android.util.ParserATASetFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.File;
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
 * 跟读录音
 */

public class SimpleRepeatRecordActivity extends CompatStatusBarActivity {

    /**
     * Row of the own-story table for this recording. In create mode initData inserts it and reads
     * it back, so getId holds the database id that the tag update and shareBtn's callback query
     * by.
     */
    private UserOwnStory mUserOwnStory;
    /**
     * Path of the PAU break-point file. getIntentData takes it from the "path" extra. initData
     * replaces it with the story's sentence file when that file exists, and falls back to
     * recordName plus ".pau" in the user's story folder when it is still null or empty.
     */
    private String pauPath;
    private StoryInformation storyInformation;
    /**
     * Set after init in onCreate and cleared in onDestroy. replaySentence and the parse messages
     * in MyHandler check it, so a delayed replay or a late parse result does not start playback on
     * a destroyed screen.
     */
    boolean activityIsAlive;    //activity是否存活
    private DBManager dbManager;

    /*底部 player*/
    @Bind(R.id.seekbar)
    SeekBar mSeekBar;
    /**
     * Plays the story audio. It is created in onCreate before the intent is read, so onDestroy has
     * a player to stop and release even when the screen finishes early.
     */
    private MyMediaPlayer mMediaPlayer;
    @Bind(R.id.play_all)
    ImageView mPlayImageView;

    @Bind(R.id.all_start_time)
    TextView startTime;
    @Bind(R.id.all_end_time)
    TextView endTime;

    /**
     * Created on the first take by initRecord and reused for later takes. pauseRecord resets it
     * after each take, which is why startRecord sets source, format and encoder again.
     */
    private MyMediaRecorder recorder;

    /**
     * Key shared by the ATA file name, the record and temporary folders and the my_story_file_name
     * column. In create mode initData appends the current millisecond count when a row with the
     * story name already exists, so a second recording of the same story gets its own files and
     * row.
     */
    private String recordName;
    private int doSomething = -1;
    /**
     * Taken from the "iscreate" extra, default true. True starts a new recording and inserts a
     * row; false reopens the row passed as "userOwnStory".
     */
    private boolean isCreate = true;
    /**
     * Story name as shown, stored as the row's story name, while recordName may carry a suffix.
     */
    private String viewName = "";
    private MyProgressDialog mProgressDialog;
    /**
     * 0 when no ATA was found, 1 while initParser runs on its worker, and 2 once its callback has
     * filled arrRecordUrl. Both listen actions refuse to play while it is 1.
     */
    private int parserAtaIsOk = 0;
    private int parserPAUIsOk = 0;
    @Bind(R.id.recyclelistview)
    RecyclerView mRecyclelistview;
    /**
     * True from a successful recorder.start in startRecord until pauseRecord. While it is set,
     * most buttons show a "recording" toast instead of acting.
     */
    private boolean isRecoding = false;
    /**
     * True once an ATA was written in this session, or when an existing row was opened. "Finish
     * without saving" deletes the row only while it is false.
     */
    private boolean isSave = false;
    /**
     * True once a take has been started, or from the start when an existing row is edited. It
     * decides whether leaving asks to save and whether advanceClick writes the ATA.
     */
    private boolean hadRecord = false;

    /**
     * recordClick requires it before a take can start. MyHandler sets it when break points arrive,
     * and playSentence sets it the first time it prepares the story audio itself.
     */
    private boolean isStartPlay = false;    //是否开始播放

    @Bind(R.id.story_name)
    TextView tvStoryName;

    /**
     * Stops story playback at the end of the current sentence. Each nextPlaySentence and
     * playPauseMp3 call replaces it, and playSentence cancels it when it pauses.
     */
    private CountDownTimer countDownTimer;
    /**
     * Ends the current take after the sentence's length. pauseRecord cancels it, so a manual stop
     * is not followed by a second one.
     */
    private CountDownTimer countDownTimer2;

    /* 每一句停止的点*/
    private ArrayList<Integer> musicPauseDots;
    /**
     * Sentence indices at which the automatic save in nextPlaySentence has already run, so coming
     * back to index 8 after a replay does not save again.
     */
    private ArrayList<Integer> aotuSaveArrayList = new ArrayList<>();
    /**
     * Time of the last player start. MyHandler passes the time elapsed since then to the adapter
     * as play progress.
     */
    private long startPlayTime = 0;
    /*  保存 每句 录音的 路径*/
    private Map<Integer, String> arrRecordUrl = new HashMap<>();
    /*SimpleRepeatRecordAdapter*/
    SimpleRepeatRecordAdapter mSimpleRepeatRecordAdapter;
    /*当前句的临时录音段数*/
    private int tempCount = 0;
    /**
     * 0 when no take is being prepared or recorded, and 2 after recorder.prepare in startRecord.
     * recordClick only acts on 0, and pauseRecord sets it back.
     */
    private int state = 0;
    /**
     * Set by MyMediaRecorder.start. MyHandler sends the time elapsed since then to the adapter as
     * record progress.
     */
    private long startRecordTime = 0;

    /**
     * Plays the user's own takes, separately from the story player. The first listen action
     * creates it, and it is reset before each new source.
     */
    MyMediaPlayer auditionMediaPlayer;

    /*当前句下标*/
    int xini = 0;

    /*接口点击事件*/
    private SimpleRepeatRecordAdapter.OnItemClickListener onItemClickListener;
    /**
     * Built in initData after the story is resolved. It stays null when onCreate returns early, so
     * nothing may post to it before initData.
     */
    private MyHandler mMyHandler;
    /**
     * Replays the current sentence after the one-second gap, unless playback, an audition or a
     * take has started in the meantime.
     */
    private final Runnable replaySentence = new Runnable() {
        @Override
        public void run() {
            if (!activityIsAlive || isRecoding || mMediaPlayer.isPlaying()
                    || (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying())) {
                return;
            }
            // playSentence reaches nextPlaySentence, which moves xini one step forward before
            // playing, so the index is stepped back first to play the same sentence again. xini 3
            // becomes 2; nextPlaySentence seeks to musicPauseDots[2], sets xini to 3 and plays
            // sentence 3 once more. At -1 nextPlaySentence already starts from zero, so xini is
            // left as it is.
            if (xini != -1) {
                xini--;
            }
            playSentence(false);
        }
    };


    /**
     * init runs first and may finish the screen for a guest account. The listener is assigned
     * after initData, which is still early enough: the adapter that receives it is only built in
     * MyHandler, and the main thread handles no message before onCreate returns.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_repeat_record);
        init();
        activityIsAlive = true;
        Intent intent = getIntent();
        /*初始化播放器*/
        mMediaPlayer = new MyMediaPlayer();
        getIntentData(intent);    //传递属性
        // When the story cannot be found, getIntentData leaves storyInformation null and has
        // already called finish, so initData and the listener are skipped.
        if (storyInformation == null) {
            return;
        }
        initData(intent);

        // The adapter calls these with a row index. Each handler writes that index into xini
        // before acting, since every later step reads the sentence from xini.
        onItemClickListener = new SimpleRepeatRecordAdapter.OnItemClickListener() {
            @Override
            public void click(int positon) {
                LogUtil.e("应该播放:" + positon);
                LogUtil.e("xini:" + xini);
                //点击播放 记录到当前的向上滑动
                boolean advance = true;
                // Tapping the row that is already current passes advance false, so a playing
                // sentence is only paused. Tapping row 4 while xini is 2 sets xini to 3 and passes
                // advance true: a playing story is paused and nextPlaySentence starts sentence 4,
                // and if nothing was playing, nextPlaySentence starts it directly.
                if (positon == xini) {
                    //当前播放先不模拟向下滑动
                    advance = false;
                }
                xini = positon - 1;
                playSentence(advance);          //播放按钮
            }

            @Override
            public void recordClick(int positon) {
                // The take is recorded for the tapped row, so xini is set before initRecord builds
                // the sentence path from it.
                xini = positon;
                if (!isStartPlay) {        //没开始播放，提示
                    CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeate_record_please_play_file));

                } else {

                    // A running audition is stopped and reset before a take can start.
                    if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                        auditionMediaPlayer.pause();
                        auditionMediaPlayer.stop();
                        auditionMediaPlayer.reset();
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    }
                    // Only state 0, with no take in progress, starts a new take; while state is 2
                    // a tap does nothing.
                    switch (state) {
                        case 0:  //未录音
                            // With the story playing and advance false, playSentence only pauses
                            // it and cancels the sentence timer, so the take starts with the story
                            // silent.
                            if (mMediaPlayer.isPlaying()) {
                                playSentence(false);
                            }
                            if (musicPauseDots == null || musicPauseDots.size() == 0) {
                                CustomToast.showToast(SimpleRepeatRecordActivity.this, R.string.repeate_record_please_play_file);
                            } else {
                                if (!isStartPlay) {        //没开始播放，提示
                                    CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeate_record_please_play_story));
                                } else if (isRecoding) {
                                    CustomToast.showToast(SimpleRepeatRecordActivity.this, R.string.recording);
                                } else {
                                    // Set before initRecord, even if the user then cancels the
                                    // overwrite dialog, so leaving afterwards still asks to save.
                                    hadRecord = true;
                                    //终于开始录音了
                                    initRecord();       //初始化录音
                                }
                            }

                            break;
                    }
                }
            }

            @Override
            public void listenClick(int positon) {
                LogUtil.e("xini:" + xini);
                // arrRecordUrl is looked up below by the tapped row.
                xini = positon;
                boolean pause = false;
                if (parserAtaIsOk == 1) {
                    CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_activity_is_parsing));
                } else if (mMediaPlayer.isPlaying()) {
                    CustomToast.showToast(SimpleRepeatRecordActivity.this, R.string.is_playing);
                } else {

                    // The audition player is built once. Its completion listener pauses it, which
                    // stops MyMediaPlayer's polling thread.
                    if (auditionMediaPlayer == null) {
                        auditionMediaPlayer = new MyMediaPlayer();

                        auditionMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                LogUtil.e("---------播放完成");
                                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                                auditionMediaPlayer.pause();
                            }
                        });
                    } else {
                        // A tap while an audition is playing stops it and returns, so the same
                        // button starts and stops listening. Otherwise reset returns the player to
                        // the idle state, so setDataSource can be called again.
                        if (auditionMediaPlayer.isPlaying()) {
                            mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                            auditionMediaPlayer.pause();
                            auditionMediaPlayer.stop();
                            auditionMediaPlayer.reset();
                            return;
                        }
                        auditionMediaPlayer.reset();
                    }


                    // Ending a running take and joining it through recordRelease puts a
                    // just-finished recording into arrRecordUrl before it is looked up.
                    if (isRecoding) {
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);
                        pauseRecord();
                    }
                    recordRelease();
                    if (arrRecordUrl != null && arrRecordUrl.size() != 0) {
                        LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());

                        // An empty map and a map with no entry for this row show different
                        // messages.
                        if (arrRecordUrl.get(xini) == null) {
                            CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_activity_this_sentence_no_record));
                        } else {
                            if (!pause) {
                                try {
                                    auditionMediaPlayer.setDataSource(arrRecordUrl.get(xini));
                                    auditionMediaPlayer.prepare();
                                    auditionMediaPlayer.start();
                                    mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_activity_no_record));
                    }


                }
            }
        };
    }

    /**
     * Leaves for RepeatRecordActivity. A running take blocks it. Otherwise pending segments are
     * joined, and the ATA and row are written when any take was made. The next screen gets the
     * story plus either create mode or the saved row and its nid.
     */
    @OnClick(R.id.start_cancel_iv)
    public void advanceClick() {

        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            recordRelease();       //保存
            if (hadRecord) {
                // An existing ATA is replaced and a new one is written, both on this thread, before
                // the screen finishes.
                final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
                // When the old ATA cannot be deleted, nothing is written and isSave keeps its
                // previous value.
                if (file.exists()) {
                    LogUtil.e("存在");
                    if (file.delete()) {
                        LogUtil.e("--------------删除成功");
                        saveCreateFile(file);
                        createUserOwnStory();     //存入数据库
                        isSave = true;
                    }
                } else {
                    LogUtil.e("不存在");
                    isSave = true;
                    saveCreateFile(file);
                    createUserOwnStory();

                }

            }

            final Intent intent = new Intent(this, RepeatRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("myStory", storyInformation);
            // With neither break points nor takes there is nothing to keep, so the row initData
            // inserted is deleted and the next screen opens in create mode.
            if ((musicPauseDots == null || musicPauseDots.size() == 0)
                    && (arrRecordUrl == null || arrRecordUrl.size() == 0)) {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE,
                        "my_story_file_name = ?",
                        new String[]{recordName});
                finish();
                bundle.putSerializable("iscreate", true);
            } else {
                if (hadRecord && isSave) {
                    LogUtil.e("高级修改");
                    finish();
                    // createUserOwnStory has just written this row under recordName. get(0) takes
                    // the first match, and its source id becomes the "nid" extra.
                    ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                            "my_story_file_name = ?",
                            new String[]{recordName},
                            null,
                            null,
                            null);
                    UserOwnStory tempUserOwnStory = (UserOwnStory) arrayList.get(0);
                    bundle.putSerializable("userOwnStory", tempUserOwnStory);
                    bundle.putSerializable("nid", "" + tempUserOwnStory.getStorySourceID());
                    bundle.putSerializable("iscreate", false);
                } else {
                    // Takes that were never saved are dropped along with their row, and the next
                    // screen starts a new recording.
                    if (dbManager != null) {
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                    }
                    finish();
                    bundle.putSerializable("iscreate", true);
                }
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Toggles the story player. While it plays, playSentence(false) pauses it and cancels the
     * sentence timer; when paused, it resumes from the current position. A running audition is
     * stopped first.
     */
    @OnClick(R.id.all_start_time)
    public void startTimeClick() {
        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                auditionMediaPlayer.pause();
                auditionMediaPlayer.stop();
                auditionMediaPlayer.reset();
                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
            }
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    playSentence(false);
                } else {
                    mMediaPlayer.start();
                }
            }
        }
    }

    /**
     * Both views forward to listenAllPresten.
     */
    @OnClick(R.id.lay_repeat_change_btn)
    public void btnListenAll() {

        listenAllPresten();

    }

    @OnClick(R.id.lay_repeat_change_tv)
    public void listenAll() {

        listenAllPresten();

    }

    /**
     * Plays every take back to back. xini is set to -1, and the existing takes are joined in
     * sentence order into one temporary MP4 that plays on the audition player. A tap while an
     * audition plays stops it. The story must not be playing, and no ATA parse may be running.
     */
    private void listenAllPresten() {
        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            xini = -1;
            LogUtil.e("xini:" + xini);
            boolean pause = false;
            if (parserAtaIsOk == 1) {
                CustomToast.showToast(this, R.string.repeat_record_activity_is_parsing);
            } else if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(SimpleRepeatRecordActivity.this, R.string.is_playing);
            } else {

                if (auditionMediaPlayer == null) {
                    auditionMediaPlayer = new MyMediaPlayer();

                    auditionMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                            LogUtil.e("----------播放完成");
                            auditionMediaPlayer.pause();
                        }
                    });
                } else {
                    if (auditionMediaPlayer.isPlaying()) {
                        auditionMediaPlayer.pause();
                        auditionMediaPlayer.stop();
                        auditionMediaPlayer.reset();
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                        return;
                    }
                    auditionMediaPlayer.reset();
                }


                if (isRecoding) {
                    mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);
                    pauseRecord();
                }
                recordRelease();
                if (arrRecordUrl != null && arrRecordUrl.size() != 0) {
                    LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());
                    //pause true 暂停
                    String tempPathMP4 = MyConstant.SDSTORAGE + "tmpstorylisten.mp4";
                    if (new File(tempPathMP4).exists()) {
                        new File(tempPathMP4).delete();
                    }
                    int j = 0;
                    ArrayList<String> arrayList = new ArrayList<>();
                    Iterator<Integer> integerIterator = arrRecordUrl.keySet().iterator();
                    // HashMap key order is unspecified, so the keys are copied and sorted
                    // ascending: takes for sentences {5, 0, 2} are joined as 0, 2, 5.
                    ArrayList<Integer> sortList = new ArrayList<Integer>();
                    while (integerIterator.hasNext()) {
                        int i = integerIterator.next();
                        LogUtil.e("arrRecordUrl i:" + i);
                        LogUtil.e("arrRecordUrl.get(i) :" + arrRecordUrl.get(i));
                        sortList.add(i);
                    }
                    Comparator c = new Comparator<Integer>() {// 可以单独定义一个比较类，也可以像这样写在后面

                        @Override
                        public int compare(Integer o1, Integer o2) {// 排序从小到大

                            int s = o1 > o2 ? 1 : -1;

                            return s;

                        }
                    };
                    Collections.sort(sortList, c);
                    // Only takes whose file exists are kept, and j counts them, so videoUris below
                    // is filled without gaps.
                    for (int i = 0; i < sortList.size(); i++) {
                        if (arrRecordUrl.get(sortList.get(i)) != null) {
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
                    } else {
                        try {
                            LogUtil.e("合成文件个数：" + j);
                            // arrayList already holds only existing paths, so the array length
                            // matches it.
                            String[] videoUris = new String[j];
                            for (int i = 0; i < videoUris.length; i++) {
                                String dizhi = arrayList.get(i);
                                if (new File(dizhi).exists()) {
                                    videoUris[i] = dizhi;
                                    LogUtil.e("合成文件地址：" + videoUris[i]);
                                }
                            }
                            // Zero-length files are skipped before MovieCreator.build parses them.
                            List<Movie> inMovies = new ArrayList<>();
                            for (String videoUri : videoUris) {
                                if (videoUri != null
                                        && new File(videoUri).exists()
                                        && new File(videoUri).length() != 0) {
                                    inMovies.add(MovieCreator.build(videoUri));
                                }
                            }
                            // Tracks are sorted by handler type, "soun" or "vide", so that
                            // AppendTrack joins like tracks. The result has at most one audio and
                            // one video track, each the concatenation in sentence order.
                            List<Track> videoTracks = new LinkedList<Track>();
                            List<Track> audioTracks = new LinkedList<Track>();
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
                            if (audioTracks.isEmpty() == false) {
                                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                            }
                            if (videoTracks.isEmpty() == false) {
                                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                            }
                            // DefaultMp4Builder lays the joined tracks out as an MP4 container. It
                            // is written through a file channel that is closed before the audition
                            // player opens the file.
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
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    CustomToast.showToast(SimpleRepeatRecordActivity.this, R.string.repeat_record_activity_no_record);
                }


            }
        }
    }

    /*
    结束录音
     */
    private void pauseRecord() {
        // Ends a take, whether it comes from the take timer, a listen action, the back key or
        // onStop. It sends RECORD_OVER, cancels the take timer, stops and resets the recorder, and
        // clears isRecoding and state so a new take can begin. The joined file is produced later
        // by recordRelease.
        mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_OVER);
        if (countDownTimer2 != null) {
            countDownTimer2.cancel();
        }
        // recorder is null before the first take; the flags below are still cleared.
        if (recorder != null) {
            LogUtil.e("录音即将结束");
            try {
                // The error listener is dropped before stop, so errors raised while stopping are
                // not reported to it.
                recorder.setOnErrorListener(null);
                recorder.setPreviewDisplay(null);
                // MediaRecorder.stop throws a RuntimeException when the take holds no valid data,
                // for example when it is stopped right after starting. tempCount is then lowered,
                // so that empty segment is left out of the join.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                tempCount--;
            }
            // reset returns the recorder to its initial state, so the next startRecord has to
            // configure it again.
            recorder.reset();
            LogUtil.e("录音结束");
        }
        isRecoding = false;
        LogUtil.e("xini 暂停");
        state = 0;
    }

    /**
     * Joins the segments of the current take, if any. tempCount counts the segments started for
     * it; after joining it returns to 0, so the next take writes its segments from index 0 again.
     * Callers such as saveBtn, shareBtn and playSentence run this before reading arrRecordUrl or
     * moving to another sentence.
     */
    private void recordRelease() {
        if (tempCount != 0) {
            Mp4Parser();      //时间到了 结束吧
            tempCount = 0;
        }
    }

    /*
    获取临时文件夹
     */
    private String getTempDir() {
        // Per-recording folder under SDSTORAGE/temporary that holds unjoined segments; onDestroy
        // empties and removes it.
        String tempDir = MyConstant.SDSTORAGE + "temporary/" + recordName + "/";
        return tempDir;
    }

    /*
    合成mp4
     */
    private void Mp4Parser() {
        // Joins the tempCount segments of sentence xini into one file in the record folder, and
        // maps xini to that file in arrRecordUrl, which holds one joined take per sentence. With
        // recordName "Fox", xini 3 and tempCount 2, segments 第3句0.mp4 and 第3句1.mp4 in the
        // temporary folder become Foxrecord/Fox3.mp4 under the user's my folder. Segments that do
        // not exist or are empty are skipped.
        try {
            String tempDir = getTempDir();
            if (!new File(tempDir).exists()) {
                new File(tempDir).mkdirs();
            }
            // recordRelease calls this for any non-zero count, so a count driven below zero by
            // failed stops arrives here and is only cleared.
            if (tempCount < 0) {
                tempCount = 0;
            } else {
                String[] videoUris = new String[tempCount];
                for (int i = 0; i < videoUris.length; i++) {
                    String dizhi =
                            new StringBuilder()
                                    .append(tempDir)
                                    .append("第")
                                    .append(xini)
                                    .append("句")
                                    .append(i)
                                    .append(".mp4").toString();

                    if (new File(dizhi).exists()) {
                        LogUtil.e("合成文件存在：" + dizhi);
                        videoUris[i] = dizhi;
                    }else{
                        LogUtil.e("合成文件不存在error：" + dizhi);
                    }


                }
                List<Movie> inMovies = new ArrayList<>();
                for (String videoUri : videoUris) {
                    if (videoUri != null
                            && new File(videoUri).exists()
                            && new File(videoUri).length() != 0) {
                        inMovies.add(MovieCreator.build(videoUri));
                    }
                }
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();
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
                if (audioTracks.isEmpty() == false) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.isEmpty() == false) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }
                Container out = new DefaultMp4Builder().build(result);
                // initRecord checks this same path, so recording this sentence again asks before
                // overwriting it. A later join for the same sentence replaces the map entry.
                String path = MyConstant.SDSTORAGE
                        + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name")
                        + "/my/"
                        + recordName
                        + "record/"
                        + recordName + xini + ".mp4";
                FileChannel fc = new RandomAccessFile(String.format(path), "rw").getChannel();
                LogUtil.e("arrRecordUrl put:" + xini + "," + path);
                arrRecordUrl.put(xini, path);
                out.writeContainer(fc);
                fc.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isInitData = false;

    /*
    播放下一句
     */
    private void nextPlaySentence() {
        // Steps xini forward one sentence and plays it. Sentence k runs from musicPauseDots[k-1]
        // (or 0 for k 0) to musicPauseDots[k]; the sentence after the last break point runs to the
        // end of the track. With dots [3000, 7500, 12000] and a 15000 ms track: xini -1 seeks 0
        // and plays sentence 0 for 3000 ms; xini 1 seeks 7500 and plays sentence 2 for 4500 ms;
        // xini 2 seeks 12000 and plays 3000 ms to the end, leaving xini 3, which playSentence
        // treats as finished.
        LogUtil.e("xini 下一句");
        LogUtil.e("getDuration:" + mMediaPlayer.getDuration());
        int centen = 0;
        mMediaPlayer.setOnSeekCompleteListener(null);
        int lefttime = 0;
        if (xini < 0) {
            mMediaPlayer.seekTo(lefttime);
        } else {
            //获取 该句的 time start
            lefttime = musicPauseDots.get(xini);
            mMediaPlayer.seekTo(lefttime);
            LogUtil.e("xini left:" + lefttime);
        }

        LogUtil.e("多少个点:" + musicPauseDots.size());
        LogUtil.e("xini:" + xini);
        LogUtil.e("xini musicPauseDots size:" + musicPauseDots.size());
        LogUtil.e("xini getDuration:" + mMediaPlayer.getDuration());
        if (xini < musicPauseDots.size() - 1) {
            xini++;
            centen = musicPauseDots.get(xini) - lefttime;
        } else {
            centen = mMediaPlayer.getDuration() - musicPauseDots.get(xini);
            xini++;
        }
        LogUtil.e("xini:" + xini);
        LogUtil.e("xini centen:" + centen);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // With the interval equal to the length, the timer acts as a single delay of centen ms.
        // onFinish pauses the story at the sentence end and posts replaySentence after 1000 ms, so
        // a sentence repeats until the user moves on.
        countDownTimer = new CountDownTimer(centen, centen) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.e("xini onTick");
            }

            @Override
            public void onFinish() {
                LogUtil.e("xini onFinish");
                if (mMediaPlayer != null) {
                    LogUtil.e("xini end time:" + System.currentTimeMillis());
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();

                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                    }
                }
                mMyHandler.postDelayed(replaySentence, 1000);
            }
        };
        // The timer starts just before the player, so the pause falls at the sentence end.
        countDownTimer.start();
        LogUtil.e("xini start time:" + System.currentTimeMillis());
        mMediaPlayer.start();
        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);
        LogUtil.e("xini:" + xini);
        // Each time xini reaches a non-zero multiple of 8, such as 8 or 16, the data is saved on a
        // worker thread without toasts. An index already in aotuSaveArrayList is not saved again.
        new Thread(() -> {
            if (xini != 0 && xini % 8 == 0) {
                //auto save
                boolean aotuSave = true;
                if (aotuSaveArrayList.size() == 0) {
                    aotuSaveArrayList.add(xini);
                } else {
                    for (int i = 0; i < aotuSaveArrayList.size(); i++) {
                        if (xini == aotuSaveArrayList.get(i)) {
                            aotuSave = false;
                        }
                    }
                    if (aotuSave) {
                        aotuSaveArrayList.add(xini);
                    }
                }
                if (aotuSave) {
                    saveData(false, false);
                }

            }
        }).start();

    }

    /*
    保存
     */
    @OnClick(R.id.start_save_iv)
    public void saveBtn() {
        // A running take blocks saving. Otherwise pending segments are joined first, so the latest
        // take is in the file.
        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            LogUtil.e("保存");
            recordRelease();
            saveData(false, true);
        }
    }

    /**
     * Writes the ATA and the row from arrRecordUrl. With no takes it only shows a dialog, and only
     * when toShowToast is set. An existing ATA is deleted and rewritten on the calling thread,
     * with a failure toast when it cannot be deleted. A new ATA is written on a worker thread, so
     * the success toast appears before writing ends, and the finish for isGoback runs from that
     * worker.
     */
    private void saveData(boolean isGoback, boolean toShowToast) {
        if (arrRecordUrl == null || arrRecordUrl.size() == 0) {
            if (toShowToast) {
                new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information))
                        .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        } else {
            final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            if (file.exists()) {
                LogUtil.e("存在");
                if (file.delete()) {
                    LogUtil.e("--------------删除成功");
                    saveCreateFile(file);
                    createUserOwnStory();
                    isSave = true;
                    if (toShowToast) {
                        CustomToast.showToast(this, R.string.baby_information_acitivity_save);
                    }
                    if (isGoback) {
                        finish();
                    }
                } else {
                    if (toShowToast) {
                        CustomToast.showToast(this, R.string.repeat_record_avtivity_save_failure);
                    }
                }
            } else {
                LogUtil.e("不存在");
                // isSave is set before the worker writes, so a later exit treats the recording as
                // saved even while the write is still running.
                isSave = true;
                if (toShowToast) {
                    CustomToast.showToast(this, R.string.baby_information_acitivity_save);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("写入文件地址:" + file.getPath());
                        saveCreateFile(file);
                        createUserOwnStory();
                        LogUtil.e("" + isGoback);
                        if (isGoback) {
                            finish();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Upserts the row keyed by recordName. An existing row gets a new create time and the ATA path
     * as its recording. Otherwise a new row is filled from storyInformation and the user name and
     * then inserted. This method opens its own DBManager rather than using the field.
     */
    private void createUserOwnStory() {
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
        ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                "my_story_file_name = ?",
                new String[]{recordName},
                null,
                null,
                null);
        if ((arrayList != null) && (arrayList.size() != 0)) {
            LogUtil.e("-----------修改数据库");
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_story_create_time", System.currentTimeMillis());
            contentValues.put("my_story_recording", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE, contentValues,
                    "my_story_file_name = ?",
                    new String[]{recordName});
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
            /*新增类型 标签 简介*/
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

    /**
     * Builds the ATA with one entry per take in arrRecordUrl. Each entry gets time point and
     * length 0, fixed language and text strings, and, as audio, the same one-byte file in
     * SDSTORAGE, created the first time it is needed. The takes themselves are handed over as the
     * map, so the entry count equals arrRecordUrl.size() whichever sentences were recorded.
     */
    private void saveCreateFile(File file) {
        /*保存数据*/
        ATAFileCreate ataFileCreate = new ATAFileCreate(arrRecordUrl.size());
        LogUtil.e("arrRecordUrl size:" + arrRecordUrl.size());
        int[] timePoint = new int[arrRecordUrl.size()];
        int[] timeLength = new int[arrRecordUrl.size()];
        String[] language = new String[arrRecordUrl.size()];
        String[] txt = new String[arrRecordUrl.size()];
        ArrayList<String> audio = new ArrayList<>();

        File fileTest = new File(MyConstant.SDSTORAGE + "z1.txt");
        if (!fileTest.exists()) {
            try {
                fileTest.createNewFile();
                FileOutputStream fileOnputStream = new FileOutputStream(fileTest);
                fileOnputStream.write(new byte[]{0x01});
                fileOnputStream.flush();
                fileOnputStream.close();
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

    /**
     * Decides what a play tap does, based on xini. Without break points it asks the user to start.
     * When xini equals the number of break points, every sentence has played. During an audition
     * it asks the user to wait. A playing story is paused, and with advance set, nextPlaySentence
     * starts the sentence after xini. A stopped story is prepared on first use; otherwise the
     * current take is joined first. Either way the sentence after xini plays. While a take records
     * and the story is stopped, nothing happens.
     */
    private void playSentence(boolean advance) {

        if (musicPauseDots == null) {
            CustomToast.showToast(this, R.string.repeat_record_activity_please_start);
        } else {

            if (xini == musicPauseDots.size()) {
                CustomToast.showToast(this, getString(R.string.repeat_record_activity_all_record_is_finish));
            } else {

                //如果正在试听不可点击
                if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                    CustomToast.showToast(this, R.string.repeat_record_activity_is_listen_please_wait);
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                        mMediaPlayer.pause();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        if (advance) {
                            nextPlaySentence();
                        }
                    } else {

                        // MyHandler normally sets isStartPlay already, and its playPauseMp3
                        // prepares the player, so this branch only prepares the file when no
                        // break-point message has been handled yet.
                        if (!isStartPlay) {
                            isStartPlay = true;
                            try {
                                File file = new File(storyInformation.getStoryLocalRecording());

                                mMediaPlayer.setDataSource(file.getPath());
                                mMediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            nextPlaySentence();    //模拟向下滑动
                        } else if (!isRecoding) {
                            // Joining here closes the previous sentence's take before xini moves
                            // on.
                            recordRelease();       //保存
                            nextPlaySentence();    //模拟向下滑动
                        }
                    }
                }

            }
        }


    }

    /**
     * Prepares a take for sentence xini. The recorder is built and configured on first use, and
     * the per-sentence folder is created. If the joined file for this sentence already exists, the
     * user must confirm; confirming deletes the file and its map entry before recording, and
     * cancelling leaves everything as it was.
     */
    private void initRecord() {
        if (recorder == null) {
            recorder = new MyMediaRecorder();
            LogUtil.e("创建录音对象  initRecord");
            LogUtil.e("录音record地址:" + recorder.toString());
            // 设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025
            recorder.setAudioSamplingRate(MyConstant.AudioSamplingRat);
            // //录音的源为麦克风
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            LogUtil.e("录音setAudioSource");
            // 设置录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4----
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            LogUtil.e("录音setOutputFormat");
            // 设置录制的音频编码为aac.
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
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what != 895) {
                        LogUtil.e("录音 onInfo what：" + what);
                        LogUtil.e("录音 onInfo extra：" + extra);
                    }

                }
            });

            LogUtil.e("录音setOnInfoListener");
        }
        String path = MyConstant.SDSTORAGE
                + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name")
                + "/my/"
                + recordName
                + "record/"
                + recordName + xini + ".mp4";

        // Mp4Parser writes into this folder later, so it is created before any take starts.
        createDir(MyConstant.SDSTORAGE
                + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name")
                + "/my/"
                + recordName
                + "record/");
        LogUtil.e(path);
        final File sentenceFile = new File(path);
        if (sentenceFile.exists()) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(SimpleRepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_reocrd_this_sentence_is_recored));
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The map entry is removed only when the file was deleted, which keeps
                    // arrRecordUrl in step with the files on disk.
                    boolean deleted = sentenceFile.delete();
                    if (deleted) {
                        arrRecordUrl.remove(xini);
                        startRecord();
                    } else {
                        CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_activity_delete_error));
                    }
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            startRecord();
        }


    }

    private void createDir(String recordUri) {

        File recordDir = new File(recordUri);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
    }


    /**
     * Records one segment of the take for sentence xini into the temporary folder, numbered by
     * tempCount, and starts a timer as long as the sentence. With dots [3000, 7500], xini 1 gives
     * a 4500 ms timer and xini 0 gives 3000 ms. When the timer fires, pauseRecord ends the take
     * and recordRelease joins its segments.
     */
    private void startRecord() {
        String tempDir = getTempDir();
        createDir(tempDir);
        if (recorder == null) {
            LogUtil.e("record地址:" + recorder.toString());
            recorder = new MyMediaRecorder();
        }
        File file = new File(tempDir + tempCount + ".mp4");
        if (file.exists()) {
            LogUtil.e("临时文件存在");
        } else {
            LogUtil.e("临时文件不存在");
        }
        LogUtil.e(tempDir + "第" + xini + "句" + tempCount + ".mp4");

        try {
            // The IllegalStateException catch lets the take go on when these setters are called in
            // a state that rejects them.
            try {
                LogUtil.e("创建录音对象  startRecord");
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                LogUtil.e("录音setAudioSource");
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                LogUtil.e("录音setOutputFormat");
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                LogUtil.e("录音setAudioEncoder");

            } catch (IllegalStateException ex) {
                LogUtil.e("-----------------录音初始化异常");
            }
            recorder.setOutputFile(tempDir + "第" + xini + "句" + tempCount + ".mp4");
            // Counting the segment before prepare lets the IOException branch undo it with a
            // single decrement.
            tempCount++;
            LogUtil.e("recorder:prepare");
            recorder.prepare();
            LogUtil.e("recorder:prepared");
            state = 2;
            int time;      //给出总时间
            if (xini == 0) {
                time = musicPauseDots.get(xini);
            } else {
                time = musicPauseDots.get(xini) - musicPauseDots.get(xini - 1);
            }
            LogUtil.e("time:" + time);
            /*标记该句正在录音*/
            mSimpleRepeatRecordAdapter.setIsRecord(xini, 1);
            countDownTimer2 = new CountDownTimer(time, time) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    LogUtil.e("onFinish");
                    pauseRecord();
                    recordRelease();
                }
            };
            // The recorder starts before the timer. RECORD_START and isRecoding follow only when
            // no IOException was raised.
            recorder.start();
            countDownTimer2.start();
            LogUtil.e("录音开始");
        } catch (IOException e) {
            e.printStackTrace();
            tempCount--;
            recorder.reset();
            return;
        }
        //正在录音
        mMyHandler.sendEmptyMessage(ImRecordStateMode.RECORD_START);
        isRecoding = true;
    }

    /**
     * Resolves the PAU path and recordName, creates or reloads the row, builds the handler, and
     * starts the parsing that fills the screen. An existing ATA is parsed into arrRecordUrl on one
     * worker. The PAU file is parsed on another worker, which posts message 10066. Without a PAU
     * file, MP3ToPCMUtil is started with the story and the handler.
     */
    private void initData(Intent intent) {

        if (!TextUtils.isEmpty(storyInformation.getSentenceFile())) {
            String sentenceFilePath = storyInformation.getSentenceFile();
            if (new File(sentenceFilePath).exists()) {
                pauPath = sentenceFilePath;
                LogUtil.e("用网络的path：" + pauPath);
            }
        }
        recordName = storyInformation.getStoryName();
        if (pauPath == null || pauPath.equals("")) {
            pauPath = MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/story/" + recordName + ".pau";
        }
        if (isCreate) {
            mUserOwnStory = new UserOwnStory();         //提前存好userOwnStory
            ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    "my_story_file_name = ?",
                    new String[]{recordName},
                    null,
                    null,
                    null);
            viewName = recordName;
            mUserOwnStory.setStoryName(viewName);
            if ((arrayList != null) && (arrayList.size() != 0)) {
                // The current millisecond count is appended to recordName, so the files and row of
                // an earlier recording are not reused.
                recordName = recordName + System.currentTimeMillis();
            }
            mUserOwnStory.setFileName(recordName);
            mUserOwnStory.setCreateTime(System.currentTimeMillis());
            mUserOwnStory.setChangeTime(System.currentTimeMillis());
            mUserOwnStory.setAuthor(MyConstant.getUserName(this));
            mUserOwnStory.setServerType("MYFR");
            mUserOwnStory.setIntro(storyInformation.getStoryIntrodution());
            mUserOwnStory.setStorySourceID(storyInformation.getStoryNid());
            // The story type is kept as "|name:code|" pairs for the app's type items. Pieces are
            // cut at spaces from the end, and the pairs follow the order of the items. Type "A B"
            // with items [A, B, C] and codes [1, 2, 3] gives pieces [B, A] and the string
            // "|A:1|B:2|". Pieces that match no item are dropped.
            if (storyInformation.getStoryType() != null && !storyInformation.getStoryType().equals("")) {
                MyApplication mMyApplication = MyApplication.getInstance();
                String[] items = mMyApplication.getTypeItems();
                int[] tagCodes = mMyApplication.getTypeCodes();
                if (items != null && tagCodes != null) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("|");

                    ArrayList<String> arrayList1 = new ArrayList<>();
                    String typeString = storyInformation.getStoryType();
                    while (typeString.lastIndexOf(" ") != -1) {
                        String piece = typeString.substring(typeString.lastIndexOf(" ") + 1, typeString.length());
                        LogUtil.e(piece);
                        typeString = typeString.substring(0, typeString.lastIndexOf(" "));
                        LogUtil.e("tmp:" + typeString);
                        arrayList1.add(piece);
                    }
                    arrayList1.add(typeString);
                    for (int i = 0; i < items.length; i++) {

                        for (String piece : arrayList1) {
                            if (piece.equals(items[i])) {
                                stringBuffer.append(items[i]).append(":").append(tagCodes[i]).append("|");
                            }
                        }
                    }
                    LogUtil.e("stringBuffer：" + stringBuffer.toString());
                    mUserOwnStory.setType(stringBuffer.toString());
                }
            }
            /*修改图片*/
            if (storyInformation.getStoryLocalPicture() != null) {
                mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());
            }
            mUserOwnStory.setStorySourceRandomID(storyInformation.getSourceStoryRandomId());
            LogUtil.e("tag----------" + storyInformation.getStoryTage());
            LogUtil.e("tag----------" + storyInformation.getStoryType());
            mUserOwnStory.setPicture(storyInformation.getStoryLocalPicture());
            dbManager.insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, mUserOwnStory);
            // Read back after the insert so mUserOwnStory carries the database id used by the tag
            // update and by shareBtn.
            mUserOwnStory = (UserOwnStory) ((ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    "my_story_file_name = ?",
                    new String[]{mUserOwnStory.getFileName()},
                    null,
                    null,
                    null)).get(0);

            String deletePath = MyConstant.SDSTORAGE
                    + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name")
                    + "/my/"
                    + recordName
                    + "record/";
            // The record folder for this name is emptied, so a new recording does not start with
            // old takes in it.
            FileUtil.deleteAllFile(deletePath);
            // Tag names are split at spaces the same way and sent as name_0, name_1 and so on. The
            // reply's storytype nodes map each name to its tid, which is written as "|name:tid|"
            // pairs into my_story_tag of the row, matched by id. A single tag "cat" answered with
            // tid 5 gives "|cat:5|". A failed request or bad JSON leaves the tag unset.
            if (storyInformation.getStoryTage() != null) {
                String tmpType = storyInformation.getStoryTage();
                ArrayList<String> typeArr = new ArrayList<>();
                if (tmpType.indexOf(" ") != -1) {


                    while (tmpType.indexOf(" ") != -1) {
                        String item = tmpType.substring(tmpType.lastIndexOf(" ") + 1, tmpType.length());
                        LogUtil.e(item);
                        typeArr.add(item);
                        tmpType = tmpType.substring(0, tmpType.lastIndexOf(" "));
                    }
                    typeArr.add(tmpType);
                } else {
                    typeArr.add(storyInformation.getStoryTage());
                }
                RequestManager requestManager = RequestManager.getInstance(this);
                HashMap<String, String> hashMap = new HashMap<>();
                for (int i = 0; i < typeArr.size(); i++) {
                    hashMap.put("name_" + i, typeArr.get(i));
                }
                final HashMap<String, String> hashMap1 = new HashMap<>();
                requestManager.requestAsyn("storytag-list-json-check", 5, hashMap, new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject tagObject = jsonArray.getJSONObject(i).getJSONObject("node");
                                hashMap1.put(tagObject.getString("name"), tagObject.getString("tid"));
                            }
                            StringBuffer stringBuffer = new StringBuffer();

                            LogUtil.e("hashMap.size()" + hashMap.size());
                            if (hashMap.size() == 1) {
                                Iterator iterator = hashMap1.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String key = iterator.next().toString();
                                    stringBuffer.append("|").append(key).append(":").append(hashMap1.get(key)).append("|");
                                }
                            } else if (hashMap.size() > 1) {
                                Iterator iterator = hashMap1.keySet().iterator();
                                stringBuffer.append("|");
                                while (iterator.hasNext()) {
                                    String key = iterator.next().toString();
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

                    @Override
                    public void onReqFailed(String errorMsg) {

                    }
                });
            }

        } else {
            // The row passed in the intent is reloaded by file name so its stored values are
            // current. isSave and hadRecord start true, so leaving asks to save and "finish
            // without saving" keeps the row.
            mUserOwnStory = (UserOwnStory) intent.getSerializableExtra("userOwnStory");
            isSave = true;
            hadRecord = true;
            mUserOwnStory = (UserOwnStory) ((ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                    "my_story_file_name = ?",
                    new String[]{mUserOwnStory.getFileName()},
                    null,
                    null,
                    null)).get(0);
            recordName = mUserOwnStory.getFileName();
        }

        mMyHandler = new MyHandler();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                LogUtil.e("-------播放完成");
            }
        });

        tvStoryName.setText(storyInformation.getStoryName());

        // parserAtaIsOk stays 1 while the ATA worker runs, which blocks the listen actions until
        // the callback sets it to 2.
        final File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
        if (file.exists()) {        //如果存在，开始解析
            parserAtaIsOk = 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initParser(file);
                }
            }).start();
        }

        final File file2 = new File(pauPath);
        if (file2.exists()) {
            LogUtil.e("PAU文件存在:" + pauPath);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("发现有文件，可以解析 " + pauPath);
                    // The worker assigns musicPauseDots before it sends the message, so MyHandler
                    // usually finds the list filled.
                    musicPauseDots = getArrayFromFile(file2);
                    Message message = new Message();
                    message.what = 10066;                   //PAU解析完成
                    mMyHandler.sendMessage(message);
                }
            }).start();
        } else {
            LogUtil.e("PAU文件不存在");
            new MP3ToPCMUtil(this, storyInformation, mMyHandler).startDecode();
        }

    }

    /**
     * Reads the ATA header and data. The callback lists the recorded sentence indices, and each is
     * mapped to its joined file in the record folder, named the same way Mp4Parser names it. xini
     * ends at the position of the last entry, not at its value: order [0, 2, 5] maps sentences 0,
     * 2 and 5 and leaves xini at 2.
     */
    private void initParser(File file) {

        ParserATASetFile parseTTASetFile = new ParserATASetFile();
        try {

            parseTTASetFile.startParserHead(file);
            parseTTASetFile.startParserData(new ParserATASetFile.CallBack() {
                @Override
                public void callBack(int[] order, File[] files) {
                    int last = 0;
                    for (int i = 0; i < order.length; i++) {
                        String path = MyConstant.SDSTORAGE
                                + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name")
                                + "/my/"
                                + recordName
                                + "record/"
                                + recordName + order[i] + ".mp4";
                        LogUtil.e("order:" + order[i]);
                        LogUtil.e("order path:" + path);

                        arrRecordUrl.put(order[i], path);
                        last = i;
                    }
                    xini = last;
                    LogUtil.e("xini:" + xini);
                    parserAtaIsOk = 2;
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dialogShow() {

        mProgressDialog = new MyProgressDialog.Builder(this).setContent("请等待").show();
    }

    private void dialogDismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the recommended break points and converts each from hundredths of a second to
     * milliseconds, so 350 becomes 3500. The list holds what the callback added before startParse
     * returned; after an IOException it holds whatever was added before the failure. It also
     * closes the progress dialog.
     */
    private ArrayList<Integer> getArrayFromFile(File file) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        ParsePAUFile parsePAUFile = new ParsePAUFile(file);
        try {
            parsePAUFile.startParse(new ParsePAUFile.BreakPointCallback() {
                @Override
                public void callBack(BreakPoint[] recomBreakPoints, BreakPoint[] totlePoints) {
                    LogUtil.e("recomBreakPoints length:" + recomBreakPoints.length);
                    for (int i = 0; i < recomBreakPoints.length; i++) {
                        //存放值，现在为0.01秒 转为 毫秒 10
                        arrayList.add(recomBreakPoints[i].getTime() * 10);
                        LogUtil.e("time:" + recomBreakPoints[i].getTime());
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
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

    /*try to play from mp3*/
    private void playPauseMp3(ArrayList<Integer> musicPauseDots, int go) {

        // Loads the story audio and plays one sentence with a stop timer. go -1 or 0 plays from
        // the start for musicPauseDots[0] ms. Otherwise it seeks to musicPauseDots[go-1] and plays
        // up to musicPauseDots[go]: dots [3000, 7500] with go 1 play 4500 ms from 3000. go equal
        // to the number of dots plays the last sentence, up to the end of the track. The player
        // is prepared even when there are no points, so the end time still shows the duration.
        LogUtil.e("xini" + xini);


        try {
            // On a player that already has a source, setDataSource throws IllegalStateException
            // and the catch skips the rest of this block.
            mMediaPlayer.setDataSource(storyInformation.getStoryLocalRecording());
            mMediaPlayer.prepare();
            endTime.setText(Common.formatSecondTime(mMediaPlayer.getDuration()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (musicPauseDots == null) {
            return;
        }
        if (musicPauseDots.size() == 0) {
            return;
        }
        if (musicPauseDots.get(0) == null) {
            return;
        }

        int time;
        if (go == -1 || go == 0) {
            go = 0;
            time = musicPauseDots.get(go);
        } else {
            time = (go < musicPauseDots.size() ? musicPauseDots.get(go) : mMediaPlayer.getDuration()) - musicPauseDots.get(go - 1);
            mMediaPlayer.seekTo(musicPauseDots.get(go - 1));
        }
        LogUtil.e("go:" + go);
        LogUtil.e("time:" + time);
        countDownTimer = new CountDownTimer(time, time) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_PAUSE);
                mMediaPlayer.pause();
                LogUtil.e("xini 播放MP3");
                LogUtil.e("test---position--stop:" + mMediaPlayer.getCurrentPosition());
                // playPauseMp3 does not move xini, and replaySentence steps it back before
                // nextPlaySentence steps it forward, so the replay matches. go 2 plays
                // musicPauseDots[1] to [2]; xini 2 becomes 1, and nextPlaySentence seeks to
                // musicPauseDots[1] and plays sentence 2 again.
                mMyHandler.postDelayed(replaySentence, 1000);
            }
        };
        countDownTimer.start();
        mMediaPlayer.start();
        mMyHandler.sendEmptyMessage(ImRecordStateMode.PLAY_START);

    }

    /**
     * Marks the app as on this screen with value 2, which onDestroy resets to 0. On API 19 and
     * later it colours and shows the toolbar and immersive bar, and below that it hides both. It
     * pauses background music by broadcast when the shared player is playing, and locks the seek
     * bar. When the guestIsLogin is_set_pass value is "0" and the logged-in name equals the guest
     * name, registration opens and this screen finishes.
     */
    private void init() {
        MyApplication.getInstance().setActivityWhere(2);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        int commandColor = ContextCompat.getColor(SimpleRepeatRecordActivity.this, R.color.commandColorActvity);
        if (Build.VERSION.SDK_INT >= 19) {
            mToolbar.setBackgroundColor(commandColor);
            setImmersiveStatusBar(true, commandColor);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        //当进入这个Activity时 暂停播放音乐 如果在播放的话
        if (MyApplication.getInstance().getMediaPlayerManager() != null) {
            LogUtil.e("不为空");
            if (MediaPlayerManager.STATE_PLAYER == MyApplication.getInstance().getMediaPlayerManager().getPlayerState()) {

                LogUtil.e("准备暂停");
                Intent intent = new Intent("com.fenromex.story.mobile.music.brocast");
                intent.putExtra("flag", MediaPlayerManager.FLAG_PAUSE);
                sendBroadcast(intent);
            }
        }

        mSeekBar.setClickable(false);
        // The touch listener consumes every touch, so the bar only moves when MyHandler sets its
        // progress.
        mSeekBar.setOnTouchListener((v, event) -> true);

        String isLoign = SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "is_set_pass");
        LogUtil.e("UserFrament" + isLoign);
        if ("0".equals(isLoign)) {
            if (SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name").equals(
                    SharedPreferenceUtils.getSPInformation(this, "guestIsLogin", "name")
            )) {
                Intent intent = new Intent(this, RegisterAcitivity.class);
                intent.putExtra("UserFragment", "UserFragment");
                startActivityForResult(intent, 0x01);
                finish();
            }
        }

    }

    /*接口界面跳转*/
    public void getIntentData(Intent intent) {

        // Resolves storyInformation. In edit mode it comes from the story table by the "nid"
        // extra. In create mode it comes from the serialized "myStory" extra, or by "nid" when
        // that is absent. When no story is found, this shows a toast and finishes, leaving
        // storyInformation null for onCreate to check. dbManager is created here, before initData
        // uses it.
        isCreate = intent.getBooleanExtra("iscreate", true);
        dbManager = new DBManager(this, DBHelper.getDBName(this));

        pauPath = intent.getStringExtra("path");
        if (!isCreate) {
            String nid = intent.getStringExtra("nid");
            ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null,
                    "story_nid = ?",
                    new String[]{nid},
                    null,
                    null,
                    null);
            if (arrayList != null && arrayList.size() != 0) {
                storyInformation = (StoryInformation) arrayList.get(0);

            } else {
                CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                finish();
            }
        } else {
            storyInformation = (StoryInformation) intent.getSerializableExtra("myStory");
            if (storyInformation == null) {
                String nid = intent.getStringExtra("nid");
                if (nid == null || nid.equals("")) {
                    CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                    finish();
                } else {
                    ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null,
                            "story_nid = ?",
                            new String[]{nid},
                            null,
                            null,
                            null);

                    if (arrayList != null && arrayList.size() != 0) {
                        storyInformation = (StoryInformation) arrayList.get(0);
                    } else {
                        CustomToast.showToast(this, R.string.story_resource_damage_please_download);
                        finish();
                    }
                }


            }
        }

    }


    /**
     * Cancels both timers and stops and releases the story player, the recorder and the audition
     * player. A worker then empties the record folder and the temporary folder and removes the
     * temporary folder. Joined takes not yet written into the ATA are lost here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().setActivityWhere(0);
        activityIsAlive = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (countDownTimer2 != null) {
            countDownTimer2.cancel();
        }
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player was never prepared or started;
                // the catch lets release still run.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
        }

        if (recorder != null) {
            recorder.reset();
            recorder.release();
        }
        if (auditionMediaPlayer != null) {
            try {
                auditionMediaPlayer.pause();
                auditionMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            auditionMediaPlayer.reset();
            auditionMediaPlayer.release();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(getApplicationContext(), "uesrIsLogin", "name") + "/my/" + recordName + "record/");
                if (file.isDirectory() && file.exists()) {
                    File[] children = file.listFiles();
                    if (children == null) {
                        return;
                    }
                    for (File f : children) {
                        f.delete();
                    }
                }
                file = new File(getTempDir());
                if (file.isDirectory() && file.exists()) {
                    File[] children = file.listFiles();
                    if (children == null) {
                        return;
                    }
                    for (File f : children) {
                        f.delete();
                    }
                }
                // The temporary folder itself is removed once its files are gone.
                file.delete();
            }
        }).start();
    }


    /**
     * Handles only the first event of a back press. With neither break points nor takes, the row
     * is deleted and the screen closes. Otherwise a running take is ended and joined, whereas the
     * back button refuses while recording, and goBackActivity decides about saving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            if (musicPauseDots == null || musicPauseDots.size() == 0) {
                if (arrRecordUrl == null || arrRecordUrl.size() == 0) {

                    dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                    finish();
                    return true;
                }
            }
            if (isRecoding) {
                pauseRecord();
            }
            recordRelease();
            goBackActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With takes, it offers three choices: cancel; save and finish, which is refused while
     * recording and otherwise saves with toasts and then finishes; and finish without saving,
     * which deletes the row only if nothing was saved. Without takes, the row is deleted at once.
     */
    private void goBackActivity() {

        if (hadRecord) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(SimpleRepeatRecordActivity.this,
                    getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_go_back_text);
            myAlertDialog.set3btnAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, getString(R.string.save_and_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isRecoding) {
                        //提示录音中不能返回
                        CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_is_recording));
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
                        /*删除数据库记录*/
                        dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE,
                                "my_story_file_name = ?",
                                new String[]{recordName});

                    }
                    finish();
                }
            }).show();
        } else {
            /*删除数据库记录*/
            if (dbManager != null) {
                dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE,
                        "my_story_file_name = ?",
                        new String[]{recordName});
            }
            finish();
        }
    }

    /**
     * Deletes the story-table row whose story_url is "local:" plus this row's id, broadcasts a
     * list update, then deletes the own-story row. The ATA file stays on disk.
     */
    private void deleteStory() {

        if (dbManager != null) {
            dbManager.deleteData(DBHelper.DB_STORY_TABLE,
                    "story_url = ?",
                    new String[]{"local:" + mUserOwnStory.getId()});

            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
            dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE,
                    "my_story_file_name = ?",
                    new String[]{recordName});
        }

    }


    /**
     * After confirmation, both rows are deleted, hadRecord is cleared and the screen closes. While
     * recording, only a toast is shown.
     */
    @OnClick(R.id.delete_btn)
    public void deleteBtn() {
        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            MyAlertDialog myAlertDialog = new MyAlertDialog(SimpleRepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_delete_text);
            myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteStory();
                    hadRecord = false;
                    finish();
                }
            }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Requires network, parsed break points, at least one take, a stopped story and no running
     * take; a playing audition is paused. After confirmation, saveDataAndPublish writes the ATA
     * and row and starts the upload. The first dialog button is cancel.
     */
    @OnClick(R.id.publish_btn)
    public void publishBtn() {

        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else {
            if (musicPauseDots == null) {
                CustomToast.showToast(this, R.string.repeat_record_activity_please_start);
            } else {
                if (arrRecordUrl == null || arrRecordUrl.size() == 0) {
                    new MyAlertDialog(SimpleRepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information))
                            .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        CustomToast.showToast(this, R.string.is_playing);
                    } else if (isRecoding) {
                        CustomToast.showToast(this, R.string.recording);
                    } else {
                        if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                            auditionMediaPlayer.pause();
                        }
                        LogUtil.e("musicPauseDots:" + musicPauseDots.size());
                        LogUtil.e("arrRecordUrl:" + arrRecordUrl.size());
                        MyAlertDialog myAlertDialog = new MyAlertDialog(SimpleRepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_publish_text);
                        myAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDataAndPublish(false);
                            }
                        }).create().show();
                    }

                }
            }
        }

    }

    /**
     * Refuses while recording. With neither break points nor takes, the row is deleted directly;
     * otherwise goBackActivity asks the user.
     */
    @OnClick(R.id.back_btn)
    public void gobackBtn() {

        if (isRecoding) {
            CustomToast.showToast(this, R.string.recording);
        } else {
            if (musicPauseDots == null || musicPauseDots.size() == 0) {
                if (arrRecordUrl == null || arrRecordUrl.size() == 0) {
                    dbManager.deleteData(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_story_file_name = ?", new String[]{recordName});
                    finish();
                    return;
                }
            }
            goBackActivity();
        }

    }

    /**
     * After the checks and confirmation, pending segments are joined and the ATA is written,
     * through saveData when an ATA exists (delete and rewrite) or directly otherwise. publish then
     * uploads with a callback. okBack reloads the row by id, rebuilds a StoryInformation from it
     * and opens ShareActivity.
     */
    @OnClick(R.id.share_btn)
    public void shareBtn() {
        if (arrRecordUrl == null || arrRecordUrl.size() == 0) {
            new MyAlertDialog(SimpleRepeatRecordActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.repeat_record_cannot_find_save_information))
                    .setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else {
            if (isRecoding) {
                CustomToast.showToast(this, R.string.recording);
            } else if (musicPauseDots == null) {
                CustomToast.showToast(this, R.string.repeat_record_activity_please_start);
            } else if (mMediaPlayer.isPlaying()) {
                CustomToast.showToast(this, R.string.is_playing);
            } else {
                if (auditionMediaPlayer != null && auditionMediaPlayer.isPlaying()) {
                    auditionMediaPlayer.pause();
                }
                if (!NetRequestTool.isNetworkAvailable(this)) {
                    CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
                } else {
                    new MyAlertDialog(this, getString(R.string.my_alert_dialog_prompt), R.string.write_story_activity_share_text)
                            .setAlertDialog(getString(R.string.btn_cancel), (dialogInterface, i) -> {

                            }, getString(R.string.my_alert_dialog_sure), (dialogInterface, i) -> {
                                LogUtil.e("保存");
                                recordRelease();
                                File ataFile = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
                                if (ataFile.exists()) {
                                    saveData(false, false);
                                } else {
                                    saveCreateFile(ataFile);
                                    createUserOwnStory();
                                    isSave = true;
                                }
                                // The ATA is written on this thread before publishing. publish
                                // reads the row by recordName, which initData has already
                                // inserted.
                                publish(new PublishMyOwnStory.PublishBack() {
                                    @Override
                                    public void okBack(int status) {
                                        ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                                                DBHelper.ID + " = ?",
                                                new String[]{mUserOwnStory.getId() + ""},
                                                null,
                                                null,
                                                null);
                                        LogUtil.e("mUserOwnStory.getId() :" + mUserOwnStory.getId());
                                        if (arrayList == null || arrayList.size() == 0) {
                                            CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.please_try_again));
                                        } else {
                                            mUserOwnStory = (UserOwnStory) arrayList.get(0);
                                            StoryInformation storyInformation = new StoryInformation();
                                            storyInformation.setStoryName(mUserOwnStory.getStoryName());
                                            storyInformation.setStoryNid(mUserOwnStory.getNid());
                                            storyInformation.setStoryRandomID(mUserOwnStory.getRandomID());
                                            String tag = mUserOwnStory.getTag();
                                            if (!(tag == null || tag.equals(""))) {
                                                StringBuffer stringBuffer = new StringBuffer();
                                                // Turns the "|name:code|" pairs into a
                                                // space-separated list of names. "|cat:5|dog:9|"
                                                // first gives "cat"; the rest, "5|dog:9|", gives
                                                // "dog"; the result is "cat dog ". Each name is the
                                                // text between the first '|' before a ':' and that
                                                // ':'.
                                                while (tag.indexOf(":") != -1) {
                                                    LogUtil.e(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                                    stringBuffer.append(tag.substring(tag.substring(0, tag.indexOf(":")).indexOf("|") + 1, tag.indexOf(":")));
                                                    stringBuffer.append(" ");
                                                    tag = tag.substring(tag.indexOf(":") + 1, tag.length());
                                                }
                                                LogUtil.e(stringBuffer.toString());
                                                storyInformation.setStoryTage(stringBuffer.toString());

                                            }
                                            String type = mUserOwnStory.getType();
                                            if (!(type == null || type.equals(""))) {
                                                StringBuffer stringBuffer = new StringBuffer();
                                                // Same parsing for the type string: "|A:1|B:2|"
                                                // becomes "A B ".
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
                                            Intent intent = new Intent(SimpleRepeatRecordActivity.this, ShareActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("myStory", storyInformation);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void error(int errorCode) {
                                        CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.please_try_again));
                                    }
                                });

                            }).create().show();
                }
            }

        }
    }


    /**
     * Works like saveData but always on the calling thread: the ATA is rewritten, the row is
     * upserted, and publish starts the upload without a callback. isSave is set before the delete,
     * so it stays true when the old ATA cannot be removed. Without takes, nothing happens.
     */
    private void saveDataAndPublish(boolean isGoback) {

        if (arrRecordUrl != null && arrRecordUrl.size() != 0) {
            final File file = new File(MyConstant.SDSTORAGE
                    + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "name") + "/my/" + recordName + ".ata");
            isSave = true;
            if (file.exists()) {
                if (file.delete()) {
                    LogUtil.e("--------------删除成功");
                    saveCreateFile(file);
                    createUserOwnStory();     //存入数据库
                    publish();
                    if (isGoback) {
                        finish();
                    }
                } else {
                    CustomToast.showToast(this, getString(R.string.repeat_record_avtivity_save_failure));
                }
            } else {
                LogUtil.e("写入文件地址:" + file.getPath());
                saveCreateFile(file);
                createUserOwnStory();
                publish();

                if (isGoback) {
                    finish();
                }
            }
        }

    }


    /**
     * Finds the row by recordName and hands it to PublishMyOwnStory; with no row, nothing is
     * uploaded.
     */
    private void publish() {
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
        ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                "my_story_file_name = ?",
                new String[]{recordName},
                null,
                null,
                null);
        if ((arrayList != null) && (arrayList.size() != 0)) {
            LogUtil.e("跟读走发布了------");
            UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(0);
            LogUtil.e("-------------------发布故事id为：" + userOwnStory.getId());
            PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(this);
            publishMyOwnStory.publishSelectHasPrice(userOwnStory, null);   //开始上传文件
        }
    }

    /**
     * Same lookup, with a callback. When no row is found, only a log line is written and the
     * callback is not called.
     */
    private void publish(PublishMyOwnStory.PublishBack publishBack) {
        DBManager dbManager = new DBManager(this, DBHelper.getDBName(this));
        ArrayList<Object> arrayList = (ArrayList) dbManager.query(DBHelper.DB_USE_WRITE_STORY_TABLE, null,
                "my_story_file_name = ?",
                new String[]{recordName},
                null,
                null,
                null);
        if ((arrayList != null) && (arrayList.size() != 0)) {
            LogUtil.e("跟读走发布了------");
            UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(0);
            LogUtil.e("-------------------发布故事id为：" + userOwnStory.getId());
            PublishMyOwnStory publishMyOwnStory = new PublishMyOwnStory(this);
            publishMyOwnStory.publishSelectHasPrice(userOwnStory, publishBack);   //开始上传文件
        } else {
            LogUtil.e("发布查询到为空");
        }
    }


    /**
     * Pauses the story and ends a running take without joining it. Its segments stay counted in
     * tempCount and are joined by the next recordRelease.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.e("onStop");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (recorder != null) {
            if (isRecoding) {
                pauseRecord();
            }
        }
    }

    /**
     * Runs on the main thread and routes by message code. 66899, sent by the player's pause,
     * clears the adapter's play progress. 98878, sent every 300 ms while recording, updates the
     * record progress of row xini. 995536, sent every 400 ms while playing, moves the seek bar,
     * the start time and the row progress. 1 and 10066 deliver break points. 323 reports a parse
     * failure, and 212 marks the PAU as parsed.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.e("MyHandler  " + msg.what);
            if (msg.what == 66899) {
                mSimpleRepeatRecordAdapter.setPlayProgress(-1, -1);
            }

            if (msg.what == 98878) {
                mSimpleRepeatRecordAdapter.setViewProgress(xini, (int) (System.currentTimeMillis() - startRecordTime));
            }
            if (msg.what == 995536) {
                if (mMediaPlayer != null) {
                    try {
                        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());

                        startTime.setText(Common.formatSecondTime(mMediaPlayer.getCurrentPosition()));

                        // getCurrentPosition can throw once the player is released, and the
                        // adapter is null until break points arrive; the catch keeps a late or
                        // early tick from crashing.
                        mSimpleRepeatRecordAdapter.setPlayProgress(xini, System.currentTimeMillis() - startPlayTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The PAU file is parsed here on the main thread. Sentence 0 then plays through
            // playPauseMp3 with go -1, and the list adapter is built only when break points were
            // found.
            if (msg.what == 1) {
                LogUtil.e(pauPath);
                File file = new File(pauPath);
                dialogDismiss();
                isStartPlay = true;
                musicPauseDots = getArrayFromFile(file);        //使用已有的文件
                LogUtil.e("" + activityIsAlive);
                if (!activityIsAlive) {
                    return;
                }
                playPauseMp3(musicPauseDots, -1);
                if (musicPauseDots == null || musicPauseDots.size() == 0) {
                } else {
                    mSimpleRepeatRecordAdapter = new SimpleRepeatRecordAdapter(musicPauseDots, SimpleRepeatRecordActivity.this, onItemClickListener);
                    mRecyclelistview.setAdapter(mSimpleRepeatRecordAdapter);
                    mRecyclelistview.setLayoutManager(new LinearLayoutManager(SimpleRepeatRecordActivity.this));
                    //更新view

                }
            }
            // The worker has normally filled musicPauseDots already; if the list is empty, the
            // file is parsed again. Playback starts at sentence xini, which an ATA parse may have
            // moved past 0.
            if (msg.what == 10066) {
                dialogDismiss();
                if (musicPauseDots == null || musicPauseDots.size() == 0) {
                    musicPauseDots = getArrayFromFile(new File(pauPath));        //使用已有的文件
                } else {
                    mSimpleRepeatRecordAdapter = new SimpleRepeatRecordAdapter(musicPauseDots, SimpleRepeatRecordActivity.this, onItemClickListener);
                    mRecyclelistview.setAdapter(mSimpleRepeatRecordAdapter);
                    mRecyclelistview.setLayoutManager(new LinearLayoutManager(SimpleRepeatRecordActivity.this));
                    //更新view
                }
                isStartPlay = true;
                LogUtil.e("" + activityIsAlive);
                if (!activityIsAlive) {
                    return;
                }
                playPauseMp3(musicPauseDots, xini);
                LogUtil.e("收到通知");
                LogUtil.e("" + musicPauseDots.size());
                if (musicPauseDots == null || musicPauseDots.size() == 0) {
                } else {
                    mSimpleRepeatRecordAdapter = new SimpleRepeatRecordAdapter(musicPauseDots, SimpleRepeatRecordActivity.this, onItemClickListener);
                    mRecyclelistview.setAdapter(mSimpleRepeatRecordAdapter);
                    mRecyclelistview.setLayoutManager(new LinearLayoutManager(SimpleRepeatRecordActivity.this));
                    //更新view
                }
            }
            if (msg.what == RepeatRecordActivity.PARSER_ATAFILE) {
                parserAtaIsOk = 2;
            }
            // When parsing fails, the screen closes and the row inserted by initData is deleted.
            if (msg.what == 323) {
                //解析失败
                dialogDismiss();
                CustomToast.showToast(SimpleRepeatRecordActivity.this, getString(R.string.repeat_record_activity_parsing_failure));
                finish();
                dbManager.deleteData(
                        DBHelper.DB_USE_WRITE_STORY_TABLE,
                        "my_story_file_name = ?",
                        new String[]{recordName});
            } else if (msg.what == 212) {
                dialogDismiss();
                parserPAUIsOk = 2;
            }


            if (msg.what == 0) {
            }
            if (msg.what == ImRecordStateMode.RECORD_OVER) {
            }
            if (msg.what == ImRecordStateMode.PLAY_START) {

            }
            if (msg.what == ImRecordStateMode.PLAY_PAUSE) {
            }
            if (msg.what == ImRecordStateMode.RECORD_START) {
            }

        }
    }


    /*
    自定义 Media Player 相关
    播放个录音 跳转位置 发送通知 改变进程
     */
    private class MyMediaPlayer extends MediaPlayer {
        /**
         * While this is true, the thread started in start keeps posting 995536; pause and stop
         * clear it.
         */
        boolean goPlay = false;

        @Override
        public void prepare() throws IOException, IllegalStateException {
            super.prepare();
            mSeekBar.setMax(mMediaPlayer.getDuration());
        }

        @Override
        public void start() throws IllegalStateException {
            // Each start records startPlayTime, switches the play icon, and starts a thread that
            // posts 995536 every 400 ms until pause or stop clears goPlay.
            super.start();
            mPlayImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_simple_play_all_pause));
            goPlay = true;
            startPlayTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (goPlay) {
                        LogUtil.e("-----------------------------" + goPlay);
                        mMyHandler.sendEmptyMessage(995536);
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        @Override
        public void pause() throws IllegalStateException {
            super.pause();
            LogUtil.e("-----------------------------pause");
            goPlay = false;
            mPlayImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_simple_play_item_true));
            // 66899 makes MyHandler clear the adapter's play progress.
            mMyHandler.sendEmptyMessage(66899);
        }

        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            goPlay = false;
        }


    }

    /*
    自定义录音相关
     */
    private class MyMediaRecorder extends MediaRecorder {
        /**
         * While this is true, the thread started by start posts 98878 every 300 ms, the first one
         * 300 ms after start; stop clears it.
         */
        private boolean recordGo = false;

        @Override
        public void start() throws IllegalStateException {
            super.start();
            // startRecordTime is the base that MyHandler subtracts to show record progress.
            startRecordTime = System.currentTimeMillis();
            recordGo = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (recordGo) {
                        try {

                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mMyHandler.sendEmptyMessage(98878);
                    }
                }
            }).start();
        }

        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            LogUtil.e("---------------" + "stop");
            recordGo = false;
        }
    }


}
