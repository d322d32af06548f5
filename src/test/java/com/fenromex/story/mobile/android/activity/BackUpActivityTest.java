/*
 * Tests backups, each test on an account of its own. Helpers open the backup screen from the User
 * page, answer the password dialog of a first backup, and poll the test server's user record and
 * backup node until a slot holds a file; the app's own record of the link is read from the
 * TableUserBackUp table through links() and lastBackUp(). The waits go through AccountSteps.await
 * because uploads and replies finish off the main thread. The tests check which slot a backup
 * fills, that a restore merges without doubling rows, and that the third-party login links a node
 * and is repeated when the device has lost that record.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.TableUserBackUp;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * My › User › 备份: back the database up into the oldest of five slots and restore a slot into the database; a
 * third-party user signs in to the service again to reach the backup link.
 */
@RunWith(RobolectricTestRunner.class)
public class BackUpActivityTest {

    /**
     * The User page's backup row starts the screen; nextStarted waits up to 1000 ms for its
     * intent.
     */
    static BackUpActivity openBackUp(MainActivity main) throws Exception {
        UserFragment userPage = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        userPage.getView().findViewById(R.id.backup).performClick();
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(BackUpActivity.class.getName(), intent.getComponent().getClassName());
        return (BackUpActivity) AppHarness.launch(intent);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none;
     * used to find the password field inside a dialog.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A story row that is a favourite in the given player list, already downloaded and with a
     * local file; its name comes from the URL's hash, so the two URLs used here get different
     * names, and the restore test checks that the download state and file are reset.
     */
    static StoryInformation favourite(String url, String list) {
        StoryInformation s = new StoryInformation();
        s.setStoryUrl(url);
        s.setStoryName("备份故事" + url.hashCode());
        s.setStoryAddedReason("FAVORITE");
        s.setStoryState("1");
        s.setStoryFavoriteState("FAVORITE");
        s.setStoryPlayerList(list);
        s.setStoryDownloadState("DOWNLOAD_OVER");
        s.setStoryLocalRecording("/sdcard/story.mp3");
        return s;
    }

    /** The user's backup node on the stand-in server. */
    static Map<String, Object> backupNode(String name) {
        // The user's "backup" field holds the node id as text and is empty until a node is linked;
        // the assertion reports that case before parseInt would fail on it.
        String nid = AppHarness.server().user(name).get("backup").toString();
        assertFalse("the user has no backup link", nid.isEmpty());
        return AppHarness.server().nodes().get(Integer.parseInt(nid));
    }

    /** Taps 备份 on a first backup, types the password asked for and waits for the file in slot one. */
    static void firstBackup(BackUpActivity backUp, final String name, String password) throws Exception {
        backUp.findViewById(R.id.back_up).performClick();
        // Allows up to 5 s for a dialog that holds an edit field, since the password dialog may
        // appear after the click returns.
        assertTrue("no password asked", AccountSteps.await(() -> ShadowDialog.getLatestDialog() != null
                && editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null, 5000));
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(password);
        AccountSteps.tapDialogButton("确定");
    }

    static boolean uploaded(final String name, final String slot) throws Exception {
        return AccountSteps.await(() -> {
            Object link = AppHarness.server().user(name).get("backup");
            // The link is checked before backupNode(), which asserts on an empty one; a slot
            // counts as filled once its fid is non-empty.
            return link != null && !link.toString().isEmpty() && !SignedInUser.field(backupNode(name), slot, "fid").isEmpty();
        }, 20000);
    }

    /** The time the app keeps of the user's last backup (0 until a backup is made). */
    static long lastBackUp() {
        List<Object> rows = links();
        assertFalse("no backup link kept", rows.isEmpty());
        // The first row of the link table is read as the user's link, and its time stays 0 until a
        // backup is made.
        return ((TableUserBackUp) rows.get(0)).getLastBackUp();
    }

    /** The first backup is done: its file is in slot one and the app has kept its time (the reply reaches the app after the server stored the file). */
    static boolean firstBackedUp(String name) throws Exception {
        // && short-circuits, so the 10 s wait for the stored time starts only once slot one is
        // seen filled.
        return uploaded(name, "field_backup1") && AccountSteps.await(() -> lastBackUp() > 0, 10000);
    }

    /** The screen has read the slots from the server (the list shows before they are read): the first slot shows its time. */
    static boolean slotsRead(final ListView slots) throws Exception {
        // A first slot still showing 未备份 means the times have not been read from the server yet;
        // only the first visible child is checked.
        return AccountSteps.await(() -> slots.isShown() && slots.getChildCount() > 0
                && !"未备份".contentEquals(((TextView) slots.getChildAt(0).findViewById(R.id.time)).getText()), 10000);
    }

    static List<Object> stories(String url) {
        return SignedInUser.db().query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{url}, null, null, null);
    }

