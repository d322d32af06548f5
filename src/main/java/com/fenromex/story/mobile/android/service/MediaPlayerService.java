/*
 * Plays stories from the local story table in a foreground Android service, using an
 * FFmpegMediaPlayer for the main track and, for .gda guide files, a second platform MediaPlayer
 * that plays embedded clips at set points in the main track. A call to player(id, flag, position,
 * story) reloads the play list from the database and tears down the previous playback. It then
 * submits a MediaPlayerRunnable to a thread pool, and a one-permit semaphore lets only one
 * runnable at a time prepare, seek, start and poll the player. Completion, next, previous and
 * error events go through doPlayer or the error listener, which find the current entry by SQL id
 * and pick a neighbour according to playerMode. Shared state such as storyInformation,
 * storyInformations, currentDuration, playerState and isRun is read and written both by the main
 * thread and by the pool thread. UI updates go out as broadcasts carrying a "flag" extra.
 */
package com.fenromex.story.mobile.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParseGDAFile;
import com.fenromex.story.mobile.android.util.ParserATASetFile;
import com.fenromex.story.mobile.android.util.ParserAndCompose;
import com.fenromex.story.mobile.android.util.ParserTTASetFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import wseemann.media.FFmpegMediaPlayer;

/**
 * 服务中处理之后的播放处理
 */

public class MediaPlayerService extends Service {
    /**
     * Created in init(), so it uses the looper of the thread that runs onCreate. prepare() posts
     * the clip delay to it from the worker thread so that the clip CountDownTimer is built on that
     * looper.
     */
    private MediaHandler mediaHandler;
    /**
     * 本地绑定
     */
    private final IBinder mBinder = new MediaPlayerBinder();
    /**
     * 播放模式
     */
    private int playerMode = MediaPlayerManager.MODE_CIRCLELIST; // 播放模式
    /**
     * 播放状态
     */
    private int playerState; // 播放状态
    /**
     * 当前播放的对象
     */
    private StoryInformation storyInformation;
    /**
     * 播放器 ffmpeg
     */
    private FFmpegMediaPlayer mPlayer;
    /**
     * 第二个播放器
     */
    private MyMediaPlayer secondMediaPlayer;
    /**
     * 当前的歌单，播放列表
     */
    private List<Object> storyInformations;

    //二级播放列表时间节点
    private ArrayList<Integer> timeArray;
    //二级播放MP4 文件路径
    private ArrayList<String> filePaths;
    /**
     * Index into timeArray and filePaths of the clip the second player plays next. player() and
     * prepare() reset it to 0, and the clip completion listener and the handler's timer advance
     * it.
     */
    private int secondNowCount;
    //二级播放的定时器
    private CountDownTimer countDownTimer;

    /**
     * 是否在run标记
     * 切换的时候需要set为false 退出run状态 然后再赋值  其他切换需要改状态的都使用这个
     */
    private volatile boolean isRun = true;

    /**
     * 标记当前停止的时间，用于下次继续播放直接加到后面播放
     */
    private int currentDuration = 0;
    /**
     * Total length of the main track in ms. The runnable's loop refreshes it once a second, and
     * progress() divides by it, returning early while it is still 0.
     */
    private int duration = 0;
    /**
     * When true, init() restores the most recent story, pauseOrPlayer() restarts through the full
     * player(...) path, and showPrepare/undateAll report currentDuration instead of 0. player(id,
     * ...) sets it and the runnable clears it once it has seeked.
     */
    private boolean isFirst = false;

    /**
     * Chooses how resetList() builds the list. PLAYERFLAG_WEB loads every story in test-listening
     * state, and PLAYERFLAG_FOLDER loads the current story's named list. player() also skips the
     * local file checks for PLAYERFLAG_WEB.
     */
    private int playerFlag;
    /**
     * Every player() call submits a new runnable here. After stop() or onDestroy() shut the pool
     * down, execute throws RejectedExecutionException, which player() catches.
     */
    private ExecutorService mExecutorService = null;
    /**
     * One permit, so a newly submitted runnable waits until the previous one leaves its polling
     * loop (isRun cleared) and releases the permit in finally.
     */
    final Semaphore mSemaphore = new Semaphore(1);
    /**
     * Action codes for doPlayer. Only ACTION_AUTO also updates today's listening-task counter
     * before moving on.
     */
    private static final int ACTION_AUTO = 0;
    private static final int ACTION_NEXT = 1;//下一首
    private static final int ACTION_PREVIOUS = 2;//前一首
    /**
     * Cleared each time playback starts. If it is true when the polling loop exits, the runnable
     * calls playerOver().
     */
    private boolean isDeleteStop = false;//是否删除停止播放
    /**
     * Holds null, "true" or "false". The previous, next and toggle commands in onStart set it to
     * "false", and the stop-service command (flag 6) takes effect only while it is still null or
     * "true".
     */
    private String isStartup;

    private DBManager dbManager;

    /**
     * Set once the runnable has prepared and started mPlayer, and cleared at the start of each
     * runnable. While it is set, pauseOrPlayer resumes with start() instead of preparing again.
     */
    private boolean isPrepare = false;

