/*
 * Checks the forgotten-password flow against the stub server's mail log. The test opens
 * ForgetPasswordActivity from the login screen's forget link and first submits an unknown address.
 * It expects a failure toast naming that address, no new mail, and the screen still open. It then
 * submits a known address and expects the sent toast and exactly one new mail to that address,
 * whose body holds the reset path with the user's uid. The screen must then finish. mails is the
 * count taken before both submits, so sent.get(mails) is the first mail added afterwards.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.AccountSteps.await;
import static com.fenromex.story.mobile.android.AccountSteps.loginScreen;
import static com.fenromex.story.mobile.android.AccountSteps.toastShown;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The forgotten-password screen asks the server to mail a reset link to the account's address. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {
    @Test
    public void resetLinkIsMailedToTheAccountOrTheUnknownAccountReported() throws Exception {
        StubServer server = AppHarness.server();
        AppHarness.host();
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_login_forget).performClick();
        Intent next = AppHarness.nextStarted(1000);
        assertEquals(ForgetPasswordActivity.class.getName(), next.getComponent().getClassName());
        ForgetPasswordActivity screen = (ForgetPasswordActivity) AppHarness.launch(next);
        // The mail count before any submit, used by both halves of the test.
        int mails = server.mails().size();

        ((EditText) screen.findViewById(R.id.et_forget_account)).setText("nobody@mail.example");
        screen.findViewById(R.id.rl_forget_sure).performClick();
        // await polls the Callable with a 5000 ms limit.
        assertTrue("the server's refusal is shown", await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                // No toast may have been shown yet, so null is checked before the string tests.
                return toast != null && toast.startsWith("找回密码失败") && toast.contains("nobody@mail.example");
            }
        }, 5000));
        // The refused address added no mail, and the screen stays open for another try.
        assertEquals(mails, server.mails().size());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.et_forget_account)).setText("test@story.example");
        screen.findViewById(R.id.rl_forget_sure).performClick();
        assertTrue(toastShown(screen.getString(R.string.forget_password_sent)));
        List<Map<String, Object>> sent = server.mails();
        assertEquals(mails + 1, sent.size());
        assertEquals("test@story.example", sent.get(mails).get("to"));
        // The body must hold the user/reset/ path, the uid and a trailing slash, so a uid that is
        // only a prefix of a longer one does not match.
        assertTrue(sent.get(mails).get("body").toString().contains("user/reset/" + server.user("test").get("uid") + "/"));
        assertTrue(screen.isFinishing());
    }
}
