/*
 * Robolectric tests that drive the match screens against the app's test server. In the first test
 * a new user posts a story, watches a listed match, and joins it. The user then enters the story
 * through the match page's [add_story] link, is refused a second entry, leaves the match, and
 * enters again. In the second test a user organises a match in OrganizeActivity, checks the node
 * the server received, and edits it so that the same node changes. Helpers reach the match list
 * through My › User, read list rows and the local TableMatch rows, and take the sign-in cookie so
 * that pages can be fetched as the signed-in user sees them. Each asynchronous change is awaited
 * through a toast, a row or a server node before it is checked.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.StorySteps;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.TableMatch;
import com.fenromex.story.mobile.android.entity.MatchEntity;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.fragment.UserFragment;
import com.fenromex.story.mobile.android.util.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Watch, join and leave a story match; organise one of one's own (OrganizeActivity); the match screens. */
@RunWith(RobolectricTestRunner.class)
public class MatchListActivityTest {

    /** My › User › matches. */
    private static MatchListActivity openMatches(MainActivity main) throws Exception {
        // The list is reached from the user page's match_list entry. The cast fails the test if
        // that entry starts a different screen.
        UserFragment page = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        return (MatchListActivity) CreateFlow.open(page.getActivity(), R.id.match_list);
    }

    private static View row(MatchListActivity list, int position) {
        return CreateFlow.row((ListView) list.findViewById(R.id.lv_match_list), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the match by node id in the local match table. It returns null until a row exists,
     * which lets the watch step poll on it.
     */
    private static MatchEntity match(String nid) {
        List<Object> rows = StorySteps.rows(TableMatch.TABLENAME, TableMatch.NID + " = ?", nid);
        return rows.isEmpty() ? null : (MatchEntity) rows.get(0);
    }

    /**
     * The cookie is stored under "Cookie" in the uesrIsLogin preferences. MainShell.fetch sends it
     * so a page matches what the signed-in user would get, and a null cookie sends no Cookie
     * header.
     */
    private static String cookie() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
    }

    /** Taps the story's [add_story] link on the match's page and waits for the answer's toast. */
    private static void enter(WebView web, String entry, String toast) throws Exception {
        // The toast is reset first so that awaitToast waits for the toast of this answer, not for
        // one left over from an earlier step.
        ShadowToast.reset();
        // The link is handed straight to the web view's client, as a tap on the page would. A true
        // result means the app handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, entry));
        SignedInUser.awaitToast(toast);
    }

    @Test
    public void watchAMatchEnterAStoryTwiceAndLeave() throws Exception {
        MainActivity main = StorySteps.newUser();
        // The match under test is the first match node on the server, and its id is kept as text
        // for the table lookups.
        final String mid = (String) SignedInUser.nodes("match").get(0).get("nid");
        // the user has a story of their own to enter
        HashMap<String, String> story = new HashMap<>();
        story.put("type", "story");
        story.put("title", "我的参赛故事");
        final String[] posted = new String[1];
        // The story node is posted directly with request type 3. Either callback fills posted[0],
        // so the wait below also ends on a failure, and the later entry checks then fail.
        RequestManager.getInstance(main).requestAsyn("ss/node_data/", 3, story, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                posted[0] = result;
            }

            @Override
            public void onReqFailed(String errorMsg) {
                posted[0] = errorMsg;
            }
        });
        StorySteps.await("the story was not posted", () -> posted[0] != null);

        // Watching stores the match locally only after the server replies, so the step polls for
        // the row before checking the toast and host.
        StorySteps.tap(main, StorySteps.link("main", "[watch_match]", "春季讲故事比赛"));
        StorySteps.await("the match was not watched", () -> match(mid) != null);
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals("故事世界", match(mid).getHost());
        // [join_match] keeps the match too and opens the page of the user's stories for it
        StorySteps.tap(main, StorySteps.link("main", "[join_match]", "春季讲故事比赛"));
        Intent join = AppHarness.nextStarted(5000);
        assertEquals(WebViewForAllActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(Integer.parseInt(mid), join.getIntExtra("mid", 0));
        // Joining a match that is already watched keeps exactly one row for it.
        assertEquals(1, StorySteps.rows(TableMatch.TABLENAME, TableMatch.NID + " = ?", mid).size());

        MatchListActivity list = openMatches(main);
        View row = row(list, 0);
        assertEquals("春季讲故事比赛", text(row, R.id.tv_item_match_name));
        assertEquals("状态：已关注", text(row, R.id.tv_item_match_state));
        assertEquals("参加比赛", text(row, R.id.btn_item_match_action));

        // join: the match's page lists the user's stories to enter
        row.findViewById(R.id.btn_item_match_action).performClick();
        // The row's action button opens the mywork-match page, which lists the user's stories that
        // can be entered.
        Intent select = AppHarness.nextStarted(1000);
        assertEquals(MyConstant.COMPANY_SERVER + "mywork-match", select.getStringExtra("url"));
        WebView web = AppHarness.launch(select).findViewById(R.id.webview);
        // The entry link comes from that page as fetched with the user's cookie. It must end with
        // [add_story] followed by the title posted above, so it names the user's own story.
        String entry = MainShell.link(MainShell.fetch(MyConstant.COMPANY_SERVER + "mywork-match", cookie())[1], "[add_story]我的参赛故事");
        assertNotNull(entry);
        // The first entry sets join to "1", and the same link used again is refused with the toast
        // below.
        enter(web, entry, "加入成功");
        assertEquals("1", match(mid).getJoin());
        enter(web, entry, "您已经参加了该比赛，如果需要更换作品，请先离开比赛");
        // leave: the list shows the entry, its button asks, and the server lets the user go
        row = row(list, 0);
        assertEquals("状态：已参加", text(row, R.id.tv_item_match_state));
        assertEquals("离开比赛", text(row, R.id.btn_item_match_action));
        row.findViewById(R.id.btn_item_match_action).performClick();
        // Confirming the dialog sends the leave request. Join then goes back to "0" and the row
        // shows the watched state again.
        CreateFlow.dialogButton("确定");
        SignedInUser.awaitToast("已离开比赛");
        assertEquals("0", match(mid).getJoin());
        assertEquals("状态：已关注", text(row(list, 0), R.id.tv_item_match_state));
        // After leaving, the same entry link is accepted again, and the last join_match request
        // carries this match's id.
        enter(web, entry, "加入成功");
        Map<String, Object> joined = AppHarness.server().lastRequest("ss/join_match");
        assertEquals(mid, ((Map<?, ?>) joined.get("params")).get("mid"));

        // MatchDetailActivity built without extras still sets up, and its description starts with
        // its class tag.
        Activity detail = Robolectric.buildActivity(MatchDetailActivity.class).setup().get();
        assertTrue(AppHarness.describe(detail).startsWith("[MatchDetailActivity]"));
    }