    /**
     * Sleep-mode volume fade timer. playerOver creates it only while it is null, and stopDownSound
     * cancels and clears it.
     */
    CountDownTimer countDownSoundTimer=null;
    /**
     * Kept so that every onStart can call startForeground again with the same notification and id.
     */
    private Notification foregroundNotification;
    //播放结束的回调
    private FFmpegMediaPlayer.OnCompletionListener completionListener = new FFmpegMediaPlayer.OnCompletionListener() {

        // Runs when the main track ends. It records the story as listened, reloads the list,
        // advances with ACTION_AUTO, and broadcasts list refreshes to the player and download
        // screens.
        @Override
        public void onCompletion(FFmpegMediaPlayer mp) {
            LogUtil.e("播放完成");

            // Rounds story_played_time up to the next multiple of 100. The hundreds count finished
            // plays and the last two digits hold the partial percent. For example, 237 gives 37,
            // remaining 63, and stores 300; 200 gives remaining 100 and stores 300; 0 becomes 100.
            ContentValues contentValues = new ContentValues();
            if (storyInformation.getStoryPlayedTime() == 0) {
                storyInformation.setStoryPlayedTime(100);
            } else {
                int plyaedTime = storyInformation.getStoryPlayedTime() % 100;
                int remaining = 100 - plyaedTime;
                storyInformation.setStoryPlayedTime(storyInformation.getStoryPlayedTime() + remaining);
            }
            LogUtil.e("completionListener:" + storyInformation.getStoryPlayedTime());
            storyInformation.setStoryState(DownLoadManager.STATE_LISTENED);
            contentValues.put("story_state", storyInformation.getStoryState());
            contentValues.put("story_played_time", storyInformation.getStoryPlayedTime());
            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "id=?", new String[]{storyInformation.getStorySQLId() + ""});
            // Clearing isRun ends the current runnable's polling loop, so the runnable doPlayer
            // submits next can acquire the semaphore.
            isRun = false;
            playerState = MediaPlayerManager.STATE_PAUSE;
            // Reloads the list so that the listened state just written is seen and doPlayer
            // searches fresh rows.
            resetPlayerList();
            doPlayer(ACTION_AUTO, true);
            sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_LIST));
            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));

        }
    };

    /**
     * Returns the live list field, which resetList, init and resetPlayerList replace with new
     * query results.
     */
    public List<Object> getStoryInformations() {
        return storyInformations;
    }

    public void setStoryInformations(List<Object> storyInformations) {
        this.storyInformations = storyInformations;
    }

    public MediaPlayerService() {
    }

    /**
     * 绑定服务 实现自定义的一些接口方法实现Binder
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            LogUtil.e("getService: ");
            return MediaPlayerService.this;
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        // Goes foreground at once, before creating the player and pool, so the service runs as a
        // foreground service from creation.
        super.onCreate();
        LogUtil.e("onCreate: ");
        Notification notification = null;//新建一个通知，避免通知报红
        // Android 8.0 and later need a channel before a foreground notification can be posted. An
        // IMPORTANCE_NONE channel keeps the notification from alerting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //如果当前是 Android 8.0 以上的系统，那么需要创建一个 NorificationChannel 通知通道
            String CHANNEL_ID = "myMedia_channel_id";
            String CHANNEL_NAME = "myMedia_channel_name";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .build();
        }
        // On versions before 8.0 the block above is skipped, so an empty Notification is used.
        if (null == notification) {//8.0以下获取一个空白的通知，用来隐藏通知，避免报红
            notification = new Notification();
        }
        // Uses notification id 1. onStart posts the same notification again under that id.
        startForeground(1, notification);
        foregroundNotification = notification;

        mPlayer = new FFmpegMediaPlayer();

        storyInformations = new ArrayList<>();
        // Cached pool, so each submitted runnable gets a thread. The semaphore, not the pool,
        // keeps playback tasks from overlapping.
        mExecutorService = Executors.newCachedThreadPool();
        dbManager = new DBManager(MediaPlayerService.this, DBHelper.getDBName(MediaPlayerService.this));
        // Cleared before init(), so at creation init only loads the list ordered by last play time
        // and does not restore a current story.
        isFirst = false;
        init();
        //播放完成
        mPlayer.setOnCompletionListener(completionListener);
        //加载更新
        mPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        //报错
        mPlayer.setOnErrorListener(errorListener);

        mPlayer.setOnSeekCompleteListener(new FFmpegMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(FFmpegMediaPlayer mp) {
                LogUtil.e("onSeekComplete");
            }
        });

        // The player holds a partial wake lock while playing, which keeps the CPU running with the
        // screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * 开始服务之前的初始化
     */
    private void init() {
        // Handler() takes the calling thread's looper. When called from onCreate that is the main
        // looper, which the clip CountDownTimer needs.
        mediaHandler = new MediaHandler(MediaPlayerService.this);
        playerMode = MediaPlayerManager.MODE_CIRCLELIST;
        // Every story row, newest story_play_time first, so entry 0 is the most recently played
        // story.
        storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_play_time desc");
        // Runs only when isFirst is set. It restores the latest story as paused and derives its
        // resume point from the percent digits: played time 245 with duration 600000 gives 45 ×
        // 0.01 × 600000 = 270000 ms.
        if (isFirst && storyInformations.size() != 0) {
            //初次是加载出来进度 替换当前的storyInformation
            setStoryInformation((StoryInformation) storyInformations.get(0));
            if (!storyInformation.getStoryState().equals(DownLoadManager.STATE_TESTLISTENING)) {
                LogUtil.e("init: " + storyInformation.toString());
                double d = storyInformation.getStoryPlayedTime() % 100 * 0.01;
                currentDuration = (int) (storyInformation.getStoryDurationTime() * d);
                if (storyInformation != null) {
                    playerState = MediaPlayerManager.STATE_PAUSE;
                } else {
                    playerState = MediaPlayerManager.STATE_NULL;
                }
            }
        }
    }

    /**
     * 服务中把从上向下传递的数据进行再次加工
     */
    public void initPlayerMain_SongInfo() {
        LogUtil.e("初始化数据");
        // Uses the same percent-digit derivation as init, so a stored 150 with duration 200000
        // broadcasts position 100000 ms. Without a story the position is 0.
        if (storyInformation == null) {
            currentDuration = 0;
        } else {
            double d = storyInformation.getStoryPlayedTime() % 100 * 0.01;
            currentDuration = (int) (storyInformation.getStoryDurationTime() * d);
        }
        // FLAG_INIT carries state, position, duration, title and mode, so the UI can draw a story
        // without starting playback.
        Intent it = new Intent("com.fenromex.story.mobile.music.brocast");
        it.putExtra("flag", MediaPlayerManager.FLAG_INIT);
        it.putExtra("playerState", playerState);
        it.putExtra("currentPosition", currentDuration);
        it.putExtra("duration", getPlayerDuration());
        LogUtil.e("getPlayerDuration：" + getPlayerDuration());
        it.putExtra("title", getTitle());
        it.putExtra("playerMode", playerMode);
        sendBroadcast(it);
        LogUtil.e("发出广播");
    }

    /**
     * 控制播放等的回调方法实现
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Dispatches on the int "flag" extra of the service action: 0 reloads the list, 1 pauses
        // only when playing, 2 toggles when a story is loaded, 3 goes to the previous story, 4 to
        // the next, 5 stops, and 6 stops the service. Other flags and actions do nothing.
        super.onStart(intent, startId);
        LogUtil.e("onStart: " + intent.getAction());
        // Repeated on every start command with the stored notification, so the service stays in
        // the foreground state.
        startForeground(1, foregroundNotification);
        if (intent.getAction() != null && intent.getAction().equals("com.fenromex.story.mobile.android.meidaplayer")) {
            int flag = intent.getIntExtra("flag", -1);
            if (flag == 0) {
                resetPlayerList();
            } else if (flag == 1) {
                // Flag 1 only pauses. It does nothing when already paused and then broadcasts a
                // list refresh.
                if (playerState == MediaPlayerManager.STATE_PLAYER) {
                    pauseOrPlayer();
                    sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_LIST));
                }
            } else if (flag == 5) {
                stop();
            } else if (flag == 2) {
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                }
                // Toggling is skipped with no story (STATE_NULL) or after the list ended
                // (STATE_OVER).
                if (playerState != MediaPlayerManager.STATE_NULL && playerState != MediaPlayerManager.STATE_OVER) {
                    pauseOrPlayer();
                }
            } else if (flag == 4) {
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                }
                nextPlayer();
            } else if (flag == 3) {
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                }
                previousPlayer();
            } else if (flag == 6) {
                // Flag 6 ends the service only before any previous, next or toggle command has set
                // isStartup to "false".
                if (isStartup == null || isStartup.equals("true")) {
                    stopSelf();
                }
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("onDestroy: ");
        // Clearing isRun first lets a running polling loop exit. Then both timers are cancelled,
        // both players released and the pool shut down.
        isRun = false;
        stopDownSound();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (secondMediaPlayer != null) {
            secondMediaPlayer.release();
            secondMediaPlayer = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mExecutorService.shutdown();
    }

    /**
     * Cancels the sleep-mode fade so it stops lowering the volume and lets playerOver create a new
     * one later.
     */
    public void stopDownSound(){
        if (countDownSoundTimer!=null){
            countDownSoundTimer.cancel();
            countDownSoundTimer=null;
        }
    }

    /**
     * 停止播放并且释放资源
     */
    public void stop() {
        //并保存当前播放歌曲的信息
        progress();
        // Runs after progress() above has read mPlayer's position and saved it, which has to
        // happen before mPlayer is released further down.
        if (secondMediaPlayer != null) {
            if (secondMediaPlayer.isPlaying()) {
                secondMediaPlayer.pause();
                secondMediaPlayer.stop();
                secondMediaPlayer.release();
            } else {
                secondMediaPlayer.stop();
                secondMediaPlayer.release();
            }
        }
        if (countDownTimer != null) {
            LogUtil.e("定时器取消");
            countDownTimer.cancel();
        }
        // STATE_STOP makes the runnable skip its final position broadcast. Clearing isRun ends its
        // loop.
        playerState = MediaPlayerManager.STATE_STOP;
        isRun = false;
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
        }
        mPlayer = null;
        LogUtil.e("mExecutorService stop");
        // After shutdown this instance cannot start playback again. stopSelf ends the service.
        mExecutorService.shutdown();
        stopSelf();
    }

    private void playerOver() {
        // Ends the list. It broadcasts FLAG_INIT with zero position and duration and the default
        // title, and refreshes the notification buttons to STATE_OVER.
        LogUtil.e("playerOver" + mPlayer.isPlaying());
        playerState = MediaPlayerManager.STATE_OVER;
        currentDuration = 0;
        Intent it = new Intent("com.fenromex.story.mobile.music.brocast");
        it.putExtra("flag", MediaPlayerManager.FLAG_INIT);
        it.putExtra("currentPosition", 0);
        it.putExtra("duration", 0);
        it.putExtra("title", getString(R.string.player_list_story_defult_name));
        sendBroadcast(it);
        LogUtil.e("getPlayerState():" + getPlayerState());
        MusicNotification musicNotification = MusicNotification.getInstance(this);
        musicNotification.setViewChange(getPlayerState());

        // Preferences are stored per user, in a file named by the user name plus the config
        // suffix.
        SharedPreferences spf = getSharedPreferences(MyConstant.getUserName(this) + SharedPreferenceUtils.User_Config, MODE_PRIVATE);
        boolean isStart = spf.getBoolean("isSleepModeStart", false);
        // In sleep mode, when the list ends, the story with the stored nid is played from position
        // 0 through the application's MediaPlayerManager, and the music volume is then stepped
        // down.
        if (isStart) {
            int nid = spf.getInt("nid", -1);
            if (nid != -1) {
                ArrayList<Object> stories = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_nid = ? ", new String[]{nid + ""}, null, null, null);
                if (stories != null && stories.size() != 0) {
                    StoryInformation storyInformation = (StoryInformation) stories.get(0);
                    LogUtil.e("睡眠播放：" + storyInformation.getStoryNid());
                    LogUtil.e("睡眠播放：" + storyInformation.getStoryName());
                    final MediaPlayerManager mediaPlayerManager = MyApplication.getInstance().getMediaPlayerManager();

                    mediaPlayerManager.player(MediaPlayerService.this, storyInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, storyInformation);

                    if (countDownSoundTimer==null) {//睡眠模式逐渐减小音量
                        AudioManager   mAudioManager;
                        mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                        final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        LogUtil.e("music currentVolume:" + currentVolume);
                        long set_sleep_time= spf.getLong("set_sleep_time",-1);
                        int sleep_time_interval= spf.getInt("sleep_time_interval",-1);
                        // Time left until the sleep period ends: interval minutes × 60000 + start
                        // time − now. For example, a 30-minute interval started 10 minutes ago
                        // leaves 1800000 − 600000 = 1200000 ms.
                        long time=sleep_time_interval*60*1000+set_sleep_time-System.currentTimeMillis();
                        int minVol=2;
                        // Fades only when the volume is above 2 and more than a minute is left.
                        // Each step is time ÷ volume, at least 30 s: 1200000 ms at volume 10 gives
                        // a 120000 ms step.
                        if (currentVolume>minVol&&time>60*1000) {
                            long donwTime = time / currentVolume;
                            if (donwTime < 30*1000) {
                                donwTime = 30*1000;
                            }
                            LogUtil.e("donwTime:" + donwTime);
                            LogUtil.e("time:" + time);
                            // Each tick lowers STREAM_MUSIC by one and stops at 2. It re-reads the
                            // volume each time, so changes the user makes in between are
                            // respected.
                            countDownSoundTimer = new CountDownTimer(time, donwTime) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    AudioManager   mAudioManager = (AudioManager) MediaPlayerService.this.getSystemService(AUDIO_SERVICE);
                                    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    LogUtil.e("music currentVolume:" + currentVolume);
                                    if (currentVolume > minVol) {
                                        LogUtil.e("music 减少音量");
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 8);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    LogUtil.e("onFinish");
                                }
                            };
                            countDownSoundTimer.start();
                        }
                    }

                }
            }
        }
    }

    /**
     * 播放文件前准备
     */
    private void prepare(String path) {
        // Runs on the pool thread and calls the player's synchronous prepare. Every exception is
        // caught and logged here, so a failed source returns normally with mPlayer unprepared.
        LogUtil.e("prepare");
        //本地解析处理后的地址判断是否可以解析 可以解析的话就设置到播放器中
        try {
            LogUtil.e(storyInformation.getStoryRecordingUrl() + "");
            LogUtil.e(path);
            if (path != null) {
                // The format is picked by finding the extension anywhere in the path, not only at
                // its end. A .gda path is tested first, then .ata, then .tta, then .mp3/.mp4.
                if (path.indexOf(".ata") != -1 || path.indexOf(".tta") != -1 || path.indexOf(".mp3") != -1 || path.indexOf(".mp4") != -1 || path.indexOf(".gda") != -1) {
                    if (path.indexOf(".gda") != -1) {
                        LogUtil.e("gda文件");

                        // A .gda file's header is parsed first, and its data records are read
                        // after the source story is found.
                        ParseGDAFile parseGDAFile = new ParseGDAFile();
                        parseGDAFile.startHeadParse(new File(path));


                        String suffix = path.substring(path.lastIndexOf(".") + 1, path.length());
                        // The guide's source story is found by its story_url, built from the
                        // server base, the node path and getSourceStoryNid(). Its local recording
                        // becomes the main track.
                        String tempUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getSourceStoryNid();


                        ArrayList<Object> stories = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE,
                                null, "story_url = ?", new String[]{tempUrl}, null, null, null);


                        LogUtil.e("size : " + stories.size());
                        LogUtil.e("查询的url : " + tempUrl);

                        if (stories == null || stories.size() == 0 ) {
                            CustomToast.showToast(MediaPlayerService.this, R.string.guide_can_not_find_story_source);
                            return;
                        }

                            StoryInformation story = (StoryInformation) stories.get(0);
                            String filePathSource = story.getStoryLocalRecording();
                            path = filePathSource;
                            LogUtil.e(filePathSource);
                        // The records come in groups of six per clip: entry 1 of each group holds
                        // the clip time and entry 5 the clip's mp4 bytes.
                        ArrayList<byte[]> arrayList = parseGDAFile.startDataParse();

                        timeArray = new ArrayList<>();
                        filePaths = new ArrayList<>();


                        //得到时间段
                        for (int i = 1; i < arrayList.size(); i += 6) {
                            byte[] bytesTime = arrayList.get(i);
                            int timeInt = 0;
                            for (int j = 0; j < bytesTime.length; j++) {
                                timeInt = (timeInt << 8) | (bytesTime[j] & 0xff);
                            }
                            LogUtil.e("时间---------" + timeInt);
                            timeArray.add(timeInt * 10);
                        }

                        int temp = 0;
                        // Clip n is written to temp/n.mp4, overwriting any earlier file, so
                        // filePaths[n] lines up with timeArray[n].
                        for (int i = 5; i < arrayList.size(); i += 6) {
                            byte[] bytesMP4 = arrayList.get(i);

                            filePaths.add(MyConstant.SDSTORAGE + "temp/" + temp + ".mp4");

                            File myFile = new File(MyConstant.SDSTORAGE + "temp/");
                            if (!myFile.exists()) {
                                myFile.mkdirs();
                                LogUtil.e("----创建文件夹");
                            }
                            File file = new File(MyConstant.SDSTORAGE + "temp/" + temp + ".mp4");
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            LogUtil.e("----准备写文件" + temp);
                            DataOutputStream dos = new DataOutputStream(new FileOutputStream(MyConstant.SDSTORAGE + "temp/" + temp + ".mp4", false));
                            try {
                                dos.write(bytesMP4);
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                            temp = temp + 1;
                        }

                        LogUtil.e("写入完成");

                        /**
                         * 需要处理二级播放器
                         */
                        secondNowCount = 0;
                        if (secondMediaPlayer == null) {
                            LogUtil.e("secondMediaPlayer是空");
                            secondMediaPlayer = new MyMediaPlayer();
                            secondMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    LogUtil.e("setOnCompletionListener----------");
                                    secondNowCount++;
                                    secondMediaPlayer.reset();
                                    calculationTime(true, true);
                                }
                            });
                        } else {
                            LogUtil.e("secondMediaPlayer不是空");
                            secondMediaPlayer.stop();
                            secondMediaPlayer.release();
                            secondMediaPlayer = null;
                            secondMediaPlayer = new MyMediaPlayer();
                            secondMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    LogUtil.e("setOnCompletionListener----------");
                                    secondNowCount++;
                                    secondMediaPlayer.reset();
                                    calculationTime(true, true);
                                }
                            });
                        }


                        LogUtil.e("播放器2初始完毕");
                        // Preloads the first clip so it is prepared when the timer fires.
                        if (filePaths != null && filePaths.size() != 0) {
                            try {
                                LogUtil.e("文件是否存在：" + (new File(filePaths.get(secondNowCount)).exists()));

                                LogUtil.e("2播放器地址：" + filePaths.get(secondNowCount));
                                secondMediaPlayer.setDataSource(filePaths.get(secondNowCount));
                                secondMediaPlayer.prepare();
                                LogUtil.e("2播放器准备完毕：");
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil.e("异常:" + e.toString());
                            }
                        }

                        LogUtil.e("文件添加完毕");

                    } else if (path.indexOf(".ata") != -1) {
                        LogUtil.e("-----------------播放文件尾ata或tta");
                        // An .ata or .tta file is rebuilt into one mp4, and the main player then
                        // plays that file. The path becomes "" if parsing failed.
                        path = parFileAndNewMP4(storyInformation.getStoryName(), path, "ata");
                        changeDBTime(path);
                    } else if (path.indexOf(".tta") != -1) {
                        path = parFileAndNewMP4(storyInformation.getStoryName(), path, "tta");
                        LogUtil.e("播放tta的地址：");
                        changeDBTime(path);
                    } else if (path.indexOf(".mp3") != -1 || path.indexOf(".mp4") != -1) {
                        changeDBTime(path);
                    }
                    LogUtil.e("准备设置地址");
                    mPlayer.setDataSource(path);
                    LogUtil.e("设置主播放文件地址" + path);
                    mPlayer.prepare();
                    LogUtil.e("设置主播放文件地址完毕");
                    LogUtil.e("通过播放器获取的时长" + mPlayer.getDuration());
                    LogUtil.e("通过播放器获取的时长" + storyInformation.getStoryDurationTime());
                    // Fills in story_time from the prepared player when the stored duration is 0.
                    // Only the database row is updated, not the in-memory story.
                    if (storyInformation.getStoryDurationTime() == 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("story_time", mPlayer.getDuration());
                        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{storyInformation.getStorySQLId() + ""});
                    }

                    // When the path still names a .gda file, it posts the delay from the current
                    // position to the first clip time to mediaHandler. A clip at 3000 ms with the
                    // position at 0 gives a 3000 ms timer, which the runnable starts after
                    // mPlayer.start().
                    if (path.indexOf(".gda") != -1) {
                        if (secondMediaPlayer != null && timeArray != null) {
                            int altime = (int) timeArray.get(secondNowCount) - mPlayer.getCurrentPosition();
                            LogUtil.e("-----------altime:" + altime);
                            Message message = new Message();
                            message.obj = altime;
                            mediaHandler.sendMessage(message);
                        }
                    }

                } else {
                    CustomToast.showToast(this, "无法识别此文件");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("异常" + e.toString());
        }
    }

    private void changeDBTime(String path) {

    }

    /**
     * Pulls the media record from each group and joins the records through ParserAndCompose into
     * one mp4 under SDSTORAGE, named after the story. Groups have seven records for ata and six
     * for tta. It returns "" for another type or on IOException.
     */
    private String parFileAndNewMP4(String name, String path, String type) {
        String parPath = "";
        if (type.contains("ata")) {
            ParserATASetFile parserATASetFile = new ParserATASetFile();
            try {
                parserATASetFile.startParserHead(new File(path));
                ArrayList<byte[]> arrayList = parserATASetFile.startParserData();
                ArrayList<byte[]> bytes = new ArrayList<>();
                for (int i = 6; i < arrayList.size(); i += 7) {   //从6开始循环，每隔7个取值
                    LogUtil.e(arrayList.get(i).length + "");
                    bytes.add(arrayList.get(i));
                }
                // The output file name comes from the story name, so stories with the same name
                // write the same mp4.
                ParserAndCompose parserAndCompose = new ParserAndCompose(MyConstant.SDSTORAGE + name + ".mp4");
                parPath = parserAndCompose.startHandler(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type.contains("tta")) {
            ParserTTASetFile parserTTASetFile = new ParserTTASetFile();
            try {
                parserTTASetFile.startHeadParse(new File(path));

                ArrayList<byte[]> arrayList = parserTTASetFile.startDataParse();
                ArrayList<byte[]> bytes = new ArrayList<>();
                for (int i = 5; i < arrayList.size(); i += 6) {   //从5开始循环，每隔6个取值
                    LogUtil.e(arrayList.get(i).length + "");
                    bytes.add(arrayList.get(i));
                }
                ParserAndCompose parserAndCompose = new ParserAndCompose(MyConstant.SDSTORAGE + name + ".mp4");
                parPath = parserAndCompose.startHandler(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return parPath;
    }

    /**
     * 计算进度条
     */
    private void readCurrentDuration() {

        // Stamps the current story as played now and in local-listening state in the database. It
        // then sets currentDuration from the percent digits: played 1150 with duration 200000
        // gives 50% and 100000 ms; played 1100 gives 0.
        long time = System.currentTimeMillis();
        storyInformation.setStoryPlayTime(time);
        storyInformation.setStoryState(DownLoadManager.STATE_LOCALLISTENING);
        ContentValues contentValues = new ContentValues();
        contentValues.put("story_play_time", storyInformation.getStoryPlayTime());
        contentValues.put("story_state", storyInformation.getStoryState());
        dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{storyInformation.getStorySQLId() + ""});
        double d = storyInformation.getStoryPlayedTime() % 100 * 0.01;
        currentDuration = (int) (storyInformation.getStoryDurationTime() * d);
        if (currentDuration == storyInformation.getStoryDurationTime()) {
            currentDuration = 0;
        }
    }

    /**
     * Moves through the list for automatic advance, next and previous. isPlayer true starts the
     * chosen story, and false only selects it and broadcasts FLAG_PREPARE. ACTION_AUTO first
     * updates today's listening-task counter.
     */
    private void doPlayer(int action, boolean isPlayer) {
        if (action == ACTION_AUTO) {
            if (dbManager == null) {
                dbManager = new DBManager(MediaPlayerService.this, DBHelper.getDBName(MediaPlayerService.this));
            }

            // The counter row is keyed by Common.getTodayTime(). Below 100 it is incremented. Once
            // it exceeds the threshold from ServicesConfig, a points vote is also posted, and
            // success sets the counter to 100 so later completions leave it alone.
            long time = Common.getTodayTime();
            LogUtil.e("taskListen db time:" + time);
            ArrayList<Object> taskListens = (ArrayList<Object>) dbManager.query(TableAccesss.tableName, null, TableAccesss.DATA + " = ?", new String[]{time + ""}, null, null, null);
            if (taskListens != null && taskListens.size() != 0) {
                LogUtil.e("taskListen db size:" + taskListens.size());
                TableAccesss tableAccesss = (TableAccesss) taskListens.get(0);
                int taskListen = tableAccesss.getTaskListen();
                LogUtil.e("taskListen db taskListen:" + taskListen);
                if (taskListen < 100) {

                    String taskStr = new ServicesConfig().changeServicesUrl(this, ServicesConfig.TASKLISTEN);
                    int task = Integer.parseInt(taskStr);
                    LogUtil.e("taskListen net :" + task);
                    LogUtil.e("taskListen db :" + taskListen);
                    if (taskListen > task) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("tasklisten", ++taskListen);
                        dbManager.update(TableAccesss.tableName, contentValues, TableAccesss.DATA + " = ?", new String[]{time + ""});
                        //上传到服务器
                        RequestManager requestManager = RequestManager.getInstance(this);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("votes[0][entity_id]", SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid"));
                        params.put("votes[0][value]", "1");
                        params.put("votes[0][tag]", "tasklisten");
                        params.put("votes[0][value_type]", "points");
                        params.put("votes[0][entity_type]", "user");
                        requestManager.requestAsyn("ss/votingapi/set_votes", 3, params, new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                long time = Common.getTodayTime();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("tasklisten", 100);
                                dbManager.update(TableAccesss.tableName, contentValues, TableAccesss.DATA + " = ?", new String[]{time + ""});
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {

                            }
                        });
                    } else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("tasklisten", ++taskListen);
                        dbManager.update(TableAccesss.tableName, contentValues, TableAccesss.DATA + " = ?", new String[]{time + ""});
                    }
                }
            }
        }
        // MODE_CIRCLELIST stops at either end of the list, and MODE_SEQUENCE wraps around. Other
        // modes take no branch here; MODE_CIRCLEONE repeats through setLooping in setPlayerMode.
        switch (playerMode) {
            case MediaPlayerManager.MODE_CIRCLELIST://顺序播放

                LogUtil.e("顺序播放");
                LogUtil.e("storyInformations.size()：" + storyInformations.size());
                // With zero or one entries, automatic advance ends playback through playerOver.
                // Manual next or previous shows a toast and rebroadcasts the current position
                // through undateAll.
                if (storyInformations.size() == 1 || storyInformations.size() == 0) {
                    LogUtil.e("只有一首");
                    if (action == 0) {
                        LogUtil.e("0");
                        playerOver();

                    } else {
                        if (action == 1) {
                            CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_after));
                        } else {
                            CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_next));
                        }
                        undateAll();
                    }

                } else {
                    // Finds the current story by SQL id. With no current story the method returns,
                    // and an id not in the list does nothing.
                    int index = -1;
                    for (int i = 0, playerList = storyInformations.size(); i < playerList; i++) {
                        StoryInformation storyInformationTmep = (StoryInformation) storyInformations.get(i);
                        if (storyInformation == null) {
                            LogUtil.e("null");
                            return;
                        }
                        if (storyInformationTmep.getStorySQLId() == storyInformation.getStorySQLId()) {
                            LogUtil.e("index:" + index);
                            index = i;
                            break;
                        }
                    }
                    if (index == -1) {
                        //参数校验
                    } else {
                        // Moving forward before the last entry pauses a playing track, selects
                        // index + 1 and reads its resume point. At the last entry ACTION_AUTO ends
                        // via playerOver: in a 3-entry list, index 2 ends the list.
                        if (action == ACTION_AUTO || action == ACTION_NEXT) {//下一首 自动 下一首
                            if (index < storyInformations.size() - 1) {
                                if (isPlayer) {
                                    //停止current
                                    if (playerState == MediaPlayerManager.STATE_PLAYER) {
                                        pauseOrPlayer();
                                    }
                                    setStoryInformation((StoryInformation) storyInformations.get(index + 1));
                                    LogUtil.e("next storyInformation.getStoryName(): " + storyInformation.getStoryName());
                                    LogUtil.e("next currentDuration: " + currentDuration);
                                    readCurrentDuration();
                                    player();
                                    playerState = MediaPlayerManager.STATE_PLAYER;
                                    break;
                                } else {
                                    setStoryInformation((StoryInformation) storyInformations.get(index + 1));
                                    LogUtil.e("next storyInformation.getStoryName(): " + storyInformation.getStoryName());
                                    LogUtil.e("next currentDuration: " + currentDuration);
                                    readCurrentDuration();
                                    showPrepare();
                                    break;
                                }
                            } else {
                                if (action == ACTION_AUTO) {//顺序播放的时候自动切换
                                    playerOver();
                                    break;
                                } else {
                                    LogUtil.e("列表下一首没有了");
                                    if (action == 1) {
                                        CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_after));
                                    } else {
                                        CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_next));
                                    }
                                    undateAll();
                                }

                            }
                        } else if (action == ACTION_PREVIOUS) {//上一首
                            // At index 0 there is no previous entry, so only the toast and a
                            // position rebroadcast happen.
                            if (index > 0) {//不是第一首的时候可以前一首
                                if (isPlayer) {
                                    if (playerState == MediaPlayerManager.STATE_PLAYER) {
                                        pauseOrPlayer();
                                    }
                                    setStoryInformation((StoryInformation) storyInformations.get(index - 1));
                                    LogUtil.e("doPlayer2: " + storyInformation.getStoryName());
                                    readCurrentDuration();
                                    player();
                                    playerState = MediaPlayerManager.STATE_PLAYER;
                                    break;
                                } else {
                                    setStoryInformation((StoryInformation) storyInformations.get(index - 1));
                                    LogUtil.e("doPlayer2: " + storyInformation.getStoryName());
                                    readCurrentDuration();
                                    showPrepare();
                                    break;
                                }
                            } else {
                                //第一首不会自动切换
                                if (action == ACTION_PREVIOUS || action == ACTION_NEXT) {
                                    LogUtil.e("列表上一首没有了");
                                    if (action == 1) {
                                        CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_after));
                                    } else {
                                        CustomToast.showToast(MediaPlayerService.this, getString(R.string.media_player_service_no_next));
                                    }
                                    undateAll();
                                }
                            }
                        }
                    }
                }
                break;
            case MediaPlayerManager.MODE_SEQUENCE://列表循环
                LogUtil.e("列表循环");
                // A single entry is played again from currentDuration. An empty list falls to the
                // search below, finds nothing and does nothing.
                if (storyInformations.size() == 1) {
                    if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                } else {
                    int index = -1;
                    for (int i = 0, playerList = storyInformations.size(); i < playerList; i++) {
                        StoryInformation storyInformationTmep = (StoryInformation) storyInformations.get(i);
                        if (storyInformation == null) {
                            return;
                        }
                        if (storyInformationTmep.getStorySQLId() == storyInformation.getStorySQLId()) {
                            index = i;
                            LogUtil.e("doPlayerfor: " + index);
                            break;
                        }
                    }
                    if (index == -1) {
                        //参数校验
                    } else {
                        // Wraps around: in a 3-entry list, next from index 2 selects index 0 from
                        // position 0 without reading stored progress. Previous from index 0
                        // selects index 2 and reads its stored progress.
                        if (action == ACTION_AUTO || action == ACTION_NEXT) {
                            if (index < storyInformations.size() - 1) {
                                LogUtil.e("列表循环doPlayer1: " + index);
                                setStoryInformation((StoryInformation) storyInformations.get(index + 1));
                                LogUtil.e("列表循环doPlayer1: " + storyInformation.getStoryName());
                                readCurrentDuration();
                            } else {
                                setStoryInformation((StoryInformation) storyInformations.get(0));
                                currentDuration = 0;
                            }
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        } else if (action == ACTION_PREVIOUS) {
                            if (index > 0) {
                                setStoryInformation((StoryInformation) storyInformations.get(index - 1));
                                LogUtil.e("列表循环doPlayer2: " + storyInformation.getStoryName());
                                readCurrentDuration();
                            } else {
                                setStoryInformation((StoryInformation) storyInformations.get(storyInformations.size() - 1));
                                readCurrentDuration();
                            }
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        }
                    }
                }

                break;
        }


    }

    /**
     * 拖动进度  回调
     */
    public void seekTo(int msec) {
        // While playing, it pauses, seeks and lets calculationTime restart the main track and
        // schedule the clip after the new position, or simply resumes when there are no clips.
        // While paused, the main track is resumed only if a clip was playing.
        LogUtil.e("seek to");
        if (mPlayer.isPlaying()) {
            LogUtil.e("在播放中");
            mPlayer.pause();
            mPlayer.seekTo(msec);
            if (secondMediaPlayer != null) {
                calculationTime(true, true);
            } else {
                mPlayer.start();
            }
        } else {
            LogUtil.e("不在播放中");
            boolean isPlay = false;
            if (secondMediaPlayer != null && secondMediaPlayer.isPlaying()) {
                isPlay = true;
            }
            mPlayer.seekTo(msec);
            if (secondMediaPlayer != null) {
                calculationTime(isPlay, isPlay);
            }
        }
    }

    /**
     * 进度更新回调
     */
    private FFmpegMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new FFmpegMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
            // Forwards the buffered percent as a FLAG_BUFFERING broadcast.
            sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_BUFFERING).putExtra("percent", percent));// 发送广播
        }
    };
    /**
     * 错误监听
     */
    private FFmpegMediaPlayer.OnErrorListener errorListener = new FFmpegMediaPlayer.OnErrorListener() {

        // On a playback error it moves to the entry after the failing one and plays it. When the
        // failing entry has no local recording, its name goes to the download screen as
        // FLAG_ERROR. At the last entry, or when the story isn't found, nothing changes. It always
        // returns true.
        @Override
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            //当前错误的file修改状态 跳转下一首
            int index = -1;
            LogUtil.e("播放发生错误 index：" + index);
            LogUtil.e("播放发生错误 what：" + what);
            LogUtil.e("播放发生错误 extra：" + extra);
            for (int i = 0, playerList = storyInformations.size(); i < playerList; i++) {
                StoryInformation storyInformationTmep = (StoryInformation) storyInformations.get(i);
                if (storyInformationTmep == null || storyInformation == null) {
                    return true;
                }
                if (storyInformationTmep.getStorySQLId() == storyInformation.getStorySQLId()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                if (index < storyInformations.size() - 1) {
                    setStoryInformation((StoryInformation) storyInformations.get(index + 1));
                    // Read after storyInformation has moved on, so st is the entry that failed,
                    // not the next one.
                    StoryInformation st = (StoryInformation) storyInformations.get(index);
                    if (st.getStoryLocalRecording() == null || st.getStoryLocalRecording().equals("")) {
                        sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("flag", DownLoadManager.FLAG_ERROR).putExtra("storyname", st.getStoryName()));
                    }
                    LogUtil.e("doPlayer1: " + storyInformation.getStoryName());
                    readCurrentDuration();
                    player();
                }
            }
            //只要不是提示错误给用户的话就不会中断播放
            return true;
        }
    };

    public StoryInformation getStoryInformation() {
        if (storyInformation == null) {
            return null;
        } else {
            return storyInformation;
        }
    }

    public void setStoryInformation(StoryInformation storyInformation) {
        // Logs the story's name, so the argument has to be non-null.
        LogUtil.e("设置播放故事:" + storyInformation.getStoryName());
        this.storyInformation = storyInformation;
    }

    /**
     * 设置播放模式
     */
    public void setPlayerMode(int playerMode) {
        // MODE_CIRCLEONE makes mPlayer loop the same story. Other modes leave advancing to the
        // completion listener and doPlayer.
        this.playerMode = playerMode;
        if (playerMode == MediaPlayerManager.MODE_CIRCLEONE) {
            mPlayer.setLooping(true);
        } else {
            mPlayer.setLooping(false);
        }
    }

    /**
     * 获取播放歌曲的id
     */
    public int getSongId() {
        // Returns -1 when no story is selected.
        if (storyInformation == null) {
            return -1;
        } else {
            return storyInformation.getStorySQLId();
        }
    }

    /**
     * 获取播放器的标记
     */
    public int getPlayerFlag() {
        return playerFlag;
    }

    /**
     * 获取当前播放状态
     */
    public int getPlayerState() {
        return playerState;
    }

    /**
     * 获取当前播放歌名
     */
    public String getTitle() {
        if (storyInformation == null) {
            return getString(R.string.player_list_story_defult_name);
        } else {
            return storyInformation.getStoryName();
        }
    }

    /**
     * 获取当前播放进度
     */
    public int getPlayerProgress() {
        return currentDuration;
    }

    /**
     * Comes from the stored story duration, not from the player, so it can be 0 for a story whose
     * length was never filled in.
     */
    public int getPlayerDuration() {
        int duration;
        if (storyInformation == null) {
            duration = 0;
            LogUtil.e("获取当前播放歌曲的时长  数据为空 = 0");
        } else {
            duration = (int) storyInformation.getStoryDurationTime();

            LogUtil.e("获取当前播放歌曲的时长 = " + storyInformation.getStoryName() + ":" + duration);
        }
        return duration;
    }

    /**
     * 获取当前的播放模式
     */
    public int getPlayerMode() {
        return playerMode;
    }

    /**
     * 播放下一首
     */
    public void nextPlayer() {
        if (storyInformation == null) {

        } else {//临时播放列表中的故事不切换
            if (!"临时播放列表".equals(storyInformation.getStoryPlayerList())) {
                LogUtil.e("计算进度条");
                // Saves the current position before doPlayer replaces storyInformation, so the
                // progress lands on the story being left.
                progress();
                LogUtil.e("即将下一首");
                doPlayer(ACTION_NEXT, true);
            }
        }
    }

    /**
     * 播放上一首
     */
    public void previousPlayer() {
        if (storyInformation == null) {

        } else {//临时播放列表中的故事不切换
            if (!"临时播放列表".equals(storyInformation.getStoryPlayerList())) {
                // Saves the current position before doPlayer replaces storyInformation, so the
                // progress lands on the story being left.
                progress();
                doPlayer(ACTION_PREVIOUS, true);
            }
        }
    }

    /**
     * Stores progress as a percent. At 98% or more the story is marked listened and the percent is
     * added to played time (59000 of 60000 ms gives 98). Below that the percent alone is written
     * to the row (30000 gives 50), and the in-memory story keeps its old value. A zero position or
     * duration stores nothing.
     */
    private void progress() {
        if (mPlayer != null) {
            currentDuration = mPlayer.getCurrentPosition();
            LogUtil.e("duration: " + duration);
            LogUtil.e("currentDuration: " + currentDuration);
            if (storyInformation != null) {
                if (currentDuration == 0 || duration == 0) {
                    return;
                }
                int progress = currentDuration * 100 / duration;
                LogUtil.e("progress: " + progress);
                if (progress >= 98) {
                    LogUtil.e("progress: " + "完成累加");
                    storyInformation.setStoryPlayedTime(storyInformation.getStoryPlayedTime() + progress);
                    LogUtil.e("progress: " + storyInformation.getStoryPlayedTime() + progress);
                    storyInformation.setStoryState(DownLoadManager.STATE_LISTENED);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("story_state", storyInformation.getStoryState());
                    contentValues.put("story_played_time", storyInformation.getStoryPlayedTime());
                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{storyInformation.getStorySQLId() + ""});
                    sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                } else {
                    LogUtil.e("progress: " + "初始");
                    LogUtil.e("总时长------------: " + duration);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("story_played_time", progress);
                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{storyInformation.getStorySQLId() + ""});
                }
            }
        }
    }

    /**
     * Also drops the current story, unlike setIsFirstNoClear.
     */
    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
        storyInformation = null;
    }

    public void setIsFirstNoClear(boolean isFirst) {
        this.isFirst = isFirst;
    }

    /**
     * Toggles playback. A playing clip is just paused. A playing main track cancels the clip
     * timer, saves progress, reloads the story row by story_url and reschedules the clip without
     * starting it. When paused, it resumes a prepared player, otherwise it restarts through
     * player().
     */
    public void pauseOrPlayer() {
        if (secondMediaPlayer != null && secondMediaPlayer.isPlaying()) {
            secondMediaPlayer.pause();
            playerState = MediaPlayerManager.STATE_PAUSE;
            LogUtil.e("播放器2暂停");
        } else if (mPlayer != null) {
            LogUtil.e("播放器1正在播放" + mPlayer.isPlaying());
            if (mPlayer.isPlaying()) {//正在播放->暂停
                if (countDownTimer != null) {
                    LogUtil.e("定时器取消");
                    countDownTimer.cancel();
                }
                // Kept in the field so a later player(...) call from this service resumes at the
                // same point.
                currentDuration = mPlayer.getCurrentPosition();
                mPlayer.pause();

                progress();
                playerState = MediaPlayerManager.STATE_PAUSE;

                if (storyInformation != null) {//从数据库重新读取当前故事
                    List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{storyInformation.getStoryUrl()}, null, null, null);
                    setStoryInformation((StoryInformation) list.get(0));
                    if (secondMediaPlayer != null) {
                        calculationTime(false, false);
                    }
                }
            } else {//没有播放->开始播放
                playerState = MediaPlayerManager.STATE_PLAYER;
                LogUtil.e("没有在播放");
                // The first play since a story was chosen or restored goes through the full
                // player(...) path with the saved currentDuration.
                if (isFirst) {//初次进来的播放点击要先查询 保存播放信息 并开始播放
                    LogUtil.e("第一次");
                    if (storyInformation != null) {
                        player(storyInformation.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, currentDuration, storyInformation);
                    } else {
                        LogUtil.e("storyInformation null");
                        currentDuration = 0;
                    }
                } else {
                    LogUtil.e("不是第一次");
                    if (storyInformation == null) {
                        LogUtil.e("storyInformation 是空");
                    } else {
                        LogUtil.e("isPrepare:" + isPrepare);
                        if (isPrepare) {
                            playerState = MediaPlayerManager.STATE_PLAYER;
                            mPlayer.start();
                        } else {
                            if (secondMediaPlayer != null) {
                                // With clips present, calculationTime starts the main track and
                                // schedules the next clip from the current position.
                                calculationTime(true, true);
                            } else {
                                player();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the first clip time at or after the main position and schedules a one-shot timer for
     * the gap. With times [3000, 8000], position 2500 and secondNowCount 1, clip 0 is skipped (gap
     * 500 ≤ 1000 and index below the count) and clip 1 is chosen with a 5500 ms delay. togoplay
     * then resumes the main track.
     */
    private void calculationTime(boolean togoplay, boolean startTimer) {
        if (countDownTimer != null) {
            LogUtil.e("定时器取消");
            countDownTimer.cancel();
        }
        int playerTime = mPlayer.getCurrentPosition();
        LogUtil.e("导读 当前播放时间为：" + playerTime);
        if (timeArray != null && timeArray.size() != 0) {
            boolean isOK = false;
            LogUtil.e("timeArray size " + timeArray.size());
            for (int i = 0; i < timeArray.size(); i++) {
                LogUtil.e("数组时间为：" + String.valueOf(timeArray.get(i)));
                LogUtil.e("timeArray.get(i)：" + String.valueOf(timeArray.get(i)));
                LogUtil.e("playerTime：" + playerTime);
                if (!isOK && timeArray.get(i) >= playerTime) {
                    LogUtil.e("定时器 第二次以上计算 secondNowCount：" + secondNowCount);
                    LogUtil.e("定时器 第二次以上计算 i：" + i);
                    // A gap of more than a second always selects the clip. A gap of a second or
                    // less selects it only at the start (count 0) or when it is not behind
                    // secondNowCount, so the clip that just finished is not replayed.
                    if (timeArray.get(i) - playerTime > 1000) {//数组点和播放时间偏差1秒以上 播放
                        isOK = true;
                        secondNowCount = i;
                    } else if (secondNowCount == 0) {//刚开始计算
                        isOK = true;
                        secondNowCount = i;
                    } else if (i < secondNowCount) {//之前有了现在的计算比之前小
                        isOK = false;
                    } else {//之前有了现在的计算比之前大或者相等
                        isOK = true;
                        secondNowCount = i;
                    }
                }
            }

            // When no clip lies ahead, the timer is cancelled and cleared, so the main track plays
            // to the end without interruption.
            if (!isOK) {
                if (countDownTimer != null) {
                    LogUtil.e("定时器取消");
                    countDownTimer.cancel();
                    LogUtil.e("定时器制空");
                    countDownTimer = null;
                }
            } else {
                if (secondNowCount < timeArray.size()) {
                    LogUtil.e("导读 解析的第几个：" + secondNowCount);
                    LogUtil.e("导读 解析到的时间：" + String.valueOf(timeArray.get(secondNowCount)));

                    // The delay is recomputed from a fresh position. A delay of 0 or less
                    // schedules nothing.
                    final int altime = timeArray.get(secondNowCount) - mPlayer.getCurrentPosition();

                    if (altime > 0) {
                        LogUtil.e("导读 时间差：" + altime);
                        try {
                            secondMediaPlayer.reset();
                            LogUtil.e("计算的点为" + secondNowCount);
                            secondMediaPlayer.setDataSource(filePaths.get(secondNowCount));
                            secondMediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogUtil.e("异常");
                        }

                        // CountDownTimer needs a looper on the thread that creates it, and this
                        // method can run on the pool thread, so the timer is built on the main
                        // looper. It fires once after altime, pausing the main track and starting
                        // the preloaded clip.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.e("countDownTimer:定时器初始化:" + altime);
                                countDownTimer = new CountDownTimer(altime, altime) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        LogUtil.e("定时器完成");
                                        if (mPlayer != null) {
                                            mPlayer.pause();
                                        }
                                        if (secondMediaPlayer != null) {
                                            secondMediaPlayer.start();
                                        }
                                    }
                                };
                                if (startTimer) {
                                    LogUtil.e("定时器开始");
                                    countDownTimer.start();
                                }
                            }
                        });
                    }
                }
            }
        }
        // Resumes the main track regardless of whether a clip was scheduled.
        if (togoplay) {
            mPlayer.start();
        }
    }

    /**
     * 多线程播放回调
     */
    private class MediaPlayerRunnable implements Runnable {

        /**
         * A snapshot of the resume position taken when player() submits the task. Inside run() it
         * shadows the service field of the same name.
         */
        int currentDuration;

        public MediaPlayerRunnable(int currentDuration) {
            this.currentDuration = currentDuration;
        }

        /**
         * Waits for the single permit, so it starts only after the previous task has left its
         * loop. It then prepares the source, seeks to the snapshot position, stamps the play time,
         * starts the player and any clip timer, and broadcasts the position once a second until
         * isRun is cleared.
         */
        @Override
        public void run() {
            LogUtil.e("try listen" + System.currentTimeMillis());

            try {
                mSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            try {
                if (storyInformation == null) {
                    LogUtil.e("run: 010");
                    // The permit is returned in finally on this early exit so the next task is not blocked.
                    return;
                }
                if (mPlayer == null) {

                } else {
                    try {

                        LogUtil.e("reset");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    LogUtil.e("-----------------------------------------------");
                    boolean isGDA = false;
                    isPrepare = false;
                    // Stories that are neither downloaded nor deleted play their local recording
                    // when the url is "local:" and the recording url otherwise. Downloaded stories
                    // play the local file when it exists and fall back to the recording url.
                    if (!"DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState()) && !"DEL".equals(storyInformation.getStoryState())) {
                        LogUtil.e(storyInformation.getStoryUrl());
                        if (storyInformation.getStoryUrl().contains("local:")) {
                            LogUtil.e(storyInformation.getStoryLocalRecording());
                            if (storyInformation.getStoryLocalRecording() != null && storyInformation.getStoryLocalRecording().contains(".gda")) {
                                isGDA = true;
                            }
                            prepare(storyInformation.getStoryLocalRecording());
                        } else {
                            LogUtil.e(storyInformation.getStoryRecordingUrl());
                            prepare(storyInformation.getStoryRecordingUrl());
                        }

                    } else {
                        if ("DOWNLOAD_DOWNLADED".equals(storyInformation.getStoryDownloadState()) && !"DEL".equals(storyInformation.getStoryState())) {
                            LogUtil.e("准备修正地址---" + storyInformation.getStoryLocalRecording());
                            //是已下载状态 但是可能音乐丢失了所以要从web获取
                            if (new File(storyInformation.getStoryLocalRecording()).exists()) {//检查是地址有没有这个文件
                                LogUtil.e(storyInformation.getStoryUrl());
                                LogUtil.e(storyInformation.getStoryLocalRecording());
                                if (storyInformation.getStoryLocalRecording() != null && storyInformation.getStoryLocalRecording().contains(".gda")) {
                                    isGDA = true;
                                }
                                prepare(storyInformation.getStoryLocalRecording());
                            } else {
                                //如果不存在就播放网络地址-地址可能修正不正确
                                prepare(storyInformation.getStoryRecordingUrl());
                            }
                        } else {
                            LogUtil.e("----特殊");
                        }
                    }

                    if (mPlayer != null) {
                        try {
                            LogUtil.e("run:mPlayer " + currentDuration);
                            // A .gda story seeks through the service's seekTo, which also
                            // reschedules the clip timer for the new position.
                            if (isGDA) {
                                seekTo(currentDuration);
                            } else {
                                mPlayer.seekTo(currentDuration);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }

                    // After the first start, pauseOrPlayer resumes instead of replaying.
                    isFirst = false;



                    if (mPlayer != null) {
                        //这一次的播放时间
                        long time = System.currentTimeMillis();
                        storyInformation.setStoryPlayTime(time);
                        ContentValues v = new ContentValues();
                        v.put("story_play_time", storyInformation.getStoryPlayTime());
                        LogUtil.e("搜索播放的url 更新播放时间的url：" + storyInformation.getStoryUrl());
                        // The play time is matched by story_url, so every row sharing that url
                        // gets the same timestamp.
                        dbManager.update(DBHelper.DB_STORY_TABLE, v, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                        LogUtil.e("播放即将开始");
                        mPlayer.start();
                        // Starts the clip timer prepared for a .gda story, so the first clip is
                        // timed from the moment the main track starts.
                        if (countDownTimer != null) {//gda判断如果有二级播放的地址
                            LogUtil.e("定时器开始");
                            countDownTimer.start();
                        }

                        // isRun is set only after start, so a player() call arriving during
                        // prepare clears an isRun that is still false and this task then runs its
                        // loop.
                        isRun = true;
                        isDeleteStop = false;
                        isPrepare = true;
                        playerState = MediaPlayerManager.STATE_PLAYER;
                        //计算 根据计算结果获取进度 没有记录的就创建 有的就重置
                        progress();

                        // While playing, it broadcasts FLAG_CHANGED with position and duration
                        // every second. This also keeps the duration field current for progress().
                        while (isRun) {
                            if (playerState == MediaPlayerManager.STATE_PLAYER) {
                                currentDuration = mPlayer.getCurrentPosition();
                                LogUtil.e("播放中 FLAG_CHANGED" + currentDuration);
                                duration = mPlayer.getDuration();
                                if (currentDuration != 104) {
                                    sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_CHANGED).putExtra("currentPosition", currentDuration).putExtra("duration", duration));
                                }
                                Thread.sleep(1000);
                            }
                        }

                        // One last position broadcast, skipped after stop() or playerOver().
                        if (mPlayer != null && playerState != MediaPlayerManager.STATE_OVER && playerState != MediaPlayerManager.STATE_STOP) {
                            LogUtil.e("播放完成 发送广播 FLAG_CHANGED" + mPlayer.getCurrentPosition());
                            sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_CHANGED).putExtra("currentPosition", mPlayer.getCurrentPosition()).putExtra("duration", mPlayer.getDuration()));
                        }
                        if (isDeleteStop) {
                            playerOver();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Released on every exit path, including the early return and an interrupted
                // sleep, so the next task is never left waiting.
                mSemaphore.release();
            }
        }
    }

    public IBinder getBinder() {
        LogUtil.e("getBinder: ");
        return mBinder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.e("onBind: ");
        return getBinder();
    }

    /**
     * 播放 多线程吧分步播放
     */
    private synchronized void player() {
        LogUtil.e("-------------------player" + mPlayer.isPlaying());
        isRun = false;

        LogUtil.e("------------" + playerFlag);
        if (playerFlag != MediaPlayerManager.PLAYERFLAG_WEB) {
            playerState = MediaPlayerManager.STATE_PREPARE;
            if (storyInformation == null) {
                return;
            }
            if (storyInformation != null && storyInformation.getStoryLocalRecording() != null) {
                File file = new File(storyInformation.getStoryLocalRecording());
                // A missing local file is looked up by story_url. A manual delete keeps
                // DOWNLOAD_DELETE in memory only, while a lost file resets the row to
                // DOWNLOAD_WAITE with size 0. The state becomes STATE_BUFFER.
                if (!file.exists()) {
                    if (dbManager == null) {
                        dbManager = new DBManager(MediaPlayerService.this, DBHelper.getDBName(MediaPlayerService.this));
                    }
                    ArrayList<Object> stories = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{storyInformation.getStoryUrl()}, null, null, null);
                    if (stories == null || stories.size() == 0) {
                        CustomToast.showToast(MediaPlayerService.this, "抱歉，无法加载此文件");
                        playerOver();
                        return;
                    }
                    StoryInformation storyInformationDB = (StoryInformation) stories.get(0);
                    LogUtil.e("----------" + storyInformationDB.getStoryDownloadState() + "");
                    //判断是手动删除还是文件丢失
                    /**
                     * 文件丢失直接把状态恢复为待下载
                     * 手动删除的就不恢复状态
                     */
                    if (storyInformationDB.getStoryDownloadState().equals("DOWNLOAD_DELETE")) {
                        LogUtil.e("----------手动删除");
                        storyInformation.setStoryDownloadState("DOWNLOAD_DELETE");
                    } else {
                        LogUtil.e("----------文件丢失");
                        ContentValues v = new ContentValues();
                        v.put("story_downloaded_state", "DOWNLOAD_WAITE");
                        v.put("story_downloaded_size", 0);
                        storyInformation.setStoryDownloadedSize(0);
                        storyInformation.setStoryDownloadState("DOWNLOAD_WAITE");
                        dbManager.update(DBHelper.DB_STORY_TABLE, v, "story_url = ?", new String[]{storyInformation.getStoryUrl()});
                    }

                    playerState = MediaPlayerManager.STATE_BUFFER;
                }
            }

        } else {
            LogUtil.e("try listen" + System.currentTimeMillis());
            playerState = MediaPlayerManager.STATE_BUFFER;
            LogUtil.e("----------web play");
        }

        // Stop and reset return the player to its idle state, which the next setDataSource in
        // prepare() needs.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                LogUtil.e("准备暂停");
                mPlayer.pause();
                LogUtil.e("pause完毕");
                LogUtil.e("release完毕");
            }
            mPlayer.stop();
            mPlayer.reset();
        }

        if (storyInformation != null) {


            // A guide story (source nid set) plays only when the source story row exists and its
            // local recording is on disk. Otherwise it shows a toast and returns without
            // submitting a task.
            if (storyInformation.getSourceStoryNid() == null || storyInformation.getSourceStoryNid().equals("")) {
                /***
                 * 不是导读故事
                 */
            } else {


                String tempUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + storyInformation.getSourceStoryNid();
                ArrayList<Object> stories = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE,
                        null, "story_url = ?", new String[]{tempUrl}, null, null, null);

                LogUtil.e("size : " + stories.size());
                LogUtil.e("查询的url : " + tempUrl);

                if (stories == null || stories.size() == 0) {
                    CustomToast.showToast(MediaPlayerService.this, R.string.guide_can_not_find_story_source);
                    return;
                } else {
                    /**
                     * 判断存在
                     */
                    String filePathSource = ((StoryInformation) stories.get(0)).getStoryLocalRecording();
                    if (filePathSource == null) {
                        CustomToast.showToast(MediaPlayerService.this, R.string.guide_can_not_find_story_source);
                        return;
                    }
                    if (!new File(filePathSource).exists()) {
                        CustomToast.showToast(MediaPlayerService.this, R.string.guide_can_not_find_story_source);
                        return;
                    }
                }


            }

            if (!storyInformation.getStoryAddedReason().equals("FROM_CREATE")) {
            }
        }

        MusicNotification musicNotification = MusicNotification.getInstance(this);
        musicNotification.showMusicNotification(storyInformation);
        musicNotification.setViewChange(getPlayerState());

        LogUtil.e("try listen" + System.currentTimeMillis());

        // The previous clip player is released here, and prepare() creates a fresh one when the
        // new story is a .gda file.
        if (secondMediaPlayer != null) {
            if (secondMediaPlayer.isPlaying()) {
                secondMediaPlayer.pause();
            }
            secondMediaPlayer.stop();
            secondMediaPlayer.release();
            secondMediaPlayer = null;
        }

        if (countDownTimer != null) {
            LogUtil.e("开始播放 定时器不是空");
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The next clip schedule starts from the first clip.
        secondNowCount = 0;

        try {
            LogUtil.e("mExecutorService pra");
            mExecutorService.execute(new MediaPlayerRunnable(currentDuration));
            LogUtil.e("mExecutorService start");
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            LogUtil.tryCatchE("RejectedExecutionException", MediaPlayerService.this);
        }

    }

    /**
     * 播放 只改播放地址及其相关
     */
    public void player(int id, int playerFlag, int currentDuration, StoryInformation storyInformation) {
        LogUtil.e("播放的flag------------" + playerFlag);
        if (storyInformation != null && storyInformation.getSourceStoryNid() != null && !storyInformation.getSourceStoryNid().equals("")) {
            if (storyInformation.getStoryDownloadState() == null) {
                CustomToast.showToast(this, R.string.search_guide_listen);
                return;
            } else {
                if (storyInformation.getStoryDownloadState() != null && !storyInformation.getStoryDownloadState().equals("DOWNLOAD_DOWNLADED")) {
                    CustomToast.showToast(this, R.string.search_guide_listen);
                    return;
                }
            }
        }

        if (this.playerFlag != playerFlag) {//不相等的时候直接设置
            this.playerFlag = playerFlag;
            this.currentDuration = currentDuration;
            setStoryInformation(storyInformation);
            resetPlayerList();
        }
        // Assigned even when the flag is unchanged, so the position and story passed in always
        // take effect.
        this.currentDuration = currentDuration;
        this.playerFlag = playerFlag;
        setStoryInformation(storyInformation);
        resetPlayerList();

        LogUtil.e("storyInformations.size : " + storyInformations.size());
        // Set before the task is submitted, so callers read STATE_PLAYER right away. player() then
        // lowers it to STATE_PREPARE or STATE_BUFFER.
        playerState = MediaPlayerManager.STATE_PLAYER;
        for (int i = 0; i < storyInformations.size(); i++) {
            StoryInformation storyInformationTemp = (StoryInformation) storyInformations.get(i);
            if (storyInformationTemp.getStorySQLId() == id) {
                storyInformation = storyInformationTemp;
                break;
            }
        }
        LogUtil.e("doPlayer: " + storyInformation.getStoryName());
        // Set so that the task's first run seeks to the saved position, and cleared by the task.
        isFirst = true;

        LogUtil.e("try listen" + System.currentTimeMillis());
        player();
    }

    /**
     * 根据完整的story重置 AlbumFragment非testlistening
     */

    public void resetPlayerList(StoryInformation updateStoryInformation) {
        // Loads the given story's named list in story_list_order, or only its own row when it has
        // no list name. resetList then reloads by playerFlag, so for PLAYERFLAG_WEB, or
        // PLAYERFLAG_FOLDER with a current story, the list built here is replaced.
        ArrayList<Object> need = new ArrayList<>();
        if (updateStoryInformation != null) {
            if ("".equals(updateStoryInformation.getStoryPlayerList()) || updateStoryInformation.getStoryPlayerList() == null) {
                List<Object> off = dbManager.query(DBHelper.DB_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{updateStoryInformation.getStorySQLId() + ""}, null, null, null);
                storyInformations = off;
            } else {
                List<Object> basic = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{updateStoryInformation.getStoryPlayerList() + ""}, null, null, "story_list_order asc");
                storyInformations = basic;
            }
            resetList();
        }
    }

    /**
     * 根据完整的story重置 标记相同 但是可能是试听列表
     */
    public void resetPlayerList() {
        resetList();
    }

    /**
     * 主要提供两个方法重置
     */
    private void resetList() {
        // PLAYERFLAG_WEB loads every test-listening row in query order. PLAYERFLAG_FOLDER loads
        // the current story's named list by story_list_order, or only its row when the list name
        // is empty or null, and keeps the old list when there is no current story. Other flags
        // leave the list as it is.
        switch (playerFlag) {
            case MediaPlayerManager.PLAYERFLAG_WEB:
                LogUtil.e("网络服务：" + playerFlag);


                storyInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_state = ?", new String[]{DownLoadManager.STATE_TESTLISTENING}, null, null, null);
                LogUtil.e("resetPlayerList: STATE_TESTLISTENING");
                if (storyInformation == null) {
                }
                break;
            case MediaPlayerManager.PLAYERFLAG_FOLDER:
                LogUtil.e("本地服务：" + playerFlag);
                List<Object> defaultList = new ArrayList<>();
                if (storyInformation == null) {
                } else {
                    List<Object> basic;
                    if ("".equals(storyInformation.getStoryPlayerList()) || storyInformation.getStoryPlayerList() == null) {
                        basic = dbManager.query(DBHelper.DB_STORY_TABLE, null, DBHelper.ID + " = ?", new String[]{storyInformation.getStorySQLId() + ""}, null, null, null);
                    } else {
                        basic = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{storyInformation.getStoryPlayerList() + ""}, null, null, "story_list_order asc");
                    }
                    storyInformations = basic;

                }

                break;

        }
    }

    /**
     * 展示准备播放的信息
     */
    private void showPrepare() {
        // Broadcasts FLAG_PREPARE with the title, the stored duration and a position that is
        // currentDuration only while isFirst is set, otherwise 0.
        LogUtil.e("显示播放准备信息");
        LogUtil.e("currentDuration：" + currentDuration);
        LogUtil.e("isFirst：" + isFirst);
        LogUtil.e(" getPlayerDuration()：" + getPlayerDuration());
        sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PREPARE).putExtra("title", getTitle()).putExtra("currentPosition", isFirst ? currentDuration : 0).putExtra("duration", getPlayerDuration()));


    }

    /**
     * 当前歌单播放完毕
     */
    private void undateAll() {
        // Needs storyInformation set, since its name is read first. It broadcasts FLAG_CHANGED so
        // the UI redraws the current story after a next or previous that went nowhere.
        LogUtil.e(storyInformation.getStoryName());
        LogUtil.e("isFirst:" + isFirst);
        LogUtil.e("currentDuration" + currentDuration);
        LogUtil.e("getPlayerDuration" + getPlayerDuration());
        LogUtil.e("FLAG_CHANGED" + isFirst + ":" + currentDuration);
        sendBroadcast(new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_CHANGED).putExtra("currentPosition", isFirst ? currentDuration : 0).putExtra("duration", getPlayerDuration()));

    }

    /**
     * Static with a weak reference, so queued messages don't keep the service reachable. msg.obj
     * holds the clip delay in ms from prepare().
     */
    private static class MediaHandler extends Handler {
        WeakReference<MediaPlayerService> mWeekReference;

        public MediaHandler(MediaPlayerService mService) {
            mWeekReference = new WeakReference<MediaPlayerService>(mService);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            MediaPlayerService mService = mWeekReference.get();
            if (mService != null) {
                final int altime = (int) msg.obj;
                LogUtil.e("定时时间：" + altime);
                LogUtil.e("定时初始化完成  handler");
                LogUtil.e("定时初始化完成  obj:" + msg.obj);
                // Only built here, not started; the runnable starts it after mPlayer.start(). When
                // it fires it pauses the main track, starts the clip and advances secondNowCount.
                mService.countDownTimer = new CountDownTimer(altime, altime) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.e("定时器完成");
                        if (mService.mPlayer != null) {
                            mService.mPlayer.pause();
                        }
                        if (mService.secondMediaPlayer != null) {
                            mService.secondMediaPlayer.start();
                        }
                        mService.secondNowCount++;
                    }
                };
            }
        }
    }
    /**
     * Platform MediaPlayer used for the clips. Its only override passes the listener straight to
     * the superclass.
     */
    private class MyMediaPlayer extends MediaPlayer {

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            super.setOnCompletionListener(listener);
        }

    }
}
