/*
 * Tests registration against the stub server in three scenarios: a new account made with the SMS
 * code texted to the phone, refusals for a wrong code, a taken name and a reserved name, and a
 * guest try-out account turned into a real one. Before each test, setUp takes the shared stub
 * server and calls AppHarness.host(). Within a test, registerScreen reaches the form from the
 * login screen and fill completes it. When fill is given no code, it taps the code button and
 * polls the server until a code for that phone appears. Assertions then read the server's user
 * records, the app's shared preferences and the per-user database.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.AccountSteps.await;
import static com.fenromex.story.mobile.android.AccountSteps.loginScreen;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Registering with an SMS code, and a guest turning the try-out account into a real one. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAcitivityTest {
    /**
     * Set again before every test from the harness's shared server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
        AppHarness.host();
    }

    /**
     * Appends nanoTime mod 100000000 in base 36, at most six digits, so each run gets a fresh
     * name; for example 12345678 gives "mama7clzi".
     */
    private static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** The register screen, opened from the login screen's 注册账号 link. */
    private static RegisterAcitivity registerScreen() throws Exception {
        // Comes from the login screen so the register screen is reached through its real link.
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_login_register).performClick();
        Intent next = AppHarness.nextStarted(1000);
        assertEquals(RegisterAcitivity.class.getName(), next.getComponent().getClassName());
        return (RegisterAcitivity) AppHarness.launch(next);
    }

    /** Fills the form; taps 获取验证码 and waits for the code texted to the phone when code is null. */
    private String fill(Activity screen, String name, String mail, String phone, String code, String referral) throws Exception {
        set(screen, R.id.et_regist_name, name);
        set(screen, R.id.et_regist_psd, "secret1");
        set(screen, R.id.et_regist_psd_scd, "secret1");
        set(screen, R.id.et_regist_phoneromail, mail);
        set(screen, R.id.et_regist_phone_only, phone);
        set(screen, R.id.et_regist_recommend_code, referral);
        // A null code means take the real one: tap 获取验证码, then poll the stub until it has recorded
        // a code for this phone.
        if (code == null) {
            screen.findViewById(R.id.btn_regist_phone_code).performClick();
            final String number = phone;
            assertTrue("no code texted", await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.smsCode(number) != null;
                }
            }, 5000));
            // Reads the code the stub texted, once polling has seen it.
            code = server.smsCode(phone);
        }
        set(screen, R.id.et_regist_phone_code, code);
        ((CheckBox) screen.findViewById(R.id.cb_regiset_checkAgree)).setChecked(true);
        // Returns the code in use so a caller can derive a wrong one from it.
        return code;
    }

    private static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithTheTextedCodeMakesTheAccountAndLogsIn() throws Exception {
        RegisterAcitivity register = registerScreen();
        // The user-protocol link must start TermsActivity before the form is filled.
        register.findViewById(R.id.tv_user_protocol).performClick();
        Intent terms = AppHarness.nextStarted(1000);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        AppHarness.launch(terms);
        String name = unique("mama");
        // Notes the referrer's points now so the +50 reward can be checked afterwards.
        int referrerPoints = (Integer) server.user("test").get("points");
        // The referral code passed is the existing "test" user's rid.
        fill(register, name, "", "13912345678", null, (String) server.user("test").get("rid"));
        register.findViewById(R.id.btn_register_register).performClick();
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Map<String, Object> account = server.user(name);
        assertEquals("secret1", account.get("pass"));
        assertEquals("13912345678", account.get("mobile"));
        // With no e-mail typed, the server stores the name followed by the no-mail string
        // resource.
        assertEquals(name + register.getString(R.string.register_activitiy_user_no_mail), account.get("mail"));
        assertEquals("the referral code rewards its owner", referrerPoints + 50, server.user("test").get("points"));
        assertEquals(name, prefs("uesrIsLogin").getString("name", ""));
        // The local database file is named after the server uid, with ".db" appended.
        assertEquals(account.get("uid") + ".db", DBHelper.getDBName(register));
        // Registration leaves exactly one row in the baby-information table.
        assertEquals(1, new DBManager(register, DBHelper.getDBName(register))
                .query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null).size());
        // My › User reads the server's no-e-mail marker: this account has no e-mail set
        UserFragment page = MyTabSteps.openMy((MainActivity) AppHarness.launch(next), R.id.btn_fragmentmy_user);
        assertEquals("未设置", ((TextView) page.getView().findViewById(R.id.tv_user_fragement_email)).getText().toString());
    }

    @Test
    public void wrongCodeTakenOrReservedNamesAreRefused() throws Exception {
        RegisterAcitivity register = registerScreen();
        String name = unique("papa");
        String code = fill(register, name, "", "13912340000", null, "");
        set(register, R.id.et_regist_phone_code, code.equals("0000") ? "0001" : "0000");
        register.findViewById(R.id.btn_register_register).performClick();
        // The wrong code and the taken name below both give this same toast.
        assertTrue(toastShown(register.getString(R.string.register_acitivity_account_mail_had_registered)));
        assertNull("a wrong code makes no account", server.user(name));

        // "test" already exists; the refusal must leave its e-mail untouched.
        fill(register, "test", "", "13912340000", null, "");
        register.findViewById(R.id.btn_register_register).performClick();
        assertTrue(toastShown(register.getString(R.string.register_acitivity_account_mail_had_registered)));
        assertEquals("test@story.example", server.user("test").get("mail"));

        // Counts requests before the reserved-name attempt; "1234" is typed directly, so no SMS
        // request is added by fill.
        int requests = server.requests().size();
        fill(register, "uuuqq123456", "", "13912340000", "1234", "");
        register.findViewById(R.id.btn_register_register).performClick();
        assertTrue(toastShown(register.getString(R.string.username_error_3rd)));
        // Flushes queued main-looper work so any request it would send is counted before the
        // comparison.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a reserved name is refused before any request", requests, server.requests().size());
        // The screen stays open after the refusal.
        assertFalse(register.isFinishing());
    }

    @Test
    public void guestBecomesARealAccountFromTheUserPage() throws Exception {
        LoginActivity login = loginScreen();
        // The try button signs in as a guest and starts MainActivity.
        login.findViewById(R.id.btn_login_try).performClick();
        MainActivity main = (MainActivity) AppHarness.launch(AppHarness.nextStarted(5000));
        // Keeps the guest name and uid so renaming can be checked afterwards.
        String guest = prefs("guestIsLogin").getString("name", "");
        String uid = prefs("uesrIsLogin").getString("uid", "");

        main.findViewById(R.id.btn_mainactivity_my).performClick();
        // Lets the My tab's fragment attach before its e-mail row is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_my_email_fragment).performClick();
        Intent next = AppHarness.nextStarted(1000);
        assertEquals(RegisterAcitivity.class.getName(), next.getComponent().getClassName());
        // The extra marks that registration was opened from the user page.
        assertEquals("UserFragment", next.getStringExtra("UserFragment"));
        RegisterAcitivity register = (RegisterAcitivity) AppHarness.launch(next);

        String name = unique("baba");
        fill(register, name, name + "@mail.example", "13912349999", null, "");
        register.findViewById(R.id.btn_register_register).performClick();
        final RegisterAcitivity screen = register;
        // In this flow success closes the screen instead of starting MainActivity, so the test
        // polls for finishing.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        }, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Map<String, Object> account = server.user(name);
        // The uid is unchanged, so the guest record was renamed rather than a new account created.
        assertEquals("the guest account is renamed, not a new one", uid, account.get("uid"));
        assertEquals("secret1", account.get("pass"));
        assertNull(server.user(guest));
        assertEquals(name, prefs("uesrIsLogin").getString("name", ""));
        assertEquals(uid, prefs("uesrIsLogin").getString("uid", ""));
        // All guest preferences are cleared once the session moves to "uesrIsLogin".
        assertTrue("the guest session is moved", prefs("guestIsLogin").getAll().isEmpty());
    }
}
