/*
 * Drives the Settings page under My through Robolectric: its three switches, the skip-seconds
 * dialog, cache clearing, and the rows that start other screens. Each setting is checked in the
 * preference file test_user_config. It is checked again after MainActivity is launched anew, so
 * the page must rebuild its state from storage and not from the old views. Started intents come
 * from AppHarness.nextStarted, whose queue is drained first where an earlier start could still be
 * waiting. A boot broadcast shows the start switch is also read outside the page.
 */
package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.FeedBackActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.ShareActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.widget.SlideSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** My › Settings. */
@RunWith(RobolectricTestRunner.class)
public class CommandFragmentTest {

    @Test
    public void switchIsSavedSurvivesRestartAndIsReadAtBoot() throws Exception {
        // The assertions below read test_user_config, the preference file that follows this
        // sign-in as user test.
        MainActivity main = MyTabSteps.signIn("test", "123456");
        CommandFragment settings = MyTabSteps.openMy(main, R.id.btn_fragmentmy_command);
        SlideSwitchView start = settings.getView().findViewById(R.id.fragment_command_rl_ssv_start);
        SlideSwitchView wifi = settings.getView().findViewById(R.id.fragment_command_rl_ssv_wifi);
        // start is on by default; a click turns it off, and the preference must already be stored
        // right after the click, before any pause or finish.
        assertTrue(start.getChecked());
        start.performClick();
        wifi.performClick();
        assertFalse(main.getSharedPreferences("test_user_config", Context.MODE_PRIVATE).getBoolean("start", true));
        assertFalse(main.getSharedPreferences("test_user_config", Context.MODE_PRIVATE).getBoolean("wifi", true));

        // A new MainActivity makes the reopened page build its switches from stored values: start
        // and wifi stay off, update was never touched and stays on, and the application's isWifi
        // follows the saved wifi value.
        main.finish();
        MainActivity again = (MainActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        CommandFragment reopened = MyTabSteps.openMy(again, R.id.btn_fragmentmy_command);
        assertFalse(((SlideSwitchView) reopened.getView().findViewById(R.id.fragment_command_rl_ssv_start)).getChecked());
        assertFalse(((SlideSwitchView) reopened.getView().findViewById(R.id.fragment_command_rl_ssv_wifi)).getChecked());
        assertTrue(((SlideSwitchView) reopened.getView().findViewById(R.id.fragment_command_rl_ssv_update)).getChecked());
        assertFalse(MyApplication.getInstance().isWifi());

        // the boot receiver reads the same setting: switched off, the app is not started after boot
        while (AppHarness.nextStarted(0) != null) {
        }
        // The queue of started intents is emptied first, so null from nextStarted(300) can only
        // mean the boot broadcast started nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(AppHarness.nextStarted(300));
    }

    @Test
    public void rowsSkipSecondsClearCacheAndRate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 300 KB written into the cache directory so the cache-size label starts as something
        // other than 0KB.
        File cached = new File(app.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[300 * 1024]);
        }
        MainActivity main = MyTabSteps.signIn("test", "123456");
        CommandFragment settings = MyTabSteps.openMy(main, R.id.btn_fragmentmy_command);
        TextView size = settings.getView().findViewById(R.id.file_size);
        assertNotEquals("0KB", size.getText().toString());

        // skip seconds: kept within 2..60
        settings.getView().findViewById(R.id.fragment_command_rl_gogo).performClick();
        // The skip-seconds dialog keeps values within 2..60: 90 is lowered to 60, shown as 60秒 and
        // stored under sec, then 1 is raised to the lower bound 2.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("90");
        dialog.findViewById(R.id.y).performClick();
        assertEquals("60秒", ((TextView) settings.getView().findViewById(R.id.fragment_command_rl_sec)).getText().toString());
        assertEquals(60, main.getSharedPreferences("test_user_config", Context.MODE_PRIVATE).getInt("sec", 0));
        settings.getView().findViewById(R.id.fragment_command_rl_gogo).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("1");
        dialog.findViewById(R.id.y).performClick();
        assertEquals(2, MyApplication.getInstance().getSec());

        // clear cache, after confirming
        settings.getView().findViewById(R.id.rl_clear).performClick();
        // Confirming with the dialog's y button resets the label to 0KB at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.y).performClick();
        assertEquals("0KB", size.getText().toString());
        // The file may be removed only later, so the test polls up to 100 × 20 ms = 2 s before
        // asserting it is gone.
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(cached.exists());

        // rate: the generic market page, or the Tencent store's page when that store is installed
        while (AppHarness.nextStarted(0) != null) {
        }
        settings.getView().findViewById(R.id.activity_about_grade).performClick();
        // With no store installed the market intent names no package, so any app handling market
        // links may take it.
        Intent market = AppHarness.nextStarted(500);
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertNull(market.getPackage());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.tencent.android.qqdownloader";
        // Installing a package with the store's name into the shadow PackageManager makes the same
        // click target that package, with the same market link.
        shadowOf(app.getPackageManager()).installPackage(store);
        settings.getView().findViewById(R.id.activity_about_grade).performClick();
        Intent tencent = AppHarness.nextStarted(500);
        assertEquals("market://details?id=" + app.getPackageName(), tencent.getDataString());
        assertEquals("com.tencent.android.qqdownloader", tencent.getPackage());

        // the other rows
        settings.getView().findViewById(R.id.rl_notify).performClick();
        assertEquals(Settings.ACTION_SETTINGS, AppHarness.nextStarted(500).getAction());
        settings.getView().findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), AppHarness.nextStarted(500).getComponent().getClassName());
        settings.getView().findViewById(R.id.shared).performClick();
        Intent share = AppHarness.nextStarted(500);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets qr as the string "true", not a boolean extra.
        assertEquals("true", share.getStringExtra("qr"));
        // Runs the main-looper tasks still queued, so none are left pending when the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
