/*
 * Drives the welcome tour in a fresh process against the harness server. It pages the pager to its
 * last page so the start button appears, then taps it. It then checks that the login screen opens,
 * that VERSION is stored as 1, and that this phone's uuid and os are posted to ss/setUserDevice.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The welcome tour pages through its images; Start stores the version and opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartConverActivityTest {
    @Test
    public void tourEndsInStartButtonThatOpensLogin() throws Exception {
        // Both harness calls run before the activity is built, so the screen starts against the
        // harness server in a fresh process.
        AppHarness.server();
        AppHarness.freshProcess();
        StartConverActivity activity = Robolectric.buildActivity(StartConverActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        View start = activity.findViewById(R.id.startBtn);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        // Paging starts at 1 because the tour opens on page 0, and the loop stops on page 4, the
        // last of the five.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        Intent next = AppHarness.nextStarted(1000);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, activity.getSharedPreferences("Y_Setting", Context.MODE_PRIVATE).getInt("VERSION", 0));
        // The device post arrives asynchronously, so this polls up to 100 times, 20 ms apart
        // (about two seconds), before the null check below turns a late post into a failure.
        for (int i = 0; i < 100 && AppHarness.server().lastRequest("ss/setUserDevice") == null; i++) {
            Thread.sleep(20);
        }
        Map<?, ?> posted = AppHarness.server().lastRequest("ss/setUserDevice");
        assertNotNull("the device info was not posted", posted);
        // The posted body nests the device map under params, so two casts are needed to reach its
        // uuid and os.
        Map<?, ?> device = (Map<?, ?>) ((Map<?, ?>) posted.get("params")).get("device");
        assertEquals("this device's id", activity.getSharedPreferences(MyConstant.SYSTEM_DIVECE, Context.MODE_PRIVATE)
                .getString("uuid", ""), device.get("uuid"));
        assertEquals("android", device.get("os"));
    }
}
