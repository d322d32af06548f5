/*
 * Exercises the player's More sheet for a signed-in user. openMore presses the More button and
 * returns the latest dialog once it is showing. In the first test, like and unlike are checked
 * through the server's like count for the story's nid and the local row's liked state. The comment
 * and complaint buttons must each start their screen with the story passed as a serializable
 * extra. The second test inserts the user's own story and opens it. Each of the three buttons must
 * then be unclickable, tapping them must start nothing, and no voting request may be sent.
 */
package com.fenromex.story.mobile.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.activity.CommentActivity;
import com.fenromex.story.mobile.android.activity.ComplaintActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the player's More sheet: like and unlike, and the comment and complaint screens; the user's own story offers none. */
@RunWith(RobolectricTestRunner.class)
public class MoreDialogSocialTest {

    /**
     * Fails the test at once if pressing More shows no dialog, so callers can rely on the returned
     * sheet.
     */
    private static Dialog openMore(PlayerActivity player) {
        SignedInUser.press(player, R.id.btn_playeractivity_more);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        return more;
    }

    @Test
    public void likeAndUnlikeFromTheMoreSheet() throws Exception {
        PlayerActivity player = SignedInUser.playAndOpenPlayer(SignedInUser.signIn("test", "123456"));
        // The URL finds the local row, and the nid as a string is the key for the server's like
        // count.
        String url = SignedInUser.playing(player).getStoryUrl();
        String nid = String.valueOf(SignedInUser.playing(player).getStoryNid());

        Dialog more = openMore(player);
        SignedInUser.tap(more.findViewById(R.id.btn_playeractivity_like));
        // A like tap closes the sheet, so each later step opens a new one.
        assertFalse(more.isShowing());
        SignedInUser.awaitToast(player.getString(R.string.like_ok));
        assertEquals(1, SignedInUser.likes(nid));
        // The row stores "TRUE" after a like and "DEL" after an unlike; both are checked through
        // SignedInUser.row(url).
        assertEquals("TRUE", SignedInUser.row(url).getStoryLikedState());

        // the sheet opened again knows the story is liked, so the same button takes the like back
        SignedInUser.tap(openMore(player).findViewById(R.id.btn_playeractivity_like));
        SignedInUser.awaitToast(player.getString(R.string.like_cancel));
        assertEquals(0, SignedInUser.likes(nid));
        assertEquals("DEL", SignedInUser.row(url).getStoryLikedState());

        SignedInUser.tap(openMore(player).findViewById(R.id.btn_playeractivity_comment));
        Intent comment = AppHarness.nextStarted(1000);
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        // The comment screen receives the story under the key "myStory", and the complaint screen
        // receives it under "storyInformation".
        assertEquals(url, ((StoryInformation) comment.getSerializableExtra("myStory")).getStoryUrl());

        SignedInUser.tap(openMore(player).findViewById(R.id.btn_dialog_complaint));
        Intent complaint = AppHarness.nextStarted(1000);
        assertEquals(ComplaintActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals(url, ((StoryInformation) complaint.getSerializableExtra("storyInformation")).getStoryUrl());
    }

    @Test
    public void ownStoryOffersNoLikeCommentOrComplaint() throws Exception {
        SignedInUser.signIn("test", "123456");
        StoryInformation own = SignedInUser.ownStory(12, 1, "a1b2c3d4");
        // The own story is inserted into the story table before the player opens, so the player
        // reads the inserted row.
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, own);
        PlayerActivity player = SignedInUser.openPlayer(own);
        // Counted before the sheet opens, so any voting request made by the taps below would raise
        // it.
        int sent = SignedInUser.requests("ss/votingapi");

        Dialog more = openMore(player);
        for (int id : new int[]{R.id.btn_playeractivity_like, R.id.btn_playeractivity_comment, R.id.btn_dialog_complaint}) {
            assertFalse(more.findViewById(id).isClickable());
            // Tapped even though unclickable, to show that each tap does nothing.
            SignedInUser.tap(more.findViewById(id));
        }
        assertTrue(more.isShowing());
        // Null within 300 ms means none of the three taps started a screen.
        assertNull(AppHarness.nextStarted(300));
        assertEquals(sent, SignedInUser.requests("ss/votingapi"));
    }
}
