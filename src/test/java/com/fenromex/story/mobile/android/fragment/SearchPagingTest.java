/*
 * Checks that story search loads results ten at a time and fetches the next page when the list is
 * scrolled to its end. It checks this both on the search page inside the main activity and on the
 * standalone search result screen. The helper published signs in a fresh account on the test
 * server, creates stories whose titles contain the search word, and has the server moderate each
 * one to published so searches can find it. Each test publishes 12 stories, so the first page
 * holds 10 and the second holds the remaining 2. The second test also scrolls past the last page
 * and expects nothing to change.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.SearchListViewActivity;
import com.fenromex.story.mobile.android.entity.SearchEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** More results than a page (10): the search page and the search result screen fetch the next page at the list's end. */
@RunWith(RobolectricTestRunner.class)
public class SearchPagingTest {

    /** Another user publishes stories (the manager approves them), each titled with the word. */
    static void published(String word, int count) throws Exception {
        // Logs in a new account from MyTabSteps.newAccount through ss/user/login; the JSON reply
        // supplies the session name, session id and token used below.
        JSONObject session = new JSONObject(PaySteps.post("ss/user/login", null, null,
                "username", MyTabSteps.newAccount("p"), "password", "123456"));
        // The cookie has the form session_name=sessid, built from the login reply; it is sent with
        // the token on each story post.
        String cookie = session.getString("session_name") + "=" + session.getString("sessid");
        // Titles are word + "故事" + i, so for "分页" and 12 they run 分页故事0 through 分页故事11: every
        // title matches the search word and no two are alike.
        for (int i = 0; i < count; i++) {
            JSONObject node = new JSONObject(PaySteps.post("ss/node_data", cookie, session.getString("token"),
                    "type", "story", "title", word + "故事" + i));
            // Only published stories count here, so each new node is moderated straight away, by
            // its nid from the post reply.
            AppHarness.server().moderate(node.getInt("nid"), "published", "");
        }
    }

    /**
     * Covers the search page inside the main activity first, then the result screen started
     * directly.
     */
    @Test
    public void resultsPastTheFirstPageComeAtTheListsEnd() throws Exception {
        AppHarness.server();
        published("分页", 12);
        MainActivity main = StorySteps.newUser();
        View page = SearchFragmentTest.openSearch(main);
        SearchFragmentTest.search(page, "分页");
        ListView list = SearchFragmentTest.results(page);
        // With 12 matches the first page shows exactly 10 rows; the adapter is null until the
        // first answer arrives, hence the null check.
        await("no first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Row 9 is the last row of the first page; bringing it into view and ending the scroll is
        // what asks for the next page.
        CreateFlow.row(list, 9);
        SearchFragmentTest.endScroll(list);
        // 10 rows from the first page plus 2 from the second gives 12.
        await("no second page", () -> list.getAdapter().getCount() == 12);

        // the search result screen (declared; nothing in the app starts it) pages the same way
        int asked = SignedInUser.requests("story-list-for-search-basic");
        // The screen gets its query from a SearchEntity in the "search_entity" extra, with the
        // word as the first field.
        SearchListViewActivity screen = Robolectric.buildActivity(SearchListViewActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), SearchListViewActivity.class)
                        .putExtra("search_entity", new SearchEntity("分页", "", "", "", "0"))).setup().get();
        ListView results = screen.findViewById(android.R.id.list);
        await("the screen shows no results", () -> results.getAdapter() != null && results.getAdapter().getCount() == 10);
        CreateFlow.row(results, 9);
        SearchFragmentTest.endScroll(results);
        await("the screen got no second page", () -> results.getAdapter().getCount() == 12);
        // Exactly two more requests: one for the first page and one for the second; an extra fetch
        // would break this.
        assertEquals(asked + 2, SignedInUser.requests("story-list-for-search-basic"));
    }

    /**
     * Scrolling to the end of the last page must neither add rows nor show a new dialog.
     */
    @Test
    public void theResultScreenStopsAtItsLastPage() throws Exception {
        AppHarness.server();
        published("末页", 12);
        StorySteps.newUser();
        SearchListViewActivity screen = Robolectric.buildActivity(SearchListViewActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), SearchListViewActivity.class)
                        .putExtra("search_entity", new SearchEntity("末页", "", "", "", "0"))).setup().get();
        ListView results = screen.findViewById(android.R.id.list);
        await("the screen shows no results", () -> results.getAdapter() != null && results.getAdapter().getCount() == 10);
        CreateFlow.row(results, 9);
        SearchFragmentTest.endScroll(results);
        await("the screen got no second page", () -> results.getAdapter().getCount() == 12);
        // Keeps the newest dialog from before the extra scroll, so a prompt raised by that scroll
        // would show up as a different object.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Row 11 is the last of the 12 results; scrolling there again reaches the end of the final
        // page.
        CreateFlow.row(results, 11);
        SearchFragmentTest.endScroll(results);
        // Gives any request started by that scroll 2000 ms to answer before the checks.
        PaySteps.idle(2000);
        assertEquals(12, results.getAdapter().getCount());
        assertSame("a no-results prompt over the results", shown, ShadowDialog.getLatestDialog());
    }
}
