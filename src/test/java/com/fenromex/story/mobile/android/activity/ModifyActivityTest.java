/*
 * Robolectric tests of ModifyActivity against the test server. A phone change and a password
 * change each open from a row of the My page, and the test checks the server's user record and the
 * values saved in the uesrIsLogin preferences. A wrong current password or a too short new
 * password leaves the screen open with a toast and the server record unchanged. A Weibo sign-in
 * without a phone is sent to the same screen to bind one, without a current password.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.AccountSteps.await;
import static com.fenromex.story.mobile.android.AccountSteps.logInToMain;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Changing e-mail, password and phone from My › User; a third-party account re-signs in instead of a password. */
@RunWith(RobolectricTestRunner.class)
public class ModifyActivityTest {
    /**
     * The test server for the current test, set in setUp before any steps run.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
        AppHarness.host();
    }

    /** Taps a row of My › User and fills the screen it opens: the current password and the new value (twice for a password). */
    private ModifyActivity change(MainActivity main, int row, String currentPass, String value) throws Exception {
        // Each row opens ModifyActivity. The field with id edt_modify_new_psd takes the current
        // password. The value goes into both the new-value field and the confirmation field, so
        // one helper serves the mail, phone and password screens.
        main.findViewById(row).performClick();
        Intent next = AppHarness.nextStarted(1000);
        assertEquals(ModifyActivity.class.getName(), next.getComponent().getClassName());
        ModifyActivity modify = (ModifyActivity) AppHarness.launch(next);
        ((EditText) modify.findViewById(R.id.edt_modify_new_psd)).setText(currentPass);
        ((EditText) modify.findViewById(R.id.edt_modify_new_email)).setText(value);
        ((EditText) modify.findViewById(R.id.edt_modify_password_sec)).setText(value);
        modify.findViewById(R.id.btn_modify_sure).performClick();
        return modify;
    }

    /**
     * Polls isFinishing for up to 5000 ms and returns await's result. Success is read from the
     * screen closing itself.
     */
    private static boolean finishes(final ModifyActivity modify) throws Exception {
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return modify.isFinishing();
            }
        }, 5000);
    }

    @Test
    public void mailPasswordAndPhoneChangeWithTheCurrentPassword() throws Exception {
        server.addUser("changer1", "123456", "changer1@mail.example");
        MainActivity main = logInToMain("changer1", "123456");
        main.findViewById(R.id.btn_mainactivity_my).performClick();
        // The looper is idled so that the My page's rows exist before change clicks them.
        shadowOf(Looper.getMainLooper()).idle();

        // With a wrong current password the failure toast shows, the screen stays open, and the
        // mail on the server is unchanged.
        ModifyActivity wrong = change(main, R.id.rl_my_email_fragment, "999999", "new1@mail.example");
        assertTrue(toastShown(wrong.getString(R.string.modify_activity_modify_failure)));
        assertFalse(wrong.isFinishing());
        assertEquals("a wrong current password changes nothing", "changer1@mail.example", server.user("changer1").get("mail"));

        assertTrue(finishes(change(main, R.id.rl_my_email_fragment, "123456", "new1@mail.example")));
        assertEquals("new1@mail.example", server.user("changer1").get("mail"));
        // A successful change also saves the new value in the uesrIsLogin preferences, as the mail
        // and mobile checks show.
        assertEquals("new1@mail.example", prefs("uesrIsLogin").getString("mail", ""));

        assertTrue(finishes(change(main, R.id.rl_my_phone_fragment, "123456", "13700000001")));
        assertEquals("13700000001", server.user("changer1").get("mobile"));
        assertEquals("13700000001", prefs("uesrIsLogin").getString("mobile", ""));

        // the rules apply to the new password: a too short one is refused and nothing is sent
        ModifyActivity tooShort = change(main, R.id.rl_my_pass_fragment, "123456", "b2");
        assertTrue(toastShown(tooShort.getString(R.string.password_to_short)));
        assertFalse(tooShort.isFinishing());
        assertEquals("123456", server.user("changer1").get("pass"));
        assertTrue(finishes(change(main, R.id.rl_my_pass_fragment, "123456", "654321")));
        assertEquals("654321", server.user("changer1").get("pass"));
    }

    @Test
    public void weiboAccountBindsAPhoneAfterSigningInAgain() throws Exception {
        LoginActivity login = (LoginActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The Weibo button signs in without a name or password. The user's name is then read from
        // the preferences to look up the server record.
        login.findViewById(R.id.btn_login_weibo).performClick();
        Intent main = AppHarness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String name = prefs("uesrIsLogin").getString("name", "");
        // the main screen asks a third-party account without a phone to bind one
        AppHarness.launch(main);
        // Launching the main screen immediately starts ModifyActivity, described with the
        // third_set_phone text.
        Intent prompt = AppHarness.nextStarted(5000);
        assertNotNull(prompt);
        assertEquals(ModifyActivity.class.getName(), prompt.getComponent().getClassName());
        ModifyActivity modify = (ModifyActivity) AppHarness.launch(prompt);
        assertTrue(AppHarness.describe(modify).contains(modify.getString(R.string.third_set_phone)));

        ((EditText) modify.findViewById(R.id.edt_modify_new_email)).setText("13600000002");
        modify.findViewById(R.id.btn_modify_sure).performClick();
        assertTrue(finishes(modify));
        assertEquals("13600000002", server.user(name).get("mobile"));
        // After binding, the preferences record "phone" as "true".
        assertEquals("true", prefs("uesrIsLogin").getString("phone", ""));
    }
}
