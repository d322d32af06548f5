/*
 * Exercises the feedback screen reached through the My tab's settings. openFeedback signs in,
 * presses through to the feedback entry, checks that FeedBackActivity was started, and launches
 * it. The first test fills in the title and content, picks the category at position 1 in a dialog,
 * returns the JPG bytes as a gallery pick, and sends. It then waits for a new feedback node that
 * has a picture uri, and checks its title, type value "1", body, and that the server's stored file
 * equals JPG. The second test leaves the title empty and expects a prompt and no new node_data
 * request.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Feedback from Settings, with its category and a picture; an empty title is not sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    /**
     * Bytes returned as the gallery pick; the file the server stores must equal them byte for
     * byte.
     */
    private static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};

    /** My › Settings › 意见反馈. */
    private static FeedBackActivity openFeedback() throws Exception {
        MainActivity main = SignedInUser.signIn("test", "123456");
        SignedInUser.press(main, R.id.btn_mainactivity_my);
        SignedInUser.press(main, R.id.btn_fragmentmy_command);
        SignedInUser.press(main, R.id.feedback);
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        return (FeedBackActivity) AppHarness.launch(intent);
    }

    /**
     * The last feedback node on the server; throws if there are none.
     */
    private static Map<String, Object> latestFeedback() {
        List<Map<String, Object>> all = SignedInUser.nodes("feedback");
        return all.get(all.size() - 1);
    }

    @Test
    public void feedbackWithCategoryAndPictureFromSettings() throws Exception {
        FeedBackActivity feedback = openFeedback();
        ((EditText) feedback.findViewById(R.id.et_title)).setText("下载很慢");
        ((EditText) feedback.findViewById(R.id.et_content)).setText("晚上下载故事要等很久。");

        // This button opens the category dialog.
        SignedInUser.press(feedback, R.id.btn_create_fragment_storypic);
        Dialog categories = ShadowDialog.getLatestDialog();
        ListView list = categories.findViewById(R.id.lv);
        // Position 1 is the category the test picks; the node stores it as field_fd_type "1".
        assertEquals("改进建议", list.getAdapter().getItem(1));
        // The click passes a real row view from the adapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SignedInUser.tap(categories.findViewById(R.id.sure));

        // This button starts an ACTION_PICK for a picture.
        SignedInUser.press(feedback, R.id.btn_create_fragment_storyTag);
        Intent pick = SignedInUser.startedForResult(feedback);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick comes back as RESULT_OK with an intent built from the file name and bytes.
        Shadows.shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, SignedInUser.pickedFromGallery("screen.jpg", JPG));

        // The count before sending, so the wait can tell a new node from old ones.
        final int before = SignedInUser.nodes("feedback").size();
        SignedInUser.press(feedback, R.id.btn_complaintBtn);
        SignedInUser.await("the feedback was not stored with its picture", () -> SignedInUser.nodes("feedback").size() == before + 1
                && !SignedInUser.field(latestFeedback(), "field_fd_picture", "uri").isEmpty());
        assertEquals(feedback.getString(R.string.complaint_acitivity_thank_your_complaint), ShadowToast.getTextOfLatestToast());

        Map<String, Object> node = latestFeedback();
        assertEquals("下载很慢", node.get("title"));
        assertEquals("1", SignedInUser.field(node, "field_fd_type", "value"));
        assertEquals("晚上下载故事要等很久。", SignedInUser.field(node, "body", "value"));
        // The uri is resolved on the stub server and its bytes are compared with what was picked.
        assertArrayEquals(JPG, AppHarness.server().file(SignedInUser.field(node, "field_fd_picture", "uri")));
    }

    @Test
    public void emptyTitleIsNotSent() throws Exception {
        FeedBackActivity feedback = openFeedback();
        ((EditText) feedback.findViewById(R.id.et_content)).setText("没有标题的反馈");
        // The node_data request count before the press; an empty title must keep it unchanged.
        int sent = SignedInUser.requests("ss/node_data");
        SignedInUser.press(feedback, R.id.btn_complaintBtn);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The prompt's text is the string asking for a feedback title.
        assertTrue(AppHarness.describe(feedback).contains(feedback.getString(R.string.feed_back_acitivity_please_add_feedback_title)));
        // Gives a stray request 200 ms to arrive before the count is compared.
        Thread.sleep(200);
        assertEquals(sent, SignedInUser.requests("ss/node_data"));
    }
}
