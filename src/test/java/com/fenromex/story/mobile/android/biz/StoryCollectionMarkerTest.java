/*
 * Taps a collection page's save and download links and checks the local tables: saving stores one
 * collection row with its name, intro and type, three member rows, and each story as a favourite;
 * downloading queues each story and adds no second collection row or extra members.
 */
package com.fenromex.story.mobile.android.biz;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.rows;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static com.fenromex.story.mobile.android.StorySteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.TableStories;
import com.fenromex.story.mobile.android.dao.TableStoriesList;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Save or download a story collection from the web page's [savestories] / [getstories] links. */
@RunWith(RobolectricTestRunner.class)
public class StoryCollectionMarkerTest {

    @Test
    public void saveThenDownloadACollection() throws Exception {
        MainActivity main = StorySteps.newUser();
        // the home page lists the collection; its own page offers to save it
        String[] id = link("main", "[savestories]", "睡前故事集").replaceAll(".*/da/(\\d+)/([^/]+)/.*", "$1 $2").split(" ");
        String nid = id[0], page = "stories-detail/" + nid + "/" + id[1];
        tap(main, link(page, "[savestories]", "睡前故事集"));
        // Waits for the member row of story nid 3 before the collection tables are read.
        await("the collection's stories were not stored", () -> rows(TableStoriesList.tableName, "story_nid = ?", "3").size() == 1);
        List<Object> saved = rows(TableStories.tableName, "stories_nid = ?", nid);
        assertEquals(1, saved.size());
        TableStories stories = (TableStories) saved.get(0);
        assertEquals("睡前故事集", stories.getName());
        assertEquals("三个适合睡前听的小故事。", stories.getIntro());
        assertTrue(stories.getType().contains("3-6岁"));
        // Members are found by the collection row's local id, not by its node id.
        List<Object> members = rows(TableStoriesList.tableName, "stories_id = ?", "" + stories.getId());
        assertEquals(3, members.size());
        await("the collection's stories were not kept as favourites", () -> {
            for (int n = 1; n <= 3; n++) {
                StoryInformation row = SignedInUser.row(storyUrl(n));
                if (row == null || !"TRUE".equals(row.getStoryFavoriteState())) {
                    return false;
                }
            }
            return true;
        });
        // downloading the same collection keeps one row of it and queues each of its stories
        tap(main, link(page, "[getstories]", "睡前故事集"));
        await("the collection's stories were not queued for download", () -> {
            for (int n = 1; n <= 3; n++) {
                StoryInformation row = SignedInUser.row(storyUrl(n));
                // Any state that starts with "DOWNLOAD_" counts as queued, whatever follows the
                // prefix.
                if (row == null || row.getStoryDownloadState() == null || !row.getStoryDownloadState().startsWith("DOWNLOAD_")) {
                    return false;
                }
            }
            return true;
        });
        // Both counts are as after saving, so downloading reused the collection row and its three
        // members.
        assertEquals(1, rows(TableStories.tableName, "stories_nid = ?", nid).size());
        assertEquals(3, rows(TableStoriesList.tableName, "stories_id = ?", "" + stories.getId()).size());
    }
}
