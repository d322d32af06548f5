package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.util.PAUFileFormatTest;
import com.fenromex.story.mobile.android.util.ParserATASetFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Player › More › 跟读 on a downloaded story: each sentence is played and its repeat recorded; the .ata is published as a story. */
@RunWith(RobolectricTestRunner.class)
public class RepeatRecordActivityTest {
    private static final String WOLF = ChangePAUPointAcitvityTest.WOLF;

    /** The device's part: the screen's recorder is recording, and what it records is written at its output path. */
    static void hostRecords(Activity screen, double seconds) throws Exception {
        Field field = screen.getClass().getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(screen));
        assertEquals("the microphone is not recording", ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        CreateFlow.write(new File(recorder.getOutputPath()), CreateFlow.segment(seconds));
    }

    /** Lets the sentence play out (the screen's timers run on the main looper's clock). */
    static void listen(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void restoreSound() {
        new ChangePAUPointAcitvityTest().restoreSound();
    }

    /** Records one take of the current sentence: the record button, the microphone's part, the button again. */
    static void record(Activity screen, double seconds) throws Exception {
        SignedInUser.press(screen, R.id.btn_popup_recording_record);
        hostRecords(screen, seconds);
        SignedInUser.press(screen, R.id.btn_popup_recording_record);
    }

    /** The .ata file's records: the sentence number (item 0) and the recording (item 6) of each. */
    static Map<Integer, Integer> sentences(byte[] ata) throws Exception {
        File file = File.createTempFile("repeat", ".ata");
        Files.write(file.toPath(), ata);
        ParserATASetFile parser = new ParserATASetFile();
        int items = parser.startParserHead(file).getItem();
        List<byte[]> records = parser.startParserData();
        Map<Integer, Integer> samples = new TreeMap<>();
        for (int i = 0; i < records.size(); i += items) {
            samples.put(new BigInteger(records.get(i)).intValue(), CreateFlow.audioSamples(records.get(i + 6)));
        }
        return samples;
    }

    @Test
    public void followReadADownloadedStoryAndPublishIt() throws Exception {
        PlayerActivity player = ChangePAUPointAcitvityTest.downloadedStoryInThePlayer(PAUFileFormatTest.tones());
        CreateFlow.publishedToday(player, 0);
        ChangePAUPointAcitvityTest.more(player, R.id.repeat);
        ActivityController<RepeatRecordActivity> controller = Robolectric.buildActivity(RepeatRecordActivity.class, AppHarness.nextStarted(5000)).setup();
        RepeatRecordActivity screen = controller.get();
        // the decoder's recommended break at 4.4 s makes two sentences; the first one plays
        listen(5);
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共2句,已录制0句;当前第1句,未录制 | 播放完毕"));
        record(screen, 1.0);
        SignedInUser.press(screen, R.id.btn_popup_recording_listening_after);
        listen(60);
        record(screen, 1.5);
        SignedInUser.press(screen, R.id.btn_popup_repead_recording_sure_2);
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共2句,已录制2句;当前第2句,已录制"));

        SignedInUser.press(screen, R.id.btn_details_recording_2);
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the recording on the server", () -> CreateFlow.item(CreateFlow.newNode("story", WOLF), "field_storydatafile") != null);
        Map<String, Object> node = CreateFlow.newNode("story", WOLF);
        assertEquals(CreateFlow.frames(1.0) + CreateFlow.frames(1.5), CreateFlow.audioSamples(CreateFlow.file(node, "field_storyrecord")));
        Map<Integer, Integer> expected = new TreeMap<>();
        expected.put(0, CreateFlow.frames(1.0));
        expected.put(1, CreateFlow.frames(1.5));
        assertEquals(expected, sentences(CreateFlow.file(node, "field_storydatafile")));

        // 简单模式 carries the draft on: the first sentence is recorded again (the take stops at its end, 4.4 s) and the story updated
        SignedInUser.press(screen, R.id.simple_tv);
        ActivityController<SimpleRepeatRecordActivity> simple = Robolectric.buildActivity(SimpleRepeatRecordActivity.class, AppHarness.nextStarted(3000)).setup();
        controller.pause().stop().destroy();
        Thread.sleep(300); // the closed screen clears its working folders on a thread of its own
        listen(5);
        RecyclerView rows = simple.get().findViewById(R.id.recyclelistview);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.image_record).performClick();
        CreateFlow.dialogButton("确定");
        hostRecords(simple.get(), 2.0);
        listen(5);
        Object firstDataFile = CreateFlow.item(node, "field_storydatafile").get("fid");
        SignedInUser.press(simple.get(), R.id.btn_single_record_publish);
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the update with its new data file", () -> !firstDataFile.equals(CreateFlow.item(node, "field_storydatafile").get("fid")));
        expected.put(0, CreateFlow.frames(2.0));
        assertEquals(expected, sentences(CreateFlow.file(node, "field_storydatafile")));
        simple.pause().stop().destroy();
    }

    @Test
    public void theMoreSheetRefusesStoriesItCannotSplit() throws Exception {
        // a downloaded sound that is no MP3: the decoder cannot read it, so 分句 reports it and 跟读 closes again
        PlayerActivity player = ChangePAUPointAcitvityTest.downloadedStoryInThePlayer("不是声音".getBytes(StandardCharsets.UTF_8));
        ChangePAUPointAcitvityTest.more(player, R.id.btn_dialog_clauses);
        SignedInUser.awaitToast(player.getString(R.string.pau_error));
        assertNull(AppHarness.nextStarted(300));
        ChangePAUPointAcitvityTest.more(player, R.id.repeat);
        Activity screen = AppHarness.launch(AppHarness.nextStarted(3000));
        SignedInUser.awaitToast(player.getString(R.string.repeat_record_activity_parsing_failure));
        assertTrue(screen.isFinishing());
        assertTrue("the draft is dropped", CreateFlow.myStories(screen, "my_type = ?", "MYFR").isEmpty());

        // after a new start of the app, a story not downloaded yet and a guide story are refused before any screen opens
        StoryInformation pigs = new StoryInformation();
        pigs.setStoryUrl(AppHarness.server().url() + "ss/node_data/2");
        pigs.setStoryName("三只小猪");
        pigs.setStoryNid(2);
        pigs.setStoryState("1");
        StoryInformation guide = new StoryInformation();
        guide.setStoryUrl(AppHarness.server().url() + "ss/node_data/6");
        guide.setStoryName("小兔子乖乖·导读");
        guide.setStoryNid(6);
        guide.setStoryState("1");
        guide.setStoryDownloadState("DOWNLOAD_DOWNLADED");
        guide.setSourceStoryNid("1");
        String[][] refusals = {{"请先下载故事", "请先下载故事"},
                {player.getString(R.string.story_guide_can_not_repeat), player.getString(R.string.story_guide_can_not_pau)}};
        StoryInformation[] stories = {pigs, guide};
        for (int i = 0; i < 2; i++) {
            SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, stories[i]);
            player = SignedInUser.openPlayer(stories[i]);
            ChangePAUPointAcitvityTest.more(player, R.id.repeat);
            SignedInUser.awaitToast(refusals[i][0]);
            ShadowToast.reset();
            ChangePAUPointAcitvityTest.more(player, R.id.btn_dialog_clauses);
            SignedInUser.awaitToast(refusals[i][1]);
            assertNull(AppHarness.nextStarted(300));
        }
    }
}
