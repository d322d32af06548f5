/*
 * Follows a logout from the My tab's user page and the next login on the same device. The server
 * user leaver1 is added and signed in, and the test confirms one session on the server. Logging
 * out through the confirm dialog must bring that to zero, leave only isLogin=0 in the uesrIsLogin
 * preferences, finish the main activity and start the login screen. The test then writes a baby
 * record into leaver1's database and logs in as vip on that login screen. It expects vip's own
 * database to be in use and to hold no baby records.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.AccountSteps.logIn;
import static com.fenromex.story.mobile.android.AccountSteps.logInToMain;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Logging out from My › User ends the session on the server and here, and opens the login screen for the next account. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentAccountTest {
    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        StubServer server = AppHarness.server();
        AppHarness.host();
        server.addUser("leaver1", "123456", "leaver1@mail.example");
        MainActivity main = logInToMain("leaver1", "123456");
        // Exactly one server session exists once the login succeeds.
        assertEquals(1, server.user("leaver1").get("sessions"));

        main.findViewById(R.id.btn_mainactivity_my).performClick();
        // Runs the queued main-thread work so the My tab and its user page exist before the logout
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView logout = main.findViewById(R.id.btn_my_logout_fragment);
        assertEquals("退出当前账号", logout.getText().toString());
        logout.performClick();
        assertTrue(AppHarness.describe(main).contains("您确定要退出吗？"));
        tapDialogButton("确定");

        // Waits up to 5000 ms for the activity the logout starts.
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.user("leaver1").get("sessions"));
        // The whole preferences file must hold only isLogin set to 0.
        assertEquals("{isLogin=0}", prefs("uesrIsLogin").getAll().toString());
        assertTrue(main.isFinishing());

        // the next account on this device opens its own database, not the previous user's
        DBManager leaverDb = new DBManager(main, server.user("leaver1").get("uid") + ".db");
        leaverDb.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, new BabyInformation());
        LoginActivity login = (LoginActivity) AppHarness.launch(next);
        assertEquals(MainActivity.class.getName(), logIn(login, "vip", "123456").getComponent().getClassName());
        // The database name now follows vip's uid, not leaver1's.
        assertEquals(server.user("vip").get("uid") + ".db", DBHelper.getDBName(login));
        assertTrue(new DBManager(login, DBHelper.getDBName(login))
                .query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null).isEmpty());
    }
}
