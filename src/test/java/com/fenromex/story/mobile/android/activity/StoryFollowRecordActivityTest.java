/*
 * Follows a text guide from its creation to a published guide recording. textGuide writes a .gde
 * file and its database row, and the create list opens the details screen and then the recorder.
 * recordClip records one clip per cue, and publishing puts a story node with its .gda on the
 * harness server. guideRecording finds that node, and the .gda is unpacked with ParseGDAFile to
 * check cue times, texts and clip lengths before it is played from my creations. Other tests cover
 * a missing or unreadable .gda, guests, publishing with no clip or over the quota, and the back
 * key.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.util.GDEFileCreate;
import com.fenromex.story.mobile.android.util.ParseGDAFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * A text guide's details › 录音: a voice clip is recorded at each cue of the guide, packed as .gda and published as a
 * story node over its source story (the .gda attached); my creations then play it over the source story.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryFollowRecordActivityTest {
    /**
     * Playback started by one test is stopped here so it cannot run on into the next test.
     */
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    /** A text guide the user wrote earlier over story 3: its .gde, as the guide screen writes it, and its row. */
    static void textGuide(Context context, String name, int[] times, String... texts) throws Exception {
        int n = texts.length;
        int[] order = new int[n];
        int[] lengths = new int[n];
        String[] language = new String[n];
        File[] none = new File[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            lengths[i] = texts[i].length();
            language[i] = "ch";
            none[i] = new File("");
        }
        // The .gde goes in the signed-in user's my folder, and mkdirs creates that folder on fresh
        // storage.
        File gde = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(context) + "/my/" + name + ".gde");
        gde.getParentFile().mkdirs();
        GDEFileCreate writer = new GDEFileCreate(n);
        writer.setDatas(order, times, language, lengths, texts, none);
        writer.startWrite(gde);
        UserOwnStory guide = new UserOwnStory();
        guide.setAuthor(MyConstant.getUserName(context));
        guide.setFileName(name);
        guide.setStoryName(name);
        guide.setIntro("狼来了的导读。");
        guide.setRecording(gde.getPath());
        guide.setServerType("MYGT");
        guide.setStorySourceID(3);
        // The random id is copied from node 3 on the harness server, so the guide points at the
        // same source story the test downloads.
        guide.setStorySourceRandomID((String) CreateFlow.item(AppHarness.server().nodes().get(3), "field_content_rid").get("value"));
        guide.setCreateTime(System.currentTimeMillis());
        // The row is typed MYGT with source story 3, which is how the reference-text list shows it
        // and how the recorder knows which story to record over.
        new DBManager(context, DBHelper.getDBName(context)).insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, guide);
    }

    /**
     * The first tap starts recording, the host then records for the given seconds, and the second
     * tap stops it. Confirming the popup keeps the clip, whose length is later compared with
     * CreateFlow.frames of the same seconds.
     */
    private static void recordClip(Activity screen, double seconds) throws Exception {
        screen.findViewById(R.id.btn_single_record_story_record).performClick();
        CreateFlow.hostRecords(seconds);
        screen.findViewById(R.id.btn_single_record_story_record).performClick();
        screen.findViewById(R.id.btn_popup_repead_recording_sure_2).performClick();
    }

    /** The newest guide recording (a story node over a source story) of the user test on the server, or null. */
    static Map<String, Object> guideRecording() {
        // found is overwritten on every match, so the last matching node in the map's iteration
        // order is returned, and null when none matches.
        Map<String, Object> found = null;
        for (Map<String, Object> n : AppHarness.server().nodes().values()) {
            // A node matches only if it is a story with a source-story field and its author value
            // is test. String.valueOf turns a missing author into "null", which never equals test,
            // so such nodes are skipped without throwing.
            if ("story".equals(n.get("type")) && CreateFlow.item(n, "field_sourcestory_r") != null
                    && "test".equals(String.valueOf(CreateFlow.item(n, "field_storyauthor") == null ? null
                    : CreateFlow.item(n, "field_storyauthor").get("value")))) {
                found = n;
            }
        }
        return found;
    }

    @Test
    public void recordClipsAtTheGuideCuesPublishAndPlay() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        // The published-today count is set to 0 so the daily quota lets this publish through.
        CreateFlow.publishedToday(main.get(), 0);
        StoryScenes.download(main.get(), 3);
        // Two cues at 200 and 500 give the recorder the two sentences its status line counts
        // below.
        textGuide(main.get(), "狼来了导读", new int[]{200, 500}, "放羊娃喊狼来了", "这次狼真的来了");
        CreateFlow.openCreate(main.get());
        Activity guides = CreateFlow.open(main.get(), R.id.btn_create_fragment_reference_text);
        ListView rows = guides.findViewById(R.id.listView);
        CreateFlow.row(rows, CreateFlow.position(rows, "狼来了导读")).findViewById(R.id.fragment_create_list_btn).performClick();
        Activity details = AppHarness.launch(AppHarness.nextStarted(3000));
        assertEquals(DetailsActivity.class, details.getClass());
        details.findViewById(R.id.btn_details_recording_2).performClick();
        // The recorder is built from the intent that the details button started, since Robolectric
        // only records started activities and does not launch them.
        ActivityController<StoryFollowRecordActivity> controller =
                Robolectric.buildActivity(StoryFollowRecordActivity.class, AppHarness.nextStarted(3000)).setup();
        StoryFollowRecordActivity screen = controller.get();
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共2句,已录制0句;当前第1句"));

        // One clip per cue: 1.0 s on the first, then next moves to the second cue, which gets 1.5
        // s.
        recordClip(screen, 1.0);
        screen.findViewById(R.id.btn_single_record_next).performClick();
        recordClip(screen, 1.5);
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共2句,已录制2句;当前第2句,已录制"));
        screen.findViewById(R.id.btn_single_record_publish).performClick();
        CreateFlow.dialogButton(screen.getString(R.string.my_alert_dialog_sure));
        // Publishing finishes asynchronously, so this polls until the node carries its
        // field_storyrecord file, which means the .gda upload is done.
        CreateFlow.until("the guide recording and its .gda on the server",
                () -> CreateFlow.item(guideRecording(), "field_storyrecord") != null);

        Map<String, Object> node = guideRecording();
        // The node takes the source story's title rather than the guide's name, and its
        // field_sourcestory_r targets node 3.
        assertEquals("狼来了", node.get("title"));
        assertEquals("3", CreateFlow.item(node, "field_sourcestory_r").get("target_id"));
        UserOwnStory recorded = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYGR", "狼来了导读").get(0);
        // The local MYGR row is updated with the server's nid, which ties the phone copy to the
        // node.
        assertEquals(Integer.parseInt((String) node.get("nid")), recorded.getNid());
        byte[] gda = CreateFlow.file(node, "field_storyrecord");
        // The uploaded file must equal, byte for byte, the .gda that the local row points to.
        assertArrayEquals(Files.readAllBytes(new File(recorded.getRecording()).toPath()), gda);
        // ParseGDAFile reads from a File, so the downloaded bytes are written to a temporary copy
        // first.
        File copy = File.createTempFile("guide", ".gda");
        Files.write(copy.toPath(), gda);
        ParseGDAFile parser = new ParseGDAFile();
        parser.startHeadParse(copy);
        ArrayList<byte[]> items = parser.startDataParse();
        // Twelve items for two cues means six per cue. As the checks below read them, offset 1
        // holds the cue time, offset 4 the text and offset 5 the clip. So items 7, 10 and 11
        // belong to the second cue, and item 5 is the first cue's clip.
        assertEquals(12, items.size());
        assertArrayEquals("the second cue, 5 s", new byte[]{0, 0, 1, (byte) 244}, items.get(7));
        assertEquals("这次狼真的来了", new String(items.get(10), StandardCharsets.UTF_8));
        // Each clip's sample count must equal the frames for the seconds it was recorded, 1.0 and
        // 1.5.
        assertEquals(CreateFlow.frames(1.0), CreateFlow.audioSamples(items.get(5)));
        assertEquals(CreateFlow.frames(1.5), CreateFlow.audioSamples(items.get(11)));
        // The recorder is shut down before the recording is played from my creations.
        controller.pause().stop().destroy();

        // 我的原创 › the guide recording's play button: the source story plays, its first clip ready for the cue.
        Activity mine = CreateFlow.open(main.get(), R.id.btn_create_fragment_my_story);
        ListView list = mine.findViewById(R.id.listView);
        int position = 0;
        // The row is found by the recording's file name, and the loop relies on that row being in
        // the list.
        while (!recorded.getFileName().equals(((UserOwnStory) list.getItemAtPosition(position)).getFileName())) {
            position++;
        }
        CreateFlow.rowButton(list, position, R.id.fragment_create_list_details);
        CreateFlow.dialogButton(mine.getString(R.string.my_alert_dialog_sure));
        // Playing waits on story 3's local recording, because the guide recording plays over its
        // source story.
        StoryScenes.awaitPlaying(StoryScenes.row(main.get(), StoryScenes.storyUrl(3)).getStoryLocalRecording());
        // The first clip is unpacked to temp/0.mp4 and must match the first cue's clip item byte
        // for byte.
        assertArrayEquals(items.get(5), Files.readAllBytes(new File(MyConstant.SDSTORAGE + "temp/0.mp4").toPath()));
    }

    @Test
    public void aRecordingWhoseGdaIsMissingOrUnreadableIsNotOpened() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        // The row points at this .gda path, but nothing is written there on the first pass, which
        // gives the missing-file case.
        File gda = new File(MyConstant.SDSTORAGE + MyConstant.getUserName(main) + "/my/断了的录音.gda");
        UserOwnStory recording = new UserOwnStory();
        recording.setAuthor(MyConstant.getUserName(main));
        recording.setFileName("断了的录音");
        recording.setStoryName("断了的录音");
        recording.setRecording(gda.getPath());
        recording.setServerType("MYGR");
        new DBManager(main, DBHelper.getDBName(main)).insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, recording);
        // as 我的原创 opens a guide recording to go on with it
        Intent edit = new Intent(main, StoryFollowRecordActivity.class).putExtra("iscreate", false).putExtra("userOwnStory", recording);
        // The first pass has no file at all, and the second has a file holding plain text. Both
        // passes must finish the screen with the cannot-find-file toast.
        for (boolean unreadable : new boolean[]{false, true}) {
            if (unreadable) {
                gda.getParentFile().mkdirs();
                Files.write(gda.toPath(), "不是录音".getBytes(StandardCharsets.UTF_8));
            }
            // The toast is reset so that only this pass's toast is checked.
            ShadowToast.reset();
            // Only create is run, so isFinishing shows the file is checked and refused while the
            // screen is being created.
            StoryFollowRecordActivity screen = Robolectric.buildActivity(StoryFollowRecordActivity.class, edit).create().get();
            assertTrue(screen.isFinishing());
            assertEquals(screen.getString(R.string.change_paupoint_activity_can_not_find_file), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Create › 参考故事 › the text guide's 录音 button. */
    private static ActivityController<StoryFollowRecordActivity> recorder(Activity main, String guide) throws Exception {
        // Writes a one-cue guide at time 300 and opens the reference-text list. It then taps the
        // guide row's play button and builds the recorder from the intent that tap started.
        textGuide(main, guide, new int[]{300}, "狼来了");
        CreateFlow.openCreate(main);
        Activity guides = CreateFlow.open(main, R.id.btn_create_fragment_reference_text);
        ListView rows = guides.findViewById(R.id.listView);
        CreateFlow.rowButton(rows, CreateFlow.position(rows, guide), R.id.fragment_create_list_play);
        return Robolectric.buildActivity(StoryFollowRecordActivity.class, AppHarness.nextStarted(3000)).setup();
    }

    @Test
    public void aGuestIsSentToRegisterTheGuestAccount() throws Exception {
        Activity main = CreateFlow.tryAsGuest();
        ActivityController<StoryFollowRecordActivity> controller = recorder(main, "游客的导读");
        // The guest is sent to register the guest account, the recorder finishes, and no MYGR row
        // is saved.
        Intent register = AppHarness.nextStarted(1000);
        assertEquals(RegisterAcitivity.class.getName(), register.getComponent().getClassName());
        assertEquals("the guest account is the one registered", "UserFragment", register.getStringExtra("UserFragment"));
        assertTrue(controller.get().isFinishing());
        assertTrue(CreateFlow.myStories(main, "my_type = ?", "MYGR").isEmpty());
    }

    @Test
    public void nothingIsPublishedWithoutAClipOrOverTheDailyQuota() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        ActivityController<StoryFollowRecordActivity> controller = recorder(main, "狼来了讲读");
        StoryFollowRecordActivity screen = controller.get();
        // The story nodes are counted first, so the check at the end can show that none was added.
        int guideRecordings = SignedInUser.nodes("story").size();
        // With no clip yet, each of publish, save and share only shows the no-record toast.
        for (int button : new int[]{R.id.btn_single_record_publish, R.id.btn_single_record_save, R.id.btn_single_record_share}) {
            ShadowToast.reset();
            screen.findViewById(button).performClick();
            assertEquals(screen.getString(R.string.repeat_record_activity_no_record), ShadowToast.getTextOfLatestToast());
        }

        recordClip(screen, 1.0);
        // The published count is pushed far over the daily quota, so the share below is refused.
        CreateFlow.publishedToday(main, 1000000);
        screen.findViewById(R.id.btn_single_record_share).performClick();
        CreateFlow.dialogButton(screen.getString(R.string.my_alert_dialog_sure));
        // The refusal arrives asynchronously as the please-try-again toast.
        CreateFlow.until("the refusal", () -> screen.getString(R.string.please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertNull("no share screen", AppHarness.nextStarted(300));
        assertEquals("nothing published", guideRecordings, SignedInUser.nodes("story").size());
        UserOwnStory kept = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYGR", "狼来了讲读").get(0);
        // The refused recording is still kept locally: its row has nid 0 because no node was made,
        // and its .gda file stays on disk.
        assertEquals(0, kept.getNid());
        assertTrue("the .gda is kept on the phone", new File(kept.getRecording()).isFile());
        controller.pause().stop().destroy();
    }

    @Test
    public void theBackKeyAsksBeforeLeavingTheClips() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        ActivityController<StoryFollowRecordActivity> controller = recorder(main, "狼来了讲读");
        StoryFollowRecordActivity screen = controller.get();
        recordClip(screen, 1.0);

        // With a clip recorded, back does not finish the screen but shows a dialog. Choosing
        // save-and-finish then closes the screen.
        CreateFlow.pressBack(screen);
        assertFalse("the screen left without asking", screen.isFinishing());
        CreateFlow.dialogButton(screen.getString(R.string.save_and_finish));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
