/*
 * Pushes three notices (text, link and data) straight into the app's Umeng message handler, then
 * opens My › User › messages. It checks that the inbox lists them newest first and that a text
 * notice shows its text and a link notice opens the web screen. It also checks that a data notice,
 * once confirmed, downloads every story of the user's recommendation list into the story table as
 * recommended, and that these stories then appear in Plan › Custom. A second test checks that
 * NotificationActivity loads the page passed in its "webview" extra.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.PlanCustomFragment;
import com.fenromex.story.mobile.android.fragment.UserFragment;
import com.fenromex.story.mobile.android.pushInformation.UmengInformationHandler;
import com.fenromex.story.mobile.android.service.DownloadHost;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/** My › User › messages, the notice inbox; a data notice downloads the recommended stories into Plan › Custom. */
@RunWith(RobolectricTestRunner.class)
public class PullListActivityTest {

    /**
     * Builds a notification message whose extra carries the notice type and, only when given, its
     * data, and hands it to the handler the push agent holds; the msg_id uses System.nanoTime so
     * each push gets its own id.
     */
    private static void push(String title, String text, String type, String data) throws Exception {
        JSONObject extra = new JSONObject().put("type", type);
        if (data != null) {
            extra.put("data", data);
        }
        JSONObject body = new JSONObject().put("title", title).put("text", text).put("ticker", title).put("after_open", "go_custom");
        UMessage msg = new UMessage(new JSONObject().put("msg_id", "m" + System.nanoTime()).put("display_type", "notification")
                .put("body", body).put("extra", extra));
        UmengInformationHandler handler = (UmengInformationHandler) PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler();
        handler.handleMessage(RuntimeEnvironment.getApplication(), msg);
        Thread.sleep(5);
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose text equals the
     * given text, or null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aDataNoticeDownloadsItsStoriesIntoPlanCustom() throws Exception {
        MainActivity main = DownloadHost.login("vip");
        // The data notice carries a list URL with "any" in place of the user id, yet the checks
        // below expect the list fetched with the user's own userRandom.
        String list = MyConstant.COMPANY_SERVER + "mstory-list/any/1";
        push("晚安故事", "今晚听小王子", "文本", null);
        push("活动", "看看新活动", "链接", MyConstant.COMPANY_SERVER + "membership-list");
        push("推荐", "为你推荐的故事", "数据", list);

        UserFragment my = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        // Drains every start request already queued, without waiting, so the next one read comes
        // from the messages click.
        while (AppHarness.nextStarted(0) != null) {
        }
        my.getView().findViewById(R.id.push_information).performClick();
        Intent open = AppHarness.nextStarted(1000);
        assertEquals(PullListActivity.class.getName(), open.getComponent().getClassName());
        PullListActivity inbox = (PullListActivity) AppHarness.launch(open);
        ListView rows = inbox.findViewById(R.id.message_list);
        // Three pushes give three rows, newest first: row 0 is the data notice, row 1 the link and
        // row 2 the text.
        assertEquals(3, rows.getAdapter().getCount());
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("数据", text(newest, R.id.type));
        assertEquals("为你推荐的故事", text(newest, R.id.title));

        // A text notice shows its text; a link notice opens its page.
        rows.performItemClick(null, 2, 2);
        assertTrue(AppHarness.describe(inbox).contains("今晚听小王子"));
        ShadowDialog.getLatestDialog().dismiss();
        rows.performItemClick(null, 1, 1);
        Intent link = AppHarness.nextStarted(1000);
        assertEquals(WebViewForAllActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(MyConstant.COMPANY_SERVER + "membership-list", link.getStringExtra("data"));

        // The data notice asks first, then fetches the user's list and downloads each story as custom-made.
        rows.performItemClick(null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Finds the confirm button by its text within the dialog's decor view, since the button is
        // not looked up by an id.
        View sure = withText(ask.getWindow().getDecorView(), inbox.getString(R.string.my_alert_dialog_sure));
        assertNotNull(sure);
        sure.performClick();

        // Reads userRandom from the preferences file named "uesrIsLogin", falling back to an empty
        // string, so the test can fetch the same list the app downloads.
        String userRandom = inbox.getSharedPreferences("uesrIsLogin", 0).getString("userRandom", "");
        JSONArray nodes;
        try (InputStream in = new URL(MyConstant.COMPANY_SERVER + "mstory-list/" + userRandom + "/1").openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token, which is
            // parsed as a JSON object with a "nodes" array.
            nodes = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getJSONArray("nodes");
        }
        assertTrue(nodes.length() > 0);
        final Set<String> expected = new HashSet<>();
        for (int i = 0; i < nodes.length(); i++) {
            // Each expected row URL is the server's node_data path plus the node's mstory_nid, the
            // same form the story table keys rows by.
            expected.add(MyConstant.COMPANY_SERVER + "ss/node_data/" + nodes.getJSONObject(i).getJSONObject("node").getString("mstory_nid"));
        }
        final DBManager db = new DBManager(inbox, DBHelper.getDBName(inbox));
        // Polls for up to 30000 ms until every expected URL has a row whose recommended state is
        // "TRUE"; other rows and rows in other states are not counted.
        DownloadHost.await("the recommended stories were not all stored", 30000, () -> {
            int n = 0;
            for (Object o : db.query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null)) {
                StoryInformation s = (StoryInformation) o;
                if (expected.contains(s.getStoryUrl()) && "TRUE".equals(s.getStoryRecommendedState())) {
                    n++;
                }
            }
            return n == expected.size();
        });
        String reason = nodes.getJSONObject(0).getJSONObject("node").getString("mstory_reason");
        String firstUrl = MyConstant.COMPANY_SERVER + "ss/node_data/" + nodes.getJSONObject(0).getJSONObject("node").getString("mstory_nid");
        List<Object> first = db.query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{firstUrl}, null, null, null);
        // The first node's mstory_reason must be stored as the recommended reason of its row.
        assertEquals(reason, ((StoryInformation) first.get(0)).getStoryRecommendedReason());
        // Opening each of the three notices must leave none of them in the "new" state.
        assertEquals("all three were read", 0, db.query(TablePushInformation.tableName, null, TablePushInformation.NOTICE_STATE + " = ?", new String[]{"new"}, null, null, null).size());
        inbox.finish();

        main.findViewById(R.id.btn_mainactivity_plan).performClick();
        main.findViewById(R.id.btn_fragmentplan_custom).performClick();
        // The condition is always false, so this pumps the whole 200 ms to let the Plan › Custom
        // page load its list.
        DownloadHost.pump(200, () -> false);
        ViewPager pager = main.findViewById(R.id.plan_viewpager);
        // Takes the fragment shown on the pager's current page from its FragmentPagerAdapter.
        PlanCustomFragment custom = (PlanCustomFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView shown = custom.getView().findViewById(R.id.fragment_custom_listView);
        // The custom list must show one row per downloaded recommendation.
        assertEquals(expected.size(), shown.getAdapter().getCount());
    }

    @Test
    public void notificationActivityOpensThePushedPage() throws Exception {
        AppHarness.host();
        String page = AppHarness.server().url() + "membership-list";
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("webview", page)).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        // The WebView shadow records the last URL loaded, which must be the extra passed in.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
