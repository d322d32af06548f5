package com.fenromex.story.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableSystemConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test steps of the main shell: sign in through the login screen, open MainActivity, wait, tap, read pages. */
public final class MainShell {
    private MainShell() {
    }

    /** Signs in on the login screen (the welcome tour already seen) and returns the intent it starts. */
    public static Intent login(String name) throws Exception {
        AppHarness.server();
        AppHarness.grantAll();
        RuntimeEnvironment.getApplication().getSharedPreferences("Y_Setting", Context.MODE_PRIVATE).edit().putInt("VERSION", 1).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login_login).performClick();
        Intent next = AppHarness.nextStarted(5000);
        assertNotNull("login started no screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AppHarness.host(); // the player service as the system makes it for the signed-in user
        return next;
    }

    /** Signs in and opens the main screen; returns once the start-up sync has stored the server's config. */
    public static ActivityController<MainActivity> open(String name) throws Exception {
        return start(login(name));
    }

    /** Starts MainActivity from an intent and waits for the start-up sync (config stored, guide story handled). */
    public static ActivityController<MainActivity> start(Intent intent) throws Exception {
        return start(intent, "GuideNid=");
    }

    /** Starts MainActivity and waits until the stored config holds the text (the server's reply to this start). */
    public static ActivityController<MainActivity> start(Intent intent, String configHolds) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity main = controller.get();
        waitFor("the start-up sync", () -> {
            List<Object> config = rows(main, "config", null);
            return !config.isEmpty() && ((TableSystemConfig) config.get(0)).getSysConfig().contains(configHolds);
        });
        idle(10);
        return controller;
    }

    /** Runs the main looper (background work included) until the condition holds; fails after 8 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper a few 20 ms frames (layout passes included), letting quick background replies arrive. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Rows of a table in the signed-in user's database. */
    public static List<Object> rows(Context context, String table, String where, String... args) {
        return new DBManager(context, DBHelper.getDBName(context)).query(table, null, where, args.length == 0 ? null : args, null, null, null);
    }

    /** A finger tap (down, up) on a view that reads touches rather than clicks. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The latest dialog on screen that shows the text, or null. */
    public static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null && find(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    /** Clicks the button (or any view) of the dialog that shows exactly this text. */
    public static void click(Dialog dialog, String text) {
        View v = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on the dialog", v);
        v.performClick();
    }

    /** The shown view under root whose text is exactly this, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The request a web view hands its client with a failed answer: the page itself, or a part of it. */
    public static WebResourceRequest request(String url, boolean page) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return page; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** GETs a page as a browser with the given cookie would: [status, body]. */
    public static String[] fetch(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        StringBuilder body = new StringBuilder();
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    body.append(line).append('\n');
                }
            }
        }
        return new String[]{String.valueOf(status), body.toString()};
    }

    /** The first link of a page whose address ends with the text, unescaped as a WebView hands it on; null if none. */
    public static String link(String html, String end) {
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            String href = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            if (href.endsWith(end)) {
                return href;
            }
        }
        return null;
    }
}
