/*
 * Signs in a new account, records a two-sentence story, uploads its recording and publishes it as
 * a paid product, then checks the server's node and file records. Upload and publish go through
 * PublishMyOwnStory: the upload hands back a file id by callback, and that id is passed to
 * publishProduct. The file is then fetched without and with the owner's cookie, and two refused
 * publishes, one with another user's file and one over the day's quota, must leave no node and no
 * product id.
 */
package com.fenromex.story.mobile.android.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** A recording sent as a file, then sold as a paid story product (no caller in the app). */
@RunWith(RobolectricTestRunner.class)
public class PublishMyOwnStoryProductTest {

    /**
     * Reads the local own-story row with this id; get(0) throws when none matches, which fails the
     * test.
     */
    private static UserOwnStory row(Context context, int id) {
        return (UserOwnStory) CreateFlow.myStories(context, "id = ?", "" + id).get(0);
    }

    /**
     * Returns the status of a plain GET, sending the cookie only when one is given, so null means
     * an anonymous request.
     */
    private static int status(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c.getResponseCode();
    }

    @Test
    public void aRecordingIsSentAndSoldAsAProductThatOnlyItsBuyersDownload() throws Exception {
        MainActivity main = MyTabSteps.signIn(MyTabSteps.newAccount("pp"), "123456");
        // A count of 0 published today keeps the daily quota from refusing this publish.
        CreateFlow.publishedToday(main, 0);
        UserOwnStory story = CreateFlow.recordedStory(main, "付费故事", 1.0, 0.5);
        PublishMyOwnStory publish = new PublishMyOwnStory(main);
        // The one-element array lets the anonymous callback store the file id that the test polls
        // for.
        final String[] fid = new String[1];
        publish.sendFile2Server(story.getRecording(), story.getFileName(), new PublishMyOwnStory.InterfaceCallBack() {
            @Override
            public void getFid(String id) {
                fid[0] = id;
            }
        });
        CreateFlow.until("the file's fid", () -> fid[0] != null);

        // nanoTime makes the SKU unique to this run; the "b" and "c" suffixes mark the two refused
        // attempts so their requests can be told apart in the server's log.
        String sku = "sku-" + System.nanoTime();
        publish.publishProduct(fid[0], sku, "300", "付费故事", story.getId());
        SignedInUser.awaitToast("发布付费产品成功");
        UserOwnStory sold = row(main, story.getId());
        Map<String, Object> node = CreateFlow.newNode("story", "付费故事");
        // The node found by type and title must carry the nid and product id the app saved on the
        // local row.
        assertEquals(node.get("nid"), "" + sold.getNid());
        assertEquals("" + sold.getStoryProductID(), SignedInUser.field(node, "field_storyproduct", "product_id"));

        // the recording (its sentences composed into one track) is now the product's file: private, for buyers only
        String cookie = main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
        JSONObject file = new JSONObject(MainShell.fetch(AppHarness.server().url() + "ss/file/" + fid[0], cookie)[1]);
        assertTrue(file.getString("uri").startsWith("private://"));
        // Without a cookie the private file answers 403; with the owner's cookie below it is
        // readable.
        assertEquals(403, status(file.getString("url"), null));
        HttpURLConnection owner = (HttpURLConnection) new URL(file.getString("url")).openConnection();
        owner.setRequestProperty("Cookie", cookie);
        try (InputStream in = owner.getInputStream()) {
            // The track's sample count must equal the frames of the two sentence lengths given to
            // recordedStory, 1.0 plus 0.5.
            assertEquals(CreateFlow.frames(1.0) + CreateFlow.frames(0.5), CreateFlow.audioSamples(in.readAllBytes()));
        }

        // a file that is not the user's is refused, and so is a publish over the day's quota: nothing is sold
        UserOwnStory other = CreateFlow.recordedStory(main, "别人的故事", 0.5);
        // The record field of the second seeded node gives a file id that belongs to another user.
        String seededFile = SignedInUser.field(AppHarness.server().nodes().get(1), "field_storyrecord", "fid");
        publish.publishProduct(seededFile, sku + "b", "300", "别人的故事", other.getId());
        // Waits until the request carrying SKU "b" shows up in the server's log, so that refusal
        // came from the server after the request was made.
        CreateFlow.until("the refusal", () -> AppHarness.server().requests().stream()
                .anyMatch(r -> String.valueOf(r.get("params")).contains(sku + "b")));
        // Over the quota, publish "c" must not reach the server at all; the idle gives it time
        // before the three checks.
        CreateFlow.publishedToday(main, 1000000);
        publish.publishProduct(fid[0], sku + "c", "300", "别人的故事", other.getId());
        MainShell.idle(10);
        assertNull(CreateFlow.newNode("story", "别人的故事"));
        assertEquals(0, row(main, other.getId()).getStoryProductID());
        assertTrue(AppHarness.server().requests().stream().noneMatch(r -> String.valueOf(r.get("params")).contains(sku + "c")));
    }
}
