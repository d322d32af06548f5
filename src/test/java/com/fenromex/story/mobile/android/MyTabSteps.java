package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The user's way to the My tab: sign in on the login screen, land on the main screen, tap My and a top button. */
public final class MyTabSteps {
    private MyTabSteps() {
    }

    /** Signs in with a stand-in server account and returns the main screen the login starts. */
    public static MainActivity signIn(String name, String password) throws Exception {
        AppHarness.host();
        AppHarness.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        Intent next = AppHarness.nextStarted(20000);
        assertNotNull("login started no screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return (MainActivity) AppHarness.launch(next);
    }

    /** Taps My, then the top button (R.id.btn_fragmentmy_*), and returns the page's fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openMy(MainActivity main, int topButton) {
        main.findViewById(R.id.btn_mainactivity_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(topButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.my_viewpager);
        return (T) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** A fresh account on the stand-in server (password 123456), so a test's writes meet no other test's. */
    public static String newAccount(String prefix) throws Exception {
        String name = prefix + System.nanoTime() % 100000000L;
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().url() + "ss/user/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"name\":\"" + name + "\",\"pass\":\"123456\",\"mail\":\"" + name + "@story.example\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
        return name;
    }

    /** Runs the main looper until the condition holds or the time is up; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
