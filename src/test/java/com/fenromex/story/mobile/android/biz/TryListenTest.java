/*
 * Taps [try] links in the catalogue and checks the result: the story is stored as a LISTEN row
 * with state "3", the app's media player plays it, and the server's listen vote rises by one. The
 * second test lowers MaxListen to 1, tries a guide story whose source story is not downloaded,
 * expects the refusal toast, then checks a further try sends no fetch and stores no row; its
 * finally block restores the quota and clears the access-control data.
 */
package com.fenromex.story.mobile.android.biz;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.rows;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static com.fenromex.story.mobile.android.StorySteps.tap;
import static com.fenromex.story.mobile.android.StorySteps.votes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Try-listen a story from the web catalogue's [try] link. */
@RunWith(RobolectricTestRunner.class)
public class TryListenTest {

    @Test
    public void tryLinkStoresStreamsAndCountsTheListen() throws Exception {
        MainActivity main = StorySteps.newUser();
        // The vote count is read before the tap so the later check compares with count + 1 and
        // does not depend on earlier listens.
        int listens = votes(3, "listen");
        tap(main, link("main", "[try]", "狼来了"));
        await("the story was not stored for listening", () -> SignedInUser.row(storyUrl(3)) != null);
        StoryInformation row = SignedInUser.row(storyUrl(3));
        assertEquals("3", row.getStoryState());
        assertEquals("LISTEN", row.getStoryAddedReason());
        assertEquals("狼来了", row.getStoryName());
        MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
        // The player comes from the application, so it must hold story 3's URL and be in
        // STATE_PLAYER.
        await("the story is not playing", () -> player.getStoryInformation() != null
                && storyUrl(3).equals(player.getStoryInformation().getStoryUrl()) && player.getPlayerState() == MediaPlayerManager.STATE_PLAYER);
        await("no listen vote was sent", () -> votes(3, "listen") == listens + 1);

        // a link in the story-address form, without /da/, is tried too
        int pigsListens = votes(2, "listen");
        // The link is the story's own URL followed by the marker and title, with no /da/ part.
        tap(main, storyUrl(2) + "[try]三只小猪");
        await("the story-address link was not tried", () -> SignedInUser.row(storyUrl(2)) != null && votes(2, "listen") == pigsListens + 1);
    }

    @Test
    public void guideWithoutItsSourceAndUsedUpQuotaPlayNothing() throws Exception {
        try {
            AppHarness.server().setConfig("MaxListen", "1");
            MainActivity main = StorySteps.newUser();
            // a guide story plays only over its downloaded source story; this user has none
            tap(main, link("main", "[try]", "小兔子乖乖·导读"));
            String refusal = main.getString(R.string.search_guide_listen);
            // The refusal text comes from the app's resources, so it matches whatever the app
            // shows.
            await("no refusal of the guide story", () -> ShadowToast.showedToast(refusal));
            MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
            StoryInformation playing = player.getStoryInformation();
            // Either nothing plays or what plays is not the guide story.
            assertTrue(playing == null || !playing.getStoryName().contains("导读"));
            // that fetch used the one listen of the day: the next try asks the server nothing
            int asked = SignedInUser.requests("ss/node_data/2");
            tap(main, link("main", "[try]", "三只小猪"));
            // A condition that is never true makes waitFor simply wait the full 500 ms.
            MyTabSteps.waitFor(() -> false, 500);
            assertEquals(asked, SignedInUser.requests("ss/node_data/2"));
            assertTrue(rows(DBHelper.DB_STORY_TABLE, "story_url = ?", storyUrl(2)).isEmpty());
        } finally {
            AppHarness.server().setConfig("MaxListen", "200");
            // Clears the access-control data this test filled, after MaxListen goes back to 200.
            AccessControl.getInstance(RuntimeEnvironment.getApplication()).setData(null);
        }
    }
}
