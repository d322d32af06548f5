package com.fenromex.story.mobile.android.service;

import static com.fenromex.story.mobile.android.service.DownloadHost.await;
import static com.fenromex.story.mobile.android.service.DownloadHost.bytes;
import static com.fenromex.story.mobile.android.service.DownloadHost.requests;
import static com.fenromex.story.mobile.android.service.DownloadHost.requestsSince;
import static com.fenromex.story.mobile.android.service.DownloadHost.row;
import static com.fenromex.story.mobile.android.service.DownloadHost.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Queue and download a story. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String RABBIT = "小兔子乖乖";
    private static final String GUIDE = "小兔子乖乖·导读";
    private static final String PIGS = "三只小猪";
    private static final String WOLF = "狼来了";
    private static final String WELCOME = "欢迎来到故事世界";
    private static final String SEABED = "海底两万里";
    private static final String SEABED_PRODUCT = "1";
    private static final String PRINCE = "小王子";

    static int downloadsToday(MainActivity main) {
        List<?> l = new DBManager(main, DBHelper.getDBName(main)).query(TableAccesss.tableName, null, null, null, null, null, null);
        int n = 0;
        for (Object o : l) {
            n += ((TableAccesss) o).getDownloadCount();
        }
        return n;
    }

    static WebView storyPage(MainActivity main) {
        return (WebView) main.findViewById(R.id.web_homepage);
    }

    @Test
    public void downloadMarkerOnTheStoryPageDownloadsTheStory() throws Exception {
        MainActivity main = DownloadHost.login("test");
        StubServer server = AppHarness.server();
        int before = downloadsToday(main);
        Object mark = DownloadHost.mark();
        DownloadHost.tapLink(storyPage(main), "[download]", RABBIT);

        await("the story was not downloaded", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(RABBIT))
                && row(RABBIT).getSentenceFile() != null && row(RABBIT).getStoryLocalPicture() != null
                && !requestsSince(mark, "ss/votingapi/set_votes").isEmpty());
        StoryInformation story = row(RABBIT);
        assertEquals(DownloadService.getDownloadPath() + "rabbit.mp3", story.getStoryLocalRecording());
        assertArrayEquals(server.file("public://story/rabbit.mp3"), bytes(story.getStoryLocalRecording()));
        assertArrayEquals(server.file("public://story/rabbit_sentence.pau"), bytes(story.getSentenceFile()));
        assertArrayEquals(server.file("public://pictures/rabbit.png"), bytes(story.getStoryLocalPicture()));
        String vote = requestsSince(mark, "ss/votingapi/set_votes").toString();
        assertTrue(vote, vote.contains("tag=download") && vote.contains("entity_id=" + story.getStoryNid()));
        assertEquals(before + 1, downloadsToday(main));
    }

    @Test
    public void guideStoryQueuesItsSourceStoryToo() throws Exception {
        MainActivity main = DownloadHost.login("test");
        StubServer server = AppHarness.server();
        int before = downloadsToday(main);
        DownloadHost.tapLink(storyPage(main), "[download]", GUIDE);

        await("the guide and its source story were not downloaded", 30000, () -> row(1) != null && row(6) != null
                && "DOWNLOAD_DOWNLADED".equals(row(6).getStoryDownloadState()) && "DOWNLOAD_DOWNLADED".equals(row(1).getStoryDownloadState())
                && !DownloadHost.serviceRunning());
        assertEquals("1", row(6).getSourceStoryNid());
        assertArrayEquals(server.file("public://story/rabbit_guide.gda"), bytes(row(6).getStoryLocalRecording()));
        assertArrayEquals(server.file("public://story/rabbit.mp3"), bytes(row(1).getStoryLocalRecording()));
        assertEquals("each story is downloaded and counted once", before + 2, downloadsToday(main));
    }

    @Test
    public void lostNetworkPausesTheDownloadAndTheUserResumesItFromTheDownloadingTab() throws Exception {
        MainActivity main = DownloadHost.login("test");
        StubServer server = AppHarness.server();
        int before = downloadsToday(main);
        String path = "sites/default/files/story/pigs.mp3";
        byte[] pigs = server.file("public://story/pigs.mp3");
        server.holdFile(path);
        try {
            DownloadHost.tapLink(storyPage(main), "[download]", PIGS);
            await("the download never started", 30000, () -> "DOWNLOAD_DOWNLOADING".equals(state(PIGS)));
            DownloadHost.network(null);
            await("the lost network did not pause the download", 30000, () -> "DOWNLOAD_SPECIAL".equals(state(PIGS))
                    && !DownloadHost.serviceRunning());
        } finally {
            server.releaseFile();
        }
        await("the pause kept no size", 30000, () -> row(PIGS).getStoryDownloadedSize() > 0);
        long paused = row(PIGS).getStoryDownloadedSize();
        assertTrue(paused + " of " + pigs.length, paused < pigs.length);
        assertEquals("a paused download is not counted", before, downloadsToday(main));

        DownloadHost.network(ConnectivityManager.TYPE_WIFI);
        main.findViewById(R.id.btn_mainactivity_download).performClick();
        main.findViewById(R.id.btn_fragmendownload_downloading).performClick();
        DownloadHost.pump(500, () -> false);
        ListView list = main.findViewById(R.id.fragment_downloading_listView);
        View item = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (PIGS.equals(((StoryInformation) list.getAdapter().getItem(i)).getStoryName())) {
                item = list.getAdapter().getView(i, null, list);
            }
        }
        item.findViewById(R.id.fragment_downloading_list_btn_pause).performClick();

        await("the resumed download did not finish", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(PIGS)));
        assertArrayEquals(pigs, bytes(row(PIGS).getStoryLocalRecording()));
        List<Map<String, Object>> gets = requests(path);
        assertEquals("bytes=" + paused + "-" + pigs.length, gets.get(gets.size() - 1).get("range"));
        assertEquals(before + 1, downloadsToday(main));
    }

    @Test
    public void storyQueuedOfflineStartsOnWifiOnlyWhenTheSettingAllows() throws Exception {
        MainActivity main = DownloadHost.login("test");
        DownloadHost.network(null);
        DownloadHost.tapLink(storyPage(main), "[download]", WOLF);
        await("the story was not queued", 30000, () -> "DOWNLOAD_WAITE".equals(state(WOLF))
                && CallService2DownLoad.NO_NET_CANT_DOANLOAD.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DownloadHost.serviceRunning());

        // the user's "Wi-Fi only" setting off (the key the settings page saves)
        SharedPreferences settings = main.getSharedPreferences("test_user_config", Context.MODE_PRIVATE);
        settings.edit().putBoolean("wifi", false).commit();
        DownloadHost.network(ConnectivityManager.TYPE_WIFI);
        DownloadHost.pump(1000, () -> false);
        assertEquals("started on Wi-Fi with the setting off", 0, DownloadHost.starts());
        assertEquals("DOWNLOAD_WAITE", state(WOLF));

        settings.edit().putBoolean("wifi", true).commit();
        DownloadHost.network(ConnectivityManager.TYPE_MOBILE);
        DownloadHost.pump(1000, () -> false);
        assertEquals("started on mobile data", 0, DownloadHost.starts());
        DownloadHost.network(ConnectivityManager.TYPE_WIFI);
        await("Wi-Fi did not start the download", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(WOLF)));
        assertArrayEquals(AppHarness.server().file("public://story/wolf.mp3"), bytes(row(WOLF).getStoryLocalRecording()));
    }

    @Test
    public void usedUpDownloadQuotaRefusesTheDownload() throws Exception {
        AppHarness.server().setConfig("MaxDownload", "0");
        try {
            MainActivity main = DownloadHost.login("test");
            Object mark = DownloadHost.mark();
            DownloadHost.tapLink(storyPage(main), "[download]", WELCOME);
            await("the service never checked the quota", 30000, () -> DownloadHost.starts() > 0 && !DownloadHost.serviceRunning());
            assertEquals("DOWNLOAD_WAITE", state(WELCOME));
            assertTrue(requestsSince(mark, "sites/default/files/story/welcome.mp3").isEmpty());
            assertFalse(new File(DownloadService.getDownloadPath(), "welcome.mp3").exists());
        } finally {
            AppHarness.server().setConfig("MaxDownload", "50");
            AccessControl.getInstance(RuntimeEnvironment.getApplication()).setData(null);
        }
    }

    /** Main › Story › Search, the story's row, its download button. */
    private static void downloadFromSearch(MainActivity main, String title) throws Exception {
        main.findViewById(R.id.btn_fragmentstory_search).performClick();
        ViewPager pager = main.findViewById(R.id.story_viewpager);
        View search = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ((EditText) search.findViewById(R.id.fragment_search_input)).setText(title);
        search.findViewById(R.id.fragment_search_serach).performClick();
        ListView list = search.findViewById(R.id.fragment_search_listview);
        await("no search result", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_search_list_downlaod).performClick();
    }

    @Test
    public void storyWithAProductIdIsRefusedAndAsksForPayment() throws Exception {
        MainActivity main = DownloadHost.login("test");
        Object mark = DownloadHost.mark();
        downloadFromSearch(main, SEABED);

        assertTrue(AppHarness.describe(main), AppHarness.describe(main).contains("确定要购买吗？"));
        DownloadHost.tapDialogButton(main.getString(R.string.my_alert_dialog_sure));
        Intent payment = AppHarness.nextStarted(5000);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(SEABED_PRODUCT, payment.getStringExtra("product_id"));
        DownloadHost.pump(1000, () -> false);
        assertNull(state(SEABED));
        assertEquals(0, DownloadHost.starts());
        assertTrue(requestsSince(mark, "system/files/purchased/seabed.mp3").isEmpty());
    }

    @Test
    public void memberGetsTheMembersStoryAndDownloadsThePrivateFileWithTheSession() throws Exception {
        MainActivity main = DownloadHost.login("vip");
        Object mark = DownloadHost.mark();
        downloadFromSearch(main, PRINCE);

        await("the members' story was not downloaded", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(PRINCE)));
        assertArrayEquals(AppHarness.server().file("private://purchased/prince.mp3"), bytes(row(PRINCE).getStoryLocalRecording()));
        assertEquals("probed, then fetched", 2, requestsSince(mark, "system/files/purchased/prince.mp3").size());
    }
}
