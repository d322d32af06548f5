/*
 * Drives the reference search screen opened from the create tab. An empty query only shows a toast
 * and stores no keyword, a typed keyword loads the server search page into the WebView, and a cell
 * in the history repeats that search. Keyword rows are read back from the search keyword table
 * through MainShell.rows, so the test checks both what the WebView loaded and what the database
 * holds.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.SearchKeyWord;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 参考搜索: a keyword searches the references page, is kept in the history, and a history cell searches again. */
@RunWith(RobolectricTestRunner.class)
public class SearchReferenceActivityTest {

    @Test
    public void searchKeepsKeywordHistory() throws Exception {
        Activity main = CreateFlow.signIn(MyTabSteps.newAccount("srch"), "123456");
        CreateFlow.openCreate(main);
        Activity search = CreateFlow.open(main, R.id.btn_create_fragment_story_record_reference);
        WebView web = search.findViewById(R.id.webview);

        // With the input still empty, the search button must refuse: the toast must match the
        // string resource and the keyword table must stay empty, so an empty query is never
        // recorded.
        search.findViewById(R.id.fragment_search_serach).performClick();
        assertEquals(search.getString(R.string.search_reference_activity_please_input_search), ShadowToast.getTextOfLatestToast());
        assertTrue(keywords(search).isEmpty());

        CreateFlow.type(search, R.id.fragment_search_input, "乌龟");
        search.findViewById(R.id.fragment_search_serach).performClick();
        // Idling lets the posted load and the database write run before the WebView's last loaded
        // URL is read.
        CreateFlow.idle();
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix up to the ampersand after the title parameter is checked, because this
        // test does not fix the rest of the query.
        assertTrue(url, url.startsWith(MyConstant.COMPANY_SERVER + "storytext-search/?title=%E4%B9%8C%E9%BE%9F&"));
        // the page the server gives for it lists the text with the word, which can be collected from there
        ReferenceListActivityTest.tap(web, "[save]龟兔赛跑");
        // Saving from the page happens asynchronously, so this polls until exactly one reference
        // of type RETX exists.
        CreateFlow.until("the reference", () -> ReferenceListActivityTest.references(search, "RETX").size() == 1);

        // back to the keywords: the history shows it; a tap on it searches again and counts it
        search.findViewById(R.id.rl_bottom).performClick();
        CreateFlow.idle();
        RecyclerView recent = search.findViewById(R.id.recyclerView_1);
        // Measuring and laying out the RecyclerView by hand at 480 by 800 makes it bind its first
        // view holder; without this, findViewHolderForAdapterPosition(0) would find none.
        recent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        recent.layout(0, 0, 480, 800);
        View cell = recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview);
        assertEquals("乌龟", ((android.widget.TextView) cell).getText().toString());
        cell.performClick();
        CreateFlow.idle();
        // The repeated search must load the same URL as the first one, and the table must still
        // hold one row whose count is 2 after two searches, so a repeated keyword is counted
        // rather than stored twice.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        List<SearchKeyWord> words = keywords(search);
        assertEquals(1, words.size());
        assertEquals(2, words.get(0).getSearchCount());
    }

    @SuppressWarnings("unchecked")
    private static List<SearchKeyWord> keywords(Activity activity) {
        // The double cast through List<?> turns the untyped rows into SearchKeyWord entities; it
        // only holds if this table's rows are SearchKeyWord objects.
        return (List<SearchKeyWord>) (List<?>) MainShell.rows(activity, DBHelper.DB_SEARCH_KEY_WORD, null);
    }
}
