/*
 * Builds the launcher screen in a fresh process with all permissions granted, then reads both the
 * analytics SDK's init flag and its reported init status, so either one failing fails the test.
 */
package com.fenromex.story.mobile.android.app;

import static org.junit.Assert.assertTrue;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start sets up Umeng analytics, so the screens' page and session calls are recorded. */
@RunWith(RobolectricTestRunner.class)
public class UmengAnalyticsTest {

    @Test
    public void analyticsIsSetUpWhenTheAppStarts() throws Exception {
        AppHarness.freshProcess();
        AppHarness.grantAll();
        // setup() takes the launcher screen through create, start and resume, which is where the
        // app's start-up code runs before the two checks.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertTrue("UMConfigure.init failed at the start", UMConfigure.isInit);
        assertTrue(UMConfigure.getInitStatus());
    }
}