    @Test
    public void organiseAMatchThenEditIt() throws Exception {
        MainActivity main = StorySteps.newUser();
        MatchListActivity list = openMatches(main);
        // A new user has no matches, so the list's empty view is shown.
        assertTrue(list.findViewById(R.id.tv_match_list_empty).isShown());
        // a new match left unsaved leaves nothing behind; an incomplete one is not published
        ActivityController<OrganizeActivity> left = CreateFlow.start(OrganizeActivity.class, list, R.id.tv_match_list_create);
        left.get().findViewById(R.id.publish).performClick();
        assertEquals("请填写相应名字", ShadowToast.getTextOfLatestToast());
        left.get().findViewById(R.id.goback).performClick();
        left.pause().stop().destroy();
        assertTrue(StorySteps.rows(TableMatch.TABLENAME, null).isEmpty());

        ActivityController<OrganizeActivity> created = CreateFlow.start(OrganizeActivity.class, list, R.id.tv_match_list_create);
        OrganizeActivity organize = created.get();
        CreateFlow.type(organize, R.id.et_create_fragment_story_title, "夏日故事会");
        CreateFlow.type(organize, R.id.organiser_et, "阳光幼儿园");
        CreateFlow.type(organize, R.id.et_create_fragment_story_content, "讲一个夏天的故事。");
        CreateFlow.type(organize, R.id.et_create_fragment_story_introduction, "每人一个作品。");
        // The type is chosen by position 3 in the type picker. It is checked below as the node's
        // field_storytype name.
        CreateFlow.chooseTypes(organize, R.id.btn_create_fragment_storyType, 3);
        CreateFlow.writeTags(organize, R.id.btn_create_fragment_storyTag, "勇敢", "夏天");
        CreateFlow.pickPicture(organize, R.id.btn_create_fragment_pic, "summer.png");
        organize.findViewById(R.id.publish).performClick();
        // The picture field is the wait condition because the node must be complete before its
        // fields are read.
        CreateFlow.until("the match's picture", () -> CreateFlow.item(CreateFlow.newNode("match", "夏日故事会"), "field_storiespic") != null);
        Map<String, Object> node = CreateFlow.newNode("match", "夏日故事会");
        assertEquals("阳光幼儿园", SignedInUser.field(node, "field_host", "value"));
        assertEquals("讲一个夏天的故事。", SignedInUser.field(node, "field_storiesintro", "value"));
        assertEquals("每人一个作品。", SignedInUser.field(node, "body", "value"));
        assertEquals("3-6岁", SignedInUser.field(node, "field_storytype", "name"));
        // The first written tag lands in field_storytag and the second in field_keywords.
        assertEquals("勇敢", SignedInUser.field(node, "field_storytag", "name"));
        assertEquals("夏天", SignedInUser.field(node, "field_keywords", "name"));
        // published by its organiser, it waits for review: not on the public match list
        assertEquals("0", node.get("status"));
        assertFalse(MainShell.fetch(MyConstant.COMPANY_SERVER + "main", null)[1].contains("夏日故事会"));
        String nid = (String) node.get("nid");
        assertEquals("待审核", match(nid).getState());
        assertEquals("状态：待审核", text(row(list, 0), R.id.tv_item_match_state));
        created.pause().stop().destroy();

        // the organiser opens it again from the list and changes it: the same node is updated
        ((ListView) list.findViewById(R.id.lv_match_list)).performItemClick(row(list, 0), 0, 0);
        Intent edit = AppHarness.nextStarted(1000);
        assertEquals(OrganizeActivity.class.getName(), edit.getComponent().getClassName());
        OrganizeActivity editing = (OrganizeActivity) AppHarness.launch(edit);
        assertEquals("夏日故事会", ((TextView) editing.findViewById(R.id.et_create_fragment_story_title)).getText().toString());
        CreateFlow.type(editing, R.id.et_create_fragment_story_title, "夏日故事大会");
        editing.findViewById(R.id.publish).performClick();
        // The server node with the same nid must carry the new title. The count below then proves
        // that the edit updated this node and created no second match.
        CreateFlow.until("the update", () -> "夏日故事大会".equals(AppHarness.server().nodes().get(Integer.parseInt(nid)).get("title")));
        assertEquals(1, SignedInUser.nodes("match").stream().filter(n -> String.valueOf(n.get("title")).startsWith("夏日故事")).count());
        assertEquals("夏日故事大会", text(row(list, 0), R.id.tv_item_match_name));
    }
}
