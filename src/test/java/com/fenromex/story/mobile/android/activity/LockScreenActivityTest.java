/*
 * Drives the child-mode flow under Robolectric from start to end. The test signs in, opens the
 * full player from the mini player's play button, and asks for child mode twice, first without
 * device admin and then with it. It then follows the lock screen that the child-mode service
 * brings up on screen-on, until a slide up returns to the player and ends the service. The two
 * private helpers send synthetic touches and drain the shadow application's queue of started
 * services. Both consume the intents they read, so the assertions must read intents in the order
 * the app produced them. The second test covers a service restarted with a null intent.
 */
package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.fragment.CreateFlow;
import com.fenromex.story.mobile.android.service.ChildModelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Player › More › child mode: device admin, lock, the lock screen on screen-on, slide up back to the Player. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    /**
     * Sends one synthetic touch at the horizontal centre of the view and the given y. Down time
     * and event time are both now, so a run of calls acts as one quick gesture. The event goes
     * back to the pool once it has been dispatched.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The next service started by the app, of the given class, or null. */
    private static Intent nextService(Application app, Class<?> type) {
        Intent intent;
        // Each call removes one intent from the shadow's started-service queue. Intents of other
        // classes that come before the match are therefore lost to later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Expects every started-service intent to carry an explicit component; the class name
            // is read from it with no null check.
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Each step reads ShadowDialog.getLatestDialog, so the steps only work in this order, each
     * click opening the dialog the next one reads. The last click on R.id.x is taken as the
     * confirmation in that newest dialog.
     */
    private static void chooseChildMode(PlayerActivity player) {
        player.findViewById(R.id.btn_playeractivity_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_playeractivity_child_model).performClick();
        // 已经设置好了
        ShadowDialog.getLatestDialog().findViewById(R.id.x).performClick();
    }

    @Test
    public void childModeLocksShowsLockScreenAndSlidesBackToPlayer() throws Exception {
        MainActivity main = MyTabSteps.signIn("test", "123456");
        Application app = RuntimeEnvironment.getApplication();
        View play = main.findViewById(R.id.ib_play_pause);
        // Only ACTION_DOWN is sent, and the looper then idles for a second, so the press stays
        // held long enough for the play button to open the Player.
        touch(play, MotionEvent.ACTION_DOWN, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toPlayer = AppHarness.nextStarted(1000);
        assertEquals(PlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        PlayerActivity player = (PlayerActivity) AppHarness.launch(toPlayer);

        // no device admin yet: the user is asked to grant it, nothing is locked
        chooseChildMode(player);
        Intent ask = AppHarness.nextStarted(1000);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(LockReceiver.class.getName(), admin.getClassName());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Without an active admin the app only starts the add-admin request, so the keyguard must
        // still be unlocked.
        assertFalse(keyguard.isKeyguardLocked());

        // granted: the device locks, the child-mode service and the lock screen start
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        chooseChildMode(player);
        assertTrue(keyguard.isKeyguardLocked());
        // nextService skips services of other classes, so the order in which the app started them
        // does not matter here.
        Intent service = nextService(app, ChildModelService.class);
        assertNotNull("child mode started no service", service);
        assertEquals(LockScreenActivity.class.getName(), AppHarness.nextStarted(1000).getComponent().getClassName());

        // the service shows the lock screen each time the screen comes on
        ChildModelService childMode = Robolectric.buildService(ChildModelService.class, service).create().startCommand(0, 1).get();
        // A last foreground notification id of 0 would mean the service never went to the
        // foreground. The next assertion also requires the notification's channel to be registered
        // with the NotificationManager.
        assertTrue("child mode is not in the foreground", shadowOf(childMode).getLastForegroundNotificationId() != 0);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shadowOf(childMode).getLastForegroundNotification().getChannelId()));
        // The screen-on broadcast must reach the service and make it start the lock screen again,
        // which the next three lines check.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent shown = AppHarness.nextStarted(1000);
        assertNotNull("screen on showed no lock screen", shown);
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
        LockScreenActivity lock = (LockScreenActivity) AppHarness.launch(shown);

        // Back does not leave it
        CreateFlow.pressBack(lock);
        // Back on the lock screen must not finish it.
        assertFalse(lock.isFinishing());

        // slide up: back to the Player, which offers to end child mode
        View slide = lock.findViewById(R.id.slidelayout);
        assertTrue(slide.getHeight() > 0);
        // The gesture starts 5 px above the bottom edge, moves to the middle, then to 5 px from
        // the top, and lifts there, dragging almost the full height upward. With a height of 800
        // the y values are 795, 400, 5 and 5.
        touch(slide, MotionEvent.ACTION_DOWN, slide.getHeight() - 5);
        touch(slide, MotionEvent.ACTION_MOVE, slide.getHeight() / 2f);
        touch(slide, MotionEvent.ACTION_MOVE, 5);
        touch(slide, MotionEvent.ACTION_UP, 5);
        // Two seconds of idle time let any animation or posted finish of the slide run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(lock.isFinishing());
        assertEquals(PlayerActivity.class.getName(), AppHarness.nextStarted(1000).getComponent().getClassName());
        Intent again = nextService(app, ChildModelService.class);
        assertNotNull(again);
        // Sliding up starts the service again with a "flag" extra of "1" instead of stopping it.
        assertEquals("1", again.getStringExtra("flag"));
        assertTrue(AppHarness.describe(player).contains(player.getString(R.string.player_activity_close_child_mode)));
        // R.id.y in the dialog offering to close child mode is the button that ends it; the
        // stopped-service queue must then hold ChildModelService.
        ShadowDialog.getLatestDialog().findViewById(R.id.y).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        // Drains stopped-service intents until one for ChildModelService appears, or until the
        // queue is empty and stopped is null.
        while (stopped != null && !ChildModelService.class.getName().equals(stopped.getComponent().getClassName())) {
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertNotNull("ending child mode stopped no service", stopped);
    }

    @Test
    public void childModeRestartedByTheSystemStillShowsTheLockScreen() throws Exception {
        MyTabSteps.signIn("test", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // the system restarts a sticky service without an intent
        ChildModelService childMode = Robolectric.buildService(ChildModelService.class).create().get();
        childMode.onStartCommand(null, 0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent shown = AppHarness.nextStarted(1000);
        assertNotNull("screen on showed no lock screen", shown);
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
    }
}
