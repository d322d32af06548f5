/*
 * Covers the user page on the My tab for a signed-in member and for a guest. The helper text reads
 * a TextView, click taps a view and returns the activity it starts, and opens checks and launches
 * that activity. The first test signs in as vip, stores an unread notice and waits for the balance
 * and VIP end date to load. It then checks the fields, badge and notice dot before trying each
 * link in turn. The second test enters as a guest and expects protected rows to send to
 * registration, then signs in a new account and logs it out.
 */
package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zhang.blue.BlueActivity;
import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.BabyInformationActivity;
import com.fenromex.story.mobile.android.activity.BackUpActivity;
import com.fenromex.story.mobile.android.activity.BoughtListActivity;
import com.fenromex.story.mobile.android.activity.DepositionActivity;
import com.fenromex.story.mobile.android.activity.IntegralActivity;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.MatchListActivity;
import com.fenromex.story.mobile.android.activity.ModifyActivity;
import com.fenromex.story.mobile.android.activity.PullListActivity;
import com.fenromex.story.mobile.android.activity.RegisterAcitivity;
import com.fenromex.story.mobile.android.activity.TaskListActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TablePushInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My › User, the account overview and its links. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    private static String text(UserFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static Intent click(UserFragment page, int id) throws InterruptedException {
        // Empties the record of activities already started, waiting zero ms each time, so the
        // intent read after the click is the one it caused.
        while (AppHarness.nextStarted(0) != null) {
        }
        page.getView().findViewById(id).performClick();
        // Waits up to 1000 ms; the failure message names the clicked view by its resource entry
        // name.
        Intent intent = AppHarness.nextStarted(1000);
        assertNotNull("nothing opened for " + page.getResources().getResourceEntryName(id), intent);
        return intent;
    }

    /** Clicks the row, checks the screen it starts, and opens that screen. */
    private static Intent opens(UserFragment page, int id, Class<? extends Activity> screen) throws Exception {
        Intent intent = click(page, id);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Launching proves the screen really opens: its description starts with "[" and the
        // activity's simple name.
        Activity opened = AppHarness.launch(intent);
        assertTrue(AppHarness.describe(opened).startsWith("[" + screen.getSimpleName() + "]"));
        // Finishes the opened screen before the caller tries the next row.
        opened.finish();
        return intent;
    }

    @Test
    public void showsTheAccountAndEveryLinkOpensItsScreen() throws Exception {
        MainActivity main = MyTabSteps.signIn("vip", "123456");
        // An unread notice, with state "new", is stored in the user's own database before the page
        // opens, so the page should show the notice dot.
        TablePushInformation notice = new TablePushInformation();
        notice.setNoticeTitle("新故事");
        notice.setNoticeType("文本");
        notice.setNoticeText("今晚听小王子");
        notice.setNoticeState("new");
        notice.setNoticeTime(System.currentTimeMillis());
        new DBManager(main, DBHelper.getDBName(main)).insertStoryInformation(TablePushInformation.tableName, notice);
        UserFragment page = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        // The balance and end date load after the page opens, so the test waits up to 20000 ms for
        // both before checking anything.
        MyTabSteps.waitFor(() -> text(page, R.id.tv_user_fragement_yuan).endsWith("元") && text(page, R.id.day_vip).endsWith("到期"), 20000);

        assertEquals("vip", text(page, R.id.tv_user_fragement_user_name));
        assertEquals("已设置", text(page, R.id.tv_user_fragement_email));
        assertEquals("已设置", text(page, R.id.tv_user_fragement_pass_state));
        // The points text is digits followed by 分, such as 120分; the balance may have a decimal
        // part, so both 15元 and 15.00元 match.
        assertTrue(text(page, R.id.tv_user_fragement_baby_integral).matches("\\d+分"));
        assertTrue(text(page, R.id.tv_user_fragement_yuan).matches("\\d+(\\.\\d+)?元"));
        assertTrue(text(page, R.id.day_vip).endsWith("到期"));
        ImageView vip = page.getView().findViewById(R.id.vip_iv);
        // A member's badge is made from image_vip_true.
        assertEquals(R.drawable.image_vip_true, shadowOf(vip.getDrawable()).getCreatedFromResId());
        ImageView dot = page.getView().findViewById(R.id.iv_icon_user_push_information);
        // The dot's background is the have-notice picture, because of the notice stored above.
        assertEquals(R.drawable.iv_icon_user_push_information_have, shadowOf(dot.getBackground()).getCreatedFromResId());

        // Email, password and phone all open ModifyActivity, told apart by action "0", "1" and
        // "2".
        assertEquals("0", opens(page, R.id.rl_my_email_fragment, ModifyActivity.class).getStringExtra("action"));
        assertEquals("1", opens(page, R.id.rl_my_pass_fragment, ModifyActivity.class).getStringExtra("action"));
        assertEquals("2", opens(page, R.id.rl_my_phone_fragment, ModifyActivity.class).getStringExtra("action"));
        opens(page, R.id.rl_my_baby_fragment, BabyInformationActivity.class);
        opens(page, R.id.integral, IntegralActivity.class);
        opens(page, R.id.deposite, DepositionActivity.class);
        // The VIP badge opens the server's membership-list page in the web screen.
        assertEquals(AppHarness.server().url() + "membership-list", opens(page, R.id.vip_iv, WebViewForAllActivity.class).getStringExtra("url"));
        opens(page, R.id.push_information, PullListActivity.class);
        opens(page, R.id.task_list, TaskListActivity.class);
        opens(page, R.id.match_list, MatchListActivity.class);
        opens(page, R.id.bougnt_product, BoughtListActivity.class);
        opens(page, R.id.blue_rl, BlueActivity.class);
        opens(page, R.id.backup, BackUpActivity.class);
    }

    @Test
    public void guestIsSentToRegisterAndLogoutEndsTheSession() throws Exception {
        AppHarness.host();
        AppHarness.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's try button starts the app as a guest without an account.
        login.findViewById(R.id.btn_login_try).performClick();
        // Waits up to 20000 ms for the main activity to be started.
        Intent next = AppHarness.nextStarted(20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserFragment guestPage = MyTabSteps.openMy((MainActivity) AppHarness.launch(next), R.id.btn_fragmentmy_user);
        assertEquals("游  客", text(guestPage, R.id.tv_user_fragement_user_name));
        // Each of these four rows sends a guest to RegisterAcitivity, with "UserFragment" as the
        // value of the "UserFragment" extra.
        for (int row : new int[]{R.id.rl_my_baby_fragment, R.id.backup, R.id.blue_rl, R.id.push_information}) {
            Intent register = click(guestPage, row);
            assertEquals(RegisterAcitivity.class.getName(), register.getComponent().getClassName());
            assertEquals("UserFragment", register.getStringExtra("UserFragment"));
        }

        String name = MyTabSteps.newAccount("out");
        UserFragment page = MyTabSteps.openMy(MyTabSteps.signIn(name, "123456"), R.id.btn_fragmentmy_user);
        page.getView().findViewById(R.id.btn_my_logout_fragment).performClick();
        // R.id.x is the confirm button in the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.x).performClick();
        Intent toLogin = AppHarness.nextStarted(20000);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // A logout request must have reached the server.
        assertNotNull(AppHarness.server().lastRequest("ss/user/logout"));
        // The default "" separates a missing key from the "0" that logout writes.
        assertEquals("0", RuntimeEnvironment.getApplication().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("isLogin", ""));
    }
}
