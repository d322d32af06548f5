package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps of the discovery jobs: a fresh signed-in user, the story pages' links, what the app stored. */
public final class StorySteps {
    private StorySteps() {
    }

    /** A new account signed in on the login screen; its own database, so no other test's rows meet it. */
    public static MainActivity newUser() throws Exception {
        return MyTabSteps.signIn(MyTabSteps.newAccount("c"), "123456");
    }

    /** The home page's web view on the main screen (Story › Home). */
    public static WebView homePage(Activity main) {
        WebView web = main.findViewById(R.id.web_homepage);
        assertNotNull("no home page web view", web);
        return web;
    }

    /** The link with the marker on the story whose title it carries, as the server's page shows it. */
    public static String link(String page, String marker, String title) throws Exception {
        String html = new String(new URL(AppHarness.server().url() + page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            String href = m.group(1).replace("&amp;", "&").replace("&quot;", "\"");
            if (href.contains(marker + title)) {
                return href;
            }
        }
        throw new AssertionError("no " + marker + title + " link on " + page);
    }

    /** The user taps a link in the home page: the page's web view client decides what it does. */
    public static void tap(MainActivity main, String href) {
        WebView web = homePage(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertNotNull("the home page has no web view client", client);
        assertTrue(client.shouldOverrideUrlLoading(web, href));
    }

    /** The rows of a table that match the selection. */
    public static List<Object> rows(String table, String selection, String... args) {
        return SignedInUser.db().query(table, null, selection, args, null, null, null);
    }

    /** The local key of a story node. */
    public static String storyUrl(int nid) {
        return AppHarness.server().url() + "ss/node_data/" + nid;
    }

    /** The votes with the tag on a node. */
    public static int votes(int nid, String tag) {
        int c = 0;
        for (Map<String, Object> v : AppHarness.server().votes()) {
            if (String.valueOf(nid).equals(String.valueOf(v.get("entity_id"))) && tag.equals(v.get("tag"))) {
                c++;
            }
        }
        return c;
    }

    /** Runs the main looper until the condition holds (server replies arrive on OkHttp threads); 15 s at most. */
    public static void await(String failure, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        assertTrue(failure, MyTabSteps.waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000));
    }

    /** The user's database name, as the app forms it. */
    public static String dbName() {
        return DBHelper.getDBName(org.robolectric.RuntimeEnvironment.getApplication());
    }
}
