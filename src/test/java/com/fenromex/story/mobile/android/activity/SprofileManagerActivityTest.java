/*
 * Covers the my-works page opened from the manager of a published author profile: from that page a
 * work is sent to review, taken down, and edited into the local creations. The test first creates
 * on the test server a profile node moderated to published and a story node with an attached .tta,
 * then drives the page by tapping its links in the WebView. A final edit, made after the day's
 * download count is raised to 50, must open nothing, fetch nothing and leave a single local row.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.util.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** From the published profile's manager, 我发布的故事 (mywork) sends a work to review, takes it down, and edits it. */
@RunWith(RobolectricTestRunner.class)
public class SprofileManagerActivityTest {
    /**
     * Fixed data-file bytes, so the recording brought back by the edit can be compared byte for
     * byte.
     */
    private static final byte[] TTA = "TTA my recording".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void myWorksArePublishedTakenDownAndEdited() throws Exception {
        String user = MyTabSteps.newAccount("mw");
        Activity main = CreateFlow.signIn(user, "123456");
        // published earlier: an author profile (approved) and a recorded story (a draft) with its .tta
        AppHarness.server().moderate(nid(post(main, "sprofile", "作者" + user)), "published", "");
        String title = "我的录音" + user;
        JSONObject story = post(main, "story", title);
        int nid = nid(story);
        File tta = new File(main.getCacheDir(), "mine.tta");
        CreateFlow.write(tta, TTA);
        // The .tta is attached to the story node as field_storydatafile through the app's file
        // request; the upload is asynchronous, so the next line polls for the field.
        RequestManager.getInstance(main).requestFileAsyn("ss/node/" + nid + "/attach_file", tta.getPath(), "mine.tta", 7,
                "application/octet-stream", Map.of("field_name", "field_storydatafile"), null);
        CreateFlow.until("the recording", () -> CreateFlow.item(node(nid), "field_storydatafile") != null);

        // My › Create › story home: the approved profile opens its manager, whose link shows my works
        CreateFlow.openCreate(main);
        Activity manager = StoryHomeActivityTest.openAfterReply(main, R.id.story_home);
        assertEquals(SprofileManagerActivity.class, manager.getClass());
        Activity works = CreateFlow.open(manager, R.id.check_my_publish_story);
        WebView page = works.findViewById(R.id.webview);
        // The my-works WebView must load the server's mywork page.
        assertEquals(MyConstant.COMPANY_SERVER + "mywork", shadowOf(page).getLastLoadedUrl());

        ReferenceListActivityTest.tap(page, "[publish]" + title);
        // The publish link must move the node to needs_review through a PUT to its node data
        // endpoint; after it is moderated to published, the unpublish link must set its status to
        // "0".
        CreateFlow.until("the review request", () -> "needs_review".equals(node(nid).get("_state")));
        assertEquals("PUT", AppHarness.server().lastRequest("ss/node_data/" + nid + "/").get("method"));
        AppHarness.server().moderate(nid, "published", "");
        ReferenceListActivityTest.tap(page, "[unpublish]" + title);
        CreateFlow.until("the take-down", () -> "0".equals(node(nid).get("status")));

        // [edit] brings the work and its recording into my creations and opens them
        ReferenceListActivityTest.tap(page, "[edit]" + title);
        // The edit fetches the node and its file before it starts StoryListActivity, so up to
        // 10000 ms are allowed.
        Intent list = AppHarness.nextStarted(10000);
        assertNotNull("the edit opened nothing", list);
        assertEquals(StoryListActivity.class.getName(), list.getComponent().getClassName());
        // The edit must leave exactly one local row of type MYSR, with the title, the server nid
        // and a recording file whose bytes equal TTA.
        List<Object> rows = CreateFlow.myStories(main, "my_story_name = ?", title);
        assertEquals(1, rows.size());
        UserOwnStory mine = (UserOwnStory) rows.get(0);
        assertEquals("MYSR", mine.getServerType());
        assertEquals(title, mine.getStoryName());
        assertEquals(nid, mine.getNid());
        assertArrayEquals(TTA, java.nio.file.Files.readAllBytes(new File(mine.getRecording()).toPath()));

        // over the day's downloads, [edit] fetches nothing
        AccessControl.getInstance(main);
        ContentValues used = new ContentValues();
        used.put(AccessControl.ACCESSTYPE_DOWNLOAD, 50);
        new DBManager(main, DBHelper.getDBName(main)).update(TableAccesss.tableName, used, null, null);
        // The number of requests already made for this node's data, so that a fetch by the next
        // edit would show as a change.
        int gets = SignedInUser.requests("ss/node_data/" + nid);
        ReferenceListActivityTest.tap(page, "[edit]" + title);
        MainShell.idle(10);
        // After the edit, nothing may start, there must still be one local row, and the request
        // count must be unchanged.
        assertEquals(null, AppHarness.nextStarted(100));
        assertEquals(1, CreateFlow.myStories(main, "my_story_name = ?", title).size());
        assertEquals("the work was not fetched", gets, SignedInUser.requests("ss/node_data/" + nid));
    }

    /** A node of mine created on the server as the app sends it (type and title), as an earlier publish left it. */
    private static JSONObject post(Activity context, String type, String title) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("title", title);
        // The call is synchronous with 3 passed as given, and its reply is parsed as JSON, from
        // which nid is later read.
        return new JSONObject(RequestManager.getInstance(context).requestSyn("ss/node_data/", 3, params));
    }

    private static int nid(JSONObject reply) throws Exception {
        // The reply holds nid as a string, so it is parsed to an int; a non-numeric nid throws
        // NumberFormatException.
        return Integer.parseInt(reply.getString("nid"));
    }

    private static Map<String, Object> node(int nid) {
        return AppHarness.server().nodes().get(nid);
    }
}
