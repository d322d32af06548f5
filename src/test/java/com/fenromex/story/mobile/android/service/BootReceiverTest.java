package com.fenromex.story.mobile.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** After the device boots, the app starts (unless Settings says no; see CommandFragmentTest) and its plans are armed again. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheAppAndRearmsPlans() throws Exception {
        MainActivity main = MyTabSteps.signIn(MyTabSteps.newAccount("boot"), "123456");
        long planTime = System.currentTimeMillis() + 3600_000L;
        StoryInformation planned = new StoryInformation();
        planned.setStoryName("三只小猪");
        planned.setStoryUrl(AppHarness.server().url() + "ss/node_data/2");
        planned.setStoryPlanTime(planTime);
        planned.setStoryState("plan");
        DBManager db = new DBManager(main, DBHelper.getDBName(main));
        db.insertStoryInformation(DBHelper.DB_STORY_TABLE, planned);
        List<Object> rows = db.query(DBHelper.DB_STORY_TABLE, null, "story_name = ?", new String[]{"三只小猪"}, null, null, null);
        int id = ((StoryInformation) rows.get(0)).getStorySQLId();

        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        while (AppHarness.nextStarted(0) != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = AppHarness.nextStarted(1000);
        assertNotNull("the app was not started after boot", start);
        assertEquals(LoadingActivity.class.getName(), start.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm armed = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == planTime) {
                armed = alarm;
            }
        }
        assertNotNull("the plan was not armed again", armed);
        Intent fired = shadowOf(armed.operation).getSavedIntent();
        assertEquals("com.story.alarm.action", fired.getAction());
        assertEquals(id, fired.getIntExtra(DBHelper.ID, -1));
    }
}
