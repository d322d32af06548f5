/*
 * Robolectric tests that manage stories from the Download tab of the main screen, with a stub
 * server serving the story files. Each test logs in and starts a download by tapping a story's
 * [download] link in the home WebView. It then polls the story's stored download state, and
 * sometimes the download service, before checking which sub-tab lists the story and what its row
 * buttons do. The helpers are used in a fixed order: switch tabs with tab so the looper catches
 * up, find the row with item, then click a view inside that row. pauseMidway keeps the server's
 * file half sent so the download is still in progress when it is paused, and it releases the file
 * even if an assertion fails.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.service.DownloadHost.await;
import static com.fenromex.story.mobile.android.service.DownloadHost.bytes;
import static com.fenromex.story.mobile.android.service.DownloadHost.requests;
import static com.fenromex.story.mobile.android.service.DownloadHost.row;
import static com.fenromex.story.mobile.android.service.DownloadHost.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.AllDetailsActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownloadHost;
import com.fenromex.story.mobile.android.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Manage downloads from Main › Download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    /**
     * Titles are matched exactly against link text, stored rows and adapter items, so they must
     * equal the stored story names character for character.
     */
    private static final String RABBIT = "小兔子乖乖";
    private static final String PIGS = "三只小猪";
    private static final String WOLF = "狼来了";

    /** Main › Story › Home, then the story's [download] link. */
    private static void download(MainActivity main, String title) throws Exception {
        // Opening the Story tab and then its Home sub-tab makes web_homepage the WebView on screen
        // before its link is tapped.
        tab(main, R.id.btn_mainactivity_story);
        tab(main, R.id.btn_fragmentstory_homepage);
        DownloadHost.tapLink((WebView) main.findViewById(R.id.web_homepage), "[download]", title);
    }

    /** The list's row of a story, bound by its adapter as the list shows it; null when the list lacks it. */
    private static View item(MainActivity main, int listId, String title) {
        ListView list = main.findViewById(listId);
        // The adapter is checked on every pass. A list whose adapter is not set yet returns null,
        // just like a list without the story.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // This assumes every adapter item is a StoryInformation.
            if (title.equals(((StoryInformation) list.getAdapter().getItem(i)).getStoryName())) {
                // A null convertView makes the adapter build and bind a fresh row. Clicks on it
                // therefore reach the listeners the adapter attaches, but the row is not the one
                // attached to the list.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Downloads the story while the server holds its file half sent, and pauses it from its Downloading row. */
    private static void pauseMidway(MainActivity main, String title, String path) throws Exception {
        StubServer server = AppHarness.server();
        // Holding the file keeps the download in progress. Without the hold, a small file could
        // finish before the pause click arrives.
        server.holdFile(path);
        try {
            download(main, title);
            await("the download never started", 30000, () -> "DOWNLOAD_DOWNLOADING".equals(state(title)));
            tab(main, R.id.btn_mainactivity_download);
            tab(main, R.id.btn_fragmendownload_downloading);
            item(main, R.id.fragment_downloading_listView, title).findViewById(R.id.fragment_downloading_list_btn_pause).performClick();
            // The condition is never true, so pump simply lets the looper and the service run for
            // 300 ms.
            DownloadHost.pump(300, () -> false);
            // A paused download is stored as DOWNLOAD_SPECIAL.
            assertEquals("DOWNLOAD_SPECIAL", state(title));
        } finally {
            server.releaseFile();
        }
        // The stored size must be above zero so that the resume checks have a real byte offset to
        // compare with the Range header.
        await("the pause kept no size", 30000, () -> row(title).getStoryDownloadedSize() > 0);
    }

    /**
     * Click, then run the looper for 300 ms so the fragment switch and list loading finish before
     * the caller looks up views.
     */
    private static void tab(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        DownloadHost.pump(300, () -> false);
    }

    @Test
    public void downloadedStoryIsListedAndManagedFromItsRow() throws Exception {
        MainActivity main = DownloadHost.login("test");
        download(main, RABBIT);
        // Waiting also for a non-zero downloaded time and for the service to stop ensures the
        // finished row is complete before the lists are read.
        await("the story was not downloaded", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(RABBIT))
                && row(RABBIT).getStoryDownloadedTime() != 0 && !DownloadHost.serviceRunning());
        // The local path is taken now because the file is checked after the story is deleted.
        String file = row(RABBIT).getStoryLocalRecording();

        // A finished story that has not been played must appear on All and Not-listened, and must
        // not appear on Listened or Downloading.
        tab(main, R.id.btn_mainactivity_download);
        tab(main, R.id.btn_fragmendownload_all);
        assertNotNull("not on the All tab", item(main, R.id.fragment_all_listView, RABBIT));
        tab(main, R.id.btn_fragmendownload_falselisten);
        assertNotNull("not on the Not-listened tab", item(main, R.id.fragment_flaselisten_listView, RABBIT));
        tab(main, R.id.btn_fragmendownload_truelisten);
        assertTrue("on the Listened tab", item(main, R.id.fragment_truelisten_listView, RABBIT) == null);
        tab(main, R.id.btn_fragmendownload_downloading);
        assertTrue("still on the Downloading tab", item(main, R.id.fragment_downloading_listView, RABBIT) == null);
        tab(main, R.id.btn_fragmendownload_all);

        // The row is fetched again before each click because item builds a new view every time.
        item(main, R.id.fragment_all_listView, RABBIT).findViewById(R.id.fragment_all_list_content).performClick();
        // The details and share screens each get the story as the serializable extra "myStory".
        Intent details = AppHarness.nextStarted(5000);
        assertEquals(AllDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(RABBIT, ((StoryInformation) details.getSerializableExtra("myStory")).getStoryName());
        item(main, R.id.fragment_all_listView, RABBIT).findViewById(R.id.fragment_all_list_share).performClick();
        Intent share = AppHarness.nextStarted(5000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(RABBIT, ((StoryInformation) share.getSerializableExtra("myStory")).getStoryName());
        item(main, R.id.fragment_all_listView, RABBIT).findViewById(R.id.fragment_all_list_plan).performClick();
        // The plan button must open a dialog whose text holds the title in 《》. The screen
        // description is also the failure message.
        assertTrue(AppHarness.describe(main), AppHarness.describe(main).contains("《" + RABBIT + "》计划播放时间"));
        // Cancelling closes the plan dialog without setting a plan.
        DownloadHost.tapDialogButton("取消");

        item(main, R.id.fragment_all_listView, RABBIT).findViewById(R.id.fragment_all_list_btnplay).performClick();
        // The test polls up to 10 s for the player state to equal 3, then checks by URL that the
        // player holds this story.
        await("the story is not playing", 10000, () -> MyApplication.getInstance().getMediaPlayerManager().getPlayerState() == 3);
        assertEquals(row(RABBIT).getStoryUrl(), MyApplication.getInstance().getMediaPlayerManager().getStoryInformation().getStoryUrl());

        File other = new File(DownloadService.getDownloadPath(), RABBIT + "续集.mp3");
        assertTrue(other.createNewFile());
        item(main, R.id.fragment_all_listView, RABBIT).findViewById(R.id.fragment_all_list_delete).performClick();
        DownloadHost.tapDialogButton(main.getString(R.string.my_alert_dialog_sure));
        DownloadHost.pump(500, () -> false);
        // The row stays in the table with the state DOWNLOAD_DELETE. Only its file and its list
        // entry go.
        assertEquals("DOWNLOAD_DELETE", state(RABBIT));
        assertFalse("the file was kept", new File(file).exists());
        assertTrue("another story's file went too", other.exists());
        assertTrue("still on the All tab", item(main, R.id.fragment_all_listView, RABBIT) == null);
    }

    @Test
    public void downloadingStoryIsPausedResumedAndDeletedFromItsRow() throws Exception {
        MainActivity main = DownloadHost.login("test");
        StubServer server = AppHarness.server();
        String pigsPath = "sites/default/files/story/pigs.mp3";
        // These are the full bytes the server serves for the story, used for the length and
        // content checks below.
        byte[] pigs = server.file("public://story/pigs.mp3");
        pauseMidway(main, PIGS, pigsPath);
        long paused = row(PIGS).getStoryDownloadedSize();
        // A size below the full length shows the pause happened midway.
        assertTrue(paused + " of " + pigs.length, paused < pigs.length);
        assertTrue("the service stopped while paused", DownloadHost.serviceRunning());

        // The pause button also resumes a paused download.
        item(main, R.id.fragment_downloading_listView, PIGS).findViewById(R.id.fragment_downloading_list_btn_pause).performClick();
        await("the resumed download did not finish", 30000, () -> "DOWNLOAD_DOWNLADED".equals(state(PIGS)));
        // The finished file must equal the server's bytes exactly, so the resumed part was written
        // at the right offset.
        assertArrayEquals(pigs, bytes(row(PIGS).getStoryLocalRecording()));
        List<Map<String, Object>> gets = requests(pigsPath);
        // The last GET must ask for the rest. For example, pausing at 40000 of 100000 bytes gives
        // "bytes=40000-100000".
        assertEquals("bytes=" + paused + "-" + pigs.length, gets.get(gets.size() - 1).get("range"));
        // The test polls because the Downloading list may refresh after the state changes.
        await("still on the Downloading tab", 5000, () -> item(main, R.id.fragment_downloading_listView, PIGS) == null);

        String wolfPath = "sites/default/files/story/wolf.mp3";
        // The file is held so the delete happens while the wolf story is still downloading.
        server.holdFile(wolfPath);
        try {
            download(main, WOLF);
            await("the download never started", 30000, () -> "DOWNLOAD_DOWNLOADING".equals(state(WOLF)));
            tab(main, R.id.btn_mainactivity_download);
            tab(main, R.id.btn_fragmendownload_downloading);
            item(main, R.id.fragment_downloading_listView, WOLF).findViewById(R.id.fragment_downloading_list_btn_delete).performClick();
            DownloadHost.tapDialogButton(main.getString(R.string.my_alert_dialog_sure));
            DownloadHost.pump(300, () -> false);
        } finally {
            server.releaseFile();
        }
        // After a delete mid-download, the service must stop on its own.
        await("the deleted download went on", 30000, () -> !DownloadHost.serviceRunning());
        assertEquals("DOWNLOAD_DELETE", state(WOLF));
        assertTrue("still on the Downloading tab", item(main, R.id.fragment_downloading_listView, WOLF) == null);
    }

    @Test
    public void aResumedDownloadThatTheServerRefusesShowsItsErrorOnTheRow() throws Exception {
        MainActivity main = DownloadHost.login("test");
        StubServer server = AppHarness.server();
        byte[] pigs = server.file("public://story/pigs.mp3");
        pauseMidway(main, PIGS, "sites/default/files/story/pigs.mp3");
        // while paused, the story's recording is replaced by a shorter one, so the rest is no longer there (416)
        server.putFile("public://story/pigs.mp3", Arrays.copyOf(pigs, (int) row(PIGS).getStoryDownloadedSize() / 2));
        try {
            // Clicking pause on a paused row resumes it against the shortened file.
            item(main, R.id.fragment_downloading_listView, PIGS).findViewById(R.id.fragment_downloading_list_btn_pause).performClick();
            await("the row shows no error", 30000, () -> {
                // Each poll builds a fresh row, so it reflects the latest stored error.
                TextView error = item(main, R.id.fragment_downloading_listView, PIGS).findViewById(R.id.fragment_downloading_error_infor);
                return error.getVisibility() == View.VISIBLE && main.getString(R.string.download_error).equals(error.getText().toString());
            });
        } finally {
            // The full recording is put back even on failure, so later tests download the whole
            // file.
            server.putFile("public://story/pigs.mp3", pigs);
        }
    }
}
