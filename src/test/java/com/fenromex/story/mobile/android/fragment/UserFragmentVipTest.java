/*
 * Buys a monthly membership from the user page and checks the VIP badge and end date.
 * membershipScreen goes from the VIP icon to the membership-list web page, taps the [buyvip] link
 * for 月度会员 and waits for the payment methods. payWith picks a method by name, presses buy and,
 * when given a password, types it into the dialog. A new user funded with 150 first sees Alipay
 * fail and a wrong password refused, with the account and badge unchanged. Then the right password
 * buys the month, leaving zero points, an expiry at least 29 days ahead, the member badge and the
 * end date shown.
 */
package com.fenromex.story.mobile.android.fragment;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.open;
import static com.fenromex.story.mobile.android.PaySteps.press;
import static com.fenromex.story.mobile.android.PaySteps.tap;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.toasted;
import static com.fenromex.story.mobile.android.PaySteps.typeInDialog;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.PaymentActivity;
import com.fenromex.story.mobile.android.activity.WebViewForAllActivity;
import com.fenromex.story.mobile.android.entity.PaymentMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** My › User › the VIP icon › membership list › [buyvip]; the VIP badge and its end date. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentVipTest {
    /**
     * Calls PaySteps.newProcess after each test.
     */
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    private static int badge(Activity main) {
        // The resource id that the badge drawable was made from, compared against image_vip_true
        // and image_vip_false.
        return shadowOf(((ImageView) main.findViewById(R.id.vip_iv)).getDrawable()).getCreatedFromResId();
    }

    private static PaymentActivity membershipScreen(Activity main) throws Exception {
        Activity page = tapOpen(main.findViewById(R.id.vip_iv), WebViewForAllActivity.class);
        tapLink(webView(page, "membership-list"), "[buyvip]", "月度会员");
        // Waits up to 3000 ms for the payment screen started by the link.
        final PaymentActivity pay = (PaymentActivity) open(AppHarness.nextStarted(3000), PaymentActivity.class);
        // The payment method list has no adapter until the methods load, so the wait lasts up to
        // 5000 ms.
        until("the payment methods", 5000, () -> ((ListView) pay.findViewById(R.id.payment_listview)).getAdapter() != null);
        return pay;
    }

    private static void payWith(PaymentActivity pay, String name, String password) {
        ListView list = pay.findViewById(R.id.payment_listview);
        // Clicks every method whose name matches; if none matches, buy is pressed without a new
        // choice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PaymentMethod) list.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        tap(pay.findViewById(R.id.buy));
        // Null means no password is typed, as for Alipay here.
        if (password != null) {
            typeInDialog(password);
            press("确定");
        }
    }

    @Test
    public void buyingMembershipTurnsOnTheVipBadgeAndEndDate() throws Exception {
        String user = newUser();
        // The funding equals one month's price, which the zero points expected after buying rely
        // on.
        AppHarness.server().setWallet(user, 150, 0);  // a month costs 15.00 yuan or 150 points
        Activity main = login(user, "123456");
        myUser(main);
        TextView ends = main.findViewById(R.id.day_vip);
        assertEquals(R.drawable.image_vip_false, badge(main));
        String before = ends.getText().toString();

        PaymentActivity pay = membershipScreen(main);
        payWith(pay, "支付宝", null);
        // The same payment screen stays open after Alipay's failure toast, so points are tried on
        // it next.
        until("Alipay's answer", 10000, () -> toasted("支付失败"));
        // 000000 is a wrong password, so the purchase is refused and the screen closes.
        payWith(pay, "积分支付", "000000");
        until("the refusal", 5000, pay::isFinishing);
        assertFalse("a refused membership is reported bought", toasted("购买成功"));
        assertEquals("still no membership", 0, account(user).getLong("expires"));
        assertEquals(R.drawable.image_vip_false, badge(main));

        // The refused screen has finished, so a new one is opened for the second try.
        PaymentActivity again = membershipScreen(main);
        payWith(again, "积分支付", "123456");
        until("the purchase", 5000, again::isFinishing);
        assertTrue(toasted("购买成功"));
        long expires = account(user).getLong("expires");
        // expires is in epoch seconds and must be at least 29 days ahead: 29 × 86400 = 2,505,600
        // seconds past now.
        assertTrue(expires > System.currentTimeMillis() / 1000 + 29 * 86400L);
        assertEquals(0, account(user).getInt("points"));
        // The badge updates on its own, so the test polls for up to 5000 ms.
        until("the badge", 5000, () -> badge(main) == R.drawable.image_vip_true);
        // Seconds are turned into milliseconds and formatted as yyyy-MM-dd in the default time
        // zone; the end date text must start with that date.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(expires * 1000));
        assertTrue(ends.getText() + " (was " + before + ")", ends.getText().toString().startsWith(date) && ends.getText().toString().endsWith("到期"));
    }
}
