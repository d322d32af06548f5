/*
 * One Robolectric test plays the guide story to its end and checks that the Listened lists on both
 * the Plan and Download tabs show it and nothing else. StoryScenes helpers sign in, download,
 * press play, wait for the local file to play and advance playback by AppHarness.MEDIA_MS. An
 * @After hook stops the player so playback does not carry into other tests.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.player;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Plan › Listened and Download › Listened list the stories heard to the end, not the others. */
@RunWith(RobolectricTestRunner.class)
public class PlanListenedFragmentTest {
    @After
    public void stopPlayback() {
        // This runs even when the test fails, so the player is always stopped.
        StoryScenes.stopPlayer();
    }

    @Test
    public void listenedListsShowOnlyStoriesHeardToTheEnd() throws Exception {
        final ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1);
        StoryScenes.pressPlayButton(main.get(), false);
        awaitPlaying(row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording());
        // Advancing by AppHarness.MEDIA_MS lets the player reach STATE_OVER.
        StoryScenes.play(AppHarness.MEDIA_MS);
        waitUntil("the guide story never ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().getPlayerState() == MediaPlayerManager.STATE_OVER;
            }
        });
        // After playback ends, the stored played time is 100.
        assertEquals(100, row(main.get(), StoryScenes.guideUrl()).getStoryPlayedTime());

        main.get().findViewById(R.id.btn_mainactivity_plan).performClick();
        main.get().findViewById(R.id.btn_fragmentplan_listened).performClick();
        assertOnlyTheGuide((ListView) main.get().findViewById(R.id.fragment_listened_listView));

        main.get().findViewById(R.id.btn_mainactivity_download).performClick();
        main.get().findViewById(R.id.btn_fragmendownload_truelisten).performClick();
        assertOnlyTheGuide((ListView) main.get().findViewById(R.id.fragment_truelisten_listView));
    }

    private static void assertOnlyTheGuide(final ListView list) throws Exception {
        waitUntil("the listened list is not shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment may fill its list later, so the test waits until the list view
                // exists and has an adapter.
                return list != null && list.getAdapter() != null;
            }
        });
        ListAdapter rows = list.getAdapter();
        // Exactly one row shows that only the fully heard story is listed.
        assertEquals("the unplayed story is not listed", 1, rows.getCount());
        assertEquals(StoryScenes.guideUrl(), ((StoryInformation) rows.getItem(0)).getStoryUrl());
    }
}
