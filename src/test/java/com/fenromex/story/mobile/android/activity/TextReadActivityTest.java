/*
 * Tests the 文本导读 text-guide editor, reaching it the way a user does: play a story, open the player
 * from its notification, then choose More. Entries are added by skipping ahead 2 s and typing text
 * in a dialog. The saved .gde is parsed back with ParseGDAFile, and the node the server receives
 * is checked field by field. Other tests cover publishing again, which must update the same node;
 * reopening the guide from 我的原创; a screen started without its pause file; and empty guides or
 * guide stories, which must not be saved or published. Each test ends by stopping the shared story
 * player.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.EditText;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.MusicNotification;
import com.fenromex.story.mobile.android.util.ParseGDAFile;
import com.fenromex.story.mobile.android.widget.SeekBarWithPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * More › 文本导读 on a downloaded story: the story's pauses are found, timed text entries are put on its timeline,
 * saved as .gde and published as a storyguide node with the .gde attached.
 */
@RunWith(RobolectricTestRunner.class)
public class TextReadActivityTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    /** Plays the downloaded story, opens the player from the notification and taps More › 文本导读. */
    static Intent textReadFromMoreSheet(Context main, StoryInformation story) throws Exception {
        // The player must be running with the story's local recording before its notification
        // exists to be tapped.
        StoryScenes.player().playWithView(main, 0, story);
        StoryScenes.awaitPlaying(story.getStoryLocalRecording());
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MusicNotification.NOTIFICATION_ID);
        // Sending the notification's content intent starts the player screen, which nextStarted
        // then picks up and launch brings up.
        shown.contentIntent.send();
        PlayerActivity player = (PlayerActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        player.findViewById(R.id.btn_playeractivity_more).performClick();
        // Lets the More sheet's dialog appear before its text-read button is looked up.
        CreateFlow.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_playeractivity_text_read).performClick();
        Intent next = AppHarness.nextStarted(5000);
        assertEquals(TextReadActivity.class.getName(), next.getComponent().getClassName());
        // Returns the intent without launching it, so each caller builds the activity itself and
        // controls its lifecycle.
        return next;
    }

    /** 2 s on, the entry button, the text typed in the dialog and 保存. */
    static void addEntry(TextReadActivity screen, String text) {
        // Each call moves 2 s further on, so the first entry lands at 2 s and the second at 4 s.
        screen.findViewById(R.id.forward_2_second).performClick();
        screen.findViewById(R.id.set_recom_point).performClick();
        CreateFlow.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(text);
        CreateFlow.dialogButton(screen.getString(R.string.btn_save));
    }

    @SuppressWarnings("unchecked")
    private static List<String> tids(Map<String, Object> node, String field) {
        List<String> tids = new ArrayList<>();
        // Walks the field's "und" list and collects each item's tid.
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) node.get(field)).get("und")) {
            tids.add((String) item.get("tid"));
        }
        // Sorting makes the comparison independent of the order the server lists the terms in.
        Collections.sort(tids);
        return tids;
    }

    @Test
    public void textGuideFromTheMoreSheetIsSavedAsGdeAndPublished() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        CreateFlow.publishedToday(main.get(), 0);
        StoryScenes.download(main.get(), 3);
        StoryInformation wolf = StoryScenes.row(main.get(), StoryScenes.storyUrl(3));
        Intent started = textReadFromMoreSheet(main.get(), wolf);
        // The "path" extra must name an existing pause file, which the screen needs in order to
        // open.
        assertTrue("no .pau for the story", new File(started.getStringExtra("path")).isFile());
        ActivityController<TextReadActivity> controller = Robolectric.buildActivity(TextReadActivity.class, started).setup();
        TextReadActivity screen = controller.get();

        // Two entries give a .gde of 12 parsed items, six for each entry.
        addEntry(screen, "小兔子在家等妈妈");
        addEntry(screen, "大灰狼来敲门");
        screen.findViewById(R.id.change_pau_point_save).performClick();
        // The saved guide is the local row of type MYGT named after the story.
        UserOwnStory saved = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ? and my_story_name = ?", "MYGT", "狼来了").get(0);
        File gde = new File(saved.getRecording());
        assertTrue(gde.getPath(), gde.getName().endsWith(".gde") && gde.isFile());
        ParseGDAFile parser = new ParseGDAFile();
        parser.startHeadParse(gde);
        ArrayList<byte[]> items = parser.startDataParse();
        // Within each entry's six items, offset 1 holds the time and offset 4 the text, so the
        // second entry's time is item 7 and its text is item 10.
        assertEquals(12, items.size());
        assertArrayEquals("2 s in 10 ms steps", new byte[]{0, 0, 0, (byte) 200}, items.get(1));
        // Big-endian 1*256 + 144 = 400 steps of 10 ms, which is 4 s: the second entry, two skips
        // in.
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 144}, items.get(7));
        assertEquals("大灰狼来敲门", new String(items.get(10), StandardCharsets.UTF_8));

        screen.findViewById(R.id.change_pau_point_public).performClick();
        CreateFlow.dialogButton(screen.getString(R.string.my_alert_dialog_sure));
        CreateFlow.until("the guide and its .gde on the server",
                () -> CreateFlow.item(CreateFlow.newNode("storyguide", "狼来了"), "field_storyguide_file") != null);
        Map<String, Object> node = CreateFlow.newNode("storyguide", "狼来了");
        // The guide points back at story node 3, the one downloaded above, and copies that node's
        // content rid.
        assertEquals("3", CreateFlow.item(node, "field_storyguide_source_r").get("target_id"));
        assertEquals(CreateFlow.item(AppHarness.server().nodes().get(3), "field_content_rid").get("value"),
                CreateFlow.item(node, "field_storyguide_source_rid").get("value"));
        // The attached file must match the local .gde byte for byte.
        assertArrayEquals(Files.readAllBytes(gde.toPath()), CreateFlow.file(node, "field_storyguide_file"));
        assertEquals("the story's types and tag", "[1, 5, 9] [25]", tids(node, "field_storytext_type") + " " + tids(node, "field_storytext_tag"));
        UserOwnStory published = (UserOwnStory) CreateFlow.myStories(screen, "my_story_file_name = ?", saved.getFileName()).get(0);
        // After publishing, the local row carries the new node's nid.
        assertEquals(Integer.parseInt((String) node.get("nid")), published.getNid());

        // One more entry and 发布 again: the same node is updated and carries the new .gde.
        Object firstFile = CreateFlow.item(node, "field_storyguide_file").get("fid");
        addEntry(screen, "这次狼真的来了");
        screen.findViewById(R.id.change_pau_point_public).performClick();
        CreateFlow.dialogButton(screen.getString(R.string.my_alert_dialog_sure));
        CreateFlow.until("the updated .gde", () -> !firstFile.equals(CreateFlow.item(node, "field_storyguide_file").get("fid")));
        // A PUT to the existing node's path shows that publishing again updated the node instead
        // of creating a second one.
        assertTrue(AppHarness.server().requests().stream()
                .anyMatch(r -> "PUT".equals(r.get("method")) && ("ss/node_data/" + node.get("nid")).equals(r.get("path"))));
        // The parser reads from a File, so the server's copy is written to a temporary one first.
        File copy = File.createTempFile("guide", ".gde");
        Files.write(copy.toPath(), CreateFlow.file(node, "field_storyguide_file"));
        parser = new ParseGDAFile();
        parser.startHeadParse(copy);
        items = parser.startDataParse();
        // Three entries give 18 items, and the third entry's text sits at 2*6 + 4 = 16.
        assertEquals(18, items.size());
        assertEquals("这次狼真的来了", new String(items.get(16), StandardCharsets.UTF_8));
        controller.pause().stop().destroy();

        // opened again from 我的原创, the guide's points run forward once, its three entries among them
        Intent edit = new Intent(started).putExtra("iscreate", false).putExtra("from", "createList").putExtra("userOwnStory", saved);
        controller = Robolectric.buildActivity(TextReadActivity.class, edit).setup();
        screen = controller.get();
        SeekBarWithPoint bar = screen.findViewById(R.id.seekbar);
        // Presses next until the seek bar stops moving, which happens at the last point; last
        // starts at -1, so the first check passes even at progress 0.
        for (int last = -1, step = 0; bar.getProgress() != last; step++) {
            assertTrue("point " + step + " went back from " + last + " to " + bar.getProgress(), bar.getProgress() >= last);
            last = bar.getProgress();
            screen.findViewById(R.id.next_wait_point).performClick();
        }

        // a tag that the tag editor could not check (347) is saved with the guide, unchecked
        screen.findViewById(R.id.btn_create_fragment_storyTag).performClick();
        Bundle unchecked = new Bundle();
        unchecked.putStringArrayList("array", new ArrayList<>(Collections.singletonList("勇敢")));
        // The tag editor answers as if its check had failed, handing back 勇敢 unchecked.
        CreateFlow.answer(screen, AppHarness.nextStarted(5000), WriteTagAndTypeActivity.RESULT_CANNOT_FIND_100, new Intent().putExtras(unchecked));
        screen.findViewById(R.id.change_pau_point_save).performClick();
        // An unchecked tag is kept in the saved row with -100 in place of a term id.
        assertEquals("|勇敢:-100|", ((UserOwnStory) CreateFlow.myStories(screen, "my_story_file_name = ?", saved.getFileName()).get(0)).getTag());

        // leaving while the story plays releases its player
        screen.findViewById(R.id.play_and_pause).performClick();
        // The screen's player is read through reflection on its private field.
        Field field = TextReadActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer playing = (MediaPlayer) field.get(screen);
        assertTrue(playing.isPlaying());
        controller.pause().stop().destroy();
        // Robolectric's shadow reports END only once the player has been released.
        assertEquals("the player outlived the screen", ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void withoutItsPauseFileTheScreenClosesWithANote() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryInformation wolf = new StoryInformation();
        wolf.setStoryName("狼来了");
        // This intent has no "path" extra, so the screen has no pause file to load.
        Intent noPause = new Intent(main.get(), TextReadActivity.class).putExtra("myStory", wolf);
        // Only create runs; the screen must already be finishing by then.
        TextReadActivity screen = Robolectric.buildActivity(TextReadActivity.class, noPause).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.change_paupoint_activity_data_error), ShadowToast.getTextOfLatestToast());
        // Waits 300 ms to make sure no other screen is started in its place.
        assertNull("nothing opened", AppHarness.nextStarted(300));
    }

    @Test
    public void aGuideStoryHasNoTextGuideAndAnEmptyGuideIsNeitherSavedNorPublished() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 3, 6);
        // The number of storyguide nodes is counted first, so that an unwanted publish would show
        // as a change in the count.
        int guides = SignedInUser.nodes("storyguide").size();
        Intent started = textReadFromMoreSheet(main.get(), StoryScenes.row(main.get(), StoryScenes.storyUrl(3)));
        ActivityController<TextReadActivity> controller = Robolectric.buildActivity(TextReadActivity.class, started).setup();
        TextReadActivity screen = controller.get();
        screen.findViewById(R.id.change_pau_point_save).performClick();
        assertEquals(screen.getString(R.string.please_add_point_guide), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.change_pau_point_public).performClick();
        assertEquals(screen.getString(R.string.please_add_point_guide), ShadowToast.getTextOfLatestToast());
        // With no entries, the record button only asks the user to add points; confirming that
        // prompt opens nothing.
        screen.findViewById(R.id.change_pau_point_record).performClick();
        StoryScenes.dialogSaying(screen.getString(R.string.text_read_activity_add_points));
        CreateFlow.dialogButton(screen.getString(R.string.my_alert_dialog_sure));
        assertNull("nothing opened", AppHarness.nextStarted(500));
        assertEquals("nothing published", guides, SignedInUser.nodes("storyguide").size());
        UserOwnStory draft = (UserOwnStory) CreateFlow.myStories(screen, "my_type = ?", "MYGT").get(0);
        // Confirming the prompt does leave a MYGT draft row, but one with no .gde path.
        assertTrue("no .gde", draft.getRecording() == null || draft.getRecording().isEmpty());
        controller.pause().stop().destroy();

        StoryInformation guide = StoryScenes.row(main.get(), StoryScenes.storyUrl(6));
        StoryScenes.player().playWithView(main.get(), 0, guide);
        // The player screen is launched directly, since this story is played without waiting for
        // its notification.
        PlayerActivity player = (PlayerActivity) AppHarness.launch(new Intent(main.get(), PlayerActivity.class));
        player.findViewById(R.id.btn_playeractivity_more).performClick();
        CreateFlow.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_playeractivity_text_read).performClick();
        // Story 6 is a guide story, and the player refuses to open the text guide for it.
        assertEquals(player.getString(R.string.story_guide_can_not_pau), ShadowToast.getTextOfLatestToast());
        assertNull("nothing opened", AppHarness.nextStarted(500));
    }
}
