package com.fenromex.story.mobile.android.service;

import static com.fenromex.story.mobile.android.StoryScenes.row;
import static com.fenromex.story.mobile.android.StoryScenes.storyUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenromex.story.mobile.android.StoryScenes;
import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.widget.DateTimePickDialogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** D5: after a reboot, which drops every alarm, the boot broadcast starts the app and sets each planned story's alarm again. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @After
    public void stopPlayback() {
        StoryScenes.stopPlayer();
    }

    @Test
    public void bootSetsThePlannedStoriesAlarmsAgain() throws Exception {
        ActivityController<MainActivity> main = StoryScenes.signIn();
        StoryScenes.download(main.get(), 1, 2);
        Calendar first = StoryScenes.inMinutes(30);
        Calendar second = StoryScenes.inMinutes(90);
        new DateTimePickDialogUtil(main.get(), null, row(main.get(), storyUrl(1))).dateTimePicKDialog();
        StoryScenes.pickPlanTime(first);
        StoryScenes.pickScene(0);
        new DateTimePickDialogUtil(main.get(), null, row(main.get(), storyUrl(2))).dateTimePicKDialog();
        StoryScenes.pickPlanTime(second);
        StoryScenes.pickScene(2);

        AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        main.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(main.get().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        StoryInformation rabbit = row(main.get(), storyUrl(1));
        StoryInformation pigs = row(main.get(), storyUrl(2));
        assertEquals(first.getTimeInMillis(), StoryScenes.alarms(rabbit.getStorySQLId()).get(0).triggerAtTime);
        assertEquals(second.getTimeInMillis(), StoryScenes.alarms(pigs.getStorySQLId()).get(0).triggerAtTime);
        assertEquals("only planned stories get an alarm", 2, shadowOf(alarms).getScheduledAlarms().size());
        Intent started = shadowOf(main.get().getApplication()).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().equals(LoadingActivity.class.getName()));
    }
}
