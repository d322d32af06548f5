/*
 * Tests the 写故事 editor through CreateFlow. The first test fills in a story's name, intro, text,
 * types, tags and picture, publishes it, and checks each field of the resulting storytext node and
 * the local MYTX row. It then reopens the story from the texts list and publishes a longer text,
 * which must update the same node with a PUT and keep its picture. Two shorter tests cover a
 * written tag containing a colon, and tags the tag screen hands back unchecked, which must each be
 * resolved to a term id when the story is published.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Create › 写故事 writes a text story (MYTX), publishes it as a storytext node with its picture, and updates it. */
@RunWith(RobolectricTestRunner.class)
public class WriteStoryActivityTest {
    /**
     * The story body; the update appends one more sentence to it.
     */
    private static final String TEXT = "弯弯的月亮小小的船。小小的船儿两头尖。";

    @Test
    public void writeSaveAndPublishThenUpdateFromMyTexts() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        // Called before creating, as in the other create tests.
        CreateFlow.publishedToday(main, 0);
        CreateFlow.openCreate(main);
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        CreateFlow.type(write, R.id.et_write_story_name, "月亮船");
        CreateFlow.type(write, R.id.et_write_story_intro, "弯弯的月亮像小船。");
        CreateFlow.type(write, R.id.et_write_story_text, TEXT);
        // The third type choice shows as 3-6岁 on the screen and reaches the server as tid 4.
        CreateFlow.chooseTypes(write, R.id.ll_write_story_type, 3);
        // Of the two written tags, one reaches the server as tag tid 24, while 月亮 arrives as a
        // field_keywords name.
        CreateFlow.writeTags(write, R.id.ll_write_story_tag, "友谊", "月亮");
        CreateFlow.pickPicture(write, R.id.ll_write_story_pic, "moon.png");
        // The failure message is the whole screen description, so a mismatch shows what was
        // actually on screen.
        assertTrue(AppHarness.describe(write), AppHarness.describe(write).contains("3-6岁 | 故事标签 | 月亮 友谊 | 故事图片 | moon.png"));

