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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** I3: My › User › 备份: back the database up into the oldest of five slots and restore a slot into the database. */
@RunWith(RobolectricTestRunner.class)
public class BackUpActivityTest {

    static BackUpActivity openBackUp(MainActivity main) throws Exception {
        UserFragment userPage = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        userPage.getView().findViewById(R.id.backup).performClick();
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(BackUpActivity.class.getName(), intent.getComponent().getClassName());
        return (BackUpActivity) AppHarness.launch(intent);
    }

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
        String nid = AppHarness.server().user(name).get("backup").toString();
        assertFalse("the user has no backup link", nid.isEmpty());
        return AppHarness.server().nodes().get(Integer.parseInt(nid));
    }

    /** Taps 备份 on a first backup, types the password asked for and waits for the file in slot one. */
    static void firstBackup(BackUpActivity backUp, final String name, String password) throws Exception {
        backUp.findViewById(R.id.back_up).performClick();
        assertTrue("no password asked", AccountSteps.await(() -> ShadowDialog.getLatestDialog() != null
                && editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null, 5000));
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(password);
        AccountSteps.tapDialogButton("确定");
    }

    static boolean uploaded(final String name, final String slot) throws Exception {
        return AccountSteps.await(() -> {
            Object link = AppHarness.server().user(name).get("backup");
            return link != null && !link.toString().isEmpty() && !SignedInUser.field(backupNode(name), slot, "fid").isEmpty();
        }, 20000);
    }

    static List<Object> stories(String url) {
        return SignedInUser.db().query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{url}, null, null, null);
    }

    @Test
    public void aWrongPasswordLinksNoBackup() throws Exception {
        String stranger = MyTabSteps.newAccount("bk");
        BackUpActivity refused = openBackUp(MyTabSteps.signIn(stranger, "123456"));
        firstBackup(refused, stranger, "wrong");
        AccountSteps.await(() -> false, 1500);
        assertEquals("", AppHarness.server().user(stranger).get("backup"));
        assertTrue(SignedInUser.db().query(TableUserBackUp.tableName, null, null, null, null, null, null).isEmpty());
    }

    @Test
    public void restoreMergesTheChosenSlotWithoutDuplicatesAndRequeuesDownloads() throws Exception {
        final String name = MyTabSteps.newAccount("bk");
        MainActivity main = MyTabSteps.signIn(name, "123456");
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, favourite("http://story.example/1", "睡前"));
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, favourite("http://story.example/2", "睡前"));
        BackUpActivity backUp = openBackUp(main);
        firstBackup(backUp, name, "123456");
        assertTrue(uploaded(name, "field_backup1"));
        backUp.finish();
        SignedInUser.db().deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"http://story.example/1"});

        final BackUpActivity restore = openBackUp(main);
        final ListView slots = restore.findViewById(R.id.listview);
        assertTrue("the slots were not read", AccountSteps.await(() -> slots.isShown() && slots.getChildCount() > 0
                && !"未备份".contentEquals(((android.widget.TextView) slots.getChildAt(0).findViewById(R.id.time)).getText()), 5000));
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        restore.findViewById(R.id.restore).performClick();
        AccountSteps.tapDialogButton("确定");
        assertTrue("no 恢复成功", AccountSteps.toastShown("恢复成功"));

        List<Object> back = stories("http://story.example/1");
        assertEquals(1, back.size());
        StoryInformation s = (StoryInformation) back.get(0);
        assertEquals("FAVORITE", s.getStoryFavoriteState());
        assertEquals("睡前", s.getStoryPlayerList());
        assertEquals("", s.getStoryLocalRecording());
        assertEquals("DOWNLOAD_WAITE", s.getStoryDownloadState());
        assertEquals("the kept row is not doubled", 1, stories("http://story.example/2").size());
    }
}

