/*
 * Drives the app under Robolectric through buying one story from the story web page's [buy] link,
 * against the harness server that holds each user's wallet. buyScreen reaches the payment screen,
 * and paymentScreen waits until the server's method list arrives. payWith and password then pick a
 * method and answer the prompt, and row looks the story up in the local library to see whether it
 * was queued. Each test buys the SEABED product, then checks the wallet, the library row and, for
 * the balance purchase, the downloaded file; endProcess runs after each one.
 */
package com.fenromex.story.mobile.android.activity;

import static com.fenromex.story.mobile.android.PaySteps.account;
import static com.fenromex.story.mobile.android.PaySteps.idle;
import static com.fenromex.story.mobile.android.PaySteps.login;
import static com.fenromex.story.mobile.android.PaySteps.myUser;
import static com.fenromex.story.mobile.android.PaySteps.newUser;
import static com.fenromex.story.mobile.android.PaySteps.open;
import static com.fenromex.story.mobile.android.PaySteps.press;
import static com.fenromex.story.mobile.android.PaySteps.sent;
import static com.fenromex.story.mobile.android.PaySteps.stories;
import static com.fenromex.story.mobile.android.PaySteps.tap;
import static com.fenromex.story.mobile.android.PaySteps.tapLink;
import static com.fenromex.story.mobile.android.PaySteps.tapOpen;
import static com.fenromex.story.mobile.android.PaySteps.toasted;
import static com.fenromex.story.mobile.android.PaySteps.typeInDialog;
import static com.fenromex.story.mobile.android.PaySteps.until;
import static com.fenromex.story.mobile.android.PaySteps.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.PaySteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.PaymentMethod;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Buying a story from the web [buy] link, then its download. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Runs after every test, passed or failed, so PaySteps.newProcess is reached even when an
     * assertion stops a test midway.
     */
    @After
    public void endProcess() throws Exception {
        PaySteps.newProcess();
    }

    /**
     * The tests show the price in wallet units: a balance of 500 drops to 200, so 3.00 counts as
     * 300, and the points test buys once it reaches exactly 30 points.
     */
    private static final String SEABED = "海底两万里";  // product 1, 3.00 yuan or 30 points, sold on its own

    /** Story › Home › [buy] on the story › "continue?" › the payment screen with the methods the server lists. */
    static PaymentActivity buyScreen(Activity main, String title) throws Exception {
        main.findViewById(R.id.btn_mainactivity_story).performClick();
        // Gives the click's posted work 50 ms before the web view is searched; tapLink picks the
        // [buy] link that belongs to the given title.
        idle(50);
        tapLink(webView(main, "main"), "[buy]", title);
        // '确定' confirms the continue dialog; the payment screen is then taken from the next
        // started intent, waiting at most 3000 ms for it.
        press("确定");
        return paymentScreen(AppHarness.nextStarted(3000));
    }

    /** The payment screen the app started, once it lists the methods the server gives. */
    public static PaymentActivity paymentScreen(Intent started) throws Exception {
        // The method list's adapter is set only once the server's answer is in, so a null adapter
        // means the methods are still loading; the wait lasts at most 5000 ms.
        final PaymentActivity pay = (PaymentActivity) open(started, PaymentActivity.class);
        until("the payment methods", 5000, () -> methods(pay).getAdapter() != null);
        return pay;
    }

    static ListView methods(PaymentActivity pay) {
        return pay.findViewById(R.id.payment_listview);
    }

    /** Taps the method's row (by the name shown) and Buy. */
    static void payWith(PaymentActivity pay, String name) {
        ListView list = methods(pay);
        // Every row is checked and each one whose shown name equals name is clicked in turn; with
        // no match nothing is clicked, but Buy is still tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PaymentMethod) list.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        tap(pay.findViewById(R.id.buy));
    }

    /** Answers the password prompt. */
    static void password(String password) {
        // typeInDialog fills the open prompt and '确定' submits it; the outcome arrives later as a
        // toast, which the tests wait for.
        typeInDialog(password);
        press("确定");
    }

    static StoryInformation row(String title) {
        // Linear search of the local library by title; null means the story is not there, which
        // the tests use as "not bought" and poll on until a purchase queues it.
        for (StoryInformation s : stories()) {
            if (title.equals(s.getStoryName())) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void balancePurchaseDownloadsTheStory() throws Exception {
        String user = newUser();
        // The wallet starts at 0 points and 500 balance, so the 3.00 price (300) leaves 200, as
        // asserted after paying.
        AppHarness.server().setWallet(user, 0, 500);
        Activity main = login(user, "123456");
        PaymentActivity pay = buyScreen(main, SEABED);
        String screen = AppHarness.describe(pay);
        // The screen text must show the title, the price 3.00 and the balance method before
        // anything is paid.
        assertTrue(screen, screen.contains(SEABED) && screen.contains("3.00") && screen.contains("余额支付"));

        payWith(pay, "余额支付");
        password("123456");
        // A successful purchase closes the payment screen, so isFinishing is the signal to go on.
        until("the purchase", 5000, pay::isFinishing);
        assertTrue(toasted("支付成功"));
        assertEquals(200, account(user).getInt("balance"));
        until("the story queued", 5000, () -> row(SEABED) != null);
        StoryInformation story = row(SEABED);
        // The row starts in the DOWNLOAD_WAITE state, and its recording URL is the server's base
        // URL plus the purchased file's path.
        assertEquals("DOWNLOAD_WAITE", story.getStoryDownloadState());
        assertEquals(AppHarness.server().url() + "system/files/purchased/seabed.mp3", story.getStoryRecordingUrl());

        // the system starts the download service the app asked for
        Intent start;
        // Started-service intents are drained one by one, skipping any other service, until the
        // DownloadService one turns up or the queue is empty (null).
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !start.getComponent().getClassName().equals(DownloadService.class.getName()));
        assertNotNull("the download was not started", start);
        // Robolectric does not run a started service on its own, so the test builds it with the
        // app's intent and delivers one start command.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        until("the download", 10000, () -> "DOWNLOAD_DOWNLADED".equals(row(SEABED).getStoryDownloadState()));
        // The stored file must equal, byte for byte, what the server holds for that purchase.
        assertArrayEquals(AppHarness.server().file("private://purchased/seabed.mp3"),
                Files.readAllBytes(new File(row(SEABED).getStoryLocalRecording()).toPath()));
    }

    @Test
    public void alipayAndWechatPayStayUnpaidAndNothingDownloads() throws Exception {
        String user = newUser();
        Activity main = login(user, "123456");
        // Request counts are taken before buying because sent() keeps every earlier request; the
        // asserts below compare the increase.
        int aliOrders = sent("ss/createAliOrder").size(), wxOrders = sent("mytest/createWXOrder").size();
        int checks = sent("mytest/checkAliPayment").size();
        PaymentActivity pay = buyScreen(main, SEABED);

        payWith(pay, "支付宝");
        // The 支付宝 order is created but never paid, which ends in the '支付失败' toast.
        until("Alipay's answer", 10000, () -> toasted("支付失败"));
        assertEquals(aliOrders + 1, sent("ss/createAliOrder").size());
        // The new order request sits right after the earlier ones, at index aliOrders, and its
        // params name product 1 as pid.
        assertEquals("1", ((java.util.Map<?, ?>) sent("ss/createAliOrder").get(aliOrders).get("params")).get("pid"));
        assertEquals("an unpaid Alipay order is never checked", checks, sent("mytest/checkAliPayment").size());

        payWith(pay, "微信支付");
        until("the WeChat order", 5000, () -> sent("mytest/createWXOrder").size() == wxOrders + 1);
        // Gives any late reaction 300 ms to show; afterwards the screen is still open, with no
        // success toast and no library row, and the new user's 100 points and 0 balance are
        // untouched.
        idle(300);
        assertFalse(pay.isFinishing());
        assertFalse(toasted("支付成功"));
        assertNull("nothing may be downloaded", row(SEABED));
        assertEquals(100, account(user).getInt("points"));
        assertEquals(0, account(user).getInt("balance"));
    }

    @Test
    public void pointsPurchaseRefusedUntilThePointsAreEarned() throws Exception {
        String user = newUser();  // 100 points
        Activity main = login(user, "123456");
        PaymentActivity pay = buyScreen(main, SEABED);
        AppHarness.server().setWallet(user, 25, 0);  // meanwhile spent elsewhere: 5 short

        payWith(pay, "积分支付");
        // A wrong password is tried first and answered with '密码错误'; the method is then picked
        // again for the second try.
        password("000000");
        until("the wrong password", 5000, () -> toasted("密码错误"));
        payWith(pay, "积分支付");
        password("123456");
        // With the right password the purchase is refused at 25 of 30 points, and the points and
        // the library stay as they were.
        until("the refusal", 5000, () -> toasted("积分不足"));
        assertEquals(25, account(user).getInt("points"));
        assertNull(row(SEABED));
        // Cancel leaves the payment screen before the test goes to the task list.
        tap(pay.findViewById(R.id.cancel));

        // My › User › tasks: today's check-in earns 5 points
        myUser(main);
        Activity tasks = tapOpen(main.findViewById(R.id.task_list), TaskListActivity.class);
        RecyclerView cards = tasks.findViewById(R.id.recyclerView);
        until("the task cards", 5000, () -> cards.getChildCount() > 0);
        // The last card's iv_dislike view is the check-in tap here; 25 + 5 = 30 points, exactly
        // the price.
        tap(cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.iv_dislike));
        until("the check-in", 5000, () -> toasted("打卡成功"));
        assertEquals(30, account(user).getInt("points"));

        PaymentActivity again = buyScreen(main, SEABED);
        // The new payment screen still offers 积分支付, and the user now has enough points for it.
        assertTrue(AppHarness.describe(again), AppHarness.describe(again).contains("积分支付"));
        payWith(again, "积分支付");
        password("123456");
        until("the purchase", 5000, again::isFinishing);
        assertTrue(toasted("支付成功"));
        // 30 - 30 leaves 0 points, and the story is queued with the same purchased-file URL as in
        // the balance test.
        assertEquals(0, account(user).getInt("points"));
        until("the story queued", 5000, () -> row(SEABED) != null);
        assertEquals(AppHarness.server().url() + "system/files/purchased/seabed.mp3", row(SEABED).getStoryRecordingUrl());
    }
}
