/*
 * Tests the splash screen's routing under Robolectric. Each test starts from
 * AppHarness.freshProcess. routeFromSplash grants all permissions, builds LoadingActivity, and
 * returns the intent it starts, failing if none comes within 5000 ms. The route depends on
 * SharedPreferences written before the splash is built. With no Y_Setting VERSION the welcome tour
 * opens; with it, the login flags pick between the login screen and MainActivity. The last test
 * feeds in a denied permission result and expects a warning dialog whose y button opens the app's
 * details settings and finishes the splash.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splash runs the permission chain, then routes by the stored version and login flags. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Before
    public void freshProcess() throws Exception {
        // Runs before each test, so flags written by one test do not reach the next.
        AppHarness.freshProcess();
    }


    private Intent routeFromSplash() throws Exception {
        // Granting everything first lets the permission chain finish, so the splash goes on to
        // route.
        AppHarness.grantAll();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull("the splash starts no screen", next);
        return next;
    }

    private static void prefs(String file, String key, String value) {
        // commit writes at once, so a splash built right after this reads the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static void versionSeen() {
        // Stored as an int; with it set the splash skips the welcome tour.
        RuntimeEnvironment.getApplication().getSharedPreferences("Y_Setting", Context.MODE_PRIVATE).edit().putInt("VERSION", 1).commit();
    }

    @Test
    public void firstRunOpensTheWelcomeTour() throws Exception {
        // With no stored VERSION, a first run goes to the welcome tour.
        assertEquals(StartConverActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void routesByLoginFlags() throws Exception {
        versionSeen();
        // Version seen but no login flags: the login screen opens.
        assertEquals(LoginActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        prefs("uesrIsLogin", "isLogin", "1");
        prefs("uesrIsLogin", "name", "uuv123");
        prefs("guestIsLogin", "isLogin", "1");
        prefs("guestIsLogin", "name", "uuv123");
        // With the same name in both the user and guest files, the splash still routes to login
        // and sets is_gst to 1.
        Intent staleGuest = routeFromSplash();
        assertEquals(LoginActivity.class.getName(), staleGuest.getComponent().getClassName());
        assertEquals(1, staleGuest.getIntExtra("is_gst", 0));

        // Once the user name differs from the guest name, the same flags route to MainActivity.
        prefs("uesrIsLogin", "name", "alice");
        assertEquals(MainActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionWarnsAndOpensAppSettings() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Request code 1 with a single denied result is enough to bring up the warning.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.CHANGE_WIFI_MULTICAST_STATE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's text must include the no_permiss string.
        assertTrue(AppHarness.describe(activity).contains(activity.getString(R.string.no_permiss)));

        // The y button starts ACTION_APPLICATION_DETAILS_SETTINGS and finishes the splash.
        dialog.findViewById(R.id.y).performClick();
        Intent settings = AppHarness.nextStarted(1000);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(activity.isFinishing());
    }
}
