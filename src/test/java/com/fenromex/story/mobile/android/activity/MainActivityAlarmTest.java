/*
 * Checks that the alarm a planned story gets brings the main screen to play that story. The screen
 * either receives the alarm through newIntent while running or is started fresh from the alarm's
 * intent. planAndFire plans story 1 ten minutes ahead through the date-time dialogs, fires the
 * single scheduled PendingIntent by hand and returns the activity intent it started. A sleep-mode
 * alarm must open the screen but load no story, and the alarm screen must schedule a test alarm.
 * After each test the shared player is stopped so playback does not carry into the next test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.player;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** A planned story's alarm reaches the main screen (running or not) and plays the story; the sleep alarm's id plays nothing. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAlarmTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    /** Plans the downloaded story (a row's plan button opens the same dialogs) and returns the started activity its alarm sends. */
    private static Intent planAndFire(MainActivity main, int nid) {
        StoryInformation story = row(main, storyUrl(nid));
        new DateTimePickDialogUtil(main, null, story).dateTimePicKDialog();
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(10));
        StoryScenes.pickScene(0);
        // Exactly one alarm must be scheduled under the story's database id; a second would mean
        // the story was planned twice.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = StoryScenes.alarms(story.getStorySQLId());
        assertEquals(1, alarms.size());
        try {
            // The PendingIntent is sent at once instead of advancing the clock ten minutes. Any
            // failure is rethrown as an AssertionError so the test fails with its cause.
            alarms.get(0).operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling the main looper lets the delivered intent start its activity before the
        // started-activity queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fired = shadowOf(main.getApplication()).getNextStartedActivity();
        // Only the action is checked here; callers set the component themselves before starting
        // MainActivity.
        assertEquals("com.story.alarm.action", fired.getAction());
        return fired;
    }

    @Test
    public void alarmOnTheRunningMainScreenPlaysThePlannedStory() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1);
        StoryScenes.pressPlayButton(main.get(), false);
        // The guide story is already playing, so the alarm has to switch playback to story 1
        // rather than start from idle.
        awaitPlaying(row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording());

        Intent fired = planAndFire(main.get(), 1);
        // The alarm intent goes to the activity that is already running, as a new intent.
        main.newIntent(fired);
        awaitPlaying(row(main.get(), storyUrl(1)).getStoryLocalRecording());
        assertEquals(storyUrl(1), player().getStoryInformation().getStoryUrl());
    }

    @Test
    public void alarmStartsTheMainScreenWhichPlaysThePlannedStoryButTheSleepAlarmPlaysNothing() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1);
        Intent fired = planAndFire(main.get(), 1);
        // The first screen is torn down so the launches below test starting from the intent alone.
        main.pause().stop().destroy();

        // MyAlarmUtil.SLEEP_MODE in the DBHelper.ID extra marks the sleep alarm. The screen must
        // show the play button but leave the player without a story.
        Intent sleepEnds = new Intent("com.story.alarm.action").putExtra(DBHelper.ID, MyAlarmUtil.SLEEP_MODE)
                .setClass(main.get(), MainActivity.class);
        ActivityController<MainActivity> woken = Robolectric.buildActivity(MainActivity.class, sleepEnds).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(woken.get().findViewById(R.id.ib_play_pause).isShown());
        assertNull("the sleep alarm has no story", player().getStoryInformation());
        woken.pause().stop().destroy();

        // The captured alarm intent gets MainActivity as its component so buildActivity can start
        // it.
        fired.setClass(main.get(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, fired).setup();
        awaitPlaying(row(main.get(), storyUrl(1)).getStoryLocalRecording());
        assertEquals(storyUrl(1), player().getStoryInformation().getStoryUrl());
    }

    @Test
    public void alarmScreenSetsATestAlarm() throws Exception {
        StoryScenes.signIn();
        AlermManagerActivity screen = Robolectric.buildActivity(AlermManagerActivity.class).setup().get();
        screen.findViewById(R.id.set_alermmanager).performClick();
        // The alarm set by the screen is looked up under id 1.
        assertEquals(1, StoryScenes.alarms(1).size());
        assertTrue("the close button shows once an alarm is set", screen.findViewById(R.id.close_alermmanager).isShown());
    }
}
