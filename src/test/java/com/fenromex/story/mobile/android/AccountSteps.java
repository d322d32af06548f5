package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Steps of the account tests: the login screen reached from the launcher, logging in, waiting for replies. */
public final class AccountSteps {
    private AccountSteps() {
    }

    public static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The login screen as a returning user reaches it: the launcher, past the welcome tour, not logged in. */
    public static LoginActivity loginScreen() throws Exception {
        prefs("Y_Setting").edit().putInt("VERSION", 1).commit();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull("the splash opens no screen", next);
        return (LoginActivity) AppHarness.launch(next);
    }

    /** Types the name and password and taps 登录. */
    public static void tapLogin(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
    }

    /** Logs in on the login screen and returns the screen it opens (null when none within 5 s). */
    public static Intent logIn(LoginActivity login, String name, String password) throws Exception {
        tapLogin(login, name, password);
        return AppHarness.nextStarted(5000);
    }

    /** From the launcher, logs in and opens the main screen. */
    public static MainActivity logInToMain(String name, String password) throws Exception {
        Intent next = logIn(loginScreen(), name, password);
        assertNotNull("login opened no screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return (MainActivity) AppHarness.launch(next);
    }

    /** Taps the button with this text on the latest dialog. */
    public static void tapDialogButton(String text) {
        Button button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; false when it still fails after the time. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a toast with this text is shown; false when none within 5 s. */
    public static boolean toastShown(final String text) throws Exception {
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, 5000);
    }
}
