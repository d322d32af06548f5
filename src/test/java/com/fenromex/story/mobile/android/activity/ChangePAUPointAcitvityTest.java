package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.DownloadHost;
import com.fenromex.story.mobile.android.util.PAUFileFormatTest;
import com.fenromex.story.mobile.android.util.ParsePAUFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Player › More › 分句 on a downloaded story: the native decoder finds its pauses, the user edits them, saves the .pau and publishes it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePAUPointAcitvityTest {
    static final String WOLF = "狼来了";
    private static final String SOUND = "public://story/wolf.mp3";
    private static byte[] seeded;

    /** Signs in, gives the story the test MP3 (or other sound) on the server, downloads it and opens the player on it. */
    static PlayerActivity downloadedStoryInThePlayer(byte[] sound) throws Exception {
        MainActivity main = DownloadHost.login("test");
        if (seeded == null) {
            seeded = AppHarness.server().file(SOUND);
        }
        AppHarness.server().putFile(SOUND, sound);
        DownloadHost.tapLink((WebView) main.findViewById(R.id.web_homepage), "[download]", WOLF);
        DownloadHost.await("the story was not downloaded", 30000, () -> "DOWNLOAD_DOWNLADED".equals(DownloadHost.state(WOLF)));
        StoryInformation story = DownloadHost.row(WOLF);
        return (PlayerActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("defalutStory", story));
    }

    /** The story's seeded sound back on the server, which serves the other tests of this run too. */
    @After
    public void restoreSound() {
        if (seeded != null) {
            AppHarness.server().putFile(SOUND, seeded);
        }
    }

    static void more(PlayerActivity player, int button) {
        SignedInUser.press(player, R.id.btn_playeractivity_more);
        SignedInUser.tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    static BreakPoint[][] parse(byte[] pau) throws Exception {
        File file = File.createTempFile("sentences", ".pau");
        Files.write(file.toPath(), pau);
        final BreakPoint[][] read = new BreakPoint[2][];
        new ParsePAUFile(file).startParse(new ParsePAUFile.BreakPointCallback() {
            @Override
            public void callBack(BreakPoint[] recom, BreakPoint[] total) {
                read[0] = recom;
                read[1] = total;
            }
        });
        return read;
    }

    /** The points' times in 100 ms steps, a star on the recommended ones. */
    private static String times(BreakPoint[] points) {
        StringBuilder b = new StringBuilder();
        for (BreakPoint p : points) {
            b.append(p.getTime() / 10).append(p.getIsArtificial() == 1 ? "* " : " ");
        }
        return b.toString().trim();
    }

    @Test
    public void editTheSentenceBreaksOfADownloadedStoryAndPublishThem() throws Exception {
        PlayerActivity player = downloadedStoryInThePlayer(PAUFileFormatTest.tones());
        StoryInformation wolf = DownloadHost.row(WOLF);
        more(player, R.id.btn_dialog_clauses);
        Intent started = AppHarness.nextStarted(5000);
        assertNotNull("分句 opened no screen", started);
        ChangePAUPointAcitvity screen = (ChangePAUPointAcitvity) AppHarness.launch(started);
        // the decoder's pauses at 1.4, 4.4 (recommended) and 6.2 s, padded to seven with points just before the last
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("1.4 | 4.4 | 6.2 | 6.2"));

        // the user makes the point at 6.2 s the recommended one; the one 1.8 s before it goes (删除 on the warning)
        SignedInUser.press(screen, R.id.next_wait_point);
        SignedInUser.press(screen, R.id.next_wait_point);
        SignedInUser.press(screen, R.id.set_recom_point);
        CreateFlow.dialogButton(screen.getString(R.string.btn_delete));
        SignedInUser.press(screen, R.id.change_pau_point_public);
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the sentence node with its file", () -> CreateFlow.item(CreateFlow.newNode("storysentence", WOLF), "field_storysentence_file") != null);

        Map<String, Object> node = CreateFlow.newNode("storysentence", WOLF);
        assertEquals(String.valueOf(wolf.getStoryNid()), SignedInUser.field(node, "field_storysentence_source_r", "target_id"));
        assertEquals(wolf.getStoryRandomID(), SignedInUser.field(node, "field_storysentence_source_rid", "value"));
        BreakPoint[][] read = parse(CreateFlow.file(node, "field_storysentence_file"));
        assertEquals("62*", times(read[0]));
        assertEquals("14 44 62* 62 62 62 62 62", times(read[1]));
        CreateFlow.until("my creation marked published", () -> node.get("nid").equals(String.valueOf(
                ((UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYSE", WOLF).get(0)).getNid())));
    }
}
