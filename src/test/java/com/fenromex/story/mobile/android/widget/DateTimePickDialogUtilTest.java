/*
 * Plans the playing guide story from the player's More sheet, using StoryScenes helpers.
 * openPlanDialog plays the story, opens the player, presses the plan entry and returns the main
 * controller for reading the story row afterwards. The first test picks a time and a preset scene,
 * then checks the stored plan time, the scene text and the single alarm for the row's SQL id. It
 * also checks that the alarm's intent resolves to MainActivity and carries that id. The second
 * test shows that a past time and an empty own scene leave the plan time at 0, and that a typed
 * scene is stored.
 */
package com.fenromex.story.mobile.android.widget;

import static com.fenromex.story.mobile.android.StoryScenes.awaitPlaying;
import static com.fenromex.story.mobile.android.StoryScenes.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** Planning the playing story from the player's More sheet: a time, then a scene; the row keeps the plan and an alarm is set. */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickDialogUtilTest {
    @After
    public void stopPlayback() {
        // The player started by openPlanDialog is stopped after each test, so playback does not
        // carry into the next test.
        StoryScenes.stopPlayer();
    }

    /** Plays the guide story from the main screen, opens the player and its More sheet's plan button. */
    private static ActivityController<MainActivity> openPlanDialog() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get());
        StoryScenes.pressPlayButton(main.get(), false);
        // Waits until the guide story's local recording plays before the second press, which opens
        // the player.
        awaitPlaying(row(main.get(), StoryScenes.guideUrl()).getStoryLocalRecording());
        StoryScenes.pressPlayButton(main.get(), true);
        // Robolectric only records started intents, so the intent started within 1000 ms is
        // launched by hand to get the player activity.
        PlayerActivity screen = (PlayerActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        screen.findViewById(R.id.btn_playeractivity_more).performClick();
        // Presses the plan entry in the More sheet, which is the most recently shown dialog.
        StoryScenes.press(ShadowDialog.getLatestDialog(), "计划");
        return main;
    }

    @Test
    public void moreSheetPlansThePlayingStoryAndSetsItsAlarm() throws Exception {
        ActivityController<MainActivity> main = openPlanDialog();
        // Two hours ahead, safely past the check that refuses times earlier than now.
        Calendar at = StoryScenes.inMinutes(120);
        StoryScenes.pickPlanTime(at);
        // Choice 1 is expected to store "起床故事" as the scene.
        StoryScenes.pickScene(1);

        StoryInformation planned = row(main.get(), StoryScenes.guideUrl());
        assertEquals(at.getTimeInMillis(), planned.getStoryPlanTime());
        assertEquals("起床故事", planned.getStoryPlanScenarios());
        // Alarms are looked up by the row's SQL id; exactly one means planning did not schedule a
        // duplicate.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = StoryScenes.alarms(planned.getStorySQLId());
        assertEquals(1, alarms.size());
        assertEquals(at.getTimeInMillis(), alarms.get(0).triggerAtTime);
        // The alarm's PendingIntent must start an activity, not a broadcast or a service.
        assertTrue(shadowOf(alarms.get(0).operation).isActivity());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        // Resolving through the package manager checks the manifest's routing, not just the class
        // named in the intent.
        assertEquals("the manifest sends the alarm to the main screen", MainActivity.class.getName(),
                main.get().getPackageManager().resolveActivity(fired, 0).activityInfo.name);
        // The -1 default makes the check fail if the DBHelper.ID extra is missing.
        assertEquals(planned.getStorySQLId(), fired.getIntExtra(DBHelper.ID, -1));
    }

    @Test
    public void aPastTimeAndAnEmptyOwnSceneAreRefusedAndAnOwnSceneIsKept() throws Exception {
        ActivityController<MainActivity> main = openPlanDialog();
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(-5));
        assertEquals("计划时间不能早于当前时间", ShadowToast.getTextOfLatestToast());
        // The refused time must not be saved: the row's plan time stays 0.
        assertEquals(0, row(main.get(), StoryScenes.guideUrl()).getStoryPlanTime());

        // The refused flow ended, so the time dialog is opened again directly for the same row,
        // with null as the second argument.
        new DateTimePickDialogUtil(main.get(), null, row(main.get(), StoryScenes.guideUrl())).dateTimePicKDialog();
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(30));
        Dialog scenes = ShadowDialog.getLatestDialog();
        // Switches to typing an own scene, then confirms with nothing typed.
        scenes.findViewById(R.id.btn_custom_or_select_plan_scenario_select).performClick();
        scenes.findViewById(R.id.btn_sure_plan_scenario_select).performClick();
        assertEquals("不能为空哦", ShadowToast.getTextOfLatestToast());
        assertTrue("the scene dialog closed before its own scene could be typed", scenes.isShowing());
        // Time and scene are saved together, so refusing the empty scene also leaves the plan time
        // at 0.
        assertEquals(0, row(main.get(), StoryScenes.guideUrl()).getStoryPlanTime());

        Calendar at = StoryScenes.inMinutes(45);
        new DateTimePickDialogUtil(main.get(), null, row(main.get(), StoryScenes.guideUrl())).dateTimePicKDialog();
        StoryScenes.pickPlanTime(at);
        scenes = ShadowDialog.getLatestDialog();
        scenes.findViewById(R.id.btn_custom_or_select_plan_scenario_select).performClick();
        ((EditText) scenes.findViewById(R.id.et_cancel_plan_scenario_select)).setText("散步时间");
        scenes.findViewById(R.id.btn_sure_plan_scenario_select).performClick();
        StoryInformation planned = row(main.get(), StoryScenes.guideUrl());
        assertEquals("散步时间", planned.getStoryPlanScenarios());
        assertEquals(at.getTimeInMillis(), planned.getStoryPlanTime());
    }
}
