/*
 * Drives Create › text recording from a signed-in main screen. A story text is written and saved,
 * then opened from the story list into RecordActivity, which splits it into sentences. Sentences
 * are recorded one at a time and the result is published. The tests unpack the uploaded .tta data
 * file to check each sentence's text and audio. They also check that switching to simple mode
 * carries the recording on and republishes it as a PUT to the same node. Other tests cover line
 * marks in the text and the back key.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.util.ParserTTASetFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Create › 文本录音 › my text › 录音: the text is split into sentences, each sentence is recorded, the whole is
 * packed as .tta (sentence texts with their audio) and published as a story; the simple mode carries the recording on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * The app splits this text into 4 sentences, as the assertions below expect.
     */
    private static final String TEXT = "池塘里有一群小蝌蚪，大大的脑袋，黑灰色的身子，甩着长长的尾巴，快活地游来游去。"
            + "小蝌蚪游哇游，过了几天，长出两条后腿。他们看见鲤鱼妈妈在教小鲤鱼捕食，就迎上去，问：“鲤鱼阿姨，我们的妈妈在哪里？”";

    /**
     * Press, let the host record for the given seconds, press again: one tap starts and the next
     * stops a sentence's recording.
     */
    private static void recordSentence(Activity screen, int recordId, double seconds) throws Exception {
        screen.findViewById(recordId).performClick();
        CreateFlow.hostRecords(seconds);
        screen.findViewById(recordId).performClick();
    }

    @Test
    public void recordMyTextSentenceBySentenceAndPublish() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.publishedToday(main, 0);
        CreateFlow.openCreate(main);
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        CreateFlow.type(write, R.id.et_write_story_name, "小蝌蚪找妈妈");
        CreateFlow.type(write, R.id.et_write_story_text, TEXT);
        write.findViewById(R.id.tv_write_story_save).performClick();
        write.findViewById(R.id.tv_write_story_back).performClick();
        // Saving and going back must close the write screen.
        assertTrue(write.isFinishing());

        main.findViewById(R.id.btn_create_fragment_create_text_record).performClick();
        CreateFlow.dialogButton("确定");
        Activity texts = AppHarness.launch(AppHarness.nextStarted(3000));
        assertEquals(StoryListActivity.class, texts.getClass());
        ListView list = texts.findViewById(R.id.listView);
        ActivityController<RecordActivity> controller;
        CreateFlow.rowButton(list, CreateFlow.position(list, "小蝌蚪找妈妈"), R.id.fragment_create_list_play);
        controller = Robolectric.buildActivity(RecordActivity.class, AppHarness.nextStarted(3000)).setup();
        RecordActivity screen = controller.get();
        // The status line reads 4 sentences in all, 0 recorded, current sentence 1.
        CreateFlow.until("the sentences", () -> AppHarness.describe(screen).contains("总共4句,已录制0句;当前第1句"));

        recordSentence(screen, R.id.btn_popup_recording_record, 1.0);
        screen.findViewById(R.id.btn_popup_recording_listening_after).performClick();
        // Moves on to sentence 2 and records 1.5 s there, so after stopping, the status shows 2 of
        // 4 recorded with sentence 2 current.
        recordSentence(screen, R.id.btn_popup_recording_record, 1.5);
        screen.findViewById(R.id.stop_record).performClick();
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共4句,已录制2句;当前第2句,已录制"));

        screen.findViewById(R.id.btn_single_record_publish).performClick();
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the recording on the server", () -> {
            Map<String, Object> n = CreateFlow.newNode("story", "小蝌蚪找妈妈");
            return CreateFlow.item(n, "field_storyrecord") != null && CreateFlow.item(n, "field_storydatafile") != null;
        });
        Map<String, Object> node = CreateFlow.newNode("story", "小蝌蚪找妈妈"); // the server's live node
        String nid = (String) node.get("nid");
        Object firstDataFile = CreateFlow.item(node, "field_storydatafile").get("fid");
        // The full recording holds exactly the samples of both takes, 1.0 s plus 1.5 s, with
        // nothing added between them.
        assertEquals(CreateFlow.frames(1.0) + CreateFlow.frames(1.5), CreateFlow.audioSamples(CreateFlow.file(node, "field_storyrecord")));
        List<byte[]> items = unpack(CreateFlow.file(node, "field_storydatafile"));
        // The .tta holds six items per sentence, so 4 sentences give 24 items; in each group, item
        // 4 is the sentence text and item 5 its audio.
        assertEquals(4 * 6, items.size());
        StringBuilder sentences = new StringBuilder();
        // Joining items 4, 10, 16 and 22 in order must give back the whole text.
        for (int i = 4; i < items.size(); i += 6) {
            sentences.append(new String(items.get(i), StandardCharsets.UTF_8));
        }
        assertEquals(TEXT, sentences.toString());
        assertEquals(CreateFlow.frames(1.0), CreateFlow.audioSamples(items.get(5)));
        assertEquals(CreateFlow.frames(1.5), CreateFlow.audioSamples(items.get(11)));
        // Item 17 is the audio of sentence 3, which was never recorded, so it is empty; items 5
        // and 11 are sentences 1 and 2.
        assertEquals(0, items.get(17).length);
        UserOwnStory recorded = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYTR", "小蝌蚪找妈妈").get(0);
        assertEquals(Integer.parseInt(nid), recorded.getNid());

        // 简单模式: the recording so far is saved and goes on in the simple screen, one row per sentence.
        screen.findViewById(R.id.simple_tv).performClick();
        ActivityController<SimpleTextRecordActivity> simple =
                Robolectric.buildActivity(SimpleTextRecordActivity.class, AppHarness.nextStarted(3000)).setup();
        // The recording screen is torn down only after the simple screen is built from its start
        // request.
        controller.pause().stop().destroy();
        CreateFlow.until("the sentence rows", () -> {
            RecyclerView rows = simple.get().findViewById(R.id.recyclelistview);
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4;
        });
        Thread.sleep(300); // the recording screen clears its working folders on a thread of its own
        simple.get().findViewById(R.id.btn_single_record_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Waits until the node's data file id differs from the one seen after the first upload,
        // meaning the simple screen uploaded a new file.
        CreateFlow.until("the update with its new data file", () -> !firstDataFile.equals(CreateFlow.item(node, "field_storydatafile").get("fid")));
        assertTrue(AppHarness.server().requests().stream()
                .anyMatch(r -> "PUT".equals(r.get("method")) && ("ss/node_data/" + nid + "/" + recorded.getRandomID()).equals(r.get("path"))));
        assertEquals(nid, CreateFlow.newNode("story", "小蝌蚪找妈妈").get("nid"));
        List<byte[]> again = unpack(CreateFlow.file(node, "field_storydatafile"));
        // The recorded sentences 1 and 2 keep their sample counts after going through the simple
        // screen.
        assertEquals(CreateFlow.frames(1.0), CreateFlow.audioSamples(again.get(5)));
        assertEquals(CreateFlow.frames(1.5), CreateFlow.audioSamples(again.get(11)));
        simple.pause().stop().destroy();
    }

    /** Writes a story and opens it in Create › 文本录音 › 录音. */
    private static ActivityController<RecordActivity> recordScreen(String text) throws Exception {
        // Unlike the first test, this does not call publishedToday before opening Create.
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.openCreate(main);
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        CreateFlow.type(write, R.id.et_write_story_name, "小蝌蚪");
        CreateFlow.type(write, R.id.et_write_story_text, text);
        write.findViewById(R.id.tv_write_story_save).performClick();
        write.findViewById(R.id.tv_write_story_back).performClick();
        main.findViewById(R.id.btn_create_fragment_create_text_record).performClick();
        CreateFlow.dialogButton("确定");
        ListView list = AppHarness.launch(AppHarness.nextStarted(3000)).findViewById(R.id.listView);
        CreateFlow.rowButton(list, CreateFlow.position(list, "小蝌蚪"), R.id.fragment_create_list_play);
        return Robolectric.buildActivity(RecordActivity.class, AppHarness.nextStarted(3000)).setup();
    }

    @Test
    public void aTextWithLineMarksIsSplitAtThem() throws Exception {
        // The replacement adds the two characters backslash and n, not a newline, after each full
        // stop; the app splits at them, giving 5 sentences instead of 4.
        ActivityController<RecordActivity> controller = recordScreen(TEXT.replace("。", "。\\n"));
        CreateFlow.until("the sentences", () -> AppHarness.describe(controller.get()).contains("总共5句,已录制0句;当前第1句"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theBackKeyAsksBeforeLeavingARecording() throws Exception {
        ActivityController<RecordActivity> controller = recordScreen(TEXT);
        RecordActivity screen = controller.get();
        CreateFlow.until("the sentences", () -> AppHarness.describe(screen).contains("总共4句,已录制0句;当前第1句"));
        recordSentence(screen, R.id.btn_popup_recording_record, 1.0);

        // After one sentence is recorded, back must open a dialog rather than close the screen;
        // only the save-and-finish button then finishes it.
        CreateFlow.pressBack(screen);
        assertFalse("the screen left without asking", screen.isFinishing());
        CreateFlow.dialogButton(screen.getString(R.string.save_and_finish));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Writes the bytes to a temporary .tta file, because the parser reads a file; the header must
     * be parsed before the data items are read.
     */
    static List<byte[]> unpack(byte[] tta) throws Exception {
        File file = File.createTempFile("story", ".tta");
        Files.write(file.toPath(), tta);
        ParserTTASetFile parser = new ParserTTASetFile();
        parser.startHeadParse(file);
        @SuppressWarnings("unchecked")
        ArrayList<byte[]> items = parser.startDataParse();
        return items;
    }
}
