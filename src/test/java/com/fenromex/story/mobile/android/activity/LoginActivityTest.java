/*
 * Tests the login screen against the StubServer that AppHarness provides before each test. Results
 * are read back from the server's user records and from the app's shared preferences "uesrIsLogin"
 * and "guestIsLogin". Name-and-password login is checked for the stored session headers, the
 * per-user database named after the uid and the switch to the main screen. Bad input must leave no
 * session. Guest try-out and the social sign-in buttons must create a server account the first
 * time and log the same account in later, and MyApplication's referral flag shows whether a login
 * made a new account.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.AccountSteps.logInToMain;
import static com.fenromex.story.mobile.android.AccountSteps.loginScreen;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.tapLogin;
import static com.fenromex.story.mobile.android.AccountSteps.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Logging in with name and password, as a guest, and through QQ, Weibo and Baidu, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server's user records are read before and after each action; for example the
        // "sessions" count shows whether a login was accepted.
        server = AppHarness.server();
        AppHarness.host();
    }

    @Test
    public void loginStoresTheSessionAndTheBabyInfoAndOpensMain() throws Exception {
        String uid = (String) server.user("test").get("uid");
        // baby info kept on this device from an earlier session, in the user's own database
        DBManager db = new DBManager(RuntimeEnvironment.getApplication(), uid + ".db");
        BabyInformation old = new BabyInformation();
        // "m" differs from the server's "f". Since the table ends with exactly one row holding
        // "f", login must replace this row rather than add a second one.
        old.setSex("m");
        db.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, old);
        int sessions = (Integer) server.user("test").get("sessions");

        MainActivity main = logInToMain("test", "123456");

        SharedPreferences user = prefs("uesrIsLogin");
        assertEquals("1", user.getString("isLogin", ""));
        assertEquals(uid, user.getString("uid", ""));
        // The Cookie value must be session_name, "=", then sessid, built from the two values
        // stored beside it.
        assertEquals(user.getString("session_name", "") + "=" + user.getString("sessid", ""), user.getString("Cookie", ""));
        // The default "-" for token means that, if both keys were missing, the comparison of "-"
        // with "" would fail instead of passing.
        assertEquals(user.getString("token", "-"), user.getString("X-CSRF-Token", ""));
        assertEquals("13800000000", user.getString("mobile", ""));
        // A successful login adds exactly one session on the server.
        assertEquals(sessions + 1, server.user("test").get("sessions"));
        // the baby info from the server is in the database the app reads for this user
        assertEquals(uid + ".db", DBHelper.getDBName(main));
        List<?> rows = new DBManager(main, DBHelper.getDBName(main))
                .query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
        assertEquals(1, rows.size());
        BabyInformation baby = (BabyInformation) rows.get(0);
        assertEquals("f", baby.getSex());
        assertEquals(2020, baby.getSchoolYear());
        // The expected value is the epoch milliseconds of 2014-05-01 parsed in the JVM's default
        // time zone, so the app must store the birth date the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2014-05-01").getTime(), baby.getBrith());
        assertTrue(AppHarness.describe(main).contains("我的"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsStayOnTheLoginScreen() throws Exception {
        int sessions = (Integer) server.user("test").get("sessions");
        LoginActivity login = loginScreen();
        tapLogin(login, "test", "");
        assertTrue(toastShown(login.getString(R.string.login_activity_no_null)));

        tapLogin(login, "test", "654321");
        assertTrue(toastShown(login.getString(R.string.screens_login_password_error)));
        assertEquals("the server refused the login", sessions, server.user("test").get("sessions"));
        // No activity may start within the short wait given to nextStarted.
        assertNull(AppHarness.nextStarted(200));
        assertFalse(login.isFinishing());
        // The default "-1" tells a missing isLogin apart from any value the app writes.
        assertEquals("-1", prefs("uesrIsLogin").getString("isLogin", "-1"));
    }

    @Test
    public void guestTryOutMakesAnAccountOnceThenLogsItInAgain() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_login_try).performClick();
        Intent next = AppHarness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences guest = prefs("guestIsLogin");
        String name = guest.getString("name", "");
        // The name is also the assertion message, so a failure shows it.
        assertTrue(name, name.startsWith("uuv"));
        assertEquals("0", guest.getString("is_set_pass", ""));
        assertEquals(name, prefs("uesrIsLogin").getString("name", ""));
        Map<String, Object> account = server.user(name);
        // A guest account's password equals its name, and its mail is the name followed by
        // MyConstant.GST_MAIL.
        assertEquals(name, account.get("pass"));
        assertEquals(name + MyConstant.GST_MAIL, account.get("mail"));
        assertTrue("a new account asks for a referral code", MyApplication.getInstance().isToSendRecommend());
        MyApplication.getInstance().setToSendRecommend(false);

        // the next start routes a guest session to the login screen, where 试用 logs the same account in
        Intent again = new Intent(login, LoginActivity.class).putExtra("is_gst", 1);
        // "is_gst" 1 sends the second login screen down the guest path, which shows the
        // guest-again toast.
        LoginActivity second = (LoginActivity) AppHarness.launch(again);
        assertTrue(toastShown(second.getString(R.string.screens_login_guest_again)));
        second.findViewById(R.id.btn_login_try).performClick();
        next = AppHarness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The username of the last ss/user/login request proves the second try-out reused the
        // first account.
        assertEquals(name, ((Map<?, ?>) server.lastRequest("ss/user/login").get("params")).get("username"));
        assertFalse(MyApplication.getInstance().isToSendRecommend());
    }

    @Test
    public void qqWeiboAndBaiduLogInThroughTheirSignInServices() throws Exception {
        // QQ appears at indexes 0 and 3, so the loop first makes a QQ account and later logs the
        // same one in again.
        int[] buttons = {R.id.btn_login_qq, R.id.btn_login_weibo, R.id.btn_login_baidu, R.id.btn_login_qq};
        String[] prefixes = {"uuuqq", "uuuxl", "uuubd", "uuuqq"};
        for (int i = 0; i < buttons.length; i++) {
            // The flag is cleared before each click, so the value checked below reflects only this
            // login.
            MyApplication.getInstance().setToSendRecommend(false);
            LoginActivity login = (LoginActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
            login.findViewById(buttons[i]).performClick();
            Intent next = AppHarness.nextStarted(5000);
            assertNotNull(prefixes[i], next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            String name = prefs("uesrIsLogin").getString("name", "");
            assertTrue(name, name.startsWith(prefixes[i]));
            // The openid is the name without its five-character prefix; for example "uuuqqAB12"
            // gives "AB12".
            assertEquals(name.substring(5), server.user(name).get("openid"));
            // Only index 0, the QQ login that made the account, may set the referral flag.
            if (buttons[i] == R.id.btn_login_qq) {
                // the first QQ login makes the account (no other test logs in with QQ), the second reaches it
                assertEquals(name, i == 0, MyApplication.getInstance().isToSendRecommend());
            }
        }
    }
}
