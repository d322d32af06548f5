/*
 * Drives the favourite list and the detail screens, each test on a fresh signed-in account.
 * favourites() marks 狼来了 (node 3) as a favourite through its home-page link, waits for that row in
 * the user's story table, then switches to Plan › Favourite and returns the list, where position()
 * finds a title's row. The tests then tap rows and buttons and poll the player, the story table
 * and the list through await, because server replies reach the app on other threads.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.link;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static com.fenromex.story.mobile.android.StorySteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A listed story's details (Plan › Favourite, the row's title): play, plan, share, and delete it from the list; the other detail screens open. */
@RunWith(RobolectricTestRunner.class)
public class AllDetailsActivityTest {

    @Test
    public void favouriteDetailsPlayPlanShareAndDelete() throws Exception {
        MainActivity main = StorySteps.newUser();
        ListView list = favourites(main);

        // Clicking the row's content area starts the details screen, while the next test's item
        // click only opens the row's buttons; nextStarted waits up to 3000 ms for the intent.
        CreateFlow.row(list, position(list, "狼来了")).findViewById(R.id.fragment_planfavorite_list_content).performClick();
        Intent intent = AppHarness.nextStarted(3000);
        assertEquals(AllDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = AppHarness.launch(intent);
        assertTrue(AppHarness.describe(details), AppHarness.describe(details).contains("狼来了"));

        details.findViewById(R.id.btn_alldetails_play).performClick();
        MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
        // Playback counts only when the player holds this story's key, storyUrl(3), and is in
        // STATE_PLAYER; the null check comes first because the player has no story until the
        // request is served.
        await("the story does not play", () -> player.getStoryInformation() != null
                && storyUrl(3).equals(player.getStoryInformation().getStoryUrl()) && player.getPlayerState() == MediaPlayerManager.STATE_PLAYER);

        details.findViewById(R.id.btn_alldetails_plan).performClick();
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(120));
        StoryScenes.pickScene(0);
        // The picked plan time, now plus 120 minutes, must be stored on the story's row as exactly
        // the same millisecond value.
        assertEquals(StoryScenes.inMinutes(120).getTimeInMillis(), SignedInUser.row(storyUrl(3)).getStoryPlanTime());

        details.findViewById(R.id.btn_alldetails_share).performClick();
        Intent share = AppHarness.nextStarted(3000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("狼来了", ((StoryInformation) share.getSerializableExtra("myStory")).getStoryName());

        details.findViewById(R.id.btn_alldetails_delete).performClick();
        CreateFlow.dialogButton(details.getString(R.string.my_alert_dialog_sure));
        // Deleting keeps the row and marks it "DEL"; the list only drops the story later, so that
        // part is polled.
        assertEquals("DEL", SignedInUser.row(storyUrl(3)).getStoryFavoriteState());
        assertTrue(details.isFinishing());
        await("still listed", () -> position(list, "狼来了") < 0);
    }

    @Test
    public void favouriteListTakesANewStoryWhileARowIsOpen() throws Exception {
        MainActivity main = StorySteps.newUser();
        ListView list = favourites(main);
        // Opening row 0's buttons first sets up the state under test: the list must still accept
        // and draw a new row.
        list.performItemClick(CreateFlow.row(list, 0), 0, 0);

        // a second favourite while the row's buttons are open: the list shows and draws both
        tap(main, link("main", "[favorite]", "三只小猪"));
        await("the new favourite is not listed", () -> position(list, "三只小猪") >= 0);
        // A non-null row() for each title shows that both rows have a drawn view.
        assertTrue(CreateFlow.row(list, position(list, "三只小猪")) != null);
        assertTrue(CreateFlow.row(list, position(list, "狼来了")) != null);
    }

    /** Keeps 狼来了 as a favourite by its home-page link and opens Plan › Favourite, where it is listed. */
    static ListView favourites(MainActivity main) throws Exception {
        // link() picks the home page's href carrying "[favorite]狼来了", and tap() hands it to the
        // page's web view client.
        tap(main, link("main", "[favorite]", "狼来了"));
        await("not kept as a favourite", () -> SignedInUser.row(storyUrl(3)) != null && "TRUE".equals(SignedInUser.row(storyUrl(3)).getStoryFavoriteState()));
        main.findViewById(R.id.btn_mainactivity_plan).performClick();
        // Idling the main looper after each click lets the tab and page switch run before the next
        // view lookup.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_fragmentplan_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.plan_viewpager);
        // The list is taken from the fragment on the pager's current page, which the favourite
        // button has just selected.
        ListView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.fragment_favorite_listView);
        // The adapter null check must come before position(), which reads the adapter without
        // checking it.
        await("the favourite is not listed", () -> list.getAdapter() != null && position(list, "狼来了") >= 0);
        return list;
    }

    /** The list position of the story with this title, or -1. */
    static int position(ListView list, String title) {
        // Linear scan of the adapter in which every item is cast to StoryInformation and matched
        // by name, so the first match wins; with only 狼来了 listed, position(list, "三只小猪") returns
        // -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((StoryInformation) list.getAdapter().getItem(i)).getStoryName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void everyOtherDetailScreenOpens() throws Exception {
        StorySteps.newUser();
        StoryInformation story = new StoryInformation();
        story.setStoryName("三只小猪");
        story.setStoryUrl(storyUrl(2));
        story.setStoryIntrodution("三只小猪盖房子。");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(PlanAllDetailsActivity.class, PlanCustomDetailsActivity.class,
                PlanFavoriteDetailsActivity.class, PlanListenedDetailsActivity.class)) {
            // Each screen gets the same story under the "myStory" extra; setup() takes it through
            // create, start and resume before its text is read.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("myStory", story);
            Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
            assertTrue(AppHarness.describe(shown), AppHarness.describe(shown).contains("三只小猪"));
        }
    }
}
