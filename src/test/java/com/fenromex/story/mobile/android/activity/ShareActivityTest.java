/*
 * Checks ShareActivity from three entry points: the app share in settings, the player's share
 * button and a share link on the home page. It also checks that a draft own story cannot be
 * shared. Each channel press should create one userreferral node on the test server.
 * shareToEveryChannel presses all five channels, waits for the node count to grow by five and
 * returns just the new nodes, and types sorts their referral types so that the order of recording
 * does not matter. App shares carry type codes starting SA and story shares codes starting SS, and
 * each referral's title is the user's random id.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sharing a story or the app to QQ, QZone, WeChat chat and timeline and Weibo; each share is recorded. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The five channel buttons pressed in turn; their count sets how many new referral nodes
     * shareToEveryChannel waits for.
     */
    private static final int[] CHANNELS = {R.id.acticity_share_qq, R.id.acticity_share_qzone, R.id.acticity_share_wxfirend,
            R.id.acticity_share_wxfriendq, R.id.acticity_share_sina};

    /** Presses every channel, as the user does one after another, and gives the referral nodes they recorded. */
    private static List<Map<String, Object>> shareToEveryChannel(ShareActivity share) throws Exception {
        // The count is taken before pressing so that only nodes added by these presses are
        // returned, even when earlier steps left referrals behind.
        final int before = SignedInUser.nodes("userreferral").size();
        for (int id : CHANNELS) {
            share.findViewById(id).performClick();
        }
        // Recording is asynchronous, so this polls until exactly CHANNELS.length new nodes exist;
        // for example, 3 before means 8 are expected after the five presses.
        SignedInUser.await("not every share was recorded", () -> SignedInUser.nodes("userreferral").size() == before + CHANNELS.length);
        List<Map<String, Object>> all = SignedInUser.nodes("userreferral");
        // The nodes from index before onward are the new ones; with 3 before and 8 after, that is
        // indices 3 to 7.
        return all.subList(before, all.size());
    }

    private static List<String> types(List<Map<String, Object>> referrals) {
        List<String> types = new ArrayList<>();
        for (Map<String, Object> n : referrals) {
            types.add(SignedInUser.field(n, "field_referral_type", "value"));
        }
        // Sorting with a null comparator uses natural string order, so the result can be compared
        // to a fixed sorted list whatever order the server recorded the shares in.
        types.sort(null);
        return types;
    }

    @Test
    public void appShareFromSettingsShowsScannableQrCodeAndRecordsEachChannel() throws Exception {
        MainActivity main = SignedInUser.signIn("test", "123456");
        SignedInUser.press(main, R.id.btn_mainactivity_my);
        SignedInUser.press(main, R.id.btn_fragmentmy_command);
        SignedInUser.press(main, R.id.shared);
        // The settings share starts ShareActivity by intent; nextStarted waits up to 1000 ms for
        // that intent, and the test then launches the activity itself.
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        ShareActivity share = (ShareActivity) AppHarness.launch(intent);
        assertTrue(AppHarness.describe(share).contains("分享到社交软件"));

        // The QR bitmap must be 400 pixels wide; its 400 by 400 pixel array is fed to ZXing's QR
        // reader to get back the encoded link.
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        assertEquals(400, qr.getWidth());
        int[] pixels = new int[400 * 400];
        qr.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText();
        String rid = SignedInUser.userRandom();
        // The link must be the server's appshare path followed by the signed-in user's random id,
        // and the page fetched from it must contain the inviter text and that id.
        assertEquals(AppHarness.server().url() + "appshare/" + rid, link);
        String page = new String(new URL(link).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("test 邀请你一起听故事") && page.contains(rid));

        List<Map<String, Object>> referrals = shareToEveryChannel(share);
        // Sorted types of the five app-share referrals; each of those nodes must carry the user
        // random id as its title.
        assertEquals(List.of("SAQQ", "SAQZ", "SAWB", "SAWX", "SAWXF"), types(referrals));
        for (Map<String, Object> n : referrals) {
            assertEquals(rid, n.get("title"));
        }
    }

    @Test
    public void storyShareFromPlayerRecordsEachChannelWithTheStory() throws Exception {
        PlayerActivity player = SignedInUser.playAndOpenPlayer(SignedInUser.signIn("test", "123456"));
        player.findViewById(R.id.btn_playeractivity_share).performClick();
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        // The myStory extra is the story being shared; every referral must repeat its nid and
        // name.
        StoryInformation story = (StoryInformation) intent.getSerializableExtra("myStory");
        ShareActivity share = (ShareActivity) AppHarness.launch(intent);
        assertTrue(AppHarness.describe(share).contains("微信好友"));

        List<Map<String, Object>> referrals = shareToEveryChannel(share);
        assertEquals(List.of("SSQQ", "SSQZ", "SSWB", "SSWX", "SSWXF"), types(referrals));
        for (Map<String, Object> n : referrals) {
            assertEquals(SignedInUser.userRandom(), n.get("title"));
            assertEquals(String.valueOf(story.getStoryNid()), SignedInUser.field(n, "field_referral_nid", "value"));
            assertEquals(story.getStoryName(), SignedInUser.field(n, "field_referral_title", "value"));
        }
        // After the five presses, the latest toast must be the share success message.
        assertEquals(share.getString(R.string.share_actvity_share_success), ShadowToast.getTextOfLatestToast());
        // the link a friend opens: storyshare/{userRandom}/{nid}/{rid}
        String page = new String(new URL(AppHarness.server().url() + "storyshare/" + SignedInUser.userRandom() + "/"
                + story.getStoryNid() + "/" + story.getStoryRandomID()).openStream().readAllBytes(), "UTF-8");
        // The page a friend opens is built from the user random id, the story nid and the story
        // random id, and it must contain the story's title as stored on the server.
        assertTrue(page, page.contains(AppHarness.server().nodes().get(story.getStoryNid()).get("title").toString()));
    }

    @Test
    public void storyShareFromTheHomePageLink() throws Exception {
        MainActivity main = SignedInUser.signIn("test", "123456");
        WebView home = main.findViewById(R.id.web_homepage);
        String html = new String(new URL(Shadows.shadowOf(home).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // Finds the home page anchor whose href ends in the share marker followed by the story
        // name; group 1 is the whole href.
        Matcher link = Pattern.compile("href=\"([^\"]*\\[share\\]三只小猪)\"").matcher(html);
        assertTrue(html, link.find());
        // Calling the WebView client's shouldOverrideUrlLoading directly simulates a tap on that
        // link, which must start ShareActivity within 3000 ms.
        Shadows.shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, link.group(1));
        Intent intent = AppHarness.nextStarted(3000);
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        StoryInformation story = (StoryInformation) intent.getSerializableExtra("myStory");
        assertEquals("三只小猪", story.getStoryName());

        final int before = SignedInUser.nodes("userreferral").size();
        // Only the QQ button is pressed, so exactly one new referral node is awaited, and it is
        // read at index before.
        SignedInUser.press(AppHarness.launch(intent), R.id.acticity_share_qq);
        SignedInUser.await("the share was not recorded", () -> SignedInUser.nodes("userreferral").size() == before + 1);
        Map<String, Object> referral = SignedInUser.nodes("userreferral").get(before);
        assertEquals("SSQQ", SignedInUser.field(referral, "field_referral_type", "value"));
        assertEquals(String.valueOf(story.getStoryNid()), SignedInUser.field(referral, "field_referral_nid", "value"));
        assertEquals("三只小猪", AppHarness.server().nodes().get(story.getStoryNid()).get("title"));
    }

    @Test
    public void ownStoryIsSharedOnlyOncePublished() throws Exception {
        SignedInUser.signIn("test", "123456");
        // ownStory(13, 0, null) gives the draft case: pressing share on it must start nothing
        // within 300 ms and show the cannot-share toast instead.
        StoryInformation draft = SignedInUser.ownStory(13, 0, null);
        PlayerActivity player = SignedInUser.openPlayer(draft);
        SignedInUser.press(player, R.id.btn_playeractivity_share);
        assertNull(AppHarness.nextStarted(300));
        assertEquals(player.getString(R.string.create_cannot_shared), ShadowToast.getTextOfLatestToast());

        // The second own story, given a random id, is the published case: its share must start
        // ShareActivity with a story whose nid is 1.
        StoryInformation published = SignedInUser.ownStory(12, 1, "a1b2c3d4");
        SignedInUser.press(SignedInUser.openPlayer(published), R.id.btn_playeractivity_share);
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, ((StoryInformation) intent.getSerializableExtra("myStory")).getStoryNid());
    }
}
