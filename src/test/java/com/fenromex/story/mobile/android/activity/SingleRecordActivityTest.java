/*
 * Exercises the single-sentence recording screen opened from the create tab. Sentences are
 * recorded with a start click and a stop click around a simulated recording of a given length,
 * then saved as a .tta file and published as a story node with a recording, a data file and a
 * picture. The tests also cover discarding all sentences and deleting the draft, and the confirm
 * dialog shown on back after recording. Opening the screen already stores a draft row of type MYSR
 * with a title starting 新故事, and later checks find rows in the local own-story table by name.
 * unpack reads a .tta back with the app's own parser so that the published audio can be compared
 * sentence by sentence.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.util.ParserTTASetFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Create › 单句录音 records free sentences (MediaRecorder segments), packs them as .tta and publishes a story node. */
@RunWith(RobolectricTestRunner.class)
public class SingleRecordActivityTest {

    /**
     * The record button toggles: the first click starts recording, CreateFlow.hostRecords supplies
     * the given seconds of audio, and the second click stops, leaving one recorded sentence.
     */
    private static void recordSentence(Activity screen, double seconds) throws Exception {
        screen.findViewById(R.id.btn_single_record_story_record).performClick();
        CreateFlow.hostRecords(seconds);
        screen.findViewById(R.id.btn_single_record_story_record).performClick();
    }

