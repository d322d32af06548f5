/*
 * Runs the full-screen story player. It starts and binds the playback service through
 * MediaPlayerManager, and it reflects that service's state on a seek bar, time labels, a cover
 * image and buttons. It also manages named play lists, which are stored as the story_list_name
 * column of the story table. onCreate builds the four popups and wires their listeners before it
 * registers the three receivers, which then feed playback progress, download results and
 * child-mode requests back into those views. Most actions read story rows through DBManager,
 * filter them into adapter lists, and write changes back by URL or row id. The fields
 * defalutStory, changeSpName and the play-list popup's title text carry state between the buttons,
 * the popups and the service connection callback.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.PlayHistoryListAdapter;
import com.fenromex.story.mobile.android.adapter.PlayListListAdapter;
import com.fenromex.story.mobile.android.adapter.SelectListListAdapter;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.ItemOfListDo;
import com.fenromex.story.mobile.android.biz.LikedHandler;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.MyItemTouchCallback;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.ChildModelService;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.ImageLoadOptions;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.CustomAlertDialog;
import com.fenromex.story.mobile.android.widget.MoreDialog;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;
import com.fenromex.story.mobile.android.widget.ScrollerLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlayerActivity extends CompatStatusBarActivity {
    /**
     * Registered in onCreate for the music broadcast action and unregistered in onDestroy. It is
     * the main path by which playback progress and player state reach the views.
     */
    private MediaPlayerBroadcastReceiver mediaPlayerBroadcastReceiver;
    private DownLoadBroadcastRecevier downLoadBroadcastRecevier;
    private ChildBroadcastReceiver childBroadcastReceiver;
    /**
     * Created and bound in onCreate. Every playback action, state query and seek in this activity
     * goes through this one instance, and onDestroy unbinds its service.
     */
    private MediaPlayerManager mediaPlayerManager;
    //播放设置的popuwindow
    private PopupWindow popPlayList, popSelectList, popListManager, popPlayHistory;
    private ListView listviewManager;//弹出列表里面的listview

    private Button popListManagerDelete, popListManagerChange;//删除和修改名字的按钮
    private ListView popSelectListView;//popSelectList里面对应的listview
    private Button popSelectListAddList;//新建列表的按钮
    private ListView popListview;//播放历史记录里面的列表
    private ImageView popPlayHistoryBack, popPlayHistoryClear;//播放历史记录的后退和清楚按钮
    private RelativeLayout mRelativeLayout;
    private ImageView popPlayListSelectlist, popPlayListManager, popPlayListAdd, popPlayListBack, popPlayListPlay;
    //播放列表的添加，清楚，返回,播放列表
    private ImageView addListBtn;
    private ImageView goBackListManager;
    private PlayListListAdapter playListListAdapter;//播放列表的适配器
    private PlayHistoryListAdapter playHistoryAdapter;//播放历史记录的适配器
    private MyBaseAdapter myBaseAdapter;
    SelectListListAdapter selectListListAdapter;
    private RecyclerView recyclerView;
    /**
     * Holds the full, unfiltered result of the last history query. The clear-history confirmation
     * walks this list, so it resets every stored row, not only the rows with a played time that
     * the popup shows.
     */
    private List<Object> popPlayHistoryStoryInformations;
    /**
     * Scratch result shared by many list queries. Each caller overwrites it before reading it, so
     * it carries no lasting state between calls.
     */
    private List<Object> popPlayListStoryInformations;
    private List<Object> popSelectListStoryInformations;
    private DBManager dbManager = null;
    /**
     * 播放控制
     */
    @ViewInject(R.id.btn_playeractivity_comment)
    private ImageView commentBtn;
    @ViewInject(R.id.iv_favorite)
    private ImageView favoriteBtn;

    /**
     * True only between the start and the end of a user drag on the seek bar while the player is
     * playing or paused. While it is set, FLAG_CHANGED broadcasts leave the bar and the labels
     * alone, so service updates do not move the thumb under the user's finger.
     */
    private boolean isSeekDrag = false;
    @ViewInject(R.id.btn_playeractivity_playhistory)
    private ImageButton playHistory;//播放历史记录
    @ViewInject(R.id.btn_playeractivity_playlist)
    private ImageButton playList;//播放列表

    @ViewInject(R.id.btn_playeractivity_next)
    private Button next;//下一首

    @ViewInject(R.id.btn_playeractivity_previous)
    private ImageView previous;//上一首

    @ViewInject(R.id.ib_playeractivity_play_pause)
    private ImageButton ib_playeractivity_play_pause;//播放和暂停


    @ViewInject(R.id.tv_all_story_text)
    private TextView tvAllStoryText;//简介


    @ViewInject(R.id.btn_playeractivity_seektogo)
    private ImageButton seekToGo;//快进

    @ViewInject(R.id.btn_playeractivity_seektoback)
    private ImageButton seekToBack;//快退

    @ViewInject(R.id.btn_playeractivity_loop)
    private ImageView loop;//循环

    @ViewInject(R.id.btn_playeractivity_share)
    private ImageView sharedBtn;//分享

    private BaseOnClickListeren baseOnClickListeren;

    @ViewInject(R.id.btn_playeractivity_like)
    private ImageView likedBtn;//点赞
    /**
     * Mirrors story_liked_state of the current story's stored row. setLiked uses it to choose
     * between the like request and the cancel request. It changes only after a successful request,
     * in changeLike, or when the views are reset.
     */
    private boolean isLiked = false;
    @ViewInject(R.id.image_play_bg_image)
    private ImageView imagePlayBg;

    /*上部分icon*/
    @ViewInject(R.id.btn_playeractivity_goback)
    private ImageView Back;//返回
    @ViewInject(R.id.btn_playeractivity_more)
    private ImageView moreBtn;//定时等操作
    @ViewInject(R.id.sb_playeractivity_music_seekbar)
    private SeekBar sb_playeractivity_music_seekbar;//音乐进度条
    @ViewInject(R.id.tv_playeractivity_music_start_time)
    private TextView tv_playeractivity_music_start_time;//当前播放到的时间
    @ViewInject(R.id.tv_playeractivity_music_duration_time)
    private TextView tv_playeractivity_music_duration_time;//歌曲时长
    @ViewInject(R.id.tv_playeractivity_music_title)
    private TextView tv_playeractivity_music_title;//歌曲名字
    @ViewInject(R.id.btn_playeractivity_replay)
    private ImageButton replayBtn;
    @ViewInject(R.id.one_dop)
    private ImageView dop1;
    @ViewInject(R.id.two_dop)
    private ImageView dop2;

    /**
     * Toolbar
     */
    Toolbar toolbar;

    private CustomAlertDialog.Builder builder;
    /**
     * Static, so it outlives any single activity object. onDestroy dismisses it and sets it to
     * null, and only then does a later instance build a new dialog.
     */
    private static CustomAlertDialog mCustomAlertDialog;
    private MyAlertDialog mMyAlertDialog;
    /**
     * The story that play, next, previous and the seek buttons fall back to when the service has
     * nothing loaded. It is set from the launching intent, from the first row of any list loaded
     * into the play-list popup, and by the connection listener. initPlayerAndViewData clears it.
     */
    private StoryInformation defalutStory = null;
    /**
     * Empty starting list for MyBaseAdapter. updateSelectList replaces the adapter's list through
     * setData, so after the first refresh this field no longer holds the adapter's names.
     */
    private ArrayList<String> baseArray = new ArrayList<String>();
    /**
     * Tracks a list-manager edit of the list currently titled in the play-list popup. The values
     * are 0 for none, 1 when the tapped row is that list, 2 after that list was renamed, and 3
     * after it was deleted. The list_go_back handler acts on 2 and 3 to refresh the popup, then
     * sets the value back to 0.
     */
    private int changeSpName = 0;
    private TextView noUseTitle;
    private EditText inputPlayerListName;//新建即将时播放列表的名字
    private EditText inputPlayerChangeName;//重命名名字
    private TextView popPlayListPlayerListName;//播放列表名字
    private MyApplication app;

    /**
     * Created in onCreate before initListeners, so the more button can hand it to MoreDialog.
     */
    private MyPlayHandler mHandler;

    /**
     * Refers to the activity only through a WeakReference, so a queued message does not keep a
     * finished activity in memory. Once the activity has been collected, incoming messages are
     * ignored.
     */
    private static class MyPlayHandler extends Handler {

        WeakReference<PlayerActivity> mWeekReference;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayerActivity mPlayerActivity = mWeekReference.get();
            if (mPlayerActivity != null) {
                // Codes 212 and 213 both carry a StoryInformation in msg.obj and build the same
                // path: the storage root, the stored login name, "/story/", the story name and
                // ".pau". They differ only in the activity they open, ChangePAUPointAcitvity or
                // TextReadActivity. Code 323 only shows an error toast.
                if (msg.what == 212) {
                    StoryInformation storyInformationGet = (StoryInformation) msg.obj;
                    Intent intent = new Intent(mPlayerActivity.getBaseContext(), ChangePAUPointAcitvity.class);
                    intent.putExtra("path", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mPlayerActivity.getBaseContext(), "uesrIsLogin", "name") + "/story/" + storyInformationGet.getStoryName() + ".pau");
                    intent.putExtra("myStory", storyInformationGet);
                    intent.putExtra("from", "playerActivity");
                    mPlayerActivity.startActivity(intent);
                }
                if (msg.what == 213) {
                    StoryInformation storyInformationGet = (StoryInformation) msg.obj;
                    Intent intent = new Intent(mPlayerActivity.getBaseContext(), TextReadActivity.class);
                    intent.putExtra("path", MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mPlayerActivity.getBaseContext(), "uesrIsLogin", "name") + "/story/" + storyInformationGet.getStoryName() + ".pau");
                    intent.putExtra("myStory", storyInformationGet);
                    intent.putExtra("from", "playerActivity");
                    mPlayerActivity.startActivity(intent);
                }
                if (msg.what == 323) {
                    CustomToast.showToast(mPlayerActivity.getBaseContext(), mPlayerActivity.getString(R.string.pau_error));
                }
            }
        }

        public MyPlayHandler(PlayerActivity mPlayerActivity) {
            mWeekReference = new WeakReference<>(mPlayerActivity);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_new);
        /**
         * Toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        changeBarColor(R.color.colorPrimaryDark);
        // Injection fills every @ViewInject field, so no injected view may be used before this
        // call. toolbar is looked up by hand above because changeBarColor needs it first.
        x.view().inject(this);
        app = MyApplication.getInstance();
        // The connection listener is set before the service is started and bound, so the
        // connection callback has a target from the first bind.
        mediaPlayerManager = new MediaPlayerManager(PlayerActivity.this);
        mediaPlayerManager.setConnectionListener(mConnectionListener);
        mediaPlayerManager.startAndBindService();
        Intent intent = getIntent();
        //获取连接中的intent的数据，根据数据判断当前的播放状态

        if (intent != null || (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null)) {
            //如果正在播放拿到正在播放的信息，否者拿到传过来的值做初始化
            if (mediaPlayerManager.getStoryInformation() != null) {
                defalutStory = mediaPlayerManager.getStoryInformation();
                LogUtil.e("storyname " + defalutStory.getStoryName());
            } else {
                // The intent may carry no "defalutStory" extra. In that case defalutStory stays
                // null, and the views keep their layout defaults until a broadcast or the
                // connection listener fills them.
                defalutStory = (StoryInformation) intent.getSerializableExtra("defalutStory");
                if (defalutStory != null) {
                    LogUtil.e("storyname " + defalutStory.getStoryName());
                }
            }
            if (defalutStory != null) {
                // A local picture path takes priority over the network URL. It is wrapped in the
                // image loader's file scheme so the loader reads it from disk. When the story has
                // neither, the layout's image stays in place.
                if (defalutStory.getStoryLocalPicture() != null && !defalutStory.getStoryLocalPicture().equals("")) {
                    LogUtil.e("有本地图片");
                    String imageUrl = ImageDownloader.Scheme.FILE.wrap(defalutStory.getStoryLocalPicture());
                    ImageLoader.getInstance().displayImage(imageUrl, imagePlayBg, ImageLoadOptions.getImageLoadOptions());

                } else if (defalutStory.getStoryPictureUrl() != null && !defalutStory.getStoryPictureUrl().equals("")) {
                    LogUtil.e("有网络地址图片:" + defalutStory.getStoryPictureUrl());
                    ImageLoader.getInstance().displayImage(defalutStory.getStoryPictureUrl(), imagePlayBg, ImageLoadOptions.getImageLoadOptions());

                } else {
                    LogUtil.e("什么图片都没有");
                }

                LogUtil.e("defalutStory.getStoryName():" + defalutStory.getStoryName());
                tv_playeractivity_music_title.setText(defalutStory.getStoryName());
                // The resume point comes from the last two digits of storyPlayedTime, read as a
                // percentage, minus 10000. Example: a played time of 250 gives 250 % 100 = 50, so
                // 0.5; with a duration of 600000 the position is 300000 - 10000 = 290000. The
                // result is clamped at 0, so a story with little progress starts from the
                // beginning.
                double progress = defalutStory.getStoryPlayedTime() % 100 * 0.01;
                int currentDuration = (int) (defalutStory.getStoryDurationTime() * progress) - 10000;
                if (currentDuration < 0) {
                    currentDuration = 0;
                }
                int duration = (int) defalutStory.getStoryDurationTime();
                // The max is set before the progress so that the saved position is not clipped by
                // the bar's previous max.
                sb_playeractivity_music_seekbar.setMax(duration);
                sb_playeractivity_music_seekbar.setProgress(currentDuration);
                tv_playeractivity_music_start_time.setText(Common.formatSecondTime(currentDuration));
                tv_playeractivity_music_duration_time.setText(Common.formatSecondTime(duration));

                mediaPlayerManager.setStoryInformations(defalutStory);
            }
        }
        mHandler = new MyPlayHandler(PlayerActivity.this);
        // dbManager must exist before init and the changeLike call below, because
        // popPlaySelectList, popPlayListList and changeLike all query it.
        dbManager = new DBManager(PlayerActivity.this, DBHelper.getDBName(PlayerActivity.this));
        LogUtil.e("onCreate: ");
        // init creates all four popups and their inner views, and initListeners attaches listeners
        // to those views, so the two must run in this order.
        init();
        initListeners();

        // The receivers are registered only after the views, the adapters and dbManager exist,
        // because their handlers write to all three as soon as a broadcast arrives.
        downLoadBroadcastRecevier = new DownLoadBroadcastRecevier();
        registerAppReceiver(downLoadBroadcastRecevier, new IntentFilter("com.fenromex.story.mobile.download.brocast"));

        mediaPlayerBroadcastReceiver = new MediaPlayerBroadcastReceiver();
        registerAppReceiver(mediaPlayerBroadcastReceiver, new IntentFilter("com.fenromex.story.mobile.music.brocast"));
        changeLike();

        // Sets the favorite icon from the in-memory story's state. changeFavorite reads the stored
        // row instead, and onServiceConnected repeats this same check once the service is bound.
        if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null) {
            LogUtil.e("mediaPlayerManager:" + mediaPlayerManager.getStoryInformation().toString());

            if (mediaPlayerManager.getStoryInformation().getStoryFavoriteState() != null && mediaPlayerManager.getStoryInformation().getStoryFavoriteState().equals("TRUE")) {
                favoriteBtn.setBackgroundResource(R.drawable.image_favourite_true);
            } else {
                favoriteBtn.setBackgroundResource(R.drawable.image_favourite_false);
            }
        }
        // Registered last. Its flag "1" shows the child-mode dialog and its flag "2" refreshes the
        // history popup.
        childBroadcastReceiver = new ChildBroadcastReceiver();
        registerAppReceiver(childBroadcastReceiver, new IntentFilter("com.fenromex.story.mobile.brocast.lock"));
    }

    /**
     * 注册只接收本应用广播的接收器
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the overload that takes a flags argument is used. Below that, the plain
        // two-argument overload is called. Every receiver registered here is unregistered in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 == Context.RECEIVER_NOT_EXPORTED
            registerReceiver(receiver, filter, 4);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.e("onStart");

    }

    /**
     * Order matters here. popPlayHistoryList and popPlayListList create views and adapters that
     * later steps use. popListManager runs after popPlayListList, so its assignment to addListBtn
     * is the one that remains.
     */
    private void init() {
        setPlayBtn();
        //初始化所有弹出列表
        popPlayHistoryList();
        popPlayListList();
        popPlaySelectList();
        popListManager();
    }

    /**
     * Only the paused and playing states change the icon. In any other state the button keeps
     * whatever background it already had.
     */
    private void setPlayBtn() {
        //播放按钮背景色初始化
        if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PAUSE) {
            LogUtil.e("播放页面----暂停状态");
            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
        } else if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
            LogUtil.e("播放页面----播放状态");
            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);

        }
    }

    /**
     * The popup is built once, full screen and focusable. showPopupWindowListManager only
     * positions it and shows it.
     */
    private void popListManager() {
        WindowManager wm = this.getWindowManager();
        int popwidth = (int) (wm.getDefaultDisplay().getWidth() * 0.6);
        int popheight = (int) (wm.getDefaultDisplay().getHeight() * 0.65);
        //创建Popupwindow窗口管理对象
        View contentViewListManager = LayoutInflater.from(this).inflate(R.layout.popwindow_listmanager, null);
        popListManager = new PopupWindow(contentViewListManager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popListManager.setContentView(contentViewListManager);
        popListManagerDelete = (Button) contentViewListManager.findViewById(R.id.popwindow_listmanager_deletelist);
        popListManagerChange = (Button) contentViewListManager.findViewById(R.id.popwindow_listmanager_listchangename);
        listviewManager = (ListView) contentViewListManager.findViewById(R.id.listview_manager);
        goBackListManager = (ImageView) contentViewListManager.findViewById(R.id.list_go_back);
        // popPlayListList assigned addListBtn from the play-list layout first. This assignment
        // from the list-manager layout replaces it, so initListeners attaches to this button. Both
        // buttons share the id that the click switch tests.
        addListBtn = (ImageView) contentViewListManager.findViewById(R.id.popwindow_playerlist_btn_selectlist);
        myBaseAdapter = new MyBaseAdapter(baseArray);
        listviewManager.setAdapter(myBaseAdapter);
        // Tapping a list name loads that list into the play-list popup. The list's rows come in
        // story_list_order, rows with a null URL are dropped, and the first remaining row becomes
        // defalutStory.
        listviewManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                popListManager.dismiss();
                // The tapped name is read before the names are rebuilt, so it matches the row
                // that was shown.
                final String listName = myBaseAdapter.getItem(position);
                updateSelectList();
                // Ordering by story_list_order shows the list in its stored order. When the list
                // is empty, defalutStory keeps its value, but the adapter is still cleared.
                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{listName}, null, null, "story_list_order asc");
                ArrayList<StoryInformation> arrayList = new ArrayList<>();
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    StoryInformation storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    if (storyInformationTest.getStoryUrl() != null) {
                        arrayList.add(storyInformationTest);
                    }
                }
                if (arrayList.size() != 0) {
                    defalutStory = arrayList.get(0);
                }
                playListListAdapter.setData(arrayList);

                LogUtil.e(listName);
                popPlayListPlayerListName.setText(listName);
                setListTitle();
                //播放列表
                showPopupWindowPlayList();
            }
        });

    }

    /**
     * Returns the screen and the manager to a no-story state: default title and image, zero times,
     * the play icon, liked cleared, and an empty description. It runs for FLAG_RESET, after the
     * current play list is cleared, and when the list shown in the popup is deleted.
     */
    private void initPlayerAndViewData() {
        LogUtil.e("currentPosition 初始化播放列表");

        tv_playeractivity_music_title.setText(R.string.player_list_story_defult_name);
        sb_playeractivity_music_seekbar.setProgress(0);
        ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
        tv_playeractivity_music_start_time.setText("00:00");
        tv_playeractivity_music_duration_time.setText("00:00");
        LogUtil.e("设置默认图片");
        imagePlayBg.setImageResource(R.drawable.image_default_player_activity);
        likedBtn.setBackgroundResource(R.drawable.btn_like_false);
        isLiked = false;
        tvAllStoryText.setText("");
        // changeLike runs after the reset. If the manager still holds a story with a stored row,
        // it restores the like icon from that row.
        changeLike();
        if (mediaPlayerManager != null) {
            // pauseOrPlayer toggles, so it is called only while the player is playing, which makes
            // the call a pause.
            if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
                mediaPlayerManager.pauseOrPlayer();
            }
            mediaPlayerManager.setStoryInformations();
            mediaPlayerManager.setFirstPlay(true);
            defalutStory = null;
            popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
            // Removes the music notification posted under this id, so no notification remains once
            // the player shows no story.
            MusicNotification.getInstance(PlayerActivity.this).cancelMusicNotification(5445818);
        }
    }

    /**
     * The select-list popup is small (35% of the display width by 30% of its height) and not
     * focusable. Its adapter starts empty, and updateSelectList supplies the names whenever lists
     * are managed.
     */
    private void popPlaySelectList() {
        WindowManager wm = this.getWindowManager();
        int popwidth = (int) (wm.getDefaultDisplay().getWidth() * 0.35);
        int popheight = (int) (wm.getDefaultDisplay().getHeight() * 0.3);
        //创建Popupwindow窗口管理对象
        View contentViewSelectList = LayoutInflater.from(this).inflate(R.layout.popwindow_selectlist, null);
        popSelectList = new PopupWindow(contentViewSelectList, popwidth, popheight, false);
        popSelectList.setContentView(contentViewSelectList);
        popSelectListAddList = (Button) contentViewSelectList.findViewById(R.id.popwindow_selectlist_addlist);
        popSelectListView = (ListView) contentViewSelectList.findViewById(R.id.popwindow_selectlist_listview);
        popSelectListStoryInformations = new ArrayList<>();
        TreeSet<String> hashSet = new TreeSet<>();
        ArrayList<String> arrayList = new ArrayList<>();
        popSelectListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);

        selectListListAdapter = new SelectListListAdapter(PlayerActivity.this, arrayList);
        popSelectListView.setAdapter(selectListListAdapter);
    }

    /**
     * Builds the full-screen, focusable history popup. Its adapter starts empty, and
     * updatePlayHistoryList fills it each time the history button is pressed.
     */
    private void popPlayHistoryList() {
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth() * 1;
        int heigth = wm.getDefaultDisplay().getHeight() * 1;
        //创建Popupwindow窗口管理对象
        View contentViewPlayHistory = LayoutInflater.from(this).inflate(R.layout.popwindow_playhistorylist, null);
        popPlayHistory = new PopupWindow(contentViewPlayHistory, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popPlayHistory.setContentView(contentViewPlayHistory);
        popPlayHistoryBack = (ImageView) contentViewPlayHistory.findViewById(R.id.popwindow_playhistorylist_back);
        popPlayHistory.setFocusable(true);
        popPlayHistoryClear = (ImageView) contentViewPlayHistory.findViewById(R.id.popwindow_playhistorylist_clear);
        mRelativeLayout = (RelativeLayout) contentViewPlayHistory.findViewById(R.id.history_rl);
        mRelativeLayout.setFocusable(true);
        mRelativeLayout.setFocusableInTouchMode(true);
        // Returning true consumes every key event that reaches this layout while it has focus, so
        // those keys go no further than this listener.
        mRelativeLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.e("------");
                return true;
            }
        });
        popListview = (ListView) contentViewPlayHistory.findViewById(R.id.popwindow_playhistorylist_listview);
        ArrayList<StoryInformation> arrayList = new ArrayList<>();
        // The adapter receives dbManager and mediaPlayerManager, so both must exist before init
        // runs.
        playHistoryAdapter = new PlayHistoryListAdapter(PlayerActivity.this, arrayList, dbManager, mediaPlayerManager);
        popListview.setAdapter(playHistoryAdapter);
    }

    /**
     * 播放列表
     */
    private void popPlayListList() {
        // Builds the full-screen play-list popup and fills it with its first contents, taken from
        // all rows in story_list_order.
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth() * 1;
        int heigth = wm.getDefaultDisplay().getHeight() * 1;
        View contentViewPopPlayList = LayoutInflater.from(this).inflate(R.layout.popwindow_playerlist, null);
        popPlayList = new PopupWindow(contentViewPopPlayList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popPlayList.setContentView(contentViewPopPlayList);
        popPlayListSelectlist = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_btn_clear);
        popPlayListManager = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_listmanager);
        popPlayListAdd = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_add);
        popPlayListBack = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_back);
        popPlayListPlay = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_play);
        addListBtn = (ImageView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_btn_selectlist);
        recyclerView = (RecyclerView) contentViewPopPlayList.findViewById(R.id.popwindow_playerlist_recyclerView);
        popPlayListPlayerListName = (TextView) contentViewPopPlayList.findViewById(R.id.popwindow_list_playerlist_listname);
        noUseTitle = (TextView) contentViewPopPlayList.findViewById(R.id.pop_player_title_no_use);


        //设置更新播放列表的界面
        popPlayListStoryInformations = new ArrayList<>();
        ArrayList<StoryInformation> arrayStoryInformations = new ArrayList<>();
        popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_list_order asc");

        for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
            StoryInformation storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);

            // A row is kept when it has a URL and is not in the literal default-list name. A row
            // in that default list is kept only if its SQL id equals the manager's current song
            // id.
            if (storyInformationTest.getStoryUrl() != null && !"默认播放列表".equals(storyInformationTest.getStoryPlayerList())) {
                arrayStoryInformations.add(storyInformationTest);
            } else if ("默认播放列表".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStorySQLId() == mediaPlayerManager.getSongId()) {
                arrayStoryInformations.add(storyInformationTest);
                popPlayListAdd.setEnabled(false);
                popPlayListManager.setEnabled(false);
            }
        }


        // These calls run after the loop, so the buttons always end with Add enabled, Play
        // disabled and Manager enabled, whatever the loop set.
        popPlayListAdd.setEnabled(true);
        popPlayListPlay.setEnabled(false);
        popPlayListManager.setEnabled(true);

        // This adapter instance lasts for the life of the activity. Every later refresh goes
        // through setData rather than creating a new adapter.
        playListListAdapter = new PlayListListAdapter(arrayStoryInformations, dbManager, mediaPlayerManager);
        recyclerView.setAdapter(playListListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A tap only records the selected row and redraws it highlighted. It does not start
        // playback.
        playListListAdapter.setOnItemClickListener(new PlayListListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //记录选中的item
                playListListAdapter.setSelectItem(position);
                //刷新适配器
                playListListAdapter.notifyDataSetChanged();
            }
        });
        //注册item的ItemTouchHelper.Callback回调类，实现侧滑删除、拖拽效果
        ItemTouchHelper.Callback callback = new MyItemTouchCallback(playListListAdapter);
        // The helper is attached to this RecyclerView once, with a callback built around
        // playListListAdapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * 更新播放列表的方法
     */
    private void updatePlayListList() {
        // Rebuilds the play-list popup around the current story. With a loaded story, it first
        // re-reads that story's stored row by URL. Trial stories and stories without a list then
        // show only the row whose id is the current song id, and other stories show their named
        // list. With nothing loaded, it applies the same choice to the first row of the whole
        // table. Each non-empty result also makes its first row defalutStory.
        LogUtil.e("更新播放列表");

        StoryInformation storyInformationTest = null;
        ArrayList<StoryInformation> arrayList = new ArrayList<>();
        if (mediaPlayerManager.getStoryInformation() != null) {
            LogUtil.e("正在播放为空");
            storyInformationTest = mediaPlayerManager.getStoryInformation();
            // If no stored row has this URL, the manager's in-memory story is used as it is.
            ArrayList<Object> arrayStoryInformations = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{storyInformationTest.getStoryUrl()}, null, null, null);
            if (arrayStoryInformations != null && arrayStoryInformations.size() != 0) {
                storyInformationTest = (StoryInformation) arrayStoryInformations.get(0);
            }
            // A trial story is shown alone: the scan over all rows keeps only those whose SQL id
            // equals getSongId. The branch for a story without a list below does the same.
            if (DownLoadManager.STATE_TESTLISTENING.equals(storyInformationTest.getStoryState())) {

                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    if (storyInformationTest.getStorySQLId() == mediaPlayerManager.getSongId()) {
                        arrayList.add(storyInformationTest);
                        popPlayListAdd.setEnabled(true);
                        popPlayListPlay.setEnabled(true);
                        popPlayListManager.setEnabled(true);
                    }
                }
                if (arrayList.size() != 0) {
                    defalutStory = arrayList.get(0);
                }
                playListListAdapter.setData(arrayList);

            } else if (storyInformationTest.getStoryPlayerList() == null) {

                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    if (storyInformationTest.getStorySQLId() == mediaPlayerManager.getSongId()) {
                        arrayList.add(storyInformationTest);
                        popPlayListAdd.setEnabled(true);
                        popPlayListPlay.setEnabled(true);
                        popPlayListManager.setEnabled(true);
                    }
                }
                if (arrayList.size() != 0) {
                    defalutStory = arrayList.get(0);
                }
                playListListAdapter.setData(arrayList);

            } else {
                // Named list: the rows of that list are read in story_list_order.
                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{storyInformationTest.getStoryPlayerList()}, null, null, "story_list_order asc");
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    // A row is kept if it has a URL and a non-empty list name. A row with an empty
                    // list name is kept only when it is the current song. Example: if the current
                    // story's list name is the empty string, every queried row has "" as well, so
                    // only the row with the current song id remains.
                    if ((storyInformationTest.getStoryUrl() != null && !"".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStoryPlayerList() != null)) {
                        arrayList.add(storyInformationTest);
                        popPlayListAdd.setEnabled(true);
                        popPlayListPlay.setEnabled(true);
                        popPlayListManager.setEnabled(true);
                    } else if (("".equals(storyInformationTest.getStoryPlayerList()) || storyInformationTest.getStoryPlayerList() == null) && storyInformationTest.getStorySQLId() == mediaPlayerManager.getSongId()) {
                        arrayList.add(storyInformationTest);
                        popPlayListAdd.setEnabled(true);
                        popPlayListPlay.setEnabled(true);
                        popPlayListManager.setEnabled(true);
                    }
                }
                if (arrayList.size() != 0) {
                    defalutStory = arrayList.get(0);
                }
                playListListAdapter.setData(arrayList);

                //更新列表名字
                if (storyInformationTest != null) {
                    // storyInformationTest now holds the last row the loop examined, or the
                    // re-read story if the query returned nothing. Its list name becomes the popup
                    // title, and the official list name is used when the list name is empty.
                    if (!"".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStoryPlayerList() != null) {
                        popPlayListPlayerListName.setText(storyInformationTest.getStoryPlayerList());
                        setListTitle();

                    } else {
                        popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
                        setListTitle();
                    }
                }
            }
        } else {

            // Nothing is loaded, so the first row of the whole table in story_list_order decides
            // what the popup shows.
            LogUtil.e("没有播放歌曲");

            //设置更新播放列表的界面
            popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, "story_list_order asc");
            // With an empty table nothing changes: the adapter, the title and defalutStory keep
            // their previous values.
            if (popPlayListStoryInformations.size() == 0) {
                LogUtil.e("popPlayListStoryInformations：为空");

            } else {
                StoryInformation storyInformation1 = (StoryInformation) popPlayListStoryInformations.get(0);
                arrayList = new ArrayList<>();
                List<Object> objects;

                // A trial first row is shown alone. It is matched by its own SQL id, not by the
                // manager's song id.
                if (DownLoadManager.STATE_TESTLISTENING.equals(storyInformation1.getStoryState())) {
                    LogUtil.e("试听");
                    objects = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
                    for (int i = 0; i < objects.size(); i++) {
                        StoryInformation storyInformation = (StoryInformation) objects.get(i);
                        if (storyInformation.getStorySQLId() == storyInformation1.getStorySQLId()) {
                            arrayList.add(storyInformation);
                            popPlayListAdd.setEnabled(true);
                            popPlayListPlay.setEnabled(true);
                            popPlayListManager.setEnabled(true);
                        }
                    }
                    if (arrayList.size() != 0) {
                        defalutStory = arrayList.get(0);
                    }
                    playListListAdapter.setData(arrayList);
                } else {
                    LogUtil.e("不是试听");

                    // If the first row has no list name, arrayList stays empty, so the adapter is
                    // cleared. storyInformationTest also stays null, which skips the title update
                    // below.
                    if (storyInformation1.getStoryPlayerList() != null) {
                        LogUtil.e("storyInformation1 不为空");

                        objects = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{storyInformation1.getStoryPlayerList()}, null, null, "story_list_order asc");
                        for (int i = 0; i < objects.size(); i++) {
                            storyInformationTest = (StoryInformation) objects.get(i);
                            if ((storyInformationTest.getStoryUrl() != null && !"".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStoryPlayerList() != null)) {
                                arrayList.add(storyInformationTest);
                                popPlayListAdd.setEnabled(true);
                                popPlayListPlay.setEnabled(true);
                                popPlayListManager.setEnabled(true);
                            } else if (("".equals(storyInformationTest.getStoryPlayerList()) || storyInformationTest.getStoryPlayerList() == null) && storyInformationTest.getStorySQLId() == mediaPlayerManager.getSongId()) {
                                LogUtil.e("break");
                                // This branch adds the query's first row, not the row that
                                // matched, and stops the scan. Rows already collected stay ahead
                                // of it.
                                arrayList.add((StoryInformation) objects.get(0));
                                popPlayListAdd.setEnabled(true);
                                popPlayListPlay.setEnabled(true);
                                popPlayListManager.setEnabled(true);
                                break;
                            }
                        }
                    }
                    if (arrayList.size() != 0) {
                        LogUtil.e("storyInformations 有数据");
                        defalutStory = arrayList.get(0);
                    }
                    playListListAdapter.setData(arrayList);

                    //更新列表名字
                    if (storyInformationTest != null) {
                        // The title follows the last row examined: its list name when that is
                        // non-empty, otherwise the official list name.
                        if (!"".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStoryPlayerList() != null) {
                            LogUtil.e(storyInformationTest.getStoryPlayerList());
                            popPlayListPlayerListName.setText(storyInformationTest.getStoryPlayerList());
                            setListTitle();

                        } else {
                            popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
                            setListTitle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Either branch hides noUseTitle, so it is GONE after every call.
     */
    private void setListTitle() {
        if (popPlayListPlayerListName.getText().toString().equals(R.string.play_list_official_list_name)) {
            noUseTitle.setVisibility(View.GONE);
        } else {
            noUseTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Three of the four popups close when the activity pauses. popPlayHistory is not closed
        // here and keeps its state across the pause.
        popPlayList.dismiss();
        popListManager.dismiss();
        popSelectList.dismiss();
    }

    /**
     * The history is every stored row whose storyPlayedTime is above zero, in query order.
     * popPlayHistoryStoryInformations keeps the full table for the clear action.
     */
    private void updatePlayHistoryList() {
        ArrayList<StoryInformation> arrayList = new ArrayList<>();
        popPlayHistoryStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
        for (int i = 0; i < popPlayHistoryStoryInformations.size(); i++) {
            StoryInformation storyInformationTest = (StoryInformation) popPlayHistoryStoryInformations.get(i);
            if (storyInformationTest.getStoryPlayedTime() > 0) {
                arrayList.add(storyInformationTest);
            }
        }
        playHistoryAdapter.setData(arrayList);
    }

    /**
     * 更新选择列表
     */
    private void updateSelectList() {
        // A TreeSet gives the names sorted and without duplicates. Example: rows in lists "B", "A"
        // and "B", plus one row with an empty name, produce ["A", "B"]. Null names, empty names
        // and the official list name never appear.
        TreeSet<String> hashSet = new TreeSet<>();
        ArrayList<String> arrayList = new ArrayList<>();

        popSelectListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
        for (int i = 0; i < popSelectListStoryInformations.size(); i++) {
            StoryInformation storyInformationTest = (StoryInformation) popSelectListStoryInformations.get(i);
            if (storyInformationTest.getStoryPlayerList() != null && !"".equals(storyInformationTest.getStoryPlayerList()) && storyInformationTest.getStoryPlayerList() != null && !storyInformationTest.getStoryPlayerList().equals(getString(R.string.play_list_official_list_name))) {
                hashSet.add(storyInformationTest.getStoryPlayerList());
            }
        }

        for (String string : hashSet) {
            LogUtil.e("sss:" + string);
            arrayList.add(string);
        }
        // The same ArrayList object goes to both adapters. MyBaseAdapter's delete and rename
        // actions remove and append names on this object.
        selectListListAdapter.setData(arrayList);
        myBaseAdapter.setData(arrayList);
    }

    /**
     * 每个弹出窗口的显示控制
     */
    private void showPopupWindowListManager() {
        // The offsets are 20% of the display width and height, measured from the left edge. The
        // popup itself was created with MATCH_PARENT, so these values only shift where it is
        // placed.
        WindowManager wm = this.getWindowManager();
        int popwidth = (int) (wm.getDefaultDisplay().getWidth() * 0.2);
        int popheight = (int) (wm.getDefaultDisplay().getHeight() * 0.2);
        // rootview is inflated here and never attached. It is passed only as the parent argument
        // of showAtLocation, as in the other show methods.
        View rootview = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.popwindow_playerlist, null);
        popListManager.setOutsideTouchable(false);
        // A background drawable is set before update and show. Outside touches are turned off, so
        // tapping outside does not dismiss the popup.
        popListManager.setBackgroundDrawable(new BitmapDrawable());
        popListManager.update();
        popListManager.showAtLocation(rootview, Gravity.LEFT, popwidth, popheight);
    }

    private void showPopupWindowPlayHistory() {
        // Shown centered with no offset. This method only shows the popup; callers refresh its
        // contents first, as the history button does with updatePlayHistoryList.
        View rootview = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.activity_player, null);
        popPlayHistory.setOutsideTouchable(false);
        popPlayHistory.setBackgroundDrawable(new BitmapDrawable());
        popPlayHistory.update();
        popPlayHistory.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    /**
     * Every path that opens the play list goes through this method. Callers set the adapter's data
     * and the title before calling it.
     */
    private void showPopupWindowPlayList() {
        View rootview = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.activity_player, null);
        popPlayList.setOutsideTouchable(false);
        popPlayList.setBackgroundDrawable(new BitmapDrawable());
        popPlayList.update();
        popPlayList.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    private void showPopupWindowSelectList() {
        WindowManager wm = this.getWindowManager();
        // Placed 4% of the display width from the left edge and 19% of the display height down.
        int popwidth = (int) (wm.getDefaultDisplay().getWidth() * 0.04);
        int popheight = (int) (wm.getDefaultDisplay().getHeight() * 0.19);
        View rootview = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.popwindow_playerlist, null);
        popSelectList.setOutsideTouchable(false);
        popSelectList.setBackgroundDrawable(new BitmapDrawable());
        popSelectList.update();
        popSelectList.showAtLocation(rootview, Gravity.LEFT, popwidth, popheight);
    }

    /**
     * Parallel arrays for the story-picker dialog opened from popwindow_selectlist_addlist. Index
     * i in each array refers to the same story. They are rebuilt each time that dialog opens and
     * are read when its confirm button runs.
     */
    private boolean[] isCheck;
    private String[] storyName;
    private StoryInformation[] story;

    private void initListeners() {
        // A like goes through the server via setLiked. The stored row changes only after the
        // request succeeds.
        likedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLiked();
            }
        });

        // Changes the current story's favorite state in the stored rows that match its URL. Only
        // the first row that fits one of three cases is changed, and then the handler returns. If
        // no row has the URL, nothing happens and no toast appears.
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dbManager == null) {
                    dbManager = new DBManager(PlayerActivity.this, DBHelper.getDBName(PlayerActivity.this));

                }

                // Without a loaded story there is no URL to query, so the tap only shows a toast.
                if (mediaPlayerManager.getStoryInformation() == null) {
                    CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_story));
                    return;
                }

                List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{mediaPlayerManager.getStoryInformation().getStoryUrl()}, null, null, null);
                if (list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        StoryInformation storyInformationTest = (StoryInformation) list.get(i);

                        // First case, a row that is favorited and not deleted: its favorite state
                        // becomes "DEL". The icon and changeFavorite read this as not favorited,
                        // because only "TRUE" counts.
                        if ("TRUE".equals(storyInformationTest.getStoryFavoriteState()) && !"DEL".equals(storyInformationTest.getStoryState())) {
                            ContentValues values = new ContentValues();
                            values.put("story_favorite_state", "DEL");
                            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?", new String[]{storyInformationTest.getStoryUrl() + ""});

                            // UPDATE_LIST is sent as the "state" extra on the download action, the
                            // same action this activity's DownLoadBroadcastRecevier listens to.
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            favoriteBtn.setBackgroundResource(R.drawable.image_favourite_false);
                            CustomToast.showToast(PlayerActivity.this, "取消收藏");
                            return;
                        } else if (storyInformationTest.getStoryUrl().equals(mediaPlayerManager.getStoryInformation().getStoryUrl()) && "DEL".equals(storyInformationTest.getStoryState())) {
                            // Second case, a row whose story state is "DEL": the row is deleted
                            // and the manager's in-memory story is inserted in its place. The new
                            // row therefore carries whatever fields that object holds.
                            dbManager.deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{storyInformationTest.getStoryUrl() + ""});
                            dbManager.insertStoryInformation(DBHelper.DB_STORY_TABLE, mediaPlayerManager.getStoryInformation());
                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            CustomToast.showToast(PlayerActivity.this, "收藏成功");
                            favoriteBtn.setBackgroundResource(R.drawable.image_favourite_true);
                            return;
                        } else if (storyInformationTest.getStoryUrl().equals(mediaPlayerManager.getStoryInformation().getStoryUrl())) {
                            ContentValues values = new ContentValues();
                            // Third case, any other matching row: the in-memory story's favorite
                            // time is kept if it has one, otherwise the current time is stored,
                            // and the state becomes "TRUE".
                            if (mediaPlayerManager.getStoryInformation().getStoryFavoriteTime() == 0) {
                                values.put("story_favorite_time", System.currentTimeMillis());
                            } else {
                                values.put("story_favorite_time", mediaPlayerManager.getStoryInformation().getStoryFavoriteTime());
                            }
                            values.put("story_favorite_state", "TRUE");
                            dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ?", new String[]{storyInformationTest.getStoryUrl() + ""});

                            MyApplication.getContext().sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                            CustomToast.showToast(PlayerActivity.this, "收藏成功");
                            favoriteBtn.setBackgroundResource(R.drawable.image_favourite_true);
                            return;
                        }
                    }

                }
            }
        });

        //播放进度条初始化
        sb_playeractivity_music_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Moves only the start-time label, and only during a user drag. When a broadcast calls
            // setProgress, the receiver sets the label itself.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //播放或暂停,开启进度显示跟随，拖动拖动条时更新时间显示
                int state = mediaPlayerManager.getPlayerState();
                if (state == MediaPlayerManager.STATE_PLAYER ||
                        state == MediaPlayerManager.STATE_PAUSE) {
                    if (isSeekDrag) {
                        tv_playeractivity_music_start_time.setText(Common.formatSecondTime(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //播放或暂停,开启手动拖动进度条
                int state = mediaPlayerManager.getPlayerState();
                if (state == MediaPlayerManager.STATE_PLAYER ||
                        state == MediaPlayerManager.STATE_PAUSE) {
                    // Drag mode starts only while the player is playing or paused. A drag begun in
                    // any other state leaves isSeekDrag false, and the release below then does not
                    // seek.
                    isSeekDrag = true;
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(seekBar.getProgress()));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //播放或暂停,关闭手动拖动进度条，执行拖动进度
                int state = mediaPlayerManager.getPlayerState();
                if (state == MediaPlayerManager.STATE_PLAYER ||
                        state == MediaPlayerManager.STATE_PAUSE) {
                    isSeekDrag = false;
                    // The seek happens once, on release, at the bar's final value. Intermediate
                    // positions are never sent to the player.
                    mediaPlayerManager.seekTo(seekBar.getProgress());
                }
            }
        });

        //弹出popselectlist列表的item点击事件
        popSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Takes the name from the row view's text rather than from the adapter item. It then
            // loads that list's rows in story_list_order, drops rows with a null URL, enables the
            // three popup buttons, and moves from the select popup to the play-list popup.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.popwindow_list_selectlist_listname);
                String listName = textView.getText().toString();
                popPlayListPlayerListName.setText(listName);
                setListTitle();
                //更新数据库里面的播放队列
                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{listName}, null, null, "story_list_order asc");
                ArrayList<StoryInformation> arrayList = new ArrayList<>();
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    StoryInformation storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    if (storyInformationTest.getStoryUrl() != null) {
                        arrayList.add(storyInformationTest);
                    }
                }
                // An empty list leaves defalutStory as it was, while the adapter is still cleared.
                if (arrayList.size() != 0) {
                    defalutStory = arrayList.get(0);
                }
                playListListAdapter.setData(arrayList);
                popPlayListAdd.setEnabled(true);
                popPlayListPlay.setEnabled(true);
                popPlayListManager.setEnabled(true);
                popSelectList.dismiss();
                //弹出播放列表
                showPopupWindowPlayList();
            }
        });

        //播放历史记录的listview点击事件
        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Selecting a row here only highlights it; this listener starts no playback.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //记录选中的item
                playHistoryAdapter.setSelectItem(position);
                //刷新适配器
                playHistoryAdapter.notifyDataSetChanged();
                if (popListview.getLastVisiblePosition() <= position) {
                    //当选中的item在屏幕可见的最后一个时，执行让listview滑动一个item距离的操作
                    popListview.smoothScrollToPosition(position + 1);
                }
            }
        });
        // One listener instance serves all of these buttons and dispatches on the view id. Its
        // mode field therefore keeps its value across loop-button taps for the life of the
        // activity.
        baseOnClickListeren = new BaseOnClickListeren();
        sharedBtn.setOnClickListener(baseOnClickListeren);
        playList.setOnClickListener(baseOnClickListeren);
        playHistory.setOnClickListener(baseOnClickListeren);
        next.setOnClickListener(baseOnClickListeren);
        previous.setOnClickListener(baseOnClickListeren);
        seekToGo.setOnClickListener(baseOnClickListeren);
        seekToBack.setOnClickListener(baseOnClickListeren);
        loop.setOnClickListener(baseOnClickListeren);
        popPlayHistoryBack.setOnClickListener(baseOnClickListeren);
        popPlayHistoryClear.setOnClickListener(baseOnClickListeren);
        popPlayListSelectlist.setOnClickListener(baseOnClickListeren);
        popPlayListManager.setOnClickListener(baseOnClickListeren);
        popPlayListAdd.setOnClickListener(baseOnClickListeren);
        popPlayListBack.setOnClickListener(baseOnClickListeren);
        popPlayListPlay.setOnClickListener(baseOnClickListeren);
        ib_playeractivity_play_pause.setOnClickListener(baseOnClickListeren);
        Back.setOnClickListener(baseOnClickListeren);

        popSelectListAddList.setOnClickListener(baseOnClickListeren);
        popListManagerDelete.setOnClickListener(baseOnClickListeren);
        popListManagerChange.setOnClickListener(baseOnClickListeren);
        commentBtn.setOnClickListener(baseOnClickListeren);
        // At this point addListBtn refers to the list-manager layout's button, because
        // popListManager assigned it last.
        addListBtn.setOnClickListener(baseOnClickListeren);
        goBackListManager.setOnClickListener(baseOnClickListeren);
        moreBtn.setOnClickListener(baseOnClickListeren);
        replayBtn.setOnClickListener(baseOnClickListeren);

        imagePlayBg.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

            }

        });

        //指示点初始状态
        dop1.setEnabled(true);
        dop2.setEnabled(false);
        //切换图片时，设置对应的可点击
        ScrollerLayout mScrollerLayout = (ScrollerLayout) findViewById(R.id.mScrollerLayout);
        // Position 1 enables the second dot; any other value, including 0, enables the first.
        mScrollerLayout.setChangeViewListener(new ScrollerLayout.ChangeViewListener() {
            @Override
            public void setItem(int position) {
                LogUtil.e("--------------" + position);
                if (position == 1) {
                    dop1.setEnabled(false);
                    dop2.setEnabled(true);
                } else {
                    dop1.setEnabled(true);
                    dop2.setEnabled(false);
                }

            }
        });


        tvAllStoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


    }

    /**
     * Sends a like or cancel request for the current story, chosen by isLiked. On success, the
     * stored story_liked_state becomes "TRUE" or "DEL", and the icon and isLiked follow. On
     * failure only a toast appears and nothing else changes.
     */
    private void setLiked() {
        LogUtil.e("mediaPlayerManager :" + mediaPlayerManager);
        LogUtil.e("mediaPlayerManager.getStoryInformation :" + mediaPlayerManager.getStoryInformation());

        if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null) {
            if (!isLiked) {
                //点赞
                if (mediaPlayerManager.getStoryInformation() != null) {
                    // Stories added from the create flow, or whose URL contains "local:", are
                    // refused before any request is sent. The cancel branch below has no such
                    // check.
                    if (mediaPlayerManager.getStoryInformation().getStoryAddedReason().equals("FROM_CREATE") || mediaPlayerManager.getStoryInformation().getStoryUrl().contains("local:")) {
                        CustomToast.showToast(this, R.string.create_cannot_link);
                    } else {
                        LogUtil.e("点赞id--------" + mediaPlayerManager.getStoryInformation().getStoryNid());
                        final String likedUrl = mediaPlayerManager.getStoryInformation().getStoryUrl();
                        // The story's numeric node id is sent as its decimal string.
                        new LikedHandler(PlayerActivity.this).selectLiked(mediaPlayerManager.getStoryInformation().getStoryNid() + "", new RequestManager.ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                if (dbManager == null) {
                                    dbManager = new DBManager(PlayerActivity.this, DBHelper.getDBName(PlayerActivity.this));
                                }
                                ContentValues values = new ContentValues();
                                values.put("story_liked_state", "TRUE");
                                // The URL is read when the request is sent, so the update targets
                                // the story that was liked.
                                dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ? ", new String[]{likedUrl});
                                likedBtn.setBackgroundResource(R.drawable.btn_like_true);
                                isLiked = true;
                                CustomToast.showToast(PlayerActivity.this, PlayerActivity.this.getString(R.string.like_ok));
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                CustomToast.showToast(PlayerActivity.this, PlayerActivity.this.getString(R.string.like_error));
                            }

                        });
                    }

                }
            } else {
                final String unlikedUrl = mediaPlayerManager.getStoryInformation().getStoryUrl();
                new LikedHandler(this).cancel(mediaPlayerManager.getStoryInformation().getStoryNid() + "", new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        if (dbManager == null) {
                            dbManager = new DBManager(PlayerActivity.this, DBHelper.getDBName(PlayerActivity.this));
                        }
                        ContentValues values = new ContentValues();
                        values.put("story_liked_state", "DEL");
                        // As with liking, the row is chosen by the story the manager held when
                        // the request was sent. On failure the row stays "TRUE" and isLiked stays
                        // true.
                        dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url = ? ", new String[]{unlikedUrl});
                        likedBtn.setBackgroundResource(R.drawable.btn_like_false);
                        isLiked = false;
                        CustomToast.showToast(PlayerActivity.this, PlayerActivity.this.getString(R.string.like_cancel));
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        CustomToast.showToast(PlayerActivity.this, PlayerActivity.this.getString(R.string.like_cancel_error));

                    }
                });
            }

        } else {
            CustomToast.showToast(this, getString(R.string.player_activity_cannot_find_story));
        }
    }

    private void changeBarColor(@ColorRes int id) {
        // Below KitKat this method does nothing, and the toolbar and system bars keep the theme's
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int color = ContextCompat.getColor(this, id);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, id));
            // The first argument is true only for pure white, because it is an exact comparison
            // with Color.WHITE.
            setImmersiveStatusBar(color == Color.WHITE, color);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The navigation bar color is set only from Lollipop onward.
                getWindow().setNavigationBarColor(color);
            }

            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);

        }
    }

    /**
     * 侦听手机上的按键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press returns true in every branch, so the system never handles back itself
        // here. Other keys and repeated back events go to super.
        boolean flag = true;
        LogUtil.e("onKeyDown");

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            LogUtil.e("监听开始");
            // While the list-manager popup is showing, back is consumed and nothing closes.
            if (popListManager.isShowing()) {
                LogUtil.e("监听成功");
            } else if (popPlayList.isShowing()) {
                popPlayList.dismiss();
            } else {
                // finish is followed by the same custom transition that the on-screen back button
                // uses.
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered through registerAppReceiver is unregistered here. The null
        // checks skip any receiver that was never created.
        if (mediaPlayerBroadcastReceiver != null) {
            unregisterReceiver(mediaPlayerBroadcastReceiver);
        }
        if (downLoadBroadcastRecevier != null) {
            unregisterReceiver(downLoadBroadcastRecevier);
        }
        mediaPlayerManager.unbindService();
        // playListListAdapter.changed() also runs when the popup's back button closes it, so the
        // adapter gets the same step on both exits.
        playListListAdapter.changed();
        if (childBroadcastReceiver != null) {
            unregisterReceiver(childBroadcastReceiver);
        }
        // Dismissing and clearing the shared static dialog means that a later instance's
        // ChildBroadcastReceiver builds a new one.
        if (mCustomAlertDialog != null) {
            mCustomAlertDialog.dismiss();
            mCustomAlertDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("-------回调" + resultCode);
        LogUtil.e("-------回调" + requestCode);

        // Request 1001 comes from both launches of PlayListAddStory. Result 1 only reopens the
        // popup, and result 0 reloads the named list.
        if (requestCode == 1001 && resultCode == 1) {
            showPopupWindowPlayList();
        }
        if (requestCode == 1001 && resultCode == 0) {
            // -1 clears the highlighted row before the data changes.
            playListListAdapter.setSelectItem(-1);
            popPlayListPlayerListName.setText(data.getStringExtra("storyName"));
            LogUtil.e(popPlayListPlayerListName.getText().toString());
            setListTitle();
            // The list named in the "storyName" extra is read without an order clause and keeps
            // rows with a null URL, unlike the other list loads.
            List<Object> playListStories = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString()}, null, null, null);
            ArrayList<StoryInformation> arrayList = new ArrayList<>();
            for (int i = 0; i < playListStories.size(); i++) {
                arrayList.add((StoryInformation) playListStories.get(i));
            }
            playListListAdapter.setData(arrayList);
            showPopupWindowPlayList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("onResume");

    }

    /**
     * Sets the favorite icon from the first stored row that matches the current story's URL, and
     * only "TRUE" shows as favorited. With no story or no matching row, the icon is left as it is.
     */
    private void changeFavorite() {
        if (mediaPlayerManager.getStoryInformation() != null) {
            List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{mediaPlayerManager.getStoryInformation().getStoryUrl()}, null, null, null);

            if (list == null || list.size() == 0) {

            } else {
                StoryInformation storyInformationTest = (StoryInformation) list.get(0);
                LogUtil.e(storyInformationTest.getStoryLikedState());
                if (storyInformationTest != null) {
                    if (storyInformationTest.getStoryFavoriteState() != null && storyInformationTest.getStoryFavoriteState().equals("TRUE")) {
                        favoriteBtn.setBackgroundResource(R.drawable.image_favourite_true);
                    } else {
                        favoriteBtn.setBackgroundResource(R.drawable.image_favourite_false);
                    }
                }
            }
        }
    }

    /**
     * Works like changeFavorite, but reads story_liked_state and also sets isLiked. That flag
     * decides whether the next tap on the like button likes or cancels.
     */
    private void changeLike() {
        if (mediaPlayerManager.getStoryInformation() != null) {
            List<Object> list = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{mediaPlayerManager.getStoryInformation().getStoryUrl()}, null, null, null);

            if (list == null || list.size() == 0) {

            } else {
                StoryInformation storyInformationTest = (StoryInformation) list.get(0);
                LogUtil.e(storyInformationTest.getStoryLikedState());
                if ("TRUE".equals(storyInformationTest.getStoryLikedState())) {
                    isLiked = true;
                    LogUtil.e("攒true");
                    likedBtn.setBackgroundResource(R.drawable.btn_like_true);
                } else {
                    isLiked = false;
                    LogUtil.e("攒false");
                    likedBtn.setBackgroundResource(R.drawable.btn_like_false);
                }
            }
        }

    }


    /**
     * 播放通知的广播接收
     */

    private class MediaPlayerBroadcastReceiver extends BroadcastReceiver {
        /**
         * Each broadcast on the music action is dispatched on its int "flag" extra, which defaults
         * to -1 when absent. Only one branch runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("flag", -1);
            LogUtil.e("MediaPlayerBroadcastReceiver flag:" + flag);

            // FLAG_CHANGED is the running progress update. While the user is dragging the bar, the
            // whole update is skipped, including the title, the image and the description.
            if (flag == MediaPlayerManager.FLAG_CHANGED) {
                //播放图片，播放歌曲名字，播放时间进度的更新
                LogUtil.e("isSeekDrag:" + isSeekDrag);
                if (!isSeekDrag) {
                    setPlayBtn();
                    int currentPosition = intent.getIntExtra("currentPosition", 0);
                    LogUtil.e("currentPosition:" + currentPosition);
                    int duration = intent.getIntExtra("duration", 0);
                    LogUtil.e("duration:" + duration);
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(currentPosition));
                    tv_playeractivity_music_duration_time.setText(Common.formatSecondTime(duration));
                    // The max is set before the progress. A SeekBar clamps progress to its
                    // current max, so a position beyond the old max would otherwise be cut.
                    sb_playeractivity_music_seekbar.setMax(duration);
                    sb_playeractivity_music_seekbar.setProgress(currentPosition);
                    // The title, picture and description come from the manager's story, not from
                    // the broadcast extras. Only the times come from the intent.
                    if (mediaPlayerManager.getStoryInformation() != null) {
                        tv_playeractivity_music_title.setText(mediaPlayerManager.getStoryInformation().getStoryName());
                    } else {
                        tv_playeractivity_music_title.setText(getString(R.string.player_list_story_defult_name));
                    }
                    changeLike();
                    // Unlike FLAG_INIT, this path has no default-image fallback. When the story
                    // has neither a local nor a network picture, the previous image stays.
                    if (mediaPlayerManager.getStoryInformation() != null) {
                        if (mediaPlayerManager.getStoryInformation().getStoryLocalPicture() != null && !mediaPlayerManager.getStoryInformation().getStoryLocalPicture().equals("")) {
                            LogUtil.e("设置本地图片");
                            String imageUrl = ImageDownloader.Scheme.FILE.wrap(mediaPlayerManager.getStoryInformation().getStoryLocalPicture());
                            ImageLoader.getInstance().displayImage(imageUrl, imagePlayBg, ImageLoadOptions.getImageLoadOptions());

                        } else if (mediaPlayerManager.getStoryInformation().getStoryPictureUrl() != null && !mediaPlayerManager.getStoryInformation().getStoryPictureUrl().equals("")) {
                            LogUtil.e("设置网络图片");

                            ImageLoader.getInstance().displayImage(mediaPlayerManager.getStoryInformation().getStoryPictureUrl(), imagePlayBg, ImageLoadOptions.getImageLoadOptions());

                        }
                        // An empty or missing description shows a fixed placeholder text instead.
                        if (mediaPlayerManager.getStoryInformation().getStoryIntrodution() != null && !mediaPlayerManager.getStoryInformation().getStoryIntrodution().equals("")) {
                            tvAllStoryText.setText(mediaPlayerManager.getStoryInformation().getStoryIntrodution());
                        } else {
                            tvAllStoryText.setText("没有可用简介");
                        }
                    }
                }
            } else if (flag == MediaPlayerManager.FLAG_PREPARE) {
                //播放状态初始化更新
                tv_playeractivity_music_title.setText(intent.getStringExtra("title"));
                // FLAG_PREPARE takes the title from the "title" extra, switches the icon to its
                // playing form, and resets the buffered part of the bar to 0.
                int duration = intent.getIntExtra("duration", 0);
                int currentPosition = intent.getIntExtra("currentPosition", 0);
                ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                tv_playeractivity_music_start_time.setText(Common.formatSecondTime(currentPosition));
                tv_playeractivity_music_duration_time.setText(Common.formatSecondTime(duration));
                sb_playeractivity_music_seekbar.setMax(duration);
                LogUtil.e("currentPosition MediaPlayerManager.FLAG_PREPARE :" + currentPosition);
                sb_playeractivity_music_seekbar.setProgress(currentPosition);
                sb_playeractivity_music_seekbar.setSecondaryProgress(0);
                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_INIT) {
                // FLAG_INIT resets every view from the extras plus the manager's story. Without a
                // story, it shows the no-story state.
                LogUtil.e("初始化播放信息" + mediaPlayerManager.getStoryInformation());
                //初始化数据
                if (mediaPlayerManager.getStoryInformation() != null) {
                    //初始化进度数据
                    int currentPosition = intent.getIntExtra("currentPosition", 0);
                    int duration = intent.getIntExtra("duration", 0);
                    int playerState = intent.getIntExtra("playerState", MediaPlayerManager.STATE_NULL);
                    // The preparing state counts as playing for the icon, so the pause form
                    // appears before audio starts.
                    if (playerState == MediaPlayerManager.STATE_PLAYER || playerState == MediaPlayerManager.STATE_PREPARE) {
                        ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                    } else {
                        ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
                    }

                    sb_playeractivity_music_seekbar.setMax(duration);
                    LogUtil.e("currentPosition MediaPlayerManager.FLAG_INIT :" + currentPosition);
                    sb_playeractivity_music_seekbar.setProgress(currentPosition);
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(currentPosition));
                    tv_playeractivity_music_duration_time.setText(Common.formatSecondTime(duration));
                    // The "title" extra set here is replaced at once by the manager's story name.
                    tv_playeractivity_music_title.setText(intent.getStringExtra("title"));
                    //设置歌曲名字
                    tv_playeractivity_music_title.setText(mediaPlayerManager.getStoryInformation().getStoryName());
                    if (mediaPlayerManager.getStoryInformation().getStoryLocalPicture() != null && !mediaPlayerManager.getStoryInformation().getStoryLocalPicture().equals("")) {
                        LogUtil.e("有本地图片");
                        File file = new File(mediaPlayerManager.getStoryInformation().getStoryLocalPicture());
                        // If the stored local path no longer exists, the view falls back to
                        // defalutStory's network picture. With no defalutStory, or one without a
                        // picture URL, the image is left unchanged.
                        if (file.exists()) {
                            String imageUrl = ImageDownloader.Scheme.FILE.wrap(mediaPlayerManager.getStoryInformation().getStoryLocalPicture());
                            ImageLoader.getInstance().displayImage(imageUrl, imagePlayBg, ImageLoadOptions.getImageLoadOptions());
                        } else if (defalutStory != null && defalutStory.getStoryPictureUrl() != null) {
                            ImageLoader.getInstance().displayImage(defalutStory.getStoryPictureUrl(), imagePlayBg, ImageLoadOptions.getImageLoadOptions());
                        }
                    } else if (mediaPlayerManager.getStoryInformation().getStoryPictureUrl() != null && !mediaPlayerManager.getStoryInformation().getStoryPictureUrl().equals("")) {
                        LogUtil.e("有网络地址图片:" + mediaPlayerManager.getStoryInformation().getStoryPictureUrl());
                        // This branch shows defalutStory's picture URL, not the manager's. With no
                        // defalutStory, or one without a URL, the default image is used.
                        if (defalutStory != null && defalutStory.getStoryPictureUrl() != null) {
                            ImageLoader.getInstance().displayImage(defalutStory.getStoryPictureUrl(), imagePlayBg, ImageLoadOptions.getImageLoadOptions());
                        } else {
                            imagePlayBg.setImageResource(R.drawable.image_default_player_activity);
                        }

                    } else {
                        LogUtil.e("什么图片都没有");
                        imagePlayBg.setImageResource(R.drawable.image_default_player_activity);

                    }
                    changeLike();
                    // Here the description is set even when it is null or empty, with no
                    // placeholder.
                    tvAllStoryText.setText(mediaPlayerManager.getStoryInformation().getStoryIntrodution());

                } else {
                    // No story: the title ends up as the "title" extra, because a later setText
                    // replaces the default name set first. The image, the like state and the
                    // description are reset.
                    LogUtil.e("接到----初始化数据");
                    //设置歌曲名字
                    tv_playeractivity_music_title.setText(getString(R.string.player_list_story_defult_name));
                    int currentPosition = intent.getIntExtra("currentPosition", 0);
                    int duration = intent.getIntExtra("duration", 0);
                    int playerState = intent.getIntExtra("playerState", MediaPlayerManager.STATE_NULL);
                    if (playerState == MediaPlayerManager.STATE_PLAYER || playerState == MediaPlayerManager.STATE_PREPARE) {
                        ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                    } else {
                        ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);

                    }
                    LogUtil.e("currentPosition进度条最大值：" + duration);
                    LogUtil.e("currentPosition进度条当前值：" + currentPosition);
                    sb_playeractivity_music_seekbar.setMax(duration);
                    sb_playeractivity_music_seekbar.setProgress(currentPosition);
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(currentPosition));
                    tv_playeractivity_music_duration_time.setText(Common.formatSecondTime(duration));
                    tv_playeractivity_music_title.setText(intent.getStringExtra("title"));
                    LogUtil.e("设置默认图片");

                    imagePlayBg.setImageResource(R.drawable.image_default_player_activity);
                    likedBtn.setBackgroundResource(R.drawable.btn_like_false);
                    isLiked = false;
                    tvAllStoryText.setText("");
                }
            } else if (flag == MediaPlayerManager.FLAG_BUFFERING) {
                int percent = intent.getIntExtra("percent", 0);
                // The cast applies to the quotient, so the scale is truncated before the
                // multiplication. Example: a max of 250000 gives a scale of 2500, so 40 percent
                // becomes 100000. With a max below 100 the scale is 0 and the buffered part shows
                // as empty.
                percent *= (int) (sb_playeractivity_music_seekbar.getMax() / 100f);
                sb_playeractivity_music_seekbar.setSecondaryProgress(percent);
            } else if (flag == MediaPlayerManager.FLAG_LIST) {
                // FLAG_LIST reads the player state from the manager rather than from the intent,
                // and updates only the icon and the like state.
                int state = mediaPlayerManager.getPlayerState();
                if (state == MediaPlayerManager.STATE_PLAYER || state == MediaPlayerManager.STATE_PREPARE) {
                    ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                } else {
                    ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
                }
                changeLike();
            } else if (flag == 100) {
                // Flag 100 is compared as a literal and only shows a toast.
                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_acitivity_first_one));
            } else if (flag == MediaPlayerManager.FLAG_PAUSE) {
                LogUtil.e("准备更换状态");
                // pauseOrPlayer toggles, so it is called only when the player is in state 3.
                // The request therefore never starts playback.
                if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PLAYER) {
                    mediaPlayerManager.pauseOrPlayer();
                }
                setPlayBtn();
                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_NEXT) {
                LogUtil.e("player activity next");
                //下一首
                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_START) {
                LogUtil.e("通知栏播放开始");
                // FLAG_START calls pauseOrPlayer only when the player is not already playing, so
                // the toggle starts playback. A finished player shows a toast instead.
                if (mediaPlayerManager.getPlayerState() != MediaPlayerManager.STATE_PLAYER) {
                    if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_OVER) {
                        CustomToast.showToast(PlayerActivity.this, R.string.play_over);
                    } else {
                        mediaPlayerManager.pauseOrPlayer();
                    }
                }
                setPlayBtn();

                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_RESET) {
                // FLAG_RESET clears the screen and the manager's story through
                // initPlayerAndViewData.
                initPlayerAndViewData();
                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_LIKED) {
                LogUtil.e("收到广播");
                changeLike();
            } else if (flag == MediaPlayerManager.FLAG_FAVORITE) {
                LogUtil.e("收到广播");
                changeFavorite();
            }
        }
    }


    /**
     * 下载通知广播
     */
    private class DownLoadBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Besides the int "flag" extra, every broadcast on this action is also checked below
            // for a string "state" extra. Both checks run for each broadcast.
            int flag = intent.getIntExtra("flag", -1);
            if (flag == DownLoadManager.FLAG_COMPLETED) {
                // The popup is refreshed after the row below is updated, so this refresh sees
                // the stored values from after the download finished.
                StoryInformation fileInfo = (StoryInformation) intent.getSerializableExtra("fileInfo");
                // Without a fileInfo extra, only the popup is rebuilt.
                if (fileInfo == null) {
                    updatePlayListList();
                    return;
                }
                fileInfo.setStoryDownloadState("DOWNLOAD_DOWNLADED");
                fileInfo.setStoryDownloadedTime(System.currentTimeMillis());
                // The list order is derived from the row id. Example: SQL id 8 stores
                // story_list_order 7, so downloaded rows sort by id in the play list.
                fileInfo.setStoryPosition(fileInfo.getStorySQLId() - 1);
                ContentValues values = new ContentValues();
                values.put("story_downloaded_state", fileInfo.getStoryDownloadState());
                values.put("story_downloaded_time", fileInfo.getStoryDownloadedTime());
                values.put("story_list_order", fileInfo.getStoryPosition());
                // The row is matched by URL, so every stored row with this URL gets these values.
                dbManager.update(DBHelper.DB_STORY_TABLE, values, "story_url=?", new String[]{fileInfo.getStoryUrl()});
                updatePlayListList();
            } else if (flag == DownLoadManager.FLAG_ERROR) {
                String storyname = intent.getStringExtra("storyname");


            }
            String state = intent.getStringExtra("state");
            if (DownLoadManager.STATE_DELETEINDEXLIST.equals(state)) {
                // STATE_DELETEINDEXLIST reloads the list named in the popup title, in
                // story_list_order and without rows that have a null URL. When fileInfo is
                // present, a toast names the deleted story.
                StoryInformation fileInfo = (StoryInformation) intent.getSerializableExtra("fileInfo");

                StoryInformation storyInformationTest;
                //设置更新播放列表的界面
                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString()}, null, null, "story_list_order asc");

                ArrayList<StoryInformation> arrayList = new ArrayList<>();
                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                    storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                    if (storyInformationTest.getStoryUrl() != null) {
                        arrayList.add(storyInformationTest);
                    }

                }
                // Add and Play are disabled only when the list becomes empty. A non-empty result
                // leaves the buttons as they were.
                if (arrayList.size() == 0) {
                    popPlayListAdd.setEnabled(false);
                    popPlayListPlay.setEnabled(false);
                    popPlayListManager.setEnabled(true);
                }
                playListListAdapter.setData(arrayList);

                if (fileInfo != null) {
                    CustomToast.showToast(PlayerActivity.this, String.format(getString(R.string.delete_toast), fileInfo.getStoryName()));
                }
            } else if (DownLoadManager.STATE_INTERNET.equals(state)) {

            }

        }
    }

    /**
     * A single dispatcher for the player and popup buttons, keyed by view id. Its switch covers
     * ids from the main layout and from all four popup layouts.
     */
    public class BaseOnClickListeren implements View.OnClickListener {


        /**
         * The play-mode step, which starts at 1 for each activity. It is not read back from the
         * manager, so the first tap always applies MODE_SEQUENCE.
         */
        int mode = 1;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_playeractivity_share:
                    //分享
                    LogUtil.e("分享");
                    if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null) {
                        // A story is refused only when all three conditions hold: its URL contains
                        // "local:", its node id is 0, and it has no random id. A local story with
                        // either id set can still be shared.
                        if (mediaPlayerManager.getStoryInformation().getStoryUrl().contains("local:") && mediaPlayerManager.getStoryInformation().getStoryNid() == 0 && TextUtils.isEmpty(mediaPlayerManager.getStoryInformation().getStoryRandomID())) {
                            CustomToast.showToast(PlayerActivity.this, R.string.create_cannot_shared);

                        } else {
                            Intent intent = new Intent(PlayerActivity.this, ShareActivity.class);
                            intent.putExtra("myStory", mediaPlayerManager.getStoryInformation());
                            startActivity(intent);
                        }

                    } else {
                        CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_story));
                    }
                    break;
                case R.id.btn_playeractivity_playlist:
                    //播放列表
                    updatePlayListList();
                    // The list is rebuilt before the popup shows, so it reflects the current story
                    // each time the button is pressed.
                    showPopupWindowPlayList();
                    break;
                case R.id.btn_playeractivity_playhistory:
                    updatePlayHistoryList();
                    showPopupWindowPlayHistory();

                    break;
                case R.id.btn_playeractivity_next:
                    //下一首

                    if (defalutStory != null) {
                        // The manager first receives defalutStory, or is reset with no argument
                        // when there is none, and then nextPlayer runs. Both popups are rebuilt
                        // afterward, and updatePlayListList may replace defalutStory with the
                        // first row of the new list.
                        mediaPlayerManager.setStoryInformations(defalutStory);
                        mediaPlayerManager.nextPlayer();
                        updatePlayHistoryList();
                        updatePlayListList();
                    } else {
                        mediaPlayerManager.setStoryInformations();
                        mediaPlayerManager.nextPlayer();
                        updatePlayHistoryList();
                        updatePlayListList();
                    }

                    break;
                case R.id.btn_playeractivity_previous:
                    //上一首
                    if (defalutStory != null) {
                        LogUtil.e("defalutStory 不为null:" + defalutStory.getStoryName());
                        // Follows the same sequence as the next button, using previousPlayer.
                        mediaPlayerManager.setStoryInformations(defalutStory);
                        mediaPlayerManager.previousPlayer();
                        updatePlayHistoryList();
                        updatePlayListList();
                    } else {
                        LogUtil.e("defalutStory 为null");

                        mediaPlayerManager.setStoryInformations();
                        mediaPlayerManager.previousPlayer();
                        updatePlayHistoryList();
                        updatePlayListList();
                    }

                    break;
                case R.id.btn_playeractivity_loop:
                    // mode =0 单曲循环  mode=1列表顺序播放   mode=2循环列表播放
                    switch (mode) {
                        // Each tap applies the mode paired with the current value and then
                        // advances it. 1 applies MODE_SEQUENCE and becomes 2; 2 applies
                        // MODE_CIRCLEONE and becomes 0; 0 applies MODE_CIRCLELIST and becomes 1.
                        // The icon and the toast change with it.
                        case 0:
                            mediaPlayerManager.setPlayerMode(MediaPlayerManager.MODE_CIRCLELIST);
                            mode = 1;
                            loop.setBackgroundResource(R.drawable.btn_playermode_circlelist);
                            CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_play_mode_name_order));

                            break;
                        case 1:
                            mediaPlayerManager.setPlayerMode(MediaPlayerManager.MODE_SEQUENCE);
                            mode = 2;
                            loop.setBackgroundResource(R.drawable.btn_playermode_loop);
                            CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_play_mode_name_cycle));

                            break;
                        case 2:
                            mode = 0;
                            loop.setBackgroundResource(R.drawable.btn_playermode_circleone);
                            mediaPlayerManager.setPlayerMode(MediaPlayerManager.MODE_CIRCLEONE);
                            CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_play_mode_name_single));

                            break;
                    }

                    break;
                case R.id.btn_playeractivity_seektogo:
                    //快进
                    if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_NULL) {
                        // With no active player, this step first starts defalutStory at its saved
                        // resume point, computed as in onCreate. Without defalutStory there is
                        // nothing to seek in, and the handler stops after a toast.
                        if (defalutStory == null) {
                            CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_story));
                            break;
                        }
                        double progress = defalutStory.getStoryPlayedTime() % 100 * 0.01;
                        int currentDuration = (int) (defalutStory.getStoryDurationTime() * progress) - 10000;
                        if (currentDuration < 0) {
                            currentDuration = 0;
                        }
                        mediaPlayerManager.player(defalutStory.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, currentDuration, defalutStory);
                    }

                    // The step is app.getSec() seconds, converted to milliseconds and clamped to
                    // the bar's max. Example: a progress of 50000 with a 15-second step gives
                    // 65000; with a max of 60000, the seek goes to 60000.
                    int seekbarCurrent = sb_playeractivity_music_seekbar.getProgress() + app.getSec() * 1000;
                    if (seekbarCurrent > sb_playeractivity_music_seekbar.getMax()) {
                        seekbarCurrent = sb_playeractivity_music_seekbar.getMax();
                    }
                    mediaPlayerManager.seekTo(seekbarCurrent);
                    LogUtil.e("onClick: 快进 currentPosition " + seekbarCurrent);
                    // The bar and the label move at once, without waiting for the next
                    // FLAG_CHANGED broadcast.
                    sb_playeractivity_music_seekbar.setProgress(seekbarCurrent);
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(seekbarCurrent));
                    break;
                case R.id.btn_playeractivity_seektoback:
                    //快退
                    if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_NULL) {
                        if (defalutStory == null) {
                            CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_story));
                            break;
                        }
                        double progress = defalutStory.getStoryPlayedTime() % 100 * 0.01;
                        int currentDuration = (int) (defalutStory.getStoryDurationTime() * progress) - 10000;
                        if (currentDuration < 0) {
                            currentDuration = 0;
                        }
                        mediaPlayerManager.player(defalutStory.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, currentDuration, defalutStory);
                    }
                    // The backward step is clamped at 0. Example: a progress of 8000 with a
                    // 15-second step gives -7000, so the seek goes to 0.
                    int seekbarCurrentMin = sb_playeractivity_music_seekbar.getProgress() - app.getSec() * 1000;
                    if (seekbarCurrentMin < 0) {
                        seekbarCurrentMin = 0;
                    }
                    mediaPlayerManager.seekTo(seekbarCurrentMin);
                    sb_playeractivity_music_seekbar.setProgress(seekbarCurrentMin);
                    tv_playeractivity_music_start_time.setText(Common.formatSecondTime(seekbarCurrentMin));

                    break;
                case R.id.btn_playeractivity_goback:
                    //返回
                    finish();
                    overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

                    break;

                case R.id.btn_playeractivity_more:
                    //小组件的显示
                    MoreDialog.Builder builder = new MoreDialog.Builder(PlayerActivity.this, this, mHandler);
                    // MoreDialog is given mHandler, the handler that processes messages 212, 213
                    // and 323.
                    builder.setMediaPlayerManager(mediaPlayerManager);
                    builder.create().show();
                    break;
                //播放设置的item点击事件
                case R.id.popwindow_playhistorylist_back:
                    //播放历史记录的返回
                    popPlayHistory.dismiss();
                    break;
                case R.id.popwindow_playhistorylist_clear:
                    //播放历史记录的清空
                    MyAlertDialog clearHistoryAlertDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_warn), getString(R.string.player_activity_clear_story_list));
                    // On confirm, every row in popPlayHistoryStoryInformations gets
                    // story_played_time 0, written by row id with one reused ContentValues. The
                    // history is then rebuilt, which leaves it empty, and UPDATE_LIST is broadcast
                    // on the download action.
                    clearHistoryAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //清空记录
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < popPlayHistoryStoryInformations.size(); i++) {
                                StoryInformation storyInformationTest = (StoryInformation) popPlayHistoryStoryInformations.get(i);
                                storyInformationTest.setStoryPlayedTime(0);
                                values.put("story_played_time", storyInformationTest.getStoryPlayedTime());
                                dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + " = ?", new String[]{storyInformationTest.getStorySQLId() + ""});
                            }
                            dialog.dismiss();
                            updatePlayHistoryList();
                            sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

                    break;
                case R.id.popwindow_playerlist_btn_clear:
                    //播放列表的清空
                    LogUtil.e("清空播放列表");
                    // The view with this id is popPlayListSelectlist. Its confirm button empties
                    // the list name of every row in the list shown in the title, then shows the
                    // official list and resets the player.
                    MyAlertDialog myAlertDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_warn), R.string.player_activity_clear_story_list);
                    myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ContentValues contentValues = new ContentValues();
                            LogUtil.e("要清空的列表名字：" + popPlayListPlayerListName.getText().toString());
                            contentValues.put("story_list_name", "");
                            // Rows are matched by the title text, so the title must name the
                            // stored list exactly. The rows stay in the table with an empty list
                            // name.
                            dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString() + ""});
                            popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
                            setListTitle();
                            updatePlayListList();
                            // initPlayerAndViewData runs after updatePlayListList, so it clears
                            // the defalutStory that the rebuild may have set.
                            initPlayerAndViewData();

                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                    break;
                case R.id.popwindow_playerlist_add:
                    //播放列表的增加列表
                    LogUtil.e("添加播放列表列表名字：" + popPlayListPlayerListName.getText().toString());


                    // The official list cannot take stories. Any other title opens
                    // PlayListAddStory with that name under request 1001, which onActivityResult
                    // handles.
                    if (popPlayListPlayerListName.getText().toString().equals(getString(R.string.play_list_official_list_name))) {
                        new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_prompt), R.string.player_activity_defult_list_cannot_add_story).setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                    } else {
                        Intent intent = new Intent(PlayerActivity.this, PlayListAddStory.class);
                        intent.putExtra("storyName", popPlayListPlayerListName.getText().toString());
                        startActivityForResult(intent, 1001);
                    }
                    break;
                case R.id.popwindow_playerlist_back:
                    //播放列表的返回
                    playListListAdapter.changed();
                    popPlayList.dismiss();
                    break;
                case R.id.popwindow_playerlist_play:
                    //播放列表列表弹出在播放
                    if (mediaPlayerManager != null) {

                        // Takes the first row of the titled list, unordered, marks it for local
                        // listening unless it is a trial, and passes it to ItemOfListDo.update.
                        // Its state and play time are then written back by row id. With an empty
                        // title or an empty list, nothing happens.
                        String listNameNow = popPlayListPlayerListName.getText().toString();
                        LogUtil.e("当前列表名字：" + listNameNow);
                        if (!TextUtils.isEmpty(listNameNow)) {
                            if (dbManager == null) {
                                dbManager = new DBManager(PlayerActivity.this, DBHelper.getDBName(PlayerActivity.this));

                            }

                            ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{listNameNow}, null, null, null);
                            if (arrayList != null && arrayList.size() != 0) {
                                StoryInformation nowStory = (StoryInformation) arrayList.get(0);
                                // Trial rows keep STATE_TESTLISTENING; any other story state is
                                // replaced.
                                if (!DownLoadManager.STATE_TESTLISTENING.equals(nowStory.getStoryState())) {
                                    nowStory.setStoryState(DownLoadManager.STATE_LOCALLISTENING);
                                }

                                new ItemOfListDo().update(app, PlayerActivity.this, dbManager, nowStory);
                                ContentValues values = new ContentValues();
                                values.put("story_state", nowStory.getStoryState());
                                values.put("story_play_time", nowStory.getStoryPlayTime());
                                dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?", new String[]{nowStory.getStorySQLId() + ""});


                            }
                        }

                    }
                    break;
                case R.id.popwindow_playerlist_listmanager:
                    //列表管理
                    updateSelectList();
                    // updateSelectList runs first, so the list manager shows the current set of
                    // list names.
                    showPopupWindowListManager();
                    break;


                case R.id.popwindow_playerlist_btn_selectlist:
                    //播放列表的添加
                    //提示添加到播放列表
                    MyAlertDialog listNameDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.player_activity_please_input_story_list_name), "");

                    // Both buttons only dismiss the dialog. The entered text is handled by the
                    // GetEditText callback passed to setView.
                    listNameDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).setView(new CustomAlertDialog.Builder.GetEditText() {
                        @Override
                        public void gettext(String str) {
                            String string = str;
                            // The official list name is checked before emptiness, and each
                            // rejection only shows a toast. A valid name opens PlayListAddStory
                            // with that name under request 1001.
                            if (str.equals(getString(R.string.play_list_official_list_name))) {
                                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_defult_list_cannot_add_story));
                            } else if (string.equals("")) {
                                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_acitivity_list_name_not_null) + string);
                            } else {
                                Intent intent = new Intent(PlayerActivity.this, PlayListAddStory.class);
                                intent.putExtra("storyName", str);
                                startActivityForResult(intent, 1001);
                            }

                        }
                    }, new CustomAlertDialog.DialogOnKeyDownListener() {
                        @Override
                        public void onKeyDownListener(int keyCode, KeyEvent event) {

                        }
                    }).create().show();


                    break;
                case R.id.list_go_back:
                    LogUtil.e("消失");
                    // changeSpName 2 means the shown list was renamed, so its rows are reloaded
                    // under the new title. 3 means the shown list was deleted, so the popup
                    // returns to the official name with an empty list. Any other value changes
                    // nothing before the popups close.
                    if (changeSpName == 2) {
                        List<Object> playListStories = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString()}, null, null, null);
                        ArrayList<StoryInformation> arrayList = new ArrayList<>();
                        for (int i = 0; i < playListStories.size(); i++) {
                            arrayList.add((StoryInformation) playListStories.get(i));
                        }
                        playListListAdapter.setData(arrayList);
                        changeSpName = 0;

                    } else if (changeSpName == 3) {

                        popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
                        setListTitle();
                        ArrayList<StoryInformation> arrayList = new ArrayList<>();
                        playListListAdapter.setData(arrayList);
                        changeSpName = 0;
                    }
                    popListManager.dismiss();
                    popSelectList.dismiss();

                    break;
                case R.id.btn_playeractivity_comment:
                    if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null) {
                        // Uses the same refusal rule as liking: stories from the create flow and
                        // stories with "local:" URLs cannot be commented on.
                        if (mediaPlayerManager.getStoryInformation().getStoryAddedReason().equals("FROM_CREATE") || mediaPlayerManager.getStoryInformation().getStoryUrl().contains("local:")) {
                            CustomToast.showToast(PlayerActivity.this, R.string.create_cannot_comment);
                        } else {
                            Intent intent = new Intent(PlayerActivity.this, CommentActivity.class);
                            intent.putExtra("myStory", mediaPlayerManager.getStoryInformation());
                            startActivity(intent);

                        }
                    } else {
                        CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_story));
                    }
                    break;
                case R.id.popwindow_listmanager_deletelist:
                    // Deletes the list named in the play-list title. Each of its rows gets an
                    // empty list name, written by row id, and the rows themselves stay in the
                    // table.
                    AlertDialog.Builder managerDelet = new AlertDialog.Builder(PlayerActivity.this);
                    managerDelet.setTitle(R.string.my_alert_dialog_warn);
                    managerDelet.setMessage(R.string.player_activity_delete_list);

                    managerDelet.setPositiveButton(R.string.my_alert_dialog_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues contentValues = new ContentValues();
                            ArrayList<Object> arrayList = new ArrayList<>();
                            List<Object> query = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString()}, null, null, "story_list_order asc");
                            for (int i = 0; i < query.size(); i++) {
                                StoryInformation storyInformationTest = (StoryInformation) query.get(i);
                                storyInformationTest.setStoryPlayerList("");
                                contentValues.put("story_list_name", storyInformationTest.getStoryPlayerList());
                                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{storyInformationTest.getStorySQLId() + ""});
                            }
                            // Add and Play are disabled because the popup no longer shows a named
                            // list; Manager stays enabled.
                            popPlayListAdd.setEnabled(false);
                            popPlayListPlay.setEnabled(false);
                            popPlayListManager.setEnabled(true);
                            dialog.dismiss();
                            // updatePlayListList rebuilds the popup from the current story, and
                            // then updateSelectList drops the deleted name from the name list.
                            updatePlayListList();
                            updateSelectList();
                            popListManager.dismiss();
                        }
                    });
                    managerDelet.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    managerDelet.create().show();

                    break;
                case R.id.popwindow_listmanager_listchangename:
                    //修改名字
                    inputPlayerChangeName = new EditText(PlayerActivity.this);
                    // An empty name only shows a toast, and the dialog closes with nothing
                    // changed.
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.player_activity_sure_motify_name).setIcon(android.R.drawable.ic_dialog_info).setView(inputPlayerChangeName).setPositiveButton(R.string.my_alert_dialog_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ("".equals(inputPlayerChangeName.getText().toString())) {
                                CustomToast.showToast(PlayerActivity.this, R.string.player_acitivity_list_name_not_null);
                            } else {
                                ContentValues contentValues = new ContentValues();
                                ArrayList<Object> arrayList = new ArrayList<>();
                                // Rows are matched by the old title and renamed one by one by row
                                // id. They are then reloaded under the new name, in
                                // story_list_order and without rows that have a null URL.
                                List<Object> query = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{popPlayListPlayerListName.getText().toString()}, null, null, null);
                                for (int i = 0; i < query.size(); i++) {
                                    StoryInformation storyInformationTest = (StoryInformation) query.get(i);
                                    storyInformationTest.setStoryPlayerList(inputPlayerChangeName.getText().toString());
                                    contentValues.put("story_list_name", storyInformationTest.getStoryPlayerList());
                                    dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + " = ?", new String[]{storyInformationTest.getStorySQLId() + ""});
                                }
                                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{inputPlayerChangeName.getText().toString()}, null, null, "story_list_order asc");
                                ArrayList<StoryInformation> arrayList1 = new ArrayList<>();
                                for (int i = 0; i < popPlayListStoryInformations.size(); i++) {
                                    StoryInformation storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(i);
                                    if (storyInformationTest.getStoryUrl() != null) {
                                        arrayList1.add(storyInformationTest);
                                    }
                                }
                                playListListAdapter.setData(arrayList1);
                                popPlayListPlayerListName.setText(inputPlayerChangeName.getText().toString());
                                setListTitle();
                                updateSelectList();
                                popListManager.dismiss();
                                // The popup is dismissed and reopened after its title and data
                                // change.
                                popPlayList.dismiss();
                                showPopupWindowPlayList();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).show();
                    break;
                case R.id.btn_playeractivity_replay:
                    MyAlertDialog myAlertDialog1 = new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.player_activity_replay));
                    myAlertDialog1.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Playing or paused: the bar and the player go to 0, and a paused
                            // player is resumed by the toggle. A finished player restarts the
                            // manager's story from 0 through playWithView. Any other state only
                            // shows a toast.
                            int state = mediaPlayerManager.getPlayerState();
                            if (state == MediaPlayerManager.STATE_PLAYER ||
                                    state == MediaPlayerManager.STATE_PAUSE) {
                                isSeekDrag = false;
                                sb_playeractivity_music_seekbar.setProgress(0);
                                mediaPlayerManager.seekTo(0);
                                if (state == MediaPlayerManager.STATE_PAUSE) {
                                    mediaPlayerManager.pauseOrPlayer();
                                }
                            } else if (state == MediaPlayerManager.STATE_OVER) {
                                LogUtil.e("全部播放完");
                                //播放完终止所有播放，如果mediaPlayerManager.getStoryInformation()不为null，重新播放
                                StoryInformation storyInformation = mediaPlayerManager.getStoryInformation();
                                if (storyInformation != null) {
                                    mediaPlayerManager.playWithView(PlayerActivity.this, 0, storyInformation);
                                } else {
                                    CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_play_story));
                                }
                            } else {
                                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_activity_cannot_find_play_story));
                            }
                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                    break;
                case R.id.ib_playeractivity_play_pause:
                    //播放暂停
                    if (mediaPlayerManager.getStoryInformation() != null) {
                        LogUtil.e("播放：不为空");
                        // Not finished: the toggle runs and the icon follows the state read after
                        // it, so it shows play after a pause and pause otherwise.
                        if (mediaPlayerManager.getPlayerState() != MediaPlayerManager.STATE_OVER) {
                            LogUtil.e("播放：非over");
                            mediaPlayerManager.pauseOrPlayer();
                            if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PAUSE) {
                                ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
                            } else {
                                ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                            }
                            break;
                        }
                        LogUtil.e("播放：over状态");
                        // A finished story starts again from position 0.
                        mediaPlayerManager.player(mediaPlayerManager.getStoryInformation().getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, mediaPlayerManager.getStoryInformation());
                        LogUtil.e("播放：开始" + mediaPlayerManager.getStoryInformation().getStoryName());
                        if (mediaPlayerManager.getPlayerState() == MediaPlayerManager.STATE_PAUSE) {
                            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
                        } else {
                            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                        }
                    } else {
                        // Nothing is loaded and there is no defalutStory. The guide story's node
                        // id from ServicesConfig builds its URL, and the story plays only if a
                        // stored row has that URL. Both ids must be non-empty, though only the
                        // node id is used.
                        if (defalutStory == null) {
                            ServicesConfig servicesConfig = new ServicesConfig();
                            String nid = servicesConfig.changeServicesUrl(PlayerActivity.this, ServicesConfig.GUIDENID);
                            String rid = servicesConfig.changeServicesUrl(PlayerActivity.this, ServicesConfig.GUIDERID);
                            if (nid == null || rid == null || nid.equals("") || rid.equals("")) {
                                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_acitivity_please_add_story));
                            } else {
                                String url = MyConstant.COMPANY_SERVER + "ss/node_data/" + nid;
                                ArrayList<Object> arrayStoryInformation = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_url = ? ", new String[]{url}, null, null, null);
                                if (arrayStoryInformation != null && arrayStoryInformation.size() != 0) {
                                    defalutStory = (StoryInformation) arrayStoryInformation.get(0);
                                    mediaPlayerManager.player(defalutStory.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, 0, defalutStory);
                                }
                            }
                        } else {
                            // With defalutStory, its story state is written by row id before
                            // playback starts at its resume point, computed as in onCreate.
                            if (!DownLoadManager.STATE_TESTLISTENING.equals(defalutStory.getStoryState())) {
                                defalutStory.setStoryState(DownLoadManager.STATE_LOCALLISTENING);
                            }
                            ContentValues values = new ContentValues();
                            values.put("story_state", defalutStory.getStoryState());
                            dbManager.update(DBHelper.DB_STORY_TABLE, values, DBHelper.ID + "=?", new String[]{defalutStory.getStorySQLId() + ""});

                            double progress = defalutStory.getStoryPlayedTime() % 100 * 0.01;
                            int currentDuration = (int) (defalutStory.getStoryDurationTime() * progress) - 10000;
                            if (currentDuration < 0) {
                                currentDuration = 0;
                            }
                            mediaPlayerManager.player(defalutStory.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, currentDuration, defalutStory);
                        }
                        // Both popups are rebuilt after playback starts. The icon is set only for
                        // the playing, preparing or paused states; other states keep the previous
                        // icon.
                        updatePlayHistoryList();
                        updatePlayListList();
                        int playerState = mediaPlayerManager.getPlayerState();
                        if (playerState == MediaPlayerManager.STATE_PLAYER || playerState == MediaPlayerManager.STATE_PREPARE) {
                            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_pau_activity);
                        } else if (playerState == MediaPlayerManager.STATE_PAUSE) {
                            ib_playeractivity_play_pause.setBackgroundResource(R.drawable.btn_player_play_activity);
                        }
                    }

                    break;
                case R.id.popwindow_selectlist_addlist:
                    //popselect增加最近列表
                    inputPlayerListName = new EditText(PlayerActivity.this);
                    // Creates a list through two dialogs: one for the name, then a multiple choice
                    // of candidate stories. Nothing is written until at least one story is checked
                    // and confirmed.
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.player_activity_please_input_story_list_name).setIcon(android.R.drawable.ic_dialog_info).setView(inputPlayerListName).setPositiveButton(R.string.my_alert_dialog_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String string = inputPlayerListName.getText().toString();
                            if (string.equals("")) {
                                CustomToast.showToast(PlayerActivity.this, "名字不能为空" + string);
                            } else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                                builder.setTitle("故事名字");
                                List list = new ArrayList<>();
                                //获取所有的故事列表
                                List<Object> arrayList1 = dbManager.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
                                for (int i = 0; i < arrayList1.size(); i++) {
                                    StoryInformation storyInformationTest = (StoryInformation) arrayList1.get(i);
                                    // Candidates are rows with a URL and a story state other than
                                    // "DEL" that are also favorited, recommended, or downloaded.
                                    if (storyInformationTest.getStoryUrl() != null && !"DEL".equals(storyInformationTest.getStoryState())) {
                                        if ("TRUE".equals(storyInformationTest.getStoryFavoriteState())) {
                                            list.add(storyInformationTest);
                                        } else if ("TRUE".equals(storyInformationTest.getStoryRecommendedState())) {
                                            list.add(storyInformationTest);
                                        } else if ("DOWNLOAD_DOWNLADED".equals(storyInformationTest.getStoryDownloadState())) {
                                            list.add(storyInformationTest);
                                        }
                                    }
                                }
                                // storyName, isCheck and story are filled so that index i matches
                                // across all three. The multi-choice listener then writes the
                                // check marks into isCheck.
                                storyName = new String[list.size()];
                                isCheck = new boolean[storyName.length];
                                story = new StoryInformation[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    StoryInformation storyInformation = (StoryInformation) list.get(i);
                                    storyName[i] = storyInformation.getStoryName();
                                    story[i] = storyInformation;
                                }
                                builder.setMultiChoiceItems(storyName, isCheck, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        isCheck[which] = isChecked;
                                    }
                                });
                                builder.setPositiveButton(R.string.my_alert_dialog_sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //把选中的故事加入新列表
                                        for (int i = 0; i < isCheck.length; i++) {
                                            // For each checked story, the row gets the new list
                                            // name by row id, and then the full refresh runs:
                                            // names, the list's rows, the title, and reopening the
                                            // popup. With several checks this repeats, and the
                                            // last pass includes every story written so far.
                                            if (isCheck[i]) {
                                                story[i].setStoryPlayerList(inputPlayerListName.getText().toString());
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put("story_list_name", story[i].getStoryPlayerList());
                                                dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, DBHelper.ID + "=?", new String[]{story[i].getStorySQLId() + ""});
                                                updateSelectList();
                                                popPlayListStoryInformations = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{inputPlayerListName.getText().toString()}, null, null, null);
                                                ArrayList<StoryInformation> arrayList = new ArrayList<>();
                                                for (int j = 0; j < popPlayListStoryInformations.size(); j++) {
                                                    StoryInformation storyInformationTest = (StoryInformation) popPlayListStoryInformations.get(j);
                                                    if (storyInformationTest.getStoryUrl() != null) {
                                                        arrayList.add(storyInformationTest);
                                                    }
                                                }
                                                if (arrayList.size() != 0) {
                                                    defalutStory = arrayList.get(0);
                                                }
                                                playListListAdapter.setData(arrayList);
                                                popPlayListPlayerListName.setText(inputPlayerListName.getText().toString());
                                                setListTitle();
                                                //弹出播放列表
                                                popSelectList.dismiss();
                                                popPlayList.dismiss();
                                                showPopupWindowPlayList();
                                                popPlayListAdd.setEnabled(true);
                                                popPlayListPlay.setEnabled(true);
                                                popPlayListManager.setEnabled(true);
                                            }
                                        }
                                    }
                                });
                                // Cancel clears the check marks; the arrays are rebuilt anyway the
                                // next time the dialog opens.
                                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        for (int i = 0; i < isCheck.length; i++) {
                                            isCheck[i] = false;
                                        }
                                    }
                                });
                                builder.show();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).show();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Adapter for the list-manager popup. Each row shows one list name, with play, delete and
     * rename actions that act on that name.
     */
    private class MyBaseAdapter extends BaseAdapter {

        private ArrayList<String> arrayList;

        public MyBaseAdapter(ArrayList<String> arrayList) {
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public String getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled through the ViewHolder tag. The three click listeners are set
            // again on every call, so each captures this call's position.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.listview_item_list_manager, null);
                viewHolder.nameTV = (TextView) convertView.findViewById(R.id.name_title);
                viewHolder.deleteIV = (RelativeLayout) convertView.findViewById(R.id.delete_list);
                viewHolder.changeTV = (RelativeLayout) convertView.findViewById(R.id.change_name);
                viewHolder.playTV = (RelativeLayout) convertView.findViewById(R.id.play_list);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameTV.setText(arrayList.get(position));
            viewHolder.playTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the first row of the named list, unordered, from its resume point
                    // computed as in onCreate. An empty list does nothing.
                    List<Object> query = dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{arrayList.get(position)}, null, null, null);
                    if (query.size() != 0) {
                        StoryInformation storyInformationTest = (StoryInformation) query.get(0);
                        double progress = storyInformationTest.getStoryPlayedTime() % 100 * 0.01;
                        int currentDuration = (int) (storyInformationTest.getStoryDurationTime() * progress) - 10000;
                        if (currentDuration < 0) {
                            currentDuration = 0;
                        }
                        mediaPlayerManager.player(storyInformationTest.getStorySQLId(), MediaPlayerManager.PLAYERFLAG_FOLDER, currentDuration, storyInformationTest);
                        mediaPlayerManager.setStoryInformations();
                    }
                }
            });
            viewHolder.deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // changeSpName records whether the list being deleted is the one titled in the
                    // play-list popup, so the confirm handler and list_go_back know to reset the
                    // popup.
                    if (popPlayListPlayerListName.getText().toString().equals(arrayList.get(position))) {
                        changeSpName = 1;
                    } else {
                        changeSpName = 0;
                    }
                    MyAlertDialog myAlertDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_warn), getString(R.string.player_activity_delete_list));
                    myAlertDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When it is the shown list, the player and the popup are reset first,
                            // and changeSpName becomes 3 for list_go_back.
                            if (changeSpName == 1) {
                                changeSpName = 3;
                                initPlayerAndViewData();
                                popPlayListPlayerListName.setText(R.string.play_list_official_list_name);
                                updatePlayListList();
                            }
                            dialog.dismiss();
                            //遍历更新删除的列表中每个故事里面的状态
                            ArrayList<Object> arrayList1 = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{arrayList.get(position)}, null, null, "story_list_order asc");
                            // Each row of the list gets an empty list name, matched by URL rather
                            // than by row id.
                            for (int i = 0; i < arrayList1.size(); i++) {
                                LogUtil.e("需要更新的列表名:" + ((StoryInformation) arrayList1.get(i)).getStoryPlayerList());
                                LogUtil.e("需要更新的列表url:" + ((StoryInformation) arrayList1.get(i)).getStoryUrl());
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("story_list_name", "");

                                int result = dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{((StoryInformation) arrayList1.get(i)).getStoryUrl()});
                                LogUtil.e("数据库更新返回值:" + result);

                            }

                            // The name is removed from the backing list at the captured position,
                            // and the rows are redrawn.
                            arrayList.remove(position);
                            notifyDataSetChanged();

                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            changeSpName = 0;
                        }
                    }).create().show();
                }
            });
            viewHolder.changeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with delete, changeSpName marks whether the renamed list is the shown
                    // one. An invalid name sets it back to 1, so a retry still knows.
                    if (popPlayListPlayerListName.getText().toString().equals(arrayList.get(position))) {
                        changeSpName = 1;
                    } else {
                        changeSpName = 0;
                    }
                    MyAlertDialog listNameDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.player_activity_motify_play_list_name), "");

                    listNameDialog.setAlertDialog(getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            changeSpName = 0;
                        }
                    }).setView(new CustomAlertDialog.Builder.GetEditText() {
                        @Override
                        public void gettext(String str) {
                            LogUtil.e(str);
                            if (str == null || str.equals("")) {
                                CustomToast.showToast(PlayerActivity.this, getString(R.string.player_actvitity_play_list_name_not_null));
                                changeSpName = 1;
                            } else {
                                if (str.equals(getString(R.string.play_list_official_list_name))) {
                                    CustomToast.showToast(PlayerActivity.this, getString(R.string.player_actvitity_play_list_name_error));
                                    changeSpName = 1;
                                } else {

                                    // Only for the shown list does the state become 2 and the
                                    // popup title take the new name, so list_go_back reloads it.
                                    if (changeSpName == 1) {
                                        changeSpName = 2;
                                        popPlayListPlayerListName.setText(str);
                                        setListTitle();
                                    }
                                    //遍历更新列表中每个故事里面的状态
                                    ArrayList<Object> arrayList1 = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_list_name = ?", new String[]{arrayList.get(position)}, null, null, "story_list_order asc");
                                    // Rows are renamed by URL. The query uses the old name read
                                    // from the backing list.
                                    for (int i = 0; i < arrayList1.size(); i++) {
                                        LogUtil.e("需要更新的列表名:" + ((StoryInformation) arrayList1.get(i)).getStoryPlayerList());
                                        LogUtil.e("需要更新的列表url:" + ((StoryInformation) arrayList1.get(i)).getStoryUrl());
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("story_list_name", str);

                                        int result = dbManager.update(DBHelper.DB_STORY_TABLE, contentValues, "story_url = ?", new String[]{((StoryInformation) arrayList1.get(i)).getStoryUrl()});
                                        LogUtil.e("数据库更新返回值:" + result);

                                    }

                                    // The old name is removed and the new one appended at the end,
                                    // so the names are not sorted until updateSelectList runs
                                    // again.
                                    arrayList.remove(position);
                                    arrayList.add(str);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }, new CustomAlertDialog.DialogOnKeyDownListener() {
                        @Override
                        public void onKeyDownListener(int keyCode, KeyEvent event) {

                        }
                    }).create().show();


                }
            });
            return convertView;
        }

        /**
         * Replaces the list reference rather than copying it, so later deletes and renames edit
         * the caller's list.
         */
        void setData(ArrayList<String> arrayList) {
            this.arrayList = arrayList;
            this.notifyDataSetChanged();
        }

        class ViewHolder {
            private TextView nameTV;
            private RelativeLayout deleteIV, changeTV, playTV;
        }


    }

    /**
     * 儿童模式广播接收
     */
    private class ChildBroadcastReceiver extends BroadcastReceiver {
        /**
         * Reacts to the lock action's string "flag" extra: "1" asks whether to stop child mode,
         * and "2" refreshes the history popup. Other values are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("flag");
            //监听广播显示对话框，如果播放Activity存在
            if ("1".equals(flag)) {//开启儿童模式时，跳出对话框
                // mMyAlertDialog is set on the first "1" and never cleared, so later "1"
                // broadcasts to this activity show nothing.
                if (mMyAlertDialog == null) {
                    mMyAlertDialog = new MyAlertDialog(PlayerActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.player_activity_close_child_mode));
                    // The first button, labelled cancel, does nothing. The second, labelled sure,
                    // stops ChildModelService.
                    builder = mMyAlertDialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopService(new Intent(PlayerActivity.this, ChildModelService.class));
                        }
                    });
                    // mCustomAlertDialog is static. Once built, the same dialog is shown again
                    // until the activity that built it is destroyed.
                    if (mCustomAlertDialog == null) {
                        mCustomAlertDialog = builder.create();
                    }
                    mCustomAlertDialog.show();

                }


            } else if ("2".equals(flag)) {
                updatePlayHistoryList();
            }


        }

        /**
         * Dismisses the shared static dialog if one exists.
         */
        public void cancel() {
            if (mCustomAlertDialog != null) {
                mCustomAlertDialog.dismiss();
            }
        }
    }

    /**
     * 服务连接监听
     */
    private MediaPlayerManager.ServiceConnectionListener mConnectionListener = new MediaPlayerManager.ServiceConnectionListener() {
        @Override
        public void onServiceDisconnected() {
            LogUtil.e("服务连接失败");
        }

        // Runs once the service is bound. It gives the manager defalutStory if the manager holds
        // none, calls initPlayerMain_SongInfo, updates the like and favorite icons, and restores a
        // positive saved progress. If the manager still has no story after that, the most recently
        // played stored row becomes both defalutStory and the manager's story.
        @Override
        public void onServiceConnected() {
            LogUtil.e("服务连接成功");
            LogUtil.e("mediaPlayerManager:" + mediaPlayerManager.getStoryInformation());

            if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() == null && defalutStory != null) {
                mediaPlayerManager.setStoryInformation(defalutStory);
            }
            mediaPlayerManager.initPlayerMain_SongInfo();
            changeLike();
            if (mediaPlayerManager != null && mediaPlayerManager.getStoryInformation() != null) {

                if (mediaPlayerManager.getStoryInformation().getStoryFavoriteState() != null && mediaPlayerManager.getStoryInformation().getStoryFavoriteState().equals("TRUE")) {
                    favoriteBtn.setBackgroundResource(R.drawable.image_favourite_true);
                } else {
                    favoriteBtn.setBackgroundResource(R.drawable.image_favourite_false);
                }
            }
            // A progress of zero or less leaves the bar where onCreate put it.
            if (mediaPlayerManager.getPlayerProgress() > 0) {
                sb_playeractivity_music_seekbar.setProgress(mediaPlayerManager.getPlayerProgress());
            }
            if (mediaPlayerManager.getStoryInformation() == null) {
                // Rows with a nonzero story_play_time, newest first, so the first row is the story
                // with the largest play time.
                ArrayList<Object> objects = (ArrayList<Object>) dbManager.query(DBHelper.DB_STORY_TABLE, null, "story_play_time != 0", null, null, null, "story_play_time desc");
                if (objects.size() != 0) {
                    StoryInformation storyInformation = (StoryInformation) objects.get(0);
                    ArrayList<Object> arrayList = new ArrayList();
                    defalutStory = storyInformation;
                    mediaPlayerManager.setStoryInformation(storyInformation);
                    mediaPlayerManager.setStoryInformations(storyInformation);
                }
            }
        }
    };
}