    @Test
    public void aWrongPasswordLinksNoBackup() throws Exception {
        String stranger = MyTabSteps.newAccount("bk");
        BackUpActivity refused = openBackUp(MyTabSteps.signIn(stranger, "123456"));
        firstBackup(refused, stranger, "wrong");
        // Read after firstBackup, so this is the uid the sign-in above stored.
        final String uid = AccountSteps.prefs("uesrIsLogin").getString("uid", "");
        assertTrue("the node was not linked with the password", AccountSteps.await(() -> {
            Map<String, Object> link = AppHarness.server().lastRequest("ss/user/" + uid);
            // A PUT to the user record is the attempt to link the node; waiting for it ensures the
            // attempt was made before the checks below.
            return link != null && "PUT".equals(link.get("method"));
        }, 10000));
        // With the wrong password the user's backup field stays empty and no link is kept on the
        // device.
        assertEquals("", AppHarness.server().user(stranger).get("backup"));
        assertTrue(SignedInUser.db().query(TableUserBackUp.tableName, null, null, null, null, null, null).isEmpty());
    }

    @Test
    public void backUpLinksANodeAndFillsTheOldestSlot() throws Exception {
        final String name = MyTabSteps.newAccount("bk");
        MainActivity main = MyTabSteps.signIn(name, "123456");
        // A favourite is inserted so that the backup has stories to upload.
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, favourite("http://story.example/1", "睡前"));
        BackUpActivity backUp = openBackUp(main);
        firstBackup(backUp, name, "123456");
        assertTrue("nothing was uploaded into field_backup1", firstBackedUp(name));
        List<Object> link = SignedInUser.db().query(TableUserBackUp.tableName, null, null, null, null, null, null);
        assertEquals(1, link.size());
        assertEquals(AppHarness.server().user(name).get("backup"), String.valueOf(((TableUserBackUp) link.get(0)).getNid()));
        backUp.finish();

