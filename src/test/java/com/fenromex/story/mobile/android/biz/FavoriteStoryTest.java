/*
 * Drives the ways a story becomes a favourite and checks each through the signed-in user's local
 * story row, whose favourite state reads "TRUE" when kept. The first test taps the favourite
 * button on a search row, then hands the launcher screen a custom-scheme link and launches the
 * main-screen intent it starts, then toggles the state twice on the player's More sheet. The
 * second test taps a link whose title holds a slash. The search row's story is checked at
 * storyUrl(3) and the linked one at storyUrl(2).
 */
package com.fenromex.story.mobile.android.biz;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.activity.SearchDetailsActivityTest;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourite a story from a search row and from a link that opens the app; favourite and unfavourite it on the player's More sheet. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStoryTest {

    @Test
    public void favouriteFromSearchAndLinkThenToggleOnTheMoreSheet() throws Exception {
        MainActivity main = StorySteps.newUser();
        SearchDetailsActivityTest.searchRow(main, "狼来了", "狼来了").findViewById(R.id.fragment_search_list_favorite).performClick();
        // The row may not exist when polling starts, so the null check runs before the state is
        // read; the toast text is the favourite_toast format filled with the story's title.
        await("not kept as a favourite", () -> SignedInUser.row(storyUrl(3)) != null && "TRUE".equals(SignedInUser.row(storyUrl(3)).getStoryFavoriteState()));
        assertEquals(String.format(main.getString(R.string.favorite_toast), "狼来了"), ShadowToast.getTextOfLatestToast());

        // a [favorite] link opens the app (the launcher screen gets it as data; the welcome tour already seen): the main screen keeps the story
        main.getSharedPreferences("Y_Setting", Context.MODE_PRIVATE).edit().putInt("VERSION", 1).commit();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link("main", "[favorite]", "三只小猪").replaceFirst("^http://", "storyapp://")))
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        Robolectric.buildActivity(LoadingActivity.class, view).setup();
        // nextStarted waits up to 5000 ms for the activity the launcher starts; the test needs it
        // to be the main screen before launching it.
        Intent next = AppHarness.nextStarted(5000);
        LoadingActivity.sp = null;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Launching the captured intent is what lets the main screen act on the link's data and
        // mark story 2.
        AppHarness.launch(next);
        await("the linked story is not a favourite", () -> SignedInUser.row(storyUrl(2)) != null && "TRUE".equals(SignedInUser.row(storyUrl(2)).getStoryFavoriteState()));

        // the player's More sheet takes the favourite back, then gives it again
        StoryInformation wolf = SignedInUser.row(storyUrl(3));
        PlayerActivity player = SignedInUser.openPlayer(wolf);
        // Each pass opens the sheet and taps favourite once: the first pass turns the kept
        // favourite into "DEL", the second brings back "TRUE", so the loop checks both directions
        // in that order.
        for (String expected : new String[]{"DEL", "TRUE"}) {
            SignedInUser.press(player, R.id.btn_playeractivity_more);
            Dialog more = ShadowDialog.getLatestDialog();
            SignedInUser.tap(more.findViewById(R.id.favourite));
            assertEquals(expected, SignedInUser.row(storyUrl(3)).getStoryFavoriteState());
        }
        // The latest toast comes from the second pass, the one that favourites the story again.
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkedTitleWithASlashIsFavourited() throws Exception {
        MainActivity main = StorySteps.newUser();
        // Only the title inside the link changes, gaining a slash; the expected result is still
        // story 2's row marked "TRUE", so the slash must not change which story the link matches.
        StorySteps.tap(main, link("main", "[favorite]", "三只小猪").replace("三只小猪", "三只/小猪"));
        await("the linked story is not a favourite", () -> SignedInUser.row(storyUrl(2)) != null && "TRUE".equals(SignedInUser.row(storyUrl(2)).getStoryFavoriteState()));
    }
}
