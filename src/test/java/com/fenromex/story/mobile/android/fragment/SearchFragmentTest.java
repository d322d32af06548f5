/*
 * Robolectric tests for the Search page under the Story tab. openSearch reaches the page through
 * the Story tab and its Search sub-tab, and search types a keyword and presses the button. Each
 * test then polls the results list, the stored keyword rows, or the request counts SignedInUser
 * keeps for the search endpoint. Together they cover a one-page result set, replaced results, the
 * search history, the daily search quota, advanced search by type and tag, and a paid story's
 * download prompt. The quota test lowers a server setting and restores it, and clears
 * AccessControl data, in a finally block so later tests get the normal limit.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.StorySteps.await;
import static com.fenromex.story.mobile.android.StorySteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.activity.CreateStoriesActivityTest;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.PaymentActivityTest;
import com.fenromex.story.mobile.android.activity.SearchDetailsActivityTest;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.entity.SearchResultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Search stories from the Search sub-tab of the Story tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /** Story › Search: the search page the top button opens. */
    static View openSearch(MainActivity main) {
        main.findViewById(R.id.btn_mainactivity_story).performClick();
        // Idling after each click lets the tab and pager switch finish before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_fragmentstory_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.story_viewpager);
        // The fragment is taken from the pager adapter at the current position, and its root view
        // is returned so callers can find the search controls inside it.
        SearchFragment search = (SearchFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return search.getView();
    }

    /** Types the keyword and presses the search button. */
    static void search(View page, String keyword) {
        ((EditText) page.findViewById(R.id.fragment_search_input)).setText(keyword);
        // The looper is not idled here, so callers poll with await for the results.
        page.findViewById(R.id.fragment_search_serach).performClick();
    }

    static ListView results(View page) {
        return page.findViewById(R.id.fragment_search_listview);
    }

    @Test
    public void keywordSearchShowsStoriesKeepsHistoryAndPages() throws Exception {
        MainActivity main = StorySteps.newUser();
        View page = openSearch(main);
        search(page, "大灰狼");
        // At least two rows are expected, because both titles checked below must appear.
        await("no results shown", () -> results(page).getAdapter() != null && results(page).getAdapter().getCount() >= 2);
        ListView list = results(page);
        boolean rabbit = false, pigs = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = ((SearchResultEntity) list.getAdapter().getItem(i)).getTitle();
            // The flags are ORed over every row, so the check ignores row order and any extra
            // rows.
            rabbit |= title.equals("小兔子乖乖");
            pigs |= title.equals("三只小猪");
        }
        assertTrue(rabbit && pigs);
        // The results panel must be visible after a successful search.
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_search_rltwo).getVisibility());
        List<Object> kept = rows(DBHelper.DB_SEARCH_KEY_WORD, "search_keyword = ?", "大灰狼");
        // The keyword is stored once in the search history table.
        assertEquals(1, kept.size());
        // one page of results: scrolling to its end asks for no more
        int asked = SignedInUser.requests("story-list-for-search-basic");
        CreateFlow.row(list, list.getAdapter().getCount() - 1);
        // Bringing the list to rest at its last row is when the app decides whether to ask for
        // more.
        endScroll(list);
        // The toast says the last story has been reached, and no request follows.
        assertEquals("已经是最后一个故事", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, SignedInUser.requests("story-list-for-search-basic"));
        // back on the start page the keyword is offered in the history; tapping it searches again
        page.findViewById(R.id.fragment_search_back).performClick();
        // The first history button on the start page holds the most recent keyword.
        Button first = page.findViewById(R.id.fragment_search_local_btn1);
        assertEquals("大灰狼", first.getText().toString());
        first.performClick();
        // Tapping it must send exactly one more request. The stored count for the keyword then
        // reaches at least 2.
        await("the history keyword did not search", () -> SignedInUser.requests("story-list-for-search-basic") == asked + 1);
        await("the keyword count did not rise", () -> ((SearchKeyWord) rows(DBHelper.DB_SEARCH_KEY_WORD, "search_keyword = ?", "大灰狼").get(0)).getSearchCount() >= 2);
    }

    @Test
    public void aSecondKeywordSearchShowsOnlyItsOwnResults() throws Exception {
        MainActivity main = StorySteps.newUser();
        View page = openSearch(main);
        search(page, "大灰狼");
        await("no results shown", () -> results(page).getAdapter() != null && results(page).getAdapter().getCount() >= 2);
        search(page, "狼来了");
        await("the second search shows nothing of its own", () -> titles(results(page)).contains("狼来了"));
        // The second results replace the first, so the list must hold only the wolf story.
        assertEquals(Collections.singletonList("狼来了"), titles(results(page)));
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SearchResultEntity) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void nothingFoundAndUsedUpQuota() throws Exception {
        try {
            // A MaxSearch of 1 allows a single search, which the nothing-found query uses up.
            AppHarness.server().setConfig("MaxSearch", "1");
            MainActivity main = StorySteps.newUser();
            View page = openSearch(main);
            search(page, "没有这个故事");
            await("no nothing-found prompt", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                // The prompt must be showing and must carry the nothing-found text.
                return d != null && d.isShowing() && AppHarness.describe(main).contains("没有查询到相应结果");
            });
            assertEquals(View.GONE, page.findViewById(R.id.fragment_search_rltwo).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
            // the day's one search is used: the next one is not sent
            int asked = SignedInUser.requests("story-list-for-search-basic");
            search(page, "大灰狼");
            // The condition is never true, so this only waits 500 ms for any request to go out.
            com.fenromex.story.mobile.android.MyTabSteps.waitFor(() -> false, 500);
            assertEquals(asked, SignedInUser.requests("story-list-for-search-basic"));
            assertEquals(View.GONE, page.findViewById(R.id.fragment_search_rltwo).getVisibility());
        } finally {
            // Restoring the limit and clearing AccessControl data keeps the used-up quota from
            // affecting later tests.
            AppHarness.server().setConfig("MaxSearch", "200");
            AccessControl.getInstance(RuntimeEnvironment.getApplication()).setData(null);
        }
    }

    /** 高级搜索: a type from the type list, a tag button, and the tag endpoint answers the stories of both. */
    @Test
    public void advancedSearchByTypeAndTag() throws Exception {
        MainActivity main = StorySteps.newUser();
        MyApplication app = MyApplication.getInstance();
        // The type and tag lists must be loaded, since the type index and the tag button both come
        // from them.
        await("no types or tags loaded", () -> app.getTypeItems() != null && app.getTagItems() != null);
        View page = openSearch(main);
        page.findViewById(R.id.fragment_search_heightsearch).performClick();
        // 故事分类: the type list (TagOrTypeActivity), 寓言 ticked and confirmed; the system hands over copies
        page.findViewById(R.id.btn_getStoryClassify_advanceSearch_fragment).performClick();
        Intent started = AppHarness.nextStarted(3000);
        // The started intent is relaunched from a parceled copy, as the system would deliver it.
        Activity types = AppHarness.launch(CreateStoriesActivityTest.parceled(started));
        ListView list = types.findViewById(R.id.dialog_listview);
        // The type's index in the application's type list is assumed to match its row in the
        // dialog's adapter.
        int fable = Arrays.asList(app.getTypeItems()).indexOf("寓言");
        list.performItemClick(list.getAdapter().getView(fable, null, list), fable, fable);
        types.findViewById(R.id.x).performClick();
        // The screen's result code and a parceled copy of its result intent are handed back to the
        // main activity as the activity result.
        CreateFlow.answer(main, started, shadowOf(types).getResultCode(), CreateStoriesActivityTest.parceled(shadowOf(types).getResultIntent()));
        // 故事标签: the tag button 诚实
        MainShell.find(page.findViewById(R.id.rl_fragment_advanced_search_layout), "诚实").performClick();
        page.findViewById(R.id.btn_advanceSearch_advance_fragment).performClick();
        await("no results shown", () -> results(page).getAdapter() != null && results(page).getAdapter().getCount() > 0);
        // Sets are compared, so order and duplicate titles do not matter.
        Set<String> shown = new HashSet<>(), expected = new HashSet<>();
        for (int i = 0; i < results(page).getAdapter().getCount(); i++) {
            shown.add(((SearchResultEntity) results(page).getAdapter().getItem(i)).getTitle());
        }
        for (Map<String, Object> n : SignedInUser.nodes("story")) {
            // Expected titles are the server's stored story nodes with status "1" that carry both
            // the type and the tag.
            if ("1".equals(n.get("status")) && named(n, "field_storytype", "寓言") && named(n, "field_storytag", "诚实")) {
                expected.add(n.get("title").toString());
            }
        }
        // This ensures the expected set is not empty, so the set comparison is meaningful.
        assertTrue(expected.contains("狼来了"));
        assertEquals(expected, shown);
        Map<String, Object> asked = AppHarness.server().lastRequest("story-list-for-search-advance");
        // The tag goes into the request path, and the type is sent as a request parameter.
        assertEquals("story-list-for-search-advance-tag/诚实", asked.get("path"));
        assertEquals("寓言", ((Map<?, ?>) asked.get("params")).get("field_storytype"));
    }

    /** A plain user's 下载 on a paid result row asks first; 确定 opens the story's payment screen. */
    @Test
    public void aPlainUsersDownloadOnAPaidStoryOpensItsPayment() throws Exception {
        MainActivity main = StorySteps.newUser();
        SearchDetailsActivityTest.searchRow(main, "小王子", "小王子").findViewById(R.id.fragment_search_list_downlaod).performClick();
        // The dialog asks first. Confirming opens the payment screen, whose starting intent is
        // awaited for up to 3 s.
        CreateFlow.dialogButton(main.getString(R.string.my_alert_dialog_sure));
        PaymentActivity pay = PaymentActivityTest.paymentScreen(AppHarness.nextStarted(3000));
        String screen = AppHarness.describe(pay);
        // The payment screen must show the title, the price 5.00 and the balance payment option.
        assertTrue(screen, screen.contains("小王子") && screen.contains("5.00") && screen.contains("余额支付"));
    }

    /** True when the stored node's term field ({"und":[{tid, name}]}) holds the name. */
    private static boolean named(Map<String, Object> node, String field, String name) {
        Object f = node.get(field);
        // A missing field or a value that is not a Map iterates an empty list, so the method
        // returns false.
        for (Object it : f instanceof Map ? (List<?>) ((Map<?, ?>) f).get("und") : Collections.emptyList()) {
            if (name.equals(((Map<?, ?>) it).get("name"))) {
                return true;
            }
        }
        return false;
    }

    /** The list comes to rest: its scroll listener hears the idle state, as after a fling. */
    static void endScroll(ListView list) throws Exception {
        // The listener the app set is read through reflection from AbsListView's mOnScrollListener
        // field.
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
