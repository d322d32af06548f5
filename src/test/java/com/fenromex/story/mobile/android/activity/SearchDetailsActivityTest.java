/*
 * Tests the screen a search result opens, always reached through searchRow. searchRow switches to
 * the Story tab and opens Search. It then types the keyword, waits for results and returns the row
 * view whose title matches. The first test checks try-listen, favourite-and-plan, download and
 * share against the stored story row and the media player. The other two tests open a members'
 * story: a plain user is sent to the payment screen with no order request sent, while a member's
 * download sends one order paid with members_pay.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.storyUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** A search result's details (the row's title): try-listen, favourite and plan, download, share. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailsActivityTest {

    /** Story › Search, a keyword, and the result row with this title (its buttons shown). */
    public static View searchRow(MainActivity main, String keyword, String title) throws Exception {
        main.findViewById(R.id.btn_mainactivity_story).performClick();
        // Runs the tab switch's queued work so the search button is present.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_fragmentstory_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.story_viewpager);
        // Reads the view of the fragment the adapter gives for the pager's current page.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ((EditText) page.findViewById(R.id.fragment_search_input)).setText(keyword);
        page.findViewById(R.id.fragment_search_serach).performClick();
        ListView list = page.findViewById(R.id.fragment_search_listview);
        // Search results arrive later, so it polls until the list has at least one row.
        await("no results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose title matches wins.
            if (title.equals(((SearchResultEntity) list.getAdapter().getItem(i)).getTitle())) {
                return CreateFlow.row(list, i);
            }
        }
        // Reached only when no row has the title.
        throw new AssertionError(title + " not found");
    }

    @Test
    public void detailsPlayFavouritePlanDownloadAndShare() throws Exception {
        MainActivity main = StorySteps.newUser();
        searchRow(main, "三只小猪", "三只小猪").findViewById(R.id.fragment_search_list_content).performClick();
        Intent intent = AppHarness.nextStarted(3000);
        assertEquals(SearchDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = AppHarness.launch(intent);
        assertTrue(AppHarness.describe(details), AppHarness.describe(details).contains("三只小猪盖房子"));

        details.findViewById(R.id.btn_searchdetails_play).performClick();
        MediaPlayerManager player = MyApplication.getInstance().getMediaPlayerManager();
        // Playing is confirmed when the player holds story nid 2's URL and is in STATE_PLAYER.
        await("the story does not play", () -> player.getStoryInformation() != null
                && storyUrl(2).equals(player.getStoryInformation().getStoryUrl()) && player.getPlayerState() == MediaPlayerManager.STATE_PLAYER);
        // Try-listen stores the row with added reason LISTEN.
        assertEquals("LISTEN", SignedInUser.row(storyUrl(2)).getStoryAddedReason());

        // 计划: kept as a favourite, then planned at the picked time
        details.findViewById(R.id.btn_searchdetails_plan).performClick();
        // Planning first marks the story favourite; waiting for that also waits for the plan
        // dialog.
        await("no plan dialog", () -> "TRUE".equals(SignedInUser.row(storyUrl(2)).getStoryFavoriteState()));
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(90));
        StoryScenes.pickScene(0);
        // The stored plan time equals the picked time 90 minutes ahead, in milliseconds.
        assertEquals(StoryScenes.inMinutes(90).getTimeInMillis(), SignedInUser.row(storyUrl(2)).getStoryPlanTime());

        details.findViewById(R.id.btn_searchdetails_download).performClick();
        // Any DOWNLOAD_ state other than DOWNLOAD_DELETE counts as queued.
        await("not queued for download", () -> {
            String state = SignedInUser.row(storyUrl(2)).getStoryDownloadState();
            return state != null && state.startsWith("DOWNLOAD_") && !state.equals("DOWNLOAD_DELETE");
        });

        details.findViewById(R.id.btn_searchdetails_share).performClick();
        Intent share = AppHarness.nextStarted(3000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen receives the same story, nid 2.
        assertEquals(2, ((StoryInformation) share.getSerializableExtra("myStory")).getStoryNid());
        details.findViewById(R.id.btn_searchdetails_back).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void aPlainUserIsAskedToBuyAMembersStory() throws Exception {
        MainActivity main = StorySteps.newUser();
        searchRow(main, "小王子", "小王子").findViewById(R.id.fragment_search_list_content).performClick();
        Activity details = AppHarness.launch(AppHarness.nextStarted(3000));
        // Order requests counted before the tap, so the check below proves none was sent.
        int orders = SignedInUser.requests("ss/entity_services_commerce_order");
        details.findViewById(R.id.btn_searchdetails_download).performClick();
        // Confirms the dialog that asks to buy.
        CreateFlow.dialogButton(details.getString(R.string.my_alert_dialog_sure));
        Intent started = AppHarness.nextStarted(3000);
        // The payment screen is started for product "2".
        assertEquals("2", started.getStringExtra("product_id"));
        PaymentActivity pay = PaymentActivityTest.paymentScreen(started);
        String screen = AppHarness.describe(pay);
        assertTrue(screen, screen.contains("小王子") && screen.contains("5.00") && screen.contains("余额支付"));
        // Reaching the payment screen alone sends no order.
        assertEquals(orders, SignedInUser.requests("ss/entity_services_commerce_order"));
    }

    @Test
    public void aMemberDownloadsAMembersStoryThroughMembersPay() throws Exception {
        // Signs in as the "vip" account.
        MainActivity main = MyTabSteps.signIn("vip", "123456");
        searchRow(main, "小王子", "小王子").findViewById(R.id.fragment_search_list_content).performClick();
        Activity details = AppHarness.launch(AppHarness.nextStarted(3000));
        int sent = SignedInUser.requests("ss/entity_services_commerce_order");
        details.findViewById(R.id.btn_searchdetails_download).performClick();
        String url = ((StoryInformation) details.getIntent().getSerializableExtra("myStory")).getStoryUrl();
        // The story's URL comes from the details intent; the test polls until its row has a
        // download state.
        await("not queued for download", () -> SignedInUser.row(url) != null && SignedInUser.row(url).getStoryDownloadState() != null);
        List<Map<String, Object>> orders = PaySteps.sent("ss/entity_services_commerce_order");
        // Exactly one new order request, the one at index sent, which must use members_pay.
        assertEquals(sent + 1, orders.size());
        assertEquals("members_pay", ((Map<?, ?>) orders.get(sent).get("params")).get("payment_method"));
    }
}
