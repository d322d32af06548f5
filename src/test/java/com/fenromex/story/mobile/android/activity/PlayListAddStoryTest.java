/*
 * Exercises the player screen's list popup. It makes a list from downloaded stories through the
 * list manager and PlayListAddStory and plays it, then reorders, renames, clears and deletes
 * lists, with the library rows' story_list_name and position as the record. The popups are found
 * through StoryScenes.shown and need layout before their RecyclerView rows exist, and chooseList
 * picks a list by name in the manager. A last test opens PlayListActivity on its own and checks
 * that destroying it releases one service binding.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.rows;
import static com.fenromex.story.mobile.android.StoryScenes.shown;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static com.fenromex.story.mobile.android.StoryScenes.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.adapter.PlayListListAdapter;
import com.fenromex.story.mobile.android.dao.MyItemTouchCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Play lists made, chosen, filled, reordered, renamed, cleared, deleted and played from the player's list popup. */
@RunWith(RobolectricTestRunner.class)
public class PlayListAddStoryTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    private static PlayerActivity openPlayer(MainActivity main) throws Exception {
        // The long press (true) on the main play button starts the player screen, which is taken
        // from the next started intent within 1000 ms.
        StoryScenes.pressPlayButton(main, true);
        return (PlayerActivity) AppHarness.launch(AppHarness.nextStarted(1000));
    }

    /** Lays the popups out (their list rows exist only then). */
    private static void layout() {
        // Idling the main looper for 100 ms runs the pending layout passes; the popup list's row
        // views and view holders are fetched only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * SQL selection for rows(...): matches library rows whose list name equals the value bound to
     * ?.
     */
    private static final String IN_LIST = "story_list_name = ?";

    /** Taps the named list in the list manager. */
    private static void chooseList(String name) {
        ListView lists = (ListView) shown(R.id.listview_manager);
        // Compares name with the adapter's items; the first match is clicked and the method
        // returns, and no match fails the test with the missing name.
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            if (name.equals(lists.getAdapter().getItem(i))) {
                // A null view is enough here: the click goes through the ListView's item click
                // listener with both position and id set to i.
                lists.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the list manager has no " + name);
    }

    @Test
    public void listManagerMakesAListOfDownloadedStoriesWhichThenPlays() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2, 3);
        PlayerActivity screen = openPlayer(main.get());

        screen.findViewById(R.id.btn_playeractivity_playlist).performClick();
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        // Selecting a new list asks for its name in a dialog; confirming starts PlayListAddStory
        // for choosing the stories.
        shown(R.id.popwindow_playerlist_btn_selectlist).performClick();
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.dialog_edit_text)).setText("睡前");
        named.findViewById(R.id.y).performClick();
        Intent add = AppHarness.nextStarted(1000);
        assertEquals(PlayListAddStory.class.getName(), add.getComponent().getClassName());
        // pickStories ticks stories 1 and 2 on that screen; its result is then fed back to the
        // player screen as if the picker had finished.
        PlayListAddStory picked = StoryScenes.pickStories(add, title(1), title(2));
        shadowOf(screen).receiveResult(add, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());

        // Two rows now carry the list name, and the popup shows it as the current list.
        assertEquals(2, rows(main.get(), IN_LIST, "睡前").size());
        assertEquals("睡前", ((TextView) shown(R.id.popwindow_list_playerlist_listname)).getText().toString());
        layout();
        RecyclerView list = (RecyclerView) shown(R.id.popwindow_playerlist_recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Play on the first row starts story 1; Next then moves on to story 2, the list's second
        // entry.
        list.getChildAt(0).findViewById(R.id.popwindow_list_playerlist_btnplay).performClick();
        awaitPlaying(row(main.get(), storyUrl(1)).getStoryLocalRecording());
        screen.findViewById(R.id.btn_playeractivity_next).performClick();
        awaitPlaying(row(main.get(), storyUrl(2)).getStoryLocalRecording());
    }

    @Test
    public void aListIsReorderedRenamedClearedAndAnotherDeleted() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2, 3);
        // Two lists are set up: 睡前 with stories 1 and 2, and 晚安 with story 3.
        StoryScenes.addToList(main.get(), "睡前", 1, 2);
        StoryScenes.addToList(main.get(), "晚安", 3);
        PlayerActivity screen = openPlayer(main.get());
        screen.findViewById(R.id.btn_playeractivity_playlist).performClick();
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        assertEquals(2, ((ListView) shown(R.id.listview_manager)).getAdapter().getCount());
        chooseList("睡前");
        assertEquals("睡前", ((TextView) shown(R.id.popwindow_list_playerlist_listname)).getText().toString());

        // Reorder: the second row is dragged above the first; leaving the popup stores the order.
        layout();
        RecyclerView list = (RecyclerView) shown(R.id.popwindow_playerlist_recyclerView);
        MyItemTouchCallback drag = new MyItemTouchCallback((PlayListListAdapter) list.getAdapter());
        // The drag callback moves the holder at position 1 onto position 0, and clearView ends the
        // drag; the new order reaches the rows only when the popup is left with back.
        drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, list.findViewHolderForAdapterPosition(0));
        shown(R.id.popwindow_playerlist_back).performClick();
        // Story 2 is now at position 0 and story 1 at position 1.
        assertEquals(0, row(main.get(), storyUrl(2)).getStoryPosition());
        assertEquals(1, row(main.get(), storyUrl(1)).getStoryPosition());

        // Rename the shown list.
        screen.findViewById(R.id.btn_playeractivity_playlist).performClick();
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        chooseList("睡前");
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        shown(R.id.popwindow_listmanager_listchangename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's EditText is found by type under its decor view; the idle after the
        // positive button runs the posted work, after which both rows carry 午睡 and none carries
        // 睡前.
        StoryScenes.find(rename.getWindow().getDecorView(), EditText.class).setText("午睡");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(main.get(), IN_LIST, "午睡").size());
        assertTrue(rows(main.get(), IN_LIST, "睡前").isEmpty());

        // Clear it: its stories leave the list.
        shown(R.id.popwindow_playerlist_btn_clear).performClick();
        // Confirming the clear leaves no row in 午睡.
        ShadowDialog.getLatestDialog().findViewById(R.id.y).performClick();
        assertTrue(rows(main.get(), IN_LIST, "午睡").isEmpty());

        // Delete the other list from the list manager.
        screen.findViewById(R.id.btn_playeractivity_playlist).performClick();
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        // The emptied list no longer appears, so the manager lists only 晚安.
        assertEquals(1, ((ListView) shown(R.id.listview_manager)).getAdapter().getCount());
        chooseList("晚安");
        shown(R.id.popwindow_playerlist_listmanager).performClick();
        shown(R.id.popwindow_listmanager_deletelist).performClick();
        // Deleting takes the list name off story 3's row but keeps the row, whose title is still
        // story 3's.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(main.get(), IN_LIST, "晚安").isEmpty());
        assertEquals("the story stays", title(3), row(main.get(), storyUrl(3)).getStoryName());
    }

    @Test
    public void playListScreenOpens() throws Exception {
        StoryScenes.signIn();
        // Built on its own after sign-in, the screen must have its list adapter and stay open.
        ActivityController<PlayListActivity> screen = Robolectric.buildActivity(PlayListActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.popwindow_playerlist_recyclerView);
        assertNotNull("the list has its adapter", list.getAdapter());
        assertTrue(!screen.get().isFinishing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Bound service connections are counted before destroying; destroying must drop exactly
        // one, the screen's own binding.
        int bound = app.getBoundServiceConnections().size();
        screen.pause().stop().destroy();
        assertEquals("the closed screen kept the player service bound", bound - 1, app.getBoundServiceConnections().size());
    }
}
