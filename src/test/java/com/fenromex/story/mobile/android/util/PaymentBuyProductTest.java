/*
 * Checks the members_pay purchase path from both sides, using PaySteps helpers. The member test
 * compares the account snapshots taken before and after. Between them it taps the buy link in the
 * main web view, waits for the story to be queued, and reads the params of the newest commerce
 * order request. The non-member test reaches the same title through the search tab and the details
 * screen. It counts order requests just before tapping download, then expects exactly one more, a
 * refusal toast and no queued story. PaySteps.newProcess runs after each test.
 */
package com.fenromex.story.mobile.android.util;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.idle;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.sent;
import static com.fenromex.story.mobile.android.PaySteps.stories;
import static com.fenromex.story.mobile.android.PaySteps.tap;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.toasted;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.SearchDetailsActivity;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A member downloads a members' story free (members_pay); the server refuses it to anyone else. */
@RunWith(RobolectricTestRunner.class)
public class PaymentBuyProductTest {
    /**
     * Runs after every test, so the next test starts from PaySteps.newProcess instead of whatever
     * the previous test left behind.
     */
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    /**
     * The title is used both to tap the buy link and to match the queued story; the member test
     * expects product_id "2" for it.
     */
    private static final String PRINCE = "小王子";  // product 2, free for members

    /**
     * True only when a story with exactly this title is in stories() and its recording URL ends
     * with the purchased prince path; a null URL or any other ending keeps it false.
     */
    private static boolean queued(String title) {
        for (StoryInformation s : stories()) {
            if (title.equals(s.getStoryName()) && s.getStoryRecordingUrl() != null && s.getStoryRecordingUrl().endsWith("system/files/purchased/prince.mp3")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void memberDownloadsAMembersStoryFree() throws Exception {
        // The snapshot is taken before login, so the comparison at the end covers the whole
        // purchase.
        JSONObject before = account("vip");
        Activity main = login("vip", "123456");
        tapLink(webView(main, "main"), "[buy]", PRINCE);
        // Polls for up to 5000 ms, because the story appears in the list only after the purchase
        // completes, not when the tap returns.
        until("the story queued", 5000, () -> queued(PRINCE));
        assertTrue(toasted("会员支付成功"));
        // Uses index size() - 1 to take the newest order request, so any earlier order requests in
        // the recorded list are ignored.
        Map<?, ?> order = (Map<?, ?>) sent("ss/entity_services_commerce_order").get(sent("ss/entity_services_commerce_order").size() - 1).get("params");
        assertEquals("members_pay", order.get("payment_method"));
        assertEquals("2", order.get("product_id"));
        JSONObject after = account("vip");
        assertEquals(before.getInt("points"), after.getInt("points"));
        assertEquals(before.getInt("balance"), after.getInt("balance"));
    }

    @Test
    public void membersPayIsRefusedToANonMember() throws Exception {
        // A user who is signed in but is not a member, so members_pay must be refused.
        Activity main = login("manager", "123456");
        // Story › Search "小王子" › the result › details › download: the app asks members_pay for any user with a role
        main.findViewById(R.id.btn_fragmentstory_search).performClick();
        // Gives the search page time to show before shown() looks it up, because shown() only
        // accepts views with isShown() true.
        idle(100);
        ((EditText) shown(main, R.id.fragment_search_input)).setText(PRINCE);
        tap(shown(main, R.id.fragment_search_serach));
        // find is checked first because shown throws an AssertionError, which would end the wait
        // instead of letting it retry. A count of exactly 1 makes child 0 below the searched
        // story.
        until("the search result", 5000, () -> find(main.getWindow().getDecorView(), R.id.fragment_search_listview) != null
                && ((ListView) shown(main, R.id.fragment_search_listview)).getCount() == 1);
        ListView results = (ListView) shown(main, R.id.fragment_search_listview);
        shadowOf(results).performItemClick(0);
        idle(100);
        Activity details = tapOpen(results.getChildAt(0).findViewById(R.id.fragment_search_list_content), SearchDetailsActivity.class);
        // Counted right before the download tap, so the orders + 1 check covers only the request
        // made by that tap.
        int orders = sent("ss/entity_services_commerce_order").size();
        tap(details.findViewById(R.id.btn_searchdetails_download));
        until("the refusal", 5000, () -> toasted("请先开通会员"));
        assertEquals(orders + 1, sent("ss/entity_services_commerce_order").size());
        // Waits 300 ms before the negative check, giving any download that was wrongly started
        // time to reach the story list.
        idle(300);
        assertTrue("nothing may be downloaded", !queued(PRINCE));
    }

    /** The one shown view with the id (each main tab has its own search page). */
    private static View shown(Activity activity, int id) {
        // Searches from the window's decor view, so views in every fragment of the activity are
        // reached.
        View v = find(activity.getWindow().getDecorView(), id);
        if (v == null) {
            throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
        }
        return v;
    }

    /**
     * Searches depth first in child order and returns the first view whose id matches and whose
     * isShown() is true. A matching view that is hidden is passed over, but its children are still
     * searched. Returns null when nothing matches.
     */
    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View w = find(((ViewGroup) v).getChildAt(i), id);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
