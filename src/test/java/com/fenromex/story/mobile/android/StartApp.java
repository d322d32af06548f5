package com.fenromex.story.mobile.android;

import android.app.Activity;
import android.content.Intent;

import com.fenromex.story.mobile.android.activity.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -Pstart test): starts the stand-in server, launches the launcher activity
 * through the manifest's application, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + AppHarness.server().url());
        AppHarness.host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        int screens = Integer.getInteger("start.screens", 8);
        for (int i = 0; i < screens && intent != null; i++) {
            Activity activity = AppHarness.launch(intent);
            System.out.println(AppHarness.describe(activity));
            intent = AppHarness.nextStarted(Long.getLong("start.wait", 4000L));
        }
    }
}