        // 备份 again with no slot chosen: the oldest slot (the empty second one) takes it
        final long first = lastBackUp();
        BackUpActivity again = openBackUp(main);
        assertTrue("the slots were not read", slotsRead(again.findViewById(R.id.listview)));
        // No slot is chosen before 备份, so the app takes the oldest slot, here the still-empty
        // second one.
        again.findViewById(R.id.back_up).performClick();
        AccountSteps.tapDialogButton("确定");
        assertTrue("nothing was uploaded into field_backup2", uploaded(name, "field_backup2"));
        assertTrue("the backup's time was not kept", AccountSteps.await(() -> lastBackUp() > first, 10000));
    }

    @Test
    public void restoreMergesTheChosenSlotWithoutDuplicatesAndRequeuesDownloads() throws Exception {
        final String name = MyTabSteps.newAccount("bk");
        MainActivity main = MyTabSteps.signIn(name, "123456");
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, favourite("http://story.example/1", "睡前"));
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, favourite("http://story.example/2", "睡前"));
        BackUpActivity backUp = openBackUp(main);
        firstBackup(backUp, name, "123456");
        assertTrue(firstBackedUp(name));
        backUp.finish();
        // Story 1 is deleted after the backup, so the restore must bring it back; story 2 stays in
        // place to show the merge does not double rows.
        SignedInUser.db().deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"http://story.example/1"});

        final BackUpActivity restore = openBackUp(main);
        final ListView slots = restore.findViewById(R.id.listview);
        assertTrue("the slots were not read", slotsRead(slots));
        // Position 0 is the slot the first backup filled.
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        restore.findViewById(R.id.restore).performClick();
        AccountSteps.tapDialogButton("确定");
        assertTrue("no 恢复成功", AccountSteps.toastShown("恢复成功"));

        List<Object> back = stories("http://story.example/1");
        assertEquals(1, back.size());
        StoryInformation s = (StoryInformation) back.get(0);
        assertEquals("FAVORITE", s.getStoryFavoriteState());
        assertEquals("睡前", s.getStoryPlayerList());
        // The restored row loses its local file and is set back to DOWNLOAD_WAITE, so the story is
        // queued for download again, while its favourite state and player list are kept.
        assertEquals("", s.getStoryLocalRecording());
        assertEquals("DOWNLOAD_WAITE", s.getStoryDownloadState());
        assertEquals("the kept row is not doubled", 1, stories("http://story.example/2").size());
    }

    @Test
    public void aBaiduUserLinkedAtLoginSignsInToBaiduAgainToBackUp() throws Exception {
        // Both are called before the login screen launches, so whatever they set up exists when
        // the third-party button is pressed.
        AppHarness.server();
        AppHarness.host();
        LoginActivity login = (LoginActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.btn_login_baidu).performClick();
        Intent next = AppHarness.nextStarted(10000);
        assertNotNull("the Baidu login opened no screen", next);
        MainActivity main = (MainActivity) AppHarness.launch(next);
        final String name = AccountSteps.prefs("uesrIsLogin").getString("name", "");
        // the login makes the user's backup node and stores its nid on the user through ss/change_user_information/{uid}
        assertTrue("the login linked no backup", AccountSteps.await(() -> !links().isEmpty(), 10000));
        // The link the login stored on the device gives the node id, which must match the server's
        // user record and name a node of type userbackup.
        final int nid = ((TableUserBackUp) links().get(0)).getNid();
        assertEquals(String.valueOf(nid), AppHarness.server().user(name).get("backup"));
        assertEquals("userbackup", AppHarness.server().nodes().get(nid).get("type"));
        assertNotNull(AppHarness.server().lastRequest("ss/change_user_information/" + AppHarness.server().user(name).get("uid")));

        // on a device without that record, 备份 signs in to Baidu again and reads the user's link
        SignedInUser.db().deleteData(TableUserBackUp.tableName, null, null);
        // The last third-party sign-in request is kept by reference; a different object later
        // shows that a new sign-in was made.
        final Map<String, Object> signedIn = AppHarness.server().lastRequest(BAIDU_USER);
        BackUpActivity backUp = openBackUp(main);
        backUp.findViewById(R.id.back_up).performClick();
        assertTrue("no Baidu sign-in", AccountSteps.await(() -> AppHarness.server().lastRequest(BAIDU_USER) != signedIn, 10000));
        final ListView slots = backUp.findViewById(R.id.listview);
        // After signing in again the screen reads the server's link back into the table as a
        // single row with the original nid.
        assertTrue("the link was not read", AccountSteps.await(() -> slots.isShown() && links().size() == 1, 10000));
        assertEquals(nid, ((TableUserBackUp) links().get(0)).getNid());
        // With the link read back, 备份 and 确定 upload into slot one of that same node.
        backUp.findViewById(R.id.back_up).performClick();
        AccountSteps.tapDialogButton("确定");
        assertTrue("nothing was uploaded into field_backup1", uploaded(name, "field_backup1"));
    }

    /**
     * Request path of the third-party signed-in-user lookup, used as the key into the server's
     * recorded requests.
     */
    private static final String BAIDU_USER = "rest/2.0/passport/users/getLoggedInUser";

    /**
     * Every row of the device's backup-link table; empty when no link is kept.
     */
    private static List<Object> links() {
        return SignedInUser.db().query(TableUserBackUp.tableName, null, null, null, null, null, null);
    }
}
