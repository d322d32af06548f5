/*
 * Runs one end-to-end scenario: a new account collects a text and a guide reference from the
 * recommended-reference web page, and each save is confirmed by polling the user's story rows by
 * type (RETX for text, REGT for guide). The browse page's [record] link is then shown to open
 * RecordActivity without adding a second row, and the collected list's details screens are shown
 * to start the matching editor. Robolectric's web view renders nothing, so tap fetches the page
 * HTML itself with the saved login cookie, finds the link and hands its href to the web view's
 * client.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** References collected from the web pages ([save], [record]), listed in 参考收藏, and each opening its editor. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceListActivityTest {

    @Test
    public void savedReferencesAreListedAndOpenTheirEditors() throws Exception {
        Activity main = CreateFlow.signIn(MyTabSteps.newAccount("ref"), "123456");
        CreateFlow.openCreate(main);
        // 参考推荐: the recommended references, each with [save] (and [record] for a text)
        WebView list = openPage(main, R.id.btn_create_fragment_my_story_reference, "reference-list");
        tap(list, "[save]龟兔赛跑");
        // Saving finishes after the tap returns, so the test polls until exactly one RETX row
        // exists before tapping the next link.
        CreateFlow.until("the text reference", () -> references(main, "RETX").size() == 1);
        tap(list, "[save]三只小猪·文字导读");
        CreateFlow.until("the guide reference", () -> references(main, "REGT").size() == 1);
        UserOwnStory text = references(main, "RETX").get(0);
        assertEquals("龟兔赛跑", text.getStoryName());
        assertEquals("坚持就是胜利。", text.getIntro());
        assertTrue(text.getText().startsWith("兔子和乌龟赛跑。"));
        // The type field is compared as the exact stored string.
        assertEquals("|3-6岁:4|寓言:9|", text.getType());

        // 参考浏览: [record] collects the text again (one row) and opens the recorder on it
        WebView browse = openPage(main, R.id.btn_create_fragment_story_text_reference, "reference-main");
        tap(browse, "[record]龟兔赛跑");
        // Waits for the next activity the app starts.
        Intent record = AppHarness.nextStarted(10000);
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        UserOwnStory toRecord = (UserOwnStory) record.getSerializableExtra("myStory");
        assertEquals("龟兔赛跑", toRecord.getStoryName());
        assertEquals(text.getText(), toRecord.getText());
        // Still one RETX row, so [record] on a text already saved reuses it rather than storing a
        // duplicate.
        assertEquals(1, references(main, "RETX").size());

        // 参考收藏 lists both; a reference's details start its editor
        Activity collected = CreateFlow.open(main, R.id.btn_create_fragment_reference_text_reference);
        ListView rows = collected.findViewById(R.id.listView);
        // One row for the text and one for the guide.
        assertEquals(2, rows.getCount());
        Intent opened = details(rows, "龟兔赛跑");
        assertEquals(ReferenceDetailsActivity.class.getName(), opened.getComponent().getClassName());
        Activity textDetails = AppHarness.launch(opened);
        assertTrue(AppHarness.describe(textDetails), AppHarness.describe(textDetails).contains("故事文本"));
        Intent editor = CreateFlow.click(textDetails, R.id.btn_details_recording_2);
        assertEquals(RecordActivity.class.getName(), editor.getComponent().getClassName());
        // A text reference opens RecordActivity in create mode, while the guide below opens
        // StoryFollowRecordActivity instead.
        assertTrue(editor.getBooleanExtra("isCreate", false));
        Activity guideDetails = AppHarness.launch(details(rows, "三只小猪·文字导读"));
        editor = CreateFlow.click(guideDetails, R.id.btn_details_recording_2);
        assertEquals(StoryFollowRecordActivity.class.getName(), editor.getComponent().getClassName());
        UserOwnStory guide = (UserOwnStory) editor.getSerializableExtra("userOwnStory");
        assertEquals("REGT", guide.getServerType());
        // the guide carries its source story (三只小猪, nid 2) and its .gde, downloaded; the recorder stays open on its sentences
        assertEquals(2, guide.getStorySourceID());
        // The guide's source random id must equal the field_content_rid value of server node 2.
        assertEquals(CreateFlow.item(AppHarness.server().nodes().get(2), "field_content_rid").get("value"), guide.getStorySourceRandomID());
        byte[] gde = AppHarness.server().file("public://guide/pigs.gde");
        File local = new File(guide.getRecording());
        // getRecording holds the local path of the guide's .gde, which is polled until it exists
        // and matches the server's bytes.
        CreateFlow.until("the guide's .gde", () -> local.isFile() && Arrays.equals(gde, Files.readAllBytes(local.toPath())));
        Activity recorder = AppHarness.launch(editor);
        assertFalse(recorder.isFinishing());
        // The recorder reads two sentences from that downloaded .gde.
        assertTrue(AppHarness.describe(recorder), AppHarness.describe(recorder).contains("总共2句,已录制0句;当前第1句"));
    }

    /** Opens a reference page from the Create page: the web view loads it; returns the view. */
    static WebView openPage(Activity main, int button, String page) throws Exception {
        // Opens the screen that the button on the Create page starts.
        Activity web = CreateFlow.open(main, button);
        WebView view = web.findViewById(R.id.webview);
        // Lets the queued load run on the main looper; otherwise the last loaded URL could still
        // be empty.
        CreateFlow.idle();
        // For example, the page "reference-list" must load the server base URL plus
        // "reference-list".
        assertEquals(MyConstant.COMPANY_SERVER + page, shadowOf(view).getLastLoadedUrl());
        return view;
    }

    /** The user taps the link with this marker and title on the page the web view shows. */
    static void tap(WebView view, String markerAndTitle) throws Exception {
        // The cookie saved at login under "uesrIsLogin", or null if there is none.
        String cookie = view.getContext().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("Cookie", null);
        // Element 1 of the fetch result is used as the page's HTML.
        String html = MainShell.fetch(shadowOf(view).getLastLoadedUrl(), cookie)[1];
        String href = MainShell.link(html, markerAndTitle);
        // link gives null when no link carries this marker and title.
        assertNotNull("no " + markerAndTitle + " on the page", href);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A true result means the app's client handled the link itself instead of letting the web
        // view load it.
        assertTrue(client.shouldOverrideUrlLoading(view, href));
    }

    @SuppressWarnings("unchecked")
    static List<UserOwnStory> references(Context context, String type) {
        // Queries the user's story rows with my_type equal to type; the cast through List<?> lets
        // the result be typed as UserOwnStory.
        return (List<UserOwnStory>) (List<?>) CreateFlow.myStories(context, "my_type = ?", type);
    }

    /** Taps the row, then its details button; gives the screen it starts. */
    private static Intent details(ListView rows, String name) throws Exception {
        // Stays -1 when no row matches; with duplicate names the last matching position wins.
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(((UserOwnStory) rows.getItemAtPosition(i)).getStoryName())) {
                position = i;
            }
        }
        assertFalse(name + " is not listed", position < 0);
        CreateFlow.rowButton(rows, position, R.id.fragment_create_list_details);
        // The intent the details button starts, waited for up to 3000.
        return AppHarness.nextStarted(3000);
    }
}
