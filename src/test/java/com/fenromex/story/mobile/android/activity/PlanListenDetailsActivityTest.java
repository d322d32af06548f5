/*
 * Plans story 1 through the date-time dialog, one hour ahead and in scene 0, then opens the plan
 * detail screen with that library row and cancels the plan. The test checks that the row's plan
 * time returns to 0, that no alarm stays scheduled and that the screen closes. StoryScenes builds
 * the signed-in app and reads rows and alarms, and stopPlayback runs after the test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Cancelling a plan on the planned story's detail screen clears its time and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class PlanListenDetailsActivityTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    @Test
    public void cancelPlanClearsThePlanAndItsAlarm() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1);
        // The dialog is opened for the downloaded row directly; pickPlanTime and pickScene answer
        // its two steps, after which exactly one alarm is set for the row's SQL id.
        new DateTimePickDialogUtil(main.get(), null, row(main.get(), storyUrl(1))).dateTimePicKDialog();
        StoryScenes.pickPlanTime(StoryScenes.inMinutes(60));
        StoryScenes.pickScene(0);
        StoryInformation planned = row(main.get(), storyUrl(1));
        assertEquals(1, StoryScenes.alarms(planned.getStorySQLId()).size());

        // The plan list row's detail button opens the detail screen with the row.
        Intent detail = new Intent(main.get(), PlanListenDetailsActivity.class).putExtra("myStory", planned);
        // The row goes in whole as the 'myStory' extra; setup runs the screen through create,
        // start and resume before the cancel button is clicked.
        PlanListenDetailsActivity screen = Robolectric.buildActivity(PlanListenDetailsActivity.class, detail).setup().get();
        screen.findViewById(R.id.btn_planlistendetails_cancelplan).performClick();
        // The latest dialog's R.id.y button confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.y).performClick();

        assertEquals(0, row(main.get(), storyUrl(1)).getStoryPlanTime());
        AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
        // getScheduledAlarms covers every alarm the app set, so it must be empty, not just lacking
        // this row's alarm.
        assertTrue("the alarm is gone", shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(screen.isFinishing());
    }
}
