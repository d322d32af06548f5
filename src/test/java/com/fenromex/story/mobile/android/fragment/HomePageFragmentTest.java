/*
 * Robolectric tests for the Story tab's web pages and for the first-run guide overlay drawn over
 * them. The tests drive the shadowed WebViews directly. They read each view's last loaded URL,
 * feed it progress and page-load callbacks, and call its WebViewClient's shouldOverrideUrlLoading
 * with links taken from the page as the server returns it for the session cookie. They then check
 * the app's responses in the level breadcrumb views, the story and access tables, and the
 * account's shared preferences.
 */
package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.Common;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zhy.com.highlight.view.HightLightView;

/** The Story tab's web catalogue (Home, Classify, Ranking) and the first-use coach marks over it. */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    /**
     * Only direct children of the content view are searched. Null means no guide overlay is
     * showing.
     */
    private static HightLightView overlay(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof HightLightView) {
                return (HightLightView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void coachMarksStepThroughOnceForTheAccount() throws Exception {
        // The same login intent is used for both starts, so the second start is for the same
        // account.
        Intent intent = MainShell.login("test");
        MainActivity main = MainShell.start(intent).get();
        HightLightView marks = overlay(main);
        assertNotNull("no coach marks on the first open", marks);
        assertNotNull(MainShell.find(marks, "点击底部的按钮，在故事、计划、下载和我的之间切换"));
        // With the first step showing, five clicks pass through steps 2 to 6, and the overlay must
        // remain after each one.
        for (int step = 1; step < 6; step++) {
            marks.performClick();
            assertNotNull("the marks ended early, at step " + step, overlay(main));
        }
        assertNotNull(MainShell.find(marks, "长按这个按钮，可以打开播放页面"));
        // The click on the last step removes the overlay.
        marks.performClick();
        assertNull(overlay(main));
        // The flag is read from the account's own preference file with "true" as the default, so
        // "false" proves the guide was recorded as seen.
        assertEquals("false", SharedPreferenceUtils.getSPInformation(main, "test" + SharedPreferenceUtils.User_Config,
                SharedPreferenceUtils.Guide_Main, "true"));

        MainActivity again = MainShell.start(intent).get();
        assertNull("the coach marks come once per account", overlay(again));
    }

    @Test
    public void catalogueLoadsWithTheSessionCookieAndItsLinksReachTheApp() throws Exception {
        MainActivity main = MainShell.open("test").get();
        WebView home = main.findViewById(R.id.web_homepage);
        // This is the session cookie saved at login, which CookieManager must also hold for the
        // server.
        String cookie = main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
        assertEquals(MyConstant.COMPANY_SERVER + "main", shadowOf(home).getLastLoadedUrl());
        assertEquals(cookie, CookieManager.getInstance().getCookie(MyConstant.COMPANY_SERVER));
        // With no baby record stored, the Recommend view loads the plain recommendation page
        // rather than the customised one.
        assertEquals("no baby info: the plain recommendations", MyConstant.COMPANY_SERVER + "recommendation",
                shadowOf((WebView) main.findViewById(R.id.web_recommend)).getLastLoadedUrl());
        main.findViewById(R.id.btn_fragmentstory_classify).performClick();
        assertEquals(MyConstant.COMPANY_SERVER + "classification", shadowOf((WebView) main.findViewById(R.id.web_classify)).getLastLoadedUrl());
        main.findViewById(R.id.btn_fragmentstory_ranking).performClick();
        assertEquals(MyConstant.COMPANY_SERVER + "toplist", shadowOf((WebView) main.findViewById(R.id.web_ranking)).getLastLoadedUrl());
        main.findViewById(R.id.btn_fragmentstory_homepage).performClick();

        // the page as the WebView gets it, then the level breadcrumb as pages finish loading
        String page = MainShell.fetch(shadowOf(home).getLastLoadedUrl(), CookieManager.getInstance().getCookie(MyConstant.COMPANY_SERVER))[1];
        // Progress 100 sets the breadcrumb to level 1 and hides level 2.
        shadowOf(home).getWebChromeClient().onProgressChanged(home, 100);
        TextView level1 = main.findViewById(R.id.rl_fragment_text_1);
        TextView level2 = main.findViewById(R.id.rl_fragment_text_2);
        assertEquals("第1级", level1.getText().toString());
        assertEquals(View.GONE, level2.getVisibility());
        shadowOf(home).performSuccessfulPageLoadClientCallbacks();
        String classification = MainShell.link(page, "classification");
        // A true result means the app handles the link itself, loading it and advancing the
        // breadcrumb after two idle passes.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, classification));
        MainShell.idle(2);
        assertEquals(classification, shadowOf(home).getLastLoadedUrl());
        assertEquals(View.VISIBLE, level2.getVisibility());
        assertEquals("第2级", level2.getText().toString());

        // a story's download marker queues the download instead of navigating
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, MainShell.link(page, "[download]三只小猪"));
        // This is the story's node URL. The query matches it together with node id 2.
        String pigs = MyConstant.COMPANY_SERVER + "ss/node_data/2";
        MainShell.waitFor("the download", () -> !MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ? and story_nid = 2", pigs).isEmpty());
        // The download is queued as DOWNLOAD_WAITE, and the WebView stays on the classification
        // page.
        assertEquals("DOWNLOAD_WAITE", ((StoryInformation) MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?", pigs).get(0)).getStoryDownloadState());
        assertEquals(classification, shadowOf(home).getLastLoadedUrl());
        // Today's access row is found by Common.getTodayTime. Its count of 2 covers the
        // classification link and the download link.
        TableAccesss today = (TableAccesss) MainShell.rows(main, TableAccesss.tableName, TableAccesss.DATA + " = ?", "" + Common.getTodayTime()).get(0);
        assertEquals("each tapped link counts against " + AccessControl.WEBVIEW_ACCESSTYPE, 2, today.getAccessCount());

        // the page's back link goes back a page; the Home button reloads the main page at level 1
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, MainShell.link(page, "fenromex/story/refresh"));
        // The refresh link goes back one page, to the main page loaded before the classification.
        assertEquals(MyConstant.COMPANY_SERVER + "main", home.getUrl());
        // Home reloads the main page and resets the breadcrumb to level 1 with level 2 hidden.
        main.findViewById(R.id.fragment_homepage_home).performClick();
        MainShell.idle(2);
        assertEquals(MyConstant.COMPANY_SERVER + "main", shadowOf(home).getLastLoadedUrl());
        assertEquals(View.GONE, level2.getVisibility());
        assertEquals("第1级", level1.getText().toString());
    }
}
