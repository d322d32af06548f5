/*
 * Checks the points total on the My tab and the points history screen against the stub server. The
 * new user starts with a registration reward, and setWallet then sets the total to 130. The test
 * expects the history to list a 30-point adjustment above the first 100-point reward, newest
 * first. It waits for the tab to show 130分, opens IntegralActivity from the integral row, and
 * reads both UserPointsDetail items from the list adapter. PaySteps.newProcess runs after every
 * test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.UserPointsDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My › User shows the points total; its row opens the points history from userpoints_detail. */
@RunWith(RobolectricTestRunner.class)
public class IntegralActivityTest {
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    @Test
    public void pointsTotalAndHistory() throws Exception {
        String user = newUser();  // 100 points for registering
        // Setting 130 against the 100 already given is what makes the history expect a second
        // entry of 30.
        AppHarness.server().setWallet(user, 130, 0);
        Activity main = login(user, "123456");
        myUser(main);
        TextView total = main.findViewById(R.id.tv_user_fragement_baby_integral);
        // Polled with a 5000 ms limit because the total may be filled in after the tab shows.
        until("the points total", 5000, () -> total.getText().toString().equals("130分"));

        Activity history = tapOpen(main.findViewById(R.id.integral), IntegralActivity.class);
        ListView list = history.findViewById(R.id.may_listview);
        // The wait needs the list to be visible and to hold exactly 2 entries, so a partly loaded
        // list does not end it.
        until("the history", 5000, () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        UserPointsDetail newest = (UserPointsDetail) list.getAdapter().getItem(0);
        UserPointsDetail first = (UserPointsDetail) list.getAdapter().getItem(1);
        assertEquals("30", newest.getPoints());
        assertEquals("积分调整", newest.getOperation());
        assertEquals("100", first.getPoints());
        assertEquals("注册奖励", first.getOperation());
        String screen = AppHarness.describe(history);
        // The screen's text must also show the entry's description and its status, not just the
        // operation name.
        assertTrue(screen, screen.contains("注册奖励") && screen.contains("新用户注册赠送积分") && screen.contains("已审核"));
    }
}
