/*
 * Tests sleep mode reached from the player's More dialog. The first test chooses a sleep story
 * from the downloads and a timer interval, starts sleep mode, and checks the saved preferences,
 * the scheduled alarm, the volume stepping down during the sleep story, and what the alarm and
 * leaving the app then do. The second test stops sleep mode from a fresh screen and expects the
 * timer cancelled and the volume from before sleep mode restored. The music stream volume is set
 * at the start of each test so that the saved and restored values can be compared, and playback is
 * stopped after each test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.play;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static com.fenromex.story.mobile.android.StoryScenes.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.liangmutian.mypicker.LoopView;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.service.MediaPlayerManager;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Sleep mode from the player's More sheet: a timer and a sleep story; the volume steps down; leaving the app restores it. */
@RunWith(RobolectricTestRunner.class)
public class SleepModeActivityTest {
    @After
    public void stopPlayback() {
        // Stopping the player after every test keeps one test's playback from carrying over into
        // the next.
        StoryScenes.stopPlayer();
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static boolean noAlarms() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // True only when Robolectric's alarm manager shadow holds no scheduled alarm of any kind.
        return shadowOf(alarms).getScheduledAlarms().isEmpty();
    }

    private static SharedPreferences config(Context context) {
        // The preference file in which the sleep settings written by the screen are checked.
        return context.getSharedPreferences("test_user_config", Context.MODE_PRIVATE);
    }

    /** Plays the guide story and opens sleep mode from the player's More sheet. */
    private static ActivityController<SleepModeActivity> openSleepMode(MainActivity main) throws Exception {
        // The first press plays the guide story and waits until its local recording is playing;
        // the second press opens the player, launched from the next started intent.
        StoryScenes.pressPlayButton(main, false);
        awaitPlaying(row(main, StoryScenes.guideUrl()).getStoryLocalRecording());
        StoryScenes.pressPlayButton(main, true);
        PlayerActivity screen = (PlayerActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        screen.findViewById(R.id.btn_playeractivity_more).performClick();
        // Pressing the 睡眠 entry of the More dialog must start SleepModeActivity, which is then
        // built and set up from that intent.
        StoryScenes.press(ShadowDialog.getLatestDialog(), "睡眠");
        Intent sleep = AppHarness.nextStarted(1000);
        assertEquals(SleepModeActivity.class.getName(), sleep.getComponent().getClassName());
        return Robolectric.buildActivity(SleepModeActivity.class, sleep).setup();
    }

    @Test
    public void sleepModeTimesOutThenPlaysTheSleepStoryLowersTheVolumeAndLeavingRestoresIt() throws Exception {
        AudioManager audio = audio();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2);
        ActivityController<SleepModeActivity> sleep = openSleepMode(main.get());

        // The sleep story is picked from the downloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView item = sleep.get().findViewById(R.id.recyclerview);
        item.getChildAt(0).findViewById(R.id.lyout_0).performClick();
        Intent pick = AppHarness.nextStarted(1000);
        assertEquals(TagOrTypeActivity.class.getName(), pick.getComponent().getClassName());
        TagOrTypeActivity picker = Robolectric.buildActivity(TagOrTypeActivity.class, pick).setup().get();
        ListView names = picker.findViewById(R.id.dialog_listview);
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            // Clicks the picker row whose title matches downloaded story 2, confirms, and hands
            // the picker's result code and intent back to the sleep screen as an activity result.
            if (StoryScenes.title(2).equals(names.getAdapter().getItem(i))) {
                names.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.x).performClick();
        shadowOf(sleep.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ((LoopView) sleep.get().findViewById(R.id.loop_year)).setCurrentItem(14);
        TextView start = sleep.get().findViewById(R.id.tv_all_count);
        assertEquals("开  始", start.getText().toString());
        long before = System.currentTimeMillis();
        start.performClick();
        // The sleep screen is torn down right after the start click, so every check below depends
        // only on saved state and the alarm.
        sleep.pause().stop().destroy();

        SharedPreferences prefs = config(main.get());
        // Starting saves the flag, the chosen story's nid 2, the interval 15 and the volume 10 in
        // effect at start, which is the value restored later.
        assertTrue(prefs.getBoolean(SleepModeActivity.IS_SLEEP_MODE_START, false));
        assertEquals(2, prefs.getInt("nid", -1));
        assertEquals(15, prefs.getInt(SleepModeActivity.SLEEP_TIME_INTERVAL, 0));
        assertEquals(10, prefs.getInt(SleepModeActivity.CURRENT_VOLUME, 0));
        List<ShadowAlarmManager.ScheduledAlarm> timer = StoryScenes.alarms(MyAlarmUtil.SLEEP_MODE);
        assertEquals(1, timer.size());
        // The single sleep alarm must fire within 5 seconds of 15 * 60 * 1000 = 900000 ms after
        // the start click.
        assertTrue(Math.abs(timer.get(0).triggerAtTime - before - 15 * 60 * 1000) < 5000);

        // When the list ends the sleep story plays and the volume steps down, never under 2.
        String sleepStory = row(main.get(), storyUrl(2)).getStoryLocalRecording();
        // Advancing playback by AppHarness.MEDIA_MS ends the current list so the sleep story
        // starts; ten further minutes must lower the volume below 10 but not under 2, while the
        // sleep story keeps playing.
        play(AppHarness.MEDIA_MS);
        awaitPlaying(sleepStory);
        play(10 * 60 * 1000);
        int lowered = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue("volume " + lowered, lowered < 10 && lowered >= 2);
        awaitPlaying(sleepStory);

        // The sleep timer's alarm on the running main screen stops the story; it has no story of its own.
        main.newIntent(shadowOf(timer.get(0).operation).getSavedIntent());
        waitUntil("the sleep alarm did not stop the story", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StoryScenes.player().getPlayerState() == MediaPlayerManager.STATE_PAUSE;
            }
        });

        // Destroying the main screen leaves the app: the flag must then be cleared, the volume
        // back at 10 and no alarm left.
        main.pause().stop().destroy();
        assertFalse(prefs.getBoolean(SleepModeActivity.IS_SLEEP_MODE_START, true));
        assertEquals("the volume before sleep mode is back", 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("the sleep timer is cancelled", noAlarms());
    }

    @Test
    public void stoppingSleepModeCancelsTheTimerAndRestoresTheVolume() throws Exception {
        AudioManager audio = audio();
        // This test starts at volume 8, and starting sleep mode without choosing anything must
        // still schedule one sleep alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get());
        ActivityController<SleepModeActivity> sleep = openSleepMode(main.get());
        sleep.get().findViewById(R.id.tv_all_count).performClick();
        sleep.pause().stop().destroy();
        assertEquals(1, StoryScenes.alarms(MyAlarmUtil.SLEEP_MODE).size());
        // The volume is changed to 3 while sleep mode runs, so a later return to 8 shows that the
        // saved volume is restored, not the current one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // A fresh SleepModeActivity must pick up the running state and show the stop label;
        // pressing it flips the label back, clears the flag, restores 8 and cancels the alarm.
        ActivityController<SleepModeActivity> again = Robolectric.buildActivity(SleepModeActivity.class,
                new Intent(main.get(), SleepModeActivity.class)).setup();
        TextView stop = again.get().findViewById(R.id.tv_all_count);
        assertEquals("停  止", stop.getText().toString());
        stop.performClick();
        assertEquals("开  始", stop.getText().toString());
        assertFalse(config(main.get()).getBoolean(SleepModeActivity.IS_SLEEP_MODE_START, true));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("the sleep timer is cancelled", noAlarms());
    }
}
