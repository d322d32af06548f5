/*
 * Walks a signed-in user from Settings to the About screen and through each legal page it links
 * to. For the four pages opened in TeamActivity, the loop clicks a row, launches the screen it
 * started, checks the title and that the web view loaded the server page of that name, then
 * reports a network error and checks the web view switched to the bundled asset of the same name.
 * The business page, opened in TeamWorkActivity, gets the same online and offline checks, except
 * that its asset URL is not compared exactly.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.fragment.CommandFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Settings › About, and the legal pages it opens (server pages, with the app's own copies offline). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Fetches a page straight from the test server and fails unless it answers 200, so the URL
     * handed to the web view is shown to serve content.
     */
    private static String served(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String asset(AboutActivity about, String url) throws Exception {
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = about.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aboutOpensEachLegalPageWithItsOfflineCopy() throws Exception {
        MainActivity main = MyTabSteps.signIn("test", "123456");
        CommandFragment settings = MyTabSteps.openMy(main, R.id.btn_fragmentmy_command);
        settings.getView().findViewById(R.id.fragment_command_rl_about).performClick();
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = (AboutActivity) AppHarness.launch(intent);
        assertTrue(((TextView) about.findViewById(R.id.tv_about_version)).getText().length() > 0);

        // The three arrays are parallel: index i pairs a row on the About screen with the page
        // name used in both URLs and with the title the opened screen must show.
        int[] rows = {R.id.tv_about_copyright, R.id.tv_about_agreement, R.id.tv_about_development, R.id.tv_about_license};
        String[] pages = {"copyright", "agreement", "development", "license"};
        int[] titles = {R.string.team_activity_copyright, R.string.team_activity_agreement, R.string.team_activity_development,
                R.string.team_activity_listen};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            TeamActivity team = (TeamActivity) AppHarness.launch(AppHarness.nextStarted(1000));
            assertEquals(about.getString(titles[i]), ((TextView) team.findViewById(R.id.text)).getText().toString());
            WebView web = team.findViewById(R.id.activity_team_webview);
            ShadowWebView shadow = shadowOf(web);
            String url = AppHarness.server().url() + pages[i];
            assertEquals(url, shadow.getLastLoadedUrl());
            assertTrue(served(url).contains("<p>"));
            // offline: the page fails and the app's own copy of the same page is shown
            shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", url);
            assertEquals("file:///android_asset/" + pages[i] + ".html", shadow.getLastLoadedUrl());
            assertTrue(asset(about, shadow.getLastLoadedUrl()).contains("</html>"));
            // The back button must finish the page's screen before the next row is tried.
            team.findViewById(R.id.activity_team_back).performClick();
            assertTrue(team.isFinishing());
        }

        about.findViewById(R.id.tv_about_business).performClick();
        TeamWorkActivity work = (TeamWorkActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        WebView web = work.findViewById(R.id.activity_teamwork_webview);
        assertEquals(AppHarness.server().url() + "business", shadowOf(web).getLastLoadedUrl());
        assertTrue(served(AppHarness.server().url() + "business").contains("<p>"));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", AppHarness.server().url() + "business");
        // Only the content of the offline copy is checked here; its asset name is not.
        assertTrue(asset(about, shadowOf(web).getLastLoadedUrl()).contains("</html>"));
    }
}
