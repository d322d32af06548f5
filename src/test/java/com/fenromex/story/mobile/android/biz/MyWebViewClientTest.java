/*
 * Runs one long scenario on the main screen's home web view, calling the client attached to it
 * directly with chosen arguments instead of loading real pages. It lowers the server's MaxAccess
 * to 2 and uses it up, ends the session on the server to get a 403, feeds the client a picture's
 * 403 and then the page's 403, signs in again, forces a load error and finally restarts offline.
 * Checks read the web view's last loaded URL, started intents, toasts, cookies and local tables;
 * the finally block sets MaxAccess back to 1000.
 */
package com.fenromex.story.mobile.android.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MainShell;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.TableAccesss;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/** The story pages' rules: link taps stop at the daily quota; a 403 logs out; network errors and offline starts fall back. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {

    @Test
    public void linksStopAtTheQuotaForbiddenPagesLogOutAndOfflineFallsBack() throws Exception {
        StubServer server = AppHarness.server();
        server.setConfig("MaxAccess", "2");
        try {
            Intent intent = MainShell.login("test");
            MainActivity main = MainShell.start(intent).get();
            WebView home = main.findViewById(R.id.web_homepage);
            // shadowOf exposes the client the screen set on its web view, so the test can call
            // shouldOverrideUrlLoading and the error callbacks itself.
            WebViewClient client = shadowOf(home).getWebViewClient();
            // fetch returns the status at [0] and the body at [1]; the home page's body supplies
            // the real classification and toplist links tapped below.
            String page = MainShell.fetch(MyConstant.COMPANY_SERVER + "main", null)[1];
            String classification = MainShell.link(page, "classification");
            String toplist = MainShell.link(page, "toplist");

            // A true return means the client handled the URL itself; these two taps are exactly
            // the MaxAccess of 2, and the second one becomes the last loaded URL.
            assertTrue(client.shouldOverrideUrlLoading(home, classification));
            assertTrue(client.shouldOverrideUrlLoading(home, toplist));
            assertEquals(toplist, shadowOf(home).getLastLoadedUrl());
            // the third tap of the day is over the quota: nothing happens
            client.shouldOverrideUrlLoading(home, classification);
            // The download link is refused as well: the table check below finds no story row for
            // node 2's address.
            client.shouldOverrideUrlLoading(home, MainShell.link(page, "[download]三只小猪"));
            MainShell.idle(10);
            assertEquals(toplist, shadowOf(home).getLastLoadedUrl());
            assertTrue(MainShell.rows(main, DBHelper.DB_STORY_TABLE, "story_url = ?", MyConstant.COMPANY_SERVER + "ss/node_data/2").isEmpty());
            // Today's access row is looked up by Common.getTodayTime() and still counts 2, so the
            // refused taps were not added to it.
            TableAccesss today = (TableAccesss) MainShell.rows(main, TableAccesss.tableName, TableAccesss.DATA + " = ?", "" + Common.getTodayTime()).get(0);
            assertEquals(2, today.getAccessCount());

            // the session ends on the server: a member page answers 403, the app signs out and opens the login screen
            String cookie = main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
            // Logging out over plain HTTP with the app's own cookie and CSRF token ends the
            // session on the server while the app's stored cookie stays unchanged.
            HttpURLConnection logout = (HttpURLConnection) new URL(MyConstant.COMPANY_SERVER + "ss/user/logout").openConnection();
            logout.setRequestMethod("POST");
            logout.setRequestProperty("Cookie", cookie);
            logout.setRequestProperty("X-CSRF-Token", main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("X-CSRF-Token", null));
            assertEquals(200, logout.getResponseCode());
            String[] forbidden = MainShell.fetch(MyConstant.COMPANY_SERVER + "purchasedfiles", cookie);
            assertEquals("403", forbidden[0]);
            // The result is thrown away so the later nextStarted check sees only starts that
            // follow the picture's 403.
            AppHarness.nextStarted(200);
            // a picture of the page that answers 403 leaves the page and the user as they are
            client.onReceivedHttpError(home, MainShell.request(MyConstant.COMPANY_SERVER + "purchasedfiles/cover.png", false),
                    new WebResourceResponse("image/png", null, 403, "Forbidden", null, new ByteArrayInputStream(new byte[0])));
            // The false flag marks the picture request and the true flag below the page itself;
            // for the picture nothing may start within 300 ms, and the stored cookie and last
            // loaded URL must stay as they were.
            assertNull("a picture's 403 signed out", AppHarness.nextStarted(300));
            assertEquals(cookie, main.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null));
            assertEquals(toplist, shadowOf(home).getLastLoadedUrl());
            // The page's 403, with the forbidden body fetched above, signs out: a login screen
            // starts with is_gst 2, the cookie manager holds no cookie for the server and the web
            // view falls back to the bundled index.html.
            client.onReceivedHttpError(home, MainShell.request(MyConstant.COMPANY_SERVER + "purchasedfiles", true), new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null,
                    new ByteArrayInputStream(forbidden[1].getBytes("UTF-8"))));
            Intent login = AppHarness.nextStarted(1000);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(2, login.getIntExtra("is_gst", 0));
            assertNull(CookieManager.getInstance().getCookie(MyConstant.COMPANY_SERVER));
            assertEquals("file:///android_asset/index.html", shadowOf(home).getLastLoadedUrl());
            // the login screen stays and the main screen closes with its stopped player: signed in again, a story plays
            LoginActivity relogin = (LoginActivity) AppHarness.launch(login);
            // Idling the main looper runs posted work, so the finishing states read next reflect
            // the sign-out.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.isFinishing());
            assertFalse(relogin.isFinishing());
            // logIn returns the intent that signing in starts; the new main screen's play button
            // must bring the shared player to STATE_PLAYER.
            MainActivity again = MainShell.start(AccountSteps.logIn(relogin, "test", "123456")).get();
            MainShell.tap(again.findViewById(R.id.ib_play_pause));
            MainShell.waitFor("playback", () -> StoryScenes.player().getPlayerState() == MediaPlayerManager.STATE_PLAYER);

            // a page that fails to load shows the app's own page
            home.loadUrl(MyConstant.COMPANY_SERVER + "main");
            // The error names the same URL just loaded, with a host-lookup failure code, and the
            // client must swap the page for the asset page.
            client.onReceivedError(home, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", MyConstant.COMPANY_SERVER + "main");
            assertEquals("file:///android_asset/index.html", shadowOf(home).getLastLoadedUrl());

            // started offline: the pages come from the cache, and the user is told so
            shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ShadowToast.reset();
            // The first login intent is reused for another main screen, which must use
            // LOAD_CACHE_ELSE_NETWORK, show the offline toast and stay open.
            MainActivity offline = MainShell.start(intent).get();
            WebView cached = offline.findViewById(R.id.web_homepage);
            assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cached.getSettings().getCacheMode());
            assertTrue(ShadowToast.showedToast("网络无法连接，正在浏览本地缓存!"));
            assertFalse(offline.isFinishing());
        } finally {
            // Runs even when an assertion fails, so other tests see the larger quota.
            server.setConfig("MaxAccess", "1000");
        }
    }
}
