/*
 * Tests the details screen reached from a creation row's button on the create list. details opens
 * that list, finds the row by name, clicks its button, checks that a DetailsActivity intent was
 * started, and launches it. The test seeds two creations: a recorded story through CreateFlow, and
 * a text story inserted straight into the local write-story table. It shares the recording, which
 * publishes it first, so the share intent carries the new node's nid and rid. It then publishes
 * the text as a storytext node and opens the text's recorder. The daily publish count is set to 0
 * first so neither publish is refused.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A creation's details (the row's picture button): publish by its type, share (publish first), record its text. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    private static Activity details(Activity main, String name) throws Exception {
        Activity list = CreateFlow.open(main, R.id.btn_create_fragment_my_story);
        ListView rows = list.findViewById(R.id.listView);
        // position finds the row index by name, and row returns that row's view so its button can
        // be clicked.
        CreateFlow.row(rows, CreateFlow.position(rows, name)).findViewById(R.id.fragment_create_list_btn).performClick();
        Intent intent = AppHarness.nextStarted(3000);
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is launched from the intent that was actually started, so its extras are
        // whatever the list put in.
        return AppHarness.launch(intent);
    }

    @Test
    public void shareARecordingPublishATextAndRecordIt() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.publishedToday(main, 0);
        CreateFlow.recordedStory(main, "小熊分享", 1.0);
        UserOwnStory text = new UserOwnStory();
        text.setAuthor("test");
        text.setFileName("星星文本");
        text.setStoryName("星星文本");
        text.setIntro("一闪一闪亮晶晶。");
        text.setText("一闪一闪亮晶晶，满天都是小星星。");
        text.setServerType("MYTX");
        text.setCreateTime(System.currentTimeMillis());
        // The text story is written directly into the write-story table. openCreate comes after
        // this insert so the list shows it next to the recording.
        new DBManager(main, DBHelper.getDBName(main)).insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, text);
        CreateFlow.openCreate(main);

        // 分享 a recording: it is published first, then the share screen opens for the new node.
        Activity bear = details(main, "小熊分享");
        // The screen's text is the failure message, so a mismatch shows what was on screen.
        assertTrue(AppHarness.describe(bear), AppHarness.describe(bear).contains("小熊分享 | 小熊分享的录音"));
        // The test expects this click to publish the recording and then open the share screen.
        bear.findViewById(R.id.btn_alldetails_back).performClick();
        // The wait ends only when the story node has field_storydatafile, that is, once the
        // recording's file is attached.
        CreateFlow.until("the published recording", () -> CreateFlow.item(CreateFlow.newNode("story", "小熊分享"), "field_storydatafile") != null);
        Intent share = AppHarness.nextStarted(5000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Map<String, Object> node = CreateFlow.newNode("story", "小熊分享");
        StoryInformation shared = (StoryInformation) share.getSerializableExtra("myStory");
        // The node's nid is a string on the server, while the extra holds an int.
        assertEquals(Integer.parseInt((String) node.get("nid")), shared.getStoryNid());
        assertEquals(CreateFlow.item(node, "field_content_rid").get("value"), shared.getStoryRandomID());
        // The tag is compared exactly, including its trailing space.
        assertEquals("友谊 ", shared.getStoryTage());

        // 发布 a text: a storytext node.
        Activity star = details(main, "星星文本");
        star.findViewById(R.id.btn_details_publish).performClick();
        // The publish goes ahead only after the dialog's publish button is pressed.
        CreateFlow.dialogButton(star.getString(R.string.btn_publish_story));
        CreateFlow.until("the published text", () -> CreateFlow.newNode("storytext", "星星文本") != null);
        // The storytext node's body is the full text, not the intro.
        assertEquals("一闪一闪亮晶晶，满天都是小星星。", CreateFlow.item(CreateFlow.newNode("storytext", "星星文本"), "body").get("value"));

        // 录音: the text's sentence recorder.
        star.findViewById(R.id.btn_details_recording_2).performClick();
        Intent record = AppHarness.nextStarted(3000);
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // The recorder is told it is in create mode and gets the text story as its myStory extra.
        assertTrue(record.getBooleanExtra("isCreate", false));
        assertEquals("星星文本", ((UserOwnStory) record.getSerializableExtra("myStory")).getStoryName());
        // The details screen finishes once it hands over to the recorder.
        assertTrue(star.isFinishing());
    }
}
