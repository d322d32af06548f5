/*
 * Checks the wallet screens against values set on the stub server. setWallet takes the user, a
 * points value and a balance in cents, and the screens must show the balance in yuan with two
 * decimals: 1234 shows as 12.34. The first test goes from the deposit screen's web page into the
 * payment screen and reads the offered method codes from its adapter. It then pays with the first
 * method and expects a failure toast, exactly one more order request, and an unchanged balance.
 * The second test checks that 1205 cents shows as 12.05. PaySteps.newProcess runs after every
 * test.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.open;
import static com.fenromex.story.mobile.android.PaySteps.sent;
import static com.fenromex.story.mobile.android.PaySteps.tap;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.toasted;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.PaymentMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** My › User › balance shows the server's balance; Add › deposition list › [buyrefill] offers Alipay and WeChat only. */
@RunWith(RobolectricTestRunner.class)
public class DepositionActivityTest {
    /**
     * Runs after each test, including a failed one.
     */
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceShownAndAnUnpaidTopUpAddsNothing() throws Exception {
        String user = newUser();
        AppHarness.server().setWallet(user, 100, 1234);
        Activity main = login(user, "123456");
        myUser(main);
        // Polled with a 5000 ms limit rather than read once, because the field may be filled after
        // the tab shows.
        until("the balance", 5000, () -> text(main, R.id.tv_user_fragement_yuan).equals("12.34元"));

        Activity deposit = tapOpen(main.findViewById(R.id.deposite), DepositionActivity.class);
        assertEquals("12.34", text(deposit, R.id.amount));
        assertEquals("12.34", text(deposit, R.id.balance));
        // With only the cents balance set, the gift balance is expected to show as zero.
        assertEquals("0.00", text(deposit, R.id.giftbalance));

        Activity page = tapOpen(deposit.findViewById(R.id.x), WebViewForAllActivity.class);
        // The link with this text in the deposition-list web view is expected to start the payment
        // screen.
        tapLink(webView(page, "deposition-list"), "[buyrefill]", "充值10元");
        final PaymentActivity pay = (PaymentActivity) open(AppHarness.nextStarted(3000), PaymentActivity.class);
        ListView list = pay.findViewById(R.id.payment_listview);
        // The methods are read only after the adapter exists; before that getAdapter returns null.
        until("the payment methods", 5000, () -> list.getAdapter() != null);
        List<String> methods = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            methods.add(((PaymentMethod) list.getAdapter().getItem(i)).getMethod());
        }
        // The order and exact codes matter, since the list is compared as its toString form.
        assertEquals("a top-up is paid with money only", "[services_alipay, services_wx_pay]", methods.toString());
        assertTrue(AppHarness.describe(pay).contains("10.00"));

        int orders = sent("ss/createAliOrder").size();
        shadowOf(list).performItemClick(0);
        tap(pay.findViewById(R.id.buy));
        // The failure toast is the sign that the payment attempt has finished.
        until("Alipay's answer", 10000, () -> toasted("支付失败"));
        // Exactly one order request was sent.
        assertEquals(orders + 1, sent("ss/createAliOrder").size());
        // The unpaid order leaves the account at 1234 cents.
        assertEquals(1234, account(user).getInt("balance"));
    }

    @Test
    public void centsBelowTenKeepTheirLeadingZero() throws Exception {
        String user = newUser();
        // 1205 cents checks that 5 cents is printed as 05, giving 12.05 and not 12.5.
        AppHarness.server().setWallet(user, 100, 1205);
        Activity main = login(user, "123456");
        myUser(main);
        until("the balance", 5000, () -> text(main, R.id.tv_user_fragement_yuan).equals("12.05元"));

        Activity deposit = tapOpen(main.findViewById(R.id.deposite), DepositionActivity.class);
        assertEquals("12.05", text(deposit, R.id.balance));
    }
}
