/*
 * Checks the conditions that stop publishing from the Create tab. A guest who opens the
 * single-record or local-publish screen, or publishes a written story, is sent to registration,
 * and the written story stays only on the phone. A signed-in user over the day's count gets "发布失败"
 * with no request sent; with a broken cookie the request is sent but refused, and the row keeps
 * nid 0 and no URL. Restoring the cookie and pressing publish again creates the node and closes
 * the screen.
 */
package com.fenromex.story.mobile.android.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.PublishLocalActivity;
import com.fenromex.story.mobile.android.activity.RegisterAcitivity;
import com.fenromex.story.mobile.android.activity.SingleRecordActivity;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The publishing gates: guests go to registration, the daily UPLOAD quota, and a server that refuses. */
@RunWith(RobolectricTestRunner.class)
public class PublishMyOwnStoryTest {

    /** Create › 写故事: a short story, saved, then 发布. */
    private static Activity writeAndPublish(Activity main, String name) throws Exception {
        // Saving before publishing writes a local row first, which is why a refused publish still
        // leaves the story on the phone.
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        CreateFlow.type(write, R.id.et_write_story_name, name);
        CreateFlow.type(write, R.id.et_write_story_text, "一个写好的故事。");
        write.findViewById(R.id.tv_write_story_save).performClick();
        write.findViewById(R.id.btn_write_story_publish).performClick();
        // The idle lets work posted by the clicks run before the caller checks any result.
        CreateFlow.idle();
        return write;
    }

    /**
     * Registration is recognised by its class name plus a "UserFragment" extra whose value equals
     * its key.
     */
    private static void assertSentToRegistration(Intent intent) {
        assertNotNull("nothing opened", intent);
        assertEquals(RegisterAcitivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("UserFragment", intent.getStringExtra("UserFragment"));
    }

    @Test
    public void guestsAreSentToRegistration() throws Exception {
        Activity main = CreateFlow.tryAsGuest();
        CreateFlow.openCreate(main);
        // Each screen is built with the intent that clicking its own Create button produces; the
        // button id is chosen to match the screen.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(SingleRecordActivity.class, PublishLocalActivity.class)) {
            int button = screen == SingleRecordActivity.class ? R.id.btn_create_fragment_create_single_record
                    : R.id.btn_create_fragment_publish_local_story;
            // For a guest, starting the screen must start registration within 1000 ms and finish
            // the screen itself.
            Activity opened = Robolectric.buildActivity(screen, CreateFlow.click(main, button)).setup().get();
            assertSentToRegistration(AppHarness.nextStarted(1000));
            assertTrue(opened.isFinishing());
        }
        Activity write = writeAndPublish(main, "游客的故事");
        assertSentToRegistration(AppHarness.nextStarted(1000));
        assertNull(CreateFlow.newNode("storytext", "游客的故事"));
        assertEquals("the story stays on the phone", 1, CreateFlow.myStories(write, "my_story_name = ?", "游客的故事").size());
    }

    @Test
    public void theDailyUploadQuotaAndARefusingServerStopPublishing() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.openCreate(main);

        CreateFlow.publishedToday(main, 1000000); // more than the day's quota (sysconfig MaxUpload, 20 by default)
        Activity refused = writeAndPublish(main, "超过次数的故事");
        // Publishing asks for confirmation, and pressing 确定 lets it go on.
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the refusal", () -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!refused.isFinishing());
        assertNull(CreateFlow.newNode("storytext", "超过次数的故事"));
        // No request in the server's log names this title, so the quota refusal happened before
        // anything was sent.
        assertTrue(AppHarness.server().requests().stream().noneMatch(r -> String.valueOf(r.get("params")).contains("超过次数的故事")));

        CreateFlow.publishedToday(main, 0);
        String cookie = prefs(main).getString("Cookie", "");
        // The regex replaces everything from the first "=" to the end, keeping the cookie's name:
        // "SESS=abc; path=/" becomes "SESS=expired".
        prefs(main).edit().putString("Cookie", cookie.replaceAll("=.*", "=expired")).commit();
        // Resetting toasts keeps the earlier "发布失败" from passing the wait below.
        ShadowToast.reset();
        Activity expired = writeAndPublish(main, "会话过期的故事");
        CreateFlow.dialogButton("确定");
        // Waiting for the request before the toast shows this refusal came back from the server,
        // unlike the quota one.
        CreateFlow.until("the request", () -> AppHarness.server().requests().stream().anyMatch(r -> String.valueOf(r.get("params")).contains("会话过期的故事")));
        CreateFlow.until("the server's refusal", () -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CreateFlow.newNode("storytext", "会话过期的故事"));
        UserOwnStory kept = (UserOwnStory) CreateFlow.myStories(expired, "my_story_name = ?", "会话过期的故事").get(0);
        // nid 0 and an empty URL mean the local row was left unpublished.
        assertEquals(0, kept.getNid());
        assertTrue("unpublished", kept.getUrl() == null || kept.getUrl().isEmpty());

        // The original cookie goes back, and the same write screen is still open, so its publish
        // button is pressed again directly.
        prefs(main).edit().putString("Cookie", cookie).commit();
        expired.findViewById(R.id.btn_write_story_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Success means the node exists and the write screen is finishing.
        CreateFlow.until("publishing again", () -> CreateFlow.newNode("storytext", "会话过期的故事") != null && expired.isFinishing());
    }

    /**
     * Opens the login preferences, where the session cookie read and overwritten above is kept.
     */
    private static android.content.SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
    }
}
