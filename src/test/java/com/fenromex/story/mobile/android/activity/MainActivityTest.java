/*
 * Exercises the main screen through the MainShell helpers against the AppHarness stub server. It
 * covers the start-up sync that stores the system config and queues the guide story, tab and
 * sub-tab paging with wrap-around, and broadcasts from other screens. It also covers the
 * version-update dialogs, the mini player's play, pause, resume and long-press, the Back dialogs,
 * links opened through LoadingActivity, and the Wi-Fi rule for automatic downloads. Tests that
 * change the server config or a static field set them back before they end.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.dao.TableSystemConfig;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownloadService;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The main shell, its start-up sync, the mini player bar and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startUpSyncStoresConfigAndFetchesGuideTypesAndTags() throws Exception {
        StubServer server = AppHarness.server();
        // The "vip" account is used so the stored "vip" preference can be checked as "true".
        MainActivity main = MainShell.open("vip").get();
        // The guide story row marks the end of the sync; node 7 matches the GuideNid=7 in the
        // stored config.
        MainShell.waitFor("the guide story", () -> !MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?",
                MyConstant.COMPANY_SERVER + "ss/node_data/7").isEmpty());

        List<Object> config = MainShell.rows(main, TableSystemConfig.tableName, null);
        // Exactly one config row must exist after the sync.
        assertEquals(1, config.size());
        String sysconfig = ((TableSystemConfig) config.get(0)).getSysConfig();
        assertTrue(sysconfig, sysconfig.contains("GuideNid=7&"));
        assertEquals("true", main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("vip", null));

        StoryInformation guide = (StoryInformation) MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?",
                MyConstant.COMPANY_SERVER + "ss/node_data/7").get(0);
        assertEquals("DOWNLOAD_WAITE", guide.getStoryDownloadState());
        // The regex keeps only the GuideRid value; from "...GuideRid=abc&..." it yields "abc", so
        // the request ss/node_data/7/abc must have been made.
        assertNotNull("the guide story is fetched with its GuideRid", server.lastRequest("ss/node_data/7/" + sysconfig.replaceAll(".*GuideRid=([^&]*).*", "$1")));
        // The value is stored per user, under the user name plus User_Config. The default "true"
        // means the assertion only passes if the app wrote "false".
        assertEquals("false", SharedPreferenceUtils.getSPInformation(main, "vip" + SharedPreferenceUtils.User_Config,
                SharedPreferenceUtils.APP_First_2_PLay, "true"));

        MainShell.waitFor("the type and tag lists", () -> MyApplication.getInstance().getTypeItems() != null
                && MyApplication.getInstance().getTagItems() != null);
        assertTrue(Arrays.asList(MyApplication.getInstance().getTypeItems()).contains("男孩"));
        assertTrue(Arrays.asList(MyApplication.getInstance().getTagItems()).contains("勇敢"));
        // The tag check request sends indexed parameters, and name_0 must carry the first tag.
        assertEquals("勇敢", ((Map<?, ?>) server.lastRequest("storytag-list-json-check").get("params")).get("name_0"));
    }

    @Test
    public void tabsAndSubTabsSwitchAndBackLeadsToExit() throws Exception {
        ActivityController<MainActivity> controller = MainShell.open("test");
        MainActivity main = controller.get();
        // An ordinary account has no vip preference at all, not even "false".
        assertNull("an ordinary user is no VIP", main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("vip", null));
        ViewPager pages = main.findViewById(R.id.main_viewpage);
        ViewPager story = main.findViewById(R.id.story_viewpager);
        assertEquals(0, pages.getCurrentItem());
        // The story sub-pager opens on item 1, the Home page that Back from the ranking page
        // returns to below.
        assertEquals(1, story.getCurrentItem());
        main.findViewById(R.id.btn_fragmentstory_ranking).performClick();
        assertEquals(4, story.getCurrentItem());
        MainShell.idle(2);
        // Back is sent straight to the ranking fragment, item 4 of the story adapter, through its
        // OnKeyListener, with the web view as the source view.
        View ranking = main.findViewById(R.id.web_ranking);
        ((View.OnKeyListener) ((FragmentPagerAdapter) story.getAdapter()).getItem(4))
                .onKey(ranking, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainShell.idle(2);
        assertEquals("back on a web page without history (finish_sys) returns to Home", 1, story.getCurrentItem());

        main.findViewById(R.id.btn_mainactivity_plan).performClick();
        assertEquals(1, pages.getCurrentItem());
        ViewPager plan = main.findViewById(R.id.plan_viewpager);
        main.findViewById(R.id.btn_fragmentplan_favorite).performClick();
        assertEquals(2, plan.getCurrentItem());
        // Index 0 is not kept on the plan pager; it moves on to page 5.
        plan.setCurrentItem(0);
        assertEquals("swiping before the first page wraps to search", 5, plan.getCurrentItem());

        main.findViewById(R.id.btn_mainactivity_my).performClick();
        assertEquals(3, pages.getCurrentItem());
        ViewPager my = main.findViewById(R.id.my_viewpager);
        main.findViewById(R.id.btn_fragmentmy_create).performClick();
        assertEquals(3, my.getCurrentItem());
        // Index 6 is not kept on the my pager; it moves on to page 1.
        my.setCurrentItem(6);
        assertEquals("swiping past the last page wraps to the first", 1, my.getCurrentItem());

        // another screen asks for a page: the Download tab, its "downloading" list
        main.sendBroadcast(new Intent(MainActivity.BROADCASTRECEVIER_FLAG_CHANGE_VIEW)
                .putExtra("flag", MainActivity.CHANGE_MAIN_VIEW).putExtra("page", 2).putExtra("item", 4));
        // Idling lets the receiver act on the broadcast that asks for page 2 and download sub-page
        // 4.
        MainShell.idle(2);
        assertEquals(2, pages.getCurrentItem());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.download_viewpager)).getCurrentItem());

        // a push notice arrives: the My tab gets its red dot
        TablePushInformation notice = new TablePushInformation();
        notice.setNoticeTitle("新故事");
        // The notice is stored with state "new". The CHANGE_MAIN_USER_VIEW broadcast then makes
        // the main screen look at the notices again and switch the My tab icon.
        notice.setNoticeState("new");
        new DBManager(main, DBHelper.getDBName(main)).insertStoryInformation(TablePushInformation.tableName, notice);
        main.sendBroadcast(new Intent(MainActivity.BROADCASTRECEVIER_FLAG_CHANGE_VIEW).putExtra("flag", MainActivity.CHANGE_MAIN_USER_VIEW));
        MainShell.idle(2);
        // Index 1 of getCompoundDrawables is the top drawable, and its resource id shows which
        // icon is in use.
        Drawable top = ((TextView) main.findViewById(R.id.btn_mainactivity_my)).getCompoundDrawables()[1];
        assertEquals(R.drawable.btn_my_true, shadowOf(top).getCreatedFromResId());

        // back returns to the story tab, then asks before leaving
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // From another tab the first Back only returns to page 0. The second one opens the exit
        // dialog, and the screen finishes only after its confirm button.
        assertEquals(0, pages.getCurrentItem());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = MainShell.dialogWith(main.getString(R.string.main_activity_go_back));
        assertNotNull(exit);
        assertFalse(main.isFinishing());
        MainShell.click(exit, main.getString(R.string.my_alert_dialog_sure));
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedUpdateDeclinedClosesTheAppAndOptionalUpdateOpensTheDownload() throws Exception {
        StubServer server = AppHarness.server();
        // A minimum version of 99 forces the update. The finally block puts both values back to 1
        // so later tests see no update dialog.
        server.setConfig("AndroidMinVer", "99");
        try {
            Intent intent = MainShell.login("test");
            MainActivity main = MainShell.start(intent).get();
            Dialog forced = MainShell.dialogWith(main.getString(R.string.app_update));
            assertNotNull("no forced-update dialog", forced);
            // btn_esc declines the forced update, which must finish the screen.
            MainShell.click(forced, main.getString(R.string.btn_esc));
            MainShell.idle(2);
            assertTrue("declining the forced update must close the app", main.isFinishing());

            server.setConfig("AndroidMinVer", "1");
            server.setConfig("AndroidCurrentVer", "99");
            main = MainShell.start(intent, "AndroidMinVer=1&AndroidCurrentVer=99").get();
            // With a minimum of 1 and a current version of 99, only the optional dialog may
            // appear.
            assertNull(MainShell.dialogWith(main.getString(R.string.app_update)));
            Dialog optional = MainShell.dialogWith(main.getString(R.string.app_update_can_not));
            assertNotNull("no optional-update dialog", optional);
            MainShell.click(optional, main.getString(R.string.my_alert_dialog_sure));
            MainShell.idle(2);
            AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(download.isShowing());
            // The positive button of the download dialog opens the share page with ACTION_VIEW.
            download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent browser = AppHarness.nextStarted(1000);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(MyConstant.COMPANY_SERVER + MyConstant.SHARED, browser.getDataString());
            assertFalse("the optional update leaves the app running", main.isFinishing());
        } finally {
            server.setConfig("AndroidMinVer", "1");
            server.setConfig("AndroidCurrentVer", "1");
        }
    }

    @Test
    public void playButtonPlaysTheGuideStoryAndTheNextStartOffersToResume() throws Exception {
        Intent intent = MainShell.login("test");
        ActivityController<MainActivity> first = MainShell.start(intent);
        MainActivity main = first.get();
        String guideUrl = MyConstant.COMPANY_SERVER + "ss/node_data/7";
        MainShell.waitFor("the guide story", () -> !MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?", guideUrl).isEmpty());
        MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
        View button = main.findViewById(R.id.ib_play_pause);

        MainShell.tap(button);
        // Polls until the player reports STATE_PLAYER.
        MainShell.waitFor("playback", () -> player.getPlayerState() == MediaPlayerManager.STATE_PLAYER);
        assertEquals(guideUrl, player.getStoryInformation().getStoryUrl());
        // A second tap pauses, and the button's background turns back to the play icon.
        MainShell.tap(button);
        MainShell.idle(2);
        assertEquals(MediaPlayerManager.STATE_PAUSE, player.getPlayerState());
        assertEquals(R.drawable.btn_player_play, shadowOf(button.getBackground()).getCreatedFromResId());

        first.pause().stop().destroy();
        AppHarness.host(); // the unbound player service is gone; the next bind gets a new one
        // the last story was left at 37 % of its minute: the next start offers to go on with it
        ContentValues played = new ContentValues();
        played.put("story_play_time", System.currentTimeMillis());
        played.put("story_played_time", 37);
        played.put("story_time", 60000);
        played.put("story_state", "1");
        // The row is updated by its URL in the user's database, the one the next start reads when
        // deciding whether to offer a resume.
        new DBManager(main, DBHelper.getDBName(main)).update(DBHelper.DB_STORY_TABLE, played, "story_url = ?", new String[]{guideUrl});
        MainActivity again = MainShell.start(intent).get();
        Dialog resume = MainShell.dialogWith(again.getString(R.string.main_activity_continue_play_story));
        assertNotNull("no resume prompt", resume);
        MainShell.click(resume, again.getString(R.string.my_alert_dialog_sure));
        // The player is fetched again because the restarted service made a new manager; the old
        // reference belongs to the earlier service.
        MediaPlayerManager player2 = MyApplication.getInstance().getMediaPlayerManager();
        MainShell.waitFor("playback", () -> player2.getPlayerState() == MediaPlayerManager.STATE_PLAYER);
        assertEquals(guideUrl, player2.getStoryInformation().getStoryUrl());
        View button2 = again.findViewById(R.id.ib_play_pause);
        assertEquals(R.drawable.btn_player_pause, shadowOf(button2.getBackground()).getCreatedFromResId());

        // long-press opens the full player with that story
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent first, and one second of idle time while it is held opens
        // the Player. The up event, with the same down time t, then ends the gesture.
        button2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent full = AppHarness.nextStarted(1000);
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        // The story travels in the "defalutStory" extra as a serialized StoryInformation.
        assertEquals(guideUrl, ((StoryInformation) full.getSerializableExtra("defalutStory")).getStoryUrl());
        button2.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        // back while a story plays offers to minimise; "stop" from finish_sys stops it and closes the screen
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog leave = MainShell.dialogWith(again.getString(R.string.main_activity_go_back_with_play));
        assertNotNull(leave);
        MainShell.click(leave, again.getString(R.string.main_activity_minimize));
        // Minimise moves the task to the back without finishing the activity.
        assertTrue(shadowOf(again).isTaskMovedToBack());
        assertFalse(again.isFinishing());
        again.sendBroadcast(new Intent(MainActivity.FINISH_SYS).putExtra("IsFinishSys", "stop"));
        MainShell.idle(2);
        // Any state other than STATE_PLAYER passes, so a paused or stopped player both count.
        assertNotEquals(MediaPlayerManager.STATE_PLAYER, player2.getPlayerState());
        assertTrue(again.isFinishing());
    }

    /** Opens the app from a link the way the system does: the launcher screen with the link as data, then the screen it routes to. */
    private static MainActivity openLink(String href) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(href.replaceFirst("^http://", "storyapp://")))
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        Robolectric.buildActivity(LoadingActivity.class, view).setup();
        Intent next = AppHarness.nextStarted(5000);
        LoadingActivity.sp = null; // (its static preferences belong to this test's application, not the next test's)
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return MainShell.start(next).get();
    }

    @Test
    public void deepLinkQueuesTheDownloadOrOpensThePlan() throws Exception {
        MainShell.login("test");
        String page = MainShell.fetch(MyConstant.COMPANY_SERVER + "main", null)[1];
        String download = MainShell.link(page, "[download]三只小猪");
        String plan = MainShell.link(page, "[plan]小兔子乖乖");
        // The page is the message, so a missing link shows what was fetched.
        assertNotNull(page, download);

        MainActivity first = openLink(plan);
        // The plan link opens the planning dialog titled with the story's name.
        MainShell.waitFor("the plan picker", () -> MainShell.dialogWith("《小兔子乖乖》计划播放时间") != null);
        // Opening the plan link sets the state of story node 1 to "plan".
        assertEquals("plan", ((StoryInformation) MainShell.rows(first, DBHelper.DB_STORY_TABLE, "story_url = ?",
                MyConstant.COMPANY_SERVER + "ss/node_data/1").get(0)).getStoryState());

        // (a later start: the first one has stored the config that maps the story's file uris)
        MainActivity main = openLink(download);
        // The extra story_nid = 2 condition waits for a row that carries the node id taken from
        // the link, not just its URL.
        MainShell.waitFor("the download row", () -> !MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ? and story_nid = 2",
                MyConstant.COMPANY_SERVER + "ss/node_data/2").isEmpty());
        StoryInformation pigs = (StoryInformation) MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?", MyConstant.COMPANY_SERVER + "ss/node_data/2").get(0);
        assertEquals("DOWNLOAD_WAITE", pigs.getStoryDownloadState());
        assertEquals(MyConstant.COMPANY_SERVER + "sites/default/files/story/pigs.mp3", pigs.getStoryRecordingUrl());
        // "-1" is the default, so the stored link must have been removed once used.
        assertEquals("the link is used once", "-1", main.getSharedPreferences("html_config_name", Context.MODE_PRIVATE).getString("html_config_key", "-1"));
    }

    /** The last start of the download service since the previous call, or null. */
    private static Intent startedDownloads(Context context) {
        Intent found = null;
        // Every queued start is consumed, including those of other services, so a call also clears
        // the queue for the next one.
        for (Intent i; (i = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void onWifiTheDownloadServiceStartsUnlessTheSettingIsOff() throws Exception {
        ActivityController<MainActivity> controller = MainShell.open("test");
        MainActivity main = controller.get();
        MainShell.waitFor("the guide story's download", () -> !MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_nid = 7").isEmpty());
        MainShell.idle(5);
        // Clears the queue so the guide story's own download is not counted below.
        startedDownloads(main); // (the guide story's own download)
        // Pausing, stopping, starting and resuming runs the resume path again; each time the test
        // expects the screen to decide again whether to start downloads.
        controller.pause().stop().start().resume();
        assertNull("no automatic downloads off Wi-Fi", startedDownloads(main));

        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // A connection info with an address set makes the shadow WifiManager report a connected
        // network.
        shadowOf(wifi).setConnectionInfo(info);
        controller.pause().stop().start().resume();
        Intent service = startedDownloads(main);
        assertNotNull("no automatic downloads on Wi-Fi", service);
        // The service is started with the "START_SERCICE" action, spelled as the app spells it.
        assertEquals("START_SERCICE", service.getAction());

        MyApplication.getInstance().setIsWifi(false); // the Wi-Fi download setting off (Settings keeps it here)
        controller.pause().stop().start().resume();
        assertNull("no automatic downloads with the setting off", startedDownloads(main));
    }
}
