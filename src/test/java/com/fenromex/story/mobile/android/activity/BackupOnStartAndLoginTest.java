package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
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

import java.util.Map;
import java.util.concurrent.Callable;

/** The daily backup at every start of the main screen, and the backup link read at login and its restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupOnStartAndLoginTest {

    private static void startMain() throws Exception {
        pastBackupCheck(() -> AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
    }

    /** Starts the main screen and waits until its start-up thread is past the daily backup check: it asks for the server's settings next. */
    private static <T> T pastBackupCheck(Callable<T> start) throws Exception {
        final Map<String, Object> asked = AppHarness.server().lastRequest("sysconfig");
        T main = start.call();
        assertTrue("the start asked for no settings", AccountSteps.await(() -> AppHarness.server().lastRequest("sysconfig") != asked, 10000));
        return main;
    }

    /** A user with two favourites in a playlist and a backup node (made on the backup screen); a day has passed since. */
    private static String userWithBackupADayOld() throws Exception {
        final String name = MyTabSteps.newAccount("bk");
        MainActivity main = pastBackupCheck(() -> MyTabSteps.signIn(name, "123456"));
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, BackUpActivityTest.favourite("http://story.example/9", "睡前"));
        SignedInUser.db().insertStoryInformation(DBHelper.DB_STORY_TABLE, BackUpActivityTest.favourite("http://story.example/10", "睡前"));
        BackUpActivityTest.firstBackup(BackUpActivityTest.openBackUp(main), name, "123456");
        assertTrue(BackUpActivityTest.firstBackedUp(name));

        // within a day the start uploads nothing
        startMain();
        AccountSteps.await(() -> false, 500);
        assertEquals("", SignedInUser.field(BackUpActivityTest.backupNode(name), "field_backup0", "fid"));

        ContentValues dayOld = new ContentValues();
        dayOld.put(TableUserBackUp.USER_LAST_BACKUP, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        SignedInUser.db().update(TableUserBackUp.tableName, dayOld, null, null);
        return name;
    }

    /** A start of the main screen uploads the database into slot zero and keeps the time. */
    private static void startBacksUpIntoSlotZero(String name) throws Exception {
        final long before = System.currentTimeMillis();
        startMain();
        assertTrue("nothing uploaded into field_backup0", BackUpActivityTest.uploaded(name, "field_backup0"));
        assertTrue("the last-backup time was not kept", AccountSteps.await(() -> BackUpActivityTest.lastBackUp() >= before, 10000));
    }

    @Test
    public void aStartADayAfterTheLastBackupUploadsTheDatabaseIntoSlotZero() throws Exception {
        final String name = userWithBackupADayOld();
        startBacksUpIntoSlotZero(name);
        String uri = SignedInUser.field(BackUpActivityTest.backupNode(name), "field_backup0", "uri");
        assertTrue(uri, uri.startsWith("private://backup/" + name + "_"));
    }

    @Test
    public void aLoginOnAFreshInstallRestoresTheBackupWithoutDoublingRows() throws Exception {
        final String name = userWithBackupADayOld();
        startBacksUpIntoSlotZero(name);

        // a fresh install: no database, then a login while the backup's download is slow (the server holds it)
        final String daily = SignedInUser.field(BackUpActivityTest.backupNode(name), "field_backup0", "uri");
        String db = DBHelper.getDBName(RuntimeEnvironment.getApplication());
        AppHarness.freshProcess();
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase(db));
        AccountSteps.prefs("uesrIsLogin").edit().clear().commit();
        AppHarness.server().holdFile("system/files/" + daily.substring("private://".length()));
        pastBackupCheck(() -> MyTabSteps.signIn(name, "123456"));
        AccountSteps.await(() -> false, 1000);
        String slotZero = SignedInUser.field(BackUpActivityTest.backupNode(name), "field_backup0", "uri");
        AppHarness.server().releaseFile();
        assertEquals("the start uploaded the new install's database over the backup", daily, slotZero);
        assertTrue("the backup was not restored", AccountSteps.await(() -> BackUpActivityTest.stories("http://story.example/9").size() == 1, 20000));
        StoryInformation s = (StoryInformation) BackUpActivityTest.stories("http://story.example/9").get(0);
        assertEquals("FAVORITE", s.getStoryFavoriteState());
        assertEquals("睡前", s.getStoryPlayerList());
        assertEquals("DOWNLOAD_WAITE", s.getStoryDownloadState());
        assertEquals("", s.getStoryLocalRecording());
        assertEquals(1, BackUpActivityTest.stories("http://story.example/10").size());

        // a second login restores the same backup into the rows already there: the lost one comes back, nothing doubles
        SignedInUser.db().deleteData(DBHelper.DB_STORY_TABLE, "story_url = ?", new String[]{"http://story.example/10"});
        MyTabSteps.signIn(name, "123456");
        assertTrue("the backup was not restored again", AccountSteps.await(() -> BackUpActivityTest.stories("http://story.example/10").size() == 1, 20000));
        assertEquals(1, BackUpActivityTest.stories("http://story.example/9").size());
    }
}
