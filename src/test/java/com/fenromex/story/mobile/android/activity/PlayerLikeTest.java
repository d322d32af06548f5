/*
 * Signs in as the test user and presses the player's like button, checking the toast, the server's
 * like count and the stored liked state of the story's row. The first test likes and then unlikes
 * the playing story. The second test checks that the user's own stories are refused before any
 * vote request is sent, and that a failed like on a story the server lacks leaves the row
 * untouched.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** From the player: the like button likes and unlikes the playing story; the user's own and missing stories are not liked. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLikeTest {

    @Test
    public void likeThenUnlikeThePlayingStory() throws Exception {
        PlayerActivity player = SignedInUser.playAndOpenPlayer(SignedInUser.signIn("test", "123456"));
        String url = SignedInUser.playing(player).getStoryUrl();
        // The like count on the server is looked up by the story's nid as a string, while the
        // local row is found by its URL.
        String nid = String.valueOf(SignedInUser.playing(player).getStoryNid());

        SignedInUser.press(player, R.id.btn_playeractivity_like);
        SignedInUser.awaitToast(player.getString(R.string.like_ok));
        // One press gives one like and marks the row "TRUE"; the second press on the same story
        // takes it back to 0 and marks the row "DEL" rather than clearing it.
        assertEquals(1, SignedInUser.likes(nid));
        assertEquals("TRUE", SignedInUser.row(url).getStoryLikedState());

        SignedInUser.press(player, R.id.btn_playeractivity_like);
        SignedInUser.awaitToast(player.getString(R.string.like_cancel));
        assertEquals(0, SignedInUser.likes(nid));
        assertEquals("DEL", SignedInUser.row(url).getStoryLikedState());
    }

    @Test
    public void ownAndMissingStoriesAreNotLiked() throws Exception {
        SignedInUser.signIn("test", "123456");
        // Counts the vote requests already received, so the loop below can prove that none was
        // added.
        int sent = SignedInUser.requests("ss/votingapi");
        // the user's own story, published or not
        for (StoryInformation own : new StoryInformation[]{SignedInUser.ownStory(12, 1, "a1b2c3d4"), SignedInUser.ownStory(13, 0, null)}) {
            PlayerActivity player = SignedInUser.openPlayer(own);
            SignedInUser.press(player, R.id.btn_playeractivity_like);
            assertEquals(player.getString(R.string.create_cannot_link), ShadowToast.getTextOfLatestToast());
        }
        // Gives any request sent on another thread time to reach the server before the count is
        // compared.
        Thread.sleep(200);
        assertEquals(sent, SignedInUser.requests("ss/votingapi"));

        // a story the server no longer has: the like fails and the stored state stays as it was
        StoryInformation gone = new StoryInformation();
        gone.setStoryUrl(AppHarness.server().url() + "ss/node_data/999");
        gone.setStoryName("已删除的故事");
        gone.setStoryNid(999);
        gone.setStoryAddedReason("DOWNLOAD");
        gone.setStoryState("1");
        // Stored in the story table so that row(url) finds the row afterwards and its liked state
        // can be checked.
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, gone);
        PlayerActivity player = SignedInUser.openPlayer(gone);
        SignedInUser.press(player, R.id.btn_playeractivity_like);
        SignedInUser.awaitToast(player.getString(R.string.like_error));
        assertEquals(0, SignedInUser.likes("999"));
        // The failed like leaves the liked state null, as it was when the row was inserted.
        assertNull(SignedInUser.row(gone.getStoryUrl()).getStoryLikedState());
    }
}