    @Test
    public void recordListenSaveAndPublish() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.publishedToday(main, 0);
        CreateFlow.openCreate(main);
        ActivityController<SingleRecordActivity> controller =
                CreateFlow.start(SingleRecordActivity.class, main, R.id.btn_create_fragment_create_single_record);
        SingleRecordActivity screen = controller.get();
        String draft = ((android.widget.EditText) screen.findViewById(R.id.et_single_record_story_title)).getText().toString();
        assertTrue(draft, draft.startsWith("新故事"));
        // Opening the screen must already have stored exactly one MYSR draft row under the
        // generated title.
        assertEquals(1, CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYSR", draft).size());
        CreateFlow.type(screen, R.id.et_single_record_story_title, "小熊讲故事");
        CreateFlow.type(screen, R.id.et_single_record_story_content, "小熊给大家讲一个故事。");

        recordSentence(screen, 1.0);
        // Next moves on to a second sentence; once it is recorded, the popup's second confirm
        // button is pressed, and the status line must then report two sentences, both recorded,
        // with the current one being sentence 2.
        screen.findViewById(R.id.btn_single_record_next).performClick();
        recordSentence(screen, 1.5);
        screen.findViewById(R.id.btn_popup_repead_recording_sure_2).performClick();
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共2句,已录制2句;当前第2句,已录制"));
        // The listen button toggles preview: the first press shows the toast and switches the
        // status to the listen state, and the second press ends it.
        screen.findViewById(R.id.btn_single_record_listen).performClick();
        assertEquals("试听", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.describe(screen).contains("试听 | 重录"));
        screen.findViewById(R.id.btn_single_record_listen).performClick();

        // Type 3, two tags and a picture file from the cache directory are chosen before saving;
        // they show up later as taxonomy ids, the keyword and the picture field.
        CreateFlow.chooseTypes(screen, R.id.btn_single_record_storyType, 3);
        CreateFlow.writeTags(screen, R.id.btn_single_record_storyTag, "勇敢", "小熊");
        CreateFlow.pickPicture(screen, R.id.btn_single_record_pic, "bear.png");
        screen.findViewById(R.id.btn_single_record_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Saving must give a row whose recording path names an existing .tta file, which is later
        // compared byte for byte with the published data file.
        UserOwnStory saved = (UserOwnStory) CreateFlow.myStories(screen, "my_story_name = ?", "小熊讲故事").get(0);
        assertEquals("小熊讲故事", saved.getStoryName());
        File tta = new File(saved.getRecording());
        assertTrue(tta.getPath(), tta.getName().endsWith(".tta") && tta.isFile());

        screen.findViewById(R.id.btn_single_record_publish).performClick();
        // Publishing asks for confirmation, and the recording, the data file and the picture
        // upload asynchronously, so this polls until the node has all three.
        CreateFlow.dialogButton("确定");
        CreateFlow.until("the story, its recording, data file and picture on the server", () -> {
            Map<String, Object> n = CreateFlow.newNode("story", "小熊讲故事");
            return CreateFlow.item(n, "field_storyrecord") != null && CreateFlow.item(n, "field_storydatafile") != null
                    && CreateFlow.item(n, "field_storypicture") != null;
        });

        Map<String, Object> node = CreateFlow.newNode("story", "小熊讲故事");
        assertEquals("小熊讲故事", node.get("title"));
        assertEquals("小熊给大家讲一个故事。", CreateFlow.item(node, "field_storyintro").get("value"));
        assertEquals("1.00", CreateFlow.item(node, "field_storytime").get("value")); // the host reports 60 s for media
        assertEquals("4", CreateFlow.item(node, "field_storytype").get("tid"));
        assertEquals("21", CreateFlow.item(node, "field_storytag").get("tid"));
        assertEquals("小熊", CreateFlow.item(node, "field_keywords").get("name"));
        // The merged recording must hold as many audio samples as both sentences together,
        // frames(1.0) plus frames(1.5), so the segments are joined without gaps or trimming.
        assertEquals(CreateFlow.frames(1.0) + CreateFlow.frames(1.5), CreateFlow.audioSamples(CreateFlow.file(node, "field_storyrecord")));
        byte[] data = CreateFlow.file(node, "field_storydatafile");
        // The uploaded data file must equal the saved .tta exactly; unpacking it must give two
        // sentences, the second holding 1.5 seconds' worth of samples.
        assertArrayEquals(Files.readAllBytes(tta.toPath()), data);
        List<byte[]> sentences = unpack(data);
        assertEquals(2, sentences.size());
        assertEquals(CreateFlow.frames(1.5), CreateFlow.audioSamples(sentences.get(1)));
        assertArrayEquals(Files.readAllBytes(new File(screen.getCacheDir(), "bear.png").toPath()), CreateFlow.file(node, "field_storypicture"));

        UserOwnStory published = (UserOwnStory) CreateFlow.myStories(screen, "my_story_name = ?", "小熊讲故事").get(0);
        // After publishing, the local row must hold the server's nid, parsed from the node's
        // string nid, and a publish time above zero.
        assertEquals(Integer.parseInt((String) node.get("nid")), published.getNid());
        assertTrue(published.getPublishTime() > 0);
        // The controller takes the screen through pause, stop and destroy at the end of the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void reRecordAllThenDelete() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.openCreate(main);
        ActivityController<SingleRecordActivity> controller =
                CreateFlow.start(SingleRecordActivity.class, main, R.id.btn_create_fragment_create_single_record);
        SingleRecordActivity screen = controller.get();
        String draft = ((android.widget.EditText) screen.findViewById(R.id.et_single_record_story_title)).getText().toString();
        recordSentence(screen, 1.0);
        screen.findViewById(R.id.btn_popup_repead_recording_sure_2).performClick();
        assertTrue(AppHarness.describe(screen).contains("已录制1句"));

        // Re-record all, once confirmed, clears every sentence: the status returns to zero
        // sentences with sentence 1 unrecorded, and saving is then refused with the no-record
        // toast.
        screen.findViewById(R.id.btn_single_record_story_re_record).performClick();
        CreateFlow.dialogButton("确定");
        assertEquals("全部重录", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.describe(screen), AppHarness.describe(screen).contains("总共0句,已录制0句;当前第1句,未录制"));
        screen.findViewById(R.id.btn_single_record_save).performClick();
        assertEquals(screen.getString(R.string.repeat_record_activity_no_record), ShadowToast.getTextOfLatestToast());

        // Delete, once confirmed, must finish the screen and remove the draft row found by its
        // generated title.
        screen.findViewById(R.id.btn_single_record_delete).performClick();
        CreateFlow.dialogButton("确定");
        assertTrue(screen.isFinishing());
        assertTrue(CreateFlow.myStories(screen, "my_story_name = ?", draft).isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void backAfterRecordingAsksBeforeLeaving() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.openCreate(main);
        ActivityController<SingleRecordActivity> controller =
                CreateFlow.start(SingleRecordActivity.class, main, R.id.btn_create_fragment_create_single_record);
        SingleRecordActivity screen = controller.get();
        recordSentence(screen, 1.0);
        // Back after one recorded sentence must show the go-back dialog and leave the screen
        // running instead of finishing it.
        CreateFlow.pressBack(screen);
        assertNotNull(MainShell.dialogWith(screen.getString(R.string.write_story_activity_go_back_text)));
        assertFalse(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    /** The audio of each sentence in a .tta file (every sixth item, as the app reads it). */
    static List<byte[]> unpack(byte[] tta) throws Exception {
        // The parser works on a file, so the bytes are first written to a temporary file.
        File file = File.createTempFile("story", ".tta");
        Files.write(file.toPath(), tta);
        ParserTTASetFile parser = new ParserTTASetFile();
        // startHeadParse runs before startDataParse, which returns the flat list of items.
        parser.startHeadParse(file);
        @SuppressWarnings("unchecked")
        ArrayList<byte[]> items = parser.startDataParse();
        List<byte[]> audio = new ArrayList<>();
        // Each sentence takes six items with its audio last, so the loop takes indices 5, 11, 17
        // and so on; 12 items give two sentences.
        for (int i = 5; i < items.size(); i += 6) {
            audio.add(items.get(i));
        }
        return audio;
    }
}