        write.findViewById(R.id.btn_write_story_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Node and picture can arrive separately, so the test waits for both as well as for the
        // editor to close.
        CreateFlow.until("the story and its picture on the server",
                () -> CreateFlow.item(CreateFlow.newNode("storytext", "月亮船"), "field_storytext_picture") != null && write.isFinishing());

        Map<String, Object> node = CreateFlow.newNode("storytext", "月亮船");
        assertEquals("月亮船", node.get("title"));
        assertEquals(TEXT, CreateFlow.item(node, "body").get("value"));
        assertEquals("弯弯的月亮像小船。", CreateFlow.item(node, "field_storytext_intro").get("value"));
        assertEquals("4", CreateFlow.item(node, "field_storytext_type").get("tid"));
        assertEquals("24", CreateFlow.item(node, "field_storytext_tag").get("tid"));
        assertEquals("月亮", CreateFlow.item(node, "field_keywords").get("name"));
        File picture = new File(write.getCacheDir(), "moon.png");
        // The picture on the server must match the picked file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), CreateFlow.file(node, "field_storytext_picture"));

        List<Object> rows = CreateFlow.myStories(write, "my_type = ? and my_story_name = ?", "MYTX", "月亮船");
        // Publishing must leave exactly one local MYTX row for the story.
        assertEquals(1, rows.size());
        UserOwnStory saved = (UserOwnStory) rows.get(0);
        String nid = (String) node.get("nid");
        assertEquals(Integer.parseInt(nid), saved.getNid());
        // The local row links to the published node's page.
        assertTrue(saved.getUrl(), saved.getUrl().endsWith("ss/node/" + nid));
        assertTrue(saved.getPublishTime() > 0);

        // My texts › the row › 修改: the editor opens with the story; publishing again updates the same node.
        Activity texts = CreateFlow.open(main, R.id.btn_create_fragment_story_text);
        ListView list = texts.findViewById(R.id.listView);
        // Finds the story's row in the list and presses its 修改 button.
        CreateFlow.rowButton(list, CreateFlow.position(list, "月亮船"), R.id.fragment_create_list_change);
        // Launches the editor that the button started.
        Activity edit = AppHarness.launch(AppHarness.nextStarted(3000));
        assertTrue(AppHarness.describe(edit).contains(TEXT));
        CreateFlow.type(edit, R.id.et_write_story_text, TEXT + "我在小小的船里坐。");
        edit.findViewById(R.id.btn_write_story_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Success is judged by the server's copy of the node holding the longer body.
        CreateFlow.until("the update", () -> edit.isFinishing()
                && (TEXT + "我在小小的船里坐。").equals(CreateFlow.item(AppHarness.server().nodes().get(Integer.parseInt(nid)), "body").get("value")));
        // A PUT to ss/node/<nid> shows that the existing node was updated.
        assertTrue(AppHarness.server().requests().stream()
                .anyMatch(r -> "PUT".equals(r.get("method")) && ("ss/node/" + nid).equals(r.get("path"))));
        assertEquals(node.get("nid"), CreateFlow.newNode("storytext", "月亮船").get("nid"));
        // Only one node on the whole server may carry this title after the update.
        assertEquals(1, AppHarness.server().nodes().values().stream().filter(n -> "月亮船".equals(n.get("title"))).count());
        // The picture was not picked again, yet the updated node must still have one.
        assertNotNull(CreateFlow.item(AppHarness.server().nodes().get(Integer.parseInt(nid)), "field_storytext_picture"));
    }

    @Test
    public void aWrittenTagWithAColonIsShown() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.openCreate(main);
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        // The saved tag form uses a colon between a tag and its number (as in |勇敢:-100|), so a tag
        // containing a colon must not hide the tag after it.
        CreateFlow.writeTags(write, R.id.ll_write_story_tag, "月亮:船", "友谊");
        assertTrue(AppHarness.describe(write), AppHarness.describe(write).contains("友谊"));
    }

    @Test
    public void tagsTheTagScreenCouldNotCheckAreAllLookedUpOnPublish() throws Exception {
        Activity main = CreateFlow.signIn("test", "123456");
        CreateFlow.publishedToday(main, 0);
        CreateFlow.openCreate(main);
        Activity write = CreateFlow.open(main, R.id.btn_create_fragment_write);
        CreateFlow.type(write, R.id.et_write_story_name, "两个标签");
        CreateFlow.type(write, R.id.et_write_story_text, TEXT);
        // The tag screen's check failed, so it hands back both tags unchecked (-100).
        Intent tagScreen = CreateFlow.click(write, R.id.ll_write_story_tag);
        Bundle unchecked = new Bundle();
        unchecked.putStringArrayList("array", new ArrayList<>(Arrays.asList("友谊", "勇敢")));
        // Answers the tag screen with its cannot-find result and both tag names.
        CreateFlow.answer(write, tagScreen, WriteTagAndTypeActivity.RESULT_CANNOT_FIND_100, new Intent().putExtras(unchecked));

        write.findViewById(R.id.btn_write_story_publish).performClick();
        CreateFlow.dialogButton("确定");
        // Waits for the node and for the editor to close, so the tag lookups have run.
        CreateFlow.until("the story on the server", () -> CreateFlow.newNode("storytext", "两个标签") != null && write.isFinishing());
        List<String> tids = new ArrayList<>();
        for (Object item : (List<?>) ((Map<?, ?>) CreateFlow.newNode("storytext", "两个标签").get("field_storytext_tag")).get("und")) {
            tids.add((String) ((Map<?, ?>) item).get("tid"));
        }
        // Sorting in natural order makes the check independent of the order the server returns the
        // tids in.
        tids.sort(null);
        assertEquals("both tags by their tids", Arrays.asList("21", "24"), tids);
    }
}
