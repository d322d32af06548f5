/*
 * Opens the complaint screen from the player's More sheet and checks the complaint node the server
 * stores. The first test fills in the contact fields and the reason, and picks a type in
 * TagOrTypeActivity, which also extends the title. It attaches an image proof through a gallery
 * pick, sends, and compares every stored field, including the uploaded file's bytes. The second
 * test picks a text file, which the screen refuses with a toast. The complaint is still stored,
 * with type "0" and no file, the ss/node/ request count stays the same, and the screen stays open.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** A complaint about the playing story, from the More sheet, with its type and an optional proof file. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintActivityTest {
    /**
     * The proof image's bytes. The file the server keeps for the complaint must equal them
     * exactly, as checked with assertArrayEquals.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the complaint screen from the player's More sheet, as the user does. */
    private static ComplaintActivity openComplaint() throws Exception {
        PlayerActivity player = SignedInUser.playAndOpenPlayer(SignedInUser.signIn("test", "123456"));
        SignedInUser.press(player, R.id.btn_playeractivity_more);
        Dialog more = ShadowDialog.getLatestDialog();
        SignedInUser.tap(more.findViewById(R.id.btn_dialog_complaint));
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(ComplaintActivity.class.getName(), intent.getComponent().getClassName());
        return (ComplaintActivity) AppHarness.launch(intent);
    }

    /** Picks the proof file in the gallery the proof row opens. */
    private static void pickProof(ComplaintActivity complaint, String name, byte[] data) throws Exception {
        SignedInUser.press(complaint, R.id.btn_create_fragment_storyTag);
        Intent pick = SignedInUser.startedForResult(complaint);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        org.robolectric.Shadows.shadowOf(complaint).receiveResult(pick, Activity.RESULT_OK, SignedInUser.pickedFromGallery(name, data));
    }

    /**
     * The newest complaint node is the last one in the server's list. Callers count the nodes
     * first, so they can tell that a new one was added.
     */
    private static Map<String, Object> latestComplaint() {
        List<Map<String, Object>> all = SignedInUser.nodes("complaint");
        return all.get(all.size() - 1);
    }

    @Test
    public void complaintWithTypeAndProofFromTheMoreSheet() throws Exception {
        ComplaintActivity complaint = openComplaint();
        StoryInformation story = (StoryInformation) complaint.getIntent().getSerializableExtra("storyInformation");
        EditText title = complaint.findViewById(R.id.et_title);
        // The title field starts as the story's name. Choosing a type below appends "-" and the
        // type's label to it.
        assertEquals(story.getStoryName(), title.getText().toString());
        type(complaint, R.id.et_name, "张三");
        type(complaint, R.id.et_mail, "zhang@example.com");
        type(complaint, R.id.et_tele, "010-12345678");
        type(complaint, R.id.et_phone, "13900000000");
        type(complaint, R.id.et_content, "这个录音是我的作品，未经许可被上传。");

        SignedInUser.press(complaint, R.id.btn_create_fragment_pic);
        Intent typeRequest = SignedInUser.startedForResult(complaint);
        TagOrTypeActivity types = (TagOrTypeActivity) AppHarness.launch(typeRequest);
        ListView list = types.findViewById(R.id.dialog_listview);
        // Clicks the fourth row (index 3), whose label is 其他类型. The complaint stored for this
        // choice is expected to carry field_complaint_type "9", so the row index and the stored
        // value differ.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        SignedInUser.press(types, R.id.x);
        SignedInUser.returnResult(complaint, typeRequest, types);
        assertEquals(story.getStoryName() + "-其他类型", title.getText().toString());
        assertEquals("其他类型", ((TextView) complaint.findViewById(R.id.type)).getText().toString());

        pickProof(complaint, "proof.png", PNG);
        final int before = SignedInUser.nodes("complaint").size();
        SignedInUser.press(complaint, R.id.btn_complaintBtn);
        // Waiting on the node count alone is not enough. The condition also needs a non-empty file
        // uri and the screen finishing, so the checks below see the complaint with its proof
        // attached.
        SignedInUser.await("the complaint was not stored with its proof", () -> SignedInUser.nodes("complaint").size() == before + 1
                && !SignedInUser.field(latestComplaint(), "field_complaint_file", "uri").isEmpty() && complaint.isFinishing());

        Map<String, Object> node = latestComplaint();
        // The node's uid and its field_complaint_uid must both equal the signed-in user's id, read
        // here from the app's "uesrIsLogin" preferences.
        String uid = complaint.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("uid", "");
        assertEquals(story.getStoryName() + "-其他类型", node.get("title"));
        assertEquals(uid, node.get("uid"));
        assertEquals(story.getStoryUrl(), SignedInUser.field(node, "field_complaint_url", "value"));
        assertEquals(String.valueOf(story.getStoryNid()), SignedInUser.field(node, "field_complaint_entity_id", "target_id"));
        assertEquals("node", SignedInUser.field(node, "field_complaint_entity_type", "value"));
        assertEquals("story", SignedInUser.field(node, "field_complaint_content_type", "value"));
        assertEquals(uid, SignedInUser.field(node, "field_complaint_uid", "target_id"));
        assertEquals("9", SignedInUser.field(node, "field_complaint_type", "value"));
        assertEquals("张三", SignedInUser.field(node, "field_complaint_name", "value"));
        assertEquals("zhang@example.com", SignedInUser.field(node, "field_complaint_email", "value"));
        assertEquals("010-12345678", SignedInUser.field(node, "field_complaint_phone", "value"));
        assertEquals("13900000000", SignedInUser.field(node, "field_complaint_mobile", "value"));
        assertEquals("这个录音是我的作品，未经许可被上传。", SignedInUser.field(node, "field_complaint_reason", "value"));
        // A new complaint is expected to be stored with field_complaint_state "0".
        assertEquals("0", SignedInUser.field(node, "field_complaint_state", "value"));
        assertArrayEquals(PNG, AppHarness.server().file(SignedInUser.field(node, "field_complaint_file", "uri")));
    }

    @Test
    public void proofOfAnotherKindIsRefusedAndTheComplaintGoesAlone() throws Exception {
        ComplaintActivity complaint = openComplaint();
        // A .txt file with text content is refused as soon as it is picked, with the
        // unrecognized-file toast.
        pickProof(complaint, "proof.txt", "不是图片".getBytes(StandardCharsets.UTF_8));
        assertEquals(complaint.getString(R.string.compalint_acitivity_unrecognized_file), ShadowToast.getTextOfLatestToast());

        final int before = SignedInUser.nodes("complaint").size();
        // Counts the ss/node/ requests before sending. After the complaint is stored and a 200 ms
        // pause, the count must be the same, so no proof upload was made.
        int uploads = SignedInUser.requests("ss/node/");
        SignedInUser.press(complaint, R.id.btn_complaintBtn);
        SignedInUser.await("the complaint was not stored", () -> SignedInUser.nodes("complaint").size() == before + 1);
        SignedInUser.await("no thanks shown", () -> complaint.getString(R.string.complaint_acitivity_thank_your_complaint).equals(ShadowToast.getTextOfLatestToast()));
        // No type was chosen in this test, so the stored type is "0".
        assertEquals("0", SignedInUser.field(latestComplaint(), "field_complaint_type", "value"));
        Thread.sleep(200);
        assertEquals(uploads, SignedInUser.requests("ss/node/"));
        assertTrue(SignedInUser.field(latestComplaint(), "field_complaint_file", "uri").isEmpty());
        // Unlike the first test, the screen is still open after this send.
        assertFalse(complaint.isFinishing());
    }
}
