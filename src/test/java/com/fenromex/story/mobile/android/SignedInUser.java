package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.activity.PlayerActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Steps of a signed-in user for the social jobs: sign in, play a story and open the player, pick a file, read what the server stored. */
public final class SignedInUser {
    private SignedInUser() {
    }

    /** Signs in on the login screen as a user types it and opens the main screen it leads to. */
    public static MainActivity signIn(String name, String password) throws Exception {
        AppHarness.server();
        AppHarness.host();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        Intent main = AppHarness.nextStarted(5000);
        assertNotNull("the login opens no screen", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return (MainActivity) AppHarness.launch(main);
    }

    /** The user's own random id, as the server gave it at sign-in. */
    public static String userRandom() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).getString("userRandom", "");
    }

    /** The signed-in user's database, as the app opens it. */
    public static DBManager db() {
        Application app = RuntimeEnvironment.getApplication();
        return new DBManager(app, DBHelper.getDBName(app));
    }

    /** The stored row of a story by its url, or null. */
    public static StoryInformation row(String url) {
        List<Object> rows = db().query(DBHelper.DB_STORY_TABLE, null, "story_url = ?", new String[]{url}, null, null, null);
        return rows.isEmpty() ? null : (StoryInformation) rows.get(0);
    }

    /**
     * On the main screen: taps the play button (it plays the last story played, or the guide story that the
     * first sign-in fetched), then long-presses it, which opens the player on the playing story.
     */
    public static PlayerActivity playAndOpenPlayer(MainActivity main) throws Exception {
        final String guide = AppHarness.server().url() + "ss/node_data/" + config("GuideNid");
        await("the guide story was not fetched", () -> row(guide) != null);
        View play = main.findViewById(R.id.ib_play_pause);
        tap(play);
        long t = SystemClock.uptimeMillis();
        play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        play.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Intent player = AppHarness.nextStarted(2000);
        assertNotNull("the long press opens no player", player);
        return (PlayerActivity) AppHarness.launch(player);
    }

    /** A story the user made, kept under its local key (and, once published, the node's nid and random id). */
    public static StoryInformation ownStory(int id, int nid, String rid) {
        StoryInformation own = new StoryInformation();
        own.setStoryUrl("local:" + id);
        own.setStoryName("我讲的故事" + id);
        own.setStoryState("FROM_CREATE");
        own.setStoryAddedReason("FROM_CREATE");
        own.setStoryNid(nid);
        own.setStoryRandomID(rid);
        return own;
    }

    /** The story the player was opened on. */
    public static StoryInformation playing(PlayerActivity player) {
        StoryInformation story = (StoryInformation) player.getIntent().getSerializableExtra("defalutStory");
        assertNotNull("the player has no story", story);
        return story;
    }

    /**
     * Opens the player on a story the way the main screen's long press does when nothing is playing (the story
     * as "defalutStory"); the player service is a new one, as after a start of the app.
     */
    public static PlayerActivity openPlayer(StoryInformation story) throws Exception {
        AppHarness.host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("defalutStory", story);
        return (PlayerActivity) AppHarness.launch(intent);
    }

    /** Presses a button of the screen (the click a user makes) and lets the screen settle. */
    public static void press(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no button " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap: touch down and up on the view (a view that is not clickable ignores it). */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies arrive on OkHttp threads). */
    public static void await(String failure, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue(failure, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for a toast with the text. */
    public static void awaitToast(String text) throws Exception {
        await("no toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The "vote" votes (likes) on a node. */
    public static int likes(String nid) {
        int c = 0;
        for (Map<String, Object> v : AppHarness.server().votes()) {
            if (nid.equals(v.get("entity_id")) && "vote".equals(v.get("tag")) && "node".equals(v.get("entity_type"))) {
                c++;
            }
        }
        return c;
    }

    /** How many requests the server has had whose path starts with the prefix. */
    public static int requests(String pathPrefix) {
        int c = 0;
        for (Map<String, Object> r : AppHarness.server().requests()) {
            if (r.get("path").toString().startsWith(pathPrefix)) {
                c++;
            }
        }
        return c;
    }

    /** The stored nodes of a type, oldest first. */
    public static List<Map<String, Object>> nodes(String type) {
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        for (Map<String, Object> n : AppHarness.server().nodes().values()) {
            if (type.equals(n.get("type"))) {
                out.add(n);
            }
        }
        return out;
    }

    /** The first item's key of a stored node field ({"und":[{key:…}]}), or "". */
    @SuppressWarnings("unchecked")
    public static String field(Map<String, Object> node, String field, String key) {
        Object f = node.get(field);
        if (!(f instanceof Map) || !(((Map<String, Object>) f).get("und") instanceof List)) {
            return "";
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) f).get("und");
        return items.isEmpty() || items.get(0).get(key) == null ? "" : items.get(0).get(key).toString();
    }

    /** A sysconfig value as the server serves it. */
    private static String config(String key) throws Exception {
        String body = new String(new java.net.URL(AppHarness.server().url() + "sysconfig").openStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\"&]" + java.util.regex.Pattern.quote(key) + "=([^&\"]*)").matcher(body);
        assertTrue("no " + key + " in sysconfig", m.find());
        return m.group(1);
    }

    /**
     * The host's gallery: a file on the card that the system picker hands back as a media-store uri, and the
     * media store's answer (its path) when the app asks for it.
     */
    public static Intent pickedFromGallery(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.PATHS.size() + 1));
        Gallery.PATHS.put(uri, file.getAbsolutePath());
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return new Intent().setData(uri);
    }

    /** The media store of the host: the path (DATA) of each picked picture. */
    public static class Gallery extends ContentProvider {
        static final Map<Uri, String> PATHS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (!PATHS.containsKey(uri)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{PATHS.get(uri)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits for the screen the caller starts for a result and gives its intent. */
    public static Intent startedForResult(final Activity caller) throws Exception {
        final Intent[] started = new Intent[1];
        await("no screen was started for a result", () -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null;
        });
        return started[0];
    }

    /** Hands the caller the result that the finished screen set, as the system does. */
    public static void returnResult(Activity caller, Intent request, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
