/*
 * Takes one saved story collection on the My tab through its whole life: open its web page, play
 * it, share it and delete it. A signed-in new user taps the [savestories] link on the main page,
 * which saves 睡前故事集 with its three stories. Each step then acts on row 0, the only collection. The
 * order matters: the TableStories row read after saving supplies the nid and rid that are expected
 * later in the detail URL and the share extra. Deleting comes last because it removes the rows the
 * earlier steps use.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.rows;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static com.fenromex.story.mobile.android.StorySteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My › story collections: open one's web page, play it as a list, share it, delete it with its stories. */
@RunWith(RobolectricTestRunner.class)
public class StoriesFragmentTest {

    @Test
    public void openPlayShareAndDeleteASavedCollection() throws Exception {
        MainActivity main = StorySteps.newUser();
        tap(main, link("main", "[savestories]", "睡前故事集"));
        // Saving is done when three TableStoriesList rows exist and the third story has its own
        // row.
        await("the collection was not saved", () -> rows(TableStoriesList.tableName, null).size() == 3
                && SignedInUser.row(storyUrl(3)) != null);
        // The only saved collection; its nid and rid are compared against the detail URL and the
        // share extra.
        TableStories saved = (TableStories) rows(TableStories.tableName, null).get(0);
        StoriesFragment page = MyTabSteps.openMy(main, R.id.btn_fragmentmy_consult);
        ListView list = page.getView().findViewById(R.id.stories_list_view);
        // The list row shows the title with its age band, 3-6岁.
        assertTrue(AppHarness.describe(main), AppHarness.describe(main).contains("睡前故事集 | 3-6岁"));

        // its detail is the server's collection page
        CreateFlow.rowButton(list, 0, R.id.fragment_planfavorite_list_content);
        // Waits up to 3000 ms for the started activity.
        Intent web = AppHarness.nextStarted(3000);
        assertEquals(WebViewForAllActivity.class.getName(), web.getComponent().getClassName());
        // The detail page address is the server url followed by stories-detail/<nid>/<rid> of the
        // saved collection.
        assertEquals(AppHarness.server().url() + "stories-detail/" + saved.getNid() + "/" + saved.getRid(), web.getStringExtra("url"));

        // play: its stories become one play list and one of them plays
        CreateFlow.row(list, 0).findViewById(R.id.fragment_planfavorite_list_btnplay).performClick();
        MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
        // Waits until the player holds a story and is in its playing state.
        await("the collection does not play", () -> player.getStoryInformation() != null && player.getPlayerState() == MediaPlayerManager.STATE_PLAYER);
        assertEquals("睡前故事集", player.getStoryInformation().getStoryPlayerList());
        // Each of the three saved stories gets a storyInformation row carrying the collection
        // title as its list name.
        assertEquals(3, rows("storyInformation", "story_list_name = ?", "睡前故事集").size());

        // share: the share screen gets the collection's node
        CreateFlow.row(list, 0).findViewById(R.id.fragment_planfavorite_list_share).performClick();
        Intent share = AppHarness.nextStarted(3000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen receives a StoryInformation under "myStory" that carries the
        // collection's nid and random id.
        StoryInformation shared = (StoryInformation) share.getSerializableExtra("myStory");
        assertEquals(saved.getNid(), shared.getStoryNid());
        assertEquals(saved.getRid(), shared.getStoryRandomID());

        // delete, and its stories with it
        CreateFlow.row(list, 0).findViewById(R.id.fragment_planfavorite_list_plan).performClick();
        // Deleting is confirmed twice, so the sure button is tapped on two dialogs in a row.
        CreateFlow.dialogButton(main.getString(R.string.my_alert_dialog_sure));
        CreateFlow.dialogButton(main.getString(R.string.my_alert_dialog_sure));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(rows(TableStories.tableName, null).isEmpty());
        assertTrue(rows(TableStoriesList.tableName, null).isEmpty());
        // The story's row stays in place, but its download state becomes DOWNLOAD_DELETE.
        assertEquals("DOWNLOAD_DELETE", SignedInUser.row(storyUrl(3)).getStoryDownloadState());
    }
}
