package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.SignedInUser;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.TableUserBackUp;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** I1 the daily backup at every start of the main screen, I2 the backup link read at login and its restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupOnStartAndLoginTest {

    private static long lastBackUp() {
        List<Object> rows = SignedInUser.db().query(TableUserBackUp.tableName, null, null, null, null, null, null);
        assertFalse("no backup link kept", rows.isEmpty());
        return ((TableUserBackUp) rows.get(0)).getLastBackUp();
    }

    private static void startMain() throws Exception {
        AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** A user with a favourite in a playlist and a backup node (made on the backup screen); a day has passed since. */
    private static String userWithBackupADayOld() throws Exception {
        final String name = MyTabSteps.newAccount("bk");
        MainActivity main = MyTabSteps.signIn(name, "123456");
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, BackUpActivityTest.favourite("http://story.example/9", "睡前"));
        BackUpActivityTest.firstBackup(BackUpActivityTest.openBackUp(main), name, "123456");
        assertTrue(BackUpActivityTest.uploaded(name, "field_backup1"));

        // within a day the start uploads nothing
        startMain();
        AccountSteps.await(() -> false, 1000);
        assertEquals("", SignedInUser.field(BackUpActivityTest.backupNode(name), "field_backup0", "fid"));

        ContentValues dayOld = new ContentValues();
        dayOld.put(TableUserBackUp.USER_LAST_BACKUP, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        SignedInUser.db().update(TableUserBackUp.tableName, dayOld, null, null);
        return name;
    }

    @Test
    public void aLoginOnAFreshInstallRestoresTheBackupWithoutDoublingRows() throws Exception {
        final String name = userWithBackupADayOld();
        startMain();
        assertTrue(BackUpActivityTest.uploaded(name, "field_backup0"));
        AccountSteps.await(() -> lastBackUp() > 0, 5000);

        // a fresh install: no database, then a login
        String db = DBHelper.getDBName(RuntimeEnvironment.getApplication());
        AppHarness.freshProcess();
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase(db));
        AccountSteps.prefs("uesrIsLogin").edit().clear().commit();
        MyTabSteps.signIn(name, "123456");
        assertTrue("the backup was not restored", AccountSteps.await(() -> BackUpActivityTest.stories("http://story.example/9").size() == 1, 8000));
        StoryInformation s = (StoryInformation) BackUpActivityTest.stories("http://story.example/9").get(0);
        assertEquals("FAVORITE", s.getStoryFavoriteState());
        assertEquals("睡前", s.getStoryPlayerList());
        assertEquals("DOWNLOAD_WAITE", s.getStoryDownloadState());
        assertEquals("", s.getStoryLocalRecording());

        // a second login restores the same backup into the rows already there: nothing doubles
        MyTabSteps.signIn(name, "123456");
        AccountSteps.await(() -> false, 2000);
        assertEquals(1, BackUpActivityTest.stories("http://story.example/9").size());
    }
}
