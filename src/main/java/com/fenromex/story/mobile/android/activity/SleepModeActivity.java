/*
 * Runs a sleep mode screen where the user picks a downloaded story as a sleep sound, chooses a
 * delay of 1 to 60 minutes on a wheel, and starts or stops a timed alarm. onCreate restores
 * earlier choices from per-user SharedPreferences, loads stories from the local database, and
 * wires two switches, a one-item list and the start button. The item opens TagOrTypeActivity, and
 * onActivityResult brings the picked story back. Starting saves settings, schedules a SLEEP_MODE
 * alarm and records the volume; stopping cancels the alarm and restores the volume.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.liangmutian.mypicker.LoopView;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.SimpleItemTouchHelperCallback;
import com.fenromex.story.mobile.android.widget.SlideSwitchView;

import java.util.ArrayList;

public class SleepModeActivity extends CompatStatusBarActivity {
    RelativeLayout goBackRL;
    TextView startBtn;
    RecyclerView mRecyclerView;
    CheckBox mCheckBox;
    SlideSwitchView mSlideSwitchView, mSlideSwitchView2;
    ArrayList<StoryInformation> storyInformations;
    /**
     * isStart mirrors IS_SLEEP_MODE_START. It decides both the button label and which branch the
     * start button runs.
     */
    boolean isStart = true;
    boolean soundStart = true;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    /**
     * Delay in minutes, from 1 to 60 to match the wheel entries. A stored value selects wheel
     * index time - 1.
     */
    int time = 1;
    public static final String IS_SLEEP_MODE_SOUND = "is_sleep_mode_sound";
    public static final String IS_SLEEP_MODE_START = "isSleepModeStart";  //是否正在处于睡眠模式
    public static final String SLEEP_TIME_INTERVAL = "sleep_time_interval"; // 睡眠时间段
    public static final String SET_SLEEP_TIME = "set_sleep_time";           // 设置了几点几分
    public static final String CURRENT_VOLUME = "currentVolume";            // 记忆当前的音量
    /**
     * isChooseType and mItems follow the same order as storyInformations, so index i in the picker
     * result maps back to storyInformations.get(i).
     */
    boolean[] isChooseType;
    String[] mItems;
    SleepModeAdapter sleepModeAdapter;
    LoopView mLoopView;
    /**
     * Target index for fling scrolling, clamped to the range 0 to getItemCount() - 1. With the
     * adapter's single item, that range is just 0.
     */
    int currentPosition = 0;
    StoryInformation baseStoryInformation;//当前选择播放的音频

    /**
     * The sound switch sets this to -1 when it is turned off. The start button stores the value
     * under the key "nid".
     */
    int nid = -1;//入睡音nid

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // On KITKAT and later, the toolbar takes the activity color and the status bar becomes
        // immersive in that color. Older versions hide both the toolbar and the bar view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int effectActionBarTitleColor = ContextCompat.getColor(this, R.color.commandColorActvity);
            toolbar.setBackgroundColor(effectActionBarTitleColor);
            setImmersiveStatusBar(true, effectActionBarTitleColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        mCheckBox = (CheckBox) findViewById(R.id.cb_record_if_pinyin);
        startBtn = (TextView) findViewById(R.id.tv_all_count);
        goBackRL = (RelativeLayout) findViewById(R.id.backup_bottom_relative);
        goBackRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String userName = MyConstant.getUserName(this);
        // Preferences are keyed by user name plus User_Config, so each account keeps its own sleep
        // settings.
        sharedPreferences = getSharedPreferences(userName + SharedPreferenceUtils.User_Config, MODE_PRIVATE);
        isStart = sharedPreferences.getBoolean(IS_SLEEP_MODE_START, false);
        soundStart = sharedPreferences.getBoolean(IS_SLEEP_MODE_SOUND, true);
         time = sharedPreferences.getInt(SLEEP_TIME_INTERVAL, 1);
        LogUtil.e("时间："+time);
         // Without a stored value, nid starts at 1, so a downloaded story with nid 1 is
         // preselected.
         nid = sharedPreferences.getInt("nid", 1);
        LogUtil.e("nid:"+nid);
        mSlideSwitchView2 = (SlideSwitchView) findViewById(R.id.fragment_command_rl_ssv_start_2);
        // Both the second switch and the check box start from the stored sound flag, which
        // defaults to true.
        mSlideSwitchView2.setChecked(soundStart);
        mCheckBox.setChecked(soundStart);
        if (isStart) {
            startBtn.setText("停  止");
        } else {
            startBtn.setText("开  始");
        }
        // One editor serves the whole activity. Values put after apply, such as CURRENT_VOLUME,
        // are still written by the commit in onDestroy.
        editor = sharedPreferences.edit();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(SleepModeActivity.this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
        DBManager dbManager = new DBManager(SleepModeActivity.this, DBHelper.getDBName(SleepModeActivity.this));
        // Loads every story whose download state is not DOWNLOAD_DELETE, newest download first.
        // This order becomes the index order the picker uses.
        ArrayList<StoryInformation> arrayListDB = (ArrayList) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_downloaded_state != ?", new String[]{"DOWNLOAD_DELETE"}, null, null, "story_downloaded_time desc");
        storyInformations = new ArrayList<StoryInformation>();
        mSlideSwitchView = (SlideSwitchView) findViewById(R.id.fragment_command_rl_ssv_start_1);

        // Copies each row and looks for the story matching the restored nid; if several match, the
        // last one wins. A match turns the first switch on. With no match, baseStoryInformation
        // stays null and the item shows no title.
        for (int i = 0; i < arrayListDB.size(); i++) {
            StoryInformation storyInformation = arrayListDB.get(i);
            storyInformations.add(storyInformation);
            if (nid==storyInformation.getStoryNid())
            {
                baseStoryInformation=storyInformation;
                LogUtil.e(baseStoryInformation.getStoryName());
                mSlideSwitchView.setChecked(true);

            }
        }

        // Turning the first switch on takes nid from the current story, keeping the old nid when
        // no story is set. Turning it off sets nid to -1 and also turns the sound switch off, so
        // sound cannot stay on without a story.
        mSlideSwitchView.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
            @Override
            public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
                LogUtil.e("check:" + isChecked);
                if (isChecked) {
                    if (baseStoryInformation != null) {
                        nid = baseStoryInformation.getStoryNid();

                    }
                } else {
                    nid = -1;
                    mSlideSwitchView2.setChecked(false);
                }
                LogUtil.e("nid:" + nid);
            }
        });
        mSlideSwitchView2.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
            @Override
            public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
                // The sound switch depends on the story switch: changing it while the story switch
                // is off turns the story switch back on.
                if (!mSlideSwitchView.getChecked())
                {
                    mSlideSwitchView.setChecked(true);
                }
            }
        });
        // The adapter receives the story matched from the database, which may be null.
        sleepModeAdapter = new SleepModeAdapter(baseStoryInformation);
        new SimpleItemTouchHelperCallback(sleepModeAdapter);
        new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LogUtil.e("onScroll");
                mRecyclerView.scrollBy((int) distanceX, (int) distanceY);

                return false;
            }


            @Override
            public void onLongPress(MotionEvent e) {

            }

            // A horizontal swipe longer than 100 pixels moves currentPosition one step: a left
            // swipe goes forward and a right swipe goes back, then the value is clamped. For
            // example, with 1 item, position 0 plus one gives 1, which clamps back to 0.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                LogUtil.e("e1.getX():" + e1.getX());
                LogUtil.e("e2.getX():" + e2.getX());
                int countAll = sleepModeAdapter.getItemCount();
                if (e1.getX() - e2.getX() > 100) {
                    // 向左
                    currentPosition++;

                    if (currentPosition >= countAll) {
                        currentPosition = countAll - 1;
                    }
                } else if ((e2.getX() - e1.getX()) > 100) {
                    currentPosition--;
                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                }
                mRecyclerView.smoothScrollToPosition(currentPosition);
                return false;
            }
        });
        mRecyclerView.setAdapter(sleepModeAdapter);
        mLoopView = (LoopView) findViewById(R.id.loop_year);
        final ArrayList<String> arrayList = new ArrayList<String>();
        // Wheel entries are the strings "1" to "60", so index i holds the minute value i + 1.
        for (int i = 1; i < 61; i++) {
            arrayList.add(i + "");
        }
        mLoopView.setArrayList(arrayList);
        mLoopView.setCyclic(true);
        mLoopView.setTextColor(Color.BLACK);
        mLoopView.setwidthMultiple(1);
        mLoopView.setItem(5);
        // The wheel wraps around and opens at the stored delay; for example, time 15 selects index
        // 14.
        mLoopView.setCurrentItem(time - 1);
        mLoopView.updateAll();
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveScreenBrightness returns true, so each tap toggles isStart and runs one of
                // the two branches.
                boolean canSave = saveScreenBrightness();
                if (canSave) {
                    isStart = !isStart;

                    if (isStart) {
                        //启动闹钟
                        startBtn.setText("停  止");
                        // Reads the selected minutes from the wheel. For example, index 14 parses
                        // to 15, which sets the alarm at now + 1000 * 60 * 15 = now + 900000 ms.
                        int i = mLoopView.getCurrentItem();


                        time = Integer.parseInt(arrayList.get(i));


                        LogUtil.e("时间:" + time);
                        MyAlarmUtil myAlarmUtil = new MyAlarmUtil(SleepModeActivity.this);
                        long nowTime = System.currentTimeMillis();
                        myAlarmUtil.setAlarm(System.currentTimeMillis() + (1000 * 60 * time), MyAlarmUtil.SLEEP_MODE);
                        // Stores the start flag, chosen nid, sound switch state, start timestamp
                        // and delay, then applies them before the screen closes.
                        editor.putBoolean(IS_SLEEP_MODE_START, true);
                        editor.putInt("nid", nid);
                        editor.putBoolean(IS_SLEEP_MODE_SOUND, mSlideSwitchView2.getChecked());
                        editor.putLong(SET_SLEEP_TIME, nowTime);
                        editor.putInt(SLEEP_TIME_INTERVAL, time);
                        editor.apply();
                        CustomToast.showToast(SleepModeActivity.this, "进入睡眠播放模式");
                        //停止播放录音
                        MediaPlayerManager mediaPlayerManager = MyApplication.getInstance().getMediaPlayerManager();
                        // The player is toggled only when its state differs from STATE_PLAYER.
                        if (MediaPlayerManager.STATE_PLAYER != mediaPlayerManager.getPlayerState()) {
                            mediaPlayerManager.pauseOrPlayer();
                        }

                        //保存当前音量
                        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // This volume is put after apply, so it reaches storage through the commit
                        // in onDestroy, which follows finish().
                        editor.putInt(CURRENT_VOLUME, currentVolume);

                        finish();
                    } else {
                        //取消闹钟
                        startBtn.setText("开  始");
                        // Cancelling uses the same SLEEP_MODE type that the start branch
                        // scheduled.
                        MyAlarmUtil myAlarmUtil = new MyAlarmUtil(SleepModeActivity.this);
                        myAlarmUtil.cancelAlarm(MyAlarmUtil.SLEEP_MODE);
                        editor.putBoolean(IS_SLEEP_MODE_START, false);

                        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        // Restores the volume saved at start, or 0 if none was stored, without
                        // playing a sound or vibrating.
                        int currentVolume = sharedPreferences.getInt(CURRENT_VOLUME, 0);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        editor.apply();

                        //停止播放录音
                        MediaPlayerManager mediaPlayerManager = MyApplication.getInstance().getMediaPlayerManager();
                        mediaPlayerManager.stopDownSound();
                    }
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // commit writes any edits still pending synchronously, including CURRENT_VOLUME put after
        // the last apply.
        super.onDestroy();
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("requestCode:" + requestCode);
        // 0x1280 matches the request sent from the adapter's item click; other results are
        // ignored.
        if (requestCode == 0x1280 && resultCode == TagOrTypeActivity.OK) {
            boolean[] positions = data.getBooleanArrayExtra("return_position");
            this.isChooseType = positions;
            // Every flagged index becomes the chosen story, so with several flags the last one
            // wins. A choice turns both switches on and refreshes the item title.
            for (int i = 0; i < isChooseType.length; i++) {
                if (isChooseType[i]) {
                    nid = storyInformations.get(i).getStoryNid();
                    baseStoryInformation = storyInformations.get(i);
                    sleepModeAdapter.setStoryInformation(baseStoryInformation);
                    sleepModeAdapter.notifyDataSetChanged();
                    LogUtil.e("nid:" + nid);
                    mSlideSwitchView.setChecked(true);
                    mSlideSwitchView2.setChecked(true);
                }
            }

        }
    }

    /**
     * 设置当前屏幕亮度的模式<br>
     * SCREEN_BRIGHTNESS_MODE_AUTOMATIC=1 为自动调节屏幕亮度<br>
     * SCREEN_BRIGHTNESS_MODE_MANUAL=0 为手动调节屏幕亮度
     */
    public void setScrennManualMode() {
        // Switches the brightness mode to manual only when it is automatic. A missing setting is
        // logged and left unchanged.
        ContentResolver contentResolver = getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获得屏幕亮度值
     */
    private int getScreenBrightness() {
        // Returns 125 when the brightness setting is absent.
        ContentResolver contentResolver = getContentResolver();
        int defVal = 125;
        return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, defVal);
    }

    private boolean saveScreenBrightness() {
        return true;
    }

    /**
     * Shows one item for the chosen story. That story is held apart from storyInformations and is
     * replaced through setStoryInformation.
     */
    private class SleepModeAdapter extends RecyclerView.Adapter {
        public StoryInformation getStoryInformation() {
            return mStoryInformation;
        }

        public void setStoryInformation(StoryInformation storyInformation) {
            mStoryInformation = storyInformation;
        }

        StoryInformation mStoryInformation;

        public SleepModeAdapter(StoryInformation storyInformations) {
            mStoryInformation = storyInformations;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sleep, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent startTagIntent = new Intent(SleepModeActivity.this,
                            TagOrTypeActivity.class);
                    // Names and selection flags are rebuilt on every click from storyInformations.
                    // Only stories whose nid equals the current nid are marked, so with nid -1
                    // nothing is preselected unless a story has nid -1.
                    mItems = new String[storyInformations.size()];
                    for (int i = 0; i < storyInformations.size(); i++) {
                        mItems[i] = storyInformations.get(i).getStoryName();
                    }
                    isChooseType = new boolean[storyInformations.size()];
                    for (int i = 0; i < storyInformations.size(); i++) {
                        if (nid==storyInformations.get(i).getStoryNid())
                        {
                            isChooseType[i]=true;
                        }else
                        {
                            isChooseType[i]=false;
                        }

                    }

                    // The extras carry the names, flags, title and a max of 1. The result returns
                    // through onActivityResult under request code 0x1280.
                    startTagIntent.putExtra("storyName", mItems);
                    startTagIntent.putExtra("item_select", isChooseType);
                    startTagIntent.putExtra("title", "选择您助眠的故事");
                    startTagIntent.putExtra("max", 1);
                    startActivityForResult(startTagIntent, 0x1280);
                }
            });
            if (mStoryInformation != null) {
                myViewHolder.storyName.setText(mStoryInformation.getStoryName());
            }

        }

        @Override
        public int getItemCount() {
            // Fixed at one item whatever the size of storyInformations, because the list shows
            // only the chosen story.
            return 1;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            private TextView storyName; //故事名字
            private ImageView storyBtnPlay;
            RelativeLayout mRelativeLayout;

            /**
             * Looks up the title, the play icon and the clickable container inside the item
             * layout.
             */
            MyViewHolder(View itemView) {
                super(itemView);
                storyName = (TextView) itemView.findViewById(R.id.title);
                storyBtnPlay = (ImageView) itemView.findViewById(R.id.fragment_planfavorite_list_btnplay);
                mRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.lyout_0);

            }
        }
    }
}
