/*
 * Drives the player service with the user's own creations under Robolectric. Each test signs in,
 * writes silent MP4 clips and a .tta or .gda container with the app's writers, lists it in the
 * story table through listCreation and hands the returned row to playWithView. The assertions then
 * read the shadow media players, the files the service writes under MyConstant.SDSTORAGE, and the
 * toasts. The player, storage and database are shared across tests, so stopPlayback resets the
 * player after each one.
 */
package com.fenromex.story.mobile.android.service;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.decoder;
import static com.fenromex.story.mobile.android.StoryScenes.play;
import static com.fenromex.story.mobile.android.StoryScenes.player;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.silentMp4;
import static com.fenromex.story.mobile.android.StoryScenes.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.biz.PublishMyOwnStory;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.GDEFileCreate;
import com.fenromex.story.mobile.android.util.TTAFileCreateO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** The player service plays the user's creations: .tta joined into one MP4, .gda clips at their cue times. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceFormatsTest {
    @After
    public void stopPlayback() {
        // Stopping here keeps one test's decoder from still playing when the next begins, which
        // matters because the last test asserts the decoder is IDLE.
        StoryScenes.stopPlayer();
    }

    /** Lists a creation in the story table as the create list does before it plays one (its file copied to story/). */
    private static StoryInformation listCreation(Context context, File recording, String key, String sourceNid) throws Exception {
        StoryInformation creation = new StoryInformation();
        creation.setStoryUrl(key);
        // The story name is the file name up to its first dot, so "小熊.tta" gives "小熊", which names
        // the joined "小熊.mp4" the first test waits for. A name without a dot makes indexOf return
        // -1 and substring throw.
        creation.setStoryName(recording.getName().substring(0, recording.getName().indexOf('.')));
        creation.setStoryState("FROM_CREATE");
        creation.setStoryAddedReason("FROM_CREATE");
        creation.setStoryDownloadState("DOWNLOAD_DOWNLADED");
        creation.setSourceStoryNid(sourceNid);
        // The local recording is whatever parseFileAndCompositeFile returns for the container's
        // path, not the container path itself.
        creation.setStoryLocalRecording(new PublishMyOwnStory(context).parseFileAndCompositeFile(recording.getPath()));
        new DBManager(context, DBHelper.getDBName(context)).insertStoryInformation(DBHelper.DB_STORY_TABLE, creation);
        // Returns the row read back by key rather than the object built above, so the player gets
        // what the table actually holds.
        return row(context, key);
    }

    @Test
    public void createdTtaIsJoinedIntoOneMp4AndPlayed() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        String my = MyConstant.SDSTORAGE + "test/my/";
        // Clips of 20 and 30 samples, so the joined file must hold 20 + 30 = 50.
        File[] clips = {write(new File(my + "小熊Record/0.mp4"), silentMp4(20)), write(new File(my + "小熊Record/1.mp4"), silentMp4(30))};
        File tta = new File(my + "小熊.tta");
        TTAFileCreateO writer = new TTAFileCreateO(2);
        // Parallel arrays, one entry per sentence and as many as the count of 2 given to the
        // constructor; the last array supplies each sentence's clip.
        writer.setDatas(new int[]{0, 1}, new int[]{520, 780}, new String[]{"ch", "ch"}, new int[]{0, 0}, new String[]{"从前", "后来"}, clips);
        writer.startWrite(tta);
        StoryInformation creation = listCreation(main.get(), tta, "local:1", null);

        player().playWithView(main.get(), 0, creation);
        // The joined path is the storage root, plus the story name from listCreation, plus .mp4.
        String joined = MyConstant.SDSTORAGE + "小熊.mp4";
        awaitPlaying(joined);
        assertEquals("both sentences in one file", 50, StoryScenes.samples(joined));
    }

    @Test
    public void guideRecordingPlaysItsClipsAtTheirCueTimes() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        // The guide's source (nid "1", passed to listCreation below) must be downloaded first,
        // since its local recording is what the decoder plays, with the guide clips cut in.
        StoryScenes.download(main.get(), 1);
        String source = row(main.get(), StoryScenes.storyUrl(1)).getStoryLocalRecording();
        String my = MyConstant.SDSTORAGE + "test/my/";
        byte[] first = silentMp4(10);
        File[] clips = {write(new File(my + "导读Record/0.mp4"), first), write(new File(my + "导读Record/1.mp4"), silentMp4(12))};
        File gda = new File(my + "导读.gda");
        GDEFileCreate writer = new GDEFileCreate(2);
        // Cue times are in 10 ms steps: 300 is 3 s and 1000 is 10 s.
        writer.setDatas(new int[]{0, 1}, new int[]{300, 1000}, new String[]{"ch", "ch"}, new int[]{4, 4}, new String[]{"小兔子呀", "开开门吧"}, clips);
        writer.startWrite(gda);
        StoryInformation guide = listCreation(main.get(), gda, "local:2", "1");
        String clip0 = MyConstant.SDSTORAGE + "temp/0.mp4";
        // Gives the clip's shadow player a 2000 ms length so it finishes during the play(2000)
        // below.
        StoryScenes.duration(clip0, 2000);

        player().playWithView(main.get(), 0, guide);
        awaitPlaying(source);
        assertArrayEquals("the clip is written out for the second player", first, Files.readAllBytes(new File(clip0).toPath()));

        // The user opens the player from the notification and starts the story over: the cue at 3 s (300 x 10 ms) is armed.
        Notification shown = shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MusicNotification.NOTIFICATION_ID);
        shown.contentIntent.send();
        PlayerActivity screen = (PlayerActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        // Runs the main looper so the activity's pending work is done before the replay button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_playeractivity_replay).performClick();
        StoryScenes.press(StoryScenes.dialogSaying(screen.getString(R.string.player_activity_replay)), "确定");
        // Advancing 3000 ms from the restart reaches the cue at 3 s.
        play(3000);
        ShadowMediaPlayer clip = StoryScenes.newestPlayer();
        assertEquals("the story waits while its clip plays", ShadowMediaPlayer.State.PAUSED, decoder().getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());
        assertEquals(DataSource.toDataSource(clip0), clip.getDataSource());
        int cue = decoder().getCurrentPositionRaw();
        // The window 2800 < cue <= 3000 lets the decoder stop up to 200 ms before the cue, but
        // never past it.
        assertTrue("paused at " + cue, cue > 2800 && cue <= 3000);

        // After the clip's 2 s length the story resumes, and the same clip player is loaded with
        // temp/1.mp4 for the 10 s cue.
        play(2000);
        awaitPlaying(source);
        assertEquals("the next clip is loaded", DataSource.toDataSource(MyConstant.SDSTORAGE + "temp/1.mp4"), clip.getDataSource());
    }

    @Test
    public void aGuideRecordingWhoseSourceStoryIsNotDownloadedIsNotPlayed() throws Exception {
        // Story 1 is not downloaded here, so the guide's source nid "1" has no local recording.
        ActivityController<MainActivity> main = StoryScenes.signIn();
        String my = MyConstant.SDSTORAGE + "test/my/";
        File[] clips = {write(new File(my + "导读Record/0.mp4"), silentMp4(10))};
        File gda = new File(my + "导读.gda");
        GDEFileCreate writer = new GDEFileCreate(1);
        writer.setDatas(new int[]{0}, new int[]{300}, new String[]{"ch"}, new int[]{4}, new String[]{"小兔子呀"}, clips);
        writer.startWrite(gda);
        StoryInformation guide = listCreation(main.get(), gda, "local:3", "1");

        player().playWithView(main.get(), 0, guide);
        // Idling the main looper lets the toast be shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(main.get().getString(R.string.guide_can_not_find_story_source)));
        assertEquals("nothing was loaded", ShadowMediaPlayer.State.IDLE, decoder().getState());
    }
}
