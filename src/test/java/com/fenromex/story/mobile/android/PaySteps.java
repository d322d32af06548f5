package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.fenromex.story.mobile.android.activity.LoadingActivity;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps of the payment, points and task tests: a fresh account, the login from the launcher, taps on screens, web links and dialogs. */
public final class PaySteps {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private PaySteps() {
    }

    /** Registers a new account on the stand-in server (as if from another device) and returns its name; it starts with 100 points. */
    public static String newUser() throws Exception {
        String name = "pay" + System.nanoTime() % 1000000 + "x" + SEQ.incrementAndGet();
        post("ss/user/register", null, null, "name", name, "pass", "123456", "mail", name + "@story.example");
        return name;
    }

    /**
     * Places an order as the user from another device (its own session): {"story_id", …, "payment_method", …}
     * pairs for ss/entity_services_commerce_order/. Returns the reply's body.
     */
    public static String orderElsewhere(String name, String... fields) throws Exception {
        JSONObject session = new JSONObject(post("ss/user/login", null, null, "username", name, "password", "123456"));
        return post("ss/entity_services_commerce_order/", session.getString("session_name") + "=" + session.getString("sessid"),
                session.getString("token"), fields);
    }

    /** The user's account as the server keeps it: points, balance, gift_balance (cents) and expires (VIP end, 0 if none). */
    public static JSONObject account(String name) throws Exception {
        JSONObject session = new JSONObject(post("ss/user/login", null, null, "username", name, "password", "123456"));
        String cookie = session.getString("session_name") + "=" + session.getString("sessid");
        JSONObject balance = new JSONObject(post("ss/getBalance", cookie, session.getString("token")));
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().url() + "ss/userpoints").openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            balance.put("points", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("points"));
        }
        return balance;
    }

    /** A JSON POST to the stand-in server, as another client of it; fields are name, value pairs. */
    public static String post(String path, String cookie, String token, String... fields) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("X-CSRF-Token", token);
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A new app process: the app's process-wide singletons (the open database, the request client with its
     * context, the quota counters, the cached points and balance, the splash's settings) start empty, as when the
     * app is started again. The tests here call it after each test too, so no other test inherits their process.
     */
    public static void newProcess() throws Exception {
        AppHarness.freshProcess();
    }

    /**
     * From the launcher (in a new process), as a user who has seen the welcome tour: the splash, the login screen
     * with name and password, then the main screen.
     */
    public static Activity login(String name, String pass) throws Exception {
        newProcess();
        AppHarness.server();
        AppHarness.host();
        RuntimeEnvironment.getApplication().getSharedPreferences("Y_Setting", Context.MODE_PRIVATE).edit().putInt("VERSION", 1).commit();
        AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        Activity login = open(AppHarness.nextStarted(5000), LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(pass);
        login.findViewById(R.id.btn_login_login).performClick();
        Activity main = open(AppHarness.nextStarted(8000), MainActivity.class);
        idle(200);
        return main;
    }

    /** Main › My › User. */
    public static void myUser(Activity main) throws Exception {
        main.findViewById(R.id.btn_mainactivity_my).performClick();
        idle(50);
        main.findViewById(R.id.btn_fragmentmy_user).performClick();
        idle(300);
    }

    /** Taps a view as a finger would (only when it takes taps) and opens the screen it starts. */
    public static Activity tapOpen(View view, Class<? extends Activity> expected) throws Exception {
        tap(view);
        return open(AppHarness.nextStarted(3000), expected);
    }

    public static void tap(View view) {
        assertTrue("not shown or not tappable: " + view, view.isShown() && view.isEnabled());
        if (view.isClickable()) {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Activity open(Intent intent, Class<? extends Activity> expected) throws Exception {
        assertNotNull("no screen was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppHarness.launch(intent);
    }

    /** Runs the main looper for a while (the app's requests run on other threads). */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (or fails after the time is up). */
    public static void until(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view in the activity whose page is the given path (e.g. "membership-list"). */
    public static WebView webView(Activity activity, String page) {
        WebView web = findWeb(activity.getWindow().getDecorView(), page);
        assertNotNull("no web view showing " + page, web);
        return web;
    }

    private static WebView findWeb(View v, String page) {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && url.endsWith(page)) {
                return (WebView) v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((ViewGroup) v).getChildAt(i), page);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The web view's page, loaded from the server with the cookie the app set for it. */
    public static String page(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads the web view's page from the server with the cookie the app set for it, and taps the first link
     * whose marker is followed by the text (a title, up to the end or the next marker), as the web view hands
     * a tapped link to its client.
     */
    public static String tapLink(WebView web, String marker, String text) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl(), html = page(web);
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            String href = m.group(1).replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
            int at = href.indexOf(marker + text), end = at + marker.length() + text.length();
            if (at >= 0 && (end == href.length() || href.charAt(end) == '[')) {
                StringBuilder b = new StringBuilder();
                for (char ch : href.toCharArray()) {
                    b.append(ch < 128 ? String.valueOf(ch) : URLEncoder.encode(String.valueOf(ch), "UTF-8"));
                }
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, b.toString());
                shadowOf(Looper.getMainLooper()).idle();
                return b.toString();
            }
        }
        throw new AssertionError("no link " + marker + " " + text + " on " + url + ": " + html);
    }

    /** Presses the button with this text on the dialog that shows it. */
    public static void press(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View b = findButton(d.getWindow().getDecorView(), text);
                if (b != null) {
                    b.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no dialog button " + text);
    }

    /** Types into the edit field of the dialog that shows one. */
    public static void typeInDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                EditText e = findEdit(d.getWindow().getDecorView());
                if (e != null) {
                    e.setText(text);
                    return;
                }
            }
        }
        throw new AssertionError("no dialog with an edit field");
    }

    private static View findButton(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View w = findButton(((ViewGroup) v).getChildAt(i), text);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText && v.isShown()) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText w = findEdit(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Whether a toast with this text was shown. */
    public static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    /** The signed-in user's stories table rows. */
    @SuppressWarnings("unchecked")
    public static List<StoryInformation> stories() {
        Context app = RuntimeEnvironment.getApplication();
        return (List<StoryInformation>) (List<?>) new DBManager(app, DBHelper.getDBName(app))
                .query(DBHelper.DB_STORY_TABLE, null, null, null, null, null, null);
    }

    /** Requests the app sent whose path starts with the prefix. */
    public static List<Map<String, Object>> sent(String pathPrefix) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : AppHarness.server().requests()) {
            if (r.get("path").toString().startsWith(pathPrefix)) {
                l.add(r);
            }
        }
        return l;
    }
}
