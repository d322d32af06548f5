/*
 * Tests the review page served at mreview and linked from Home. In the first test, three nodes are
 * put up for review on the stub server, and a manager signs in, taps through to the page and opens
 * each kind of submission. Each one must become a local write-story row of its own type, carrying
 * the node's nid, its source story and a byte-exact copy of the submitted file. The second test
 * signs in a new user: no review link appears, the server answers 403, and when that 403 reaches
 * the web view client the app opens the login screen.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServer;

/** A manager takes submissions for review from the mreview page, linked from Home; the server refuses the page to other users. */
@RunWith(RobolectricTestRunner.class)
public class WebViewForAllActivityReviewTest {

    /** The Home tab's web view once it has loaded the main page. */
    private static WebView home(MainActivity main) throws Exception {
        WebView home = StorySteps.homePage(main);
        // The page counts as loaded only once the web view's last loaded URL is the server's main
        // page.
        PaySteps.until("the Home page", 5000, () -> (AppHarness.server().url() + "main").equals(shadowOf(home).getLastLoadedUrl()));
        return home;
    }

    private static String cookie() {
        // Returns the session cookie stored at sign-in, or null if none was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
    }

    private static int nid(String type, String title) {
        // Searches the signed-in user's nodes of the given type for a matching title and parses
        // its string nid, failing the test if none matches.
        for (Map<String, Object> n : SignedInUser.nodes(type)) {
            if (title.equals(n.get("title"))) {
                return Integer.parseInt((String) n.get("nid"));
            }
        }
        throw new AssertionError("no " + type + " " + title);
    }

    @Test
    public void aManagerTakesEachKindOfSubmissionForReview() throws Exception {
        StubServer server = AppHarness.server();
        int sentence = nid("storysentence", "小兔子乖乖·分句"), guide = nid("story", "小兔子乖乖·导读"), textGuide = nid("storyguide", "三只小猪·文字导读");
        for (int n : new int[]{sentence, guide, textGuide}) {
            // Marking the three nodes needs_review is what puts them on the review page.
            server.moderate(n, "needs_review", "");
        }
        try {
            WebView web = home(MyTabSteps.signIn("manager", "123456"));
            PaySteps.tapLink(web, "/", "mreview"); // Home › 审核
            assertEquals(server.url() + "mreview", shadowOf(web).getLastLoadedUrl());
            // kind, marker, title, node, its source story, the submitted file
            Object[][] kinds = {
                    {"RVSE", "[mreivsentence]", "小兔子乖乖·分句", sentence, 1, "public://story/rabbit.pau"},
                    {"RVGR", "[mrevguide]", "小兔子乖乖·导读", guide, 1, "public://story/rabbit_guide.gda"},
                    {"RVGT", "[mrevgtext]", "三只小猪·文字导读", textGuide, 2, "public://guide/pigs.gde"}};
            // Each kind is opened by tapping its marker and then its title on the review page.
            for (Object[] k : kinds) {
                PaySteps.tapLink(web, (String) k[1], (String) k[2]);
            }
            for (final Object[] k : kinds) {
                // The rows are written in the background, so the test waits for each kind before
                // reading it.
                StorySteps.await("no review item " + k[0], () -> !StorySteps.rows(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_type = ?", (String) k[0]).isEmpty());
                UserOwnStory item = (UserOwnStory) StorySteps.rows(DBHelper.DB_USE_WRITE_STORY_TABLE, "my_type = ?", (String) k[0]).get(0);
                assertEquals(k[3], item.getNid());
                assertEquals(k[4], item.getStorySourceID());
                final byte[] submitted = server.file((String) k[5]);
                final File local = new File(item.getRecording());
                // Waiting until the local file reaches the submitted length means the download has
                // finished before its bytes are compared.
                StorySteps.await("the submitted file was not downloaded: " + local, () -> local.exists() && local.length() == submitted.length);
                assertArrayEquals(submitted, Files.readAllBytes(local.toPath()));
                // The submission's source story must also be present as a local row.
                StoryInformation source = SignedInUser.row(StorySteps.storyUrl((Integer) k[4]));
                assertNotNull("the source story is not kept", source);
            }
        } finally {
            // Puts the two guide nodes back to published even when an assertion above failed.
            server.moderate(guide, "published", "");
            server.moderate(textGuide, "published", "");
        }
    }

    @Test
    public void theServerRefusesReviewToAUserWithoutTheManagerRole() throws Exception {
        WebView web = home(MyTabSteps.signIn(MyTabSteps.newAccount("rv"), "123456"));
        assertFalse("a plain user's Home page links the review page", PaySteps.page(web).contains("mreview"));
        // Fetches the page directly with the signed-in user's cookie; the result holds the status
        // code and the body.
        String[] page = MainShell.fetch(AppHarness.server().url() + "mreview", cookie());
        assertEquals("403", page[0]);
        assertTrue(!page[1].contains("[mreivsentence]"));
        // the web view hands the refusal to the app, which signs out and opens the login screen
        AppHarness.nextStarted(200);
        // The 403 is handed to the web view client by hand, with the refused body as the response.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, MainShell.request(AppHarness.server().url() + "mreview", true), new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null,
                new ByteArrayInputStream(page[1].getBytes("UTF-8"))));
        Intent login = AppHarness.nextStarted(1000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
