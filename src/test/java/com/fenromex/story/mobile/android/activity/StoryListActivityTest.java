/*
 * Seeds my creations into the write-story table, either directly with mine or as a real recording
 * with CreateFlow.recordedStory. It then opens the create lists to check, by server type, which
 * list shows which row, with names reading each list's story names. One test deletes recordings
 * until the list is empty. The other plays, plans, edits and deletes rows from the my story list.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Create › 我的故事 / 故事文本 / 故事录音 / 参考文本 list my creations; a row plays, plans, edits and deletes. */
@RunWith(RobolectricTestRunner.class)
public class StoryListActivityTest {

    /**
     * The row is authored by test, and its text is built from the name. type is the server type
     * that decides which create list shows the row.
     */
    private static UserOwnStory mine(Activity context, String name, String type) {
        UserOwnStory story = new UserOwnStory();
        story.setAuthor("test");
        story.setFileName(name);
        story.setStoryName(name);
        story.setText(name + "的文字。");
        story.setServerType(type);
        story.setCreateTime(System.currentTimeMillis());
        story.setChangeTime(System.currentTimeMillis());
        new DBManager(context, DBHelper.getDBName(context)).insertStoryInformation(DBHelper.DB_USE_WRITE_STORY_TABLE, story);
        return story;
    }

    /**
     * Returns the story names of the adapter's items in list order, so a deleted row drops out of
     * the result.
     */
    private static List<String> names(Activity list) {
        ListView view = list.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            names.add(((UserOwnStory) view.getItemAtPosition(i)).getStoryName());
        }
        return names;
    }

    @Test
    public void deletingARecordingKeepsTheOtherKindsAndShowsWhenNoneAreLeft() throws Exception {
        Activity main = CreateFlow.signIn(MyTabSteps.newAccount("sl"), "123456");
        // A MYSR row and a MYTR row both show in the recording list, so deleting one must leave
        // the other.
        mine(main, "小熊录音", "MYSR");
        mine(main, "月亮录音", "MYTR");
        CreateFlow.openCreate(main);
        Activity records = CreateFlow.open(main, R.id.btn_create_fragment_story_record);
        ListView rows = records.findViewById(R.id.listView);

        CreateFlow.rowButton(rows, CreateFlow.position(rows, "小熊录音"), R.id.fragment_create_list_delete);
        CreateFlow.dialogButton("确定");
        assertEquals(Arrays.asList("月亮录音"), names(records));
        CreateFlow.rowButton(rows, CreateFlow.position(rows, "月亮录音"), R.id.fragment_create_list_delete);
        CreateFlow.dialogButton("确定");
        // Once no rows are left, the pro_tile view is shown.
        assertEquals(View.VISIBLE, records.findViewById(R.id.pro_tile).getVisibility());
    }

    @Test
    public void listsFilterMyCreationsAndRowsPlayPlanEditAndDelete() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        // Two clips of 1.0 and 1.5 s make the recorder later report two of two sentences recorded.
        UserOwnStory bear = CreateFlow.recordedStory(main, "小熊录音", 1.0, 1.5);
        mine(main, "月亮文本", "MYTX");
        mine(main, "三只小猪导读", "MYGT");
        CreateFlow.openCreate(main);

        List<String> all = names(CreateFlow.open(main, R.id.btn_create_fragment_my_story));
        // The my story list shows every kind, while each of the other lists shows only its own
        // kind.
        assertTrue(all.toString(), all.contains("小熊录音") && all.contains("月亮文本") && all.contains("三只小猪导读"));
        List<String> texts = names(CreateFlow.open(main, R.id.btn_create_fragment_story_text));
        assertTrue(texts.contains("月亮文本") && !texts.contains("小熊录音") && !texts.contains("三只小猪导读"));
        List<String> records = names(CreateFlow.open(main, R.id.btn_create_fragment_story_record));
        assertTrue(records.contains("小熊录音") && !records.contains("月亮文本"));
        List<String> guides = names(CreateFlow.open(main, R.id.btn_create_fragment_reference_text));
        assertTrue(guides.contains("三只小猪导读") && !guides.contains("小熊录音"));

        Activity list = CreateFlow.open(main, R.id.btn_create_fragment_my_story);
        ListView rows = list.findViewById(R.id.listView);
        // 播放: the creation joins the story list as local:<id> and the player plays it.
        CreateFlow.rowButton(rows, CreateFlow.position(rows, "小熊录音"), R.id.fragment_create_list_details);
        CreateFlow.dialogButton("确定");
        DBManager db = new DBManager(list, DBHelper.getDBName(list));
        // Playing adds a story-table row whose url is local: followed by the creation's id, and
        // that row has a local recording file.
        List<Object> local = db.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{"local:" + bear.getId()}, null, null, null);
        assertEquals(1, local.size());
        assertTrue(new File(((StoryInformation) local.get(0)).getStoryLocalRecording()).isFile());
        // The player picks the story up asynchronously, so the test polls until it has one.
        CreateFlow.until("the player", () -> MyApplication.getInstance().getMediaPlayerManager().getStoryInformation() != null);
        assertEquals("local:" + bear.getId(), MyApplication.getInstance().getMediaPlayerManager().getStoryInformation().getStoryUrl());

        // 计划: the plan time picker for it.
        CreateFlow.rowButton(rows, CreateFlow.position(rows, "小熊录音"), R.id.fragment_create_list_plan);
        assertTrue(AppHarness.describe(list), AppHarness.describe(list).contains("《小熊录音》计划播放时间"));
        // Cancel closes the time picker without making a plan.
        CreateFlow.dialogButton("取消");

        // 修改: the recorder opens on it, with its sentences unpacked.
        CreateFlow.rowButton(rows, CreateFlow.position(rows, "小熊录音"), R.id.fragment_create_list_change);
        Intent edit = AppHarness.nextStarted(3000);
        assertEquals(SingleRecordActivity.class.getName(), edit.getComponent().getClassName());
        // The recorder is built from the started intent and torn down once its status has been
        // checked.
        ActivityController<SingleRecordActivity> recorder = Robolectric.buildActivity(SingleRecordActivity.class, edit).setup();
        assertTrue(AppHarness.describe(recorder.get()), AppHarness.describe(recorder.get()).contains("小熊录音 | 小熊录音的录音"));
        assertTrue(AppHarness.describe(recorder.get()).contains("总共2句,已录制2句"));
        recorder.pause().stop().destroy();

        // 删除: gone from the database and from the list.
        CreateFlow.rowButton(rows, CreateFlow.position(rows, "月亮文本"), R.id.fragment_create_list_delete);
        CreateFlow.dialogButton("确定");
        // Deleting removes the row from the database and from the list, while the other rows stay.
        assertTrue(CreateFlow.myStories(list, "my_story_name = ?", "月亮文本").isEmpty());
        assertFalse(names(list).contains("月亮文本"));
        assertTrue(names(list).contains("小熊录音"));
    }
}
