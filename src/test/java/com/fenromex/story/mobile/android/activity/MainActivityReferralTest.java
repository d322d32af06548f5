/*
 * Makes a guest account through try-out, which counts as a new account, and checks the referral
 * prompt on the main screen. Entering the "vip" user's referral code must add 50 points to that
 * user. It must also leave a "userreferral" node whose title is the code and whose uid is the new
 * account's. A second launch of the main screen must not ask again.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.AccountSteps.await;
import static com.fenromex.story.mobile.android.AccountSteps.loginScreen;
import static com.fenromex.story.mobile.android.AccountSteps.prefs;
import static com.fenromex.story.mobile.android.AccountSteps.tapDialogButton;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenromex.story.mobile.android.AccountSteps;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** A newly made account is asked once for a referral code, which rewards the code's owner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityReferralTest {
    @Test
    public void newAccountEntersAReferralCodeOnce() throws Exception {
        final StubServer server = AppHarness.server();
        AppHarness.host();
        // The points are read before entering the code so the reward can be checked as an exact
        // increase.
        final int points = (Integer) server.user("vip").get("points");
        String code = (String) server.user("vip").get("rid");
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_login_try).performClick();
        Intent toMain = AppHarness.nextStarted(5000);
        MainActivity main = (MainActivity) AppHarness.launch(toMain);
        assertTrue(AppHarness.describe(main).contains(main.getString(R.string.write_recommend_code)));

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text)).setText(code);
        tapDialogButton(main.getString(R.string.my_alert_dialog_sure));
        // The reward arrives asynchronously, so the test polls, with a limit of 5000 passed to
        // await, until the points equal the old value plus 50.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("vip").get("points").equals(points + 50);
            }
        }, 5000));
        String uid = prefs("uesrIsLogin").getString("uid", "");
        boolean stored = false;
        for (Map<String, Object> node : server.nodes().values()) {
            // With |= the flag stays true once any node matches; type, title and uid must all
            // match on that same node.
            stored |= "userreferral".equals(node.get("type")) && code.equals(node.get("title")) && uid.equals(node.get("uid"));
        }
        assertTrue(stored);

        // A copy of the same intent starts a second main screen, which must not show the prompt
        // again.
        MainActivity again = (MainActivity) AppHarness.launch(new Intent(toMain));
        assertFalse("asked only once", AppHarness.describe(again).contains(main.getString(R.string.write_recommend_code)));
    }
}
