/*
 * Drives Create › publish local story from a signed-in main screen. It checks that publishing is
 * refused with no file picked and that a .wav file is rejected. It then picks a generated MP3 and
 * a picture and confirms the dialog. It waits for the new story node on the test server and checks
 * its intro, audio MIME type and file bytes. Finally it checks the MYSA row saved on the phone.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** Create › 发布本地故事 picks an audio file of the phone (MYSA) and publishes it like a recording. */
@RunWith(RobolectricTestRunner.class)
public class PublishLocalActivityTest {

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
    private static byte[] mp3() {
        // Each 417-byte frame starts with the same four header bytes and is zero elsewhere, so the
        // 20 frames make 8340 bytes; calling it again yields equal content, which is what the
        // later array comparisons rely on.
        byte[] data = new byte[20 * 417];
        for (int f = 0; f < 20; f++) {
            data[f * 417] = (byte) 0xFF;
            data[f * 417 + 1] = (byte) 0xFB;
            data[f * 417 + 2] = (byte) 0x90;
            data[f * 417 + 3] = 0x64;
        }
        return data;
    }

    /**
     * Taps the content row and checks that it asks for any audio type through ACTION_GET_CONTENT,
     * then answers that request with RESULT_OK and a file URI, as a picker would.
     */
    private static void pickAudio(Activity screen, File file) throws Exception {
        Intent pick = CreateFlow.click(screen, R.id.rl_single_content);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        CreateFlow.answer(screen, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickALocalAudioFileAndPublishIt() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.publishedToday(main, 0);
        CreateFlow.openCreate(main);
        ActivityController<PublishLocalActivity> controller =
                CreateFlow.start(PublishLocalActivity.class, main, R.id.btn_create_fragment_publish_local_story);
        PublishLocalActivity screen = controller.get();
        CreateFlow.type(screen, R.id.et_single_record_story_title, "外婆讲故事");
        CreateFlow.type(screen, R.id.et_single_record_story_content, "外婆在手机里录的故事。");

        // Publishing before any file is picked must only show the no-file toast.
        screen.findViewById(R.id.btn_single_record_publish).performClick();
        CreateFlow.idle(); // the screen takes one tap at a time (ButterKnife's debouncing)
        assertEquals(screen.getString(R.string.local_publish_no_select_file), ShadowToast.getTextOfLatestToast());
        File song = new File(screen.getCacheDir(), "song.wav");
        // A .wav of 64 zero bytes is rejected with the unrecognised-type toast, and the screen
        // stays open for another pick.
        CreateFlow.write(song, new byte[64]);
        pickAudio(screen, song);
        assertEquals("无法识别此类型，请重新选择", ShadowToast.getTextOfLatestToast());

        File audio = new File(screen.getCacheDir(), "grandma.mp3");
        CreateFlow.write(audio, mp3());
        pickAudio(screen, audio);
        CreateFlow.pickPicture(screen, R.id.btn_single_record_pic, "grandma.png");
        screen.findViewById(R.id.btn_single_record_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Polls the server until the node has all three file fields, since the uploads finish on
        // other threads after the dialog is confirmed.
        CreateFlow.until("the story, its audio, data file and picture on the server", () -> {
            Map<String, Object> n = CreateFlow.newNode("story", "外婆讲故事");
            return CreateFlow.item(n, "field_storyrecord") != null && CreateFlow.item(n, "field_storydatafile") != null
                    && CreateFlow.item(n, "field_storypicture") != null;
        });

        Map<String, Object> node = CreateFlow.newNode("story", "外婆讲故事");
        assertEquals("外婆在手机里录的故事。", CreateFlow.item(node, "field_storyintro").get("value"));
        assertEquals("audio/mpeg", CreateFlow.item(node, "field_storyrecord").get("filemime"));
        // Both the recording field and the data file field hold exactly the picked MP3 bytes, so
        // the file is uploaded unchanged.
        assertArrayEquals(mp3(), CreateFlow.file(node, "field_storyrecord"));
        assertArrayEquals(mp3(), CreateFlow.file(node, "field_storydatafile"));
        assertTrue("the phone's own file is kept", audio.isFile());
        // The first local MYSA row with this title must point at the phone's own file path, carry
        // the server's nid (parsed from the node's string nid) and have a publish time above 0.
        UserOwnStory saved = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYSA", "外婆讲故事").get(0);
        assertEquals(audio.getPath(), saved.getRecording());
        assertEquals(Integer.parseInt((String) node.get("nid")), saved.getNid());
        assertTrue(saved.getPublishTime() > 0);
        // Runs the rest of the lifecycle so the screen's teardown also executes.
        controller.pause().stop().destroy();
    }
}
