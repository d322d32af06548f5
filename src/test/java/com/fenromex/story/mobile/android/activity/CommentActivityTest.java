/*
 * Drives the comment screen as the user reaches it from the player, and checks what the server
 * stores. The first test fills in the subject and body, picks a story type in TagOrTypeActivity
 * and two tags in WriteTagAndTypeActivity, and hands each result back to the comment screen. It
 * then sends the comment and checks both the stored comment and a new usertag node. The second
 * test checks the refusals: the player starts no screen for the user's own story, an empty body
 * sends no request, and a failed send for a missing story keeps the screen open with the typed
 * text.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A comment on the playing story, with the types and tags the user suggests for it. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    /**
     * Sets the field's text directly by view id, with no key events.
     */
    private static void type(CommentActivity comment, int id, String text) {
        ((EditText) comment.findViewById(id)).setText(text);
    }

    @Test
    public void commentWithSuggestedTypeAndTagsFromThePlayer() throws Exception {
        PlayerActivity player = SignedInUser.playAndOpenPlayer(SignedInUser.signIn("test", "123456"));
        SignedInUser.press(player, R.id.btn_playeractivity_comment);
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        // The story reaches the comment screen as the serializable extra "myStory". Its nid is
        // what the stored comment and the usertag must both point at.
        StoryInformation story = (StoryInformation) intent.getSerializableExtra("myStory");
        CommentActivity comment = (CommentActivity) AppHarness.launch(intent);
        type(comment, R.id.et_comment_subject_activity, "好听");
        type(comment, R.id.et_comment_comment_activity, "孩子每天都要听这个故事。");

        // type: the one-choice list of the server's story types
        SignedInUser.press(comment, R.id.btn_create_fragment_storyType);
        Intent typeRequest = SignedInUser.startedForResult(comment);
        TagOrTypeActivity types = (TagOrTypeActivity) AppHarness.launch(typeRequest);
        // The type list is built from the "storyName" array that the comment screen puts in the
        // request. So the row of 童话 is looked up there rather than fixed; the same index serves as
        // the clicked view's position and id.
        int fairyTale = Arrays.asList(typeRequest.getStringArrayExtra("storyName")).indexOf("童话");
        ListView list = types.findViewById(R.id.dialog_listview);
        list.performItemClick(list.getAdapter().getView(fairyTale, null, list), fairyTale, fairyTale);
        SignedInUser.press(types, R.id.x);
        // The chosen type reaches the comment screen only as the result of the request it started,
        // so the picker's result is handed back here.
        SignedInUser.returnResult(comment, typeRequest, types);

        // tags: one the server knows and one of the user's own words
        SignedInUser.press(comment, R.id.btn_create_fragment_storyTag);
        Intent tagRequest = SignedInUser.startedForResult(comment);
        WriteTagAndTypeActivity tags = (WriteTagAndTypeActivity) AppHarness.launch(tagRequest);
        // The two words end up in different fields of the usertag node, as asserted below: 勇敢 goes
        // to field_user_storytag and 好玩 goes to field_keywords.
        for (String tag : new String[]{"勇敢", "好玩"}) {
            ((EditText) tags.findViewById(R.id.edit_write_tag_and_type)).setText(tag);
            SignedInUser.press(tags, R.id.add_btn);
        }
        SignedInUser.press(tags, R.id.x);
        // After x, the tag screen finishes on its own once its tags are checked. Only then is its
        // result handed back.
        SignedInUser.await("the tags were not checked", tags::isFinishing);
        SignedInUser.returnResult(comment, tagRequest, tags);

        // These counts are taken before sending, so the wait can require exactly one new comment
        // and one new usertag. The last entry of each list is then read as the new one.
        final int comments = AppHarness.server().comments().size();
        final int usertags = SignedInUser.nodes("usertag").size();
        SignedInUser.press(comment, R.id.btn_comment_activity);
        // The screen finishing is part of the condition, so the success toast is read only once
        // the whole send is over.
        SignedInUser.await("the comment was not stored", () -> AppHarness.server().comments().size() == comments + 1
                && SignedInUser.nodes("usertag").size() == usertags + 1 && comment.isFinishing());
        assertEquals(comment.getString(R.string.comment_activity_comment_success), ShadowToast.getTextOfLatestToast());

        List<Map<String, Object>> all = AppHarness.server().comments();
        Map<String, Object> stored = all.get(all.size() - 1);
        String nid = String.valueOf(story.getStoryNid());
        assertEquals(nid, stored.get("nid"));
        assertEquals("好听", stored.get("subject"));
        assertEquals("孩子每天都要听这个故事。", SignedInUser.field(stored, "comment_body", "value"));

        List<Map<String, Object>> tagged = SignedInUser.nodes("usertag");
        Map<String, Object> usertag = tagged.get(tagged.size() - 1);
        assertEquals(story.getStoryName(), usertag.get("title"));
        assertEquals(nid, SignedInUser.field(usertag, "field_nid_tagged", "target_id"));
        assertEquals("童话", SignedInUser.field(usertag, "field_user_storytype", "name"));
        assertEquals("勇敢", SignedInUser.field(usertag, "field_user_storytag", "name"));
        assertEquals("好玩", SignedInUser.field(usertag, "field_keywords", "name"));
    }

    @Test
    public void emptyOwnAndMissingStoriesAreNotCommented() throws Exception {
        SignedInUser.signIn("test", "123456");
        // Counts the requests to ss/comment so far. The refused cases must leave this count
        // unchanged, and the failing send must raise it by exactly one.
        int sent = SignedInUser.requests("ss/comment");

        // the user's own story: the player refuses to open the comment screen
        StoryInformation own = SignedInUser.ownStory(12, 1, "a1b2c3d4");
        PlayerActivity player = SignedInUser.openPlayer(own);
        SignedInUser.press(player, R.id.btn_playeractivity_comment);
        // Waits 300 ms for a started screen; null means the player started none.
        assertNull(AppHarness.nextStarted(300));
        assertEquals(player.getString(R.string.create_cannot_comment), ShadowToast.getTextOfLatestToast());

        // a story the server no longer has, opened as the More sheet opens it
        StoryInformation gone = new StoryInformation();
        // Nid 999 and its URL name a story the server does not have, so sending a comment on it
        // can only fail.
        gone.setStoryUrl(AppHarness.server().url() + "ss/node_data/999");
        gone.setStoryName("已删除的故事");
        gone.setStoryNid(999);
        CommentActivity comment = (CommentActivity) AppHarness.launch(new Intent(player, CommentActivity.class).putExtra("myStory", gone));
        // Nothing has been typed yet. The empty body is refused with a toast, and after a 200 ms
        // pause the request count is still unchanged.
        SignedInUser.press(comment, R.id.btn_comment_activity);
        assertEquals(comment.getString(R.string.comment_activity_comment_content_not_null), ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertEquals(sent, SignedInUser.requests("ss/comment"));

        type(comment, R.id.et_comment_comment_activity, "还有吗？");
        SignedInUser.press(comment, R.id.btn_comment_activity);
        SignedInUser.await("no failure shown", () -> comment.getString(R.string.comment_activity_comment_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent + 1, SignedInUser.requests("ss/comment"));
        // After the failure the screen stays open and still shows the typed text.
        assertFalse(comment.isFinishing());
        assertTrue(AppHarness.describe(comment).contains("还有吗？"));
    }
}
